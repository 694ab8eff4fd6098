/*
 * Contract for a per-session state machine: deal handles one request message and returns the state
 * that will handle the next.
 */
package kd.bos.olap.server.tcp.fsm

import kd.bos.olap.server.tcp.RequestMessageInfo
import kd.bos.olap.server.tcp.TcpSessionManager

interface ITcpMachine {
    fun deal(sessionManager: TcpSessionManager, messageInfo: RequestMessageInfo.MessageInfo): ITcpMachine

    enum class State private constructor() {
        IDLE,
        ReceiveData,
        Working
    }
    val state: State
}

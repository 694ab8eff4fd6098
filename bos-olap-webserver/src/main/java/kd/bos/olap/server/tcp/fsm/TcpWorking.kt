/*
 * Working state: it accepts a new message only once the session's assistant worker is idle, then
 * handles it as the idle state would.
 */
package kd.bos.olap.server.tcp.fsm

import kd.bos.olap.server.tcp.RequestMessageInfo
import kd.bos.olap.server.tcp.TcpSessionManager

object TcpWorking : ITcpMachine {
    override fun deal(sessionManager: TcpSessionManager, messageInfo: RequestMessageInfo.MessageInfo): ITcpMachine {
        val idle = sessionManager.assistantWorker.isIdle
        require(idle)
        return TcpIdle.deal(sessionManager, messageInfo)
    }

    override val state: ITcpMachine.State
        get() = ITcpMachine.State.Working
}

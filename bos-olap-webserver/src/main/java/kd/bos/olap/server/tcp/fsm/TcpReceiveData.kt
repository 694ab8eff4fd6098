/*
 * Receiving phase of the session state machine. It feeds each DATA payload into a one-to-one input
 * stream and stays in this state until EOF ends the stream and hands control to the working state.
 */
package kd.bos.olap.server.tcp.fsm

import kd.bos.olap.server.tcp.OneToOneInputStream
import kd.bos.olap.server.tcp.RequestMessageInfo
import kd.bos.olap.server.tcp.TcpSessionManager

class TcpReceiveData(private val stream: OneToOneInputStream) : ITcpMachine {
    override fun deal(sessionManager: TcpSessionManager, messageInfo: RequestMessageInfo.MessageInfo): ITcpMachine {
        val messageType: RequestMessageInfo.Type = messageInfo.type
        // Any other message type during a transfer cancels the stream with an error, so the reader
        // side fails, and the session falls back to idle.
        if (messageType != RequestMessageInfo.Type.DATA &&
            messageType != RequestMessageInfo.Type.EOF
        ) {
            stream.cancel(RuntimeException("非法命令, $messageType"))
            return TcpIdle
        }
        val assistantWorker = sessionManager.assistantWorker
        if (assistantWorker.isIdle) {
            if (messageType != RequestMessageInfo.Type.DATA &&
                messageType != RequestMessageInfo.Type.EOF
            ) {
                return TcpIdle.deal(sessionManager, messageInfo)
            }
        }
        when (messageType) {
            RequestMessageInfo.Type.DATA -> {
                val bytes = messageInfo.data.bytes
                stream.put(bytes)
                return this
            }
            RequestMessageInfo.Type.EOF -> {
                // Ending the put tells the reader that input is complete; the machine then waits
                // in the working state.
                stream.endPut()
                return TcpWorking
            }
            else -> throw RuntimeException()
        }
    }

    override val state: ITcpMachine.State
        get() = ITcpMachine.State.ReceiveData
}

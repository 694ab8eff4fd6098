/*
 * Holds the TCP state of one OLAP session and routes each incoming message. AUTOCOMMIT messages
 * set the session flag directly. Every other type goes to the current state machine state, which
 * starts at TcpIdle and returns the state that replaces it. close ends any pending receive, rolls
 * back through the assistant worker and logs the session out.
 */
package kd.bos.olap.server.tcp

import io.netty.channel.ChannelHandlerContext
import java.io.Closeable
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapSession
import kd.bos.olap.server.tcp.OlapRequestHandle.Companion.writeEOF
import kd.bos.olap.server.tcp.fsm.ITcpMachine
import kd.bos.olap.server.tcp.fsm.TcpIdle
import kd.bos.olap.server.tcp.fsm.TcpReceiveData

class TcpSessionManager(val currentServer: HttpOlapServer, val session: OlapSession, val ctx: ChannelHandlerContext) : Closeable {
    private var _machine: ITcpMachine = TcpIdle
    val assistantWorker = AssistantWorker2()

    fun dealMessage(msg: RequestMessageInfo.MessageInfo) {
        when(msg.type) {
            RequestMessageInfo.Type.AUTOCOMMIT -> dealAutoCommit(msg)
            else -> dealCommand(msg)
        }
    }

    private fun dealAutoCommit(msg: RequestMessageInfo.MessageInfo) {
        // Autocommit may only change between transactions; inside one the request fails with an
        // exception.
        if(session.transactionHandler.isInTransaction()) {
            throw RuntimeException("当前处于事务中，不允许重置自动提交参数！")
        }
        session.autoCommit = msg.autoCommit.isAutoCommit
        // nothing to response
        ctx.writeEOF()
    }

    private fun dealCommand(msg: RequestMessageInfo.MessageInfo) {
        kotlin.runCatching {
            _machine = _machine.deal(this, msg)
        }.onFailure {
            // On failure a TcpReceiveData state is first fed a synthetic EOF, so a later command
            // does not start mid-receive; the error is then rethrown.
            resetState()
            throw it
        }
    }

    fun isCancel(): Boolean {
        return session.isCancel
    }

    fun cancel() {
        session.currentCommand?.cancelToken?.cancel()
        close()
        ctx.channel().close()
    }

    private fun resetState() {
        // Only TcpReceiveData is ended this way; other states are kept.
        when(val state = _machine) {
            is TcpReceiveData -> _machine = state.deal(this, RequestMessageInfo.MessageInfo.newBuilder().apply {
                type = RequestMessageInfo.Type.EOF
            }.build())
            else -> {}
        }
    }

    override fun close() {
        try {
            resetState()
            assistantWorker.join()
            // The rollback is handed to the assistant worker after join. Its errors are only
            // logged, and endWork is called on both paths.
            assistantWorker.work({ endWork ->
                session.transactionHandler.rollback()
                endWork()
            }) { ex, endWork ->
                ExceptionHandler.logger.error("netty", ex)
                endWork()
            }
            assistantWorker.close()
        } finally {
            // In finally so logout runs even if the reset or rollback throws.
            session.logout()
        }
    }
}

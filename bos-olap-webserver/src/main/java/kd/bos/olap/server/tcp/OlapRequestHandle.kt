/*
 * Handles decoded protobuf messages for one TCP connection. An AUTHORIZATION message logs in a new
 * OlapSession, replies with an EOF carrying the server version and creates a TcpSessionManager. A
 * HEARTBEAT message drops that manager once it reports that it is cancelled. Every other message
 * type goes to the manager, and throws a runtime exception if no manager exists yet. The manager
 * is cleared on cancellation errors and when the channel goes inactive, and the companion
 * extensions build the EOF and ERROR replies.
 */
package kd.bos.olap.server.tcp

import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import java.util.concurrent.CancellationException
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapSession
import kd.bos.olap.server.session.SessionInfo
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.dataSources.ExceptionInfo

class OlapRequestHandle(private val currentServer: HttpOlapServer)
    : SimpleChannelInboundHandler<RequestMessageInfo.MessageInfo>() {
    /**
     * Null before authorization and after cancel, close or channel inactivity; only heartbeat and
     * authorization messages work while it is null.
     */
    private var _sessionManager: TcpSessionManager? = null

    override fun channelRead0(ctx: ChannelHandlerContext, msg: RequestMessageInfo.MessageInfo) {
        when (msg.type) {
            RequestMessageInfo.Type.HEARTBEAT -> {
                dealHeartbeat()
            }
            RequestMessageInfo.Type.AUTHORIZATION -> {
                buildSession(ctx, msg)
            }
            else -> {
                val manager = _sessionManager
                        ?: throw Res.getRuntimeException(Res.olapRequestHandleException_1, msg.type)
                manager.dealMessage(msg)
            }
        }
    }

    private fun dealHeartbeat() {
        // Only a manager that reports itself cancelled is torn down; otherwise a heartbeat changes
        // nothing.
        if (_sessionManager?.isCancel() == true) {
            _sessionManager?.cancel()
            _sessionManager = null
        }
    }

    private fun buildSession(ctx: ChannelHandlerContext, msg: RequestMessageInfo.MessageInfo) {
        val body = msg.authorization

        val sessionInfo = SessionInfo.create(
                body.acceptLanguage,
                body.clientVersion,
                body.aut,
                body.acceptEncoding,
                body.extPropertiesList
        )
        val session = OlapSession(currentServer, true)
        session.login(sessionInfo)
        val serverVersion = Version.getCurrentVersion()
                ?: throw Res.getRuntimeException(Res.OlapRequestHandleException_2)

        // The client gets the server version as an EOF property in reply to authorization; the
        // manager is stored only after this write is issued.
        ctx.writeEOF(listOf("serverVersion" to serverVersion.stringValue))
        this._sessionManager = TcpSessionManager(currentServer, session, ctx)
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        ctx.writeError(cause)
        // Every exception is reported to the client, but only a CancellationException also closes
        // the session manager and the channel; other exceptions leave the connection open.
        if (cause is CancellationException) {
            _sessionManager?.close()
            _sessionManager = null
            ctx.channel().close()
        }
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        _sessionManager?.close()
        _sessionManager = null
    }

    companion object {
        /**
         * A null or empty list sends a bare EOF with no properties.
         */
        fun ChannelHandlerContext.writeEOF(properties: List<Pair<String, String>>? = null): ChannelFuture {
            val builder = RequestMessageInfo.MessageInfo.newBuilder()
            builder.type = RequestMessageInfo.Type.EOF
            // Each pair becomes one Property, e.g. "serverVersion" paired with the version string.
            properties?.takeIf { it.isNotEmpty() }?.forEach { (k, v) ->
                builder.addExtProperties(
                        RequestMessageInfo.Property.newBuilder()
                                .setKey(k)
                                .setValue(v))
            }
            return safeWriteAndFlush(builder.build())
        }

        fun ChannelHandlerContext.writeError(ex: Throwable): ChannelFuture {
            val builder = RequestMessageInfo.MessageInfo.newBuilder()
            builder.type = RequestMessageInfo.Type.ERROR
            builder.error = RequestMessageInfo.Error.newBuilder()
                    .setMessage(getExceptionString(ex))
                    .build()
            return safeWriteAndFlush(builder.build())
        }

        /**
         * The error message text is the JSON form of an ExceptionInfo built from the throwable.
         */
        private fun getExceptionString(e: Throwable): String {
            val exptionInfo = ExceptionInfo(e)
            return JsonHelper.mapper.writeValueAsString(exptionInfo)
        }
    }


}

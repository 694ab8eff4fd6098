/*
 * Closes a TCP connection once nothing has been read from it for readerIdleTime seconds; the zero
 * arguments turn off the writer-idle and all-idle checks.
 */
package kd.bos.olap.server.tcp

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.timeout.IdleStateEvent
import io.netty.handler.timeout.IdleStateHandler
import java.util.concurrent.TimeUnit

class ServerIdleCheckHandler(private val readerIdleTime: Long) : IdleStateHandler(readerIdleTime, 0, 0, TimeUnit.SECONDS) {
    override fun channelIdle(ctx: ChannelHandlerContext, evt: IdleStateEvent) {
        // Only the first reader-idle event logs and closes; any later event goes to the default
        // handling.
        if (evt == IdleStateEvent.FIRST_READER_IDLE_STATE_EVENT) {
            ExceptionHandler.logger.warn("netty - No idle check from " + ctx.channel().remoteAddress() + " received for more than " + readerIdleTime + " seconds")
            ctx.close()
        } else {
            super.channelIdle(ctx, evt)
        }
    }
}

/*
 * A shareable Netty handler that logs network failures and reacts to them. Outbound connect and
 * write calls get their promise wrapped with a listener that logs a failed result and closes the
 * channel. Exceptions raised in the pipeline are logged and then reported to the peer through
 * writeError.
 */
package kd.bos.olap.server.tcp

import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import java.net.SocketAddress
import kd.bos.olap.server.tcp.OlapRequestHandle.Companion.writeError
import org.glassfish.jersey.filter.LoggingFilter
import org.slf4j.LoggerFactory

@ChannelHandler.Sharable
internal class ExceptionHandler : ChannelDuplexHandler() {
  override fun connect(ctx: ChannelHandlerContext, remoteAddress: SocketAddress, localAddress: SocketAddress, promise: ChannelPromise) {
    ctx.connect(remoteAddress, localAddress, createFailureChannelPromise(ctx, promise))
  }

  override fun write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
    ctx.write(msg, createFailureChannelPromise(ctx, promise));
  }

  override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
    logger.error(NETTY_FIELD, cause)
    try {
      // A failure while reporting the error is only logged and is not rethrown.
      ctx.writeError(cause)
    } catch (ex: Throwable) {
      logger.error(NETTY_FIELD, ex)
    }
  }

  // Logs the failure and closes the channel when the operation does not succeed
  private fun createFailureChannelPromise(ctx: ChannelHandlerContext, promise: ChannelPromise): ChannelPromise {
    return promise.addListener(ChannelFutureListener { future ->
      if (!future.isSuccess)
      {
        logger.error(NETTY_FIELD, future.cause())
        ctx.close()
      }
    })
  }

  companion object {
    /**
     * The logger is named after Jersey's LoggingFilter class, and NETTY_FIELD is the message
     * logged with each throwable.
     */
    internal val logger = LoggerFactory.getLogger(LoggingFilter::class.java.name)
    internal const val NETTY_FIELD = "netty"
  }
}

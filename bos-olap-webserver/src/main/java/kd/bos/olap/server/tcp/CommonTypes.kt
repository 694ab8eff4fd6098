/*
 * Holds byte-to-unsigned conversions and Netty write helpers that block the calling thread until
 * the channel can take more data.
 */
package kd.bos.olap.server.tcp

import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandlerContext

/**
 * Masking removes sign extension, so byte -1 becomes 255 instead of -1.
 */
fun Byte.toIntNoNegative(): Int = toInt() and 0xff

fun Byte.toLongNoNegative(): Long = toLong() and 0xffL

fun <T> ChannelHandlerContext.safeWrite(message: T): ChannelFuture =
  writeCore(this, message) { x, y -> x.write(y) }

fun <T> ChannelHandlerContext.safeWriteAndFlush(message: T): ChannelFuture =
  writeCore(this, message) { x, y -> x.writeAndFlush(y) }

// Waits until the channel becomes writable, failing if it is no longer active
fun <T, R> writeCore(ctx: ChannelHandlerContext, message: T, writeFunc: (ChannelHandlerContext, T) -> R): R {
  val channel = ctx.channel()
  while (!channel.isWritable) {
    if (!channel.isActive) {
      throw ChannelInActiveException(channel.remoteAddress())
    }
    // Polls every 10 ms, and the sleep runs on the caller's own thread.
    Thread.sleep(10)
  }
  return writeFunc(ctx, message)
}

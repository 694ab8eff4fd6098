/*
 * Caps how many channels are registered at once and ties each event-loop thread to at most one
 * channel context. A registration is refused with an exception when the shared counter equals
 * maxConnectSize or when the thread already holds a context. On unregistering, the owning thread
 * clears its slot, hands its executor to releasedExecutor and lowers the count.
 */
package kd.bos.olap.server.tcp

import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.util.concurrent.EventExecutor
import io.netty.util.concurrent.FastThreadLocal
import java.util.Queue
import java.util.concurrent.atomic.AtomicInteger

@ChannelHandler.Sharable
class OlapConnectionLimitHandle(private val releasedExecutor: Queue<EventExecutor?>, private val maxConnectSize: Int) : ChannelDuplexHandler() {


  private companion object {
    @Deprecated("")
    val currentThreadCTX = FastThreadLocal<ChannelHandlerContext>()
  }

  private val connectNum = AtomicInteger()


  override fun channelRegistered(ctx: ChannelHandlerContext?) {
    super.channelRegistered(ctx)
    // Both checks run after super has already passed the event on, and the limit test is an exact
    // equality.
    if (connectNum.get() == maxConnectSize) {
      throw Exception("connect reject!")
    }
    if (currentThreadCTX.get() != null) {
      throw Exception("Server Error!")
    }
    currentThreadCTX.set(ctx)
    connectNum.incrementAndGet()
  }

  override fun channelUnregistered(ctx: ChannelHandlerContext?) {
    super.channelUnregistered(ctx)
    if (currentThreadCTX.get() === ctx) {
      currentThreadCTX.set(null)
      releasedExecutor.add(ctx?.executor())
      connectNum.decrementAndGet()
    }
  }

}

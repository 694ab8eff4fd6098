/*
 * Hands each new channel to an event executor, taking one waiting in the shared released queue
 * first and otherwise cycling through the executors in turn. Every chooser built by newChooser
 * reads the same queue that was passed to the factory.
 */
package kd.bos.olap.server.tcp

import io.netty.util.concurrent.EventExecutor
import io.netty.util.concurrent.EventExecutorChooserFactory
import java.util.Queue
import java.util.concurrent.atomic.AtomicInteger

class OlapEventExecutorChooserFactory(private val releasedExecutors: Queue<EventExecutor>)
    : EventExecutorChooserFactory {

    override fun newChooser(executors: Array<EventExecutor>): EventExecutorChooserFactory.EventExecutorChooser {
        return OlapExecutorChooser(executors, releasedExecutors)
    }

    private class OlapExecutorChooser(private val executors: Array<EventExecutor>,
                                      private val releasedExecutors: Queue<EventExecutor>
    ) : EventExecutorChooserFactory.EventExecutorChooser {
        private val idx = AtomicInteger()
        private val isPowerOfTwo: Boolean

        init {
            val num = executors.size
            // Power-of-two check: for 8 executors, 8 and -8 is 8, so true; for 6, 6 and -6 is 2,
            // so false.
            isPowerOfTwo = num and -num == num;
        }

        override fun next(): EventExecutor {
            if (releasedExecutors.isEmpty()) {
                return if (isPowerOfTwo) {
                    // Masking with size minus one gives the same index as the modulo below, e.g.
                    // counter 9 with 8 executors gives 1.
                    executors[idx.getAndIncrement() and (executors.size - 1)]
                } else {
                    executors[idx.getAndIncrement() % executors.size]
                }
            } else {
                return releasedExecutors.poll()
            }
        }
    }
}

// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.storages.plugins

import java.io.Closeable
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The cube plugin of an [OlapMessagePlugin]: [write] queues a message; the writer thread hands it to
 * [writeCore] and calls [flushCore] when nothing else is queued. Closing writes what is queued, flushes and
 * calls [closeCore].
 */
abstract class CubeMessagePlugin<TMessage>(
    context: CubeWorkspacePluginContext,
    private val parent: OlapMessagePlugin<TMessage, *>
) : CubeWorkspacePlugin(context), Closeable {

    private val lock = ReentrantLock()

    @Volatile
    private var closed = false

    open val enabled: Boolean
        get() = true

    protected abstract fun writeCore(message: TMessage)

    protected abstract fun flushCore()

    protected abstract fun closeCore()

    fun write(message: TMessage) {
        check(!closed) { "the message plugin of cube ${context.cubeName} is closed" }
        parent.submit {
            runWithLock {
                writeCore(message)
                if (parent.isIdle) {
                    flushCore()
                }
            }
        }
    }

    /** runs [block] while the writer thread is not writing this cube's messages */
    protected fun <T> runWithLock(block: () -> T): T = lock.withLock(block)

    override fun close() {
        if (closed) return
        closed = true
        val finish = {
            runWithLock {
                flushCore()
                closeCore()
            }
        }
        if (parent.isClosed) finish() else parent.submit(finish).get()
    }
}

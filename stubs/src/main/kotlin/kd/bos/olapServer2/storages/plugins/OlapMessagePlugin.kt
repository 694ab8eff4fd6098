// Stand-in for Kingdee's OLAP engine kd.bos.olapServer2 (not to be had), written from this repository's callers.
package kd.bos.olapServer2.storages.plugins

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * A plugin whose cube plugins write messages (logs): the messages of all its cubes are written in order on
 * one background thread; a failure goes to [onError].
 */
abstract class OlapMessagePlugin<TMessage, TCubePlugin : CubeMessagePlugin<TMessage>>(
    context: OlapWorkspacePluginContext,
    isCubeRequired: Boolean = false
) : OlapWorkspaceBasicPlugin<TCubePlugin>(context, isCubeRequired) {

    private val writer = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) { runnable ->
        Thread(runnable, "${this::class.java.simpleName}-writer").also { it.isDaemon = true }
    }

    abstract fun onError(ex: Throwable)

    /** runs [task] on the writer thread, after the messages already queued */
    internal fun submit(task: () -> Unit) = writer.submit {
        try {
            task()
        } catch (ex: Throwable) {
            onError(ex)
        }
    }

    internal val isIdle: Boolean
        get() = writer.queue.isEmpty()

    internal val isClosed: Boolean
        get() = writer.isShutdown

    /** writes what is queued, closes the cube plugins, then stops the writer thread */
    override fun close() {
        super.close()
        writer.shutdown()
        writer.awaitTermination(1, TimeUnit.MINUTES)
    }
}

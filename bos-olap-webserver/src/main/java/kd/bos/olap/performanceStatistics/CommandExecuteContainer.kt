/*
 * Tracks which command executor each thread is running, so that other threads can list or cancel
 * them. A thread registers its box once, through a thread-local and a shared map keyed by thread
 * id. Later calls only swap the executor, and end clears it. Listing and cancelling scan the map
 * and keep only executors of this container's server. Boxes of dead threads are dropped on each
 * collecting event.
 */
package kd.bos.olap.performanceStatistics

import java.util.concurrent.ConcurrentHashMap
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class CommandExecuteContainer(private val currentServer : HttpOlapServer, context: OlapWorkspacePluginContext) : OlapWorkspacePlugin(context) {

    init {
        context.collecting += { _, _ -> gc() }
    }

    private class BoxedThread(var current: AbstractCommandExecutor?, val thread: Thread = Thread.currentThread())

    private val _allThreads = ConcurrentHashMap<Long, BoxedThread>()

    private val _currentCmd = ThreadLocal<BoxedThread>()

    private val currentThreadId
        get() = Thread.currentThread().id

    fun setCurrentExecutor(cmd: AbstractCommandExecutor) {
        val currentBox = _currentCmd.get()
        if (currentBox == null) {
            val boxThread = BoxedThread(cmd)
            _currentCmd.set(boxThread)
            _allThreads[currentThreadId] = boxThread
        } else {
            // The thread is already registered, so only the executor changes and the map entry
            // stays as it is.
            currentBox.current = cmd
        }
    }

    fun end() {
        val thread = _currentCmd.get()
        // The box stays in the map with a null executor, so scans skip this thread until it sets
        // another one.
        thread?.run { current = null }
    }

    private fun gc() {
        val removedItems = arrayListOf<Long>()
        _allThreads.values.forEach {
            if (it.thread.isAlive.not()) {
                removedItems.add(it.thread.id)
            }
        }
        removedItems.forEach { _allThreads.remove(it) }
    }

    val currentExecutors: List<AbstractCommandExecutor>
        get() {
            val result = arrayListOf<AbstractCommandExecutor>()
            // The scan works on a copied array of the boxes present at this moment.
            _allThreads.values.toTypedArray().forEach {
                val executor = it.current
                if (executor != null && executor.currentServer == currentServer) {
                    result.add(executor)
                }
            }
            return result
        }

    fun cancel(commandId: Long) {
        _allThreads.values.forEach {
            val executor = it.current
            if(executor == null || executor.currentServer != currentServer) {
                return@forEach
            }
            if (commandId == executor.commandId) {
                executor.cancelToken?.cancel()
                // Stops at the first match, while the return@forEach above only skips one entry.
                return
            }
        }
    }
}

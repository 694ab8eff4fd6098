/*
 * Tracks which OLAP session each thread is serving, so that other threads can list or cancel them.
 * Each thread registers one box, through a thread-local and a shared map keyed by thread id, on
 * its first setCurrentSession call. Later calls swap the session, and end clears it. Listing and
 * cancelling take every session, whatever its server. Boxes of dead threads are dropped on each
 * collecting event.
 */
package kd.bos.olap.performanceStatistics

import java.util.concurrent.ConcurrentHashMap
import kd.bos.olap.server.session.IOlapSession
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class OlapSessionContainer(context: OlapWorkspacePluginContext) : OlapWorkspacePlugin(context) {

    init {
        context.collecting += { _, _ -> gc() }
    }

    private class BoxedThread(var current: IOlapSession?, val thread: Thread = Thread.currentThread())

    private val _allThreads = ConcurrentHashMap<Long, BoxedThread>()

    private val _currentCmd = ThreadLocal<BoxedThread>()

    private val currentThreadId
        get() = Thread.currentThread().id

    fun setCurrentSession(session: IOlapSession) {
        val currentBox = _currentCmd.get()
        if (currentBox == null) {
            val boxThread = BoxedThread(session)
            _currentCmd.set(boxThread)
            _allThreads[currentThreadId] = boxThread
        } else {
            currentBox.current = session
        }
    }

    fun end() {
        val thread = _currentCmd.get()
        // The box stays in the map with no session, so scans skip this thread until it registers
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

    val currentSessions: List<IOlapSession>
        get() {
            val result = arrayListOf<IOlapSession>()
            _allThreads.values.toTypedArray().forEach {
                val executor = it.current
                if (executor != null) {
                    result.add(executor)
                }
            }
            return result
        }

    fun cancel(sessionId: Long) {
        _allThreads.values.forEach {
            val current = it.current ?: return@forEach
            if (sessionId != current.id) {
                return@forEach
            }
            cancelCommand(current)
            // Only the first session found with this id is cancelled.
            return
        }
    }

    /**
     * Cancels the current session of every thread, skipping boxes that hold no session.
     */
    fun cancelAll(){
        _allThreads.values.forEach {
            val current = it.current ?: return@forEach
            cancelCommand(current)
        }
    }

    private fun cancelCommand(current: IOlapSession) {
        // Cancels the session's running command, if there is one, through its cancel token before
        // cancelling the session itself.
        current.currentCommand?.cancelToken?.cancel()
        current.cancel()
    }
}

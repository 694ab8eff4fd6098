/*
 * Routes traced cube commands from callers to WebSocket listeners through a bounded queue drained
 * by one background thread. putLog enqueues, send takes each entry, finds or creates the cube's
 * CubeTrace and broadcasts it; open and close attach and detach listener sessions per cube.
 * Per-cube tracers are removed once they hold no sessions, so isEnabled reports whether anyone
 * listens without creating one.
 */
package kd.bos.olap.logTrace

import java.io.Closeable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import javax.websocket.Session

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

import kotlin.concurrent.thread

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OlapTrace(pluginContext: OlapWorkspacePluginContext) :
    OlapWorkspaceBasicPlugin<CubeTrace>(pluginContext, false), Closeable {
    companion object {
        // Sentinel that makes the send thread stop
        private val POISONLOG = CommandLog("", "", 0.0f, "")
        val pluginKey = OlapTrace::class.java;
        private val logger: Logger = LoggerFactory.getLogger(pluginKey);
        private const val Message_Queue_Capacity = 1024;
    }

    fun putLog(log: CommandLog) {
        if (!stopMe) {
            // With room left, offer waits at most five seconds; when full, the backlog is cleared
            // and replaced by one entry with this log's cube, start and time and Res.olapTrace_1
            // as its result.
            if (commandLogQueue.remainingCapacity() > 0) {
                commandLogQueue.offer(log, 5, TimeUnit.SECONDS);
            } else {
                commandLogQueue.clear();
                commandLogQueue.offer(
                    CommandLog(
                        log.cubeName,
                        log.startDate,
                        log.spendTime,
                        Res.olapTrace_1
                    )
                );
            }
        }
    }

    private fun send() {
        while (!stopMe) {
            try {
                val cmdLog = commandLogQueue.take();
                // The stop marker put by close ends the thread even when the flag was set while
                // take was blocked.
                if (cmdLog == POISONLOG) {
                    return
                }
                val lastCubeTrace = getOrCreateCubePlugin(cmdLog.cubeName);
                lastCubeTrace?.massSendMessage(cmdLog);
            } catch (ex: Exception) {
                try {
                    logger.error("send error.", ex);
                } catch (ex2: Throwable) {
                    commandLogQueue.clear();
                }
            }
        }
    }

    fun open(cubeName: String, session: Session) {
        val cubeTrace = getOrCreateCubePlugin(cubeName);
        if (cubeTrace != null) {
            cubeTrace.addSession(session);
        }
    }

    @Volatile
    private var stopMe: Boolean = false;
    override val cubePluginKey: Any
        get() = pluginKey

    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeTrace {
        return CubeTrace(context, this);
    }

    private val commandLogQueue = LinkedBlockingQueue<CommandLog>(Message_Queue_Capacity);
    /**
     * Started during construction, so it must stay declared after commandLogQueue and stopMe,
     * which are initialized in declaration order before send runs.
     */
    private val sendThread = thread(name = "OlapTrace", block = ::send);

    fun isEnabled(cubeName: String): Boolean = tryGetCubePluginWithoutLazyLoad(cubeName) != null

    fun close(cubeName: String, session: Session) {
        val orCreateCubePlugin = getOrCreateCubePlugin(cubeName)
        if (orCreateCubePlugin != null) {
            orCreateCubePlugin.closeSession(session)
        }
    }

    /**
     * Order matters: the flag makes putLog ignore new logs, the marker wakes the blocked take, and
     * join waits for the thread to exit.
     */
    override fun close() {
        stopMe = true;
        commandLogQueue.put(POISONLOG);
        sendThread.join();
    }

    fun removeCube(cubeName: String): CubeTrace? {
        return removeCubePlugin(cubeName);
    }
}

/*
 * Keeps the WebSocket sessions watching one cube's command log and pushes each entry to them as
 * JSON text. OlapTrace creates one per cube, adds sessions through addSession and calls
 * massSendMessage from its send thread. When the session set becomes empty, the tracer closes and
 * asks its owner to drop the cube entry.
 */
package kd.bos.olap.logTrace

import java.io.Closeable
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet

import javax.websocket.Session

import kd.bos.olapServer2.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CubeTrace(pluginContext: CubeWorkspacePluginContext, private val owner: OlapTrace) :
    CubeWorkspacePlugin(pluginContext), Closeable {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(CubeTrace::class.java);

    }

    override val key: Any
        get() = OlapTrace.pluginKey

    /**
     * Copy-on-write set: iteration in massSendMessage works on a snapshot, so sessions added or
     * removed meanwhile by WebSocket callbacks do not disturb it.
     */
    private val sessionSet = CopyOnWriteArraySet<Session>()
    val cubeName: String = pluginContext.cubeName

    fun addSession(session: Session) {
        sessionSet.add(session)
    }


    fun massSendMessage(log: CommandLog) {
        var errorSessionList: ArrayList<Session>? = null;
        for (session in sessionSet) {
            try {
                val message = log.toString();
                if (session.isOpen) {
                    session.basicRemote.sendText(message);
                }
            } catch (ex: Exception) {
                logger.error("session.id=${session.id}", ex);
                if (errorSessionList == null) {
                    errorSessionList = arrayListOf()
                }
                errorSessionList.add(session)
            }
        }
        // Failed sessions are gathered during the loop and removed here; the list stays null when
        // every send succeeds, so that path allocates nothing.
        errorSessionList?.forEach {
            if (it.isOpen) {
                it.close();
            }
            sessionSet.remove(it);
        }
        if (sessionSet.isEmpty()) {
            close();
            owner.removeCube(cubeName);
        }
    }

    fun closeSession(session: Session) {
        session.close()
        sessionSet.remove(session)
        if (sessionSet.isEmpty()) {
            close()
            owner.removeCube(cubeName);
        }
    }

    override fun close() {
        sessionSet.forEach {
            it.close();
        }
        sessionSet.clear()
    }

}

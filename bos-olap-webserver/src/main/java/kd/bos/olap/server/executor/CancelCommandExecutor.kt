/*
 * Cancels a session's work by id, taken from the sessionId request property, through the server's
 * session container, and returns an empty string.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class CancelCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return "{\"type\":\"cancel.v1\"}"
    }

    override fun getAction(): String {
        return "olap:cancel"
    }

    override fun getCmdName(): String {
        return "HttpCancelCommandExecutor"
    }

    override fun executeCore(): String {
        val sessionStr = olapAgency.request.getProperty("sessionId")
        // An empty property maps to -1 before the container is asked to cancel; non-numeric text
        // makes toLong throw NumberFormatException.
        val sessionId = if (sessionStr.isEmpty()) -1L else sessionStr.toLong()

        currentServer.sessionContainer.cancel(sessionId)
        return ""
    }
}

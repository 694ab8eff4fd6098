/*
 * Answers a readiness probe with the constant result true, using a fixed isReady.v1 command string
 * and the cube:isReady action. executeCore itself reads no server or session state.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class IsReadyCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return """{"type":"isReady.v1"}"""
    }

    override fun getAction(): String {
        return "cube:isReady"
    }

    override fun getCmdName(): String {
        return "HttpIsReadyCommandExecutor"
    }

    override fun executeCore(): String {
        return "true"
    }
}

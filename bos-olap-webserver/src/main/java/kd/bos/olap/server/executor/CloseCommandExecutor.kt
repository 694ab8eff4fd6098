/*
 * Closes the current server on request and reports "true" once close returns; if close throws, the
 * exception propagates and no result string is produced.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class CloseCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return "{\"type\":\"close.v1\"}"
    }

    override fun getAction(): String {
        return "cube:close"
    }

    override fun getCmdName(): String {
        return "HttpCloseCommandExecutor"
    }

    override fun executeCore(): String {
        currentServer.close()
        return "true"
    }
}

/*
 * Closes the server's schedule through closeSchedule and returns that call's result converted to
 * text; it is registered under the cube:backup action.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class CloseBackupCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return "{\"type\":\"closeBackup.v1\"}"
    }

    override fun getAction(): String {
        return "cube:backup"
    }

    override fun executeCore(): String {
        return currentServer.closeSchedule().toString();
    }
}

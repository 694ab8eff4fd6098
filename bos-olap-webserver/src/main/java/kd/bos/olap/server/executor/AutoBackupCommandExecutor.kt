/*
 * Reschedules the server's automatic backup to the requested interval and returns rtnValue, or
 * returns "false" without rescheduling when the interval is negative.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class AutoBackupCommandExecutor(currentServer: HttpOlapServer,
                                olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String = "{\"type\":\"refreshBackup.v1\"}"

    override fun getAction(): String = "cube:backup"

    override fun executeCore(): String {
        // Text that is not an integer, such as "abc", becomes -1 and so also skips rescheduling.
        val interval = olapAgency.request.getProperty("interval").toIntOrNull() ?: -1
        // 将热备的间隔设置为-1时，表示不进行热备操作
        return if (interval < 0) {
            "false"
        } else {
            currentServer.refreshSchedule(interval)
            rtnValue
        }
    }
}

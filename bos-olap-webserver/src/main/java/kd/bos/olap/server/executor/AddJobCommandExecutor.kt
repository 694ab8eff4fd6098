/*
 * Registers a crontab rule of the requested job type with the current server's job container and
 * returns rtnValue, or an empty string when the server has no container.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.schedule.CrontabJobType
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class AddJobCommandExecutor(currentServer: HttpOlapServer,
                            olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override fun getCommandStr(): String = "{\"type\":\"addJob.v1\"}"

    override fun getAction(): String = "olap:addJob"

    override fun getCmdName(): String {
        return "HttpAddJobCommandExecutor"
    }

    override fun executeCore(): String {
        // The type must be the exact name of a CrontabJobType constant, otherwise valueOf throws.
        val jobType = olapAgency.request.getProperty("type")
        val crontabRule = olapAgency.request.getProperty("rule")
        currentServer.crontabJob?.let { crontabJobContainer ->
            crontabJobContainer.addCrontabJobRule(CrontabJobType.valueOf(jobType), crontabRule)
            return rtnValue
        }
        return ""
    }
}

/*
 * Deletes the crontab job rule named by the jobName request property from the server's crontab job
 * container.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class DeleteJobCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return "{\"type\":\"deleteJob.v1\"}"
    }

    override fun getAction(): String {
        return "olap:deleteJob"
    }

    override fun getCmdName(): String {
        return "HttpDeleteJobCommandExecutor"
    }

    override fun executeCore(): String {
        val jobName = olapAgency.request.getProperty("jobName")
        val ruleContainer = currentServer.crontabJob
        // Returns "true" after deletion, or an empty string when the server has no crontab
        // container, in which case nothing is deleted.
        return if (ruleContainer != null) {
            ruleContainer.deleteCrontabJobRule(jobName)
            "true"
        } else {
            ""
        }
    }
}

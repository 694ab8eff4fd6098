/*
 * Promotes this OLAP server from replication slave to master: executeCore calls slaveToMaster on
 * the underlying olapServer only when its status is Slave, and answers the string "true".
 */
package kd.bos.olap.server.executor

import javax.ws.rs.NotSupportedException

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.replication.ReplicationStatus

/**
 * 从节点切换为主节点命令
 */
class SwitchMasterCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {


    override fun getCommandStr(): String = "{\"type\":\"switchToMaster\"}"

    override fun getAction(): String = "olap:switch"

    override fun getCmdName(): String = "HttpSwitchMasterCommandExecutor"


    override fun executeCore(): String {
        val olapServer = currentServer.olapServer
        if (olapServer.status == ReplicationStatus.Slave) {
            olapServer.slaveToMaster()
            return "true"
        } else {
            // Any status other than Slave is refused, including master, so repeating the command
            // after a successful switch ends here.
            throw NotSupportedException("current server status[${olapServer.status}] not support switchToMaster")
        }
    }
}

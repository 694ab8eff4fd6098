/*
 * Restores the whole OLAP server from a backup directory. The directory path is read once from the
 * request property "backupFileDirPath" at construction. That stored path is then used both to
 * build the JSON-style command string of type "recoveryOlap.v1" and as the argument to the
 * server's recoveryOlap.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.IOlapRequest
import kd.bos.olap.server.session.OlapAgency

class RecoveryOlapCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {

    private val backupFileDirPath: String

    init {
        val request: IOlapRequest = olapAgency.request
        backupFileDirPath = request.getProperty("backupFileDirPath")
    }

    override fun getCommandStr(): String {
            val builder = StringBuilder()
            // The path is appended as is between the quotes of the backupFileDirPath value.
            builder.append(
                "{\"type\":\"recoveryOlap.v1\",\"backupFileDirPath\":\""
            ).append(backupFileDirPath).append("\"}")
            return builder.toString()
        }

    override fun getAction(): String = "olap:recovery"

    override fun isSupportedCancel(): Boolean = true

    override fun executeCore(): String {
        currentServer.olapServer.recoveryOlap(backupFileDirPath)
        return "true"
    }
}

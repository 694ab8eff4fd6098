/*
 * Exports a cube query result as CSV written straight into the HTTP response. The base command is
 * viewed as an ExportCommandInfo, and executeCore passes it to CsvWriter together with the server,
 * the session and the response stream.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.csv.CsvWriter
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.dataSources.ExportCommandInfo

class ExportCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return command.toString()
    }

    override fun getAction(): String {
        return "cube:query"
    }

    override fun getCmdName(): String {
        return "HttpExportCommandExecutor"
    }

    /**
     * Casts the command parsed by the base class, so a request carrying another command type fails
     * here at the cast.
     */
    override val command: ExportCommandInfo
        get() {
        return super.command as ExportCommandInfo
    }

    override fun isSupportedCancel(): Boolean {
        return true
    }

    override fun isSupportProfile(): Boolean {
        return true
    }

    override fun executeCore(): String {
        CsvWriter(command,server,session,olapAgency.response.outputStream).use {
            it.write()
        }
        return "true"
    }
}

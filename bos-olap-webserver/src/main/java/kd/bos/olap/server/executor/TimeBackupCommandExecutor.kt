/*
 * Sends a time-based cube backup as a download: the command is read as TimeBackupCommandInfo, a
 * Content-Disposition header names the attachment, and server.timeBackup writes the backup for
 * this session into the response stream.
 */
package kd.bos.olap.server.executor

import java.text.SimpleDateFormat
import java.util.Date

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo

/**
 *@description: 基于时间备份
 */
class TimeBackupCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String = command.toString()
    override fun getAction(): String = "cube:backup"
    override fun getCmdName(): String = "HttpTimeBackupCommandExecutor"

    override val command: TimeBackupCommandInfo
        get() = super.command as TimeBackupCommandInfo
    override fun executeCore(): String {
        // The header is set before timeBackup starts writing body bytes to the same response.
        olapAgency.response.setProperty("Content-Disposition", "attachment;filename=${getFileName()}")
        server.timeBackup(this.command, this.session, olapAgency.response.outputStream)
        return "true"
    }

    /**
     * The name is the cube name, a dash, the current local time as 14 digits yyyyMMddHHmmss, then
     * ".backup".
     */
    private fun getFileName()=
        "$cubeName-${SimpleDateFormat("yyyyMMddHHmmss").format(Date().time)}.backup"
}

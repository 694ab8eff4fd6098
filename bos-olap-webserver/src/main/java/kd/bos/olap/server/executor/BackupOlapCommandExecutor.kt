/*
 * Handles a backup request by reading the backupType request property, rejecting an empty value,
 * converting it to a BackupType and starting the OLAP backup. It passes a callback that prunes old
 * replication backup files, using the configured day setting, for Total and LockTotal only. The
 * command string embeds the raw property value, and the command supports cancellation.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.replication.BackupType

class BackupOlapCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    private val backupType = olapAgency.request.getProperty("backupType")

    override fun getCommandStr(): String {
        return """{"type":"backupOlap.v1","backupType":"$backupType"}"""
    }

    override fun getAction(): String {
        return "olap:backup"
    }

    override fun isSupportedCancel(): Boolean {
        return true;
    }

    override fun executeCore(): String {
        if (backupType.isEmpty()) {
            throw Res.getRuntimeException("backupType is empty.")
        }

        val olapServer = currentServer.olapServer
        // Shadows the string field with the enum value; the text must match a BackupType constant
        // name exactly, otherwise valueOf throws.
        val backupType = BackupType.valueOf(backupType)
        // after a total backup, old replication backup files are cleaned up
        olapServer.backupOlap(backupType) {
            if(backupType == BackupType.Total || backupType == BackupType.LockTotal) {
                olapServer.cleanReplicationBackupFiles(HttpOlapServer.current.configItems.cleanReplicationBackupDay)
            }
        }
        return "true"
    }
}

/*
 * Streams recovery files to the caller: the files selected by startLsn under the server's redo
 * path are written by RecoveryFilesWriter straight into the response body, then "true" is
 * returned.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.replication.RecoveryFiles
import kd.bos.olapServer2.tools.RecoveryFilesWriter

/**
 *@description: 下载恢复文件
 */
class SyncRecoveryFilesCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String = "{\"type\":\"syncRecoveryFiles.v1\"}";
    override fun getAction(): String = "olap:download"

    override fun executeCore(): String {
        val request = olapAgency.request
        val startLsn = request.getProperty("startLsn")
        // startLsn must be decimal text that fits a long; anything else makes toLong throw before
        // any file is selected.
        val files = RecoveryFiles.getRecoveryFilesByStartLsn(server.redoPath, startLsn.toLong())
        val writer = RecoveryFilesWriter(files, olapAgency.response.outputStream)
        writer.write()
        return "true"
    }


}

/*
 * Restores a cube that does not yet exist on this server, from a backup uploaded in the request
 * body or read from an SMB share. executeCore first checks that the agency's cube name matches the
 * command's. It then checks that the cube is absent and that replication status is Master or None.
 * After that, executeRecovery picks a path by source type. On a master, an uploaded backup is
 * saved into the redo directory, sent to every slave, and then recovered from that file. Without
 * replication it is recovered straight from the request stream. SMB backups are copied to a local
 * temp file, which is deleted afterwards.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

import jcifs.smb.SmbFile
import jcifs.smb.SmbFileInputStream

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.HttpTools
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.BackupFile
import kd.bos.olap.schedule.DirectFile
import kd.bos.olap.schedule.SMBBackupFile
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.ReplicationStatus
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.server.OlapSession

/**
 * 通过请求数据或smb备份文件恢复cube
 */
class RecoveryCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(currentServer, olapAgency) {

    override val command: RecoveryCommandInfo
        get() = super.command as RecoveryCommandInfo


    override fun isSupportedCancel(): Boolean = true

    override fun getCommandStr(): String = command.toString()

    override fun getAction(): String = "cube:recovery"

    override fun getCmdName(): String = "HttpRecoveryCommandExecutor"

    override fun executeCore(): String {
        val olapServer: OlapServer = currentServer.olapServer

        val cubeName: String = this.cubeName
        // The cube name resolved for this request must equal the one inside the command, otherwise
        // IllegalArgumentException is thrown.
        if (cubeName != command.cubeName) {
            throw IllegalArgumentException(
                "inconsistent names,cubeName["
                        + cubeName + "] != command.cubeName[" + command.cubeName + ']'
            )
        }

        //判断cube是否存在,已存在则不允许恢复
        val exist: Boolean = existCube(cubeName)
        if (exist) {
            throw Res.getRuntimeException(Res.HttpRecoveryCommandExecutorException_2, cubeName)
        }
        // Only a master or an unreplicated server may recover. Every other status throws.
        val replicationStatus: ReplicationStatus = olapServer.status
        when (replicationStatus) {
            ReplicationStatus.Master, ReplicationStatus.None -> executeRecovery()
            else -> throw Res.getRuntimeException("not support recovery,current replication status is " + olapServer.status.name)
        }
        return "true"
    }

    /**
     * 判断当前Server是否存在此Cube
     */
    private fun existCube(cubeName: String): Boolean {
        // Asks the getMetadataNames function about the path equal to the cube name, without
        // children, using a session built with an empty string. Only the exact string "true" under
        // "exist" counts as existing; null or any other value gives false.
        val commandInfo = FunctionCommandInfo("getMetadataNames")
        commandInfo.parameters.set("path", cubeName)
        commandInfo.parameters.set("children", "false")
        val result: ImmutablePropertyBag = server
            .executeFunction(commandInfo, OlapSession(""))
        val isExist = result.get("exist")
        return "true" == isExist
    }

    /**
     * 执行恢复操作
     */
    private fun executeRecovery() {
        val backupFile: BackupFile = command.source
        // A source that is neither DirectFile nor SMBBackupFile performs no recovery, and
        // executeCore still returns "true".
        if (backupFile is DirectFile) {
            if (server.status === ReplicationStatus.Master) {
                masterRecovery(server, cubeName)
            } else {
                server
                    .recovery(command, this.session, olapAgency.request.inputStream)
            }
        } else if (backupFile is SMBBackupFile) {
            // The SMB file is copied locally first. The finally block deletes the copy whether
            // recovery succeeds or throws.
            val backupFileTobak: File = copyToLocalFile(backupFile)
            try {
                FileInputStream(backupFileTobak).use { inputStream -> server.recovery(command, this.session, inputStream) }
            } finally {
                backupFileTobak.delete()
            }
        }
    }

    /**
     * 主节点恢复cube
     * 传输cube文件到从节点和本地redo目录，然后从文件进行恢复
     */
    private fun masterRecovery(olapServer: OlapServer, cubeName: String) {
        // The "slaveNum" entry is expected to be a Pair whose second element is an ArrayList of
        // slave node descriptions. If it is missing, IllegalArgumentException is thrown; a
        // different shape fails with ClassCastException.
        val slaveNum = olapServer.replicationDisplayInfo.get("slaveNum")
        if (slaveNum == null) {
            throw IllegalArgumentException("recovery " + cubeName + " error,slaveNum is null")
        }
        var inputStream: InputStream = olapAgency.request.inputStream
        var file: File? = null
        try {
            val slaverList = (slaveNum as Pair<*, *>).second as ArrayList<*>
            // Example: cube "sales" becomes "sales_<current millis>.tmp". The same fName is passed
            // to recovery below.
            val fName = "${cubeName}_${System.currentTimeMillis()}.tmp"
            file = FileTool.writeBackupFileToRedoDir(inputStream, olapServer.redoPath, fName)

            //传输给集群中的其他从节点
            if (slaverList.size > 0) {
                for (node in slaverList) {
                    // Keeps the trimmed text after the first ">" as the node address, so "a > b"
                    // gives "b". A description with no ">" throws IndexOutOfBoundsException.
                    val ipInfo: String = node.toString().split(">")[1].trim()
                    HttpTools.transportRecoveryFile(ipInfo, olapServer.proxyToken, cubeName, file)
                }
            }
            // Reassigning inputStream makes the finally block close this file stream. The finally
            // block also deletes the redo file even if transport or recovery fails.
            inputStream = FileInputStream(file)
            olapServer.recovery(command, this.session, inputStream, fName)
        } finally {
            inputStream.close()
            if (file != null) {
                file.delete()
            }
        }
    }

    /**
     * 拷贝smb file 到本地文件
     */
    private fun copyToLocalFile(backupFile: SMBBackupFile): File {
        val smbFile = SmbFile(
            "smb://" + backupFile.encodedUserInfo() + '@' + backupFile
                .url
        )
        // A missing remote file raises an IOException naming the URL before any local file is
        // created.
        if (!smbFile.exists()) {
            throw Res.getIOException(
                Res.HttpRecoveryCommandExecutorException_1,
                backupFile.url
            )
        }
        var smbFileInputStream: SmbFileInputStream? = null
        var outputStream: FileOutputStream? = null
        var backupFileTobak: File
        try {
            smbFileInputStream = SmbFileInputStream(smbFile)
            backupFileTobak =
                ITempFolder.createTempFile(this.javaClass.simpleName, ".tmp")
            outputStream = FileOutputStream(backupFileTobak)
            // Copies in 4096-byte chunks until read returns -1. Only the len bytes actually read
            // are written each time.
            val buf = ByteArray(4096)
            var len = -1
            while (smbFileInputStream.read(buf).also({ len = it }) >= 0) {
                outputStream.write(buf, 0, len)
            }
        } finally {
            // Both streams are closed in finally even if the copy throws. The input is closed
            // first, then the output.
            if (smbFileInputStream != null) {
                smbFileInputStream.close()
            }
            if (outputStream != null) {
                outputStream.close()
            }
        }
        return backupFileTobak
    }
}

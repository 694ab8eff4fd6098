/*
 * Runs a cube backup under a read-only transaction and delivers it to one of two targets. For a
 * DirectFile target, the backup is written straight into the HTTP response as an attachment. For
 * an SMBBackupFile target, the backup goes to a local temp file first and is then streamed to the
 * SMB share. The temp file is deleted afterwards, and a remote file created by this call is
 * removed if the backup or the copy fails. File names combine the cube name with a
 * second-resolution timestamp.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

import jcifs.smb.SmbFile
import jcifs.smb.SmbFileOutputStream

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.schedule.DirectFile
import kd.bos.olap.schedule.SMBBackupFile
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

class BackupCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :  AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return command.toString()
    }

    override fun getAction(): String {
        return "cube:backup"
    }

    override fun getCmdName(): String {
        return "HttpBackupCommandExecutor"
    }

    override val command: BackupCommandInfo
        get() = super.command as BackupCommandInfo

    /**
     * Backing up only reads cube data, so a read-only transaction is enough.
     */
    override val transactionType: Int
        get() = TransactionTypes.ReadOnlyTransaction.code

    override fun executeCore(): String {
        val fileName = getFileName(cubeName)
        val target = command.target

        if (target is DirectFile) {
            // The attachment header is set before server.backup starts writing bytes to the
            // response stream.
            olapAgency.response.setProperty("Content-Disposition", "attachment;filename=" + fileName)
            server.backup(command, session, olapAgency.response.outputStream)
        } else if (target is SMBBackupFile) {
            // The user info is encoded and placed before the host in the URL, so the share is
            // reached with those credentials.
            val smbUrl = "smb://${target.encodedUserInfo()}@${target.url}"

            SmbFile("$smbUrl/$fileName").let { smbFile ->
                var delWhenError = false
                // Only a file that this call creates is marked for deletion on failure, so a file
                // that already existed under that name is left in place.
                if (!smbFile.exists()) {
                    smbFile.createNewFile()
                    delWhenError = true
                }
                // back up into a local temp file first, then copy it to the SMB share
                val simpleName = this::class.java.simpleName
                val tempFile = ITempFolder.createTempFile(simpleName, ".tmp")
                try {
                    FileOutputStream(tempFile).use { tempOutputStream ->
                        server.backup(command, session, tempOutputStream)
                    }
                    FileInputStream(tempFile).use { tempInputStream ->
                        SmbFileOutputStream(smbFile).use { sfos ->
                            val buffer = ByteArray(4096)
                            // read returns -1 at end of stream, so the loop stops there and writes
                            // every chunk read before it.
                            var size = tempInputStream.read(buffer)
                            while (size >= 0) {
                                sfos.write(buffer, 0, size)
                                size = tempInputStream.read(buffer)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    if (delWhenError) {
                        smbFile.delete()
                    }
                    // The original exception is rethrown after cleanup, so the caller still sees
                    // the failure.
                    throw ex
                } finally {
                    // Runs whether the backup succeeds or fails.
                    tempFile.delete()
                }
            }
        } else {
            // Any other target type is rejected, with its simple class name as the message.
            throw RuntimeException(target::class.java.simpleName)
        }

        return "true"
    }

    companion object {
        fun getFileName(cubeName: String): String {
            val ss = Date()
            // The pattern yields a 14-digit timestamp, so cube "sales" gets a name of the form
            // sales-<14 digits>.backup.
            val format = SimpleDateFormat("yyyyMMddHHmmss")
            val time = format.format(ss.time)
            return "$cubeName-$time.backup"
        }
    }
}

/*
 * File utilities for the OLAP web server. They stream a backup upload into a recovery directory,
 * delete and move directory trees, and build a JSON runtime report. writeBackupFileToRedoDir first
 * gets a fresh, empty file from getOrCreateRecoveryBackupFile, which confines the name to the
 * recovery directory, then copies the stream into it in 4 KB chunks. getRuntimeInfo combines the
 * free space under the database path with the names and modification times of jars beside the
 * running code, serialized with JsonHelper.mapper. moveDir moves files depth-first and removes
 * source directories left empty.
 */
package kd.bos.olap.tools

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.text.SimpleDateFormat
import java.util.Date
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.replication.RecoveryFiles
import org.apache.commons.io.FileUtils

object FileTool {
    /**
     * Creates the directory and any missing parents; the result of mkdirs is ignored, so a failure
     * is not reported.
     */
    fun autoMakeDir(path: String) {
        val f = File(path)
        if (!f.exists()) {
            f.mkdirs()
        }
    }

    fun writeBackupFileToRedoDir(
        inputStream: InputStream,
        redoPath: String,
        fileName: String,
    ): File {
        val file = getOrCreateRecoveryBackupFile(redoPath, fileName)
        val outputChannel = Channels.newChannel(
            FileOutputStream(file)
        )
        try {
            Channels.newChannel(inputStream).use { inputChannel ->
                val buffer = ByteBuffer.allocate(4096)
                // read returns -1 only at end of stream, so the loop also continues on a zero-byte
                // read; flip exposes the bytes just read for writing, and clear readies the buffer
                // for the next read.
                while (inputChannel.read(buffer) >= 0) {
                    buffer.flip()
                    outputChannel.write(buffer)
                    buffer.clear()
                }
            }
        } finally {
            // The output channel is closed even when the copy throws; the input channel is closed
            // by use, which also closes the caller's stream.
            outputChannel.close()
        }
        return file
    }

    private fun getOrCreateRecoveryBackupFile(redoPath: String, fileName: String): File {
        val recoveryFilePaths = RecoveryFiles.getOrCreatePath(
            redoPath,
            true
        )
        val filePath = Paths.get(recoveryFilePaths, fileName).toString()
        val file = File(filePath)
        val baseDir = File(recoveryFilePaths).canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        // Canonical paths resolve ".." and links, so a name such as "../x" that leaves the
        // recovery directory, or "." naming the directory itself, fails with
        // IllegalArgumentException before any file is deleted.
        require(target.startsWith(baseDir) && target != baseDir) { "illegal file name: $fileName" }
        // An existing file of the same name is deleted and recreated, so the copy always starts
        // from an empty file.
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        return file
    }

    // 删除文件夹
    fun deleteDir(dir: File): Boolean {
        if (dir.isDirectory) {
            // list returns null on an I/O error, in which case the !! throws NullPointerException.
            val children = dir.list()
            //1.递归文件夹下的所有文件
            for (child in children!!) {
                val success = deleteDir(File(dir, child))
                // Stops at the first child that cannot be deleted, leaving the already deleted
                // children gone.
                if (!success) {
                    return false
                }
            }
        }
        //2.再删除当前文件夹
        return dir.delete()
    }

    // jar包版本号及修改时间
    private fun getJars(maps: HashMap<String, String>): String {
        return JsonHelper.mapper.writeValueAsString(maps)
    }

    //jar包名及修改时间
    private val jarsAndVersionMap: HashMap<String, String>
        /**
         * Recomputed on every access; the parent of the code source location is the directory
         * scanned for jars.
         */
        private get() {
            val path = File(
                javaClass.protectionDomain.codeSource.location.path
            ).parentFile
            val result = HashMap<String, String>()
            if (path.exists() && path.isDirectory) {
                val files = path.listFiles()
                var versionFlag = false
                if (files != null) {
                    for (file in files) {
                        if (file.isFile) {
                            if (file.extension.equals("jar", ignoreCase = true)) {
                                val name = file.name
                                result[name] =
                                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(file.lastModified()))
                                // "Version" is added once, when the first jar is found, from the
                                // package's specification version, sharing the map with the jar
                                // names.
                                if (!versionFlag) {
                                    val specificationVersion =
                                        javaClass.getPackage().specificationVersion
                                    specificationVersion?.let { result["Version"] = it }
                                    versionFlag = true
                                }
                            }
                        }
                    }
                }
            }
            return result
        }

    fun getRuntimeInfo(currentServer: HttpOlapServer): String {
        val maps = HashMap<String, String>()
        maps["FreeSpace"] = getFreeInfo(currentServer.databasePath)
        val jarsAndVersionMap = this.jarsAndVersionMap
        // Removing "Version" leaves only jar names for "Jars"; without it the value falls back to
        // Version.getCurrentVersion, or "".
        val version = jarsAndVersionMap.remove("Version")
        maps["Version"] = (if ((version != null)) version else Version.getCurrentVersion()?.stringValue ?: "")
        maps["Jars"] = getJars(jarsAndVersionMap)
        return JsonHelper.mapper.writeValueAsString(maps)
    }

    private fun getFreeInfo(rootPath: String): String {
        val dbPath = File(rootPath)
        // Integer division truncates: 1,610,612,736 free bytes is 1536 MB, which becomes "1 GB".
        return (dbPath.freeSpace / (1024 * 1024) / 1024).toString() + " GB"
    }

    /**
     * 从指定目录（递归）移动数据到目标目录中
     *
     * @param sourceDir         源目录
     * @param targetDir         目标目录
     * @param doNotMoveFileSet  不需要移动的文件
     * @param isThrowException  是否throw Exception
     */
    fun moveDir(
        sourceDir: File,
        targetDir: File,
        doNotMoveFileSet: Set<String>,
        isThrowException: Boolean = false
    ) {
        require(!(!sourceDir.exists() || !sourceDir.isDirectory))
        require(!(targetDir.exists() && !sourceDir.isDirectory))

        // 如果目标文件夹不存在，则创建
        if (!targetDir.exists()) {
            // mkdir creates only the last level; in recursive calls the parent was created by the
            // caller.
            targetDir.mkdir()
        }
        var sourceFileList = sourceDir.listFiles()
        if (sourceFileList != null) {
            for (file in sourceFileList) {
                val targetFile = File(
                    Paths.get(targetDir.absolutePath.toString(), file.name)
                        .toString()
                )
                if (file.isFile) {
                    // Skipped names match at any depth; those files stay in the source, so their
                    // directory is not removed.
                    if (!doNotMoveFileSet.contains(file.name)
                    ) {
                        try {
                            FileUtils.moveFile(file, targetFile)
                        } catch (e: Exception) {
                            if (isThrowException) {
                                throw Res.getRuntimeException(Res.FileToolException_3, file.name)
                            }
                        }
                    }
                } else {
                    //递归处理搬迁所有文件
                    moveDir(file, targetFile, doNotMoveFileSet, isThrowException)
                }
            }
        }
        // 如果源文件夹为空，则删除之
        sourceFileList = sourceDir.listFiles()
        // Re-listing after the moves means a directory is deleted only if nothing, skipped or
        // failed, remains in it.
        if (sourceFileList != null && sourceFileList.isEmpty()) {
            val deleted = sourceDir.delete()
            if (!deleted && isThrowException) {
                throw Res.getRuntimeException(Res.FileToolException_4, sourceDir.name)
            }
        }
    }
}

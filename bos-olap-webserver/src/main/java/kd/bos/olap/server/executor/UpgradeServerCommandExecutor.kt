/*
 * Installs a new server version from a zip uploaded in the request body. The zip is unpacked into
 * a temporary folder under the server root, and its layout is checked. The version name is read
 * from bin/version. The zip's top-level bin contents are moved into the version folder, and that
 * folder is moved into the root under the version name. The temporary folder is removed in the
 * finally block whenever it exists, and the command answers "true" on success.
 */
package kd.bos.olap.server.executor

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileReader

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.ZipTool
import kd.bos.olapServer2.common.Paths

class UpgradeServerCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency){
    override fun getCommandStr(): String = "{\"type\":\"upgradeServer.v1\"}"

    override fun getAction(): String = "olap:upgradeServer"

    override fun executeCore(): String {
        // Fixed folder name under the root, so the finally block can clear whatever the unzip
        // left, even after a failure.
        val tmpPath= Paths.get(currentServer.rootPath, "tmpUpgradeServer").toString()
        val tmpDir=File(tmpPath)
        try{
            //1.解压zip包
            ZipTool.unzip(BufferedInputStream(olapAgency.request.inputStream), tmpPath)
            //2.检查zip压缩文件结构是否合理
            if(tmpDir.exists()){
                val newVersion=checkZipStruct(tmpDir)
                // The full string must match, e.g. "1.2.3" and "1.2.3.beta" pass but "1.2" fails;
                // the name later becomes a folder under the root.
                if(newVersion.isEmpty() || !Regex("^\\d+\\.\\d+(\\.\\w+)+").matches(newVersion)){
                    throw  Res.getRuntimeException(Res.HttpDeleteVersionCommandExecutorException_1, newVersion)
                }
                val newVersionDir=File(Paths.get(currentServer.rootPath, newVersion).toString())
                //3.检查新版本在安装目录中是否已存在
                if(newVersionDir.exists()){
                    throw  Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_5, newVersion)
                }
                //4.先移动"bin"目录内容到新版本目录
                val tmpBinDir=File(Paths.get(tmpPath,"bin").toString())
                val tmpVersionDir=File(Paths.get(tmpPath, newVersion).toString())
                try {
                    // The zip's top-level bin is merged into the version folder first, so it is
                    // installed together with that folder.
                    val versionBinDir=File(tmpVersionDir, "bin")
                    //移动bin内容
                    FileTool.moveDir(tmpBinDir, versionBinDir, LinkedHashSet())
                    //再移动版本目录内容
                    FileTool.moveDir(tmpVersionDir, newVersionDir, LinkedHashSet())
                } catch (ex: Exception) {
                    //出现异常,删除导致错误的新版本
                    if(newVersionDir.exists()){
                        FileTool.deleteDir(newVersionDir)
                    }
                    throw ex
                }
            } else{
                throw  Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_1)
            }

        } finally {
            if(tmpDir.exists()){
                FileTool.deleteDir(tmpDir)
            }
        }
        return true.toString()
    }

    /**
     * An empty first line resolves to dir itself, which exists, so "" is returned and the caller
     * rejects it.
     */
    private fun checkZipStruct(dir: File): String {
        val versionConf = File(Paths.get(dir.path, "conf").toString())
        if (!versionConf.exists()) {
            throw  Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_2)
        }
        val versionBin = File(Paths.get(dir.path, "bin").toString())
        if (!versionBin.exists()) {
            throw  Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_2)
        }
        val versionFile = File(versionBin, "version")
        if (!versionFile.exists()) {
            throw  Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_3, "bin/version")
        }
        BufferedReader(FileReader(versionFile)).use {
            val version = it.readLine()
                    ?: throw Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_3, "bin/version")
            File(Paths.get(dir.path, version).toString()).let {
                if (!it.exists()) {
                    throw  Res.getRuntimeException(Res.HttpUpgradeServerCommandExecutorException_4, version)
                }
            }
            return version
        }
    }
}

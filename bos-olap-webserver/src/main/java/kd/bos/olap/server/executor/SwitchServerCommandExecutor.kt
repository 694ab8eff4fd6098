/*
 * Starts a switch to another server version. The requested versionKey is validated, and an
 * upgrade.sh is taken from either the current bin directory or the target version's bin directory.
 * The script is copied into a freshly emptied upgradeBin directory, made executable and launched
 * with versionKey as its argument. The shell runs as a separate process, and "true" is returned
 * without waiting for it.
 */
package kd.bos.olap.server.executor

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Version

/**
 * 执行切换版本的命令执行
 */
class SwitchServerCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {


    override fun getCommandStr(): String = "{\"type\":\"switchServer.v1\"}"

    override fun getAction(): String = "olap:switchServer"

    override fun executeCore(): String {
        val versionKey = olapAgency.request.getProperty("versionKey")
        // matches needs the whole string to fit, so "7.1.0" and "7.1.beta" pass, while "7.1" fails
        // because at least one extra dot group is required.
        if (versionKey.isNullOrEmpty() || !Regex("^\\d+\\.\\d+(\\.\\w+)+").matches(versionKey)) {
            throw Res.getRuntimeException(Res.HttpDeleteVersionCommandExecutorException_1, versionKey)
        }
//        1.启动命令相关
        //当前版本目录
        val rootDir = currentServer.rootPath
        val currentBinDir = Paths.get(rootDir, "bin").toString()
        //要升级的版本阶级目录
        val packageVersion = this.javaClass.`package`.specificationVersion
        val targetUpgradeShell: String
        // Without a specification version in the package manifest, the target's script is used.
        // When the running version compares greater than versionKey, the script in the current bin
        // directory is used instead.
        if (packageVersion.isNullOrEmpty()) {
            targetUpgradeShell = Paths.get(rootDir, versionKey, "bin", "upgrade.sh").toString()
        } else if (Version.createVersion(packageVersion) > Version.createVersion(versionKey)) {
            targetUpgradeShell = Paths.get(currentBinDir, "upgrade.sh").toString()
        } else {
            targetUpgradeShell = Paths.get(rootDir, versionKey, "bin", "upgrade.sh").toString()
        }
        //执行升级文件目录
        val upgradeDirPath = Paths.get(rootDir, "upgradeBin").toString()
        //清空目录并创建
        val upgradeDir = File(upgradeDirPath)
        // Emptying upgradeBin first leaves only the one script copied next.
        FileTool.deleteDir(upgradeDir)
        FileTool.autoMakeDir(upgradeDirPath)

        //升级脚本临时拷贝到指定目录
        val targetUpgradeFile = File(targetUpgradeShell)
        val upgradeShell = Paths.get(upgradeDirPath, targetUpgradeFile.name)
        //拷贝文件
        Files.copy(targetUpgradeFile.inputStream(), upgradeShell, StandardCopyOption.REPLACE_EXISTING)
        val upgradeShellPath = upgradeShell.toString()

        //文件赋权
        val fileTool = ProcessBuilder("/bin/chmod", "755", upgradeShellPath)
        val fileToolProcess = fileTool.start()
        // Waiting for chmod ensures the mode is set before sh runs the copy.
        fileToolProcess.waitFor()
        val cmdArray=arrayOf("sh",upgradeShellPath,versionKey)
        Runtime.getRuntime().exec(cmdArray)
        return "true"
    }
}

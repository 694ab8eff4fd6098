/*
 * Resolves the OLAP server's directory layout and the config files inside it. The companion's
 * current chooses the layout once: a runtime layout when the class is loaded from a jar, or
 * otherwise a debug layout rooted at the project's out directory. Config getters built on
 * getOrCreateConfFile copy a bundled default from the classpath when the file is missing. In debug
 * mode, src/main/conf is copied to out/conf first, and newly generated defaults get
 * enableWriteDisk switched off.
 */
package kd.bos.olap.server

import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Paths.get
import java.io.BufferedReader
import java.io.CharArrayWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder

abstract class OlapPaths {
    abstract fun getRoot(): String

    abstract fun isDebug(): Boolean

    abstract fun getWebapp(): String

    abstract fun getConf(): String

    /**
     * 获取日志目录
     */
    open fun getOlapLogs(): String = get(getRoot(), "olaplogs").toString()

    /**
     * 获取元数据库目录
     */
    public open fun getDatabase(): String = get(getRoot(), "database").toString()

    /**
     * 获取备份目录
     */
    open fun getBackup(): String = get(getRoot(), "backup").toString()

    /**
     *获取web.xml文件
     */
    open fun getWebXml(): String = get(getConf(), "web.xml").toString()

    /**
     * 获取mdd.xml配置文件
     */
    public open fun getMddXml(): String = getOrCreateConfFile(getConf(), "mdd.xml").absolutePath

    /**
     * Follows the same create-on-missing rule as getMddXml, but returns the File itself.
     */
    public open fun getReplicationXmlFile(): File = getOrCreateConfFile(getConf(), "replication.xml")

    public open fun getRuleListFile(): File = getOrCreateConfFile(getConf(), "ruleList.json")

    /**
     * 获取shiro配置文件
     */
    public open fun getShiroIni(): String = get(getConf(), "shiro.ini").toString()

    /**
     * 获取mdd.ini文件
     */
    public open fun getMddIni(): String = getOrCreateConfFile(getConf(), "mdd.ini").absolutePath


    private class RuntimePaths(private val verPath: String) : OlapPaths() {

        /**
         * Read once at construction, so later changes to user.dir do not move this root.
         */
        private val root: String = System.getProperty("user.dir")

        override fun getRoot(): String {
            return root
        }

        override fun isDebug(): Boolean {
            return false
        }

        /**
         * verPath is the parent of the directory that precedes /bos-olap-webserver in the class
         * URL.
         */
        override fun getWebapp(): String = get(verPath, "webapp").toString()

        override fun getConf(): String = get(getRoot(), "conf").toString()

    }

    private class DebugPaths(private val projectPath: String) : OlapPaths() {

        override fun getRoot(): String {
            return get(projectPath, "out").toString()
        }

        override fun isDebug(): Boolean {
            return true
        }

        override fun getWebapp(): String = get(projectPath, "src", "main", "webapp").toString()

        override fun getConf(): String = get(getRoot(), "conf").toString()

        /**
         * Copies each entry of src/main/conf into out/conf only when no file of that name already
         * exists there, so files already in out/conf are kept. Throws if src/main/conf is missing.
         */
        fun copyConfToRuntime() {
            val source = get(projectPath, "src", "main", "conf").toFile()
            val target = File(getConf())
            if (!target.exists()) {
                target.mkdir()
            }

            if (!source.exists())
                throw RuntimeException("not find config.")

            source.listFiles()?.forEach {
                val targetFile = get(target.toString(), it.name).toFile()
                if (!targetFile.exists()) {
                    it.copyTo(targetFile)
                }
            }
        }
    }

    companion object {
        val current: OlapPaths = run {
            val projectName = "bos-olap-webserver"
            // The package resource URL starts with "jar:" when the class is loaded from a jar and
            // is a plain file URL otherwise; that prefix selects the layout below.
            val path = this::class.java.getResource("").toString()
            val srcStr = URLDecoder.decode(path, "utf-8")
            val index = srcStr.indexOf("/$projectName")
            if (index == -1) {
                println("Error path :$srcStr")
                throw RuntimeException(Res.olapWebServerMainException_1)
            } else {
                if (srcStr.startsWith("jar:")) {
                    // Skips the 9-character "jar:file:" prefix before building the path.
                    val verPath = get(compatibilityStr(srcStr.substring(9, index))).parent.toString()
                    RuntimePaths(verPath)
                } else {
                    // Skips the 5-character "file:" prefix, then appends the module name again to
                    // get the project directory.
                    val projectPath = get(compatibilityStr(srcStr.substring(5, index)), projectName).toString()
                    val debugPaths = DebugPaths(projectPath)
                    // 替换运行时路径
                    System.setProperty("user.dir", debugPaths.getRoot())
                    debugPaths.copyConfToRuntime()
                    println("The service is debug mode.")
                    debugPaths
                }
            }
        }

        /**
         * On Windows the URL path looks like "/C:/..." while user.dir starts with "C", so the
         * first characters differ and the leading slash is dropped. On Unix both start with "/",
         * and the value is left unchanged.
         */
        private fun compatibilityStr(value: String): String {
            var tValue = value
            val userDir = System.getProperty("user.dir")
            /* windows和unix从/url取得的路径时不一致，需要进行兼容。 */
            if (userDir.isNotEmpty() && userDir[0] != value[0]) {
                tValue = tValue.substring(1)
            }
            return tValue
        }

        /**
         * A missing file is written from the classpath resource /conf/<fileName>. An existing file
         * is returned untouched, so local edits are never overwritten.
         */
        private fun getOrCreateConfFile(conf: String, fileName: String): File {
            val filePath = get(conf, fileName).toString()
            val file = File(filePath)
            if (!file.exists()) {
                this::class.java.getResourceAsStream("/conf/$fileName").use { resourceAsStream ->
                    inputStreamToFile(resourceAsStream, filePath)
                }
                // Only a newly created file is edited, so an existing debug config keeps its own
                // enableWriteDisk value.
                if (current is DebugPaths) {
                    // 修改debug环境下写入服务的默认配置
                    val sourceStr = "<enableWriteDisk>true</enableWriteDisk>"
                    val targetStr = "<enableWriteDisk>false</enableWriteDisk>"
                    changeDebugConfig(file, sourceStr, targetStr)
                }
            }
            // Throws IllegalArgumentException if the file still does not exist.
            require(file.exists())
            return file
        }

        /**
         * Replaces every occurrence of sourceStr line by line. Output lines end with '\n' whatever
         * the original line endings were.
         */
        private fun changeDebugConfig(sourceFile: File, sourceStr: String, targetStr: String) {
            CharArrayWriter().use {
                BufferedReader(FileReader(sourceFile)).use { reader ->
                    var str: String
                    var line = reader.readLine()
                    while (line != null) {
                        str = line.replace(sourceStr, targetStr)
                        it.write(str)
                        it.append('\n')
                        line = reader.readLine()
                    }
                }
                // Written only after the whole file has been buffered and the reader closed,
                // because FileWriter truncates the file when it opens.
                FileWriter(sourceFile).use { writer -> it.writeTo(writer) }
            }
        }

        @Throws(IOException::class)
        private fun inputStreamToFile(inputStream: InputStream, targetPath: String) {
            val file = File(targetPath)
            file.createNewFile()
            FileOutputStream(file).use {
                val bytes = ByteArray(1024 * 4)
                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                var len = inputStream.read(bytes)
                while (len >= 0) {
                    it.write(bytes, 0, len)
                    len = inputStream.read(bytes)
                }
            }
        }
    }
}

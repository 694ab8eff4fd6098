/*
 * Boots the multidimensional data server: it checks for a 64-bit JVM, migrates the on-disk Shiro,
 * mdd.ini and web.xml configuration, then reads port, HTTPS, TCP and dynamic-calc settings from
 * web.xml. With those settings it starts an embedded Jetty server hosting two web app contexts
 * plus a WebSocket trace endpoint, and an optional TCP server. The migrations must run before the
 * settings are read, because web.xml may be rewritten while the Shiro file is upgraded. Both
 * servers are wrapped in a ServerHost, kept in currentServer, and the main thread blocks on Jetty
 * until it stops.
 */
package kd.bos.olap.server

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.logTrace.OlapTraceServer
import kd.bos.olap.server.security.ssl.HttpServerBuilder
import kd.bos.olap.server.tcp.OlapTcpServer
import kd.bos.olap.tools.IniWriter
import kd.bos.olap.tools.KillHandler
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.setDynamicCalcEnabled
import kd.bos.olapServer2.replication.TimeUtil
import org.apache.shiro.config.Ini
import org.eclipse.jetty.http.HttpGenerator
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.handler.ContextHandlerCollection
import org.eclipse.jetty.webapp.WebAppContext
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer
import kotlin.system.exitProcess

object OlapWebServerMain {
    private val olapPaths = OlapPaths.current

    /**
     * Set once startup succeeds, so other code in the module can reach the running host, for
     * example to call stop(); it stays null until then.
     */
    internal var currentServer: ServerHost? = null

    @JvmStatic
    fun main(args: Array<String>) {
        // Runs before anything else, so a 32-bit VM exits with status 1 before any configuration
        // file is touched.
        checkJDK()
        //打印启动信息
        val time = System.currentTimeMillis()
        println("==============================================================================================")
        println("Kingdee MDD Server Starting")

        val server = startServer()
        currentServer = server

        println(String.format("Kingdee MDD Server started (in %s ms),%s",
                System.currentTimeMillis() - time,
                TimeUtil.toDateString(time, TimeUtil.timeSdf)))
        println("==============================================================================================")
        // Blocks the main thread until Jetty stops; the TCP server is not waited on here.
        server.join()
    }

    private fun checkJDK() {
        val arch = System.getProperty("java.vm.name")
        // A VM name such as "OpenJDK 64-Bit Server VM" passes this check; any name without
        // "64-Bit" ends the process.
        if (!arch.contains("64-Bit")) {
            println("current arch is:$arch，not is JDK-64Bit")
            exitProcess(1)
        }

    }

    /**
     * 启动服务
     */
    private fun startServer():ServerHost {
        // The upgrades run before initConfigItems so that the settings are read from the web.xml
        // left after migration; a failed require in upgradeMddIni throws here, outside the try
        // below, and aborts startup.
        upgradeShiroIni()
        upgradeMddIni()
        KillHandler.registerSignal("TERM")

        //服务的编码统一用utf8
        System.setProperty("file.encoding", "utf8")

        //初始化配置文件
        val initConfigItems = initConfigItems()

        val port = initConfigItems.portConfigItem.value
        // Publishes the HTTP port as a system property before the server is built, so code that
        // runs later can read it.
        System.setProperty("serviceport", port.toString())

        //初始化http server
        val server = HttpServerBuilder.build(port, HttpServerBuilder.getHttpsConf(olapPaths.getConf(), initConfigItems))

        println("Runtime path   : " + olapPaths.getRoot())
        val contexts = ContextHandlerCollection()
        val context = WebAppContext()
        val configPath = olapPaths.getConf()
        println("Config path    : $configPath")
        val webappPath = olapPaths.getWebapp()
        println("Webapp path    : $webappPath")
        context.descriptor = olapPaths.getWebXml()
        context.resourceBase = webappPath
        context.contextPath = "/bos-olap-webserver"
        // With parent-loader priority, classes on the server classpath win over copies inside the
        // webapp.
        context.isParentLoaderPriority = true
        contexts.addHandler(context)

        // A second context on /mdd shares the webapp resources but has its own descriptor and gets
        // its Shiro configuration through the shiroConfigLocations init parameter.
        val olapAuthContext = WebAppContext()
        olapAuthContext.setInitParameter("shiroConfigLocations", "file://" + olapPaths.getMddIni())
        olapAuthContext.descriptor = olapPaths.getMddXml()
        olapAuthContext.resourceBase = webappPath
        olapAuthContext.contextPath = "/mdd"
        olapAuthContext.isParentLoaderPriority = true
        contexts.addHandler(olapAuthContext)
        server.handler = contexts
        // Initialize javax.websocket layer
        val wscontainer = WebSocketServerContainerInitializer.initialize(context)
        // Add WebSocket endpoint to javax.websocket layer
        wscontainer.addEndpoint(OlapTraceServer::class.java)
        // Any failure while starting Jetty or the TCP server is printed and ends the process with
        // status 1, not a partly running host.
        try {
            server.start()
            HttpGenerator.setJettyVersion("Kingdee MDD")
            val netty = createTcpServer(initConfigItems)
            return ServerHost(server, netty)
        } catch (t: Throwable) {
            System.err.println(t)
            exitProcess(1)
        }
    }

    private fun initConfigItems() : WebOlapConfigItemCollection {
        val collection = WebOlapConfigItemCollection()
        val map = XmlTool.getConfigPairs(olapPaths.getWebXml())
        // A missing dynamicCalc parameter gives false, and so does any value other than "true" in
        // any letter case.
        val dc = XmlTool.getInitParamByKey(olapPaths.getWebXml(), "dynamicCalc")?.toBoolean() ?: false
        if (dc) {
            println("The service enabled dynamic computing")
        } else {
            println("The service disabled dynamic computing")
        }
        setDynamicCalcEnabled(dc)

        // Each item is updated from the web.xml pair stored under the item's own name.
        collection.tcpPortConfigItem.update(map[collection.tcpPortConfigItem.name])
        collection.maxConnectSizeConfigItem.update(map[collection.maxConnectSizeConfigItem.name])
        collection.readerIdleTimeConfigItem.update(map[collection.readerIdleTimeConfigItem.name])
        //http
        collection.portConfigItem.update(map[collection.portConfigItem.name])
        collection.httpsEnabledConfigItem.update(map[collection.httpsEnabledConfigItem.name])
        collection.httpsModeConfigItem.update(map[collection.httpsModeConfigItem.name])
        collection.keyStorePathConfigItem.update(map[collection.keyStorePathConfigItem.name])
        collection.keyStorePasswordConfigItem.update(map[collection.keyStorePasswordConfigItem.name])
        return collection
    }

    private fun upgradeShiroIni() {
        val ini = Ini.fromResourcePath(olapPaths.getShiroIni())
        var isChange = false
        var hasAutoProxy = false
        // A legacy file with a main section leads to the Shiro filter block being removed from
        // web.xml, and to the main and urls sections being dropped here.
        if (ini.containsKey("main")) {
            upgradeWebXML()
            ini.removeSection("main")
            ini.removeSection("urls")
            isChange = true
        }
        val users = ini.getSection("users")
        for (user in users.entries) {
            val value  = user.value
            // The limit of 2 splits only at the first comma, so "pw,reader,admin" gives the
            // password "pw" and the rest "reader,admin", which is written back unchanged.
            val values = value.split(",".toRegex(), 2).toTypedArray()
            val password = values[0]
            // An empty password is left alone for admin only; any value already 128 characters
            // long is also skipped, so later starts do not convert it again.
            if ((password.isNotEmpty() || user.key != "admin") && password.length != 128) {
                isChange = true
                val encryptedPassword = OlapSecurityManager.getEncryptionKey(user.key, password)
                user.setValue(if (values.size >= 2) encryptedPassword + ',' + values[1] else encryptedPassword)
            }
            if (user.key == "autoProxy") {
                hasAutoProxy = true
            }
        }
        // When no autoProxy user exists, one is added with a fixed stored value and the reader and
        // autoProxy roles, and an autoProxy role granting cube:autoProxy.
        if (!hasAutoProxy) {
            isChange = true
            users["autoProxy"] = "<AUTO_PROXY_PASSWORD_HASH>,reader,autoProxy"
            ini.getSection("roles")["autoProxy"] = "cube:autoProxy"
        }
        // The file is written back only when some entry changed, so an already upgraded file is
        // not rewritten.
        if (isChange) {
            IniWriter.save(ini, olapPaths.getShiroIni())
        }
    }

    private fun upgradeMddIni() {
        val conf = olapPaths.getConf()
        val iniPath = Paths.get(conf, "mdd.ini").toString()
        val iniFile = File(iniPath)
        if (iniFile.exists()) {
            val ini = Ini.fromResourcePath(iniPath)
            val section = ini?.getSection("urls")
            // An mdd.ini whose urls section lacks the anonymous services rule is deleted; if
            // deletion fails, require throws IllegalArgumentException.
            if (section != null && !section.containsKey("/services/anonymous/**")) {
                require(iniFile.delete())
            }
        }
    }

    private fun upgradeWebXML() {
        val original = """    <!-- shiro config start-->
    <listener>
        <listener-class>org.apache.shiro.web.env.EnvironmentLoaderListener</listener-class>
    </listener>
    <filter>
        <filter-name>ShiroFilter</filter-name>
        <filter-class>org.apache.shiro.web.servlet.ShiroFilter</filter-class>
    </filter>
    <filter-mapping>
        <filter-name>ShiroFilter</filter-name>
        <url-pattern>/*</url-pattern>
    </filter-mapping>
    <!-- shiro config end -->"""

        val sb = StringBuilder()
        var needUpgrade = false
        InputStreamReader(FileInputStream(File(olapPaths.getWebXml())), Charsets.UTF_8).use { r ->
            val iterator = r.readLines().iterator()
            var line: String?
            while (iterator.hasNext()) {
                line = iterator.next()
                // Detection needs an exact match, four leading spaces included, on the start
                // comment line.
                if (line == "    <!-- shiro config start-->") {
                    val checkString = StringBuilder()
                    checkString.append(line).append('\n')
                    // The pre-decrement runs the loop for 11 down to 0, so 12 more lines are read,
                    // giving 13 lines, the same count as the original block.
                    var checkCount = 12
                    while(--checkCount >= 0 && iterator.hasNext()) {
                        line = iterator.next()
                        checkString.append(line).append('\n')
                    }
                    val s = checkString.toString()
                    // Line breaks are removed from both sides, so CRLF and LF files compare the
                    // same.
                    if (s.replace("\r", "").replace("\n","") == original.replace("\r", "").replace("\n","")) {
                        needUpgrade = true
                    }
                } else {
                    // Lines outside the marked block are copied through; the block itself is left
                    // out of the rebuilt text.
                    sb.append(line).append('\n')
                }
            }
        }
        if (needUpgrade) {
            // The new text is written to a .tmp file first, and that file then replaces web.xml.
            val tmpWebXml = olapPaths.getWebXml() + ".tmp"
            OutputStreamWriter(FileOutputStream(File(tmpWebXml)), Charsets.UTF_8).use { w ->
                w.write(sb.toString())
                w.flush()
            }
            File(olapPaths.getWebXml()).delete()
            File(tmpWebXml).renameTo(File(olapPaths.getWebXml()))
        }
    }

    private fun createTcpServer(initConfigItems: WebOlapConfigItemCollection): OlapTcpServer? {
        val tcpPort = initConfigItems.tcpPortConfigItem.value
        // A TCP port of zero or below turns the TCP server off, and ServerHost then holds null.
        return if (tcpPort > 0) {
            val maxConnectSize = initConfigItems.maxConnectSizeConfigItem.value
            val readerIdleTime = initConfigItems.readerIdleTimeConfigItem.value
            // The TCP server wraps HttpOlapServer.current and is started right away, after Jetty
            // has already started.
            OlapTcpServer(HttpOlapServer.current, tcpPort, maxConnectSize, readerIdleTime).also { it.start() }
        } else null
    }

    /**
     * Holds both servers; join waits on Jetty alone, while stop shuts Jetty down first and then
     * closes the TCP server if there is one.
     */
    class ServerHost(private val jetty: Server, private val netty: OlapTcpServer?) {
        fun join() {
            jetty.join()
        }
        fun stop() {
            jetty.stop()
            netty?.close()
        }
    }
}

/*
 * Drives the administration endpoints of a test server through one ordered scenario: file browsing
 * and download, version upgrades, health reports, shutdown, replication between two processes,
 * workspace plugins, live web.xml reloading, HTTPS, and stopping on a termination request. The
 * companion keeps one running server per named setting. It restarts only when a test asks for
 * another setting or the process has died, and stores the admin credential returned after each
 * start. Two small plugin classes are loaded by name from web.xml and print marker lines that the
 * tests look for in the server output. Refusals are checked as HTTP 500 with part of the message
 * in the body.
 */
package kd.bos.olap

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** loaded through web.xml's plugins setting, with the plugin- properties */
class PropsTestPlugin(context: OlapWorkspacePluginContext, properties: Map<String, String>) : OlapWorkspacePlugin(context) {
    /**
     * Prints the greeting property, so the test can see that the web.xml parameter plugin-greeting
     * reached the plugin without its prefix.
     */
    init { println("PropsTestPlugin runs: ${properties["greeting"]}") }
}

/** loaded through web.xml's plugins setting, context only */
class ContextTestPlugin(context: OlapWorkspacePluginContext) : OlapWorkspacePlugin(context) {
    /**
     * Adds a handler to context.collecting that prints on each raise; the test waits up to 15
     * seconds for the first line.
     */
    init { context.collecting += { _, _ -> println("ContextTestPlugin collecting") } }
}

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AdministrationTest {
    companion object {
        /**
         * Name of the setting the running server was started in; tests that end the process clear
         * it, so the next use starts again.
         */
        private var running = ""
        /**
         * Admin Authorization value from the last start; call uses it unless as_ is given.
         */
        private lateinit var auth: String
        /**
         * The second server in the replication test listens on the port after the main one.
         */
        private val slavePort = TestServer.PORT + 1

        /** starts the server in setting [name] unless it runs in it */
        private fun use(name: String, params: Map<String, String> = emptyMap(), beforeStart: () -> Unit = {}) {
            // Reuses the server only when the setting name matches and the process is still alive.
            if (running == name && TestServer.isAlive()) return
            TestServer.start(params, beforeStart = beforeStart)
            // The admin password is set again after every start, and the credential it returns
            // replaces auth.
            auth = TestServer.setAdminPassword()
            running = name
        }

        private fun basic(user: String, password: String) = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        /**
         * Posts with headers built from the credential as_ and the pairs h; as_ lets a test act as
         * another user, and body defaults to empty.
         */
        private fun call(path: String, vararg h: Pair<String, String>, body: ByteArray = ByteArray(0), as_: String = auth) =
            TestServer.post(path, TestServer.headers(as_, *h), body)

        /**
         * Builds an in-memory zip where each pair is an entry name and its text.
         */
        private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { b ->
            ZipOutputStream(b).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
        }.toByteArray()

        private fun waitFor(seconds: Int, check: () -> Boolean): Boolean {
            // Polls every 200 ms, so seconds=10 means up to 50 checks, then one last check after
            // the loop.
            repeat(seconds * 5) { if (check()) return true; Thread.sleep(200) }
            return check()
        }

        /** the default conf (a master without slaves), with a user of role reader */
        private fun startDefault() = use("default") {
            val ini = File(TestServer.conf, "shiro.ini")
            ini.writeText(ini.readText().replace("[users]\n", "[users]\nreader1 = Reader#123,reader\n"))
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestServer.stop()
    }

    private fun assertRefused(r: TestServer.Response, text: String) {
        // Refusals come back as HTTP 500 with the message somewhere in the body.
        assertEquals(500, r.status, r.body); assertTrue(r.body.contains(text), r.body)
    }

    @Test @Order(1)
    fun `fileTree and download`() {
        startDefault()
        // Without a directory header the tree lists the two roots, program and database.
        val roots = call("/dbmanage/fileTree").body
        assertTrue(roots.contains("\"path\":\"program\"") && roots.contains("\"path\":\"database\""), roots)
        // A file written under the out folder appears under program, so program maps to that
        // folder.
        File(TestServer.out, "notes").mkdirs(); File(TestServer.out, "notes/a.txt").writeText("hello")
        val folder = call("/dbmanage/fileTree", "directory" to "program/notes").body
        // The 5-byte file is listed with its size shown as 5B.
        assertTrue(folder.contains("program/notes/a.txt") && folder.contains("5B"), folder)
        // A path climbing above its root is refused, and so is a file given as a folder.
        assertRefused(call("/dbmanage/fileTree", "directory" to "program/../../.."), "outside")
        assertRefused(call("/dbmanage/fileTree", "directory" to "program/notes/a.txt"), "not a folder")

        // Download takes a JSON array of paths and answers a zip whose single entry is named
        // a.txt, without the folder prefix.
        val zip = call("/dbmanage/download", "Content-Type" to "application/json", body = """["program/notes/a.txt"]""".toByteArray())
        ZipInputStream(ByteArrayInputStream(zip.bytes)).use { assertEquals("a.txt", it.nextEntry?.name); assertEquals("hello", String(it.readBytes())) }
        // An empty list is refused rather than answered with an empty zip.
        assertRefused(call("/dbmanage/download", "Content-Type" to "application/json", body = "[]".toByteArray()), "No file")

        for (cube in listOf("fa", "fb")) {
            val create = """{"metadataType":"Cube","action":"create","name":"$cube","dimensions":[{"name":"d","members":["$cube"]}],"measures":["v"]}"""
            // The cube is named in the metadata body, and the cubeName header is left empty.
            assertEquals("true", call("/httpolap/updateMetadata", "cubeName" to "", "Content-Type" to "application/json", body = create.toByteArray()).body.trim())
            assertEquals("true", call("/httpolap/write", "cubeName" to cube, "Content-Type" to "text/plain", body = "{\"dimensions\":[\"d\"],\"measures\":[\"v\"]}\n[1,\"$cube\"]".toByteArray()).body.trim())
        }
        val cubes = call("/dbmanage/download", "Content-Type" to "application/json", body = """["database/fa/cube.json","database/fb/cube.json"]""".toByteArray())
        val entries = ZipInputStream(ByteArrayInputStream(cubes.bytes)).use { z -> generateSequence { z.nextEntry }.associate { it.name to String(z.readBytes()) } }
        // Two files both named cube.json stay apart because each entry name keeps its cube folder.
        assertEquals(setOf("fa/cube.json", "fb/cube.json"), entries.keys)
        assertTrue(entries.getValue("fa/cube.json").contains("\"fa\"") && entries.getValue("fb/cube.json").contains("\"fb\""), entries.toString())
    }

    @Test @Order(2)
    fun `upgrade, list, switch and delete versions`() {
        startDefault()
        // The package's upgrade script writes its first argument into this file, which shows the
        // version that switchVersion passed.
        val marker = File(TestServer.out, "switched.txt")
        // The package holds conf/web.xml, bin/version with the version text, bin/upgrade.sh and a
        // version folder; the check below finds bin and lib installed under out/2.0.1.
        val pkg = zip("conf/web.xml" to "<x/>", "bin/version" to "2.0.1\n", "bin/upgrade.sh" to "echo \"\$1\" > '${marker.absolutePath}'\n", "2.0.1/lib/readme" to "v")
        assertEquals("true", call("/dbmanage/upgradeServer", body = pkg).body.trim())
        assertTrue(File(TestServer.out, "2.0.1/bin/upgrade.sh").exists() && File(TestServer.out, "2.0.1/lib/readme").exists())
        // Uploading the same version again is refused, and a body that is not a zip counts as an
        // empty package.
        assertRefused(call("/dbmanage/upgradeServer", body = pkg), "The version 2.0.1 is already installed.")
        assertRefused(call("/dbmanage/upgradeServer", body = "not a zip".toByteArray()), "The upgrade package is empty.")
        val list = call("/dbmanage/getVersionList").body
        assertTrue(list.contains("\"currentVersion\":\"1.0\"") && list.contains("\"otherVersions\":\"2.0.1\""), list)

        assertEquals("true", call("/dbmanage/switchVersion", "versionKey" to "2.0.1").body.trim())
        // The marker may appear after the call answers, so the test polls for up to 10 seconds.
        assertTrue(waitFor(10) { marker.exists() && marker.readText().trim() == "2.0.1" })
        // Version keys with characters such as ; are refused as invalid.
        assertRefused(call("/dbmanage/switchVersion", "versionKey" to "2.x;rm"), "is invalid")

        // A climbing path and an unknown version are refused alike; deleting 2.0.1 removes its
        // folder.
        assertRefused(call("/dbmanage/deleteVersion", "versionKey" to "../.."), "is invalid")
        assertRefused(call("/dbmanage/deleteVersion", "versionKey" to "9.9.9"), "is invalid")
        assertEquals("true", call("/dbmanage/deleteVersion", "versionKey" to "2.0.1").body.trim())
        assertTrue(!File(TestServer.out, "2.0.1").exists())
    }

    @Test @Order(3)
    fun `health reports for admin or autoProxy only`() {
        startDefault()
        // Credential of the autoProxy account from the default conf.
        val proxy = basic("autoProxy", "WiTI9oVR0GNMSjVmDgxePW0O")
        val json = "Content-Type" to "application/json"
        val report = """{"id":"r1","tag":"t1","cubeName":"c1","message":"slow"}""".toByteArray()
        // autoProxy may commit a report; its id and tag are used by the solve calls below.
        assertEquals("true", call("/dbmanage/commitHealthReport", json, body = report, as_ = proxy).body.trim())
        // Solving by id needs the cube the report was filed under; with an empty cubeName the same
        // id is not found.
        assertEquals("true", call("/dbmanage/solveAccessStrategyById", json, "reportId" to "r1", "cubeName" to "c1").body.trim())
        val unknown = call("/dbmanage/solveAccessStrategyById", json, "reportId" to "r1", "cubeName" to "")
        assertTrue(unknown.body.contains("No health report r1"), unknown.body)
        // Solving by tag is allowed for autoProxy and refused for a reader.
        assertEquals("true", call("/dbmanage/solveAccessStrategyByTag", json, "tag" to "t1", as_ = proxy).body.trim())
        val reader = call("/dbmanage/solveAccessStrategyByTag", json, "tag" to "t1", as_ = basic("reader1", "Reader#123"))
        assertTrue(reader.body.contains("The user needs the role autoProxy"), reader.body)
    }

    @Test @Order(4)
    fun `close ends the process`() {
        startDefault()
        // close answers true before the process exits, so the test waits up to 30 seconds for the
        // exit and then clears running.
        assertEquals("true", call("/dbmanage/close").body.trim())
        assertTrue(TestServer.waitForExit(30), TestServer.output.toString())
        running = ""
    }

    @Test @Order(5)
    fun `replication on a slave turned master`() {
        // A copy of the server in a temp folder acts as the slave; the finally block stops it and
        // deletes its folder even when an assertion fails.
        val folder = Files.createTempDirectory("mdd-slave").toFile()
        val slave = TestServer.copy(folder, slavePort)
        try {
            // autoMasterNode=false and a replication.xml naming role slave start the copy as a
            // slave.
            slave.start(mapOf("autoMasterNode" to "false")) {
                File(slave.conf, "replication.xml").writeText("<replication><role>slave</role></replication>")
            }
            slave.setAdminPassword()
            // The main server also starts as a slave, listing the copy as its slave, so
            // switchToMaster later turns it into a master with one node.
            use("slave", mapOf("autoMasterNode" to "false")) {
                File(TestServer.conf, "replication.xml").writeText("<replication><role>slave</role><slaves><slave>127.0.0.1:$slavePort</slave></slaves></replication>")
            }
            assertEquals("""{"status":"Slave"}""", call("/dbmanage/getReplicationStatus").body.trim())
            // A file sent to a slave is kept under its name; a name with a path part is refused.
            assertEquals("true", call("/dbmanage/transportFile", "cubeName" to "c1", "fileName" to "c1_7.bak", body = "abc".toByteArray()).body.trim())
            assertRefused(call("/dbmanage/transportFile", "cubeName" to "c1", "fileName" to "../c1_8.bak", body = "x".toByteArray()), "invalid fileName")
            // The answer is binary: a count, then each file's name as modified UTF-8 and a long;
            // with startLsn 5, c1_7.bak is listed with 3, the size of abc, and with startLsn 8
            // nothing is, so the number in the name serves as its LSN.
            DataInputStream(ByteArrayInputStream(call("/dbmanage/getRecoveryFilesByStartLsn", "startLsn" to "5").bytes)).use {
                assertEquals(1, it.readInt()); assertEquals("c1_7.bak", it.readUTF()); assertEquals(3L, it.readLong())
            }
            assertEquals(0, DataInputStream(ByteArrayInputStream(call("/dbmanage/getRecoveryFilesByStartLsn", "startLsn" to "8").bytes)).readInt())

            assertEquals("true", call("/dbmanage/switchToMaster").body.trim())
            // switchToMaster works once; a second call is refused because the server is no longer
            // a slave.
            assertRefused(call("/dbmanage/switchToMaster"), "not support switchToMaster")
            val status = call("/dbmanage/getReplicationStatus").body
            // The former slave list becomes the master's node list.
            assertTrue(status.contains("\"status\":\"Master\"") && status.contains("\"nodes\":[\"127.0.0.1:$slavePort\"]"), status)
            assertTrue(call("/dbmanage/getReplicationDisplayInfo").body.contains("slave1 > 127.0.0.1:$slavePort"))

            // The backup text names cube c1 while the form field and the header name c9; the query
            // below reads the cell back from c9.
            val backup = """{"kind":"snapshot","name":"c1","dimensions":[{"name":"d","members":["a"]}],"measures":["v"],"version":1,"cells":[["a",5]]}"""
            // Multipart body written by hand with boundary XB: a cubeName field, then the file
            // part, with CRLF line ends.
            val body = ("--XB\r\nContent-Disposition: form-data; name=\"cubeName\"\r\n\r\nc9\r\n--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"c9.bak\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n$backup\r\n--XB--\r\n").toByteArray()
            assertEquals("true", call("/httpolap/recovery", "cubeName" to "c9", "Content-Type" to "multipart/form-data; boundary=XB", body = body).body.trim())
            // The master hands the backup to its node, and single() requires exactly one file in
            // the slave's redo/recovery folder, named after c9 and holding the backup unchanged.
            val handed = File(slave.out, "redo/recovery").listFiles()!!.single()
            assertTrue(handed.name.startsWith("c9_"), handed.name); assertEquals(backup, handed.readText())
            val query = call("/httpolap/query", "cubeName" to "c9", "Content-Type" to "application/json", body = """{"dimensions":["d"],"measures":["v"],"filter":{}}""".toByteArray())
            assertTrue(query.body.contains("[5,\"a\"]"), query.body)
        } finally {
            slave.stop()
            folder.deleteRecursively()
        }
    }

    /**
     * The plugins setting lists four classes: the two defined above, one that does not exist and
     * one commented out with //; &amp; is the XML escape for & inside web.xml.
     */
    private fun startPluginsHttps() = use("plugins", mapOf(
        "autoMasterNode" to "false", "plugin-greeting" to "hello",
        "plugins" to "kd.bos.olap.PropsTestPlugin,kd.bos.olap.ContextTestPlugin,kd.bos.olap.MissingPlugin,//kd.bos.olap.SkippedPlugin",
        "Https_Mode" to "http&amp;https", "Https_KeyStorePath" to "keystore.p12", "Https_KeyStorePassword" to "keystore.pwd")) {
        // Deletes any previous keystore before keytool generates a new self-signed key pair for
        // the local address, valid for two days.
        File(TestServer.conf, "keystore.p12").delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "mdd", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", File(TestServer.conf, "keystore.p12").path, "-storepass", "Secret#12")
            .redirectErrorStream(true).start()
        // keytool must exit with 0; its merged output becomes the failure message.
        assertEquals(0, p.waitFor(), p.inputStream.bufferedReader().readText())
        // Https_KeyStorePassword names this file, which holds the store password.
        File(TestServer.conf, "keystore.pwd").writeText("Secret#12\n")
    }

    @Test @Order(6)
    fun `plugins of web_xml, None node`() {
        startPluginsHttps()
        val out = TestServer.output
        // Each plugin is reported in the server output as enabled, error or disabled.
        assertTrue(out.contains("PropsTestPlugin runs: hello") && out.contains("plugin enabled : kd.bos.olap.ContextTestPlugin"), out.toString())
        assertTrue(waitFor(15) { out.contains("ContextTestPlugin collecting") })
        assertTrue(out.contains("plugin error   : kd.bos.olap.MissingPlugin . not found jar file.") && out.contains("plugin disabled: kd.bos.olap.SkippedPlugin"), out.toString())
        // In this setting the node has no replication role, and transportFile is refused.
        assertRefused(call("/dbmanage/transportFile", "cubeName" to "c1", "fileName" to "c1_1.bak", body = "x".toByteArray()), "not support current server")
    }

    @Test @Order(7)
    fun `web_xml change taken on the next tick`() {
        startPluginsHttps()
        Thread.sleep(1100) // a later modification time than the one read at start
        // setParams rewrites web.xml; the server notices the change on a later check and logs the
        // updated parameter.
        TestServer.setParams(mapOf("maxConnectSize" to "600"))
        assertTrue(waitFor(15) { TestServer.output.contains("web.xml had been updated maxConnectSize") }, TestServer.output.toString())
    }

    @Test @Order(8)
    fun `http&https serves TLS and HTTP`() {
        startPluginsHttps()
        // The client trusts only the certificate generated by startPluginsHttps, loaded from the
        // same keystore.
        val trust = KeyStore.getInstance("PKCS12").apply { File(TestServer.conf, "keystore.p12").inputStream().use { load(it, "Secret#12".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null) }
        // The same port answers HTTPS here and plain HTTP through call below, as the http&https
        // mode requires.
        val conn = URL("https://127.0.0.1:${TestServer.PORT}/bos-olap-webserver/services/dbmanage/isReady").openConnection() as HttpsURLConnection
        conn.sslSocketFactory = ssl.socketFactory
        conn.requestMethod = "POST"; conn.setRequestProperty("Authorization", auth)
        assertEquals("true", conn.inputStream.bufferedReader().readText().trim())
        assertEquals("true", call("/dbmanage/isReady").body.trim())
    }

    @Test @Order(9)
    fun `SIGTERM stops the server`() {
        startPluginsHttps()
        // Destroying the test JVM's child processes, the server among them, requests a normal
        // termination, and the server logs that it stopped.
        ProcessHandle.current().children().forEach { it.destroy() }
        assertTrue(TestServer.waitForExit(30))
        assertTrue(TestServer.output.contains("MDD Server has stopped."), TestServer.output.toString())
        // Cleared as in the close test, since the process is gone.
        running = ""
    }
}

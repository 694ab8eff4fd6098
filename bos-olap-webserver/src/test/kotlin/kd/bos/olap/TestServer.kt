package kd.bos.olap

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.TimeUnit

/** This module's folder, where Maven runs the tests. */
private val source = File(System.getProperty("user.dir"))

/**
 * Copies this module's classes, conf and webapp to [folder]/bos-olap-webserver, as OlapPaths finds its root (the first
 * bos-olap-webserver in the class path), and returns the copy.
 */
private fun copyModule(folder: File): File {
    val copy = File(folder, "bos-olap-webserver")
    listOf("target/classes", "src/main/conf", "src/main/webapp").forEach { File(source, it).copyRecursively(File(copy, it), true) }
    return copy
}

/**
 * Starts the real server (OlapWebServerMain) in its own process, in the debug layout of a copy of this module
 * (runtime root [module]/out), and calls it the way a client does; [classPath] names the copy's classes. The companion is
 * the tests' server, in target/test-server of the project root, so that bos-olap-webserver/out stays the user's.
 */
open class TestServer(val module: File, val PORT: Int) {
    /** the tests' server, on -DtestPort (to run several checkouts at once) or 18089 */
    companion object : TestServer(copyModule(File(source.parentFile, "target/test-server")), System.getProperty("testPort")?.toInt() ?: 18089) {
        const val ADMIN_PASSWORD = "Admin#1234"
    }

    /** the class path with this module's classes replaced by the copy's */
    val classPath: String = System.getProperty("java.class.path").split(File.pathSeparator)
        .map { if (File(it) == File(source, "target/classes")) File(module, "target/classes").path else it }.joinToString(File.pathSeparator)
    val out = File(module, "out")
    val conf = File(out, "conf")
    val base = "http://127.0.0.1:$PORT/bos-olap-webserver/services"
    val output = StringBuffer()
    private var process: Process? = null
    private val client = HttpClient.newHttpClient()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
    }

    /** Starts the server; [fresh] wipes the runtime root first, [params] are written into conf/web.xml. */
    fun start(params: Map<String, String> = emptyMap(), fresh: Boolean = true, beforeStart: () -> Unit = {}) {
        stop()
        if (fresh) {
            out.deleteRecursively()
            File(module, "src/main/conf").copyRecursively(conf)
        }
        setParams(mapOf("port" to PORT.toString()) + params)
        beforeStart()
        output.setLength(0)
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-cp", classPath, "kd.bos.olap.server.OlapWebServerMain")
            .directory(module).redirectErrorStream(true).start()
        process = p
        val started = Object()
        Thread {
            runCatching {
                p.inputStream.bufferedReader().forEachLine { line ->
                    output.append(line).append('\n')
                    if (line.contains("Kingdee MDD Server started")) synchronized(started) { started.notifyAll() }
                }
            }
            synchronized(started) { started.notifyAll() }
        }.apply { isDaemon = true }.start()
        val deadline = System.currentTimeMillis() + 60_000
        synchronized(started) {
            while (!output.contains("Kingdee MDD Server started") && p.isAlive && System.currentTimeMillis() < deadline) started.wait(500)
        }
        check(output.contains("Kingdee MDD Server started")) { "server did not start:\n$output" }
    }

    fun stop() {
        process?.let {
            it.destroy()
            if (!it.waitFor(20, TimeUnit.SECONDS)) it.destroyForcibly().waitFor()
        }
        process = null
    }

    fun isAlive() = process?.isAlive == true

    fun waitForExit(seconds: Long): Boolean = process?.waitFor(seconds, TimeUnit.SECONDS) ?: true

    /** Writes context params into conf/web.xml, replacing the value of a param that is there. */
    fun setParams(params: Map<String, String>) {
        val webXml = File(conf, "web.xml")
        var text = webXml.readText()
        for ((name, value) in params) {
            val regex = Regex("(<param-name>\\s*${Regex.escape(name)}\\s*</param-name>\\s*<param-value>)[^<]*(</param-value>)")
            text = if (regex.containsMatchIn(text)) {
                regex.replace(text) { it.groupValues[1] + value + it.groupValues[2] }
            } else {
                text.replaceFirst("<listener>", "<context-param><param-name>$name</param-name><param-value>$value</param-value></context-param>\n    <listener>")
            }
        }
        webXml.writeText(text)
    }

    class Response(val status: Int, val body: String, val headers: Map<String, List<String>>, val bytes: ByteArray) {
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    fun post(path: String, headers: Map<String, String> = emptyMap(), body: ByteArray = ByteArray(0), url: String = base): Response {
        val builder = HttpRequest.newBuilder(URI.create(url + path)).POST(HttpRequest.BodyPublishers.ofByteArray(body))
        headers.forEach { (k, v) -> builder.header(k, v) }
        val r = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
        return Response(r.statusCode(), String(r.body(), Charsets.UTF_8), r.headers().map(), r.body())
    }

    fun post(path: String, headers: Map<String, String>, body: String) = post(path, headers, body.toByteArray())

    /** A server on [port] in a copy of this module under [folder]. */
    fun copy(folder: File, port: Int) = TestServer(copyModule(folder), port)

    /** Sets the admin password on a fresh server and returns the Basic header value it answers. */
    fun setAdminPassword(): String = post("/account/setAdminPassword", mapOf("password" to ADMIN_PASSWORD)).body.trim()

    /** Headers of a client that signs in as [auth] (a ClientVersion of 2 gets JSON errors with status 500). */
    fun headers(auth: String, vararg more: Pair<String, String>) = mapOf("Authorization" to auth, "ClientVersion" to "2.1") + more
}

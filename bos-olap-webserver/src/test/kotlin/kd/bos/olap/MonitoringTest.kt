/*
 * Checks the server's monitoring endpoints: runtime facts, the benchmark, listing and cancelling
 * executing sessions, per-cube profiles, the slow-command log and a WebSocket live trace. Tests
 * run in @Order sequence against one server, and later ones rely on earlier ones. The benchmark of
 * test 2 must be finished before test 3 starts another, and test 6 writes to the prof cube made in
 * test 4. Long-running requests are sent with async on the shared HttpClient and watched with
 * waitFor, which polls every 100 ms for up to 30 s.
 */
package kd.bos.olap

import com.fasterxml.jackson.databind.ObjectMapper
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.time.LocalDate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class MonitoringTest {
    companion object {
        lateinit var auth: String
        /**
         * Shared by every test to read the endpoints' JSON answers and to write member lists as
         * JSON arrays.
         */
        val json = ObjectMapper()
        /**
         * Shared by the blocking calls in test 1, every async request and the WebSocket of test 6.
         */
        val client: HttpClient = HttpClient.newHttpClient()

        @JvmStatic
        @BeforeAll
        fun start() {
            TestServer.start()
            auth = TestServer.setAdminPassword()
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestServer.stop()
    }

    /**
     * headers is a vararg before body, so body must be passed by name.
     */
    private fun call(path: String, vararg headers: Pair<String, String>, body: String = "") =
        TestServer.post(path, TestServer.headers(auth, *headers), body)

    /**
     * Both dimensions get the same member list, so n members allow n × n cells. The answer must be
     * exactly "true", untrimmed.
     */
    private fun createCube(name: String, members: List<String>) = assertEquals("true", call("/httpolap/updateMetadata", "cubeName" to name, "Content-Type" to "application/json",
        body = """{"metadataType":"Cube","action":"create","name":"$name","dimensions":[{"name":"d1","members":${json.writeValueAsString(members)}},{"name":"d2","members":${json.writeValueAsString(members)}}],"measures":["v"]}""").body)

    private fun write(cube: String, rows: String) = call("/httpolap/write", "cubeName" to cube, "Content-Type" to "text/plain",
        body = "{\"dimensions\":[\"d1\",\"d2\"],\"measures\":[\"v\"]}\n$rows")

    private fun query(cube: String) = call("/httpolap/query", "cubeName" to cube, "Content-Type" to "application/json", body = """{"dimensions":["d1","d2"],"measures":["v"]}""")

    /**
     * Builds the request directly on TestServer.base with the same headers as call. It returns at
     * once, so a test can inspect the server while the request is still running.
     */
    private fun async(path: String, vararg headers: Pair<String, String>, body: String = ""): CompletableFuture<HttpResponse<String>> {
        val b = HttpRequest.newBuilder(URI.create(TestServer.base + path)).POST(HttpRequest.BodyPublishers.ofString(body))
        TestServer.headers(auth, *headers).forEach { (k, v) -> b.header(k, v) }
        return client.sendAsync(b.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Fails with the named wait once 30 s pass while check is still false.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    @Test
    @Order(1)
    fun `server facts answer, a too new MinServerVersion and the console without a token are refused`() {
        // Sent as a GET carrying only Authorization.
        val info = client.send(HttpRequest.newBuilder(URI.create(TestServer.base + "/dbmanage/getRuntimeInfo")).header("Authorization", auth).GET().build(),
            HttpResponse.BodyHandlers.ofString()).body().let { json.readTree(it) }
        assertTrue(info["FreeSpace"].asText().endsWith(" GB"), info.toString())
        assertTrue(info["Version"].asText().isNotEmpty() && info.has("Jars"), info.toString())
        // The server's current time must start with today's ISO date.
        assertTrue(call("/dbmanage/getCurrentTime").body.startsWith(LocalDate.now().toString()))
        assertEquals("true", call("/dbmanage/authentication").body)

        val tooNew = call("/dbmanage/getCurrentTime", "MinServerVersion" to "99.0")
        // The refusal states that the server's version is lower than 99.0.
        assertTrue(tooNew.body.contains("lower than the version 99.0"), tooNew.body)
        val console = TestServer.post("/dbmanage/authentication", url = "http://127.0.0.1:${TestServer.PORT}/mdd/services")
        // The console path without a token is answered with 401.
        assertEquals(401, console.status, console.body)
    }

    @Test
    @Order(2)
    fun `benchmark runs one at a time, shows its session, leaves its data`() {
        assertEquals("", call("/dbmanage/getBenchmarkData").body)
        // sessionId -1 means no benchmark is running.
        assertEquals(-1, json.readTree(call("/dbmanage/getBenchmarkState").body)["sessionId"].asLong())
        val run = async("/dbmanage/runBenchmarkTask")
        // The run blocks until the benchmark ends, so the test waits for its positive session id
        // instead.
        waitFor("the benchmark") { json.readTree(call("/dbmanage/getBenchmarkState").body)["sessionId"].asLong() > 0 }
        val state = json.readTree(call("/dbmanage/getBenchmarkState").body)
        assertEquals("{\"type\":\"benchmark.v1\"}", state["currentCommand"]["commandStr"].asText(), state.toString())
        // While one benchmark runs, a second request gets an empty body at once.
        assertEquals("", call("/dbmanage/runBenchmarkTask").body) // a second one is not started
        assertEquals("true", run.get(5, TimeUnit.MINUTES).body())
        val steps = json.readTree(call("/dbmanage/getBenchmarkData").body)
        // The benchmark leaves 9 steps, and the last (index 8) is "query all".
        assertEquals(9, steps.size(), steps.toString())
        assertEquals("query all", steps[8]["step"].asText())
        assertEquals(-1, json.readTree(call("/dbmanage/getBenchmarkState").body)["sessionId"].asLong())
    }

    @Test
    @Order(3)
    fun `executing sessions are listed longest first and cancelled by id`() {
        // 300 members give 300 × 300 = 90,000 rows, enough for the full query to still be running
        // when the sessions are listed.
        val members = (1..300).map { "m$it" }
        createCube("sess", members)
        assertEquals("true", write("sess", members.flatMap { a -> members.map { b -> "[1,\"$a\",\"$b\"]" } }.joinToString("\n")).body)
        assertEquals("[]", call("/dbmanage/getExecutingSessions").body)

        val bench = async("/dbmanage/runBenchmarkTask")
        waitFor("the benchmark") { call("/dbmanage/getExecutingSessions").body.contains("benchmark.v1") }
        val longQuery = async("/httpolap/query", "cubeName" to "sess", "Content-Type" to "application/json", body = """{"dimensions":["d1","d2"],"measures":["v"]}""")
        // Two sessions are expected: the benchmark and the query on sess.
        waitFor("the query") { json.readTree(call("/dbmanage/getExecutingSessions").body).size() == 2 }
        val sessions = json.readTree(call("/dbmanage/getExecutingSessions").body)
        // The benchmark, started first, must be listed first.
        assertTrue(sessions[0]["currentCommand"]["commandStr"].asText().contains("benchmark.v1"), sessions.toString())
        // Filtered by cubeName, only the query on sess remains, shown as a ReadOnlyTransaction.
        val onCube = json.readTree(call("/dbmanage/getExecutingSessions", "cubeName" to "sess").body)
        assertEquals(1, onCube.size(), onCube.toString())
        assertTrue(onCube[0].toString().contains("ReadOnlyTransaction"), onCube.toString())

        call("/dbmanage/cancelExecuting", "sessionId" to sessions[0]["sessionId"].asText())
        call("/dbmanage/cancelExecuting", "sessionId" to onCube[0]["sessionId"].asText())
        // Each cancelled request ends with a "was cancelled" message, and the benchmark's has
        // status 500.
        assertTrue(longQuery.get(2, TimeUnit.MINUTES).body().contains("was cancelled"))
        val cancelled = bench.get(2, TimeUnit.MINUTES)
        assertEquals(500, cancelled.statusCode())
        assertTrue(cancelled.body().contains("was cancelled"), cancelled.body())
        // A non-numeric session id is echoed back in the answer.
        assertTrue(call("/dbmanage/cancelExecuting", "sessionId" to "abc").body.contains("abc"))
    }

    @Test
    @Order(4)
    fun `a profile records the cube's commands while it is on, also across a restart`() {
        createCube("prof", listOf("a", "b"))
        assertEquals("false", call("/dbmanage/getProfileState", "cubeName" to "prof").body)
        // With no profile running, getProfile answers with an empty body.
        assertEquals("", call("/dbmanage/getProfile", "cubeName" to "prof", "commandId" to "0").body)
        assertEquals("true", call("/dbmanage/startProfile", "cubeName" to "prof").body)
        assertEquals("true", write("prof", "[1,\"a\",\"b\"]").body)
        query("prof")
        // The restart keeps the profile on, and commands after it are still recorded.
        TestServer.start(fresh = false)
        assertEquals("true", call("/dbmanage/getProfileState", "cubeName" to "prof").body)
        query("prof")

        val chart = json.readTree(call("/dbmanage/getProfile", "cubeName" to "prof", "commandId" to "0").body)
        val rows = chart["command"]["data"]
        // Column 1 of each command row is its type: the write and the two queries in the order
        // they ran, across the restart.
        assertEquals(listOf("cube:write", "cube:query", "cube:query"), rows.map { it[1].asText() })
        // timeSpanInfo must hold 5 entries.
        assertTrue(chart["thread"]["data"].size() > 0 && chart["timeSpanInfo"].size() == 5, chart.toString())
        // Column 2 of a row is the command id used to fetch that command.
        val writeId = rows[0][2].asText()
        assertTrue(call("/dbmanage/getProfileCommand", "cubeName" to "prof", "commandId" to writeId).body.contains("\"type\":\"save\""))
        val csv = call("/dbmanage/exportProfile", "cubeName" to "prof", "commandId" to "0").body.removePrefix("\uFEFF").lines()
        assertTrue(csv[0].startsWith("Thread,Command type,Command id,Trace id,"), csv[0])
        // After the mark is removed, the export has a header plus one line for each of the 3
        // commands: 4 non-blank lines.
        assertEquals(4, csv.count { it.isNotBlank() })

        assertEquals("true", call("/dbmanage/stopProfile", "cubeName" to "prof").body)
        assertEquals("false", call("/dbmanage/getProfileState", "cubeName" to "prof").body)
        query("prof")
        // The query after stopProfile is not recorded, so 3 rows remain.
        assertEquals(3, json.readTree(call("/dbmanage/getProfile", "cubeName" to "prof", "commandId" to "0").body)["command"]["data"].size())
        // An empty commandId is answered with status 500.
        assertEquals(500, call("/dbmanage/getProfileCommand", "cubeName" to "prof", "commandId" to "").status)
    }

    @Test
    @Order(5)
    fun `slow commands are recorded without a profile and listed by cube and time`() {
        // 400 members give 160,000 rows, so that this write is listed as slow, while the one-row
        // write to fast must not be.
        val members = (1..400).map { "m$it" }
        createCube("slow", members)
        createCube("fast", listOf("a"))
        assertEquals("true", write("slow", members.flatMap { a -> members.map { b -> "[1,\"$a\",\"$b\"]" } }.joinToString("\n")).body)
        assertEquals("true", write("fast", "[1,\"a\",\"a\"]").body)
        val today = LocalDate.now().toString()

        // Column 1 is the command type and column 15 the cube; hours 1 limits the list to the past
        // hour.
        val top = json.readTree(call("/dbmanage/getSlowSql", "top" to "10", "hours" to "1").body)["command"]["data"]
        assertTrue(top.any { it[1].asText() == "cube:write" && it[15].asText() == "slow" }, top.toString())
        assertFalse(top.any { it[15].asText() == "fast" }, top.toString())
        // Filtered by cube, with top 1 and today as the range, exactly one row comes back.
        val oneCube = json.readTree(call("/dbmanage/getSlowSql", "cubeName" to "slow", "top" to "1", "startTime" to today, "endTime" to today).body)["command"]["data"]
        assertEquals(1, oneCube.size())
        val csv = call("/dbmanage/exportSlowSql", "top" to "10", "startTime" to today, "endTime" to today, "hours" to "0").body.removePrefix("\uFEFF").lines()
        // The export's header ends with the Cube column, and each row ends with its cube's name.
        assertTrue(csv[0].startsWith("Thread,Command type,Command id,Trace id,") && csv[0].endsWith(",Cube"), csv[0])
        assertTrue(csv.any { it.contains(",cube:write,") && it.endsWith(",slow") }, csv.toString())

        // A range long past gives an empty body rather than an empty list.
        assertEquals("", call("/dbmanage/getSlowSql", "top" to "10", "startTime" to "2001-01-01", "endTime" to "2001-01-01").body)
        // A start time that is not a date is answered with a parse error.
        assertTrue(call("/dbmanage/getSlowSql", "top" to "10", "startTime" to "yesterday", "endTime" to today).body.contains("could not be parsed"))
    }

    @Test
    @Order(6)
    fun `a live trace gets one CommandLog per command of its cube until it closes`() {
        createCube("trace", listOf("a"))
        val received = LinkedBlockingQueue<String>()
        // Joins partial text frames until last, queues each whole message, and requests one more
        // message each time; without request(1) no further messages would arrive.
        val listener = object : WebSocket.Listener {
            val text = StringBuilder()
            override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                text.append(data)
                if (last) received.add(text.toString()).also { text.setLength(0) }
                ws.request(1)
                return null
            }
        }
        // The last path segment names the cube whose commands are sent, here trace.
        val ws = client.newWebSocketBuilder()
            .buildAsync(URI.create("ws://127.0.0.1:${TestServer.PORT}/bos-olap-webserver/olapLogTrace/trace"), listener).get(10, TimeUnit.SECONDS)
        // Gives the server half a second after the handshake before the writes.
        Thread.sleep(500)
        assertEquals("true", write("trace", "[1,\"a\",\"a\"]").body)
        // A row naming the unknown member "nobody" fails, but it is still sent as a CommandLog.
        write("trace", "[1,\"a\",\"nobody\"]")
        write("prof", "[2,\"a\",\"b\"]") // another cube: not sent here

        val ok = json.readTree(received.poll(20, TimeUnit.SECONDS))
        assertEquals("trace", ok["cubeName"].asText())
        assertEquals("true", ok["returnStr"].asText())
        // commandStr holds the whole write body, so it ends with the row written.
        assertTrue(ok["commandStr"].asText().endsWith("[1,\"a\",\"a\"]"), ok.toString())
        val failed = json.readTree(received.poll(20, TimeUnit.SECONDS))
        // The failed write's returnStr carries errorMsg.
        assertTrue(failed["returnStr"].asText().contains("errorMsg"), failed.toString())
        // No third message arrives: the write to prof was not sent on this trace.
        assertNull(received.poll(1, TimeUnit.SECONDS))

        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS)
        // After the close and a pause, a further write to trace must reach nothing.
        Thread.sleep(500)
        write("trace", "[1,\"a\",\"a\"]")
        assertNull(received.poll(1, TimeUnit.SECONDS))
    }
}

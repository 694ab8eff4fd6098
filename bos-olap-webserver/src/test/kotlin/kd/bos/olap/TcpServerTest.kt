package kd.bos.olap

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.Socket
import java.util.Base64
import java.util.zip.GZIPInputStream
import kd.bos.olap.server.tcp.RequestMessageInfo.CommandType
import kd.bos.olap.server.tcp.RequestMessageInfo.MessageInfo
import kd.bos.olap.server.tcp.RequestMessageInfo.Type
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

@TestMethodOrder(MethodOrderer.MethodName::class)
class TcpServerTest {
    companion object {
        private val TCP_PORT = TestServer.PORT + 1
        private lateinit var auth: String
        private const val CUBE = "tcpCube"
        private const val QUERY = """{"dimensions":["d1"],"measures":["m"]}"""

        @JvmStatic
        @BeforeAll
        fun start() {
            // readerIdleTime: 15 s (its least)
            TestServer.start(mapOf("tcpPort" to "$TCP_PORT", "maxConnectSize" to "3"))
            auth = TestServer.setAdminPassword()
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestServer.stop()
    }

    /** A client of the TCP server: protobuf messages in varint32 length frames. */
    class Client : Closeable {
        private val socket = Socket("127.0.0.1", TCP_PORT).apply { soTimeout = 20_000 }

        fun send(type: Type, build: MessageInfo.Builder.() -> Unit = {}) =
            MessageInfo.newBuilder().setType(type).apply(build).build().writeDelimitedTo(socket.getOutputStream())

        fun read(): MessageInfo? = MessageInfo.parseDelimitedFrom(socket.getInputStream())

        /** The DATA up to EOF as text, or "ERROR <exception info>". */
        fun result(charset: java.nio.charset.Charset = Charsets.UTF_8): String {
            val data = ByteArrayOutputStream()
            while (true) {
                val m = read()!!
                when (m.type) {
                    Type.DATA -> m.data.bytes.writeTo(data)
                    Type.EOF -> return data.toString(charset)
                    else -> return "${m.type} ${m.error.message}"
                }
            }
        }

        fun signIn(authorization: String = auth, encoding: String = ""): MessageInfo = send(Type.AUTHORIZATION) {
            authorizationBuilder.setAut(authorization).setClientVersion("2.1").setAcceptEncoding(encoding)
                .addExtProperties(propertyBuilder("traceId", "7"))
        }.let { read()!! }

        fun command(type: CommandType, json: String, vararg rows: String): String {
            send(Type.COMMAND) { commandBuilder.setType(type).setCubeName(CUBE).setCommandInfo(json) }
            rows.forEach { send(Type.DATA) { dataBuilder.bytes = com.google.protobuf.ByteString.copyFromUtf8(it) } }
            if (type == CommandType.WRITE) send(Type.EOF)
            return result()
        }

        fun autoCommit(value: Boolean) = send(Type.AUTOCOMMIT) { autoCommitBuilder.isAutoCommit = value }.let { result() }

        private fun propertyBuilder(k: String, v: String) =
            kd.bos.olap.server.tcp.RequestMessageInfo.Property.newBuilder().setKey(k).setValue(v)

        override fun close() = socket.close()
    }

    private fun httpQuery(json: String) =
        TestServer.post("/httpolap/query", TestServer.headers(auth, "cubeName" to CUBE, "Content-Type" to "application/json"), json).body

    private fun write(c: Client, vararg rows: String) =
        c.command(CommandType.WRITE, "", """{"dimensions":["d1","d2"],"measures":["m"]}""" + "\n", *rows)

    @Test
    fun `a_sign in answers EOF with the server version and a wrong password ERROR`() {
        Client().use { c ->
            val eof = c.signIn()
            assertEquals(Type.EOF, eof.type)
            assertEquals("serverVersion", eof.extPropertiesList.single().key)
            assertTrue(eof.extPropertiesList.single().value.isNotEmpty())
        }
        Client().use { c ->
            val wrong = "Basic " + Base64.getEncoder().encodeToString("admin:wrong".toByteArray())
            val error = c.signIn(wrong)
            assertEquals(Type.ERROR, error.type)
            assertTrue(error.error.message.isNotEmpty())
        }
    }

    @Test
    fun `b_commands answer what the HTTP services answer and a failing one ERROR`() {
        Client().use { c ->
            c.signIn()
            val create = """{"metadataType":"Cube","action":"create","name":"$CUBE","dimensions":[{"name":"d1","members":["a","b"]},""" +
                """{"name":"d2","members":["x","y"]}],"measures":["m"]}"""
            assertEquals("true", c.command(CommandType.METADATA, create))
            // an answer without rows still carries its properties
            c.send(Type.COMMAND) { commandBuilder.setType(CommandType.QUERY).setCubeName(CUBE).setCommandInfo(QUERY) }
            assertEquals("Content-Encoding", c.read()!!.extPropertiesList.single().key)
            assertEquals(Type.EOF, c.read()!!.type)
            assertEquals("true", write(c, "[1,\"a\",\"x\"]\n[2,\"a\",\"y\"]\n", "[5,\"b\",\"x\"]\n"))
            val rows = c.command(CommandType.QUERY, QUERY)
            assertTrue(rows.contains("3") && rows.contains("5"), rows)
            assertEquals(httpQuery(QUERY), rows)
            Client().use { gzip ->
                gzip.signIn(encoding = "gzip")
                gzip.send(Type.COMMAND) { commandBuilder.setType(CommandType.QUERY).setCubeName(CUBE).setCommandInfo(QUERY) }
                val zipped = gzip.result(Charsets.ISO_8859_1).toByteArray(Charsets.ISO_8859_1)
                assertEquals(rows, String(GZIPInputStream(zipped.inputStream()).readBytes()))
            }

            // a failing command answers ERROR and the session goes on
            assertTrue(write(c, "[1,\"zz\",\"x\"]\n").startsWith("ERROR"))
            assertTrue(c.command(CommandType.QUERY, """{"dimensions":["nope"],"measures":["m"]}""").startsWith("ERROR"))
            assertEquals(rows, c.command(CommandType.QUERY, QUERY))

            assertEquals("true", c.command(CommandType.COMPUTING, """{"measure":"m","value":4,"filter":{"d1":["b"]}}"""))
            val batch = """{"levels":[{"commands":[{"type":"computing","measure":"m","value":9,"filter":{"d1":["a"],"d2":["x"]}}]}]}"""
            assertEquals("true", c.command(CommandType.BATCH, batch))
            val after = c.command(CommandType.QUERY, QUERY)
            assertTrue(after.contains("11") && after.contains("4"), after)
            assertEquals(httpQuery(QUERY), after)

            val function = """{"name":"getMetadataNames","parameters":{"path":"$CUBE/d1","children":"true"}}"""
            val http = TestServer.post("/httpolap/function", TestServer.headers(auth, "cubeName" to CUBE, "Content-Type" to "application/json"), function).body
            assertEquals(http, c.command(CommandType.FUNCTION, function))
            assertTrue(http.contains("exist"), http)
        }
    }

    @Test
    fun `c_auto commit off keeps the write until the connection closes, which rolls it back`() {
        val before = httpQuery(QUERY)
        Client().use { c ->
            c.signIn()
            assertEquals("", c.autoCommit(false))
            assertEquals("true", write(c, "[100,\"a\",\"x\"]\n"))
            assertNotEquals(before, c.command(CommandType.QUERY, QUERY))
            // refused inside a transaction
            assertTrue(c.autoCommit(true).startsWith("ERROR"))
        }
        Thread.sleep(500)
        assertEquals(before, httpQuery(QUERY))
    }

    @Test
    fun `d_heartbeats keep the session, a silent one is closed, and connections past maxConnectSize are refused`() {
        Client().use { beating ->
            Client().use { silent ->
                beating.signIn()
                silent.signIn()
                repeat(4) { Thread.sleep(4500); beating.send(Type.HEARTBEAT) }
                assertEquals(httpQuery(QUERY), beating.command(CommandType.QUERY, QUERY))
                assertNull(silent.read())
            }
        }
        Thread.sleep(500)
        val open = List(3) { Client().apply { signIn() } }
        // a refused connection that closes frees no place
        repeat(2) {
            Client().use { c ->
                val refused = c.read()!!
                assertEquals(Type.ERROR, refused.type)
                assertTrue(refused.error.message.contains("connect reject"), refused.error.message)
            }
            Thread.sleep(500)
        }
        open.forEach { it.close() }
    }
}

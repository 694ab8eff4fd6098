/*
 * Checks cube definition, writes, queries, computing, functions, the transaction log, sandboxes
 * and CSV export/import against one server started with TransactionLogEnabled true. createCube
 * makes a region × year cube with measures amount and qty, and it writes east/2023 = 10,1,
 * east/2024 = 20,2 and west/2023 = 5,3, so an amount-by-region query gives 30 for east and 5 for
 * west, with no north row. write sends the column line first and then one row per line. query asks
 * for amount by region under a filter, and function posts a named function call with either the
 * admin headers or headers from a console sign-in. Tests use their own cube names and share only
 * the server.
 */
package kd.bos.olap

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kd.bos.olap.TestServer.Companion.headers
import kd.bos.olap.TestServer.Companion.post
import net.jpountz.lz4.LZ4BlockInputStream
import org.apache.shiro.crypto.hash.Sha512Hash
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class CubeDataTest {
    companion object {
        lateinit var auth: String

        @JvmStatic
        @BeforeAll
        fun start() {
            TestServer.start(mapOf("TransactionLogEnabled" to "true"))
            auth = TestServer.setAdminPassword()
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestServer.stop()

        /**
         * Every call carries auth, cubeName and a JSON Content-Type; write and search pass
         * text/plain in more.
         */
        fun call(path: String, cube: String, body: String, vararg more: Pair<String, String>) =
            post(path, headers(auth, "cubeName" to cube, "Content-Type" to "application/json", *more), body)

        /** creates [cube] (region: east, west, north; year: 2023, 2024; measures amount, qty) and writes three cells ([rows]) */
        fun createCube(cube: String, rows: Boolean = true) {
            // The cube's name is sent in the JSON body; the call's cubeName header is empty.
            val create = """{"metadataType":"Cube","action":"create","name":"$cube","dimensions":[{"name":"region","members":["east","west","north"]},""" +
                """{"name":"year","members":["2023","2024"]}],"measures":["amount","qty"]}"""
            assertEquals("true", call("/httpolap/updateMetadata", "", create).body.trim())
            // The three rows fill three of the six region × year cells and leave north empty.
            if (rows) assertEquals("true", write(cube, "[10,1,\"east\",\"2023\"]", "[20,2,\"east\",\"2024\"]", "[5,3,\"west\",\"2023\"]").body.trim())
        }

        /**
         * Lists the database structure; tests check a cube's presence or absence by substring.
         */
        fun cubes() = post("/dbmanage/dbstructure", headers(auth)).body

        /**
         * sandbox defaults to "", and the sandBoxIdentity header is always sent.
         */
        fun write(cube: String, vararg rows: String, sandbox: String = "") =
            call("/httpolap/write", cube, (listOf("""{"dimensions":["region","year"],"measures":["amount","qty"]}""") + rows).joinToString("\n"),
                "Content-Type" to "text/plain", "sandBoxIdentity" to sandbox)

        /**
         * The default filter {} restricts nothing. Rows come back one per line, ordered east
         * before west in the expected strings.
         */
        fun query(cube: String, filter: String = "{}", sandbox: String = "") =
            call("/httpolap/query", cube, """{"dimensions":["region"],"measures":["amount"],"filter":$filter}""", "sandBoxIdentity" to sandbox).body.trim()

        /**
         * A non-null signedIn replaces the whole header map, including auth and cubeName, which is
         * why signIn adds its own cubeName.
         */
        fun function(cube: String, name: String, parameters: String, url: String = TestServer.base, signedIn: Map<String, String>? = null) =
            post("/httpolap/function", signedIn ?: headers(auth, "cubeName" to cube, "Content-Type" to "application/json"),
                """{"name":"$name","parameters":$parameters}""".toByteArray(), url)
    }

    @Test
    fun `a cube is created, listed, searched, counted and dropped`() {
        createCube("define")
        assertTrue(cubes().contains("define"))
        val structure = call("/dbmanage/cubestructure", "define", "").body
        assertTrue(structure.contains("\"region\"") && structure.contains("\"qty\""), structure)
        // Searches cubes by the text "defi", which must match "define".
        val found = call("/dbmanage/searchCubes", "", "defi", "Content-Type" to "text/plain").body
        assertTrue(found.contains("define"), found)
        // Members of region matching "ea" must include east and not west.
        val members = call("/dbmanage/dimension", "define", "", "dimName" to "region", "text" to "ea").body
        assertTrue(members.contains("east") && !members.contains("west"), members)
        // 3 is the number of cells that createCube wrote.
        assertEquals("3", call("/dbmanage/getCubeRowCount", "define", "").body.trim())
        assertEquals("true", call("/httpolap/updateMetadata", "define", """{"metadataType":"Cube","action":"drop","name":"define"}""").body.trim())
        assertTrue(!cubes().contains("define"))
    }

    @Test
    fun `a write naming an unknown member is refused and rolled back`() {
        createCube("writing")
        // The first row is valid and the second names the unknown member "south". The whole write
        // is refused with 500, and the body names the bad member.
        val refused = write("writing", "[7,7,\"west\",\"2024\"]", "[1,1,\"south\",\"2023\"]")
        assertEquals(500, refused.status)
        assertTrue(refused.body.contains("south"), refused.body)
        // The count stays 3, so the valid west/2024 row was not kept either.
        assertEquals("3", call("/dbmanage/getCubeRowCount", "writing", "").body.trim())
        // Searches everything under out for a rollback.log in a folder named writing; first()
        // throws if none exists.
        val rollbackLog = TestServer.out.walk().first { it.name == "rollback.log" && it.parentFile.name == "writing" }
        assertTrue(rollbackLog.readText().startsWith("3#"), rollbackLog.readText())
    }

    @Test
    fun `a query sums, filters, compresses and refuses a newer server version`() {
        createCube("querying")
        // east sums 10 + 20 = 30, west is 5, and north has no cells, so it gets no row.
        assertEquals("[30,\"east\"]\n[5,\"west\"]", query("querying"))
        // Filtering to west and north leaves only west, since north is empty.
        assertEquals("[5,\"west\"]", query("querying", """{"region":["west","north"]}"""))
        val body = """{"dimensions":["region"],"measures":["amount"]}"""
        // Each Accept-Encoding is paired with a matching decoder; lz4 is read with
        // LZ4BlockInputStream, the block format of that library.
        for ((encoding, unzip) in listOf<Pair<String, (ByteArray) -> java.io.InputStream>>(
            "gzip" to { GZIPInputStream(it.inputStream()) }, "deflate" to { InflaterInputStream(it.inputStream()) },
            "lz4" to { LZ4BlockInputStream(it.inputStream()) })) {
            val r = call("/httpolap/query", "querying", body, "Accept-Encoding" to encoding)
            assertEquals(encoding, r.header("Content-Encoding"))
            // Once decoded, each body must equal the uncompressed answer.
            assertEquals("[30,\"east\"]\n[5,\"west\"]", String(unzip(r.bytes).readBytes()).trim())
        }
        val refused = call("/httpolap/query", "querying", body, "MinServerVersion" to "99.0")
        // A MinServerVersion above the server's is refused with status 400 or higher and a message
        // naming 99.0.
        assertTrue(refused.status >= 400 && refused.body.contains("99.0"), refused.body)
    }

    @Test
    fun `computing and batch change the cells of their scope`() {
        createCube("computing")
        // value 1 is applied to every amount cell under the east filter: the two east cells become
        // 1 each, so east sums to 2, and west keeps 5.
        assertEquals("true", call("/httpolap/computing", "computing", """{"measure":"amount","value":1,"filter":{"region":["east"]}}""").body.trim())
        assertEquals("[2,\"east\"]\n[5,\"west\"]", query("computing"))
        // Two levels: the first sets west's amount and the second drops the cube.
        val batch = """{"levels":[{"commands":[{"type":"computing","measure":"amount","value":4,"filter":{"region":["west"]}}]},""" +
            """{"commands":[{"type":"metadata","metadataType":"Cube","action":"drop","name":"computing"}]}]}"""
        assertEquals("true", call("/httpolap/batch", "computing", batch).body.trim())
        // After the batch answers true, the cube must be gone.
        assertTrue(!cubes().contains("computing"))
    }

    @Test
    fun `functions run by name and describe themselves, setConfigItem only for the console's admin`() {
        createCube("functions")
        assertTrue(function("functions", "getConfigItems", "{}").body.contains("slowQueryTime"))
        // path is cube/dimension; with children true the answer says the path exists and lists
        // members such as north.
        val names = function("functions", "getMetadataNames", """{"path":"functions/region","children":"true"}""").body
        assertTrue(names.contains("\"exist\":\"true\"") && names.contains("north"), names)
        assertTrue(post("/dbmanage/getFunctionDefines", headers(auth)).body.contains("getConfigItems"))
        // getFunctionInfo takes a function name as text/plain and describes its parameters, here
        // userDefinedValue.
        val info = post("/dbmanage/getFunctionInfo", headers(auth, "Content-Type" to "text/plain"), "setConfigItem").body
        assertTrue(info.contains("userDefinedValue"), info)

        // The console's services live under /mdd/services on the same port as the tests' server.
        val mdd = "http://127.0.0.1:${TestServer.PORT}/mdd/services"
        // Logs in through the anonymous console login and takes the token, dropping an optional
        // "OAuth " prefix. Authorization is "OAuth " plus Base64 of token:millis, and Signature is
        // the hex Sha512Hash of "authorization:millis" salted with the authorization string.
        fun signIn(user: String, password: String): Map<String, String> {
            val token = post("/anonymous/login", mapOf("userName" to user, "password" to password), url = mdd).body
            val jwt = Regex("\"token\":\"(?:OAuth )?([^\"]+)\"").find(token)!!.groupValues[1]
            val date = System.currentTimeMillis().toString()
            val authorization = "OAuth " + Base64.getEncoder().encodeToString("$jwt:$date".toByteArray())
            return mapOf("Authorization" to authorization, "Signature" to Sha512Hash("$authorization:$date", authorization).toString(),
                "ClientVersion" to "2.1", "cubeName" to "functions", "Content-Type" to "application/json")
        }
        // Signed in as admin through the console, setConfigItem sets slowQueryTime to 7. The
        // answer names the item, and the value is written into conf/web.xml.
        val set = function("functions", "setConfigItem", """{"name":"slowQueryTime","userDefinedValue":"7"}""", mdd, signIn("admin", TestServer.ADMIN_PASSWORD))
        assertTrue(set.body.contains("slowQueryTime"), set.body)
        assertTrue(Regex("slowQueryTime</param-name>\\s*<param-value>7<").containsMatchIn(File(TestServer.conf, "web.xml").readText()))

        // Creates a user with only the reader role through the account endpoint, using the admin
        // headers.
        post("/account/addNormalAccount", headers(auth, "newUserName" to "reader1", "newPassword" to "Reader#1234", "roles" to "reader"))
        val refused = function("functions", "setConfigItem", """{"name":"slowQueryTime","userDefinedValue":"9"}""", mdd, signIn("reader1", "Reader#1234"))
        // The same call made as reader1 is refused with status 400 or higher and the server's
        // admin-only message.
        assertTrue(refused.status >= 400 && refused.body.contains("管理员"), refused.body)
    }

    @Test
    fun `the transaction log gives the commands and a cell's history`() {
        createCube("trans")
        write("trans", "[11,1,\"east\",\"2023\"]")
        // the create (version 1) and the write of version 3: a write is logged by its SaveCommandInfo line
        val commands = function("trans", "queryTransactionCommandInfo", """{"transactionIds":"[1,3]"}""").body
        // "dimensions" appears twice: once in the create command and once in the write's column
        // line.
        assertTrue(commands.contains("create") && Regex("dimensions").findAll(commands).count() == 2, commands)
        // The deadline is set one minute ahead in yyyy-MM-dd HH:mm:ss, so both writes to east/2023
        // fall before it.
        val deadline = LocalDateTime.now().plusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // cellKey is a JSON object sent as an escaped string. limit 1 returns one history entry
        // per page.
        val params = """"cellKey":"{\"region\":\"east\",\"year\":\"2023\"}","measureName":"amount","deadlineTime":"$deadline","limit":"1""""
        val first = function("trans", "queryTransactionTraceInfo", "{$params}").body
        // The first page holds the newest change, 11 by transaction 3. Its entries are JSON
        // strings inside JSON, hence the escaped quotes.
        assertTrue(first.contains("11") && first.contains("\\\"transactionId\\\":3"), first)
        // The digits of nextToken are passed back unchanged to fetch the following page.
        val token = Regex("\"nextToken\":\"(\\d+)\"").find(first)!!.groupValues[1]
        val second = function("trans", "queryTransactionTraceInfo", """{$params,"nextToken":"$token"}""").body
        // The second page holds the older value 10 from createCube's write, logged as transaction
        // 2.
        assertTrue(second.contains("\\\"transactionId\\\":2") && second.contains("10"), second)

        // Each bad parameter set must be answered with 500 and its message. The last case repeats
        // deadlineTime and relies on the server reading the later "tomorrow".
        for ((name, parameters, message) in listOf(
            Triple("queryTransactionCommandInfo", """{"transactionIds":""}""", "The ids are empty."),
            Triple("queryTransactionCommandInfo", """{"transactionIds":"x"}""", "The ids must be a JSON array of numbers."),
            Triple("queryTransactionTraceInfo", """{"cellKey":"","measureName":"amount","deadlineTime":"$deadline"}""", "The cell key is empty."),
            Triple("queryTransactionTraceInfo", """{$params,"deadlineTime":"tomorrow"}""", "The deadline time format is invalid."))) {
            val refused = function("trans", name, parameters)
            assertTrue(refused.status == 500 && refused.body.contains(message), refused.body)
        }
    }

    @Test
    fun `a sandbox takes writes and queries and leaves the cube as it was`() {
        createCube("sandboxed")
        assertEquals("true", call("/httpolap/updateMetadata", "sandboxed", """{"metadataType":"Sandbox","action":"create","name":"box1"}""").body.trim())
        // The write goes only to box1 through the sandBoxIdentity header.
        assertEquals("true", write("sandboxed", "[100,1,\"north\",\"2024\"]", sandbox = "box1").body.trim())
        // Within box1 a query sees the cube's cells plus the sandbox's north 100.
        assertEquals("[30,\"east\"]\n[100,\"north\"]\n[5,\"west\"]", query("sandboxed", sandbox = "box1"))
        // Without the header the cube is unchanged.
        assertEquals("[30,\"east\"]\n[5,\"west\"]", query("sandboxed"))
        assertEquals("true", call("/httpolap/updateMetadata", "sandboxed", """{"metadataType":"Sandbox","action":"drop","name":"box1"}""", "sandBoxIdentity" to "box1").body.trim())
        // Once box1 is dropped, a query naming it is answered with status 500.
        assertEquals(500, call("/httpolap/query", "sandboxed", """{"dimensions":["region"],"measures":["amount"]}""", "sandBoxIdentity" to "box1").status)
    }

    @Test
    fun `a query exported as CSV is imported into another cube`() {
        createCube("exported")
        val csv = call("/dbmanage/export", "exported", """{"queryCommand":{"dimensions":["region","year"],"measures":["amount","qty"]}}""")
        // The first three bytes must be the UTF-8 byte order mark; masking with 0xFF turns signed
        // bytes into 0–255.
        assertEquals(listOf(0xEF, 0xBB, 0xBF), csv.bytes.take(3).map { it.toInt() and 0xFF })
        // Once the mark is removed, the header lists the measures first and then the dimensions.
        assertEquals("amount,qty,region,year", csv.body.removePrefix("\uFEFF").lines().first())
        // rows = false, so the cube holds only what the import brings.
        createCube("imported", rows = false)
        // The raw CSV bytes, mark included, are posted. measureSize 2 matches the two measure
        // columns that lead the header.
        assertEquals("true", post("/dbmanage/import", headers(auth, "cubeName" to "imported", "measureSize" to "2"), csv.bytes).body.trim())
        // The import must give the same sums as the source: 30 for east and 5 for west.
        assertEquals("[30,\"east\"]\n[5,\"west\"]", query("imported"))
    }
}

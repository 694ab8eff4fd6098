/*
 * Exercises the account endpoints of a running test server as one ordered scenario, where each
 * test relies on the state the earlier ones leave behind. Test 1 sets the admin password that
 * every later admin call authenticates with. Test 4 creates cube c1, which test 5 writes to. Tests
 * 7 and 8 restart the server over its existing conf. Requests go through companion helpers that
 * build Basic or OAuth headers and trim response bodies. Checks compare those bodies with messages
 * from the webException resource bundle and read shiro.ini and the user log straight from disk.
 */
package kd.bos.olap

import java.io.File
import java.util.Base64
import java.util.ResourceBundle
import java.util.concurrent.TimeUnit
import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.server.security.auth.TokenBuilder
import kd.bos.olap.tools.OlapSecurityManager.Companion.getEncryptionKey
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/**
 * The Order annotations make the tests run in sequence; running one test alone skips state its
 * predecessors set up, such as the admin password.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AccountTest {
    companion object {
        /**
         * Every admin call and every expected admin hash uses this password; test 6 changes it and
         * restores it before ending.
         */
        const val PW = TestServer.ADMIN_PASSWORD
        /**
         * Passed as url to reach the web console's services instead of the default base that
         * TestServer.post uses.
         */
        val mdd = "http://127.0.0.1:${TestServer.PORT}/mdd/services"
        /**
         * A getter, so each read sees the file as the server last wrote it rather than an earlier
         * copy.
         */
        val shiroIni get() = File(TestServer.conf, "shiro.ini").readText()

        @JvmStatic
        @BeforeAll
        fun start() = TestServer.start()

        @JvmStatic
        @AfterAll
        fun stop() = TestServer.stop()

        /**
         * Formats the localized text the server is expected to send, so checks follow the bundle's
         * wording; args fill placeholders such as a user or role name.
         */
        fun msg(key: String, vararg args: Any) = ResourceBundle.getBundle("webException").getString(key).format(*args)
        /**
         * Builds a Basic Authorization value from user and password, encoded as Base64 of
         * "user:password".
         */
        fun basic(user: String, password: String) = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        /**
         * Parameters travel as request headers, not in the body, and the body is trimmed before
         * any comparison.
         */
        fun call(path: String, vararg headers: Pair<String, String>) = TestServer.post("/account/$path", mapOf(*headers)).body.trim()
        /**
         * Same as call but authenticated as admin with the current PW; the extra pairs follow
         * Authorization in the header map.
         */
        fun admin(path: String, vararg headers: Pair<String, String>) = call(path, "Authorization" to basic("admin", PW), *headers)
        fun login(user: String, password: String) = call("login", "userName" to user, "password" to password)
        /**
         * Matches by containment, because the refusal text sits inside a larger response body; the
         * body is the failure message.
         */
        fun assertRefused(message: String, body: String) = assertTrue(body.contains(message), "expected '$message' in $body")

        /** The headers LoginAuthFilter checks for a console token. */
        fun oauth(token: String): Map<String, String> {
            // The timestamp goes into both the encoded credential and the signature, so each oauth
            // call builds new headers.
            val date = System.currentTimeMillis().toString()
            // Strips a leading "OAuth " so a token taken straight from the login JSON can be
            // passed as it is, then encodes token:date.
            val auth = "OAuth " + Base64.getEncoder().encodeToString("${token.removePrefix("OAuth ")}:$date".toByteArray())
            // Signature pairs the exact Authorization value with the same date string through
            // OlapAuthSecurityManager.hash.
            return mapOf("Authorization" to auth, "Signature" to OlapAuthSecurityManager.hash(auth, date))
        }

        /**
         * Signs in at the console's anonymous login; remember is sent as the text "true" or
         * "false" and selects the longer expiry checked in test 5.
         */
        fun webLogin(user: String, password: String, remember: Boolean = false) = TestServer.post("/anonymous/login",
            mapOf("userName" to user, "password" to password, "remember" to remember.toString()), url = mdd).body
        /**
         * Takes the first token value from a JSON body; the !! makes a body without a token fail
         * with a NullPointerException rather than an assertion message.
         */
        fun token(json: String) = Regex("\"token\":\"([^\"]+)\"").find(json)!!.groupValues[1]
    }

    @Test
    @Order(1)
    fun `admin password is set once and not empty`() {
        // Expects a server whose admin password has not been set yet, so this test must come
        // first.
        assertEquals("false", call("adminHasSetPassword"))
        assertRefused(msg("AccountServiceException_2"), call("setAdminPassword", "password" to ""))
        // A successful set answers with the Basic value built from admin and the plain password
        // just given.
        assertEquals(basic("admin", PW), call("setAdminPassword", "password" to PW))
        // A second set is refused even with a different password, so this endpoint sets the
        // password only once.
        assertRefused(msg("AccountServiceException_1"), call("setAdminPassword", "password" to "Other#1234"))
        assertEquals("true", call("adminHasSetPassword"))
        // The file holds getEncryptionKey(user, password) followed by the role, not PW itself.
        assertTrue(shiroIni.contains("admin = ${getEncryptionKey("admin", PW)},admin"), shiroIni)
    }

    @Test
    @Order(2)
    fun `login answers the Basic header and refuses a wrong password or an unknown user`() {
        // Login answers with a Basic value whose password part is the derived key, not the plain
        // password.
        assertEquals(basic("admin", getEncryptionKey("admin", PW)), login("admin", PW))
        // A wrong password and an unknown user get the same message, so the answer does not tell
        // which one failed.
        assertRefused(msg("HttpCommandExecutorException_2"), login("admin", "Wrong#1234"))
        assertRefused(msg("HttpCommandExecutorException_2"), login("nobody", PW))
    }

    @Test
    @Order(3)
    fun `normal accounts are kept by the admin only and written hashed into shiro ini`() {
        // Roles travel as comma separated text; a successful add answers "true".
        assertEquals("true", admin("addNormalAccount", "newUserName" to "bob", "newPassword" to "Bob#12345", "roles" to "reader"))
        assertTrue(shiroIni.contains("bob = ${getEncryptionKey("bob", "Bob#12345")},reader"), shiroIni)
        // Local helper with a fixed valid password, so each refusal below comes from the name or
        // the roles alone.
        fun add(name: String, roles: String) = admin("addNormalAccount", "newUserName" to name, "newPassword" to "Any#12345", "roles" to roles)
        // The name b! is refused by the name check, role admin cannot go to a normal account, an
        // unknown role is named in its message, and bob already exists.
        assertRefused(msg("ShiroHelperException_3"), add("b!", "reader"))
        assertRefused(msg("AccountServiceException_8"), add("carl", "admin"))
        assertRefused(msg("AccountServiceException_7", "nosuch"), add("carl", "nosuch"))
        assertRefused(msg("AccountServiceException_4", "bob"), add("bob", "reader"))
        // The listing is a JSON object from name to roles and holds bob alone.
        assertEquals("{\"bob\":\"reader\"}", admin("getNormalAccount"))
        // A normal account with valid credentials still cannot call this admin endpoint.
        assertRefused(msg("ShiroHelperException_1"), call("getNormalAccount", "Authorization" to basic("bob", "Bob#12345")))

        assertEquals("true", admin("modifyNormalAccountPassword", "normalUserName" to "bob", "newPassword" to "Bob#67890"))
        // After the change only the new password logs in.
        assertRefused(msg("HttpCommandExecutorException_2"), login("bob", "Bob#12345"))
        assertTrue(login("bob", "Bob#67890").startsWith("Basic "))
        assertEquals("true", admin("modifyNormalAccountRoles", "normalUserName" to "bob", "newRoles" to "writer,monitor"))
        // The stored line carries the current password's key followed by the new roles.
        assertTrue(shiroIni.contains("bob = ${getEncryptionKey("bob", "Bob#67890")},writer,monitor"), shiroIni)

        // autoProxy cannot be deleted, and an unknown name is refused with that name in the
        // message.
        assertRefused(msg("AccountServiceException_5", "autoProxy"), admin("deleteNormalAccount", "deleteUserName" to "autoProxy"))
        assertRefused(msg("AccountServiceException_6", "zed"), admin("deleteNormalAccount", "deleteUserName" to "zed"))
        assertEquals("true", admin("deleteNormalAccount", "deleteUserName" to "bob"))
        // Deleting removes every mention of bob from the file.
        assertTrue(!shiroIni.contains("bob"), shiroIni)
    }

    @Test
    @Order(4)
    fun `a reader may query a cube but not write to it`() {
        admin("addNormalAccount", "newUserName" to "rita", "newPassword" to "Rita:1234", "roles" to "reader")
        // Both header sets target cube c1 and differ only in the credential, so any difference in
        // outcome comes from rita's role.
        val adminHeaders = TestServer.headers(basic("admin", PW), "cubeName" to "c1")
        val rita = TestServer.headers(basic("rita", "Rita:1234"), "cubeName" to "c1") // a colon in the password
        val meta = """{"metadataType":"Cube","action":"create","name":"c1","dimensions":[{"name":"d","members":["a","b"]}],"measures":["m"]}"""
        // Metadata is posted as JSON in the body, unlike the account calls; the cube c1 created
        // here is also written to in test 5.
        assertEquals("true", TestServer.post("/httpolap/updateMetadata", adminHeaders + ("Content-Type" to "application/json"), meta).body.trim())
        // The write body is a JSON header line naming dimensions and measures, then one JSON array
        // per row with the measure value first and the member after.
        val rows = "{\"dimensions\":[\"d\"],\"measures\":[\"m\"]}\n[1.5,\"a\"]\n"
        assertEquals("true", TestServer.post("/httpolap/write", adminHeaders + ("Content-Type" to "text/plain"), rows).body.trim())
        val refused = TestServer.post("/httpolap/write", rita + ("Content-Type" to "text/plain"), rows)
        // A reader's write fails with HTTP 500 and the session's refusal message.
        assertEquals(500, refused.status)
        assertRefused(msg("HttpOlapSessionException_1"), refused.body)
        val query = """{"dimensions":["d"],"measures":["m"]}"""
        // The same reader's query succeeds and answers rows in the measure-first form that was
        // written.
        assertEquals("[1.5,\"a\"]", TestServer.post("/httpolap/query", rita + ("Content-Type" to "application/json"), query).body.trim())
    }

    @Test
    @Order(5)
    fun `web console signs in with a token, runs as that user and locks after wrong passwords`() {
        // A plain login ends with the default expiry; remember=true switches it to
        // REMEMBEREXPIRATION.
        assertTrue(webLogin("admin", PW).endsWith("\"expiry\":\"${TokenBuilder.EXPIRATION}\"}"))
        val adminToken = token(webLogin("admin", PW, remember = true).also {
            assertTrue(it.endsWith("\"expiry\":\"${TokenBuilder.REMEMBEREXPIRATION}\"}"), it)
        })
        assertTrue(adminToken.startsWith("OAuth "))
        // Console calls pass their parameters as headers too, merged with freshly built OAuth
        // headers.
        val add = TestServer.post("/account/addNormalAccount", oauth(adminToken) +
                mapOf("newUserName" to "webu", "newPassword" to "Webu#1234", "roles" to "reader"), url = mdd)
        assertEquals("true", add.body.trim())
        assertTrue(TestServer.post("/account/getNormalAccount", oauth(adminToken), url = mdd).body.contains("\"webu\":\"reader\""))
        // Without the OAuth headers the console answers 401 rather than an error body.
        assertEquals(401, TestServer.post("/account/getNormalAccount", url = mdd).status)

        val webu = token(webLogin("webu", "Webu#1234"))
        // webu is a reader, so an admin endpoint answers 401 even though its token is valid.
        assertEquals(401, TestServer.post("/account/getNormalAccount", oauth(webu), url = mdd).status)
        val rows = "{\"dimensions\":[\"d\"],\"measures\":[\"m\"]}\n[2.0,\"b\"]\n"
        val write = TestServer.post("/httpolap/write", oauth(webu) + mapOf("cubeName" to "c1", "ClientVersion" to "2.1", "Content-Type" to "text/plain"), rows.toByteArray(), mdd)
        // The refusal is the same session message as with Basic credentials in test 4, so the
        // token user is checked by its own role.
        assertRefused(msg("HttpOlapSessionException_1"), write.body)
        // Local helper changing webu's password to a fixed value; only the old password varies.
        fun modify(old: String) = TestServer.post("/account/modifyPassword", oauth(webu) + mapOf("oldPassword" to old, "newPassword" to "Webu#5678"), url = mdd).body
        assertRefused(msg("AccountServiceException_3"), modify("Wrong#1234"))
        // A successful change answers with a new token, and the new password then signs in.
        assertTrue(token(modify("Webu#1234")).startsWith("OAuth "))
        assertTrue(token(webLogin("webu", "Webu#5678")).startsWith("OAuth "))

        // Nine wrong attempts are refused normally; the tenth is refused by the retry limit.
        repeat(9) { assertRefused(msg("HttpCommandExecutorException_2"), webLogin("webu", "Wrong#1234")) }
        // Only the text before " until" is compared, with an empty argument filling the format
        // placeholder.
        val locked = msg("RetryLimitCacheException_1", "").substringBefore(" until")
        assertRefused(locked, webLogin("webu", "Wrong#1234"))
        // Once locked, even the correct password is refused.
        assertRefused(locked, webLogin("webu", "Webu#5678"))

        val log = File(TestServer.out, "olaplogs/user.log").readText()
        // Each user.log line names the acting user, the request path, the client and the outcome,
        // for both admin and normal-user changes.
        assertTrue(log.contains("admin request /account/addNormalAccount from 127.0.0.1 create newUser[webu] roles[reader] success"), log)
        assertTrue(log.contains("webu request /account/modifyPassword from 127.0.0.1 modifyPassword success"), log)
    }

    @Test
    @Order(6)
    fun `own password needs the old one and a new one`() {
        // Local helper posting as admin with PW, so it works only until the password changes.
        fun modify(old: String, new: String) = admin("modifyPassword", "oldPassword" to old, "newPassword" to new)
        assertRefused(msg("AccountServiceException_3"), modify("Wrong#1234", "Admin#5678"))
        // An empty new password is refused even with the right old one.
        assertRefused(msg("AccountServiceException_2"), modify(PW, ""))
        // A successful change answers with the Basic value built from the new plain password,
        // unlike login, which answers with the derived key.
        assertEquals(basic("admin", "Admin#5678"), modify(PW, "Admin#5678"))
        assertTrue(login("admin", "Admin#5678").startsWith("Basic "))
        // Restores PW by authenticating with the new password directly, since the admin helper no
        // longer matches.
        assertEquals(basic("admin", PW), call("modifyPassword", "Authorization" to basic("admin", "Admin#5678"), "oldPassword" to "Admin#5678", "newPassword" to PW))
    }

    @Test
    @Order(7)
    fun `start hashes a plaintext password written by hand, adds autoProxy and drops an old Shiro filter`() {
        // Listener, filter and mapping entries for the Shiro web filter, framed by start and end
        // markers.
        val shiroBlock = listOf("<!-- shiro config start-->", "<listener>", "    <listener-class>org.apache.shiro.web.env.EnvironmentLoaderListener</listener-class>",
            "</listener>", "<filter>", "    <filter-name>ShiroFilter</filter-name>", "    <filter-class>org.apache.shiro.web.servlet.ShiroFilter</filter-class>", "</filter>",
            "<filter-mapping>", "    <filter-name>ShiroFilter</filter-name>", "    <url-pattern>/*</url-pattern>", "</filter-mapping>", "<!-- shiro config end -->")
        val webXml = File(TestServer.conf, "web.xml")
        // fresh=false keeps the conf from earlier tests; the lambda edits files before start, so
        // the checks below show what start-up changed.
        TestServer.start(fresh = false) {
            val ini = File(TestServer.conf, "shiro.ini")
            // The edit drops the autoProxy lines, adds a [main] section and adds a user eve whose
            // password is written in plain text.
            ini.writeText(ini.readLines().filter { !it.startsWith("autoProxy") }.joinToString("\n")
                .replace("[users]", "[main]\nauthc.loginUrl = /login.jsp\n[users]\neve = Eve#12345,reader"))
            webXml.writeText(webXml.readText().replace("</web-app>", shiroBlock.joinToString("") { "    $it\n" } + "</web-app>"))
        }
        // After start web.xml has no Shiro entries but still closes its root element.
        assertTrue(!webXml.readText().contains("Shiro") && webXml.readText().contains("</web-app>"), webXml.readText())
        assertTrue(!shiroIni.contains("[main]"), shiroIni)
        assertEquals("true", call("adminHasSetPassword"))
        // eve's plain password was replaced by its derived key, and eve still logs in with the
        // plain one.
        assertTrue(shiroIni.contains("eve = ${getEncryptionKey("eve", "Eve#12345")},reader"), shiroIni)
        // autoProxy comes back as a user with roles reader and autoProxy, and as a line mapping
        // autoProxy to cube:autoProxy.
        assertTrue(Regex("autoProxy = [^,\n]+,reader,autoProxy").containsMatchIn(shiroIni), shiroIni)
        assertTrue(shiroIni.contains("autoProxy = cube:autoProxy"), shiroIni)
        assertTrue(login("eve", "Eve#12345").startsWith("Basic "))
    }

    @Test
    @Order(8)
    fun `reset tool asks, refuses a weak password and writes the new admin hash`() {
        // The server is stopped before the tool runs and started again over the same conf once the
        // tool has finished.
        TestServer.stop()
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the reset tool in a separate JVM with the test class path, from the module folder,
        // with errors merged into the output.
        val p = ProcessBuilder(java, "-cp", TestServer.classPath, "kd.bos.olap.server.OlapResetAdminPasswordMain")
            .directory(TestServer.module).redirectErrorStream(true).start()
        // Answers on standard input: Y to confirm, then a weak password that must be refused, then
        // a valid one; closing the writer ends the input.
        p.outputStream.bufferedWriter().use { it.write("Y\nweak\nReset#1234\n") }
        val output = p.inputStream.bufferedReader().readText()
        // waitFor returns false if the tool is still running after 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        // The weak password produces the refusal message in the merged output.
        assertTrue(output.contains(msg("ShiroHelperException_4")), output)
        assertTrue(shiroIni.contains("admin = ${getEncryptionKey("admin", "Reset#1234")},admin"), shiroIni)
        TestServer.start(fresh = false)
        // The restarted server accepts the reset password and answers with its derived key.
        assertEquals(basic("admin", getEncryptionKey("admin", "Reset#1234")), login("admin", "Reset#1234"))
    }
}

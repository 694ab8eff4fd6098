/*
 * Runs the server's backup and recovery endpoints end to end against one TestServer. The server is
 * started once for the class with timeUnit SECONDS and minRetainFiles 1, and the admin header
 * value is kept in auth. The companion helpers build every request: h adds auth and the cubeName
 * header, call posts JSON, cube creates a one-dimension cube and writes v = 1 at a and 2 at b, and
 * write fails the test unless the server answers true. Each test uses its own cube names, so tests
 * share the server and its output folders but not cubes. The auto-backup and crontab tests restart
 * with fresh = false to show that settings survive a restart.
 */
package kd.bos.olap

import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class BackupTest {
    companion object {
        /**
         * Set in start before any test runs; a helper called before that would throw
         * UninitializedPropertyAccessException.
         */
        lateinit var auth: String

        @JvmStatic
        @BeforeAll
        fun start() {
            // These settings matter to the auto-backup test, which waits only 2.5 s after setting
            // interval 1 and then expects exactly one backup file to be left.
            TestServer.start(mapOf("timeUnit" to "SECONDS", "minRetainFiles" to "1"))
            auth = TestServer.setAdminPassword()
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestServer.stop()

        /**
         * The cubeName header is sent even when cube is empty, as in the whole-server calls that
         * pass "".
         */
        fun h(cube: String, vararg more: Pair<String, String>) = TestServer.headers(auth, "cubeName" to cube, *more)
        /**
         * Because the vararg comes after defaulted parameters, callers that need extra headers
         * must pass cube and body positionally, hence call(path, "", "", ...).
         */
        fun call(path: String, cube: String = "", body: String = "", vararg more: Pair<String, String>) =
            TestServer.post(path, h(cube, "Content-Type" to "application/json", *more), body)

        /** creates [cube] (dimension d: a, b; measure v) and writes v = 1 at a, 2 at b */
        fun cube(cube: String) {
            call("/httpolap/updateMetadata", cube, """{"metadataType":"Cube","action":"create","name":"$cube","dimensions":[{"name":"d","members":["a","b"]}],"measures":["v"]}""")
            write(cube, "[1,\"a\"]\n[2,\"b\"]")
        }

        /**
         * The first body line names the column order (dimension d, measure v), and each later line
         * is one [value,"member"] row.
         */
        fun write(cube: String, rows: String) =
            assertEquals("true", TestServer.post("/httpolap/write", h(cube, "Content-Type" to "text/plain"), "{\"dimensions\":[\"d\"],\"measures\":[\"v\"]}\n$rows").body.trim())

        /**
         * Returns the raw body so that tests can compare a cube's whole contents before and after
         * a drop and recovery.
         */
        fun query(cube: String) = call("/httpolap/query", cube, """{"dimensions":["d"],"measures":["v"]}""").body
    }

    @Test
    fun `backup and backup v2 download a cube, with a time only the changes after it`() {
        cube("b1")
        val backup = call("/httpolap/backup", "b1")
        // The download is named after the cube plus a 14-digit stamp.
        assertTrue(backup.header("Content-Disposition")!!.matches(Regex("attachment;filename=b1-\\d{14}\\.backup")), backup.header("Content-Disposition"))
        assertTrue(backup.body.contains("\"a\""), backup.body)
        val v2 = call("/httpolap/backup.v2", "b1", "{}")
        assertTrue(v2.header("Content-Disposition")!!.startsWith("attachment;filename=b1-"))
        // Only the lengths are compared: v2 with an empty command must give a full backup of the
        // same size.
        assertEquals(backup.body.length, v2.body.length, v2.body)
        // The time is taken before the sleep and the write, so the write of 5 at a is strictly
        // later than time and b's cell is not.
        val time = System.currentTimeMillis()
        Thread.sleep(20)
        write("b1", "[5,\"a\"]")
        for (path in listOf("/httpolap/backup.v2", "/httpolap/timeBackup")) {
            val changes = call(path, "b1", """{"time":$time}""")
            assertTrue(changes.header("Content-Disposition")!!.startsWith("attachment;filename=b1-"), path)
            // Both endpoints must return only the cell changed after time: a with 5 is present,
            // and b, unchanged, is absent.
            assertTrue(changes.body.contains("\"cell\":[\"a\"],\"measure\":\"v\",\"value\":5") && !changes.body.contains("\"cell\":[\"b\"]"), changes.body)
        }
    }

    @Test
    fun `recovery and recovery v2 recreate a cube from its backup, not over an existing one`() {
        cube("r1")
        // The bytes are kept raw, because they are placed unchanged into a multipart body and into
        // a recovery.v2 body.
        val backup = call("/httpolap/backup", "r1").bytes
        val boundary = "----b0undary"
        // The multipart body is built by hand: a cubeName field naming the target r2, then a file
        // part, CRLF line ends, and a closing boundary ending in "--". The backup bytes are joined
        // as bytes, so binary content is never re-encoded as text.
        val multipart = ("--$boundary\r\nContent-Disposition: form-data; name=\"cubeName\"\r\n\r\nr2\r\n" +
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"r1.backup\"\r\nContent-Type: application/octet-stream\r\n\r\n").toByteArray() +
            backup + "\r\n--$boundary--\r\n".toByteArray()
        val recovered = TestServer.post("/httpolap/recovery", h("r2", "Content-Type" to "multipart/form-data; boundary=$boundary"), multipart)
        assertEquals("true", recovered.body.trim())
        assertEquals(query("r1"), query("r2"))
        // recovery.v2 takes the target cube and source in a command header, and the body is the
        // backup itself.
        val command = """{"cubeName":"r3","source":{"type":"DirectFile"}}"""
        assertEquals("true", TestServer.post("/httpolap/recovery.v2", h("r3", "command" to command), backup).body.trim())
        assertEquals(query("r1"), query("r3"))
        // The same command again must be refused, because r3 now exists.
        val refused = TestServer.post("/httpolap/recovery.v2", h("r3", "command" to command), backup)
        assertTrue(refused.body.contains("The cube r3 already exists and cannot be recovered."), refused.body)
    }

    @Test
    fun `local backups are listed and recovered from`() {
        cube("l1")
        // The copy goes where getBackupFiles looks for a cube's local backups, out/backup/<cube>.
        val folder = File(TestServer.out, "backup/l1").apply { mkdirs() }
        File(folder, "l1-old.backup").writeBytes(call("/httpolap/backup", "l1").bytes)
        assertTrue(call("/dbmanage/getBackupFiles", "l1").body.contains("\"l1-old.backup\""))
        // a cube name may not lead out of the backup folder
        assertFalse(call("/dbmanage/getBackupFiles", "..").body.contains("database"))
        val before = query("l1")
        // The cube is dropped first; the recovery tests show that recovery refuses an existing
        // cube.
        call("/httpolap/updateMetadata", "l1", """{"metadataType":"Cube","action":"drop","name":"l1"}""")
        // The body is only the file name inside the cube's backup folder.
        val recovered = TestServer.post("/dbmanage/recoveryFromLocal", h("l1", "Content-Type" to "text/plain"), "l1-old.backup")
        assertEquals("true", recovered.body.trim())
        assertEquals(before, query("l1"))
    }

    @Test
    fun `backupOlap backs up every cube and recoveryOlap restores them, an empty type is refused`() {
        cube("o1")
        // The whole-server backup is chosen by the backupType header; the empty cube argument
        // still sends an empty cubeName.
        assertEquals("true", call("/httpolap/backupOlap", "", "", "backupType" to "Total").body.trim())
        write("o1", "[7,\"b\"]")
        assertEquals("true", call("/httpolap/backupOlap", "", "", "backupType" to "Increment").body.trim())
        val history = call("/httpolap/getBackupHistory").body
        // Every quoted string ending in _Total or _Increment is taken from the history, and group
        // 1 is the folder path. The last two found must be the Total and then the Increment just
        // made.
        val folders = Regex("\"([^\"]+_(Total|Increment))\"").findAll(history).map { it.groupValues[1] }.toList()
        assertTrue(folders.takeLast(2).map { it.substringAfterLast('_') } == listOf("Total", "Increment"), history)
        // The path from the history is used directly as a File, and the increment folder must hold
        // an o1.increment file.
        assertTrue(File(folders.last(), "o1.increment").exists(), folders.last())
        // before is taken after 7 was written at b, so the recovery from the increment folder
        // alone must bring back that change too.
        val before = query("o1")
        call("/httpolap/updateMetadata", "o1", """{"metadataType":"Cube","action":"drop","name":"o1"}""")
        // After the drop, a query on o1 is answered with status 500.
        assertEquals(500, call("/httpolap/query", "o1", "{\"dimensions\":[\"d\"],\"measures\":[\"v\"]}").status)
        assertEquals("true", call("/httpolap/recoveryOlap", "", "", "backupFileDirPath" to folders.last()).body.trim())
        assertEquals(before, query("o1"))
        // An empty backupType is answered with an error message and not with true.
        assertTrue(call("/httpolap/backupOlap", "", "", "backupType" to "").body.contains("backupType is empty."))
    }

    @Test
    fun `auto backup starts, writes changed cubes, prunes, closes and starts again from web xml`() {
        cube("a1")
        // "-1" is the answer while auto backup is off; interval -1 is refused (false) and 0 is
        // accepted.
        assertEquals("-1", call("/dbmanage/getAutoBackup").body.trim())
        assertEquals("false", call("/dbmanage/refreshAutoBackup", "", "", "interval" to "-1").body.trim())
        assertEquals("true", call("/dbmanage/refreshAutoBackup", "", "", "interval" to "0").body.trim())
        val folder = File(TestServer.out, "backup/a1").apply { mkdirs() }
        // The old file's modification time is 40 × 86,400,000 ms, that is 40 days, in the past;
        // after the first run it must be gone.
        val old = File(folder, "a1-old.backup").apply { writeText("{}"); setLastModified(System.currentTimeMillis() - 40 * 86_400_000L) }
        assertEquals("true", call("/dbmanage/refreshAutoBackup", "", "", "interval" to "1").body.trim())
        assertEquals("1", call("/dbmanage/getAutoBackup").body.trim())
        // The interval is written into conf/web.xml, which is how the restart below reads 5 back.
        assertTrue(File(TestServer.conf, "web.xml").readText().contains(Regex("<param-name>interval</param-name>\\s*<param-value>1<")))
        Thread.sleep(2500)
        val files = call("/dbmanage/getBackupFiles", "a1").body
        // The listing must hold exactly one name, a new one with a 14-digit stamp.
        assertTrue(files.matches(Regex("\\[\"a1-\\d{14}\\.backup\"]\\s*")), files)
        assertFalse(old.exists())
        assertEquals("true", call("/dbmanage/closeAutoBackup").body.trim())
        assertEquals("-1", call("/dbmanage/getAutoBackup").body.trim())
        assertEquals("true", call("/dbmanage/refreshAutoBackup", "", "", "interval" to "5").body.trim())
        TestServer.start(fresh = false)
        assertEquals("5", call("/dbmanage/getAutoBackup").body.trim())
        // Closing at the end stops backups so that they do not run on into other tests.
        call("/dbmanage/closeAutoBackup")
    }

    @Test
    fun `timed jobs are added, listed, kept across restarts, fired, deleted, and old rule lists upgraded`() {
        val bad = call("/httpolap/addCrontabJobRule", "", "", "type" to "Total", "rule" to "not a rule")
        // A rule that cannot be parsed is answered with status 500.
        assertEquals(500, bad.status, bad.body)
        // A cron rule that fires every 2 seconds.
        assertEquals("true", call("/httpolap/addCrontabJobRule", "", "", "type" to "Total", "rule" to "0/2 * * * * ?").body.trim())
        val list = call("/httpolap/getCrontabJobRuleList").body
        val jobName = Regex("\"jobName\":\"(CRONTAB_JOB_\\d+)\"").find(list)!!.groupValues[1]
        // nextTime must already be filled in with a formatted time, and the rule is echoed
        // unchanged.
        assertTrue(list.contains("\"nextTime\":\"20") && list.contains("\"rule\":\"0/2 * * * * ?\""), list)
        // A lambda, so each call lists the folder again; a missing folder (list() null) counts as
        // 0 Total folders.
        val folders = { File(TestServer.out, "backup/olap").list()?.count { it.endsWith("_Total") } ?: 0 }
        val before = folders()
        // 4.5 s covers at least two 2-second firings, so at least one new _Total folder must
        // appear and preTime must be set.
        Thread.sleep(4500)
        assertTrue(folders() > before)
        assertTrue(call("/httpolap/getCrontabJobRuleList").body.contains(Regex("\"preTime\":\"20")))
        TestServer.start(fresh = false)
        assertTrue(call("/httpolap/getCrontabJobRuleList").body.contains(jobName))
        assertEquals("true", call("/httpolap/deleteCrontabJobRule", "", "", "jobName" to jobName).body.trim())
        assertEquals("[]", call("/httpolap/getCrontabJobRuleList").body.trim())
        // A delete must also remove the job from ruleList.json, or it would come back on the next
        // restart.
        assertFalse(File(TestServer.conf, "ruleList.json").readText().contains(jobName))
        // The block writes an old-form ruleList.json, with BACKUP_JOB_ names and a backupType key,
        // before the server restarts and loads it.
        TestServer.start(fresh = false) {
            File(TestServer.conf, "ruleList.json").writeText("""{"list":[{"jobName":"BACKUP_JOB_1","backupType":"Total","rule":"0 0 0 ? * SUN"},{"jobName":"BACKUP_JOB_2","backupType":"Increment","rule":"0 0 0 ? * MON,TUE,WED,THU,FRI,SAT"}]}""")
        }
        val upgraded = call("/httpolap/getCrontabJobRuleList").body
        // The asserts state the upgrade: the Total job becomes CRONTAB_JOB_1 with type and rule 0
        // 30 0 ? * SUN, the Increment rule gains SUN, a CleanFiles job is added, and the file is
        // rewritten without BACKUP_JOB_ names.
        assertTrue(upgraded.contains("\"jobName\":\"CRONTAB_JOB_1\",\"type\":\"Total\",\"rule\":\"0 30 0 ? * SUN\""), upgraded)
        assertTrue(upgraded.contains("0 0 0 ? * MON,TUE,WED,THU,FRI,SAT,SUN") && upgraded.contains("CleanFiles"), upgraded)
        assertFalse(File(TestServer.conf, "ruleList.json").readText().contains("BACKUP_JOB_"))
        // at most 20 jobs, the loaded ones counted, a deleted one not
        fun add() = call("/httpolap/addCrontabJobRule", "", "", "type" to "Total", "rule" to "0 0 0 1 1 ?").body.also { Thread.sleep(5) }
        // With the jobs loaded from the upgraded list counted, 17 more adds are accepted and the
        // next one is refused.
        repeat(17) { assertEquals("true", add().trim()) }
        assertTrue(add().contains("rule list count must be less 20"))
        // Deleting one loaded job frees a slot, so the next add is accepted again.
        assertEquals("true", call("/httpolap/deleteCrontabJobRule", "", "", "jobName" to "CRONTAB_JOB_1").body.trim())
        assertEquals("true", add().trim())
    }
}

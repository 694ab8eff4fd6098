package kd.bos.olap

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class ServerStartTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() = TestServer.start()

        @JvmStatic
        @AfterAll
        fun stop() = TestServer.stop()
    }

    @Test
    fun `isReady answers true with the admin's Basic header and an error without it`() {
        val auth = TestServer.setAdminPassword()
        assertTrue(auth.startsWith("Basic "), auth)
        assertEquals("true", TestServer.post("/dbmanage/isReady", mapOf("Authorization" to auth)).body.trim())

        val anonymous = TestServer.post("/dbmanage/isReady")
        assertTrue(anonymous.body.startsWith("status is error"), anonymous.body)
        // the console's context answers too
        val mdd = TestServer.post("/anonymous/adminHasSetPassword", url = "http://127.0.0.1:${TestServer.PORT}/mdd/services")
        assertEquals("true", mdd.body.trim())
    }
}

package com.brinotix.lotcscholar.backend

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.modules.oldblah.OldBlahBrowserScreen
import com.brinotix.lotcscholar.ui.screens.HubScreen
import com.google.gson.JsonObject
import standin.BackendServer
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

private const val EMAIL = "scholar@example.org"
private const val PASSWORD = "hunter2"

/** The backend stand-in on a free port, and the mod started with its config pointing at it (clientEnabled). */
private fun startWithBackend(options: BackendServer.Options = BackendServer.Options()): BackendServer {
    options.port = 0
    options.email = EMAIL
    options.password = PASSWORD
    val server = BackendServer.start(options)
    val dir = Files.createTempDirectory("lotcscholar-backend")
    Files.createDirectories(dir.resolve("config"))
    Files.writeString(
        dir.resolve("config/lotcscholar.json"),
        """{"clientApiUrl": "${server.url("/client/api.php")}", "clientEmail": "$EMAIL", "clientEnabled": true,
           "authCheckIntervalSeconds": 1, "realtimePollIntervalSeconds": 1}"""
    )
    TestHost.start(dir)
    return server
}

/** Ticks at the host's pace (20 a second) until [done] holds; false after [seconds]. */
private fun tickUntil(seconds: Int = 5, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        TestHost.tick()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

private fun pace(ticks: Int) = repeat(ticks) { TestHost.tick(); Thread.sleep(50) }

/** F10, the hub's Settings page, [password] typed into the client password field, then Escape. */
private fun typePassword(password: String) {
    TestHost.key(299) // F10
    TestHost.tick()
    TestHost.click(150, 515) // the sidebar's scrollbar track: Settings sits below its fold
    TestHost.clickText("Settings")
    // The password field sits under the e-mail field's text, on its label's row.
    val drawn = TestHost.render()
    val x = TestHost.find(drawn, EMAIL)!!.substringBefore(",").toInt()
    TestHost.click(x + 10, TestHost.find(drawn, "Client password")!!.substringBefore(":").substringAfter(",").toInt() + 3)
    TestHost.type(password)
    TestHost.key(256) // Escape
}

private fun chatLines(): List<String> = TestHost.client.field_1705.method_1743().standinLines.map { it.string }

class SignInTest {
    private lateinit var server: BackendServer

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun `a refused sign-in stops module keys with its message while F10 opens the hub, the right password brings them back`() {
        server = startWithBackend()
        // The password is never kept on disk, so the first check is refused.
        TestHost.key(299) // F10
        assertTrue(tickUntil { TestHost.find(TestHost.render(), "Sign-in refused: wrong e-mail or password.") != null })
        assertTrue(TestHost.client.field_1755 is HubScreen)
        TestHost.key(256) // Escape
        pace(2)
        TestHost.key(266) // Page Up: the Old Blah browser's key
        pace(4)
        assertNull(TestHost.client.field_1755, "a module key worked while signed out")

        typePassword(PASSWORD)
        // Features return: the press kept by its key binding opens the browser.
        assertTrue(tickUntil { TestHost.client.field_1755 is OldBlahBrowserScreen }, "the right password did not sign in")
    }
}

class RealtimeCommandTest {
    private lateinit var server: BackendServer

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun `a fed chat inject shows in the chat HUD and is acknowledged true, an unknown type false`() {
        server = startWithBackend()
        server.feedCommand("chat.inject", JsonObject().apply {
            addProperty("sender_name", "Hollow Reed")
            addProperty("mode", "whisper")
            addProperty("message", "The reeds remember.")
        })
        server.feedCommand("weather.set", null)
        typePassword(PASSWORD)
        assertTrue(tickUntil { server.acknowledgements().size() == 2 }, "acknowledged: ${server.acknowledgements()}")
        assertTrue(chatLines().any { it.endsWith("] [W] Hollow Reed: \"The reeds remember.\"") }, "chat HUD: ${chatLines()}")
        val acks = server.acknowledgements().associate { it.asJsonObject["type"].asString to it.asJsonObject["ok"].asBoolean }
        assertEquals(mapOf("chat.inject" to true, "weather.set" to false), acks)
    }
}

class WindowGateTest {
    private lateinit var server: BackendServer

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun `a window whose flag the session turned off is refused with its notice, one whose flag is on opens`() {
        server = startWithBackend(BackendServer.Options().flags("scribe.enabled=false"))
        typePassword(PASSWORD)
        assertTrue(tickUntil { LotcScholarClient.context!!.api.canUseModule("codex.reagents.enabled") }, "not signed in")

        TestHost.key(346) // Right Alt: interaction mode, with the dock
        TestHost.tick()
        TestHost.clickText("✎")
        assertTrue(TestHost.render().any { it.endsWith(": Scribe") }, "the Scribe window opened")
        TestHost.clickText("✿")
        assertTrue(TestHost.render().any { it.endsWith(": Reagents (open)") }, "the Reagents window did not open")

        // The hub shows the queued notices one at a time (the sign-in refusal from the start comes first).
        TestHost.key(299) // F10
        assertTrue(tickUntil(8) { TestHost.find(TestHost.render(), "Scribe is disabled in Settings right now.") != null })
    }
}

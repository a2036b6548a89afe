package com.brinotix.lotcscholar.spirit

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import standin.BackendServer
import java.nio.file.Files
import java.time.Clock
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

private const val EMAIL = "scholar@example.org"
private const val PASSWORD = "pw"

/** 2026-04-03 is 23 days after the feed's anchor (a Wednesday, month 0): SA 278, month 2 (Ashblug); 05:00 is day 6. */
private val FRIDAY = Instant.parse("2026-04-03T05:00:00Z")
private val SATURDAY = Instant.parse("2026-04-04T10:00:00Z")

private val MONTHS = listOf(
    "Snow's Maiden" to "Daumanlob" to "Urin", "Malin's Welcome" to "Krugbroshan" to "Akezo",
    "The First Seed" to "Ashblug" to "Ublulhar", "The Grand Harvest" to "Durnorksru" to "Arwa",
    "Sun's Smile" to "Aanzrii" to "Paxahru", "The Amber Cold" to "Agongraz" to "Ghorza", "The Deep Cold" to "Burzgraz" to "Ixli",
).joinToString(",\n") { (names, spirit) -> """{"name": "${names.first}", "orcish": "${names.second}", "spirit": "$spirit"}""" }

/** Renders until [text] is drawn, ticking at the host's pace; the last frame. */
private fun renderUntil(text: String, seconds: Int = 6): List<String> = TestHost.renderUntil(text, seconds)

class SpiritFeedTest {
    private val options = BackendServer.Options()
    private lateinit var server: BackendServer

    @AfterTest
    fun stop() = server.stop()

    /** The backend stand-in serving a spirit feed on its clock [at], the mod pointed at it and signed in. */
    private fun startSignedIn(at: Instant) {
        val dir = Files.createTempDirectory("lotcscholar-spirit")
        val spirit = dir.resolve("spirit.json")
        Files.writeString(spirit, """{"ageLabel": "Second Age", "anchorYear": 275, "anchorDate": "2026-03-11", "absoluteOffset": 1796,
            "timezone": "UTC", "months": [$MONTHS],
            "constellations": [{"id": "server_watch", "name": "The Watchers", "tier": "lesser", "color": "#9fd3ff",
              "stars": [{"name": "Watcher", "domain": "Sight", "tier": "lesser", "description": "Seen from the server."}]}]}""")
        options.port = 0
        options.email = EMAIL
        options.password = PASSWORD
        options.spiritFile = spirit
        options.clock = Clock.fixed(at, ZoneOffset.UTC)
        server = BackendServer.start(options)
        Files.createDirectories(dir.resolve("config"))
        Files.writeString(
            dir.resolve("config/lotcscholar.json"),
            """{"clientApiUrl": "${server.url("/client/api.php")}", "clientEmail": "$EMAIL", "clientEnabled": true, "authCheckIntervalSeconds": 1}"""
        )
        TestHost.start(dir)
        val ctx = LotcScholarClient.context!!
        ctx.config.update { clientPassword = PASSWORD }
        val end = System.currentTimeMillis() + 6000
        while (!ctx.api.canUseModule("spiritrealm.enabled") && System.currentTimeMillis() < end) {
            TestHost.tick()
            Thread.sleep(50)
        }
        assertTrue(ctx.api.canUseModule("spiritrealm.enabled"), "not signed in")
    }

    @Test
    fun `the realm header shows the feed's clock and sign, and R fetches the feed again`() {
        startSignedIn(FRIDAY)
        TestHost.key(269) // End: the screen asks for the feed as it opens
        TestHost.tick()
        var drawn = renderUntil("SA 278 / FA 2074 - Ashblug Day 6")
        assertNotNull(TestHost.find(drawn, "SA 278 / FA 2074 - Ashblug Day 6"), drawn.joinToString("\n"))
        assertNotNull(TestHost.find(drawn, "Current sign: The First Seed - Ublulhar"))
        assertNotNull(TestHost.find(drawn, "Spirit index: 22 stars"), "the feed's constellation is merged in")

        options.clock = Clock.fixed(SATURDAY, ZoneOffset.UTC)
        renderUntil("Updated ") // the footer says "Syncing..." until the fetch is done; R meanwhile is dropped
        TestHost.key(82) // R
        drawn = renderUntil("SA 278 / FA 2074 - Durnorksru Day 11")
        assertNotNull(TestHost.find(drawn, "SA 278 / FA 2074 - Durnorksru Day 11"), drawn.joinToString("\n"))
        assertNotNull(TestHost.find(drawn, "Current sign: The Grand Harvest - Arwa"))
    }

    @Test
    fun `the Ilzpaak window highlights the sign under the feed's current month`() {
        // A day whose month is not today's, so the highlight can only come from the feed.
        val useFriday = LocalDate.now().dayOfWeek != DayOfWeek.FRIDAY
        startSignedIn(if (useFriday) FRIDAY else SATURDAY)
        val (orcish, elven) = if (useFriday) "Ashblug" to "The First Seed" else "Durnorksru" to "The Grand Harvest"
        TestHost.key(269) // End fetches the feed; Escape closes the screen again
        TestHost.tick()
        assertNotNull(TestHost.find(renderUntil("Current sign: $elven"), "Current sign: $elven"))
        TestHost.key(256)
        TestHost.key(346) // Right Alt
        TestHost.tick()
        TestHost.clickText("✦")
        val drawn = TestHost.render()
        assertNotNull(TestHost.find(drawn, "$orcish | $elven"), drawn.joinToString("\n"))
    }
}

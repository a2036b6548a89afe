/*
 * Covers the hub's Settings page and the config file it writes. One test scrolls the sidebar to
 * reach Settings and finds the Live preview toggle of the AL'TAHRN-DURNGO section by matching y
 * positions. It checks that each click reaches config/lotcscholar.json at once, then that the
 * toggle takes no click once scrolled under the header. The other test seeds legacy config files
 * and reads back how the start rewrote them.
 */
package com.brinotix.lotcscholar.hub

import com.brinotix.lotcscholar.TestHost
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class HubSettingsTest {
    private fun y(line: String) = line.substringBefore(":").substringAfter(",").toInt()

    private fun scroll(x: Int, y: Int, amount: Double) {
        TestHost.client.field_1729.method_1600(0L, x.toDouble(), y.toDouble())
        TestHost.client.field_1729.method_1598(0L, 0.0, amount)
    }

    /**
     * The file is read again on each call, so the result reflects the last toggle click.
     */
    private fun durngoLivePreview(): Boolean = TestHost.runDir.resolve("config/lotcscholar.json").toFile().reader().use {
        JsonParser.parseReader(it).asJsonObject["durngo"].asJsonObject["livePreview"].asBoolean
    }

    @Test
    fun `the Settings page lists the modules' rows and a toggle writes the config file`() {
        TestHost.start()
        TestHost.key(299) // F10
        TestHost.tick()
        TestHost.render()
        scroll(50, 300, -10.0) // the sidebar's Options entries sit below its fold
        TestHost.clickText("Settings")
        val drawn = TestHost.render()
        for (row in listOf("AL'TAHRN-DURNGO", "NATIVECOMPOSER", "Join command", "Emote color hex", "Default channel: ")) {
            assertNotNull(TestHost.find(drawn, row), "no settings row '$row':\n${drawn.joinToString("\n")}")
        }

        val section = y(TestHost.find(drawn, "AL'TAHRN-DURNGO")!!)
        // Only rows below the section header count, which skips a Live preview row of another
        // module drawn above it.
        val row = drawn.first { it.endsWith(": Live preview") && y(it) > section }
        val toggle = drawn.first { it.endsWith(": ON") && y(it) == y(row) }
        assertEquals(true, durngoLivePreview())
        // The +3 lands the click inside the toggle text rather than on its top-left corner.
        TestHost.click(toggle.substringBefore(",").toInt() + 3, y(toggle) + 3)
        assertEquals(false, durngoLivePreview())
        assertNotNull(TestHost.render().firstOrNull { it.endsWith(": OFF") && y(it) == y(row) })

        // Scrolled 12 px a notch until the toggle (2..14 px below its row's top) reaches into the 28 px
        // header, it takes no click there.
        val rowY = y(row) - 4
        // This is the ceiling of (rowY - 25) / 12. For example, rowY 100 gives (100 - 25 + 11) /
        // 12 = 7 notches, which moves the row up 84 px to y 16. The toggle then spans 18..30, and
        // the click at 18 falls inside the 28 px header.
        val notches = (rowY - 25 + 11) / 12
        repeat(notches) { scroll(500, 300, -1.0) }
        TestHost.click(toggle.substringBefore(",").toInt() + 3, rowY - notches * 12 + 2)
        assertEquals(false, durngoLivePreview())
    }

    /** Starts the mod on a run folder whose config file is [json]; returns the file as the start rewrote it. */
    private fun startWithConfig(json: String): JsonObject {
        val dir = Files.createTempDirectory("lotcscholar-legacy")
        Files.createDirectories(dir.resolve("config"))
        Files.writeString(dir.resolve("config/lotcscholar.json"), json)
        TestHost.start(dir)
        return JsonParser.parseString(Files.readString(dir.resolve("config/lotcscholar.json"))).asJsonObject
    }

    @Test
    fun `a legacy apiUrl moves into the archive URL or the client URL while that one is at its default`() {
        // The legacy URL's target depends on its path: the /Lore/ one lands in archive.apiUrl and
        // the /client/ one in clientApiUrl. In the third start, the clientApiUrl already set is
        // kept over it.
        val archive = startWithConfig("""{"apiUrl": "http://127.0.0.1:9/Lore/api.php"}""")
        assertEquals("http://127.0.0.1:9/Lore/api.php", archive["archive"].asJsonObject["apiUrl"].asString)
        val client = startWithConfig("""{"apiUrl": "http://127.0.0.1:9/client/api.php"}""")
        assertEquals("http://127.0.0.1:9/client/api.php", client["clientApiUrl"].asString)
        val userSet = startWithConfig("""{"apiUrl": "http://127.0.0.1:9/client/api.php", "clientApiUrl": "http://127.0.0.1:8/api.php"}""")
        assertEquals("http://127.0.0.1:8/api.php", userSet["clientApiUrl"].asString)
    }
}

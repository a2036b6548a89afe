/*
 * One host is started for the whole class with an empty logs folder, and every test opens the
 * screen from the F10 hub. Log text comes either from files written into the run folder's logs or
 * from the clipboard pasted with Ctrl+V. Results are read back from the rendered frame, where each
 * drawn line has the form "x,y: text".
 */
package com.brinotix.lotcscholar.books

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.modules.captainslog.CaptainsLogScreen
import net.minecraft.class_408
import org.junit.jupiter.api.BeforeAll
import standin.Host
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.util.zip.GZIPOutputStream
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The Captain's Log screen: importing, cleaning and exporting chat logs of the run folder's `logs`. */
class CaptainsLogTest {
    /**
     * The sample mixes a non-chat line, LOOC, OOC, QOOC and SOOC lines, a says-line, a broadcast,
     * a private message, a line with section-sign codes and a server greeting. With the default
     * options only the LOOC, says, QOOC and SOOC lines survive, as the first test's expected list
     * shows.
     */
    private val log = """
        [12:00:01] [main/INFO]: Loading Minecraft
        [12:00:05] [Render thread/INFO]: [CHAT] [LOOC] Alden: nice boots
        [12:00:06] [Render thread/INFO]: [CHAT] [OOC] Bram: anyone on?
        [12:00:07] [Render thread/INFO]: [CHAT] Alden says, "The tide turns at dusk."
        [12:00:08] [Render thread/INFO]: [CHAT] [Friend-Broadcast] Cora logged in
        [12:00:09] [Render thread/INFO]: [CHAT] [Bram -> Alden] meet me at the dock
        [12:00:10] [Render thread/INFO]: [CHAT] [QOOC] Cora: brb
        [12:00:11] [Render thread/INFO]: [CHAT] §6[Aviary] §eYour bird has returned.
        [12:00:12] [Render thread/INFO]: [CHAT] [SOOC] Dara: lag?
        [12:00:13] [Render thread/INFO]: [CHAT] Welcome to the server!
    """.trimIndent()

    companion object {
        // @BeforeAll needs a static function, hence the companion with @JvmStatic. The host and
        // the logs folder are shared by every test, so a latest.log written by one test is still
        // there for the next.
        @BeforeAll @JvmStatic
        fun start() {
            TestHost.start()
            Files.createDirectories(TestHost.runDir.resolve("logs"))
        }
    }

    @BeforeTest
    fun closeScreen() = TestHost.client.method_1507(null)

    private fun openFromHub() {
        TestHost.key(299) // F10
        TestHost.tick()
        TestHost.clickText("Captain's Log")
        TestHost.clickText("Open")
        assertTrue(TestHost.client.field_1755 is CaptainsLogScreen)
    }

    /** The lines drawn in the output area (under its "Captain's Log Output" label). */
    private fun output(): List<String> {
        val drawn = TestHost.render()
        val label = TestHost.find(drawn, "Captain's Log Output") ?: error(drawn.joinToString("\n"))
        // Output lines are drawn two pixels right of their label, so only lines starting with
        // exactly that x count as output. Any other text drawn at the same x would be taken too.
        val x = label.substringBefore(",").toInt() + 2
        return drawn.filter { it.startsWith("$x,") }.map { it.substringAfter(": ") }
    }

    @Test
    fun `the hub opens the Captain's Log, Import Current cleans latest log and Export writes the cleaned text`() {
        Files.writeString(TestHost.runDir.resolve("logs/latest.log"), log)
        openFromHub()
        TestHost.clickText("Import Current")
        val cleaned = listOf(
            "[12:00:05] [LOOC] Alden: nice boots",
            "[12:00:07] Alden says, \"The tide turns at dusk.\"",
            "[12:00:10] [QOOC] Cora: brb",
            "[12:00:12] [SOOC] Dara: lag?"
        )
        assertEquals(cleaned, output())

        TestHost.clickText("Export Current Log")
        val exported = Files.list(TestHost.runDir.resolve("logs/captains-log")).use { it.toList() }.single()
        // The export name carries a date and time stamp. single() also fails if more than one file
        // sits in the export folder.
        assertTrue(exported.fileName.toString().matches(Regex("captains-log-\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.txt")), "$exported")
        assertEquals(cleaned.joinToString("\n"), Files.readString(exported))
    }

    @Test
    fun `each stream toggle cleans a pasted log again with a changed output`() {
        openFromHub()
        TestHost.clickText("Paste your logs here")
        TestHost.client.field_1774.method_1455(log)
        TestHost.key(86, 2) // Ctrl+V
        TestHost.key(257, 2) // Ctrl+Enter cleans
        var before = output()
        assertEquals(4, before.size)

        TestHost.clickText("Options")
        // Each click must change the output. Turning LOOC, QOOC and SOOC off, OOC, broadcasts and
        // messages on, then timestamps off, leaves the four lines checked below.
        for (toggle in listOf("[ON] LOOC", "[ON] QOOC", "[ON] SOOC", "[OFF] OOC", "[OFF] Broadcasts", "[OFF] Messages", "[ON] Timestamps")) {
            TestHost.clickText(toggle)
            val after = output()
            assertNotEquals(before, after, "$toggle left the output as it was")
            before = after
        }
        assertEquals(
            listOf("[OOC] Bram: anyone on?", "Alden says, \"The tide turns at dusk.\"", "[Friend-Broadcast] Cora logged in", "[Bram -> Alden] meet me at the dock"),
            before
        )
    }

    @Test
    fun `the wheel scrolls a long pasted log and its cleaned output, and neither snaps back to its cursor`() {
        openFromHub()
        TestHost.clickText("Paste your logs here")
        // Sixty LOOC lines stamped 12:00:10 to 12:00:69, each with distinct text, so that a scroll
        // of either area shows up in which line is drawn first.
        TestHost.client.field_1774.method_1455((10..69).joinToString("\n") { "[12:00:$it] [Render thread/INFO]: [CHAT] [LOOC] A: n$it" })
        TestHost.key(86, 2) // Ctrl+V: the input's cursor ends on the last line
        TestHost.key(257, 2) // Ctrl+Enter cleans
        assertEquals("[12:00:10] [LOOC] A: n10", output().first())

        val (x, y) = TestHost.find(TestHost.render(), "Captain's Log Output")!!.substringBefore(":").split(",").map { it.toInt() }
        TestHost.client.field_1729.method_1600(0L, x + 20.0, y + 40.0)
        // A wheel step of -3 over the output moves its first shown line from n10 to n13, three
        // lines for three units.
        TestHost.client.field_1729.method_1598(0L, 0.0, -3.0)
        assertEquals("[12:00:13] [LOOC] A: n13", output().first())

        val input = TestHost.find(TestHost.render(), "Raw Logs Input")!!
        TestHost.client.field_1729.method_1600(0L, input.substringBefore(",").toDouble() + 20, y + 40.0)
        // Scrolling the input up by 100 must bring its first line into view, even though the paste
        // left the input's cursor on the last line.
        TestHost.client.field_1729.method_1598(0L, 0.0, 100.0)
        assertNotNull(TestHost.find(TestHost.render(), "[12:00:10] [Render thread/INFO]"))
    }

    @Test
    fun `Import Selected joins a gzipped older log and latest log, oldest first`() {
        val logs = TestHost.runDir.resolve("logs")
        Files.writeString(logs.resolve("latest.log"), "[12:00:05] [Render thread/INFO]: [CHAT] [LOOC] New: today")
        val old = logs.resolve("2026-12-16-1.log.gz")
        GZIPOutputStream(Files.newOutputStream(old)).use { it.write("[09:00:00] [Render thread/INFO]: [CHAT] [LOOC] Old: yesterday\n".toByteArray()) }
        // The gz file gets a modification time one day before now, so by that time it is older
        // than latest.log.
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 86_400_000))
        openFromHub()
        TestHost.clickText("Options")
        TestHost.clickText("[ ] 2026-12-16-1.log.gz")
        TestHost.clickText("Import Selected")
        TestHost.clickText("Hide Options")
        assertEquals(listOf("[09:00:00] [LOOC] Old: yesterday", "[12:00:05] [LOOC] New: today"), output())
    }

    @Test
    fun `the composer window's Log button opens the Captain's Log`() {
        Host.join("localhost")
        TestHost.client.method_1507(class_408(""))
        TestHost.clickText("\u2709") // the composer's dock icon
        TestHost.clickText("Log")
        assertTrue(TestHost.client.field_1755 is CaptainsLogScreen)
    }
}

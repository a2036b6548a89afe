/*
 * Tests the Docs BookBinder against a BackendServer that serves two documents from a temp folder,
 * one long and one empty. The class-wide setup points googleDocsUrl at that server, turns on
 * reducedMotion and joins a world. UI tests press F7, paste the URL and page limit into fields
 * found by their labels, and wait for the preview. The books written are read from the packets the
 * player's connection recorded. Other tests call GoogleDocsService and MinecraftBookFormatter
 * directly, including a second bare HTTP server that refuses every request.
 */
package com.brinotix.lotcscholar.books

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.integration.minecraft.MinecraftBookFormatter
import com.brinotix.lotcscholar.modules.docsbook.GoogleDocsBookScreen
import com.brinotix.lotcscholar.modules.docsbook.GoogleDocsService
import com.sun.net.httpserver.HttpServer
import net.minecraft.class_1268
import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_2820
import net.minecraft.class_746
import net.minecraft.class_9334
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import standin.BackendServer
import standin.Host
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Docs BookBinder: a document from the stand-in export server, formatted into pages and written to a held book. */
class DocsBookTest {
    companion object {
        /**
         * Both ids are long enough for extractDocId, which refuses "short-id" and "id=short"
         * below. The file for BLANK_ID is written empty.
         */
        const val DOC_ID = "1ReedChronicle_abcdefghij-XYZ"
        const val BLANK_ID = "1BlankChronicle_abcdefghij-XYZ"
        /**
         * A title, six paragraphs of twelve sentences each and a twenty-line roll, joined with
         * CRLF. The long paragraphs give pages near the character limit, and the roll gives pages
         * of many short lines, which the last test requires.
         */
        val TEXT = "The Reed Chronicle\r\n\r\n" + (1..6).joinToString("\r\n\r\n") { p ->
            (1..12).joinToString(" ") { "Line $it of part $p: the reeds remember every name spoken near the water." }
        } + "\r\n\r\nRoll of the crossing:\r\n" + (1..20).joinToString("\r\n") { "Oar $it" }
        /**
         * Written pages must join back to the text with CRLF turned into LF, so comparisons use
         * this form.
         */
        val NORMALIZED = TEXT.replace("\r\n", "\n")
        private lateinit var server: BackendServer
        private lateinit var player: class_746

        @BeforeAll @JvmStatic
        fun start() {
            val docs = Files.createTempDirectory("docs")
            Files.writeString(docs.resolve("$DOC_ID.txt"), TEXT)
            Files.writeString(docs.resolve("$BLANK_ID.txt"), "")
            server = BackendServer.start(BackendServer.Options().apply { port = 0; docsDir = docs })
            TestHost.start()
            // Set only after TestHost.start, since the context is asserted non-null with !! and
            // exists once the mod has started.
            LotcScholarClient.context!!.config.current.googleDocsUrl = server.url("")
            LotcScholarClient.context!!.config.current.ui.reducedMotion = true
            player = Host.join("localhost")
        }

        @AfterAll @JvmStatic
        fun stopServer() { server.stop() }
    }

    @BeforeTest
    fun closeScreen() = TestHost.client.method_1507(null)

    private fun hold(item: class_1792) = player.method_6122(class_1268.field_5808, class_1799(item))
    /**
     * Each written book shows up as a class_2820 packet. Tests take the list size before writing
     * and drop the earlier entries.
     */
    private fun sentBooks() = player.field_3944.standinPackets.filterIsInstance<class_2820>()

    /** Clicks the text field right of the drawn label [label] and replaces its text with [text] (pasted with Ctrl+V). */
    private fun paste(label: String, text: String) {
        val (x, y) = TestHost.render().first { it.endsWith(": $label") }.substringBefore(":").split(",").map { it.toInt() }
        // The field starts 84 pixels right of its label's x, and 10 more lands inside it. Ctrl+A
        // selects the old text so that the paste replaces it.
        TestHost.click(x + 84 + 10, y + 3)
        TestHost.key(65, 2) // Ctrl+A
        TestHost.client.field_1774.method_1455(text)
        TestHost.key(86, 2) // Ctrl+V
    }

    /** F7, Clear, the document's URL and [maxPages] pasted into their fields, Import Doc; returns the frame that shows the preview. */
    private fun openAndImport(maxPages: Int = 100): List<String> {
        TestHost.key(296) // F7
        TestHost.tick()
        assertTrue(TestHost.client.field_1755 is GoogleDocsBookScreen)
        TestHost.clickText("Clear")
        paste("Google Doc", "https://docs.google.com/document/d/$DOC_ID/edit")
        paste("Max Pages", "$maxPages")
        TestHost.clickText("Import Doc")
        // Up to 200 rounds of a tick, a render and a 20 ms sleep give the fetch from the local
        // server several seconds. A drawn "[Page 1/" line marks the preview as ready.
        repeat(200) {
            TestHost.tick()
            val drawn = TestHost.render()
            if (TestHost.find(drawn, "[Page 1/") != null) return drawn
            Thread.sleep(20)
        }
        error("no preview:\n${TestHost.render().joinToString("\n")}")
    }

    @Test
    fun `F7, a pasted document URL and Import show the page preview, and Write Book sends the pages of the held book`() {
        val drawn = openAndImport()
        assertNotNull(TestHost.find(drawn, "The Reed Chronicle"))
        // The page count is read from the preview label, for example "[Page 1/7]" gives 7. It must
        // equal the page count of the sent book.
        val pageCount = TestHost.find(drawn, "[Page 1/")!!.substringAfter("/").substringBefore("]").toInt()

        hold(class_1802.field_8162) // nothing in hand
        TestHost.clickText("Write Book")
        assertNotNull(TestHost.find(TestHost.render(), "Hold a Book & Quill in your main hand or off-hand."))
        val before = sentBooks().size

        hold(class_1802.field_8674)
        TestHost.clickText("Write Book")
        val sent = sentBooks().drop(before).single()
        assertEquals(pageCount, sent.pages().size)
        assertEquals(NORMALIZED, sent.pages().joinToString(""))
        // The packet's slot is 0, and the main-hand stack's class_9334.field_49653 component must
        // hold the same raw pages as the packet.
        assertEquals(0, sent.slot())
        assertEquals(sent.pages(), player.method_6047().method_57824(class_9334.field_49653)!!.pages().map { it.raw() })
    }

    @Test
    fun `a text longer than Max Pages is written as a queue of two books`() {
        // Formats the whole text under a 100-page cap and takes three pages fewer. The import must
        // therefore split into one full book of maxPages and a second of exactly 3 pages.
        val maxPages = MinecraftBookFormatter.formatVolume(NORMALIZED, TestHost.client.field_1772, 0, 100).pages.size - 3
        openAndImport(maxPages)
        val before = sentBooks().size

        hold(class_1802.field_8674)
        TestHost.clickText("Write Book")
        assertNotNull(TestHost.find(TestHost.render(), "Wrote book 1 ($maxPages/$maxPages pages)."))
        hold(class_1802.field_8674)
        TestHost.clickText("Continue")
        assertNotNull(TestHost.find(TestHost.render(), "Queue complete. Wrote final queued book 2 (3/$maxPages pages)."))
        val (first, second) = sentBooks().drop(before)
        assertEquals(maxPages, first.pages().size)
        assertEquals(NORMALIZED, (first.pages() + second.pages()).joinToString(""))

        // A third Continue finds nothing queued. The final count checks that it sent no further
        // book.
        TestHost.clickText("Continue")
        assertNotNull(TestHost.find(TestHost.render(), "No queued remainder. Press Write Book to start."))
        assertEquals(before + 2, sentBooks().size)
    }

    @Test
    fun `Write Book with an empty source imports a blank document once and stops there`() {
        TestHost.key(296) // F7
        TestHost.tick()
        TestHost.clickText("Clear")
        paste("Google Doc", "https://docs.google.com/document/d/$BLANK_ID/edit")
        // Write Book is pressed with no preview imported. The test only checks that the plain-text
        // import message for the blank document appears within renderUntil's five seconds.
        TestHost.clickText("Write Book")
        val drawn = TestHost.renderUntil("Imported doc $BLANK_ID")
        assertNotNull(TestHost.find(drawn, "Imported doc $BLANK_ID as plain text."), drawn.joinToString("\n"))
    }

    @Test
    fun `the document id is read from a docs URL, a bare id or an id= query, and bad input is refused`() {
        assertEquals(DOC_ID, GoogleDocsService.extractDocId("https://docs.google.com/document/d/$DOC_ID/edit?usp=sharing"))
        assertEquals(DOC_ID, GoogleDocsService.extractDocId("docs.google.com/document/u/1/d/$DOC_ID/"))
        assertEquals(DOC_ID, GoogleDocsService.extractDocId("  $DOC_ID "))
        assertEquals(DOC_ID, GoogleDocsService.extractDocId("https://drive.google.com/open?usp=x&id=$DOC_ID"))
        assertNull(GoogleDocsService.extractDocId("short-id"))
        assertNull(GoogleDocsService.extractDocId("https://example.org/open?id=short"))

        // Unusable and blank input both come back as FetchResult.Error, and only the failure's
        // message is compared.
        fun message(input: String) = (GoogleDocsService.fetchPlainText(input, server.url("")) as GoogleDocsService.FetchResult.Error).value.message
        assertEquals("Could not read a Google Docs document ID. Use a link like docs.google.com/document/d/<id>/edit", message("not a document"))
        assertEquals("Paste a Google Docs URL or document ID first.", message("   "))
    }

    @Test
    fun `an unknown document gives the 404 message and a refused one the 403 message`() {
        val missing = GoogleDocsService.fetchPlainText("https://docs.google.com/document/d/NoSuchDocument_0123456789/edit", server.url(""))
        assertEquals(
            GoogleDocsService.FetchResult.Error(GoogleDocsService.Failure("Document not found. Check that the URL or ID is correct.", 404)),
            missing
        )

        // A bare HttpServer on a free port answers every path with 403. A length of -1 sends no
        // body.
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        refusing.createContext("/") { it.sendResponseHeaders(403, -1); it.close() }
        refusing.start()
        try {
            val denied = GoogleDocsService.fetchPlainText(DOC_ID, "http://127.0.0.1:${refusing.address.port}")
            assertEquals(
                GoogleDocsService.FetchResult.Error(GoogleDocsService.Failure("Google denied access. Set the document sharing to \"Anyone with the link: Viewer\".", 403)),
                denied
            )
        } finally {
            refusing.stop(0)
        }
    }

    @Test
    fun `pages hold at most 255 characters and 14 lines and together the whole text`() {
        val renderer = TestHost.client.field_1772
        // Start index 0 with a 100-page cap covers the whole text, so the pages must join back to
        // NORMALIZED even though TEXT uses CRLF.
        val volume = MinecraftBookFormatter.formatVolume(TEXT, renderer, 0, 100)
        assertEquals(NORMALIZED, volume.pages.joinToString(""))
        assertTrue(volume.pages.any { it.length > 230 } && volume.pages.any { it.length < 200 && it.count { c -> c == '\n' } >= 10 })
        for (page in volume.pages) {
            assertTrue(page.length <= 255, "${page.length} characters: $page")
            // Each page line counts as the number of rows it wraps to at width 114, and an empty
            // line still counts as one.
            val lines = page.split("\n").sumOf { renderer.method_1728(class_2561.method_43470(it), 114).size.coerceAtLeast(1) }
            assertTrue(lines <= 14, "$lines lines: $page")
        }

        // A two-page cap returns the same first two pages with hasMore set. Formatting again from
        // its endIndex yields exactly the remaining pages, so a volume resumes where the previous
        // one stopped.
        val firstTwo = MinecraftBookFormatter.formatVolume(TEXT, renderer, 0, 2)
        assertEquals(volume.pages.take(2), firstTwo.pages)
        assertTrue(firstTwo.hasMore)
        assertEquals(volume.pages.drop(2), MinecraftBookFormatter.formatVolume(TEXT, renderer, firstTwo.endIndex, 100).pages)
    }
}

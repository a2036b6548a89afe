/*
 * Runs the Reader against a history file written before the host starts and a local
 * `BackendServer` serving one archive book. The client's archive URL is pointed at that server.
 * The test marked `@Order(1)` runs first and sees the file untouched: it opens the 50-line entry,
 * pages forward and bookmarks it. Those writes to `config/lotcscholar_reader.json` remain for the
 * later tests, which read the file back through `savedState`. The remaining tests cover in-book
 * search and quoting, fetching a bookmark's text from the server, and opening an entry through
 * `ReaderModule` directly.
 */
package com.brinotix.lotcscholar.scribe

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.modules.reader.ReaderModule
import com.brinotix.lotcscholar.modules.reader.ReaderScreen
import com.brinotix.lotcscholar.services.ReadableEntry
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder
import standin.BackendServer
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The Reader on a history file made for the run (config/lotcscholar_reader.json): one 50-line entry by Maren Holt,
 * who has three books in the shipped archive index, and a bookmark of an archive book that has no cached text.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ReaderTest {
    companion object {
        /**
         * Set in start before any test runs and stopped in stop after all of them.
         */
        private lateinit var server: BackendServer

        @BeforeAll @JvmStatic
        fun start() {
            val dir = Files.createTempDirectory("lotcscholar-reader")
            // Only entries 12 and 45 mention a comet, and they fall on different pages. A search
            // for "comet" therefore finds two matches, one on page 1 and one on page 2.
            val lines = (1..50).map { i -> if (i == 12 || i == 45) "Entry $i: a comet crossed the harbour." else "Entry $i: the keeper trimmed the wick." }
            val history = JsonObject().apply {
                add("history", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("id", "arc-1"); addProperty("title", "The Keeper's Notes"); addProperty("author", "Maren Holt")
                        addProperty("world", "Arcas"); addProperty("source", "archive"); addProperty("content", lines.joinToString("\n"))
                        // With lastPage 0 the Reader opens on the first page. The first test
                        // expects the value 1 after one page forward.
                        addProperty("lastReadAt", 0); addProperty("lastPage", 0)
                    })
                })
                // The bookmark has no content, so opening it must fetch the text. The books file
                // served below holds the same id, b1, and the same title.
                add("bookmarks", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("id", "b1"); addProperty("title", "The River Ledger"); addProperty("author", "Maren Holt")
                        addProperty("world", "Almaris"); addProperty("source", "archive"); addProperty("savedAt", 0)
                    })
                })
            }
            Files.createDirectories(dir.resolve("config"))
            Files.writeString(dir.resolve("config/lotcscholar_reader.json"), history.toString())
            // The history file is written before `TestHost.start(dir)`, so the host starts with it
            // already in the config folder.
            TestHost.start(dir)

            val books = Files.createTempFile("books", ".json")
            Files.writeString(books, """[{"id":"b1","world":"Almaris","title":"The River Ledger","author":"Maren Holt",
                "content":"Nine barges carried grain.","submittedBy":"m@h"}]""")
            // `server.url` gives the address the started server answers on. It replaces the
            // archive API URL in the live config that every test in this class uses.
            server = BackendServer.start(BackendServer.Options().apply { port = 0; booksFile = books })
            LotcScholarClient.context!!.config.current.archive.apiUrl = server.url("/Lore/api.php")
        }

        @AfterAll @JvmStatic
        fun stop() { server.stop() }
    }

    private fun savedState(): JsonObject =
        JsonParser.parseString(Files.readString(TestHost.runDir.resolve("config/lotcscholar_reader.json"))).asJsonObject

    /** F10 → the Reader page of the hub → Open. */
    private fun openReader(): List<String> {
        TestHost.client.method_1507(null)
        TestHost.key(299) // F10
        TestHost.tick()
        TestHost.clickText("Reader")
        TestHost.clickText("Open")
        assertTrue(TestHost.client.field_1755 is ReaderScreen)
        return TestHost.render()
    }

    @Test @Order(1)
    fun `the Reader opens on the last read entry, pages forward, bookmarks it and lists the index's books by its author`() {
        val first = openReader()
        // The header pairs the author with the world taken from the history entry.
        assertNotNull(TestHost.find(first, "by Maren Holt | Arcas"), first.joinToString("\n"))
        assertNotNull(TestHost.find(first, "Page 1 of 2"))
        assertNotNull(TestHost.find(first, "Entry 1:"))
        assertNull(TestHost.find(first, "Entry 40:"))
        // These titles are Maren Holt's books in the index. The books of other authors must not be
        // listed.
        for (title in listOf("The River Ledger", "On the Salt Roads", "The Lantern Keepers")) assertNotNull(TestHost.find(first, title), title)
        assertNull(TestHost.find(first, "Hearth Songs of the North")) // Edda Vane's
        assertNull(TestHost.find(first, "A Stone Almanac")) // Tobin Marsh's

        TestHost.key(262) // Right arrow
        val second = TestHost.render()
        assertNotNull(TestHost.find(second, "Page 2 of 2"))
        assertNotNull(TestHost.find(second, "Entry 40:"))
        // lastPage counts from zero: after one Right arrow on a two-page entry the file holds 1.
        assertEquals(1, savedState()["history"].asJsonArray[0].asJsonObject["lastPage"].asInt)

        // This is the fixed position of the bookmark mark. The saved bookmark is the open entry,
        // arc-1, placed first in the bookmarks array.
        TestHost.click(943, 38) // the bookmark mark, top right of the page
        assertNotNull(TestHost.find(TestHost.render(), "Bookmarked."))
        assertEquals("arc-1", savedState()["bookmarks"].asJsonArray[0].asJsonObject["id"].asString)
    }

    @Test
    fun `in-book search jumps between matching pages and Quote Page copies the page with title and author`() {
        openReader()
        // Clicking the history row reopens the entry, and SRC switches the left panel to search.
        TestHost.clickText("The Keeper's Notes") // its history row
        TestHost.clickText("SRC")
        TestHost.click(20, 517) // the search field at the foot of the left panel
        TestHost.type("comet")
        TestHost.key(257) // Enter
        val found = TestHost.render()
        assertNotNull(TestHost.find(found, "2 matches"), found.joinToString("\n"))
        assertNotNull(TestHost.find(found, "Page 1 of 2"))
        // The search lands on the page of the first match. The next-match control then moves to
        // page 2, where Entry 45 is.
        TestHost.click(45, 100) // next match
        assertNotNull(TestHost.find(TestHost.render(), "Page 2 of 2"))

        TestHost.clickText("Quote Page")
        val quote = TestHost.client.field_1774.method_1460()
        assertTrue(quote.startsWith("\"Entry 38: the keeper trimmed the wick. Entry 39:"), quote)
        assertTrue(quote.endsWith("\" - The Keeper's Notes (Maren Holt)"), quote)
        // `substringBeforeLast` keeps the opening quote plus the page text. Subtracting 1 for the
        // quote leaves exactly 200 characters of page text.
        assertEquals(200, quote.substringBeforeLast("\" - ").length - 1)
    }

    @Test
    fun `a bookmark with no cached text is fetched from the archive by its title`() {
        openReader()
        TestHost.clickText("BMK")
        TestHost.clickText("The River Ledger") // its bookmark row
        // The archive answers on another thread. The loop ticks and renders up to 200 times, 20 ms
        // apart, and returns as soon as the fetched text is drawn. The error after it runs only if
        // the text never appears.
        repeat(200) {
            TestHost.tick()
            if (TestHost.find(TestHost.render(), "Nine barges carried grain.") != null) return
            Thread.sleep(20)
        }
        error("the archive text never showed:\n${TestHost.render().joinToString("\n")}")
    }

    @Test
    fun `ReaderModule openEntry shows the given entry and records it first in the history`() {
        val entry = ReadableEntry("arc-9", "The Lantern Keepers", "Maren Holt", "Arcas", "Every harbour kept a lantern.")
        (ModuleManager.byId("reader") as ReaderModule).openEntry(null, entry)
        assertTrue(TestHost.client.field_1755 is ReaderScreen)
        assertNotNull(TestHost.find(TestHost.render(), "Every harbour kept a lantern."))
        assertEquals("arc-9", savedState()["history"].asJsonArray[0].asJsonObject["id"].asString)
    }
}

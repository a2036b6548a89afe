/*
 * Starts one host and a `BackendServer` whose books file holds two books in different worlds, then
 * points the archive API URL at that server. The first test goes through the Scribe screen: it
 * searches with CITE and inserts the chosen book into the typed line. Replies arrive on another
 * thread, so `awaitDrawn` ticks and renders until the text shows. The second test calls
 * `fetchBooks` directly through `fetch`, which blocks on a `CompletableFuture` until one of the
 * callbacks completes it.
 */
package com.brinotix.lotcscholar.scribe

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.modules.scribe.ScribeScreen
import com.brinotix.lotcscholar.services.ArchiveBook
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import standin.BackendServer
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** CITE in the Scribe screen and the archive search under it, against the stand-in archive holding two books. */
class ScribeCiteTest {
    companion object {
        private lateinit var server: BackendServer

        @BeforeAll @JvmStatic
        fun start() {
            TestHost.start()
            val books = Files.createTempFile("books", ".json")
            Files.writeString(books, """[
              {"id":"b1","world":"Almaris","title":"The River Ledger","author":"Maren Holt","content":"Nine barges carried grain.","submittedBy":"m@h"},
              {"id":"b2","world":"Arcas","title":"A Stone Almanac","author":"Tobin Marsh","content":"The quarries are numbered.","submittedBy":"t@m"}
            ]""")
            server = BackendServer.start(BackendServer.Options().apply { port = 0; booksFile = books })
            LotcScholarClient.context!!.config.current.archive.apiUrl = server.url("/Lore/api.php")
        }

        @AfterAll @JvmStatic
        fun stop() { server.stop() }
    }

    /** Ticks until [text] is drawn (the archive answers on another thread). */
    private fun awaitDrawn(text: String): List<String> {
        // Up to 200 tries, 20 ms apart, give a reply at least four seconds. The frame that first
        // shows the text is returned for further checks.
        repeat(200) {
            TestHost.tick()
            val drawn = TestHost.render()
            if (TestHost.find(drawn, text) != null) return drawn
            Thread.sleep(20)
        }
        error("'$text' was never drawn:\n${TestHost.render().joinToString("\n")}")
    }

    @Test
    fun `CITE finds a book by a word of its title and inserts "Title" (Author) into the line`() {
        TestHost.key(299) // F10
        TestHost.tick()
        TestHost.clickText("Scribe")
        TestHost.clickText("Open")
        assertTrue(TestHost.client.field_1755 is ScribeScreen)
        TestHost.clickText("+ New Draft")
        TestHost.click(300, 80)
        TestHost.type("As written in")

        TestHost.clickText("CITE")
        // This is the fixed position of the search field. The lower-case "ledger" must still match
        // "Ledger" in the title, and must leave out the other book.
        TestHost.click(200, 475) // the search field under the toolbar
        TestHost.type("ledger")
        TestHost.key(257) // Enter
        val found = awaitDrawn("The River Ledger - Maren Holt")
        assertEquals(null, TestHost.find(found, "A Stone Almanac"))

        TestHost.clickText("The River Ledger - Maren Holt")
        TestHost.clickText("Insert")
        val drawn = TestHost.render()
        // The citation goes after the text already typed, with one space between the two.
        assertNotNull(TestHost.find(drawn, "As written in \"The River Ledger\" (Maren Holt)"), drawn.joinToString("\n"))
    }

    /** fetchBooks' answer as onSuccess's books and total, or onError's message. */
    private fun fetch(query: String, world: String = "", limit: Int = 20, offset: Int = 0): Any {
        // Either callback completes the future: a `Pair` of books and total on success, or the
        // error message on failure. Callers cast the result to what they expect. `get` waits at
        // most 10 seconds and throws a `TimeoutException` after that.
        val result = CompletableFuture<Any>()
        LotcScholarClient.context!!.archive.fetchBooks(query, world, limit, offset,
            onSuccess = { books, total -> result.complete(books to total) }, onError = { result.complete(it) })
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test @Suppress("UNCHECKED_CAST")
    fun `the archive search filters by world, pages with the total, and reports an error reply and a dead server`() {
        // With limit 1 and offset 1 only the second book comes back, but total still counts both
        // matches.
        val (books, total) = fetch("", limit = 1, offset = 1) as Pair<List<ArchiveBook>, Int>
        assertEquals(listOf("A Stone Almanac"), books.map { it.title })
        assertEquals(2, total)
        // Filtering on the world "Arcas" keeps only Tobin Marsh's book.
        val inArcas = (fetch("", world = "Arcas") as Pair<List<ArchiveBook>, Int>).first
        assertEquals(listOf("Tobin Marsh"), inArcas.map { it.author })

        // A limit of 0 is refused, and the message arrives through onError with the "API: "
        // prefix.
        assertEquals("API: limit must be at least 1 and offset at least 0.", fetch("x", limit = 0))

        val cfg = LotcScholarClient.context!!.config.current.archive
        val live = cfg.apiUrl
        // Nothing answers on port 1 of the loopback address here, so onError gets the no-response
        // message. The finally block restores the URL so later tests still reach the server.
        cfg.apiUrl = "http://127.0.0.1:1/Lore/api.php"
        try {
            assertEquals("No response from server. Check API URL in Settings.", fetch("ledger"))
        } finally {
            cfg.apiUrl = live
        }
    }
}

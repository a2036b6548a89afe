/*
 * Tests the Scribe draft editor, reached through the hub, and the draft service behind it, with
 * one host started before all tests. Screen tests open a fresh draft with `newDraft` and type
 * through `typeLines` at fixed editor coordinates. Persistence is checked by building a new
 * `ScribeDraftService` and calling `load`, which reads the drafts file as the next start would.
 * The page-split test calls `splitIntoPages` directly. The To B&Q test inspects the one packet
 * recorded for the joined player.
 */
package com.brinotix.lotcscholar.scribe

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.modules.scribe.ScribeScreen
import com.brinotix.lotcscholar.services.ScribeDraftService
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_1268
import net.minecraft.class_2820
import org.junit.jupiter.api.BeforeAll
import standin.Host
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Scribe screen opened from the hub: drafts kept across a restart, Delete, To B&Q and the page split. */
class ScribeScreenTest {
    companion object {
        @BeforeAll @JvmStatic
        fun start() { TestHost.start() }
    }

    /**
     * The getter reads the context again on every access, so it always reaches the service of the
     * running host.
     */
    private val drafts get() = LotcScholarClient.context!!.scribeDrafts

    /** F10 → the Scribe page of the hub → Open → "+ New Draft". */
    private fun newDraft() {
        TestHost.client.method_1507(null)
        TestHost.key(299) // F10
        TestHost.tick()
        TestHost.clickText("Scribe")
        TestHost.clickText("Open")
        assertTrue(TestHost.client.field_1755 is ScribeScreen)
        TestHost.clickText("+ New Draft")
    }

    /** Types [lines] into the editor, Enter between them. */
    private fun typeLines(vararg lines: String) {
        // Each argument becomes its own line, and the saved content joins those lines with "\n".
        TestHost.click(300, 80) // the first editor line
        lines.forEachIndexed { i, line ->
            if (i > 0) TestHost.key(257) // Enter
            TestHost.type(line)
        }
    }

    @Test
    fun `a new draft's typed title, author and lines survive Save and a restart`() {
        newDraft()
        TestHost.click(300, 40) // title field
        // A new draft's title starts as "Untitled", so it is selected first and then typed over.
        TestHost.key(65, 2) // Ctrl+A over "Untitled"
        TestHost.type("The Salt Roads")
        TestHost.click(300, 57) // author field
        TestHost.type("Maren Holt")
        typeLines("White cairns mark the road.", "Walk toward the wind.")
        TestHost.key(83, 2) // Ctrl+S
        assertNotNull(TestHost.find(TestHost.render(), "Saved \"The Salt Roads\""))

        // A fresh service calling `load` sees only what Ctrl+S wrote to disk, not the drafts the
        // screen holds in memory.
        val restarted = ScribeDraftService().apply { load() } // what the next start reads
        val saved = restarted.drafts.single { it.title == "The Salt Roads" }
        assertEquals("Maren Holt", saved.author)
        assertEquals("White cairns mark the road.\nWalk toward the wind.", saved.content)
    }

    @Test
    fun `lines typed into a draft are still there after opening another draft and coming back`() {
        newDraft()
        TestHost.click(300, 40)
        TestHost.key(65, 2)
        TestHost.type("Unsaved Ledger")
        typeLines("Tallies of the spring barges.")
        // Creating another draft switches away without a save. The typed line must still be there
        // when the first draft is reopened by its title.
        TestHost.clickText("+ New Draft")
        TestHost.clickExact("Unsaved Ledger")
        assertNotNull(TestHost.find(TestHost.render(), "Tallies of the spring barges."))
    }

    @Test
    fun `Delete removes the open draft from the list and the file`() {
        newDraft()
        TestHost.click(300, 40)
        TestHost.key(65, 2)
        TestHost.type("Doomed Draft")
        TestHost.clickText("Save")
        assertNotNull(TestHost.find(TestHost.render(), "Doomed Draft"))

        TestHost.clickText("Delete")
        val drawn = TestHost.render()
        assertNotNull(TestHost.find(drawn, "Draft deleted."))
        assertNull(TestHost.find(drawn, "Doomed Draft"), drawn.joinToString("\n"))
        // The deletion is checked on disk too, through a freshly loaded service.
        assertTrue(ScribeDraftService().apply { load() }.drafts.none { it.title == "Doomed Draft" })
    }

    @Test
    fun `To B&Q writes the draft's pages into the held Book and Quill and says so without one`() {
        newDraft()
        typeLines("No book yet.")
        // Before joining a world there is no player, so To B&Q only reports that. After joining
        // with empty hands it reports the missing book and sends no packet.
        TestHost.clickText("To B&Q")
        assertNotNull(TestHost.find(TestHost.render(), "Join a world before writing to a book."))

        val player = Host.join("localhost")
        TestHost.clickText("To B&Q")
        assertNotNull(TestHost.find(TestHost.render(), "Hold a Book & Quill in your main hand or off-hand."))
        assertTrue(player.field_3944.standinPackets.isEmpty())

        // After the item is given, the next To B&Q succeeds, so this item counts as the Book &
        // Quill the message asks for.
        player.method_6122(class_1268.field_5808, class_1799(class_1802.field_8674))
        val long = "A sentence of the long chronicle goes here. ".repeat(8).trim() // 351 characters
        // The text continues the same editor line after "No book yet." with no separator. That is
        // why the expected pages are split from the two strings joined directly.
        typeLines(long)
        TestHost.clickText("To B&Q")
        assertNotNull(TestHost.find(TestHost.render(), "Current entry written to Book & Quill (2 pages)."))
        val sent = player.field_3944.standinPackets.single() as class_2820
        // The packet's pages must equal the service's own split of the whole text. That text is 12
        // + 351 = 363 characters, which makes two pages.
        assertEquals(drafts.splitIntoPages("No book yet.$long"), sent.pages())
        assertEquals(2, sent.pages().size)
    }

    @Test
    fun `pages split at a paragraph, else a sentence, else a space, else hard at 250`() {
        // 100 x's, a blank line and 200 y's make 302 characters, more than 250. The split falls at
        // the paragraph break, and the break itself is dropped.
        val para = "x".repeat(100) + "\n\n" + "y".repeat(200)
        assertEquals(listOf("x".repeat(100), "y".repeat(200)), drafts.splitIntoPages(para))
        // This is 303 characters with no paragraph break. The page ends after the period, which
        // stays on the first page, and the space after it is dropped.
        val sentence = "a".repeat(150) + ". " + "b".repeat(150)
        assertEquals(listOf("a".repeat(150) + ".", "b".repeat(150)), drafts.splitIntoPages(sentence))
        // A paragraph break in the first quarter is too early: the last space wins.
        val early = "c".repeat(30) + "\n\n" + "d ".repeat(120)
        assertTrue(drafts.splitIntoPages(early).first().length > 62)
        // With no break at all the text is cut hard: 300 e's give pages of 250 and 50.
        assertEquals(listOf("e".repeat(250), "e".repeat(50)), drafts.splitIntoPages("e".repeat(300)))
        // Text that is only whitespace still yields one empty page rather than none.
        assertEquals(listOf(""), drafts.splitIntoPages("   "))
    }

    @Test
    fun `a drafts file that cannot be read is kept as a backup before the next save replaces it`() {
        // The drafts file sits directly in the Fabric config directory. Here it is given truncated
        // JSON.
        val file = FabricLoader.getInstance().configDir.resolve("lotcscholar_drafts.json")
        Files.writeString(file, "[{\"id\": \"cut short")
        // `create` triggers the save that would replace the unreadable file, so the backup has to
        // exist once it returns.
        ScribeDraftService().apply { load() }.create() // a start that reads it, then a new draft
        assertEquals("[{\"id\": \"cut short", Files.readString(file.resolveSibling("lotcscholar_drafts.json.bak")))
    }
}

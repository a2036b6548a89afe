/*
 * Writes three files into `.config/stendhal/books` under the run directory, then opens the Scribe
 * screen's Import tab. It checks which files are listed and what importing each one does to the
 * draft service.
 */
package com.brinotix.lotcscholar.scribe

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.modules.scribe.ScribeScreen
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Scribe screen's Import tab over the Stendhal books folder in the game directory. */
class StendhalImportTest {
    @Test
    fun `Import lists the Stendhal txt and book files and makes a draft of one, but none of an empty file`() {
        TestHost.start()
        // Only `.txt` and `.book` files are expected in the list. `notes.md` is there to show that
        // other extensions are left out.
        val dir = Files.createDirectories(TestHost.runDir.resolve(".config/stendhal/books"))
        Files.writeString(dir.resolve("Harbour Song.txt"), "The lanterns burn low.\nThe keepers sleep.")
        // Content of only whitespace counts as empty. Importing it reports "File empty." and
        // creates no draft.
        Files.writeString(dir.resolve("Blank Page.book"), "  \n")
        Files.writeString(dir.resolve("notes.md"), "not a book")
        val drafts = LotcScholarClient.context!!.scribeDrafts

        TestHost.key(299) // F10
        TestHost.tick()
        TestHost.clickText("Scribe")
        TestHost.clickText("Open")
        assertTrue(TestHost.client.field_1755 is ScribeScreen)
        TestHost.clickText("Import")
        val listed = TestHost.render()
        assertNotNull(TestHost.find(listed, "Blank Page"))
        assertNull(TestHost.find(listed, "notes"), listed.joinToString("\n"))

        TestHost.clickText("Harbour Song")
        val imported = TestHost.render()
        assertNotNull(TestHost.find(imported, "Imported \"Harbour Song\" from Stendhal."))
        assertNotNull(TestHost.find(imported, "The keepers sleep."))
        assertEquals("The lanterns burn low.\nThe keepers sleep.", drafts.drafts.single { it.title == "Harbour Song" }.content)

        TestHost.clickText("Blank Page")
        assertNotNull(TestHost.find(TestHost.render(), "File empty."))
        // The one remaining draft is the Harbour Song import, so the empty file added nothing.
        // This count holds only if the service had no drafts when the test began.
        assertEquals(1, drafts.drafts.size)
    }
}

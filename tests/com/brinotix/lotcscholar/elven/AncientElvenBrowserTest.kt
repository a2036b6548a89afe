/*
 * Opens the Ancient Elven browser with the Delete key and checks each tab, the shared search and
 * the composer line against entries of the shipped dataset. The companion's init starts the host
 * once, when the class is first used. Every test therefore calls openBrowser, which first closes
 * any open screen and asserts that the browser opened. search only clicks and types, with no
 * clearing step. The Copy test reopens the browser to show that the composed text outlives
 * closing.
 */
package com.brinotix.lotcscholar.elven

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.modules.ancientelven.AncientElvenBrowserScreen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Ancient Elven browser (Delete) on the shipped dataset: its tabs, search and composer. */
class AncientElvenBrowserTest {
    private companion object {
        init {
            TestHost.start()
        }
    }

    /** Closes whatever is open, presses Delete and returns the first frame of the browser. */
    private fun openBrowser(): List<String> {
        TestHost.client.method_1507(null)
        TestHost.key(261) // Delete
        TestHost.tick()
        assertTrue(TestHost.client.field_1755 is AncientElvenBrowserScreen, "Delete did not open the browser")
        return TestHost.render()
    }

    private fun search(text: String) {
        TestHost.click(100, 18) // the search field across the top
        TestHost.type(text)
    }

    private fun tab(label: String): List<String> {
        TestHost.clickText(label)
        return TestHost.render()
    }

    /**
     * True when any drawn line holds the text.
     */
    private fun drawn(lines: List<String>, text: String) = TestHost.find(lines, text) != null

    @Test
    fun `Delete opens the browser, every tab lists its entries and a search narrows the dictionary`() {
        val dictionary = openBrowser()
        assertTrue(listOf("sylae", "vaenor", "ilthavaen", "Definition: hello").all { drawn(dictionary, it) }, dictionary.joinToString("\n"))
        assertTrue(drawn(tab("Word Roots"), "-> vaenorae"))
        assertTrue(drawn(tab("Numbers & Units"), "1 = ena"))
        assertTrue(drawn(tab("Grammar & Affixes"), "-avaen"))
        assertTrue(drawn(tab("Phrases & Oaths"), "Ilth ena vaenor."))

        tab("Dictionary")
        search("friend")
        val found = TestHost.render()
        // Searching for friend keeps the vaenor entry, shown with its plural form, and drops
        // sylae, whose definition is hello.
        assertTrue(drawn(found, "Definition: friend") && drawn(found, "- vaenor -> vaenorae [plural] -ae"), found.joinToString("\n"))
        assertNull(TestHost.find(found, "sylae"))
    }

    @Test
    fun `the search filters every tab by its own fields`() {
        openBrowser()
        search("ilth")
        val dictionary = TestHost.render()
        // The same ilth search applies in every tab, and each tab matches its own fields: a root's
        // derived word, an affix's meaning and a phrase's text. Numbers & Units has no match, so
        // it shows no selection.
        assertTrue(drawn(dictionary, "ilthavaen") && !drawn(dictionary, "sylae"), dictionary.joinToString("\n"))
        val roots = tab("Word Roots")
        assertTrue(drawn(roots, "-> ilthavaen") && !drawn(roots, "-> vaenorae"), roots.joinToString("\n"))
        val grammar = tab("Grammar & Affixes")
        assertTrue(drawn(grammar, "Meaning: of light") && !drawn(grammar, "plural"), grammar.joinToString("\n"))
        val phrases = tab("Phrases & Oaths")
        assertTrue(drawn(phrases, "Ilth ena vaenor.") && !drawn(phrases, "Sylae, vaenor."), phrases.joinToString("\n"))
        assertTrue(drawn(tab("Numbers & Units"), "No number or unit selected."))
    }

    @Test
    fun `Add Selection joins words into the composer, Copy puts them in the clipboard and the draft is kept`() {
        openBrowser()
        TestHost.clickText("vaenor")
        // Each Add Selection appends the selected entry to the composer, joined by a space, even
        // across tabs.
        TestHost.clickText("[Add Selection]")
        tab("Numbers & Units")
        TestHost.clickText("2 = dua")
        TestHost.clickText("[Add Selection]")
        TestHost.clickText("[Copy]")
        assertEquals("vaenor dua", TestHost.client.field_1774.method_1460())

        val reopened = openBrowser()
        assertNotNull(TestHost.find(reopened, "vaenor dua"), "the draft was not kept:\n" + reopened.joinToString("\n"))
    }
}

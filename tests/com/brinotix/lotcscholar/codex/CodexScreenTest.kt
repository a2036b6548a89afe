/*
 * Opens the codex screen from the hub with openFromHub, then drives it through TestHost with
 * clicks, key codes and typing, and reads back each rendered frame as lines of the form "x,y:
 * text". listed keeps only the lines whose position falls in the list panel and strips the
 * position, so the assertions compare bare row labels. search empties the field before typing, so
 * text from one step does not carry into the next. The companion starts the host once for the
 * whole class, so each test reopens the screen instead of relying on a fresh host.
 */
package com.brinotix.lotcscholar.codex

import com.brinotix.lotcscholar.TestHost
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The codex screen ("Material Alphabet") opened from the hub: search, sub-tabs, details. */
class CodexScreenTest {
    companion object {
        @BeforeAll @JvmStatic
        fun start() { TestHost.start() }
    }

    /** Closes any screen, then F10 → the module's hub page → Open. */
    private fun openFromHub(module: String): List<String> {
        // Starting from no open screen gives every test the same path into the hub, whatever an
        // earlier test left open.
        TestHost.client.method_1507(null)
        TestHost.key(299) // F10
        TestHost.tick()
        TestHost.clickText(module)
        TestHost.clickText("Open")
        return TestHost.render()
    }

    /** The texts drawn in the list panel (left 40%, between the sub-tabs and the buttons). */
    private fun listed(drawn: List<String>): List<String> = drawn.filter { line ->
        val (x, y) = line.substringBefore(":").trim().split(",").map { it.toInt() }
        x < 395 && y in 82..505
    }.map { it.substringAfter(": ") }

    private fun search(text: String) {
        // The click focuses the search field so the keys that follow reach it, and Ctrl+A then
        // Backspace empties it, so search("") only clears.
        TestHost.click(100, 18)
        TestHost.key(65, 2) // Ctrl+A
        TestHost.key(259) // Backspace
        TestHost.type(text)
    }

    @Test
    fun `Reagents from the hub - a symbol name narrows the list, a selected reagent shows its symbols`() {
        val first = openFromHub("Reagents")
        assertTrue("Aqua Nymph" in listed(first), first.joinToString("\n"))

        search("Rigidity")
        val narrowed = listed(TestHost.render())
        // Rows equal to "N" are dropped before comparing; the remaining four must be exactly these
        // reagents, in list order.
        assertEquals(listOf("Amberiddle", "Blisterthorn", "Blood Lotus", "Dwarfhorn"), narrowed.filter { it != "N" })

        TestHost.clickText("Blisterthorn")
        val detail = TestHost.render()
        assertNotNull(TestHost.find(detail, "Item: Beetroot"), detail.joinToString("\n"))
        // A detail row holds a symbol pair and its count on one line, for example Aether, Rigidity
        // and ×2.
        assertNotNull(TestHost.find(detail, "Aether  Rigidity  ×2"))
        assertNotNull(TestHost.find(detail, "Aether  Purity  ×2"))
    }

    @Test
    fun `each tab's sub-tab and search narrow its own list`() {
        openFromHub("Reagents")
        TestHost.clickText("Fire")
        var rows = listed(TestHost.render())
        assertTrue("Drake's Tail" in rows && "Amberiddle" !in rows, rows.toString())

        // The Fire sub-tab chosen under Reagents must not affect Recipes, which is narrowed by its
        // own Medical sub-tab and search text.
        TestHost.clickText("Recipes")
        TestHost.clickText("Medical")
        search("drowsiness") // in the descriptions of Tum Somnun and Lumine Mentis
        rows = listed(TestHost.render())
        assertTrue("Tum Somnun" in rows && "Lumine Mentis" in rows && "Bone-Setter" !in rows, rows.toString())

        // The field is cleared before each tab switch, so every list is narrowed only by the text
        // typed for it.
        search("")
        TestHost.clickText("Runes")
        TestHost.clickText("Force")
        search("bind")
        rows = listed(TestHost.render())
        assertTrue("Binding" in rows && "Power" !in rows, rows.toString())

        search("")
        TestHost.clickText("Rituals")
        TestHost.clickText("Bloodbending")
        search("tear")
        rows = listed(TestHost.render())
        assertTrue("Tearing" in rows && "Hemorrhaging" !in rows, rows.toString())
    }

    @Test
    fun `the wheel stops at the last page of the list and of the detail`() {
        openFromHub("Reagents")
        // Each side gets one -1000 step at its own position, x=100 for the list and x=600 for the
        // detail, far more than either holds; the asserts check that both still draw content
        // instead of scrolling to blank.
        TestHost.client.field_1729.method_1600(0L, 100.0, 200.0)
        TestHost.client.field_1729.method_1598(0L, 0.0, -1000.0)
        TestHost.client.field_1729.method_1600(0L, 600.0, 200.0)
        TestHost.client.field_1729.method_1598(0L, 0.0, -1000.0)
        val drawn = TestHost.render()
        assertTrue(listed(drawn).isNotEmpty(), drawn.joinToString("\n"))
        assertNotNull(TestHost.find(drawn, "Item: "), drawn.joinToString("\n"))
    }

    @Test
    fun `a recipe's suggested reagents put noded reagents first, then the higher count`() {
        // The positions are stripped here, so indexOf can match a whole row text.
        val drawn = openFromHub("Recipes").map { it.substringAfter(": ") }
        // Flash Powder (first Combative recipe) needs Light: Gelunite (noded, 1), Nightglow (noded, 3),
        // Ectoplasm and Eye of Newt (not noded, 3 each).
        val at = drawn.indexOf("Mundane Light ×2:")
        assertTrue(at >= 0, drawn.joinToString("\n"))
        // The three rows after the header must be the noded reagents ordered by count (3 before
        // 1), then the first non-noded one; everything from " [" on is cut off before comparing.
        assertEquals(
            listOf("Nightglow ×3", "Gelunite ×1", "Ectoplasm ×3"),
            drawn.subList(at + 1, at + 4).map { it.trim().substringBefore(" [") },
        )
        assertTrue(drawn[at + 1].endsWith(" Noded") && drawn[at + 2].endsWith(" Noded") && !drawn[at + 3].endsWith(" Noded"))
    }

    @Test
    fun `the Rituals tab shows a rite's detail`() {
        openFromHub("Rituals")
        // Clicking Invent selects that rite, so its detail is drawn.
        TestHost.clickText("Invent")
        val drawn = TestHost.render()
        for (text in listOf(
            "Tier: Lesser  ·  Genus: 2u min, 6u recommended",
            "Max Symbols: 4  ·  Cooldown: 2 OOC weeks",
            "Required Runes: Any Elemental (inverted at core)",
            "Blaspheme:",
            "  Mishap: 13–17",
        )) assertNotNull(TestHost.find(drawn, text), "'$text' not drawn:\n${drawn.joinToString("\n")}")
    }
}

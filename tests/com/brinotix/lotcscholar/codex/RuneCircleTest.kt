package com.brinotix.lotcscholar.codex

import com.brinotix.lotcscholar.TestHost
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The rune circle: one draft shared by the codex screen, the Runes window and the HUD circle. */
class RuneCircleTest {
    private fun textures(drawn: List<String>, file: String) = drawn.count { it.endsWith("<lotcscholar:textures/codex/runes/$file.png>") }

    /** The Runes window's rows marked as in the circle. */
    private fun marked(drawn: List<String>) = drawn.count { it.substringAfter(": ") == "* Primary" }

    @Test
    fun `runes added in the screen show on the HUD, and the window's undo and clear change the same circle`() {
        TestHost.start()
        TestHost.key(299) // F10
        TestHost.tick()
        TestHost.clickText("Runes")
        TestHost.clickText("Open")
        // Primary Matter: Water (selected first), Earth, Air.
        TestHost.clickText("Add")
        TestHost.clickText("Earth")
        TestHost.clickText("Add")
        TestHost.clickText("Air")
        TestHost.clickText("Add")
        TestHost.clickText("Delete") // takes the last one (Air) off again
        assertNotNull(TestHost.find(TestHost.render(), "Water, Earth"))

        TestHost.key(256) // Esc: back to the hub
        TestHost.key(256) // Esc: closed
        var hud = TestHost.render()
        assertEquals(listOf(1, 1, 0), listOf("water", "earth", "air").map { textures(hud, it) }, hud.joinToString("\n"))

        TestHost.key(346) // Right Alt: interaction mode
        TestHost.tick()
        TestHost.clickText("ᚱ") // the Runes window, Water selected
        assertEquals(2, marked(TestHost.render()))
        TestHost.clickText("⊡ Copy Circle")
        assertEquals("Water, Earth", TestHost.client.field_1774.method_1460())
        TestHost.clickText("<- Undo")
        hud = TestHost.render()
        assertEquals(0, textures(hud, "earth"), hud.joinToString("\n"))
        assertEquals(1, marked(hud))
        TestHost.clickText("⊡ Copy Circle")
        assertEquals("Water", TestHost.client.field_1774.method_1460())

        TestHost.clickText("X Clear")
        hud = TestHost.render()
        assertNull(TestHost.find(hud, "Copy Circle"))
        assertEquals(1, textures(hud, "water"), "only the window's own detail icon is left:\n${hud.joinToString("\n")}")
        assertEquals(0, marked(hud))
        TestHost.clickText("+ Add")
        assertEquals(1, marked(TestHost.render()))
    }
}

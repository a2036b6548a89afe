/*
 * Checks that the composer screen and the dock's composer window edit one shared draft. Text typed
 * after F4 survives Escape and shows up in the window, and an edit made in the window appears in
 * the screen after Open.
 */
package com.brinotix.lotcscholar.composer

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.modules.nativecomposer.NativeComposerScreen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** One draft for the composer screen and the composer window. */
class ComposerDraftTest {
    @Test
    fun `the draft typed in the screen is in the dock's composer window, and the window's Open shows its edit in the screen`() {
        TestHost.start()
        TestHost.key(293) // F4
        TestHost.tick()
        TestHost.clickText("Enter your message here...")
        TestHost.type("*waves*")
        TestHost.key(256) // Escape
        assertEquals(null, TestHost.client.field_1755)

        TestHost.key(346) // Right Alt: interaction mode
        TestHost.tick()
        TestHost.clickText("\u2709") // the composer's dock icon
        val window = TestHost.render()
        assertNotNull(TestHost.find(window, "NativeComposer"), window.joinToString("\n"))
        val draft = TestHost.find(window, "*waves*")!!
        // The draft's position is parsed from its "x,y:" prefix. The click at x+60, y+3 focuses
        // the window's field, and the typed text then follows *waves*, which is what the last
        // assertion expects.
        val (x, y) = draft.substringBefore(":").split(",").map { it.toInt() }
        TestHost.click(x + 60, y + 3)
        TestHost.type(" \"Hello.\"")

        TestHost.clickText("Open")
        assertTrue(TestHost.client.field_1755 is NativeComposerScreen)
        assertNotNull(TestHost.find(TestHost.render(), "*waves* \"Hello.\""))
    }
}

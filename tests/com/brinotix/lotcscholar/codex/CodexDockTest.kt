/*
 * Drives the codex dock through the test host: Right Alt enters interaction mode, then each icon
 * is clicked twice, and the rendered text lines are checked for the window's first list row after
 * the first click and for its absence after the second.
 */
package com.brinotix.lotcscholar.codex

import com.brinotix.lotcscholar.TestHost
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class CodexDockTest {
    @Test
    fun `in interaction mode the four codex dock icons open the four windows, each with its list`() {
        TestHost.start()
        TestHost.key(346) // Right Alt
        TestHost.tick()
        // The title in each triple is used only in failure messages; the third value is the row
        // expected in that window's list.
        for ((icon, title, firstRow) in listOf(
            Triple("✿", "Reagents", "Amberiddle"),
            Triple("✧", "Recipes", "Flash Powder"),
            Triple("ᚱ", "Runes", "Water"),
            Triple("✠", "Rituals", "Ensorcell Flesh"),
        )) {
            TestHost.clickText(icon)
            val drawn = TestHost.render()
            assertNotNull(TestHost.find(drawn, firstRow), "$title window has no list:\n${drawn.joinToString("\n")}")
            TestHost.clickText(icon) // closes it again
            assertNull(TestHost.find(TestHost.render(), firstRow), "$title window still drawn")
        }
    }
}

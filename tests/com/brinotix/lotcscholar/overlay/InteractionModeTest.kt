/*
 * Toggles interaction mode with Right Alt and reads the dock as the texts drawn at y 11. The dock
 * is empty before the press. After it, the dock shows one icon per registered window in registry
 * order, then Quick Channels, the drag handle and the collapse button. Hovering the Quick Channels
 * icon draws its label. A second press right away leaves "UI Mode" showing, while one after 200 ms
 * ends the mode.
 */
package com.brinotix.lotcscholar.overlay

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class InteractionModeTest {
    private val rightAlt = 346

    /** The texts drawn on the dock's row (its icons, the drag handle "::" and the collapse button "-"). */
    private fun dockRow(drawn: List<String>) = drawn.filter { it.substringBefore(":").endsWith(",11") }.map { it.substringAfter(": ") }

    @Test
    fun `Right Alt toggles interaction mode, whose dock holds every registered window and Quick Channels`() {
        TestHost.start()
        val ctx = LotcScholarClient.context!!
        assertEquals(emptyList(), dockRow(TestHost.render()))

        TestHost.key(rightAlt)
        TestHost.tick()
        val drawn = TestHost.render()
        assertEquals(ctx.windowRegistry.all().map { it.iconChar } + listOf("\u2195", "::", "-"), dockRow(drawn), drawn.joinToString("\n"))
        val quick = TestHost.find(drawn, "\u2195")!!.substringBefore(":").split(",").map { it.toInt() }
        // Only the cursor moves, with no click, so the label comes from hovering the icon.
        TestHost.client.field_1729.method_1600(0L, quick[0] + 3.0, quick[1] + 3.0)
        assertNotNull(TestHost.find(TestHost.render(), "Quick Channels"))

        // A second press within the debounce time is dropped; a later one leaves the mode.
        TestHost.key(rightAlt)
        TestHost.tick()
        assertNotNull(TestHost.find(TestHost.render(), "UI Mode"))
        Thread.sleep(200)
        TestHost.key(rightAlt)
        TestHost.tick()
        assertEquals(emptyList(), dockRow(TestHost.render()))
        assertNull(TestHost.find(TestHost.render(), "UI Mode"))
    }
}

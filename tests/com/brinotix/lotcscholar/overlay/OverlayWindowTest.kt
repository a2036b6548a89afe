package com.brinotix.lotcscholar.overlay

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.ui.overlay.WindowMode
import com.brinotix.lotcscholar.ui.screens.HubScreen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OverlayWindowTest {
    private fun at(line: String?) = line!!.substringBefore(":").split(",").map { it.toInt() }

    @Test
    fun `a dock icon opens a window, its title bar drags it with snap and its close button closes it`() {
        TestHost.start()
        val ctx = LotcScholarClient.context!!
        val window = ctx.windowRegistry.all().first()
        TestHost.key(346) // Right Alt
        TestHost.tick()
        TestHost.clickText(window.iconChar)
        val (titleX, titleY) = at(TestHost.find(TestHost.render(), window.title))

        // The title is drawn 5 px inside the window. Dropped 3 px from the left edge, the window snaps to it.
        TestHost.drag(titleX + 40, titleY + 2, 3 + 45, 200 + 7)
        Thread.sleep(300) // the snap's settle animation
        assertEquals(listOf(5, 205), at(TestHost.find(TestHost.render(), window.title)))

        TestHost.clickText("\u2715") // the close button
        assertNull(TestHost.find(TestHost.render(), window.title))
        assertEquals(WindowMode.Closed, ctx.windowManager.get(window.id)!!.mode)
    }

    @Test
    fun `keys typed or taken in a focused window do not reach the game's key bindings, F10 still does`() {
        TestHost.start()
        TestHost.key(346) // Right Alt
        TestHost.tick()
        TestHost.clickText("\u2709") // the composer window
        TestHost.clickText("Enter your message here...")
        TestHost.key(85) // U (the chat log's key), typing a "u"
        TestHost.key(261) // Delete (the Ancient Elven key), taken by the editor
        TestHost.tick()
        assertNull(TestHost.client.field_1755)
        TestHost.key(299) // F10
        TestHost.tick()
        assertTrue(TestHost.client.field_1755 is HubScreen)
    }

    @Test
    fun `a minimized window's pill dragged past the left edge keeps its restore button on screen`() {
        TestHost.start()
        val ctx = LotcScholarClient.context!!
        val window = ctx.windowRegistry.all().first()
        TestHost.key(346) // Right Alt
        TestHost.tick()
        TestHost.clickText(window.iconChar)
        TestHost.clickText("\u25bd") // the minimize button
        val (titleX, titleY) = at(TestHost.find(TestHost.render(), window.title))
        TestHost.drag(titleX + 3, titleY + 2, -400, titleY + 2)

        val (restoreX, _) = at(TestHost.find(TestHost.render(), "\u25b3"))
        assertTrue(restoreX >= 0, "the restore button is drawn at x $restoreX")
        TestHost.clickText("\u25b3")
        assertEquals(WindowMode.Open, ctx.windowManager.get(window.id)!!.mode)
    }
}

/*
 * Moves and pins the first registered window, then checks the entry written to
 * config/lotcscholar-windows.json. A fresh WindowManager that registers the window with
 * store.load() must bring back its place, its pin and its open mode. A corrupt file must load as
 * an empty map.
 */
package com.brinotix.lotcscholar.overlay

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.ui.overlay.WindowLayoutStore
import com.brinotix.lotcscholar.ui.overlay.WindowManager
import com.brinotix.lotcscholar.ui.overlay.WindowMode
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WindowLayoutTest {
    @Test
    fun `a moved and pinned window is saved and comes back where it was left`() {
        TestHost.start()
        val ctx = LotcScholarClient.context!!
        val window = ctx.windowRegistry.all().first()
        TestHost.key(346) // Right Alt
        TestHost.tick()
        TestHost.clickText(window.iconChar)
        val title = TestHost.find(TestHost.render(), window.title)!!
        val (titleX, titleY) = title.substringBefore(":").split(",").map { it.toInt() }
        // The title is drawn 5 px inside the window, so the grab point is 45,7 from the corner.
        // Dropping it at 345,157 puts the corner at 300,150.
        TestHost.drag(titleX + 40, titleY + 2, 300 + 45, 150 + 7) // the window's corner to 300,150
        TestHost.clickText("\u25cc") // the pin button

        val file = TestHost.runDir.resolve("config/lotcscholar-windows.json")
        val saved = Files.readString(file)
        // The \s* lets the fields match whatever spacing the file puts between them.
        assertTrue(Regex("\"id\": \"${window.id.value}\",\\s*\"x\": 300,\\s*\"y\": 150").containsMatchIn(saved), saved)

        // What the start-up does with the saved file.
        val store = WindowLayoutStore()
        val restart = WindowManager(store)
        restart.register(window, store.load())
        val ws = restart.get(window.id)!!
        assertEquals(listOf(300, 150, true), listOf(ws.x, ws.y, ws.flags.pinned))
        assertEquals(WindowMode.Open, ws.mode)

        // A corrupt file falls back to the defaults.
        Files.writeString(file, "{ not json")
        assertEquals(emptyMap(), store.load())
    }
}

/*
 * Opens the hub with F10 and checks the sidebar: each category with modules gets an uppercase
 * header, and every module title lies between its header and the next header. It then opens a
 * module screen from the first Open button and goes back to the hub with Escape.
 */
package com.brinotix.lotcscholar.hub

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.ui.screens.HubScreen
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class HubScreenTest {
    /**
     * Drawn lines read "x,y: text"; this returns the y.
     */
    private fun y(line: String) = line.substringBefore(":").substringAfter(",").toInt()

    @Test
    fun `F10 lists every module under its category and Open opens the module's screen`() {
        TestHost.start()
        TestHost.key(299) // F10
        TestHost.tick()
        // Only text drawn left of x 154 counts as sidebar text.
        val sidebar = TestHost.render().filter { it.substringBefore(",").toInt() < 154 }

        val headers = ModuleCategory.entries.filter { ModuleManager.inCategory(it).isNotEmpty() }
            .map { cat -> cat to y(assertNotNull(TestHost.find(sidebar, cat.label.uppercase()), "no ${cat.label} header")) }
        for ((i, pair) in headers.withIndex()) {
            val (cat, top) = pair
            // The last header has no header after it, so its modules may sit anywhere below it, up
            // to Int.MAX_VALUE.
            val bottom = headers.getOrNull(i + 1)?.second ?: Int.MAX_VALUE
            for (mod in ModuleManager.inCategory(cat)) {
                val line = TestHost.find(sidebar, mod.title)
                assertTrue(line != null && y(line) in top until bottom, "${mod.title} not under ${cat.label}:\n${sidebar.joinToString("\n")}")
            }
        }

        TestHost.clickText("Open") // the first module card's button
        val opened = TestHost.client.field_1755
        assertTrue(opened != null && opened !is HubScreen, "Open opened $opened")
        TestHost.key(256) // Escape goes back to the hub
        assertTrue(TestHost.client.field_1755 is HubScreen)
    }
}

/*
 * Checks the Reagents dock window end to end: typing a search filters its list, Insert appends the
 * shown name to an open chat field, and Copy puts it on the clipboard.
 */
package com.brinotix.lotcscholar.codex

import com.brinotix.lotcscholar.TestHost
import net.minecraft.class_408
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class CodexWindowInsertTest {
    @Test
    fun `the Reagents window's search narrows its list, Insert puts the name into the open chat field, Copy copies it`() {
        TestHost.start()
        TestHost.key(346) // Right Alt
        TestHost.tick()
        TestHost.clickText("✿")
        TestHost.clickText("Reagent...") // the window's search field
        TestHost.type("athin")
        assertNull(TestHost.find(TestHost.render(), "Amberiddle"))
        TestHost.client.method_1507(class_408("I pick "))
        TestHost.tick()

        TestHost.clickText("⊳ Insert")
        assertNotNull(TestHost.find(TestHost.render(), "I pick Athin"))

        TestHost.clickText("⊡ Copy")
        assertEquals("Athin", TestHost.client.field_1774.method_1460())
    }
}

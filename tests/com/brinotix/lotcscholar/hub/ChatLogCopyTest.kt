/*
 * Feeds two text lines in and opens the chat log with U. It then puts the pointer over the first
 * line at its drawn position and checks that Ctrl+C copies exactly that line and shows a
 * confirmation.
 */
package com.brinotix.lotcscholar.hub

import com.brinotix.lotcscholar.TestHost
import net.minecraft.class_2561
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class ChatLogCopyTest {
    @Test
    fun `Ctrl+C over a chat log line copies that line`() {
        TestHost.start()
        listOf("Hello from Alice", "Bob says hi").forEach {
            TestHost.client.field_1705.method_1743().method_1812(class_2561.method_43470(it))
        }
        TestHost.key(85) // U
        TestHost.tick()
        val line = assertNotNull(TestHost.find(TestHost.render(), "Hello from Alice"))
        val (x, y) = line.substringBefore(":").split(",").map { it.toInt() }
        // The pointer goes 3 pixels inside the line's drawn top-left corner, so it sits over that
        // line and not the one below.
        TestHost.client.field_1729.method_1600(0L, x + 3.0, y + 3.0)
        TestHost.render() // the hovered line is found while drawing

        TestHost.key(67, 2) // Ctrl+C
        assertEquals("Hello from Alice", TestHost.client.field_1774.method_1460())
        assertNotNull(TestHost.find(TestHost.render(), "Copied line"))
    }
}

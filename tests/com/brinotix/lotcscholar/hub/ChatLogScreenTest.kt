/*
 * Drives the chat log screen's search with three sample lines fed in as chat and the screen opened
 * with U. Each query replaces the one before it. The mode button cycles Literal, then RegEx, then
 * UpperLower, so the tests click it in that order. search reports the sample lines still drawn,
 * plus any error or no-results row.
 */
package com.brinotix.lotcscholar.hub

import com.brinotix.lotcscholar.TestHost
import net.minecraft.class_2561
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class ChatLogScreenTest {
    private val lines = listOf("Hello from Alice", "Bob says hi", "alice waves again")

    /** Starts the client, lets three chat lines arrive and opens the chat log with its key (U). */
    private fun openWithChat() {
        TestHost.start()
        lines.forEach { TestHost.client.field_1705.method_1743().method_1812(class_2561.method_43470(it)) }
        TestHost.key(85) // U
        TestHost.tick()
    }

    /** Replaces the search text (Ctrl+A selects it) and returns the chat lines drawn. */
    private fun search(query: String): List<String> {
        TestHost.click(30, 45) // the search field
        // Key 65 with modifier 2 is Ctrl+A. For an empty query, Backspace (259) then deletes the
        // selection; typing nothing would leave the old text in place.
        TestHost.key(65, 2)
        if (query.isEmpty()) TestHost.key(259) else TestHost.type(query)
        val drawn = TestHost.render()
        // Matching lines keep the list's order, not the drawn order, and status rows come after
        // them. That lets each test compare the result with a plain list, and a bad regex gives
        // just its one row.
        return lines.filter { TestHost.find(drawn, it) != null } + drawn.map { it.substringAfter(": ") }
            .filter { it.startsWith("Regex error") || it == "No results found." }
    }

    private fun nextMode() = TestHost.click(780, 45)

    @Test
    fun `incoming chat lines show in the chat log and each search mode narrows them`() {
        openWithChat()
        assertEquals(lines, search(""))
        // Literal matching is case sensitive: "Hello from Alice" stays out for "alice", and only
        // UpperLower below takes it in.
        assertEquals(listOf("alice waves again"), search("alice")) // Literal
        nextMode()
        assertNotNull(TestHost.find(TestHost.render(), "[RegEx]"))
        assertEquals(listOf("Hello from Alice", "Bob says hi"), search("^(Hello|Bob)"))
        nextMode()
        assertNotNull(TestHost.find(TestHost.render(), "[UpperLower]"))
        assertEquals(listOf("Hello from Alice", "alice waves again"), search("ALICE"))
    }

    @Test
    fun `a bad regex shows its error row, a search with no match its row, and clearing the search shows all`() {
        openWithChat()
        nextMode() // RegEx
        val error = search("a[")
        assertEquals(1, error.size)
        assertEquals(true, error[0].startsWith("Regex error: "), "$error")
        assertEquals(listOf("No results found."), search("zzz"))
        assertEquals(lines, search(""))
    }
}

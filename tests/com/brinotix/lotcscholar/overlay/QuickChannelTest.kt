/*
 * Joins a local server and opens the chat screen, where the dock and a Channels panel are drawn.
 * Clicking Roleplay records one chat send, "#rp". After the dock's ↕ entry hides the panel, a
 * click at Roleplay's old spot must add nothing to the list.
 */
package com.brinotix.lotcscholar.overlay

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import net.minecraft.class_408
import standin.Host
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class QuickChannelTest {
    @Test
    fun `the chat screen shows the open windows and the quick channels, and a channel click sends its command`() {
        TestHost.start()
        val ctx = LotcScholarClient.context!!
        // standinSent collects what the connection sends, each entry tagged like "[chat]".
        val sent = Host.join("localhost").field_3944.standinSent
        TestHost.client.method_1507(class_408(""))
        val window = ctx.windowRegistry.all().first()
        TestHost.clickText(window.iconChar) // the dock shows on the chat screen too
        val drawn = TestHost.render()
        assertNotNull(TestHost.find(drawn, window.title), drawn.joinToString("\n"))
        assertNotNull(TestHost.find(drawn, "Channels"))

        TestHost.clickText("Roleplay")
        TestHost.tick()
        assertEquals(listOf("[chat] #rp"), sent)

        // The dock's Quick Channels entry hides the panel; a click where it stood sends nothing.
        val roleplay = TestHost.find(TestHost.render(), "Roleplay")!!.substringBefore(":").split(",").map { it.toInt() }
        TestHost.clickText("\u2195")
        assertNull(TestHost.find(TestHost.render(), "Roleplay"))
        TestHost.click(roleplay[0] + 3, roleplay[1] + 3)
        TestHost.tick()
        assertEquals(listOf("[chat] #rp"), sent)
    }
}

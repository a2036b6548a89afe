/*
 * Exercises the composer's Emote Color dropdown and checks both the commands sent over the
 * connection and the composer config read through cfg. A built-in colour sends one emotecolor
 * command and stores its hex. A custom colour is added through addCustom, stored in upper case and
 * selected locally with no command. A second entry with the same hex under another name is
 * refused, and deleting the selected custom colour resets the selection.
 */
package com.brinotix.lotcscholar.composer

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.modules.nativecomposer.nativeComposer
import standin.Host
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** The Emote Color dropdown: a built-in colour, and custom colours added, refused as duplicates and deleted. */
class ComposerEmoteColorTest {
    /**
     * Each field is found by its placeholder text and clicked before typing, so the text lands in
     * that field.
     */
    private fun addCustom(name: String, hex: String) {
        TestHost.clickExact("Name")
        TestHost.type(name)
        TestHost.clickExact("#RRGGBB")
        TestHost.type(hex)
        TestHost.clickExact("Add")
    }

    @Test
    fun `a built-in colour is applied on the server, a custom one is added to the grid, a duplicate refused and x deletes it`() {
        TestHost.start()
        val sent = Host.join("localhost").field_3944.standinSent
        // This is a lambda, so each call reads the config as it is at that moment and not as it
        // was when the test started.
        val cfg = { LotcScholarClient.context!!.config.current.nativeComposer }
        TestHost.key(293) // F4
        TestHost.tick()
        TestHost.clickText("Emote Color")
        TestHost.clickExact("Blue")
        TestHost.tick()
        assertEquals(listOf("[command] /chat settings emotecolor blue"), sent)
        assertEquals("#5555FF", cfg().selectedEmoteColor)

        TestHost.clickText("Emote Color")
        addCustom("Sea Foam", "#3fbfa0")
        assertNotNull(TestHost.find(TestHost.render(), "Added Sea Foam."))
        TestHost.clickExact("Sea Foam") // shown in the grid
        assertEquals(listOf("Sea Foam" to "#3FBFA0"), cfg().customEmoteColors.map { it.name to it.hex })
        assertEquals("#3FBFA0", cfg().selectedEmoteColor)
        assertNotNull(TestHost.find(TestHost.render(), "Emote color Sea Foam selected (local only)."))
        assertEquals(1, sent.size, "no server command for a custom colour")

        TestHost.clickText("Emote Color")
        addCustom("Mint", "#3FBFA0")
        assertNotNull(TestHost.find(TestHost.render(), "That color is already in your list."))
        assertEquals(1, cfg().customEmoteColors.size)

        TestHost.clickExact("x") // the custom tile's delete mark
        assertEquals(emptyList(), cfg().customEmoteColors)
        assertEquals("#555555", cfg().selectedEmoteColor, "deleting the selected colour resets the selection")
        assertNull(TestHost.render().firstOrNull { it.endsWith(": * Sea Foam") || it.endsWith(": Sea Foam") })
    }
}

/*
 * Checks translation in the composer in two ways. Through the screen, picking Ancient Elven under
 * Languages changes both the preview and the sent message. By calling translateComposerText
 * directly with durngo, it checks that only quoted speech is translated when quotes are present, a
 * line without quotes is translated whole, and an emote with no speech is left as typed.
 */
package com.brinotix.lotcscholar.composer

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.modules.nativecomposer.NativeComposerCore
import standin.Host
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** Translation through a language module: Ancient Elven from the Languages dropdown, Al'tahrn-Durngo's rules. */
class ComposerTranslationTest {
    @Test
    fun `with Ancient Elven picked the quoted speech is previewed and sent translated`() {
        TestHost.start()
        val sent = Host.join("localhost").field_3944.standinSent
        TestHost.key(293) // F4
        TestHost.tick()
        TestHost.clickText("Languages")
        TestHost.clickText("Ancient Elven")
        TestHost.clickText("Enter your message here...")
        TestHost.type("*smiles* \"Hello, friend.\" she says.")
        assertNotNull(TestHost.find(TestHost.render(), "\u201CSylae, vaenor.\u201D she says."))

        TestHost.clickText("Send")
        TestHost.tick()
        assertEquals(listOf("[chat] #rp", "[chat] *smiles* \"Sylae, vaenor.\" she says."), sent)
    }

    @Test
    fun `Durngo translates quoted speech only, plain speech whole, leaves an emote, and strict mode takes exact matches`() {
        TestHost.start()
        val ctx = LotcScholarClient.context!!
        // The local helper fixes translation on and the language to durngo; strict defaults to
        // true, and the last argument is false in every call here.
        fun durngo(text: String, strict: Boolean = true) =
            NativeComposerCore.translateComposerText(text, ctx, true, "durngo", strict, false)
        assertEquals("\"Hai, krug!\" I say.", durngo("\"Hello, warrior!\" I say."))
        assertEquals("Hai krug", durngo("Hello fighter"))
        assertEquals("*sees the warrior*", durngo("*sees the warrior*"))
        // In strict mode "war" has no exact match and stays as typed; without strict it becomes
        // krug.
        assertEquals("Hai war", durngo("Hello war"))
        assertEquals("Hai krug", durngo("Hello war", strict = false))
        // Translation off, or a language whose module is not installed, leaves the text as typed.
        assertEquals("Hello", NativeComposerCore.translateComposerText("Hello", ctx, false, "durngo", true, false))
        assertEquals("Hello", NativeComposerCore.translateComposerText("Hello", ctx, true, "lowdraconic", true, false))
    }
}

package com.brinotix.lotcscholar.elven

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.core.SettingsWidget
import net.minecraft.class_408
import kotlin.test.Test
import kotlin.test.assertEquals

/** Auto-translate of chat input: the open chat field, words of the shipped Ancient Elven data. */
class AncientElvenAutoTranslateTest {
    private companion object {
        init {
            TestHost.start()
        }
    }

    /** Sets the module's "Auto-translate chat" setting through its settings row. */
    private fun autoTranslate(on: Boolean) {
        val module = ModuleManager.byId("ancientelven") as HasSettings
        val row = module.buildSettingsRows(LotcScholarClient.context!!).first { it.label == "Auto-translate chat" }
        (row.widget as SettingsWidget.Toggle).set(on)
    }

    /** Opens a fresh chat screen, types [text], ticks and returns what its input line (bottom left) then shows. */
    private fun chat(text: String): String {
        TestHost.client.method_1507(class_408(""))
        TestHost.tick()
        TestHost.type(text)
        TestHost.tick()
        return TestHost.render().single { it.startsWith("4,528: ") }.substringAfter(": ")
    }

    @Test
    fun `typed quoted speech becomes Ancient Elven only while the setting is on`() {
        autoTranslate(false)
        assertEquals("\"hello friend,", chat("\"hello friend,"))

        autoTranslate(true)
        assertEquals("\"sylae vaenor,", chat("\"hello friend,"))
    }

    @Test
    fun `narration and emote lines stay, their speech is translated, and a plain line is translated whole`() {
        autoTranslate(true)
        assertEquals("He smiles, \"Sylae vaenor.\"", chat("He smiles, \"Hello friend.\""))
        assertEquals("*waves to a friend* ", chat("*waves to a friend* "))
        assertEquals("*waves* \"Sylae vaenor.\"", chat("*waves* \"Hello friend.\""))
        assertEquals("sylae vaenor ", chat("hello friend "))
    }

    @Test
    fun `a word still being typed when the tick comes is kept as typed`() {
        autoTranslate(true)
        assertEquals("sylae fr", chat("hello fr"))
        assertEquals("He smiles, \"he", chat("He smiles, \"he"))
    }
}

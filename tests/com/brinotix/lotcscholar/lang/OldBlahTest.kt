/*
 * Runs the Old Blah module on its shipped dictionary. The Page Up browser lists every entry, and
 * auto-translate rewrites speech in the open chat while the emote stays. The composer's Languages
 * menu previews with Strict match on and off. Translator and translateAutoChatInput are held to
 * fixed sentences.
 */
package com.brinotix.lotcscholar.lang

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.core.SettingsWidget
import com.brinotix.lotcscholar.data.DictionaryEntry
import com.brinotix.lotcscholar.modules.oldblah.OldBlahBrowserScreen
import com.brinotix.lotcscholar.modules.oldblah.translate.Lexicon
import com.brinotix.lotcscholar.modules.oldblah.translate.Translator
import net.minecraft.class_408
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Old Blah on the shipped data: the browser (Page Up), chat auto-translate, the composer's language and the translators. */
class OldBlahTest {
    /**
     * This is read on each use, so it always follows the context of the latest start.
     */
    private val translation get() = LotcScholarClient.context!!.translation

    @Test
    fun `Page Up opens the browser listing every dictionary entry`() {
        TestHost.start()
        TestHost.key(266) // Page Up
        TestHost.tick()
        assertTrue(TestHost.client.field_1755 is OldBlahBrowserScreen)
        val drawn = TestHost.render()
        // Listing the words that were not drawn gives a readable failure instead of a bare false.
        val missing = translation.dataset.entries.filter { TestHost.find(drawn, it.word) == null }
        assertEquals(emptyList(), missing.map { it.word }, drawn.joinToString("\n"))
    }

    @Test
    fun `with auto-translate on, typed speech in the open chat turns into Old Blah and the emote stays`() {
        TestHost.start()
        val rows = (ModuleManager.byId("oldblah") as HasSettings).buildSettingsRows(LotcScholarClient.context!!)
        (rows.first { it.label == "Auto-translate chat" }.widget as SettingsWidget.Toggle).set(true)
        TestHost.client.method_1507(class_408(""))
        TestHost.tick()
        TestHost.type("*grins* \"You hunt the big wolf.\"")
        TestHost.tick()
        // 4,528 is where the chat input line is drawn, so this checks the text still in the input,
        // not a sent message.
        assertTrue("4,528: *grins* \"Lat nog the dakh gul.\"" in TestHost.render())
    }

    @Test
    fun `in the composer Old Blah previews the translation, by exact gloss while Strict match is on and by part of one when off`() {
        TestHost.start()
        TestHost.key(293) // F4
        TestHost.tick()
        TestHost.clickText("Languages")
        TestHost.clickText("Old Blah")
        TestHost.clickText("Enter your message here...")
        TestHost.type("\"The dark wolf.\"")
        TestHost.tick()
        assertNotNull(TestHost.find(TestHost.render(), "“The dark gul.”"))

        TestHost.clickText("Languages")
        // With Strict match off, "dark" is matched by part of a gloss and becomes "murk" instead
        // of staying as typed.
        TestHost.clickText("[x] Strict match")
        assertNotNull(TestHost.find(TestHost.render(), "“The murk gul.”"))
    }

    @Test
    fun `the translator renders a possessive, a number and a case suffix`() {
        TestHost.start()
        val translator = Translator(Lexicon(translation.dataset))
        assertEquals("O'sek gul oz dekku-pug gulka nog bruk-um.", translator.translate("My wolf and 15 wolfs hunt in camp.").output)
    }

    @Test
    fun `an -ed word the lexicon knows as it stands is not put in the past, a regular past is`() {
        TestHost.start()
        val dataset = translation.dataset
        // "need" and "red" are added as plain entries, so they stay as they are despite their -ed
        // ending, while "hunted" is put in the past as urk'nog.
        val lexicon = Lexicon(dataset.copy(entries = dataset.entries + DictionaryEntry("rugh", "need", "verb") + DictionaryEntry("grak", "red", "adj")))
        assertEquals("Izg rugh al'grak-gul oz urk'nog.", Translator(lexicon).translate("I need the red wolf and hunted.").output)
        assertEquals("al'gul urk'kul grak.", Translator(lexicon).translate("The wolf was red.").output)
    }

    @Test
    fun `chat input swaps only finished words, and grammar mode adds the possessive, future and of suffixes`() {
        TestHost.start()
        // The trailing "wo" has no space after it yet, so it is left as typed; "with" and "the"
        // pass through unchanged.
        assertEquals("Lat nog ak bruk with the dakh wo", translation.translateAutoChatInput("You hunt from camp with the big wo", false))
        // Grammar mode (true) gives "will hunt" -ub, "my wolf" -izub and "of camp" -ob, as this
        // expected line shows.
        assertEquals("lat nog-ub gul-izub bruk-ob ", translation.translateAutoChatInput("you will hunt my wolf of camp ", true))
        assertEquals("Izg nog ", translation.translateAutoChatInput("I hunt ", false))
    }
}

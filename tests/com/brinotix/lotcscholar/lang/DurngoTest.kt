package com.brinotix.lotcscholar.lang

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.core.SettingsWidget
import com.brinotix.lotcscholar.modules.durngo.DurngoBrowserScreen
import com.brinotix.lotcscholar.modules.durngo.translate.Lexicon
import com.brinotix.lotcscholar.modules.durngo.translate.Translator
import com.brinotix.lotcscholar.ui.modules.durngo.DurngoTranslatorWindow
import net.minecraft.class_408
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Al'tahrn-Durngo on the shipped data: the dock window, the browser (Page Down), the translator and chat auto-translate. */
class DurngoTest {
    /** A fresh start, Right Alt into interaction mode, then the dock's icon opens the Durngo window. */
    private fun openWindow() {
        TestHost.start()
        TestHost.key(346) // Right Alt
        TestHost.tick()
        TestHost.clickText("ᛏ")
    }

    /**
     * Types [query] into the window's search field. The search runs on another thread after its debounce, so frames
     * are drawn until [shown] is; the frame after that one is returned, as the results may land during a frame.
     */
    private fun search(query: String, shown: String): List<String> {
        TestHost.clickText("Al'tahrn…")
        TestHost.type(query)
        repeat(60) {
            if (TestHost.find(TestHost.render(), shown) != null) return TestHost.render()
            Thread.sleep(50)
        }
        error("'$shown' is not drawn:\n" + TestHost.render().joinToString("\n"))
    }

    /** Opens a fresh chat screen, types [text], ticks and returns its input line (bottom left). */
    private fun chat(text: String): String {
        TestHost.client.method_1507(class_408(""))
        TestHost.tick()
        TestHost.type(text)
        TestHost.tick()
        return TestHost.render().single { it.startsWith("4,528: ") }.substringAfter(": ")
    }

    @Test
    fun `the dock opens the window, an English search lists the word with its card and Insert puts it in the open chat`() {
        openWindow()
        val found = search("fighter", "warrior; fighter")
        assertTrue(TestHost.find(found, "1 found") != null, found.joinToString("\n"))
        assertEquals(2, found.count { it.endsWith(": krug") }, "the list row and the card's headword")

        TestHost.client.method_1507(class_408(""))
        TestHost.tick()
        TestHost.clickText("⊳ Insert")
        assertTrue("4,528: krug" in TestHost.render())
    }

    @Test
    fun `in a window too short for the card's buttons, a click where Insert would sit inserts nothing`() {
        openWindow()
        search("fighter", "warrior; fighter")
        val ws = LotcScholarClient.context!!.windowManager.get(DurngoTranslatorWindow.WINDOW_ID)!!
        TestHost.drag(ws.right - 2, ws.bottom - 2, ws.right - 2, ws.bottom - 72) // the resize handle: 70 px shorter
        TestHost.client.method_1507(class_408(""))
        TestHost.tick()
        val drawn = TestHost.render()
        assertNull(TestHost.find(drawn, "⊳ Insert"))
        // The card's headword is the second "krug"; its buttons would sit 17 px above the card's bottom,
        // which is 3 px above the composer label.
        val headX = drawn.filter { it.endsWith(": krug") }[1].substringBefore(",").toInt()
        val composerY = drawn.first { it.endsWith(": Composer") }.substringBefore(":").substringAfter(",").toInt()
        TestHost.click(headX + 3, composerY - 3 - 17 + 3)
        assertFalse("4,528: krug" in TestHost.render(), "the chat input stays empty")
    }

    @Test
    fun `a Durngo headword finds its English card too, and Add Selection keeps the draft that the browser shows`() {
        openWindow()
        val found = search("tarak", "hall; home")
        assertNull(TestHost.find(found, "krug"))

        TestHost.clickText("Add...") // Add Selection
        assertEquals("tarak", LotcScholarClient.context!!.cache.get<String>("lotcscholar.durngo.composerDraft"))
        TestHost.key(267) // Page Down
        TestHost.tick()
        assertTrue("12,469: tarak" in TestHost.render(), "the browser's composer holds the window's draft")
    }

    @Test
    fun `Page Down opens the browser listing every dictionary entry`() {
        TestHost.start()
        TestHost.key(267) // Page Down
        TestHost.tick()
        assertTrue(TestHost.client.field_1755 is DurngoBrowserScreen)
        val drawn = TestHost.render()
        val missing = LotcScholarClient.context!!.durngo.getDataset().entries.filter { TestHost.find(drawn, it.word) == null }
        assertEquals(emptyList(), missing.map { it.word }, drawn.joinToString("\n"))
    }

    @Test
    fun `the translator matches a phrase, adds suffixes and prefixes, hyphenates adjectives and attaches of`() {
        TestHost.start()
        val translator = Translator(Lexicon(LotcScholarClient.context!!.durngo.getDataset()))
        assertEquals("Hai krug! Gor-krugka zu'al'tarak ag'dur.", translator.translate("Hello warrior! Strong warriors of the hall will fight.").output)
        assertEquals("krug-ul", translator.translate("warrior-like").output)
        assertEquals("KRUG-UL", translator.translate("WARRIOR-LIKE").output)
    }

    @Test
    fun `with auto-translate on, typed speech turns into Durngo while the emote around it and an emote alone stay`() {
        TestHost.start()
        val rows = (ModuleManager.byId("durngo") as HasSettings).buildSettingsRows(LotcScholarClient.context!!)
        val autoTranslate = rows.first { it.label == "Auto-translate chat" }.widget as SettingsWidget.Toggle
        assertEquals("*nods* \"Strong warriors will fight.\"", chat("*nods* \"Strong warriors will fight.\""))

        autoTranslate.set(true)
        assertEquals("*nods* \"Gor-krugka ag'dur.\"", chat("*nods* \"Strong warriors will fight.\""))
        assertEquals("*the warrior nods* ", chat("*the warrior nods* "))
    }
}

package com.brinotix.lotcscholar.composer

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.modules.nativecomposer.NativeComposerCore
import net.minecraft.class_2561
import kotlin.test.Test
import kotlin.test.assertEquals

/** The preview: speech lines ("Name: "), emote lines ("Name "), "**" lines ("[!] ") and the colour tokens. */
class ComposerPreviewTest {
    /** The preview row drawn after the prefix [prefix]: "prefix|body" (both on one row). */
    private fun previewRow(prefix: String): String {
        val drawn = TestHost.render()
        val line = drawn.firstOrNull { it.endsWith(": $prefix") } ?: error("no '$prefix' prefix:\n" + drawn.joinToString("\n"))
        val y = line.substringBefore(":").substringAfter(",")
        val body = drawn.first { it.substringBefore(":").endsWith(",$y") && it.substringBefore(",").toInt() > line.substringBefore(",").toInt() }
        return prefix + "|" + body.substringAfter(": ")
    }

    /** Clears the editor (it keeps its focus) and types [text]. */
    private fun compose(text: String) {
        TestHost.clickText("Clear")
        TestHost.type(text)
    }

    /** The text runs of [text] with their colours (a run without its own colour takes its parent's). */
    private fun runs(text: class_2561, inherited: Int? = null): List<Pair<String, Int?>> {
        val color = text.method_10866().method_10973()?.method_27716() ?: inherited
        val own = text.standinContentString().takeIf { it.isNotEmpty() }?.let { listOf(it to color) } ?: emptyList()
        return own + text.method_10855().flatMap { runs(it, color) }
    }

    @Test
    fun `the preview shows speech with the name and a colon, emotes with the name, and ** lines as an announcement`() {
        TestHost.start()
        TestHost.key(293) // F4
        TestHost.tick()
        TestHost.clickText("Enter your message here...")
        compose("hello there")
        assertEquals("Player: |\u201CHello there.\u201D", previewRow("Player: "))
        compose("*waves #FF0000slowly")
        assertEquals("Player |waves slowly.", previewRow("Player "))
        compose("**The bell tolls")
        assertEquals("[!] |The bell tolls.", previewRow("[!] "))
    }

    @Test
    fun `in the preview speech is white, emote text takes the emote colour and a colour token colours what follows it`() {
        val line = NativeComposerCore.buildPreviewLines("*nods \"yes\" #FF0000red", "#5555FF").single()
        assertEquals(true, line.isEmote)
        assertEquals(
            listOf("nods " to 0x5555FF, "\u201Cyes\u201D " to 0xFFFFFF, "red." to 0xFF0000),
            runs(line.text),
        )
        // A gradient is drawn in its start colour; the emote prefix takes the emote colour.
        assertEquals(listOf("fire." to 0xFF0000), runs(NativeComposerCore.buildPreviewLines("*#FF0000>>#0000FFfire", "#5555FF").single().text))
        assertEquals(NativeComposerCore.PreviewPrefix("Player ", 0xFF5555FF.toInt()), NativeComposerCore.previewPrefix(line, "", "#5555FF"))
    }
}

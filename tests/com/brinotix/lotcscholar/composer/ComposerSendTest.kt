/*
 * Drives the native composer end to end and reads what left the client from sent, whose entries
 * carry a "[chat] " or "[command] " prefix. openComposer presses F4 and asserts that the composer
 * screen is open before any clicks. A send first emits the channel text (#rp by default) and then
 * the message, which chunkForChat splits into parts of at most 256 characters. Later parts follow
 * after a delay, so the test sleeps before its final tick. Other tests call NativeComposerCore
 * directly for chunking, join-address matching and cleanup of outgoing text.
 */
package com.brinotix.lotcscholar.composer

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.modules.nativecomposer.NativeComposerCore
import com.brinotix.lotcscholar.modules.nativecomposer.NativeComposerScreen
import com.brinotix.lotcscholar.modules.nativecomposer.nativeComposer
import standin.Host
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The native composer's sending: F4, the preview, Send in chunks, a channel pick, the join command. */
class ComposerSendTest {
    private fun openComposer() {
        TestHost.key(293) // F4
        TestHost.tick()
        assertTrue(TestHost.client.field_1755 is NativeComposerScreen)
    }

    @Test
    fun `F4 opens the composer, a long message shows in the preview and Send sends the channel text, then two chunks`() {
        TestHost.start()
        // The sent list records every outgoing line in order.
        val sent = Host.join("localhost").field_3944.standinSent
        openComposer()
        val message = "*She sets down her pack beside the fire and looks up at the stars for a long moment, thinking of the " +
            "road behind her.* \"I have walked from the far northern passes to reach this place, and I would be glad of " +
            "some company and a warm meal before the snows close the roads again. Will you share your fire tonight?\""
        TestHost.clickText("Enter your message here...")
        TestHost.type(message)
        val drawn = TestHost.render()
        // assertNotNull returns its argument, so prefix is the drawn "x,y: Player " line, and its
        // y value picks the row where the emote text must also be drawn.
        val prefix = assertNotNull(drawn.firstOrNull { it.endsWith(": Player ") }, drawn.joinToString("\n"))
        val row = prefix.substringBefore(":").substringAfter(",")
        assertNotNull(drawn.firstOrNull { it.substringBefore(":").endsWith(",$row") && it.contains(": She sets down") })
        assertNotNull(TestHost.find(drawn, "\u201CI have walked"), "the speech is drawn in curly quotes")

        TestHost.clickText("Send")
        TestHost.tick()
        Thread.sleep(600) // the second chunk follows 500 ms later
        TestHost.tick()
        assertEquals(3, sent.size, sent.joinToString("\n"))
        assertEquals("[chat] #rp", sent[0])
        val first = sent[1].removePrefix("[chat] ")
        val second = sent[2].removePrefix("[chat] ")
        // The first part ends in "--" and fits in 256 characters. Removing "--" and joining with
        // one space must give back the typed message exactly, which holds only if the cut fell at
        // a space.
        assertTrue(first.endsWith("--") && first.length <= 256, first)
        assertEquals(message, first.removeSuffix("--") + " " + second)
        assertNotNull(TestHost.find(TestHost.render(), "Sent 2 chunks in #rp."))
        assertEquals("", LotcScholarClient.context!!.config.current.nativeComposer.draftMessage)
    }

    @Test
    fun `picking Whisper sends its channel text at once and later messages go to it`() {
        TestHost.start()
        val sent = Host.join("localhost").field_3944.standinSent
        openComposer()
        TestHost.clickText("Channels")
        TestHost.clickExact("w") // Whisper, shown by its command without "#"
        TestHost.tick()
        assertEquals(listOf("[chat] #w"), sent)
        // Whisper's position in the channel list is saved as default channel index 7.
        assertEquals(7, LotcScholarClient.context!!.config.current.nativeComposer.defaultChannelIndex)

        TestHost.clickText("Enter your message here...")
        TestHost.type("\"Quietly now.\"")
        TestHost.clickText("Send")
        TestHost.tick()
        // Send emits #w again before the message, so the picked channel appears twice in total.
        assertEquals(listOf("[chat] #w", "[chat] #w", "[chat] \"Quietly now.\""), sent)
    }

    @Test
    fun `after the name field is edited, Enter in the editor sends the message`() {
        TestHost.start()
        val sent = Host.join("localhost").field_3944.standinSent
        openComposer()
        TestHost.clickText("Custom Name")
        TestHost.type("Aria")
        TestHost.clickText("Enter your message here...")
        TestHost.type("\"Well met.\"")
        TestHost.key(257) // Enter
        TestHost.tick()
        assertEquals(listOf("[chat] #rp", "[chat] \"Well met.\""), sent)
    }

    @Test
    fun `with the join message on, joining a lotc_co address sends the join command 3 s later`() {
        TestHost.start()
        openComposer()
        // The toggle is switched on before joining, so the join that follows is the one that
        // schedules the command.
        TestHost.clickText("Join Msg: OFF")
        val sent = Host.join("play.lotc.co").field_3944.standinSent
        TestHost.tick()
        assertEquals(emptyList(), sent)
        // Nothing goes out on the first tick; after waiting past 3 s, the next tick sends the
        // channel text.
        Thread.sleep(3300)
        TestHost.tick()
        assertEquals(listOf("[chat] #rp"), sent)
        // Other servers get no command.
        assertEquals(false, NativeComposerCore.shouldUseLotcJoinAuto("localhost"))
        // The address match ignores case and a port suffix.
        assertEquals(true, NativeComposerCore.shouldUseLotcJoinAuto("Play.LOTC.co:25565"))
    }

    @Test
    fun `chat chunks are at most 256 characters, continued ones end in --, and text past 750 is dropped`() {
        val exact = "a".repeat(256)
        // 256 characters fit exactly, so there is no split and no "--".
        assertEquals(listOf(exact), NativeComposerCore.chunkForChat(exact))

        // No space to break at: hard cuts of 254 + "--", and the rest up to 750 characters.
        assertEquals(
            listOf("b".repeat(254) + "--", "b".repeat(254) + "--", "b".repeat(242)),
            NativeComposerCore.chunkForChat("b".repeat(800)),
        )

        // Words are not cut: the chunk ends at the last space that fits, the next starts at the following word.
        val words = (1..60).joinToString(" ") { "word$it" }
        // The 60 words come to 410 characters with spaces, which is too long for one chunk and
        // short enough for two.
        val chunks = NativeComposerCore.chunkForChat(words)
        assertEquals(2, chunks.size)
        assertTrue(chunks[0].length <= 256 && chunks[0].endsWith("--"))
        assertEquals(words, chunks[0].removeSuffix("--") + " " + chunks[1])
    }

    @Test
    fun `sent text has its colour tokens and section signs removed and its placeholders filled`() {
        TestHost.start()
        Host.join("localhost")
        // The gradient and colour tokens and the section sign are removed, and %username% is
        // filled with Player.
        assertEquals(
            "\"Hail, Player!\" waves",
            NativeComposerCore.processOutgoingMessage("\"#FF0000>>#0000FFHail, %username%!\" #55FF55wa\u00A7ves", "#555555"),
        )
    }
}

/*
 * Checks that chat lines seen in one run come back after a stop and a restart in the same run
 * folder. After the second start the HUD is still empty; after joining and ticking it holds the
 * lines in their order. The chat log screen then lists each line with a "1/3" beside them.
 */
package com.brinotix.lotcscholar.hub

import com.brinotix.lotcscholar.TestHost
import net.minecraft.class_2561
import standin.Host
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class ChatLogReplayTest {
    @Test
    fun `the chat log is saved on stop, loaded at the next start and replayed into the chat HUD after joining`() {
        val lines = listOf("first line", "second line", "third line")
        // Both starts get this folder, so the second start reads what the first stop wrote into
        // it.
        val dir = Files.createTempDirectory("lotcscholar-replay")
        TestHost.start(dir)
        lines.forEach { TestHost.client.field_1705.method_1743().method_1812(class_2561.method_43470(it)) }
        Host.stop()

        TestHost.start(dir)
        val hud = TestHost.client.field_1705.method_1743()
        // The loaded log is not in the HUD before joining, because the replay waits for the join.
        assertEquals(emptyList(), hud.standinLines)
        Host.join("localhost")
        TestHost.tick(41)
        assertEquals(lines, hud.standinLines.map { it.string })

        // The replayed lines pass the capture hook while loading, so the log still holds each line once.
        TestHost.key(85) // U
        TestHost.tick()
        val drawn = TestHost.render()
        lines.forEach { assertNotNull(TestHost.find(drawn, it), "'$it' not in the chat log:\n${drawn.joinToString("\n")}") }
        assertNotNull(TestHost.find(drawn, "1/3"))
    }
}

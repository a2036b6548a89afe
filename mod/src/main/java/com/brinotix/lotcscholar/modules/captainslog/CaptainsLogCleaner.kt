/*
 * Turns raw client log text into a chat-only transcript. It strips [hh:mm] stamps, drops lines
 * whose text after "[CHAT] " matches any filter entry, keeps only chat lines, removes logger
 * prefixes, and then drops channels chosen in Options. Filtering must run before the prefix
 * removal, because that step deletes the "[CHAT]" marker both checks depend on.
 */
package com.brinotix.lotcscholar.modules.captainslog

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
object CaptainsLogCleaner {
    @Environment(EnvType.CLIENT)
    data class Options(
        var hideLOOC: Boolean = false,
        var hideQOOC: Boolean = false,
        var hideSOOC: Boolean = false,
        var hideOOC: Boolean = true,
        var hideMSG: Boolean = true,
        var hideBroadcast: Boolean = true,
        var hideTime: Boolean = false
    )

    /**
     * clean() splits this text on line breaks, trims each line and skips blank ones, so each line
     * becomes one filter entry.
     */
    val defaultFilterList = """(
-
/
Also try /vote milestones
Art
Attempting to connect you to the server
Click any item to view purchasing options
Click for
Creature
Error
For voting on consecutive days
Gate Toggled
Growth speed is
Hey!
Issued by
Just type
Nameplates
Nobody
Raid Cooldown
Registered
Saved screenshot
Set the prefix of
Shop sells for:
Soul Pillar
Thank you for voting!
That
The server is now under
This
Use /vote to see
Voting on consecutive days
Want a faster cooldown
Welcome
You
[Aviary]
[Buy 1]
[Restart]
[SurgePvP]
minecraft
pmc
topg
${"\u00A7"}
${"\u00c2\u00a7"}"""

    fun clean(input: String, filterText: String, options: Options): String {
        var logs = input.split(Regex("\r?\n")).toMutableList()
        val filterLines = filterText.split(Regex("\r?\n")).map { it.trim() }.filter { it.isNotEmpty() }

        for (i in logs.indices) {
            // Only matches exactly two-digit hour and minute followed by "]", so "[12:34] " is
            // removed but "[12:34:56] " survives until the hideTime step.
            logs[i] = logs[i].replace(Regex("\\[\\d{2}:\\d{2}]\\s"), "")
        }

        for (filter in filterLines) {
            // An entry only matches right after "[CHAT] ", so the entry "You" drops "[CHAT] You
            // joined" but not a line where "You" appears elsewhere.
            logs = logs.filterNot { it.contains("[CHAT] $filter") }.toMutableList()
        }

        logs = logs.filter { it.contains("[CHAT]") }.toMutableList()

        for (i in logs.indices) {
            var s = logs[i]
            s = s.replace(" [Render thread/INFO]: ", "")
            s = s.replace(" [main/INFO]: ", "")
            s = s.replace(" [Client thread/INFO] ", "")
            s = s.replace("[net.minecraft.client.gui.NewChatGui/]: ", "")
            // Only the marker is removed, so "[CHAT] Hello" becomes " Hello" with its leading
            // space kept.
            s = s.replace("[CHAT]", "")
            s = s.replace("[System] ", "")
            logs[i] = s
        }

        if (options.hideOOC) logs = logs.filterNot { it.contains("[OOC]") }.toMutableList()
        if (options.hideLOOC) logs = logs.filterNot { it.contains("[LOOC]") }.toMutableList()
        if (options.hideQOOC) logs = logs.filterNot { it.contains("[QOOC]") }.toMutableList()
        if (options.hideSOOC) logs = logs.filterNot { it.contains("[SOOC]") }.toMutableList()
        // Any line containing " -> " is treated as a private message, wherever the arrow appears.
        if (options.hideMSG) logs = logs.filterNot { it.contains(" -> ") }.toMutableList()
        if (options.hideBroadcast) logs = logs.filterNot { it.contains("[Friend-Broadcast]") }.toMutableList()
        if (options.hideTime) {
            for (i in logs.indices) {
                logs[i] = logs[i].replace(Regex("\\[\\d{2}:\\d{2}:\\d{2}]\\s"), "")
            }
        }

        // Lines are always rejoined with "\n", even when the input used "\r\n".
        return logs.joinToString("\n")
    }
}

/*
 * Turns a typed chat message into styled text two ways: buildPreviewLines gives class_2561 pieces
 * for an on-screen preview, and processOutgoingMessage gives one string with § codes for sending.
 * Both read each line the same way: a leading * or **, or a straight quote that does not open the
 * line, makes it an emote. Speech is wrapped in curly quotes tagged #FFFFFF and narration is
 * tagged with the chosen emote hex, then the inline #RRGGBB, #A>>#B, ^bold^, /italic/ and ^/both/^
 * markup goes to a formatter. The outgoing string then passes to chunkForChat, which caps and
 * splits it at spaces, and to sendChunks, which spaces the pieces out in time. %username%, %time%
 * and %server% are filled in at format time, so repeated calls can differ.
 */
package com.brinotix.lotcscholar.modules.messagemirror

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.concurrent.thread
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_5250
import net.minecraft.class_5251
import net.minecraft.class_642

/**
 * Holds only read-only vals, so no call depends on an earlier one; the live client is read through
 * class_310 for placeholders and used for sending.
 */
@Environment(EnvType.CLIENT)
object MessageMirrorCore {
    /**
     * A selectable emote colour; colorIndexForHex matches entries by hex, ignoring case, and looks
     * up its fallback entry by id.
     */
    @Environment(EnvType.CLIENT)
    data class EmoteColor(
        val id: String,
        val displayName: String,
        val hex: String,
    )

    /**
     * A chat channel entry pairing a label with its command text, such as "#looc".
     */
    @Environment(EnvType.CLIENT)
    data class Channel(
        val displayName: String,
        val command: String,
    )

    /**
     * One preview row; isEmote and prefixOverride feed previewPrefix, which shows prefixOverride
     * in place of the player name, and only on emote rows. Blank input rows become empty non-emote
     * entries.
     */
    @Environment(EnvType.CLIENT)
    data class PreviewLine(
        val text: class_2561,
        val isEmote: Boolean,
        val prefixOverride: String? = null,
    )

    /**
     * Prefix drawn before a preview row, with color as an ARGB int whose alpha byte is FF in every
     * value previewPrefix builds.
     */
    @Environment(EnvType.CLIENT)
    data class PreviewPrefix(
        val text: String,
        val color: Int,
    )

    /**
     * Group 1 is six hex digits and group 2 the text up to the next # or >, so "#FF5555red text"
     * gives FF5555 and "red text". Group 2 may be empty, so a bare code still matches.
     */
    private val HEX_COLOR_PATTERN: Pattern = Pattern.compile("#([0-9a-fA-F]{6})([^#>]*)")
    /**
     * Matches "#AAAAAA>>#BBBBBB text" with the colours in groups 1 and 2 and the text up to the
     * next # in group 3; only group 1 becomes a colour, both in createGradientText and in
     * processLegacyGradients.
     */
    private val GRADIENT_PATTERN: Pattern = Pattern.compile("#([0-9a-fA-F]{6})>>#([0-9a-fA-F]{6})([^#]*)")
    /**
     * A hex code, or a gradient with its start colour as group 1.
     */
    private val HEX_OR_GRADIENT_START_PATTERN: Pattern = Pattern.compile("(#[0-9a-fA-F]{6})(?:>>#[0-9a-fA-F]{6})?")
    /**
     * Lazy, so "/a/ and /b/" gives two italic spans rather than one spanning "a/ and /b".
     */
    private val ITALIC_PATTERN: Pattern = Pattern.compile("/(.+?)/")
    /**
     * The lookahead keeps ^/text/^ from being read as bold, leaving it to BOLD_ITALIC_PATTERN.
     */
    private val BOLD_PATTERN: Pattern = Pattern.compile("\\^(?!/)(.+?)\\^")
    private val BOLD_ITALIC_PATTERN: Pattern = Pattern.compile("\\^/(.+?)/\\^")
    /**
     * 24-hour clock, so 9:05 in the evening fills %time% as 21:05.
     */
    private val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Speech is wrapped in these; parsePattern and applyLegacyPattern split them off the edges of
     * a styled span before styling it.
     */
    private const val OPEN_QUOTE = '\u201C'
    private const val CLOSE_QUOTE = '\u201D'

    /**
     * 28 entries; colorIndexForHex returns positions in this list, so reordering it changes which
     * index a given hex yields.
     */
    val emoteColors: List<EmoteColor> = listOf(
        EmoteColor("blue", "Blue", "#5555FF"),
        EmoteColor("dark_blue", "Dark Blue", "#3434CE"),
        EmoteColor("red", "Red", "#FF5555"),
        EmoteColor("yellow", "Yellow", "#FFFF55"),
        EmoteColor("gold", "Gold", "#FFAA00"),
        EmoteColor("aqua", "Aqua", "#55FFFF"),
        EmoteColor("green", "Green", "#55FF55"),
        EmoteColor("dark_gray", "Dark Gray", "#555555"),
        EmoteColor("dark_green", "Dark Green", "#00AA00"),
        EmoteColor("dark_red", "Dark Red", "#AA0000"),
        EmoteColor("dark_aqua", "Dark Aqua", "#00AAAA"),
        EmoteColor("dark_purple", "Dark Purple", "#AA00AA"),
        EmoteColor("light_purple", "Light Purple", "#FF55FF"),
        EmoteColor("pastel_blue", "Pastel Blue", "#809FFF"),
        EmoteColor("pastel_dark_blue", "Pastel Dark Blue", "#476C9B"),
        EmoteColor("pastel_red", "Pastel Red", "#FF6666"),
        EmoteColor("pastel_yellow", "Pastel Yellow", "#FFFF99"),
        EmoteColor("pastel_gold", "Pastel Gold", "#FFE680"),
        EmoteColor("pastel_aqua", "Pastel Aqua", "#80FFFF"),
        EmoteColor("pastel_green", "Pastel Green", "#66CC66"),
        EmoteColor("pastel_purple", "Pastel Purple", "#CC99FF"),
        EmoteColor("pastel_pink", "Pastel Pink", "#FF99CC"),
        EmoteColor("pastel_orange", "Pastel Orange", "#FF964F"),
        EmoteColor("royal_purple", "Royal Purple", "#745296"),
        EmoteColor("cadet_gray", "Cadet Gray", "#8B9EB7"),
        EmoteColor("light_coral", "Light Coral", "#ED7B84"),
        EmoteColor("burnt_brown", "Burnt Brown", "#E7A274"),
        EmoteColor("emperor_rose", "Emperor Rose", "#F7388B")
    )

    /**
     * channelIndexOrDefault clamps against this list's last index, which is 8 with the nine
     * entries here.
     */
    val channels: List<Channel> = listOf(
        Channel("LOOC", "#looc"),
        Channel("SOOC", "#sooc"),
        Channel("QOOC", "#qooc"),
        Channel("WOOC", "#wooc"),
        Channel("Roleplay", "#rp"),
        Channel("Shout", "#s"),
        Channel("Undertone", "#q"),
        Channel("Whisper", "#w"),
        Channel("OOC", "#ooc")
    )

    /**
     * Nine opaque ARGB values, as many as channels holds; each literal needs toInt() because with
     * the FF alpha byte it is larger than Int.MAX_VALUE.
     */
    val channelLabelColors: List<Int> = listOf(
        0xFFB0B0B0.toInt(),
        0xFFFF5555.toInt(),
        0xFF55FFFF.toInt(),
        0xFF5555FF.toInt(),
        0xFF55FF55.toInt(),
        0xFFFF5555.toInt(),
        0xFF55FFFF.toInt(),
        0xFF5555FF.toInt(),
        0xFF555555.toInt()
    )

    /**
     * Null, blank or anything other than exactly # plus six hex digits falls back to #555555; a
     * valid value is trimmed and uppercased, so " #ff5555 " becomes "#FF5555".
     */
    fun normalizeHex(hex: String?): String {
        if (hex.isNullOrBlank()) return "#555555"
        val trimmed = hex.trim()
        if (!Regex("^#[0-9a-fA-F]{6}$").matches(trimmed)) {
            return "#555555"
        }
        return trimmed.uppercase()
    }

    /**
     * Finds the emoteColors position of the normalized hex; unknown or malformed values map to the
     * dark_gray entry, index 7, and coerceAtLeast(0) gives 0 if that id is absent.
     */
    fun colorIndexForHex(hex: String): Int {
        val normalized = normalizeHex(hex)
        val idx = emoteColors.indexOfFirst { it.hex.equals(normalized, ignoreCase = true) }
        return if (idx < 0) emoteColors.indexOfFirst { it.id == "dark_gray" }.coerceAtLeast(0) else idx
    }

    /**
     * Out-of-range indexes snap to the ends: -1 gives 0 and 20 gives 8.
     */
    fun channelIndexOrDefault(index: Int): Int = index.coerceIn(0, channels.lastIndex)

    /**
     * ORs the alpha byte onto the 24-bit value, so "#FF5555" becomes 0xFFFF5555; malformed text
     * has already been turned into #555555 by normalizeHex before parsing.
     */
    fun parseColor(hex: String, fallback: Int = 0xFF555555.toInt()): Int {
        val normalized = normalizeHex(hex)
        return try {
            0xFF000000.toInt() or normalized.drop(1).toInt(16)
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Emote rows show the name, or prefixOverride ("[!]" for ** lines), plus a space in the emote
     * colour; other rows show "name: " in fixed gray. A blank playerName shows as "Player".
     */
    fun previewPrefix(line: PreviewLine, playerName: String, emoteHex: String): PreviewPrefix {
        val effectiveName = if (playerName.isBlank()) "Player" else playerName
        return if (line.isEmote) {
            val prefixName = line.prefixOverride ?: effectiveName
            PreviewPrefix("$prefixName ", parseColor(emoteHex))
        } else {
            PreviewPrefix("$effectiveName: ", 0xFF555555.toInt())
        }
    }

    /**
     * Uses the same per-line rules as processOutgoingMessage but returns styled pieces per source
     * line, and keeps blank lines as empty rows so the preview follows the typed layout.
     */
    fun buildPreviewLines(rawMessage: String, emoteHex: String): List<PreviewLine> {
        val sourceLines = rawMessage.split('\n')
        // An all-blank message gives one gray placeholder row instead of an empty list.
        if (sourceLines.all { it.trim().isEmpty() }) {
            val styled = class_2561.method_43470("(empty message)")
                .method_27694 { it.method_27703(class_5251.method_27717(0x8E8E8E)) }
            return listOf(PreviewLine(styled, isEmote = false))
        }

        val output = mutableListOf<PreviewLine>()
        for (originalLine in sourceLines) {
            if (originalLine.trim().isEmpty()) {
                output.add(PreviewLine(class_2561.method_43470(""), isEmote = false))
                continue
            }

            val trimmedLine = originalLine.trim()
            // ** is tested first so "**alert" is not also read as a single-asterisk emote; the
            // marker and the spaces around it are removed from contentLine.
            val startsWithDoubleAsterisk = trimmedLine.startsWith("**")
            val startsWithAsterisk = trimmedLine.startsWith("*") && !startsWithDoubleAsterisk
            // Unmarked lines keep their original spacing here; applyCurlyQuotesRule trims them.
            val contentLine = when {
                startsWithDoubleAsterisk -> trimmedLine.substring(2).trim()
                startsWithAsterisk -> trimmedLine.substring(1).trim()
                else -> originalLine
            }
            // A line also counts as an emote when it holds a straight quote but does not open with
            // one: `He nods "yes"` is an emote, while `"yes"` is plain speech.
            val isEmote = startsWithAsterisk || startsWithDoubleAsterisk ||
                (originalLine.contains('"') && !trimmedLine.startsWith('"'))
            // Passed as capitalizeFirstWord, so speech is capitalised only when the line opens
            // with a quote.
            val startsWithQuote = contentLine.startsWith('"') || contentLine.startsWith(OPEN_QUOTE)
            // With emoteHex #5555FF, `*waves` becomes "#5555FFwaves.", and `*nods "sure"` goes
            // through processQuotesWithEmotes with capitalising off and becomes "#5555FFnods
            // #FFFFFF“sure.”".
            val formatted = if (startsWithAsterisk || startsWithDoubleAsterisk) {
                if (contentLine.contains('"')) {
                    applyCurlyQuotesRule(contentLine, startsWithQuote, emoteHex)
                } else {
                    emoteHex + ensureSentenceTerminator(contentLine)
                }
            } else {
                if (contentLine.contains('"')) {
                    applyCurlyQuotesRule(contentLine, startsWithQuote, emoteHex)
                } else {
                    // A plain line with no quote marks is treated as speech, so `hello` becomes
                    // "#FFFFFF“Hello.”".
                    applyCurlyQuotesRule(contentLine, true, emoteHex)
                }
            }
            val formattedText = processLineFormatting(formatted)
            // ** lines are always emotes and carry "[!]" in place of the player name.
            if (startsWithDoubleAsterisk) {
                output.add(PreviewLine(formattedText, isEmote = true, prefixOverride = "[!]"))
            } else {
                output.add(PreviewLine(formattedText, isEmote = isEmote))
            }
        }
        return output
    }

    /**
     * Builds one sendable string with the same line rules as buildPreviewLines, but drops blank
     * lines, turns each line's markup into § codes and joins the results with single spaces. An
     * all-blank message returns "", which chunkForChat turns into no chunks.
     */
    fun processOutgoingMessage(rawMessage: String, emoteHex: String): String {
        val sourceLines = rawMessage.split('\n')
        if (sourceLines.all { it.trim().isEmpty() }) {
            return ""
        }
        val output = mutableListOf<String>()
        for (originalLine in sourceLines) {
            if (originalLine.trim().isEmpty()) {
                continue
            }
            val trimmedLine = originalLine.trim()
            val startsWithDoubleAsterisk = trimmedLine.startsWith("**")
            val startsWithAsterisk = trimmedLine.startsWith("*") && !startsWithDoubleAsterisk
            val contentLine = when {
                startsWithDoubleAsterisk -> trimmedLine.substring(2).trim()
                startsWithAsterisk -> trimmedLine.substring(1).trim()
                else -> originalLine
            }
            val startsWithQuote = contentLine.startsWith('"') || contentLine.startsWith(OPEN_QUOTE)
            val formatted = if (startsWithAsterisk || startsWithDoubleAsterisk) {
                if (contentLine.contains('"')) {
                    applyCurlyQuotesRule(contentLine, startsWithQuote, emoteHex)
                } else {
                    emoteHex + ensureSentenceTerminator(contentLine)
                }
            } else {
                if (contentLine.contains('"')) {
                    applyCurlyQuotesRule(contentLine, startsWithQuote, emoteHex)
                } else {
                    applyCurlyQuotesRule(contentLine, true, emoteHex)
                }
            }
            // Lines that reduce to nothing after formatting are skipped so the join adds no double
            // spaces.
            val processed = processLineFormattingForSend(formatted).trim()
            if (processed.isNotEmpty()) {
                output.add(processed)
            }
        }
        return output.joinToString(" ")
    }

    // Splits the message into chat-sized pieces; every piece but the last ends with the continuation marker.
    fun chunkForChat(rawInput: String): List<String> {
        // Line breaks become spaces and leading whitespace is dropped, so blank input gives an
        // empty list and nothing is sent.
        var raw = rawInput.replace('\n', ' ').replace('\r', ' ')
        raw = raw.replaceFirst(Regex("^\\s+"), "")
        if (raw.isBlank()) {
            return emptyList()
        }
        // Text past MAX_MESSAGE_LENGTH (750) is cut off before splitting.
        if (raw.length > MAX_MESSAGE_LENGTH) {
            raw = raw.substring(0, MAX_MESSAGE_LENGTH)
        }
        val chunks = mutableListOf<String>()
        var position = 0
        // Loops while more than CHUNK_FINAL characters remain. Each body is at most
        // CHUNK_WITH_MARKER (254), so with the two-character marker every piece stays within 256.
        // For 600 characters with no spaces the cuts fall at 254 and 508, giving pieces of 256,
        // 256 and 92.
        while (raw.length - position > CHUNK_FINAL) {
            val sliceEnd = minOf(position + CHUNK_WITH_MARKER, raw.length)
            val slice = raw.substring(position, sliceEnd)
            // Breaks at the last space in the slice; with no space, or one only at index 0, the
            // slice is cut at its full length.
            var breakIndex = slice.lastIndexOf(' ')
            if (breakIndex <= 0) {
                breakIndex = slice.length
            }
            var chunkBody = slice.substring(0, breakIndex).replace(Regex("\\s+$"), "")
            if (chunks.isNotEmpty()) {
                chunkBody = chunkBody.replaceFirst(Regex("^\\s+"), "")
            }
            // If the part before the space was all whitespace, a hard cut is used instead so
            // position always advances and the loop ends.
            if (chunkBody.isEmpty()) {
                breakIndex = minOf(slice.length, CHUNK_WITH_MARKER)
                chunkBody = slice.substring(0, breakIndex)
            }
            chunks.add(chunkBody + CHUNK_MARKER)
            position += breakIndex
            // Skipping the spaces at the break keeps the next chunk from starting with them.
            while (position < raw.length && raw[position].isWhitespace()) {
                position++
            }
        }
        // The loop leaves at most CHUNK_FINAL characters, so this takes the rest; a
        // whitespace-only tail is dropped.
        val finalChunk = raw.substring(position, minOf(position + CHUNK_FINAL, raw.length)).replaceFirst(Regex("^\\s+"), "")
        if (finalChunk.isNotBlank()) {
            chunks.add(finalChunk)
        }
        return chunks
    }

    /**
     * The first chunk goes to client.execute at once. Each later chunk gets its own daemon thread
     * that sleeps delayMs times its index, so with the default 500 ms the chunk at index 2 is
     * queued about 1000 ms after the call. Spacing is measured from the call, not from the
     * previous send, and the order rests only on those offsets.
     */
    fun sendChunks(client: class_310, chunks: List<String>, delayMs: Long = 500) {
        if (chunks.isEmpty()) {
            return
        }
        client.execute { sendNow(client, chunks[0]) }
        for (index in 1 until chunks.size) {
            val message = chunks[index]
            thread(isDaemon = true, name = "lotc-message-mirror-send-$index") {
                try {
                    Thread.sleep(delayMs * index)
                } catch (_: InterruptedException) {
                    return@thread
                }
                client.execute { sendNow(client, message) }
            }
        }
    }

    /**
     * Trims the command and ignores blank ones; the send is skipped when client.field_1724 or its
     * field_3944 is null at execution time.
     */
    fun sendChannelCommand(client: class_310, command: String) {
        val message = command.trim()
        if (message.isBlank()) {
            return
        }
        client.execute {
            val player = client.field_1724 ?: return@execute
            val handler = player.field_3944 ?: return@execute
            handler.method_45729(message)
        }
    }

    /**
     * Null or blank addresses give false; otherwise it tests for a fixed host fragment in the
     * lowercased address, so any letter case of it matches.
     */
    fun shouldUseLotcJoinAuto(serverAddress: String?): Boolean {
        if (serverAddress.isNullOrBlank()) {
            return false
        }
        return serverAddress.lowercase().contains("lotc.co")
    }

    /**
     * Preview formatter. A gradient match wins: the text before and after it is formatted
     * recursively, and the gradient text gets only its start colour. Without a gradient, each
     * #RRGGBB run is coloured over its bold and italic pieces, and the text between runs goes
     * through processSimpleFormatting. Each piece is passed to result.method_10852 in order.
     */
    private fun processLineFormatting(line: String): class_5250 {
        val result = class_2561.method_43470("")
        val gradientMatcher = GRADIENT_PATTERN.matcher(line)
        if (gradientMatcher.find()) {
            val beforeGradient = line.substring(0, gradientMatcher.start())
            val startColor = gradientMatcher.group(1)
            val endColor = gradientMatcher.group(2)
            val gradientText = gradientMatcher.group(3)
            val afterGradient = line.substring(gradientMatcher.end())
            if (beforeGradient.isNotEmpty()) {
                result.method_10852(processLineFormatting(beforeGradient))
            }
            result.method_10852(createGradientText(resolvePlaceholders(gradientText), startColor, endColor))
            if (afterGradient.isNotEmpty()) {
                result.method_10852(processLineFormatting(afterGradient))
            }
            return result
        }

        var hexMatcher = HEX_COLOR_PATTERN.matcher(line)
        var textAfterHex = line
        while (hexMatcher.find()) {
            val beforeColor = textAfterHex.substring(0, hexMatcher.start())
            val hexColor = hexMatcher.group(1)
            val coloredText = hexMatcher.group(2)
            if (beforeColor.isNotEmpty()) {
                result.method_10852(processSimpleFormatting(beforeColor))
            }
            try {
                val color = hexColor.toInt(16)
                val coloredComponent = parseBoldItalic(resolvePlaceholders(coloredText))
                // The colour is applied after bold and italic parsing so it reaches every nested
                // piece.
                applyColorToText(coloredComponent, color)
                result.method_10852(coloredComponent)
            } catch (_: NumberFormatException) {
                result.method_10852(class_2561.method_43470("#$hexColor$coloredText"))
            }
            // The matcher is rebuilt on the remaining text, so the next start() is relative to
            // textAfterHex, as the substring at the top of the loop expects.
            textAfterHex = textAfterHex.substring(hexMatcher.end())
            hexMatcher = HEX_COLOR_PATTERN.matcher(textAfterHex)
        }

        if (textAfterHex.isNotEmpty()) {
            result.method_10852(processSimpleFormatting(textAfterHex))
        }
        return result
    }

    /**
     * Send formatter. Placeholders are filled first so their values are formatted too. Bold and
     * italic run next, while colours are still #RRGGBB text, so the colour that lastHexBefore puts
     * back after each §r is then converted by the gradient and hex passes.
     */
    private fun processLineFormattingForSend(line: String): String {
        var processed: String = resolvePlaceholders(line)
        processed = processLegacyBoldItalic(processed)
        processed = processLegacyGradients(processed)
        processed = processLegacyHexColors(processed)
        processed = cleanupLegacyFormatting(processed)
        return processed
    }

    /**
     * Replaces each gradient with the § form of its start colour followed by its text; the end
     * colour is dropped. quoteReplacement keeps any $ or \ in the text from being read as group
     * references.
     */
    private fun processLegacyGradients(input: String): String {
        val matcher = GRADIENT_PATTERN.matcher(input)
        val output = StringBuffer()
        while (matcher.find()) {
            val startColor = matcher.group(1)
            val gradientText = matcher.group(3)
            val replacement = formatHexForLegacy(startColor) + gradientText
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement))
        }
        matcher.appendTail(output)
        return output.toString()
    }

    /**
     * "#FF5555hi" becomes "§x§F§F§5§5§5§5hi"; a code with empty group 2 still converts.
     */
    private fun processLegacyHexColors(input: String): String {
        val matcher = HEX_COLOR_PATTERN.matcher(input)
        val output = StringBuffer()
        while (matcher.find()) {
            val hexColor = matcher.group(1)
            val coloredText = matcher.group(2)
            val replacement = formatHexForLegacy(hexColor) + coloredText
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement))
        }
        matcher.appendTail(output)
        return output.toString()
    }

    /**
     * Order matters: ^/x/^ has to be consumed before BOLD_PATTERN and ITALIC_PATTERN can take its
     * ^ and / marks apart.
     */
    private fun processLegacyBoldItalic(input: String): String {
        var output = input
        output = applyLegacyPattern(output, BOLD_ITALIC_PATTERN, bold = true, italic = true)
        output = applyLegacyPattern(output, BOLD_PATTERN, bold = true, italic = false)
        output = applyLegacyPattern(output, ITALIC_PATTERN, bold = false, italic = true)
        return output
    }

    /**
     * Each span becomes §o and/or §l, the inner text, §r, then the last colour code found up to
     * the match end, so the colour resumes after the reset. An opening curly quote and any text
     * before it stay ahead of the codes, and a closing quote at the end moves after them.
     * "#FF5555^hi^" gives "#FF5555§lhi§r#FF5555".
     */
    private fun applyLegacyPattern(input: String, pattern: Pattern, bold: Boolean, italic: Boolean): String {
        val matcher = pattern.matcher(input)
        val output = StringBuffer()
        while (matcher.find()) {
            var inner: String = matcher.group(1)
            var prefix = ""
            var suffix = ""
            val openQuoteIdx = inner.indexOf(OPEN_QUOTE)
            if (openQuoteIdx != -1) {
                prefix = inner.substring(0, openQuoteIdx + 1)
                inner = inner.substring(openQuoteIdx + 1)
            }
            val closeQuoteIdx = inner.lastIndexOf(CLOSE_QUOTE)
            if (closeQuoteIdx == inner.length - 1 && closeQuoteIdx != -1) {
                suffix = "\u201D"
                inner = inner.substring(0, inner.length - 1)
            }
            var replacement = prefix
            if (italic) replacement += "§o"
            if (bold) replacement += "§l"
            replacement += inner
            replacement += "§r"
            replacement += lastHexBefore(input.substring(0, matcher.end()))
            replacement += suffix
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement))
        }
        matcher.appendTail(output)
        return output.toString()
    }

    /**
     * Returns group 1 of the last match, a # plus six digits, or "" when there is none; for a
     * gradient that is its start colour, so "#111111>>#222222ab" gives "#111111".
     */
    private fun lastHexBefore(text: String): String {
        val matcher = HEX_OR_GRADIENT_START_PATTERN.matcher(text)
        var last = ""
        while (matcher.find()) {
            last = matcher.group(1)
        }
        return last
    }

    private fun formatHexForLegacy(hex: String): String {
        val output = StringBuilder()
        output.append("§x")
        for (ch in hex) {
            // Each digit costs two characters after the two-character marker, so one color code
            // adds 14 characters toward the chunk limits.
            output.append('§').append(ch)
        }
        return output.toString()
    }

    /**
     * Runs of §r collapse to one, and a line that ends in a bare § code gets §r appended, so
     * "hi§l" becomes "hi§l§r".
     */
    private fun cleanupLegacyFormatting(input: String): String {
        var cleaned = input.replace(Regex("(§r)+"), "§r")
        if (cleaned.matches(Regex(".*§[0-9a-fk-orx]$", RegexOption.IGNORE_CASE))) {
            cleaned += "§r"
        }
        return cleaned
    }

    /**
     * Plain preview text: placeholders are filled, then bold and italic are parsed with no colour.
     */
    private fun processSimpleFormatting(text: String): class_5250 {
        return parseBoldItalic(resolvePlaceholders(text))
    }

    private fun parseBoldItalic(input: String): class_5250 {
        return parsePattern(input, BOLD_ITALIC_PATTERN, bold = true, italic = true)
    }

    /**
     * Parses one markup level and hands the rest to the next: text outside the matches and the
     * text inside each match both go through parseNextLevel, and the inner result gets this
     * level's bold and/or italic. A curly quote at either edge of a span is split off and left
     * unbolded, and is italic only at an italic level.
     */
    private fun parsePattern(
        input: String,
        pattern: Pattern,
        bold: Boolean,
        italic: Boolean
    ): class_5250 {
        val matcher = pattern.matcher(input)
        var lastEnd = 0
        val result = class_2561.method_43470("")
        while (matcher.find()) {
            val before = input.substring(lastEnd, matcher.start())
            if (before.isNotEmpty()) {
                result.method_10852(parseNextLevel(before, pattern))
            }
            var inner: String = matcher.group(1)
            var prefix = ""
            var suffix = ""
            if (inner.startsWith(OPEN_QUOTE)) {
                prefix = "\u201C"
                inner = inner.substring(1)
            }
            if (inner.endsWith(CLOSE_QUOTE)) {
                suffix = "\u201D"
                inner = inner.substring(0, inner.length - 1)
            }
            if (prefix.isNotEmpty()) {
                val prefixText = class_2561.method_43470(prefix)
                if (italic) {
                    prefixText.method_27694 { it.method_10978(true) }
                }
                result.method_10852(prefixText)
            }
            val styledInner = parseNextLevel(inner, pattern)
            styledInner.method_27694 { style ->
                var next = style
                if (bold) next = next.method_10982(true)
                if (italic) next = next.method_10978(true)
                next
            }
            result.method_10852(styledInner)
            if (suffix.isNotEmpty()) {
                val suffixText = class_2561.method_43470(suffix)
                if (italic) {
                    suffixText.method_27694 { it.method_10978(true) }
                }
                result.method_10852(suffixText)
            }
            lastEnd = matcher.end()
        }
        if (lastEnd < input.length) {
            val tail = input.substring(lastEnd)
            result.method_10852(parseNextLevel(tail, pattern))
        }
        return result
    }

    /**
     * Fixed chain BOLD_ITALIC, BOLD, ITALIC, then plain text; the identity check works because
     * only the three private Pattern fields ever reach parsePattern.
     */
    private fun parseNextLevel(segment: String, currentPattern: Pattern): class_5250 {
        return when {
            currentPattern === BOLD_ITALIC_PATTERN -> parsePattern(segment, BOLD_PATTERN, bold = true, italic = false)
            currentPattern === BOLD_PATTERN -> parsePattern(segment, ITALIC_PATTERN, bold = false, italic = true)
            else -> class_2561.method_43470(segment)
        }
    }

    /**
     * Colours the whole text with the startHex value; if that value fails to parse, the text is
     * returned unstyled.
     */
    private fun createGradientText(text: String, startHex: String, endHex: String): class_5250 {
        return try {
            val startColor = startHex.toInt(16)
            class_2561.method_43470(text).method_27694 { it.method_27703(class_5251.method_27717(startColor)) }
        } catch (_: NumberFormatException) {
            class_2561.method_43470(text)
        }
    }

    /**
     * Masks the colour to 24 bits, colours this piece, then recurses into each class_5250 in
     * method_10855 so nested pieces carry the colour too.
     */
    private fun applyColorToText(text: class_5250, color: Int) {
        val colorValue = class_5251.method_27717(color and 0xFFFFFF)
        text.method_27694 { it.method_27703(colorValue) }
        for (sibling in text.method_10855()) {
            if (sibling is class_5250) {
                applyColorToText(sibling, color)
            }
        }
    }

    /**
     * Falls back to "Player" when client.field_1724 is null.
     */
    private fun currentUsername(): String {
        return class_310.method_1551().field_1724?.method_5477()?.string ?: "Player"
    }

    /**
     * Gives "localhost" when method_1558 returns null or its field_3752 is null.
     */
    private fun currentServerName(): String {
        val serverInfo: class_642? = class_310.method_1551().method_1558()
        return serverInfo?.field_3752 ?: "localhost"
    }

    /**
     * Values are read at call time, so the preview and the sent text can show different %time%
     * values if the minute changes between them.
     */
    private fun resolvePlaceholders(text: String): String {
        var processed = text.replace("%username%", currentUsername())
        val time = LocalTime.now().format(timeFormatter)
        processed = processed.replace("%time%", time)
        processed = processed.replace("%server%", currentServerName())
        return processed
    }

    private fun applyCurlyQuotesRule(input: String, emoteHex: String): String {
        return applyCurlyQuotesRule(input, true, emoteHex)
    }

    /**
     * Checks in order: blank input is returned as is; a lone " or "" becomes a white “.”; text
     * with inner quote marks goes to processQuotesWithEmotes; text already in curly quotes passes
     * through; otherwise one outer pair of straight quotes is removed and the body gets a
     * terminator and optional capital, so "hi" becomes #FFFFFF“Hi.”.
     */
    private fun applyCurlyQuotesRule(input: String, capitalizeFirstWord: Boolean, emoteHex: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) {
            return input
        }
        if (trimmed == "\"" || trimmed == "\"\"") {
            return "#FFFFFF$OPEN_QUOTE.$CLOSE_QUOTE"
        }
        if (containsManualQuotes(trimmed)) {
            return processQuotesWithEmotes(trimmed, capitalizeFirstWord, emoteHex)
        }
        if (trimmed.startsWith(OPEN_QUOTE) && (trimmed.endsWith(".$CLOSE_QUOTE") || trimmed.endsWith(CLOSE_QUOTE))) {
            return trimmed
        }
        if (trimmed.startsWith('"') && trimmed.endsWith('"') && trimmed.length > 2) {
            var inner = trimmed.substring(1, trimmed.length - 1).trim()
            if (!inner.endsWith('.') && !inner.endsWith('?') && !inner.endsWith('!')) {
                inner += "."
            }
            val body = if (capitalizeFirstWord) capitalizeFirst(inner) else inner
            return "#FFFFFF$OPEN_QUOTE$body$CLOSE_QUOTE"
        }
        var inner = trimmed
        if (!inner.endsWith('.') && !inner.endsWith('?') && !inner.endsWith('!')) {
            inner += "."
        }
        val body = if (capitalizeFirstWord) capitalizeFirst(inner) else inner
        return "#FFFFFF$OPEN_QUOTE$body$CLOSE_QUOTE"
    }

    /**
     * True for any straight quote except a single pair wrapping the whole text with none inside:
     * "hi" gives false, while `he said "hi"` and `"a" b "c"` give true.
     */
    private fun containsManualQuotes(text: String): Boolean {
        if (text.length < 2) return false
        if (text.startsWith('"') && text.endsWith('"') && text.length > 2) {
            val inner = text.substring(1, text.length - 1)
            return inner.contains('"')
        }
        return text.contains('"')
    }

    /**
     * Walks the text once, toggling at each straight quote. Narration between quotes gets emoteHex
     * in front, and quoted parts become #FFFFFF curly-quoted pieces separated by spaces. Only the
     * first non-empty quote is capitalised, and a quote gets a terminator only when nothing
     * follows it. An unclosed quote runs to the end, and the result gets a final period unless it
     * already ends in a closing quote or terminator.
     */
    private fun processQuotesWithEmotes(text: String, capitalizeFirstWord: Boolean, emoteHex: String): String {
        val result = StringBuilder()
        var pos = 0
        var insideQuote = false
        var quoteStart = -1
        var firstQuoteDone = false
        val length = text.length
        for (i in 0 until length) {
            val c = text[i]
            if (c == '"') {
                if (!insideQuote) {
                    if (i > pos) {
                        val emoteText = text.substring(pos, i).trim()
                        if (emoteText.isNotEmpty()) {
                            result.append(emoteHex).append(emoteText).append(' ')
                        }
                    }
                    quoteStart = i
                    insideQuote = true
                } else {
                    if (quoteStart >= 0) {
                        var quotedText = text.substring(quoteStart + 1, i).trim()
                        val remainingAfter = text.substring(i + 1).trim()
                        // An empty quote shows as “.” at the end of the text and as “” anywhere
                        // else.
                        if (quotedText.isEmpty()) {
                            if (remainingAfter.isEmpty()) {
                                result.append("#FFFFFF$OPEN_QUOTE.$CLOSE_QUOTE ")
                            } else {
                                result.append("#FFFFFF$OPEN_QUOTE$CLOSE_QUOTE ")
                            }
                        } else {
                            if (!firstQuoteDone && capitalizeFirstWord) {
                                quotedText = capitalizeFirst(quotedText)
                                firstQuoteDone = true
                            }
                            if (remainingAfter.isEmpty()) {
                                quotedText = ensureSentenceTerminator(quotedText)
                            }
                            result.append("#FFFFFF$OPEN_QUOTE").append(quotedText).append(CLOSE_QUOTE).append(' ')
                        }
                    }
                    pos = i + 1
                    insideQuote = false
                    quoteStart = -1
                }
            }
        }
        if (insideQuote && quoteStart >= 0) {
            var quotedText = text.substring(quoteStart + 1).trim()
            if (quotedText.isNotEmpty()) {
                if (!firstQuoteDone && capitalizeFirstWord) {
                    quotedText = capitalizeFirst(quotedText)
                }
                quotedText = ensureSentenceTerminator(quotedText)
                result.append("#FFFFFF$OPEN_QUOTE").append(quotedText).append(CLOSE_QUOTE)
            } else {
                result.append("#FFFFFF$OPEN_QUOTE.$CLOSE_QUOTE")
            }
        } else if (pos < text.length) {
            val emoteText = text.substring(pos).trim()
            if (emoteText.isNotEmpty()) {
                result.append(emoteHex).append(emoteText)
            }
        }
        var output = result.toString().trim()
        if (output.isNotEmpty()) {
            val lastChar = output.last()
            if (lastChar != CLOSE_QUOTE && lastChar != '.' && lastChar != '?' && lastChar != '!') {
                output += "."
            }
        }
        return output
    }

    /**
     * A lowercase first letter is replaced by its titlecase form; only index 0 changes.
     */
    private fun capitalizeFirst(input: String): String {
        if (input.isEmpty()) {
            return input
        }
        val c = input[0]
        val first = if (c.isLowerCase()) c.titlecase() else c.toString()
        return first + input.substring(1)
    }

    /**
     * "waves" becomes "waves."; text that already ends in ., ! or ? and the empty string come back
     * unchanged.
     */
    private fun ensureSentenceTerminator(input: String): String {
        if (input.isEmpty()) {
            return input
        }
        return when (input.last()) {
            '!', '.', '?' -> input
            else -> "$input."
        }
    }

    /**
     * Same null guards as sendChannelCommand; sendChunks calls this inside its client.execute
     * blocks.
     */
    private fun sendNow(client: class_310, message: String) {
        val player = client.field_1724 ?: return
        val handler = player.field_3944 ?: return
        handler.method_45729(message)
    }

    /**
     * Two characters, so CHUNK_WITH_MARKER plus the marker equals CHUNK_FINAL.
     */
    private const val CHUNK_MARKER = "--"
    private const val CHUNK_WITH_MARKER = 254
    private const val CHUNK_FINAL = 256
    /**
     * chunkForChat truncates longer input to this length rather than rejecting it.
     */
    const val MAX_MESSAGE_LENGTH = 750
}

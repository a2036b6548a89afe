/*
 * Prepares roleplay chat text for a Minecraft client in two directions: on-screen preview and
 * sending. For the preview, buildPreviewLines decides for each line whether it is an emote or
 * speech. It rewrites straight quotes into white curly-quoted speech, with emote-colored narration
 * written as inline "#RRGGBB" markup, and processLineFormatting turns that markup plus ^ and /
 * markers into class_5250 trees. For sending, translateComposerText can pass quoted speech through
 * a translator that a registered module supplies, and processOutgoingMessage strips markup and
 * control characters. chunkForChat splits text into chat-sized pieces, and sendChunks posts them
 * through client.execute with staggered delays. Emote colors, channels and translation languages
 * are fixed tables, widened only by the custom colors that callers pass in.
 */
package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.MessageMirrorTranslationProvider
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.services.MessageMirrorConfigFile
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.concurrent.thread
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_5250
import net.minecraft.class_5251

object NativeComposerCore {
    /**
     * Pairs a label with its command string; sendChannelCommand sends any string without a leading
     * '/' through method_45729, which covers every built-in entry.
     */
    data class Channel(
        val displayName: String,
        val command: String
    )

    /**
     * id is the key emoteColorSelectionCommand sends for built-in colors; hex is held as uppercase
     * '#RRGGBB', so the case-insensitive hex comparisons elsewhere line up with normalizeHex
     * output.
     */
    data class EmoteColor(
        val id: String,
        val displayName: String,
        val hex: String
    )

    /**
     * One rendered preview row; isEmote and prefixOverride only steer previewPrefix, where a
     * non-null override replaces the player name (buildPreviewLines sets "[!]" for lines starting
     * with "**").
     */
    data class PreviewLine(
        val text: class_2561,
        val isEmote: Boolean,
        val prefixOverride: String? = null
    )

    /**
     * Prefix text with a color int, as produced by parseColor or the fixed gray used for speech
     * lines.
     */
    data class PreviewPrefix(
        val text: String,
        val color: Int
    )

    /**
     * Hard cap applied by chunkForChat: text past the first 750 characters is dropped before
     * chunking and is never sent.
     */
    const val MAX_MESSAGE_LENGTH = 750
    /**
     * Cap on accepted entries in customEmoteColors; entries skipped for a bad hex or a blank name
     * do not count toward it.
     */
    const val MAX_CUSTOM_EMOTE_COLORS = 32
    /**
     * Custom names are trimmed, then cut to this many characters before the blank check and before
     * the id is derived from them.
     */
    const val MAX_CUSTOM_EMOTE_COLOR_NAME_LENGTH = 24
    /**
     * Language ids are compared after trimming and lowercasing in translationLanguageOrDefault;
     * "off" is also the fallback because it is first in translationLanguages.
     */
    const val TRANSLATION_LANGUAGE_OFF = "off"
    const val TRANSLATION_LANGUAGE_OLD_BLAH = "oldblah"
    const val TRANSLATION_LANGUAGE_ANCIENT_ELVEN = "ancientelven"
    const val TRANSLATION_LANGUAGE_LOW_DRACONIC = "lowdraconic"
    const val TRANSLATION_LANGUAGE_DURNGO = "durngo"
    /**
     * Module ids passed to ModuleManager.byId when checking whether a language can be used.
     */
    private const val OLD_BLAH_MODULE_ID = "oldblah"
    private const val ANCIENT_ELVEN_MODULE_ID = "ancientelven"
    private const val LOW_DRACONIC_MODULE_ID = "lowdraconic"
    private const val DURNGO_MODULE_ID = "durngo"
    /**
     * strict_mode appears in the settings of two languages; translateComposerText receives it as a
     * single strictMode flag, and only the Old Blah and Durngo paths read it.
     */
    const val TRANSLATION_SETTING_STRICT_MODE = "strict_mode"
    const val TRANSLATION_SETTING_OLD_BLAH_GRAMMAR = "old_blah_grammar"

    /**
     * Chunk sizes for chunkForChat: a non-final chunk holds at most 254 characters plus the
     * two-character marker, which equals the 256 allowed in the final chunk.
     */
    private const val CHUNK_FINAL = 256
    private const val CHUNK_WITH_MARKER = 254
    private const val CHUNK_MARKER = "--"
    /**
     * Followed by a space and a built-in color id in emoteColorSelectionCommand.
     */
    private const val EMOTE_COLOR_COMMAND_PREFIX = "/chat settings emotecolor"
    /**
     * Speech delimiters: a straight quote opens and also closes a quote, while a curly opener
     * closes only on the matching curly close; the preview rewrites speech into the curly pair.
     */
    private const val STRAIGHT_QUOTE = '\u0022'
    private const val OPEN_QUOTE = '\u201C'
    private const val CLOSE_QUOTE = '\u201D'
    /**
     * Markers that make isLikelyExplicitEmote treat unquoted text as an emote and leave it
     * untranslated; prefixes are checked after trimming leading space, suffixes after trimming
     * trailing space.
     */
    private val EXPLICIT_EMOTE_PREFIXES = listOf("*", "[!]", "'s")
    private val EXPLICIT_EMOTE_SUFFIXES = listOf("*", "[!]")

    /**
     * Group 1 is the six-digit color and group 2 the run it colors; the run stops at the next '#'
     * or '>', so a following color token or a gradient arrow starts a new match.
     */
    private val HEX_COLOR_PATTERN = Pattern.compile("#([0-9a-fA-F]{6})([^#>]*)")
    /**
     * Start color, end color and the text up to the next '#'; processLineFormatting checks this
     * before HEX_COLOR_PATTERN, so a gradient's start color is not read as a plain color token.
     */
    private val GRADIENT_PATTERN = Pattern.compile("#([0-9a-fA-F]{6})>>#([0-9a-fA-F]{6})([^#]*)")
    /**
     * Matches the same color and gradient tokens without their text, so
     * sanitizeOutgoingForNativeChat drops only the markup; for "#FF0000>>#0000FFhi" only "hi"
     * survives.
     */
    private val HEX_MARKUP_TOKEN = Regex("#[0-9a-fA-F]{6}(>>#[0-9a-fA-F]{6})?")
    /**
     * Accepts user input with or without a leading '#', e.g. "ff5555" or "#FF5555", and rejects
     * anything else, including three-digit shorthand.
     */
    private val HEX_INPUT_PATTERN = Regex("^#?[0-9a-fA-F]{6}$")
    /**
     * Runs of anything other than lowercase letters and digits; makeCustomId collapses each run to
     * one underscore after lowercasing the name.
     */
    private val CUSTOM_ID_SANITIZER = Regex("[^a-z0-9]+")
    /**
     * Characters that sanitizeOutgoingForNativeChat removes from outgoing text, along with ISO
     * control characters.
     */
    private const val SECTION_SIGN = '\u00A7'
    private const val UTF8_C2_PREFIX = '\u00C2'
    /**
     * Non-greedy, so "/a/ and /b/" yields two italic runs; the lookahead in BOLD_PATTERN keeps a
     * "^/" opener from being read as plain bold and leaves it to BOLD_ITALIC_PATTERN.
     */
    private val ITALIC_PATTERN = Pattern.compile("/(.+?)/")
    private val BOLD_PATTERN = Pattern.compile("\\^(?!/)(.+?)\\^")
    private val BOLD_ITALIC_PATTERN = Pattern.compile("\\^/(.+?)/\\^")
    /**
     * A word starts with a letter and may go on with letters, apostrophes and hyphens, so "don't"
     * and "half-elf" reach the translator whole, while digits and punctuation stay as typed.
     */
    private val TRANSLATABLE_WORD_PATTERN = Regex("\\p{L}[\\p{L}'-]*")
    /**
     * Data ids whose presence translationDataAvailable checks; a module language is offered only
     * if its module is registered and this data resolves.
     */
    private val OLD_BLAH_DATA_ID = class_2960.method_60655("oldblah", "data/oldblah_data.json")
    private val ANCIENT_ELVEN_DATA_ID = class_2960.method_60655("ancientelven", "data/ancient_elven_data.json")
    private val LOW_DRACONIC_DATA_ID = class_2960.method_60655("lowdraconic", "data/low_draconic_data.json")
    private val DURNGO_DATA_ID = class_2960.method_60655("durngo", "data/durngo_data.json")

    /**
     * 24-hour clock used for %time%, e.g. 09:05.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Built-in palette of 27 entries; combinedEmoteColors appends custom colors after it, so the
     * indexes colorIndexForHex returns for built-ins do not depend on which customs exist.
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
        EmoteColor("burnt_brown", "Burnt Brown", "#E7A274")
    )
    /**
     * channelIndexOrDefault clamps indexes into this list.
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
     * Nine color ints, the same count as channels, so an index clamped by channelIndexOrDefault is
     * also in range here.
     */
    val channelLabelColors = listOf(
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
     * The first entry must stay "off", because translationLanguageOrDefault falls back to
     * translationLanguages.first() for null or unknown ids.
     */
    val translationLanguages = listOf(
        TranslationLanguage(
            TRANSLATION_LANGUAGE_OFF,
            "Off",
            "Disable translation for preview and send."
        ),
        TranslationLanguage(
            TRANSLATION_LANGUAGE_OLD_BLAH,
            "Old Blah",
            "Translate your message into Old Blah.",
            listOf(
                TranslationSetting(
                    TRANSLATION_SETTING_STRICT_MODE,
                    "Strict match",
                    "Only translate exact dictionary matches."
                ),
                TranslationSetting(
                    TRANSLATION_SETTING_OLD_BLAH_GRAMMAR,
                    "Experimental grammar",
                    "Apply first-pass grammar/suffix rules."
                )
            )
        ),
        TranslationLanguage(
            TRANSLATION_LANGUAGE_ANCIENT_ELVEN,
            "Ancient Elven",
            "Translate your message into Ancient Elven."
        ),
        TranslationLanguage(
            TRANSLATION_LANGUAGE_LOW_DRACONIC,
            "Low Draconic",
            "Translate your message into Low Draconic."
        ),
        TranslationLanguage(
            TRANSLATION_LANGUAGE_DURNGO,
            "Al'tahrn-Durngo",
            "Translate your message into The Black Tongue.",
            listOf(
                TranslationSetting(
                    TRANSLATION_SETTING_STRICT_MODE,
                    "Strict match",
                    "Only translate exact dictionary matches."
                )
            )
        )
    )

    /**
     * Looks the color up among built-ins only, first by id and then by hex. A custom color
     * resolves only when its hex equals a built-in one: a custom "#FF5555" yields "/chat settings
     * emotecolor red", while a custom "#008080" with no built-in twin yields null, as does a blank
     * id.
     */
    fun emoteColorSelectionCommand(color: EmoteColor): String? {
        val normalizedId = color.id.trim().lowercase()
        if (normalizedId.isBlank()) return null

        val resolvedColorId = emoteColors.firstOrNull { it.id == normalizedId }?.id
            ?: emoteColors.firstOrNull { it.hex.equals(color.hex, ignoreCase = true) }?.id
            ?: return null

        return "$EMOTE_COLOR_COMMAND_PREFIX $resolvedColorId"
    }

    /**
     * Trims and lowercases, so " OldBlah " resolves to the Old Blah entry; null, blank and unknown
     * ids all fall back to the first entry.
     */
    fun translationLanguageOrDefault(languageId: String?): TranslationLanguage {
        val normalized = languageId?.trim()?.lowercase().orEmpty()
        return translationLanguages.firstOrNull { it.id == normalized } ?: translationLanguages.first()
    }

    /**
     * Always keeps "off", and keeps module-backed languages only while
     * isTranslationLanguageAvailable reports them usable; each call checks ModuleManager and the
     * resource data again.
     */
    fun visibleTranslationLanguages(): List<TranslationLanguage> =
        translationLanguages.filter { isTranslationLanguageVisible(it.id) }

    /**
     * "off", and any id that resolves to it, is available. Each module language needs its module
     * registered and its data id present, and Old Blah also needs the module to act as its
     * translation provider.
     */
    fun isTranslationLanguageAvailable(languageId: String?): Boolean =
        when (translationLanguageOrDefault(languageId).id) {
            TRANSLATION_LANGUAGE_OLD_BLAH -> oldBlahTranslationAvailable()
            TRANSLATION_LANGUAGE_ANCIENT_ELVEN -> moduleTranslationAvailable(ANCIENT_ELVEN_MODULE_ID, ANCIENT_ELVEN_DATA_ID)
            TRANSLATION_LANGUAGE_DURNGO -> moduleTranslationAvailable(DURNGO_MODULE_ID, DURNGO_DATA_ID)
            TRANSLATION_LANGUAGE_LOW_DRACONIC -> lowDraconicTranslationAvailable()
            else -> true
        }

    /**
     * Does not check availability itself: it returns the text for a module language even when that
     * language is usable, and null for "off" or unknown ids.
     */
    fun translationLanguageUnavailableReason(languageId: String?): String? =
        when (translationLanguageOrDefault(languageId).id) {
            TRANSLATION_LANGUAGE_OLD_BLAH ->
                "Old Blah module is not installed, its dictionary data is missing, or it does not expose NativeComposer translation."

            TRANSLATION_LANGUAGE_ANCIENT_ELVEN ->
                "Ancient Elven module is not installed or its dictionary data is missing."

            TRANSLATION_LANGUAGE_DURNGO ->
                "Al'tahrn-Durngo module is not installed or its dictionary data is missing."

            TRANSLATION_LANGUAGE_LOW_DRACONIC ->
                "Low Draconic module is not installed or its dictionary data is missing."

            else -> null
        }

    /**
     * Returns rawText unchanged when translation is disabled, the text is blank, the resolved
     * language is unavailable or "off", or translation throws. Otherwise translateRoleplaySpeech
     * decides which parts go through translateAll. strictMode is read by the Old Blah and Durngo
     * paths, oldBlahExperimentalGrammar only by Old Blah.
     */
    fun translateComposerText(
        rawText: String,
        context: ClientContext,
        translationEnabled: Boolean,
        languageId: String,
        strictMode: Boolean,
        oldBlahExperimentalGrammar: Boolean
    ): String {
        if (!translationEnabled || rawText.isBlank()) return rawText

        val resolvedLanguage = translationLanguageOrDefault(languageId)
        if (!isTranslationLanguageAvailable(resolvedLanguage.id)) return rawText

        // Each module branch below works word by word through translateWordStream; a word whose
        // lookup throws or returns null is kept as typed.
        val translateAll: (String) -> String = when (resolvedLanguage.id) {
            TRANSLATION_LANGUAGE_OLD_BLAH -> { input ->
                translateOldBlah(input, context, strictMode, oldBlahExperimentalGrammar)
            }

            TRANSLATION_LANGUAGE_ANCIENT_ELVEN -> { input ->
                translateWordStream(input) { word ->
                    runCatching { context.ancientElven.translate(word) }.getOrNull()
                }
            }

            TRANSLATION_LANGUAGE_DURNGO -> { input ->
                translateWordStream(input) { word ->
                    runCatching {
                        // Strict mode calls translateExact instead of translate.
                        if (strictMode) context.durngo.translateExact(word) else context.durngo.translate(word)
                    }.getOrNull()
                }
            }

            TRANSLATION_LANGUAGE_LOW_DRACONIC -> { input ->
                translateWordStream(input) { word ->
                    runCatching { context.lowDraconic.translate(word) }.getOrNull()
                }
            }

            // Returns from translateComposerText itself; this is how an unknown languageId,
            // resolved to "off", comes back unchanged.
            TRANSLATION_LANGUAGE_OFF -> return rawText
            else -> { input -> input }
        }

        // A failure anywhere in segmenting or translating falls back to the untranslated text.
        return runCatching { translateRoleplaySpeech(rawText, translateAll) }.getOrDefault(rawText)
    }

    // Only quoted speech is translated; plain text is translated whole unless it looks like an emote.
    private fun translateRoleplaySpeech(rawText: String, translateAll: (String) -> String): String {
        val segments = splitSpeechSegments(rawText)
        // A quoted segment holding only punctuation, such as "...", does not count as speech.
        val hasQuotedSpeech = segments.any { it.quoted && it.text.any(Char::isLetter) }
        if (!hasQuotedSpeech) {
            if (isLikelyExplicitEmote(rawText)) return rawText
            return translateAll(rawText)
        }

        return buildString(rawText.length) {
            for (segment in segments) {
                if (segment.quoted) {
                    append(translateAll(segment.text))
                } else {
                    append(segment.text)
                }
            }
        }
    }

    /**
     * Splits the text into plain and quoted segments, keeping the quote characters inside the
     * quoted segment so the joined segments equal the input. For He said "hi" ok the segments are
     * "He said " (plain), "\"hi\"" (quoted) and " ok" (plain).
     */
    private fun splitSpeechSegments(rawText: String): List<SpeechSegment> {
        if (rawText.isEmpty()) return listOf(SpeechSegment(rawText, quoted = false))

        val segments = mutableListOf<SpeechSegment>()
        var inQuote = false
        var closeChar: Char? = null
        val current = StringBuilder()

        // Emits the buffer as one segment and clears it; an empty buffer emits nothing, so two
        // adjacent quotes produce no empty plain segment between them.
        fun flush(quoted: Boolean) {
            if (current.isNotEmpty()) {
                segments += SpeechSegment(current.toString(), quoted)
                current.setLength(0)
            }
        }

        for (ch in rawText) {
            if (!inQuote) {
                when {
                    ch == STRAIGHT_QUOTE -> {
                        flush(quoted = false)
                        inQuote = true
                        closeChar = STRAIGHT_QUOTE
                        current.append(ch)
                    }

                    // A curly opener can only be closed by CLOSE_QUOTE; a stray CLOSE_QUOTE
                    // outside a quote is plain text.
                    ch == OPEN_QUOTE -> {
                        flush(quoted = false)
                        inQuote = true
                        closeChar = CLOSE_QUOTE
                        current.append(ch)
                    }

                    else -> current.append(ch)
                }
            } else {
                current.append(ch)
                val closesQuote = when (closeChar) {
                    STRAIGHT_QUOTE -> ch == STRAIGHT_QUOTE
                    CLOSE_QUOTE -> ch == CLOSE_QUOTE
                    else -> false
                }
                if (closesQuote) {
                    flush(quoted = true)
                    inQuote = false
                    closeChar = null
                }
            }
        }

        // An unclosed quote keeps everything after the opener as one quoted segment, so "hello
        // with no closing mark is still translated.
        flush(quoted = inQuote)
        return if (segments.isEmpty()) listOf(SpeechSegment(rawText, quoted = false)) else segments
    }

    /**
     * Example: "  [!] a bell rings" and "'s eyes narrow" match by prefix, and "sighs*" matches by
     * suffix. Whitespace-only input returns false.
     */
    private fun isLikelyExplicitEmote(rawText: String): Boolean {
        val trimmedStart = rawText.trimStart()
        if (trimmedStart.isEmpty()) return false
        if (EXPLICIT_EMOTE_PREFIXES.any { trimmedStart.startsWith(it) }) return true

        val trimmedEnd = rawText.trimEnd()
        return EXPLICIT_EMOTE_SUFFIXES.any { trimmedEnd.endsWith(it) }
    }

    /**
     * Strict form: a '#' plus six hex digits, with surrounding whitespace allowed, returned in
     * uppercase. Anything else, including null, blank or a missing '#', becomes "#555555", the
     * dark_gray hex: " #ff5555 " gives "#FF5555", but "ff5555" gives "#555555".
     */
    fun normalizeHex(hex: String?): String {
        if (hex.isNullOrBlank()) return "#555555"
        val trimmed = hex.trim()
        val valid = Regex("^#[0-9a-fA-F]{6}$").matches(trimmed)
        return if (valid) trimmed.uppercase() else "#555555"
    }

    /**
     * Lenient form for user input: it accepts an optional '#', but returns null instead of the
     * gray fallback for anything invalid, so callers can reject it; "ff5555" becomes "#FF5555".
     */
    fun normalizeHexInput(hex: String?): String? {
        if (hex.isNullOrBlank()) return null
        val trimmed = hex.trim()
        if (!HEX_INPUT_PATTERN.matches(trimmed)) return null
        val prefixed = if (trimmed.startsWith("#")) trimmed else "#$trimmed"
        return normalizeHex(prefixed)
    }

    /**
     * Builds the usable custom colors in input order. An invalid hex or a blank name skips the
     * entry, and once 32 entries are accepted the rest are ignored. Ids are made unique against
     * the built-ins and the customs accepted so far, so two entries named "Mist" with the same hex
     * get custom_mist_<hex> and custom_mist_<hex>_2.
     */
    fun customEmoteColors(customs: List<MessageMirrorConfigFile.CustomEmoteColor>): List<EmoteColor> {
        if (customs.isEmpty()) return emptyList()
        val out = mutableListOf<EmoteColor>()
        for (entry in customs) {
            val normalizedHex = normalizeHexInput(entry.hex) ?: continue
            val trimmedName = entry.name.trim().take(MAX_CUSTOM_EMOTE_COLOR_NAME_LENGTH)
            if (trimmedName.isBlank()) continue
            // The cap is checked after validation, so skipped entries never use up a slot.
            if (out.size >= MAX_CUSTOM_EMOTE_COLORS) break

            val id = makeCustomId(trimmedName, normalizedHex, emoteColors + out)
            out.add(EmoteColor(id, trimmedName, normalizedHex))
        }
        return out
    }

    /**
     * Built-ins first, customs after; indexes into this list are what colorIndexForHex returns.
     */
    fun combinedEmoteColors(customs: List<MessageMirrorConfigFile.CustomEmoteColor>): List<EmoteColor> {
        return emoteColors + customEmoteColors(customs)
    }

    /**
     * Index of the first color whose hex matches, so a built-in wins over a custom with the same
     * hex. An unmatched hex falls back to dark_gray's index, 7 in the built-in list; an invalid
     * hex becomes "#555555" and lands there as well. coerceAtLeast(0) keeps the result
     * non-negative.
     */
    fun colorIndexForHex(hex: String, customs: List<MessageMirrorConfigFile.CustomEmoteColor> = emptyList()): Int {
        val normalized = normalizeHex(hex)
        val colors = combinedEmoteColors(customs)
        val idx = colors.indexOfFirst { it.hex.equals(normalized, ignoreCase = true) }
        return when {
            idx >= 0 -> idx
            else -> colors.indexOfFirst { it.id == "dark_gray" }.coerceAtLeast(0)
        }
    }

    /**
     * Invalid input counts as not in use, since normalizeHexInput returns null for it.
     */
    fun isHexInUse(hex: String, customs: List<MessageMirrorConfigFile.CustomEmoteColor>): Boolean {
        val normalized = normalizeHexInput(hex) ?: return false
        return combinedEmoteColors(customs).any { it.hex.equals(normalized, ignoreCase = true) }
    }

    /**
     * Builds custom_<name>_<hex> from the lowercased name, with runs of other characters turned
     * into '_' and underscores at either end removed. "Sea Green!" with "#2e8b57" gives
     * "custom_sea_green_2e8b57", and a name with no letters or digits uses "color". A taken id
     * gets _2, _3 and so on. hex goes through normalizeHex, so an invalid hex contributes
     * "555555".
     */
    fun makeCustomId(name: String, hex: String, existing: List<EmoteColor>): String {
        val baseName = name.lowercase().replace(CUSTOM_ID_SANITIZER, "_").trim('_').ifBlank { "color" }
        val hexSuffix = normalizeHex(hex).drop(1).lowercase()
        val base = "custom_${baseName}_$hexSuffix"
        val existingIds = existing.map { it.id }.toSet()
        if (base !in existingIds) return base

        var counter = 2
        var candidate = "${base}_$counter"
        while (candidate in existingIds) {
            counter++
            candidate = "${base}_$counter"
        }
        return candidate
    }

    /**
     * Clamps an out-of-range index to the nearest end: -1 gives 0 and 20 gives 8.
     */
    fun channelIndexOrDefault(index: Int): Int {
        return index.coerceIn(0, channels.lastIndex)
    }

    /**
     * Returns an opaque color int: "#FF5555" gives 0xFFFF5555. An invalid hex does not reach
     * fallback, because normalizeHex has already turned it into "#555555".
     */
    fun parseColor(hex: String, fallback: Int = 0xFF555555.toInt()): Int {
        val normalized = normalizeHex(hex)
        return try {
            (0xFF shl 24) or normalized.drop(1).toInt(16)
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Emote lines are colored with the emote hex and use prefixOverride when it is set, so a "**"
     * line shows "[!] "; speech lines get "Name: " in a fixed gray. A blank player name shows as
     * "Player".
     */
    fun previewPrefix(line: PreviewLine, playerName: String, emoteHex: String): PreviewPrefix {
        val effectiveName = if (playerName.isNotBlank()) playerName else "Player"
        return if (line.isEmote) {
            val prefixName = line.prefixOverride ?: effectiveName
            PreviewPrefix("$prefixName ", parseColor(emoteHex))
        } else {
            PreviewPrefix("$effectiveName: ", 0xFF555555.toInt())
        }
    }

    /**
     * Renders each source line separately, so there is one row per input line and blank lines stay
     * as empty rows; only an all-blank message becomes the single gray placeholder.
     */
    fun buildPreviewLines(rawMessage: String, emoteHex: String): List<PreviewLine> {
        val sourceLines = rawMessage.split('\n')
        val nonBlankLines = sourceLines.filter { it.trim().isNotEmpty() }
        if (nonBlankLines.isEmpty()) {
            return listOf(
                PreviewLine(
                    class_2561.method_43470("(empty message)")
                        .method_27694 { it.method_27703(class_5251.method_27717(0x8E8E8E)) },
                    false
                )
            )
        }

        val output = mutableListOf<PreviewLine>()
        for (textLine in sourceLines) {
            if (textLine.trim().isEmpty()) {
                output.add(PreviewLine(class_2561.method_43470(""), false))
                continue
            }

            // A leading "**" is checked before "*", so "**" lines lose both asterisks and are not
            // treated as single-asterisk lines.
            val trimmedLine = textLine.trim()
            val startsWithDoubleAsterisk = trimmedLine.startsWith("**")
            val startsWithAsterisk = trimmedLine.startsWith("*") && !startsWithDoubleAsterisk
            val contentLine = when {
                startsWithDoubleAsterisk -> trimmedLine.substring(2).trim()
                startsWithAsterisk -> trimmedLine.substring(1).trim()
                else -> textLine
            }
            val startsWithAsteriskOrDoubleAsterisk = startsWithAsterisk || startsWithDoubleAsterisk
            // A straight quote after the line start also marks an emote: He nods "yes" is an
            // emote, while "yes" on its own, starting with the quote, is speech. Curly quotes do
            // not count here.
            val isEmote = startsWithAsteriskOrDoubleAsterisk || (textLine.contains('"') && !trimmedLine.startsWith('"'))
            val startsWithQuote = contentLine.startsWith('"') || contentLine.startsWith('\u201C')
            // Examples with emoteHex "#5555FF": *waves becomes "#5555FFwaves."; hello there
            // becomes "#FFFFFF“Hello there.”"; He nods "yes" becomes "#5555FFHe nods
            // #FFFFFF“yes.”", uncapitalized because the line does not start with a quote. emoteHex
            // is inserted as literal markup, so it must be '#' plus six hex digits for the colors
            // to be picked up.
            val formatted = if (startsWithAsteriskOrDoubleAsterisk) {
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
            // Markup and ^ and / markers become class_5250 pieces here; a "**" line is then
            // labeled "[!]" through prefixOverride.
            val formattedText = processLineFormatting(formatted)
            if (startsWithDoubleAsterisk) {
                output.add(PreviewLine(formattedText, isEmote = true, prefixOverride = "[!]"))
            } else {
                output.add(PreviewLine(formattedText, isEmote))
            }
        }
        return output
    }

    /**
     * The send path applies none of the preview's asterisk or quote rewriting: it resolves
     * placeholders, then strips color markup, section signs and control characters.
     * Whitespace-only input returns an empty string.
     */
    fun processOutgoingMessage(rawMessage: String, emoteHex: String): String {
        if (rawMessage.trim().isEmpty()) return ""
        return processLineFormattingForSend(rawMessage)
    }

    // Splits at word boundaries; every chunk except the last ends with the continuation marker.
    fun chunkForChat(rawInput: String): List<String> {
        var raw = rawInput.replace('\n', ' ').replace('\r', ' ')
        raw = raw.replaceFirst(Regex("^\\s+"), "")
        if (raw.isBlank()) return emptyList()

        if (raw.length > MAX_MESSAGE_LENGTH) {
            raw = raw.substring(0, MAX_MESSAGE_LENGTH)
        }

        val chunks = mutableListOf<String>()
        var position = 0
        // Loops while more than 256 characters remain, since up to 256 fit into an unmarked final
        // chunk.
        while ((raw.length - position) > CHUNK_FINAL) {
            val sliceEnd = minOf(position + CHUNK_WITH_MARKER, raw.length)
            val slice = raw.substring(position, sliceEnd)
            var breakIndex = slice.lastIndexOf(' ')
            // No usable space (none at all, or only at index 0) means the word is cut hard at the
            // end of the window.
            if (breakIndex <= 0) {
                breakIndex = slice.length
            }
            var chunkBody = slice.substring(0, breakIndex).replace(Regex("\\s+$"), "")
            if (chunks.isNotEmpty()) {
                chunkBody = chunkBody.replaceFirst(Regex("^\\s+"), "")
            }
            // Fallback so that a chunk is never just the marker; the raw slice is used untrimmed.
            if (chunkBody.isEmpty()) {
                breakIndex = minOf(slice.length, CHUNK_WITH_MARKER)
                chunkBody = slice.substring(0, breakIndex)
            }
            chunks.add(chunkBody + CHUNK_MARKER)
            position += breakIndex
            // Skips the spaces at the break so the next chunk starts on a word.
            while (position < raw.length && raw[position].isWhitespace()) {
                position++
            }
        }

        // The loop leaves at most 256 characters, so this cap does not cut anything off.
        val finalChunk = raw.substring(position, minOf(position + CHUNK_FINAL, raw.length))
            .replaceFirst(Regex("^\\s+"), "")
        if (finalChunk.isNotBlank()) {
            chunks.add(finalChunk)
        }
        return chunks
    }

    /**
     * The first chunk is queued on the client at once. Each later chunk gets its own daemon thread
     * that sleeps delayMs times its index (500 ms, then 1000 ms and so on with the default) before
     * queuing its send through client.execute. An interrupted sleep drops that chunk, and sendNow
     * drops any chunk whose turn comes when no player or handler is present.
     */
    fun sendChunks(client: class_310, chunks: List<String>, delayMs: Long = 500L) {
        if (chunks.isEmpty()) return

        client.execute { sendNow(client, chunks[0]) }
        for (index in 1 until chunks.size) {
            val message = chunks[index]
            thread(start = true, isDaemon = true, name = "lotcscholar-send-$index") {
                try {
                    Thread.sleep(delayMs * index.toLong())
                } catch (_: InterruptedException) {
                    return@thread
                }
                client.execute { sendNow(client, message) }
            }
        }
    }

    /**
     * Trims the command; a leading '/' is stripped and the rest goes through method_45730, while
     * other text goes through method_45729. A lone "/" sends nothing, and the command is dropped
     * if field_1724 or its field_3944 is null when the task runs.
     */
    fun sendChannelCommand(client: class_310, command: String) {
        val message = command.trim()
        if (message.isBlank()) return

        client.execute {
            val player = client.field_1724 ?: return@execute
            val handler = player.field_3944 ?: return@execute
            if (message.startsWith("/")) {
                val slashless = message.removePrefix("/").trim()
                if (slashless.isNotBlank()) {
                    handler.method_45730(slashless)
                }
            } else {
                handler.method_45729(message)
            }
        }
    }

    /**
     * Case-insensitive substring test of the address against a fixed host fragment; a null or
     * blank address returns false.
     */
    fun shouldUseLotcJoinAuto(serverAddress: String?): Boolean {
        if (serverAddress.isNullOrBlank()) return false
        return "lotc.co" in serverAddress.lowercase()
    }

    /**
     * Hands off to the module's provider; a missing provider or a call that throws returns rawText
     * unchanged.
     */
    private fun translateOldBlah(
        rawText: String,
        context: ClientContext,
        strictMode: Boolean,
        oldBlahExperimentalGrammar: Boolean
    ): String {
        val provider = oldBlahTranslationProvider() ?: return rawText
        return runCatching {
            provider.translateNativeComposerText(rawText, strictMode, oldBlahExperimentalGrammar)
        }.getOrDefault(rawText)
    }

    /**
     * The module must be registered, must implement MessageMirrorTranslationProvider and must
     * report the Old Blah language id; otherwise the result is null.
     */
    private fun oldBlahTranslationProvider(): MessageMirrorTranslationProvider? =
        (ModuleManager.byId(OLD_BLAH_MODULE_ID) as? MessageMirrorTranslationProvider)
            ?.takeIf { it.nativeComposerLanguageId == TRANSLATION_LANGUAGE_OLD_BLAH }

    /**
     * Unknown ids resolve to "off" and therefore count as visible.
     */
    private fun isTranslationLanguageVisible(languageId: String): Boolean =
        when (translationLanguageOrDefault(languageId).id) {
            TRANSLATION_LANGUAGE_OLD_BLAH,
            TRANSLATION_LANGUAGE_ANCIENT_ELVEN,
            TRANSLATION_LANGUAGE_DURNGO,
            TRANSLATION_LANGUAGE_LOW_DRACONIC -> isTranslationLanguageAvailable(languageId)
            else -> true
        }

    private fun oldBlahTranslationAvailable(): Boolean =
        oldBlahTranslationProvider() != null &&
            translationDataAvailable(OLD_BLAH_DATA_ID)

    private fun lowDraconicTranslationAvailable(): Boolean =
        moduleTranslationAvailable(LOW_DRACONIC_MODULE_ID, LOW_DRACONIC_DATA_ID)

    /**
     * Registration alone is not enough: the module's data id must also resolve.
     */
    private fun moduleTranslationAvailable(moduleId: String, dataId: class_2960): Boolean {
        ModuleManager.byId(moduleId) ?: return false
        return translationDataAvailable(dataId)
    }

    /**
     * Resolves dataId through class_310.method_1551() and reports whether the lookup result is
     * present; any exception counts as missing data.
     */
    private fun translationDataAvailable(dataId: class_2960): Boolean =
        runCatching {
            class_310.method_1551().method_1478().method_14486(dataId).isPresent
        }.getOrDefault(false)

    /**
     * Replaces each letter run in place, so spacing and punctuation survive: for "Hello, friend!"
     * only "Hello" and "friend" go to translator. A null result keeps the source word, and a
     * converted word takes on the source word's casing.
     */
    private fun translateWordStream(rawText: String, translator: (String) -> String?): String =
        TRANSLATABLE_WORD_PATTERN.replace(rawText) { match ->
            val sourceWord = match.value
            val converted = translator(sourceWord) ?: return@replace sourceWord
            applySourceCasing(sourceWord, converted)
        }

    private fun applySourceCasing(source: String, converted: String): String =
        when {
            source.isEmpty() || converted.isEmpty() -> converted
            // "HELLO" makes the whole translation uppercase and "Hello" titlecases its first
            // letter; any other casing keeps the translator's output. A one-letter "I" only
            // titlecases, and apostrophes or hyphens don't break all caps ("DON'T").
            source.length > 1 && source.all { !it.isLetter() || it.isUpperCase() } -> converted.uppercase()
            source.first().isUpperCase() -> converted.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase() else it.toString()
            }
            else -> converted
        }

    /**
     * Gradient tokens are handled first: the line is split around the first one and each side is
     * processed recursively, so several gradients in one line all resolve. Plain color tokens are
     * walked only when no gradient remains. "#FFFFFFHi #FF0000there" yields "Hi " in white and
     * "there" in red, and text before the first token or after the last one goes through
     * processSimpleFormatting.
     */
    private fun processLineFormatting(line: String): class_5250 {
        val result = class_2561.method_43470("")
        var remaining = line

        val gradientMatcher = GRADIENT_PATTERN.matcher(remaining)
        if (gradientMatcher.find()) {
            val beforeGradient = remaining.substring(0, gradientMatcher.start())
            val startColor = gradientMatcher.group(1)
            val endColor = gradientMatcher.group(2)
            val gradientText = gradientMatcher.group(3)
            val afterGradient = remaining.substring(gradientMatcher.end())

            if (beforeGradient.isNotEmpty()) {
                result.method_10852(processLineFormatting(beforeGradient))
            }
            result.method_10852(createGradientText(resolvePlaceholders(gradientText), startColor, endColor))
            if (afterGradient.isNotEmpty()) {
                result.method_10852(processLineFormatting(afterGradient))
            }
            return result
        }

        var hexMatcher = HEX_COLOR_PATTERN.matcher(remaining)
        while (hexMatcher.find()) {
            val beforeColor = remaining.substring(0, hexMatcher.start())
            val hexColor = hexMatcher.group(1)
            val coloredText = hexMatcher.group(2)

            if (beforeColor.isNotEmpty()) {
                result.method_10852(processSimpleFormatting(beforeColor))
            }

            try {
                val color = hexColor.toInt(16)
                // Colored runs get their placeholders resolved, then go straight to bold/italic
                // parsing.
                val coloredComponent = parseBoldItalic(resolvePlaceholders(coloredText))
                applyColorToText(coloredComponent, color)
                result.method_10852(coloredComponent)
            } catch (_: NumberFormatException) {
                result.method_10852(class_2561.method_43470("#$hexColor$coloredText"))
            }

            // The matcher is rebuilt on the leftover text each pass, so find() starts again at the
            // beginning of what remains.
            remaining = remaining.substring(hexMatcher.end())
            hexMatcher = HEX_COLOR_PATTERN.matcher(remaining)
        }

        if (remaining.isNotEmpty()) {
            result.method_10852(processSimpleFormatting(remaining))
        }
        return result
    }

    /**
     * Placeholders are resolved before sanitizing, so a %username% value that contains a section
     * sign or a color token is stripped as well.
     */
    private fun processLineFormattingForSend(line: String): String {
        return sanitizeOutgoingForNativeChat(resolvePlaceholders(line))
    }

    /**
     * Removes whole color and gradient tokens but keeps the text they colored, then drops
     * SECTION_SIGN, UTF8_C2_PREFIX and ISO control characters such as newline and tab;
     * "#FF0000hi\tthere" becomes "hithere".
     */
    private fun sanitizeOutgoingForNativeChat(input: String): String {
        if (input.isEmpty()) return input
        val noHexMarkup = input.replace(HEX_MARKUP_TOKEN, "")
        return buildString(noHexMarkup.length) {
            for (ch in noHexMarkup) {
                when (ch) {
                    SECTION_SIGN, UTF8_C2_PREFIX -> Unit
                    else -> if (!ch.isISOControl()) append(ch) else Unit
                }
            }
        }
    }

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

    private fun processLegacyBoldItalic(input: String): String {
        var output = input
        output = applyLegacyPattern(output, BOLD_ITALIC_PATTERN, bold = true, italic = true)
        output = applyLegacyPattern(output, BOLD_PATTERN, bold = true, italic = false)
        output = applyLegacyPattern(output, ITALIC_PATTERN, bold = false, italic = true)
        return output
    }

    private fun applyLegacyPattern(
        input: String,
        pattern: Pattern,
        bold: Boolean,
        italic: Boolean
    ): String {
        val matcher = pattern.matcher(input)
        val output = StringBuffer()
        while (matcher.find()) {
            var inner = matcher.group(1)
            var prefix = ""
            var suffix = ""

            val openQuoteIdx = inner.indexOf(OPEN_QUOTE)
            if (openQuoteIdx != -1) {
                prefix = inner.substring(0, openQuoteIdx + 1)
                inner = inner.substring(openQuoteIdx + 1)
            }
            val closeQuoteIdx = inner.lastIndexOf(CLOSE_QUOTE)
            if (closeQuoteIdx == inner.length - 1 && closeQuoteIdx != -1) {
                suffix = CLOSE_QUOTE.toString()
                inner = inner.substring(0, inner.length - 1)
            }

            val replacement = buildString {
                append(prefix)
                if (italic) append(SECTION_SIGN).append('o')
                if (bold) append(SECTION_SIGN).append('l')
                append(inner)
                append(SECTION_SIGN).append('r')
                append(suffix)
            }
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement))
        }
        matcher.appendTail(output)
        return output.toString()
    }

    private fun formatHexForLegacy(hex: String): String {
        val output = StringBuilder()
        for (ch in hex) {
            output.append(SECTION_SIGN).append('x').append(SECTION_SIGN).append(ch)
        }
        return output.toString()
    }

    private fun cleanupLegacyFormatting(input: String): String {
        var cleaned = input.replace(Regex("(\u00A7r)+"), "\u00A7r")
        if (cleaned.matches(Regex(".*\u00A7[0-9a-fk-orx]$", RegexOption.IGNORE_CASE))) {
            cleaned += "\u00A7r"
        }
        return cleaned
    }

    /**
     * Resolves placeholders, then parses ^ and / markers; used for text outside any color token.
     */
    private fun processSimpleFormatting(text: String): class_5250 {
        return parseBoldItalic(resolvePlaceholders(text))
    }

    /**
     * Entry point of the bold-italic, bold, italic chain in parsePattern.
     */
    private fun parseBoldItalic(input: String): class_5250 {
        return parsePattern(input, BOLD_ITALIC_PATTERN, bold = true, italic = true)
    }

    // Patterns nest: bold-italic, then bold, then italic, then plain literal.
    private fun parsePattern(input: String, pattern: Pattern, bold: Boolean, italic: Boolean): class_5250 {
        val matcher = pattern.matcher(input)
        var lastEnd = 0
        val result = class_2561.method_43470("")

        while (matcher.find()) {
            val before = input.substring(lastEnd, matcher.start())
            if (before.isNotEmpty()) {
                result.method_10852(parseNextLevel(before, pattern))
            }

            var inner = matcher.group(1)
            var prefix = ""
            var suffix = ""
            // Quote marks at the edges stay outside the styled run and are added as their own
            // pieces; they get method_10978 when italic but never method_10982.
            if (inner.startsWith(OPEN_QUOTE)) {
                prefix = OPEN_QUOTE.toString()
                inner = inner.substring(1)
            }
            if (inner.endsWith(CLOSE_QUOTE)) {
                suffix = CLOSE_QUOTE.toString()
                inner = inner.substring(0, inner.length - 1)
            }

            if (prefix.isNotEmpty()) {
                val prefixText = class_2561.method_43470(prefix)
                if (italic) prefixText.method_27694 { it.method_10978(true) }
                result.method_10852(prefixText)
            }

            val styledInner = parseNextLevel(inner, pattern)
            // The flags are applied to the wrapper that parseNextLevel returns, which holds the
            // deeper pieces as children.
            styledInner.method_27694 { style ->
                var next = style
                if (bold) next = next.method_10982(true)
                if (italic) next = next.method_10978(true)
                next
            }
            result.method_10852(styledInner)

            if (suffix.isNotEmpty()) {
                val suffixText = class_2561.method_43470(suffix)
                if (italic) suffixText.method_27694 { it.method_10978(true) }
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
     * Compares with equals, which for Pattern is identity, so only the shared constants match; the
     * italic level, or any other pattern, ends in a literal.
     */
    private fun parseNextLevel(segment: String, currentPattern: Pattern): class_5250 {
        return when (currentPattern) {
            BOLD_ITALIC_PATTERN -> parsePattern(segment, BOLD_PATTERN, bold = true, italic = false)
            BOLD_PATTERN -> parsePattern(segment, ITALIC_PATTERN, bold = false, italic = true)
            else -> class_2561.method_43470(segment)
        }
    }

    private fun createGradientText(text: String, startHex: String, endHex: String): class_5250 {
        return try {
            val startColor = startHex.toInt(16)
            class_2561.method_43470(text).method_27694 { it.method_27703(class_5251.method_27717(startColor)) }
        } catch (_: NumberFormatException) {
            class_2561.method_43470(text)
        }
    }

    /**
     * Masks to 24 bits, so the alpha byte of a color int is dropped. It recurses into every child
     * from method_10855 that is a class_5250, so nested bold and italic pieces get the color too.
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
     * Falls back to "Player" when field_1724 is null.
     */
    private fun currentUsername(): String {
        return class_310.method_1551().field_1724?.method_5477()?.string ?: "Player"
    }

    /**
     * Falls back to "localhost" when method_1558() returns null.
     */
    private fun currentServerName(): String {
        return class_310.method_1551().method_1558()?.field_3752 ?: "localhost"
    }

    /**
     * Replaces %username%, %time% and %server% on every call and reads the clock each time; other
     * %...% tokens are left as typed. Each run is resolved separately, so runs in one line use the
     * values current when that run is processed.
     */
    private fun resolvePlaceholders(text: String): String {
        var processed = text
        processed = processed.replace("%username%", currentUsername())
        val timeStr = LocalTime.now().format(timeFormatter)
        processed = processed.replace("%time%", timeStr)
        processed = processed.replace("%server%", currentServerName())
        return processed
    }

    private fun applyCurlyQuotesRule(input: String, emoteHex: String): String {
        return applyCurlyQuotesRule(input, true, emoteHex)
    }

    /**
     * Rules in order: empty input stays as given; a lone " or "" becomes a white “.”; text with
     * inner straight quotes goes to processQuotesWithEmotes; text already wrapped in curly quotes
     * comes back with no color token; text wrapped in straight quotes is unwrapped; anything else
     * is treated as speech. The last two cases get a terminator, an optional capital and a white
     * curly wrap, so "\"hi\"" gives #FFFFFF“Hi.”.
     */
    private fun applyCurlyQuotesRule(input: String, capitalizeFirstWord: Boolean, emoteHex: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return input
        if (trimmed == "\"" || trimmed == "\"\"") return "#FFFFFF\u201C.\u201D"
        if (containsManualQuotes(trimmed)) {
            return processQuotesWithEmotes(trimmed, capitalizeFirstWord, emoteHex)
        }
        if (trimmed.startsWith('\u201C') && (trimmed.endsWith(".\u201D") || trimmed.endsWith('\u201D'))) {
            return trimmed
        }
        if (trimmed.startsWith('"') && trimmed.endsWith('"') && trimmed.length > 2) {
            var inner = trimmed.substring(1, trimmed.length - 1).trim()
            if (!inner.endsWith('.') && !inner.endsWith('?') && !inner.endsWith('!')) {
                inner += "."
            }
            val body = if (capitalizeFirstWord) capitalizeFirst(inner) else inner
            return "#FFFFFF\u201C$body\u201D"
        }
        var inner = trimmed
        if (!inner.endsWith('.') && !inner.endsWith('?') && !inner.endsWith('!')) {
            inner += "."
        }
        val body = if (capitalizeFirstWord) capitalizeFirst(inner) else inner
        return "#FFFFFF\u201C$body\u201D"
    }

    /**
     * Decides whether quotes are mixed with other text: "\"hi\"" on its own is false, but "\"a
     * \"b\" c\"", "nods \"yes\"" and even an unpaired "\"hi" are true.
     */
    private fun containsManualQuotes(text: String): Boolean {
        if (text.length < 2) return false
        return if (text.startsWith('"') && text.endsWith('"') && text.length > 2) {
            text.substring(1, text.length - 1).contains('"')
        } else {
            text.contains('"')
        }
    }

    // Quoted parts become white curly-quoted speech; text between quotes keeps the emote color.
    private fun processQuotesWithEmotes(text: String, capitalizeFirstWord: Boolean, emoteHex: String): String {
        val result = StringBuilder()
        var pos = 0
        var insideQuote = false
        var quoteStart = -1
        var firstQuoteDone = false

        for (i in text.indices) {
            val c = text[i]
            if (c == '"') {
                if (!insideQuote) {
                    if (i > pos) {
                        val emoteText = text.substring(pos, i).trim()
                        if (emoteText.isNotEmpty()) {
                            result.append(emoteHex).append(emoteText).append(" ")
                        }
                    }
                    insideQuote = true
                    quoteStart = i
                } else {
                    if (quoteStart >= 0) {
                        var quotedText = text.substring(quoteStart + 1, i).trim()
                        val remainingAfter = text.substring(i + 1).trim()
                        if (quotedText.isEmpty()) {
                            // An empty quote becomes “.” at the very end and an empty “” pair
                            // anywhere else.
                            result.append(if (remainingAfter.isEmpty()) "#FFFFFF\u201C.\u201D " else "#FFFFFF\u201C\u201D ")
                        } else {
                            if (!firstQuoteDone && capitalizeFirstWord) {
                                quotedText = capitalizeFirst(quotedText)
                                firstQuoteDone = true
                            }
                            if (remainingAfter.isEmpty()) {
                                quotedText = ensureSentenceTerminator(quotedText)
                            }
                            result.append("#FFFFFF\u201C").append(quotedText).append('\u201D').append(" ")
                        }
                    }
                    insideQuote = false
                    quoteStart = -1
                    pos = i + 1
                }
            }
        }

        // An unclosed quote runs to the end of the text and is closed here with a terminator.
        if (insideQuote && quoteStart >= 0) {
            var quotedText = text.substring(quoteStart + 1).trim()
            if (quotedText.isNotEmpty()) {
                if (!firstQuoteDone && capitalizeFirstWord) {
                    quotedText = capitalizeFirst(quotedText)
                }
                quotedText = ensureSentenceTerminator(quotedText)
                result.append("#FFFFFF\u201C").append(quotedText).append('\u201D')
            } else {
                result.append("#FFFFFF\u201C.\u201D")
            }
        } else if (pos < text.length) {
            val emoteText = text.substring(pos).trim()
            if (emoteText.isNotEmpty()) {
                result.append(emoteHex).append(emoteText)
            }
        }

        // The result always ends in punctuation: trailing emote text such as ... nods gets a
        // period appended.
        val output = result.toString().trim()
        if (output.isNotEmpty()) {
            val lastChar = output.last()
            val endsWithPunctuation = lastChar == '\u201D' || lastChar == '.' || lastChar == '?' || lastChar == '!'
            if (!endsWithPunctuation) {
                return "$output."
            }
        }
        return output
    }

    /**
     * Only a lowercase first character changes, through titlecase; digits, quotes and capitals are
     * left alone, so "'tis" stays as it is.
     */
    private fun capitalizeFirst(input: String): String {
        if (input.isEmpty()) return input
        val c = input[0]
        val capitalized = if (c.isLowerCase()) c.titlecase() else c.toString()
        return capitalized + input.substring(1)
    }

    /**
     * Adds a period unless the text already ends in '.', '?' or '!'; an empty string stays empty.
     */
    private fun ensureSentenceTerminator(input: String): String {
        if (input.isEmpty()) return input
        return when (input.last()) {
            '.', '?', '!' -> input
            else -> "$input."
        }
    }

    /**
     * Drops the message silently when field_1724 or field_3944 is null at send time.
     */
    private fun sendNow(client: class_310, message: String) {
        client.field_1724?.field_3944?.method_45729(message)
    }

    /**
     * A quoted segment includes its own opening and closing quote characters.
     */
    private data class SpeechSegment(
        val text: String,
        val quoted: Boolean
    )

    /**
     * settings lists the toggles a language offers; a language without any uses an empty list.
     */
    data class TranslationLanguage(
        val id: String,
        val displayName: String,
        val description: String,
        val settings: List<TranslationSetting> = emptyList()
    )

    /**
     * In the shown table, id is always one of the TRANSLATION_SETTING_* constants.
     */
    data class TranslationSetting(
        val id: String,
        val label: String,
        val description: String
    )
}

/*
 * Translates chat lines while leaving emote narration alone. The text is split into plain and
 * quoted runs. When any quoted run holds a letter, only the quoted runs pass through the caller's
 * translate function. Lines with no such speech are translated whole, unless they start or end
 * with an emote marker. The object keeps no state.
 */
package com.brinotix.lotcscholar.core

internal object RoleplaySpeechTranslator {
    private const val STRAIGHT_QUOTE = '"'
    private const val OPEN_QUOTE = '\u201C'
    private const val CLOSE_QUOTE = '\u201D'

    /**
     * Markers that flag a line as an explicit emote.
     * A matching line without quoted speech is returned untranslated.
     */
    private val explicitEmotePrefixes = listOf("*", "[!]", "'s")
    private val explicitEmoteSuffixes = listOf("*", "[!]")

    fun translateSpeechAware(rawText: String, translateAll: (String) -> String): String {
        if (rawText.isEmpty()) return rawText

        val segments = splitSpeechSegments(rawText)
        // A quoted run with no letters, such as "" or "...", does not count, so the line falls
        // back to whole-line handling.
        val hasQuotedSpeech = segments.any { it.quoted && it.text.any(Char::isLetter) }
        if (!hasQuotedSpeech) {
            return if (isLikelyExplicitEmote(rawText)) rawText else translateAll(rawText)
        }

        return buildString(rawText.length) {
            for (segment in segments) {
                // Quoted runs keep their quote marks, so translateAll receives "hello" with both
                // quotes; plain runs are appended unchanged and in order.
                append(if (segment.quoted) translateAll(segment.text) else segment.text)
            }
        }
    }

    /**
     * Leading whitespace is trimmed before the prefix check and trailing whitespace before the
     * suffix check, so "  *waves*" is true. Empty or whitespace-only text is false.
     */
    fun isLikelyExplicitEmote(rawText: String): Boolean {
        val normalizedStart = rawText.trimStart()
        if (normalizedStart.isEmpty()) return false
        if (explicitEmotePrefixes.any(normalizedStart::startsWith)) return true
        val normalizedEnd = rawText.trimEnd()
        return explicitEmoteSuffixes.any(normalizedEnd::endsWith)
    }

    /** Splits text into plain and quoted segments; an unclosed quote runs to the end of the text. */
    private fun splitSpeechSegments(rawText: String): List<SpeechSegment> {
        if (rawText.isEmpty()) return listOf(SpeechSegment(rawText, quoted = false))

        val segments = mutableListOf<SpeechSegment>()
        val buffer = StringBuilder()
        var quoted = false
        // Each opener is paired with its own closer: a straight quote with a straight quote, a
        // curly open with a curly close. So in “hi" the run stays open until a ” appears.
        var expectedCloser: Char? = null

        fun flushPlain() {
            if (buffer.isNotEmpty()) {
                segments += SpeechSegment(buffer.toString(), quoted = false)
                buffer.clear()
            }
        }

        for (index in rawText.indices) {
            val ch = rawText[index]
            if (!quoted) {
                when (ch) {
                    STRAIGHT_QUOTE -> {
                        flushPlain()
                        quoted = true
                        expectedCloser = STRAIGHT_QUOTE
                        // The opening mark goes into the new buffer, so each quoted segment holds
                        // both of its delimiters.
                        buffer.append(ch)
                    }

                    OPEN_QUOTE -> {
                        flushPlain()
                        quoted = true
                        expectedCloser = CLOSE_QUOTE
                        buffer.append(ch)
                    }

                    else -> buffer.append(ch)
                }
            } else {
                buffer.append(ch)
                val isClosing = when (expectedCloser) {
                    STRAIGHT_QUOTE -> ch == STRAIGHT_QUOTE
                    CLOSE_QUOTE -> ch == CLOSE_QUOTE
                    else -> false
                }
                if (isClosing) {
                    segments += SpeechSegment(buffer.toString(), quoted = true)
                    buffer.clear()
                    quoted = false
                    expectedCloser = null
                }
            }
        }

        // What is left is plain text or an unclosed quote that keeps quoted = true; He said "hi
        // yields plain He said and quoted "hi.
        if (buffer.isNotEmpty()) {
            segments += SpeechSegment(buffer.toString(), quoted = quoted)
        }
        return segments.ifEmpty { listOf(SpeechSegment(rawText, quoted = false)) }
    }

    private data class SpeechSegment(
        val text: String,
        val quoted: Boolean,
    )
}

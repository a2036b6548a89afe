/*
 * Rewrites a token list in two passes. The first pass joins an adjective with the noun after it
 * into one hyphenated token. The second joins the words on either side of an "of" word into one
 * token. Each merge goes into the left slot, and the other slots are blanked in place instead of
 * removed, so the list keeps its length and every slot keeps its span. The second pass reads the
 * first pass's output and skips blanked slots, so a hyphenated pair can take part in an "of" join.
 */
package com.brinotix.lotcscholar.modules.durngo.translate

import com.brinotix.lotcscholar.modules.durngo.translate.model.Tag
import com.brinotix.lotcscholar.modules.durngo.translate.model.Token

object Reorder {
    fun apply(input: List<Token>): List<Token> {
        // The passes edit a new mutable copy, so the caller's list is not changed.
        val tokens = input.toMutableList()
        applyAdjectiveHyphenation(tokens)
        applyOfAttachment(tokens)
        return tokens
    }

    private fun applyAdjectiveHyphenation(tokens: MutableList<Token>) {
        var index = 0
        while (index < tokens.size) {
            val first = tokens[index] as? Token.Translated ?: run {
                index++
                continue
            }
            if (!first.tags.contains(Tag.ADJECTIVE)) {
                index++
                continue
            }

            // The noun must be the very next slot or sit after exactly one whitespace slot; if the
            // next slot is a translated non-noun, the slot after it is not tried.
            val nounIndex = when {
                index + 1 < tokens.size && tokens[index + 1] is Token.Translated -> index + 1
                index + 2 < tokens.size && tokens[index + 1] is Token.Whitespace && tokens[index + 2] is Token.Translated -> index + 2
                else -> -1
            }
            if (nounIndex < 0) {
                index++
                continue
            }
            val nounToken = tokens[nounIndex] as Token.Translated
            if (!nounToken.tags.contains(Tag.NOUN)) {
                index++
                continue
            }

            // With an adjective rendered "a" at span 0..2, a space at 3..3 and a noun rendered "b"
            // at 4..8, the result is rendered "a-b" with span 0..8; the space's original text is
            // left out of the merged original.
            val merged = Token.Translated(
                original = first.original + nounToken.original,
                rendered = "${first.rendered}-${nounToken.rendered}",
                span = first.span.first..nounToken.span.last,
                tags = first.tags + nounToken.tags
            )

            tokens[index] = merged
            // Only whitespace and the noun lie in this range, so the Punct branch is not reached
            // here.
            for (i in index + 1..nounIndex) {
                tokens[i] = when (val token = tokens[i]) {
                    is Token.Whitespace -> Token.Whitespace("", token.span)
                    is Token.Word -> Token.Translated(token.text, "", token.span)
                    is Token.Translated -> Token.Translated(token.original, "", token.span)
                    is Token.Punct -> token
                }
            }
            // Scanning resumes past the noun, so slots just consumed are not examined again.
            index = nounIndex + 1
        }
    }

    private fun applyOfAttachment(tokens: MutableList<Token>) {
        var index = 0
        while (index < tokens.size) {
            val word = tokens[index] as? Token.Word ?: run {
                index++
                continue
            }
            // Only Word tokens are checked, so an "of" already turned into a Translated token is
            // not joined; a Word qualifies by its tag or by its text in any letter case.
            val deferredOf = word.tags.contains(Tag.DEFERRED_OF) || word.text.equals("of", ignoreCase = true)
            if (!deferredOf) {
                index++
                continue
            }

            // Neighbours are found across whitespace and blanked slots but never across
            // punctuation, so "x, of y" stays as it is.
            val leftIndex = previousLexical(tokens, index) ?: run {
                index++
                continue
            }
            val rightIndex = nextLexical(tokens, index) ?: run {
                index++
                continue
            }

            val leftRendered = renderedText(tokens[leftIndex])
            val rightRendered = renderedText(tokens[rightIndex])
            // The neighbour search only rejects empty renderings, so a slot rendered as spaces
            // alone is refused here instead.
            if (leftRendered.isBlank() || rightRendered.isBlank()) {
                index++
                continue
            }

            val leftToken = tokens[leftIndex]
            val rightToken = tokens[rightIndex]
            // For "x of y" with x rendered "p" at 0..0 and y rendered "q" at 5..5, the result is
            // rendered "p zu'q" with span 0..5 and original "xy"; both sides' tags are replaced by
            // these two.
            val merged = Token.Translated(
                original = "${originalText(leftToken)}${originalText(rightToken)}",
                rendered = "$leftRendered zu'$rightRendered",
                span = tokenSpan(leftToken).first..tokenSpan(rightToken).last,
                tags = setOf(Tag.NOUN, Tag.PREPOSITION)
            )

            tokens[leftIndex] = merged
            // This range includes the "of" word, which becomes a Translated slot with an empty
            // rendering.
            for (i in leftIndex + 1..rightIndex) {
                tokens[i] = when (val token = tokens[i]) {
                    is Token.Whitespace -> Token.Whitespace("", token.span)
                    is Token.Word -> Token.Translated(token.text, "", token.span)
                    is Token.Translated -> Token.Translated(token.original, "", token.span)
                    is Token.Punct -> token
                }
            }
            index = rightIndex + 1
        }
    }

    /**
     * Returns the nearest slot to the left that has text to show, or null on reaching punctuation
     * or the list start.
     */
    private fun previousLexical(tokens: List<Token>, startExclusive: Int): Int? {
        for (i in startExclusive - 1 downTo 0) {
            when (val token = tokens[i]) {
                is Token.Whitespace -> Unit
                is Token.Punct -> return null
                // A blanked slot (a consumed article or a merged noun) is passed over like whitespace.
                is Token.Translated -> if (token.rendered.isNotEmpty()) return i
                is Token.Word -> return i
            }
        }
        return null
    }

    /**
     * Mirror of previousLexical, searching rightward to the list end.
     */
    private fun nextLexical(tokens: List<Token>, startExclusive: Int): Int? {
        for (i in startExclusive + 1 until tokens.size) {
            when (val token = tokens[i]) {
                is Token.Whitespace -> Unit
                is Token.Punct -> return null
                is Token.Translated -> if (token.rendered.isNotEmpty()) return i
                is Token.Word -> return i
            }
        }
        return null
    }

    /**
     * This helper and the two below cover all four token kinds in an exhaustive when, so a new
     * kind must be handled here before the file compiles.
     */
    private fun renderedText(token: Token): String = when (token) {
        is Token.Translated -> token.rendered
        is Token.Word -> token.text
        is Token.Punct -> token.text
        is Token.Whitespace -> token.text
    }

    private fun originalText(token: Token): String = when (token) {
        is Token.Translated -> token.original
        is Token.Word -> token.text
        is Token.Punct -> token.text
        is Token.Whitespace -> token.text
    }

    private fun tokenSpan(token: Token): IntRange = when (token) {
        is Token.Translated -> token.span
        is Token.Word -> token.span
        is Token.Punct -> token.span
        is Token.Whitespace -> token.span
    }
}

/*
 * Replaces runs of Word tokens with one Translated token when a phrase lookup knows them, trying
 * the longest window first at each word. Whitespace between words is folded into the phrase, while
 * any other token ends a window. The Lexicon overload supplies the lookup, and the other overload
 * takes any lookup function.
 */
package com.brinotix.lotcscholar.modules.durngo.translate

import com.brinotix.lotcscholar.modules.durngo.translate.model.Token

object PhraseMatcher {

    /**
     * Window words are normalized before lookup, and the entry's blah is the phrase text; no entry
     * means no match.
     */
    fun apply(input: List<Token>, lexicon: Lexicon): List<Token> =
        apply(input, lexicon.maxPhraseLength) { words -> lexicon.lookupPhrase(lexicon.normalizePhraseWords(words))?.blah }

    /**
     * Shared with Old Blah: lookupPhrase gets the window's words and returns the phrase text, or
     * null when no phrase has that meaning.
     */
    fun apply(input: List<Token>, maxPhraseLength: Int, lookupPhrase: (List<String>) -> String?): List<Token> {
        if (input.isEmpty()) return input

        val tokens = input.toMutableList()
        var i = 0
        while (i < tokens.size) {
            if (tokens[i] !is Token.Word) {
                i += 1
                continue
            }

            var matched = false
            // Longest first: with maxPhraseLength 3, windows of 3, 2 and then 1 word are tried, so
            // a single word can match too.
            for (len in maxPhraseLength downTo 1) {
                val window = collectWordWindow(tokens, i, len) ?: continue
                val blah = lookupPhrase(window.words.map { it.text }) ?: continue

                val rendered = stripTerminalPunctuation(blah.trim())
                // The words are joined without spaces so that Casing's all-caps test still sees
                // "GOOD" "DAY" as all caps.
                val caseSource = window.words.joinToString(separator = "") { it.text }
                val combined = Token.Translated(
                    original = caseSource,
                    rendered = rendered,
                    span = window.words.first().span.first..window.words.last().span.last
                )

                // Removes the words and the whitespace between them, but not whitespace after the
                // last word. i stays put, so the new Translated token is stepped past on the next
                // pass.
                tokens.subList(i, window.endTokenIndexInclusive + 1).clear()
                tokens.add(i, combined)
                matched = true
                break
            }

            if (!matched) {
                i += 1
            }
        }

        return tokens
    }

    private fun stripTerminalPunctuation(value: String): String {
        return value.replace(Regex("[.!?]+$"), "")
    }

    private fun collectWordWindow(
        tokens: List<Token>,
        startTokenIndex: Int,
        targetWordCount: Int
    ): PhraseWindow? {
        val words = mutableListOf<Token.Word>()
        var lastWordIndex = -1
        var index = startTokenIndex

        while (index < tokens.size && words.size < targetWordCount) {
            when (val token = tokens[index]) {
                is Token.Word -> {
                    words.add(token)
                    lastWordIndex = index
                }
                is Token.Whitespace -> Unit
                else -> return null
            }
            index += 1
        }

        if (words.size != targetWordCount || lastWordIndex < startTokenIndex) {
            return null
        }

        return PhraseWindow(words = words, endTokenIndexInclusive = lastWordIndex)
    }

    private data class PhraseWindow(
        val words: List<Token.Word>,
        val endTokenIndexInclusive: Int
    )
}

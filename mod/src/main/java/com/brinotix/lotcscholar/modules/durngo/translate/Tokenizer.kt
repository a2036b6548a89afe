/*
 * Splits a string into word, whitespace and punctuation tokens that cover every character once, in
 * order, each with an inclusive span of character indices. Regex matches become words, and the
 * text between matches is cut into whitespace and punctuation runs.
 */
package com.brinotix.lotcscholar.modules.durngo.translate

import com.brinotix.lotcscholar.modules.durngo.translate.model.Token

object Tokenizer {
    /**
     * A word is a letter followed by letters, apostrophes or hyphens, or a run of digits, so "3rd"
     * yields "3" and "rd".
     */
    private val tokenRegex = Regex("""\p{L}[\p{L}'-]*|\d+""")

    fun tokenize(input: String): List<Token> {
        if (input.isEmpty()) return emptyList()
        val tokens = mutableListOf<Token>()
        var cursor = 0

        tokenRegex.findAll(input).forEach { match ->
            if (cursor < match.range.first) {
                emitGapTokens(input, cursor, match.range.first, tokens)
            }
            tokens += Token.Word(match.value, match.range.first..match.range.last)
            cursor = match.range.last + 1
        }

        if (cursor < input.length) {
            emitGapTokens(input, cursor, input.length, tokens)
        }

        return tokens
    }

    private fun emitGapTokens(input: String, fromInclusive: Int, toExclusive: Int, out: MutableList<Token>) {
        var index = fromInclusive
        while (index < toExclusive) {
            // A run lasts while characters keep the same whitespace-ness, so "?! " gives one Punct
            // "?!" and one Whitespace " ".
            val isWhitespace = input[index].isWhitespace()
            val start = index
            index++
            while (index < toExclusive && input[index].isWhitespace() == isWhitespace) {
                index++
            }
            val text = input.substring(start, index)
            val span = start until index
            out += if (isWhitespace) Token.Whitespace(text, span) else Token.Punct(text, span)
        }
    }
}

/*
 * Turns tokens back into text, recasing each translated word or phrase after its original,
 * dropping empty renders, and then tidying the spacing.
 */
package com.brinotix.lotcscholar.modules.durngo.translate

import com.brinotix.lotcscholar.modules.durngo.translate.model.Token

object Renderer {

	fun render(tokens: List<Token>): String {
		if (tokens.isEmpty()) return ""

		val out = StringBuilder(tokens.size * 4)
        for (token in tokens) {
            when (token) {
                is Token.Translated -> {
                    if (token.rendered.isNotEmpty()) {
                        out.append(Casing.applySourceCasing(token.original, token.rendered))
                    }
                }
                is Token.Word -> out.append(token.text)
                is Token.Punct -> out.append(token.text)
                is Token.Whitespace -> out.append(token.text)
            }
        }

        // Collapses repeated spaces and drops whitespace before , . ; : ! ?, so "yes ,  ok"
        // becomes "yes, ok".
        return out.toString().replace(Regex(" {2,}"), " ").replace(Regex("\\s+([,.;:!?])"), "$1")
    }
}

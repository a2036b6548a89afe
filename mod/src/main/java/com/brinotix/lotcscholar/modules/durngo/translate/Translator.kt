/*
 * Translates a string by passing its tokens through phrase matching, morphology, reordering and
 * rendering, in that order, with each stage taking the previous stage's output.
 */
package com.brinotix.lotcscholar.modules.durngo.translate

import com.brinotix.lotcscholar.modules.durngo.translate.model.Diagnostic
import com.brinotix.lotcscholar.modules.durngo.translate.model.TranslationResult

class Translator(private val lexicon: Lexicon) {

    fun translate(input: String): TranslationResult {
        if (input.isEmpty()) {
            return TranslationResult(output = "")
        }

        val diagnostics = mutableListOf<Diagnostic>()
        // Any throwable from a stage yields the input unchanged, and diagnostics recorded before
        // the failure are still returned, since the list lives outside the block.
        return runCatching {
            val tokens = Tokenizer.tokenize(input)
            val phraseMatched = PhraseMatcher.apply(tokens, lexicon)
            val inflected = Morphology.apply(phraseMatched, lexicon, diagnostics)
            val reordered = Reorder.apply(inflected)
            val rendered = Renderer.render(reordered)
            TranslationResult(output = rendered, diagnostics = diagnostics.toList())
        }.getOrElse {
            TranslationResult(output = input, diagnostics = diagnostics.toList())
        }
    }
}

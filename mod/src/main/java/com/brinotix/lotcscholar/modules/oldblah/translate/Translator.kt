package com.brinotix.lotcscholar.modules.oldblah.translate

import com.brinotix.lotcscholar.modules.durngo.translate.PhraseMatcher
import com.brinotix.lotcscholar.modules.durngo.translate.Renderer
import com.brinotix.lotcscholar.modules.durngo.translate.Reorder
import com.brinotix.lotcscholar.modules.durngo.translate.Tokenizer
import com.brinotix.lotcscholar.modules.durngo.translate.model.Diagnostic
import com.brinotix.lotcscholar.modules.durngo.translate.model.TranslationResult

/**
 * The Durngo pipeline with the Old Blah lexicon and morphology; the tokenizer, phrase matcher,
 * reorder and renderer stages are Durngo's own.
 */
class Translator(private val lexicon: Lexicon) {

    fun translate(input: String): TranslationResult {
        if (input.isEmpty()) {
            return TranslationResult(output = "")
        }

        val diagnostics = mutableListOf<Diagnostic>()
        // As in Durngo, a failure in any stage returns the input unchanged.
        return runCatching {
            val tokens = Tokenizer.tokenize(input)
            val phraseMatched = PhraseMatcher.apply(tokens, lexicon.maxPhraseLength) { words -> lexicon.lookupPhrase(words)?.blah }
            val inflected = Morphology.apply(phraseMatched, lexicon, diagnostics)
            val reordered = Reorder.apply(inflected)
            val rendered = Renderer.render(reordered)
            TranslationResult(output = rendered, diagnostics = diagnostics.toList())
        }.getOrElse {
            TranslationResult(output = input, diagnostics = diagnostics.toList())
        }
    }
}

/*
 * Pairs the output text with its diagnostics, which default to empty.
 */
package com.brinotix.lotcscholar.modules.durngo.translate.model

data class TranslationResult(
    val output: String,
    val diagnostics: List<Diagnostic> = emptyList()
)

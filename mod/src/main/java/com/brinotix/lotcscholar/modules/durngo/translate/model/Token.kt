/*
 * A closed set of token kinds, each with its text and an integer range span.
 */
package com.brinotix.lotcscholar.modules.durngo.translate.model

sealed class Token {
    /**
     * The tags field is a mutable var set, so tags can be added in place.
     */
    data class Word(
        val text: String,
        val span: IntRange,
        var tags: MutableSet<Tag> = mutableSetOf()
    ) : Token()

    data class Punct(
        val text: String,
        val span: IntRange
    ) : Token()

    data class Whitespace(
        val text: String,
        val span: IntRange
    ) : Token()

    /**
     * Keeps the original text beside its rendered form.
     */
    data class Translated(
        val original: String,
        val rendered: String,
        val span: IntRange,
        val tags: Set<Tag> = emptySet()
    ) : Token()
}

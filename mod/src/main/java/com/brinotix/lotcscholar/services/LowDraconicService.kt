/*
 * Looks up words in both directions by scanning the dataset entries in order and returning the
 * first match. The dataset comes from the repository on every access, so it is the repository's
 * cache that keeps this cheap.
 */
package com.brinotix.lotcscholar.services

import com.brinotix.lotcscholar.data.LowDraconicDataset

class LowDraconicService(
    private val repository: LowDraconicRepository
) {
    val dataset: LowDraconicDataset
        get() = repository.get()

    /**
     * Three passes, each looser than the one before: the whole definition equals the query, then
     * one comma-, semicolon- or slash-separated part equals it, then the definition merely
     * contains it. For example, "flame" matches "fire, flame" on the second pass.
     */
    fun translate(commonWord: String): String? {
        val query = commonWord.trim().lowercase()
        if (query.isBlank()) return null

        val exact = dataset.entries.firstOrNull { it.definition.equals(query, ignoreCase = true) }?.word
        if (exact != null) return exact

        val phraseMatch = dataset.entries.firstOrNull { entry ->
            entry.definition.lowercase().split(',', ';', '/').map { it.trim() }.any { it == query }
        }?.word
        if (phraseMatch != null) return phraseMatch

        // One-character queries skip the substring pass, which would match almost any definition.
        if (query.length < 2) return null

        return dataset.entries.firstOrNull {
            it.definition.lowercase().contains(query)
        }?.word
    }

    /**
     * The match is case-insensitive and exact, and the input is not trimmed.
     */
    fun define(lowDraconicWord: String): String? {
        val query = lowDraconicWord.lowercase()
        return dataset.entries.firstOrNull { it.word.lowercase() == query }?.definition
    }

    /**
     * Removes each § followed by one color or format code, so "§aHi" becomes "Hi".
     */
    fun stripFormatting(s: String): String {
        return s.replace(Regex("§[0-9a-fk-orA-FK-OR]"), "")
    }
}

/*
 * Answers Durngo lookups against the repository's cached dataset, either turning a common word
 * into a Durngo word or defining a Durngo word. Every search returns the first matching entry in
 * dataset order.
 */
package com.brinotix.lotcscholar.services

import com.brinotix.lotcscholar.data.DurngoDataset

class DurngoService(
    private val repository: DurngoRepository,
) {
    fun getDataset(): DurngoDataset = repository.get()

    fun translate(commonWord: String): String? {
        translateExact(commonWord)?.let { return it }

        val searchTerm = commonWord.trim().lowercase()
        if (searchTerm.isBlank()) return null

        // Fallback once exact matching fails: any definition that contains the term, so "run" can
        // match "brunt".
        return getDataset().entries
            .firstOrNull { it.definition.lowercase().contains(searchTerm) }
            ?.word
    }

    fun translateExact(commonWord: String): String? {
        val searchTerm = commonWord.trim().lowercase()
        if (searchTerm.isBlank()) return null

        getDataset().entries.firstOrNull { it.definition.equals(searchTerm, ignoreCase = true) }?.word?.let {
            return it
        }

        // The second pass splits definitions on commas, semicolons and slashes, so "Stone; Rock"
        // matches "rock". Whole-definition matches from the pass above win first.
        getDataset().entries.firstOrNull { entry ->
            entry.definition.lowercase()
                .split(',', ';', '/')
                .map { part -> part.trim() }
                .any { part -> part == searchTerm }
        }?.word?.let {
            return it
        }

        return null
    }

    fun define(durngoWord: String): String? {
        // Unlike the translate methods, the input is not trimmed.
        val searchTerm = durngoWord.lowercase()
        return getDataset().entries
            .firstOrNull { it.word.lowercase() == searchTerm }
            ?.definition
    }

    fun stripFormatting(s: String): String {
        return s.replace(Regex("§[0-9a-fk-orA-FK-OR]"), "")
    }
}

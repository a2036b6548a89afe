/*
 * Maps an English word to a dataset word by searching entry definitions in three passes of
 * decreasing strictness. It returns the word of the first match it finds.
 */
package com.brinotix.lotcscholar.services

import com.brinotix.lotcscholar.data.OldBlahDataset

class AncientElvenService(private val repository: AncientElvenRepository) {

    fun getDataset(): OldBlahDataset = repository.get()

    /**
     * For example, the needle "fire" matches the definition "flame, fire" in the token pass, but
     * matches "campfire" only in the substring pass. Blank input returns null.
     */
    fun translate(commonWord: String): String? {
        val needle = commonWord.trim().lowercase()
        if (needle.isBlank()) return null

        // 1. Exact match against definition.
        getDataset().entries.firstOrNull { it.definition.equals(needle, ignoreCase = true) }?.word?.let { return it }

        // 2. Exact match against definition tokens (split on commas, slashes, semicolons).
        getDataset().entries.firstOrNull { entry ->
            entry.definition.lowercase().split(',', ';', '/').map { token -> token.trim() }.contains(needle)
        }?.word?.let { return it }

        // 3. Looser substring match.
        getDataset().entries.firstOrNull { entry -> entry.definition.lowercase().contains(needle) }?.let { return it.word }
        return null
    }

    /**
     * Removes each section sign followed by one format code, so "§aHi" becomes "Hi".
     */
    fun stripFormatting(s: String): String = s.replace(Regex("\u00a7[0-9a-fk-orA-FK-OR]"), "")
}

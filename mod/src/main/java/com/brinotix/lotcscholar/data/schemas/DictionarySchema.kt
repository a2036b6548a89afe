/*
 * Defines the serializable top-level shape of a dictionary, holding entries, connections, phrases,
 * suffixes and numbers as separate lists.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key yields version 1, "Old Blah" or
 * an empty list.
 */
@Serializable data class DictionarySchema(
    val version: Int = 1,
    val language: String = "Old Blah",
    val entries: List<DictionaryEntrySchema> = emptyList(),
    val connections: List<ConnectionSchema> = emptyList(),
    val phrases: List<PhraseSchema> = emptyList(),
    val suffixes: List<SuffixSchema> = emptyList(),
    val numbers: List<NumberSchema> = emptyList()
)

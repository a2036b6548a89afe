package com.brinotix.lotcscholar.data

/**
 * A single dictionary entry.
 */
data class DictionaryEntry(
    val word: String = "",
    val definition: String = "",
    val pos: String = "",
    val source: String = "",
    val etymology: String = "",
    val letter: String = ""
)

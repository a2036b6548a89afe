/*
 * Pairs a dir string with a word string, both empty when omitted.
 */
package com.brinotix.lotcscholar.data

data class LowDraconicDirectionEntry(
    val dir: String = "",
    val word: String = ""
)

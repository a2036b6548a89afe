/*
 * Holds one affix with its meaning and an example, each defaulting to empty.
 */
package com.brinotix.lotcscholar.data

data class SuffixEntry(
    val affix: String = "",
    val meaning: String = "",
    val example: String = ""
)

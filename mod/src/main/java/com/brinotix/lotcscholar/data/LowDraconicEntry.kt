/*
 * Holds five string fields, all empty by default, compared by value.
 */
package com.brinotix.lotcscholar.data

data class LowDraconicEntry(
    val word: String = "",
    val definition: String = "",
    val pos: String = "",
    val letter: String = "",
    val contributor: String = ""
)

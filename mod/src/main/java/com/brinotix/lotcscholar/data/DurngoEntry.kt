/*
 * Data class of five read-only strings, each defaulting to empty, so it can be constructed without
 * arguments.
 */
package com.brinotix.lotcscholar.data

data class DurngoEntry(
    val word: String = "",
    val definition: String = "",
    val pos: String = "",
    val letter: String = "",
    val contributor: String = ""
)

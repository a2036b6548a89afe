/*
 * Pairs num and word as strings, so num stays text; both default to empty.
 */
package com.brinotix.lotcscholar.data

data class LowDraconicNumberEntry(
    val num: String = "",
    val word: String = ""
)

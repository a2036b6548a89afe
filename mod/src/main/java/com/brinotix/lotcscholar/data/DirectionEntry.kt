package com.brinotix.lotcscholar.data

/**
 * A single row of information about how to describe a direction.
 */
data class DirectionEntry(
    val dir: String = "",
    val blah: String = ""
)

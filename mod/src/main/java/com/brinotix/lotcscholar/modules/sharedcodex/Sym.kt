package com.brinotix.lotcscholar.modules.sharedcodex

/**
 * Rune symbol with its name and count.
 */
data class Sym(
    val sign: String,
    val name: String,
    val count: Int
)

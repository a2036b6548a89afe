/*
 * Immutable rune entry: name, category, symbolic form and description.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

data class Rune(
    val name: String,
    val category: String,
    val symbolic: String,
    val desc: String,
)

/*
 * Immutable entry holding name, item, noded flag, signs and symbols.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

data class R(
    val name: String,
    val item: String,
    val noded: Boolean,
    val signs: List<String>,
    val symbols: List<Sym>,
)

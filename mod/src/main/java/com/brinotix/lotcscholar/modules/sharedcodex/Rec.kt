/*
 * Immutable entry with category, tier, flag, base, description and requirements.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

data class Rec(
    val name: String,
    val cat: String,
    val tier: Int,
    val st: Boolean,
    val base: String,
    val desc: String,
    val reqs: List<Req>,
)

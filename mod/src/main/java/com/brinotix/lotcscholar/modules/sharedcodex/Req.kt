/*
 * Immutable requirement pairing a sign and name with a count.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

data class Req(
    val sign: String,
    val name: String,
    val count: Int,
)

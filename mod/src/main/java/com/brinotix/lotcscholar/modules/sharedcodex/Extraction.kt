/*
 * Immutable value pairing a sign string with its description text.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

data class Extraction(
    val sign: String,
    val desc: String,
)

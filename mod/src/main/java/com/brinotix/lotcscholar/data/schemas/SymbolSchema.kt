/*
 * Serializable data holder pairing a sign and name with an integer count.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

@Serializable
data class SymbolSchema(
    val sign: String,
    val name: String,
    val count: Int
)

/*
 * Serializable reagent record, in which noded defaults to true and the signs and symbols lists
 * default to empty when omitted.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

@Serializable
data class ReagentSchema(
    val name: String,
    val item: String,
    val noded: Boolean = true,
    val signs: List<String> = emptyList(),
    val symbols: List<SymbolSchema> = emptyList()
)

package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Schema for recipes
 */
@Serializable
data class RecipeSchema(
    val name: String,
    @SerialName("cat") val category: String = "",
    val tier: Int = 1,
    @SerialName("st") val isSpecial: Boolean = false,
    val base: String = "",
    @SerialName("desc") val description: String = "",
    @SerialName("reqs") val requirements: List<SymbolSchema> = emptyList()
)

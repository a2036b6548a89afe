/*
 * Holds a codex's version number, sign names, recipe category names, and lists of extraction,
 * reagent, recipe and rune schemas for kotlinx serialization.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a key missing from the input decodes as version 1 or an empty
 * list.
 */
@Serializable
data class CodexSchema(
    val version: Int = 1,
    val signs: List<String> = emptyList(),
    @SerialName("recipe_categories") val recipeCategories: List<String> = emptyList(),
    val extractions: List<ExtractionSchema> = emptyList(),
    val reagents: List<ReagentSchema> = emptyList(),
    val recipes: List<RecipeSchema> = emptyList(),
    val runes: List<RuneSchema> = emptyList()
)

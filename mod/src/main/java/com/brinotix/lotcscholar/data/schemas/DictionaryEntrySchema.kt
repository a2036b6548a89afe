/*
 * Serializable dictionary record requiring word and meaning; other fields default to empty when
 * omitted, except dialect, which defaults to "standard".
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

@Serializable
data class DictionaryEntrySchema(
    val word: String,
    val meaning: String,
    val category: String = "",
    val etymology: String = "",
    val notes: String = "",
    val dialect: String = "standard"
)

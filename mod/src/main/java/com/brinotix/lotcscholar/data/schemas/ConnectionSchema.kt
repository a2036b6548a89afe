/*
 * Serializable record tying a root to related words; words and description default to empty when
 * absent.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionSchema(
    val root: String,
    val words: List<String> = emptyList(),
    val description: String = ""
)

/*
 * Serializable record that pairs a sign string with its description text.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

@Serializable
data class ExtractionSchema(
    val sign: String,
    val description: String
)

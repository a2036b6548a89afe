/*
 * Serializable pair of strings, value and word, both required when decoding.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

@Serializable
data class NumberSchema(
    val value: String,
    val word: String
)

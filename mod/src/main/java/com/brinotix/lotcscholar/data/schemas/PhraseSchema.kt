/*
 * Serializable phrase-and-translation record, in which context and literal fall back to empty
 * strings when omitted.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

@Serializable
data class PhraseSchema(
    val phrase: String,
    val translation: String,
    val context: String = "",
    val literal: String = ""
)

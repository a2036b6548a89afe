/*
 * Decodes one suffix entry; suffix and meaning must be present, while usage defaults to empty.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

@Serializable
data class SuffixSchema(
    val suffix: String,
    val meaning: String,
    val usage: String = ""
)

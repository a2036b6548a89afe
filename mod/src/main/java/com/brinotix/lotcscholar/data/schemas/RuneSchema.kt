/*
 * Decodes one rune entry via kotlinx.serialization; missing optional keys become empty strings,
 * and the key desc fills description.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RuneSchema(
    val name: String,
    val category: String = "",
    val symbolic: String = "",
    @SerialName("desc")
    val description: String = ""
)

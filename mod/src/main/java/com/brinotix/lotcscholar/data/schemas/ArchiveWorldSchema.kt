/*
 * Serializable archive world record nesting its books.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArchiveWorldSchema(
    val id: String,
    val name: String,
    @SerialName("display_order") val displayOrder: Int = 0,
    val books: List<ArchiveBookSchema> = emptyList()
)

/*
 * Serializable record of one archive book, its pages and tags.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

/**
 * Only id and title are required when decoding.
 */
@Serializable
data class ArchiveBookSchema(
    val id: String,
    val title: String,
    val author: String = "Unknown",
    val world: String = "",
    val pages: List<String> = emptyList(),
    val tags: List<String> = emptyList()
)

package com.brinotix.lotcscholar.services

import java.util.UUID

/** A single scribed text */
data class ScribeDraft(
    val id: String = UUID.randomUUID().toString(),
    var title: String = "Untitled",
    var author: String = "",
    var content: String = "",
    val templateId: String = "blank",
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
)

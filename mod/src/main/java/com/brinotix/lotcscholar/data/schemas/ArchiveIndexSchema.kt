/*
 * Serializable archive index listing worlds; missing fields decode to version 1 and no worlds.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveIndexSchema(
    val version: Int = 1,
    val worlds: List<ArchiveWorldSchema> = emptyList()
)

/*
 * Serializable icon registry that maps keys to marker icon schemas and, under the serialized name
 * rune_textures, to strings.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any absent field decodes to version 1 or an empty map.
 */
@Serializable
data class IconRegistrySchema(
    val version: Int = 1,
    val markers: Map<String, MarkerIconSchema> = emptyMap(),
    @SerialName("rune_textures")
    val runeTextures: Map<String, String> = emptyMap()
)

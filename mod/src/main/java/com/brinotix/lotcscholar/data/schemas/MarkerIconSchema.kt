/*
 * Serializable marker icon settings: only texture must be present, and every other field takes its
 * default when absent.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Four keys are read under snake_case names.
 */
@Serializable
data class MarkerIconSchema(
    val texture: String,
    @SerialName("accent_texture")
    val accentTexture: String? = null,
    val width: Int = 32,
    val height: Int = 32,
    @SerialName("mip_levels")
    val mipLevels: Int = 0,
    @SerialName("near_clip")
    val nearClip: Int = 1,
    @SerialName("far_clip")
    val farClip: Int = Int.MAX_VALUE
)

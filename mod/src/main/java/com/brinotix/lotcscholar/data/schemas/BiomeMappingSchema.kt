package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 生态系群系映射 JSON Schema
 *
 * - mappings: 按 key 映射到纹理集
 * - keywords: 关键字列表
 * - fallbackTexture: 默认纹理
 */
@Serializable
data class BiomeMappingSchema(
    val version: Int = 1,
    val mappings: Map<String, BiomeTextureSetSchema> = emptyMap(),
    val keywords: List<BiomeKeywordSchema> = emptyList(),
    @SerialName("fallback_texture")
    val fallbackTexture: String = "biome/flatland/plains/grass_3"
)

/*
 * Groups six kotlinx-serializable string lists: a general textures list plus valley, low, mid,
 * high and peak lists.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so decoded input may omit any of them.
 */
@Serializable
data class BiomeTextureSetSchema(
    val textures: List<String> = emptyList(),
    val valley: List<String> = emptyList(),
    val low: List<String> = emptyList(),
    val mid: List<String> = emptyList(),
    val high: List<String> = emptyList(),
    val peak: List<String> = emptyList()
)

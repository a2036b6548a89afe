/*
 * Serializable rule linking several keywords to a single target string, read from maps_to.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BiomeKeywordSchema(
    val keywords: List<String>,
    @SerialName("maps_to") val mapsTo: String
)

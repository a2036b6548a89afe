/*
 * One serializable calendar month; decoding needs name and index, while season may be omitted.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoreMonthSchema(
    val name: String,
    val index: Int,
    @SerialName("season") val season: String = ""
)

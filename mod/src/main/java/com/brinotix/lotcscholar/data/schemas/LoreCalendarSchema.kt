/*
 * Holds a serializable calendar definition whose months are LoreMonthSchema entries; any key
 * missing from input takes its default.
 */
package com.brinotix.lotcscholar.data.schemas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoreCalendarSchema(
    val version: Int = 1,
    @SerialName("year_offset") val yearOffset: Int = 0,
    val months: List<LoreMonthSchema> = emptyList(),
    @SerialName("days_per_month") val daysPerMonth: Int = 30
)

/*
 * In-game calendar time with its age and year, display text and server-local time.
 */
package com.brinotix.lotcscholar.services

data class SpiritRealmClock(
    val ageLabel: String,
    val ageYear: Int,
    val absoluteYear: Int,
    val dayOfYear: Int,
    val hour: Int,
    val minute: Int,
    val display: String,
    val timezone: String,
    val serverNowLocal: String,
)

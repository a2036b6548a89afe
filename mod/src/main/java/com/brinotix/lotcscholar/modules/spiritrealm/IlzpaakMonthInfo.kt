package com.brinotix.lotcscholar.modules.spiritrealm

/**
 * Equality includes idx, so entries with the same names but a different idx are not equal.
 */
data class IlzpaakMonthInfo(
    val idx: Int,
    val elven: String,
    val orcish: String,
    val weekday: String
)

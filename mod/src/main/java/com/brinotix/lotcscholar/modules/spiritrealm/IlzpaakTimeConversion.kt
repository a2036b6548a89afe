/*
 * Immutable record of one converted moment: two year counts, month index and names, day, hour,
 * minute and zone id as text.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

data class IlzpaakTimeConversion(
    val saYear: Int,
    val faYear: Int,
    val monthIdx: Int,
    val dayOfMonth: Int,
    val hour: Int,
    val minute: Int,
    val zoneId: String,
    val monthElven: String,
    val monthOrcish: String,
)

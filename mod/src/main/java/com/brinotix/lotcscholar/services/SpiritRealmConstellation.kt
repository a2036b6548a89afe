/*
 * Named constellation with tier, colour and its stars.
 */
package com.brinotix.lotcscholar.services

data class SpiritRealmConstellation(
    val id: String,
    val name: String,
    val tier: String,
    val color: String,
    val stars: List<SpiritRealmStar>,
)

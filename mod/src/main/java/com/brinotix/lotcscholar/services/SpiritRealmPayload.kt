/*
 * Immutable snapshot that pairs a fetch time in epoch milliseconds with the clock, current sign,
 * zodiac and constellations.
 */
package com.brinotix.lotcscholar.services

data class SpiritRealmPayload(
    val fetchedAtEpochMs: Long,
    val clock: SpiritRealmClock,
    val currentSign: SpiritRealmSign,
    val zodiac: List<SpiritRealmSign>,
    val constellations: List<SpiritRealmConstellation>,
)

/*
 * Immutable value that holds a star's name, domain, tier and description, all as plain strings.
 */
package com.brinotix.lotcscholar.services

data class SpiritRealmStar(
    val name: String,
    val domain: String,
    val tier: String,
    val description: String,
)

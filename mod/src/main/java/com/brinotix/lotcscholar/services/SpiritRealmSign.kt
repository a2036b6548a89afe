/*
 * Immutable value that pairs a sign's name with its domain; equality compares both fields.
 */
package com.brinotix.lotcscholar.services

data class SpiritRealmSign(
    val name: String,
    val domain: String,
)

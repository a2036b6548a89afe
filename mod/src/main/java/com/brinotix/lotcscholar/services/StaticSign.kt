/*
 * Immutable record holding a sign's title and content; callers may omit world, which then defaults
 * to an empty string.
 */
package com.brinotix.lotcscholar.services

data class StaticSign(
    val title: String,
    val content: String,
    val world: String = "",
)

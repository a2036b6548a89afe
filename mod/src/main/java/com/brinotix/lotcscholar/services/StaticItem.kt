/*
 * Immutable item record with an item id; callers may omit world, which then defaults to an empty
 * string.
 */
package com.brinotix.lotcscholar.services

data class StaticItem(
    val title: String,
    val description: String,
    val itemId: String,
    val world: String = "",
)

/*
 * Immutable book record; callers may omit world, which then defaults to an empty string.
 */
package com.brinotix.lotcscholar.services

data class StaticBook(
    val title: String,
    val author: String,
    val content: String,
    val world: String = "",
)

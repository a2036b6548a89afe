/*
 * Record of a saved entry, stamped with its creation time in epoch milliseconds.
 */
package com.brinotix.lotcscholar.services

data class ReaderBookmark(
    val id: String,
    val title: String,
    val author: String,
    val world: String,
    val source: String,
    val savedAt: Long = System.currentTimeMillis()
)

/*
 * Read-history record carrying content; lastPage alone is mutable, and lastReadAt defaults to
 * creation time.
 */
package com.brinotix.lotcscholar.services

data class ReaderHistoryItem(
    val id: String,
    val title: String,
    val author: String,
    val world: String,
    val source: String,
    val content: String,
    val lastReadAt: Long = System.currentTimeMillis(),
    var lastPage: Int = 0
)

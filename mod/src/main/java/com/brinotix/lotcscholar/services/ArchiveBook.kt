/*
 * Holds one archived book's text, origin fields and submitter as a value-equal data class.
 */
package com.brinotix.lotcscholar.services

data class ArchiveBook(
    val id: String,
    val title: String,
    val author: String,
    val content: String,
    val world: String,
    val island: String,
    val submittedBy: String,
    val submittedAt: String
)

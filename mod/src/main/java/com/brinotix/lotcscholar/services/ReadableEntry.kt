/*
 * Common record that archive and static books convert to; static books get an id built as
 * static:title:author and may take a different world.
 */
package com.brinotix.lotcscholar.services

data class ReadableEntry(
    val id: String,
    val title: String,
    val author: String,
    val world: String,
    val content: String,
    val source: String = "archive"
) {
    companion object {
        fun from(b: ArchiveBook): ReadableEntry =
            ReadableEntry(b.id, b.title, b.author, b.world, b.content, "archive")

        fun from(b: StaticBook, world: String = b.world): ReadableEntry =
            ReadableEntry("static:${b.title}:${b.author}", b.title, b.author, world, b.content, "static")
    }
}

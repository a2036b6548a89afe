package com.brinotix.lotcscholar.services

import com.brinotix.lotcscholar.data.manager.DataManager

/**
 * Serves StaticBooks from DataManager's archive index (lotcscholar:data/archive_index.json).
 * The index is read on every call, so a reload of the domain shows at once. Worlds are listed by
 * display_order and named by their name; a book's pages are joined one per line.
 */
class ArchiveIndexBooksProvider(private val dataManager: DataManager) : StaticBooksProvider {
    override val worlds: List<String>
        get() = dataManager.archiveIndex().worlds.sortedBy { it.displayOrder }.map { it.name }

    override fun booksForWorld(world: String): List<StaticBook> =
        dataManager.archiveIndex().worlds.filter { it.name == world }.flatMap { w ->
            w.books.map { StaticBook(it.title, it.author, it.pages.joinToString("\n"), w.name) }
        }
}

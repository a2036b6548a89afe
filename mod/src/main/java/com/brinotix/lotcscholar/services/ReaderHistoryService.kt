/*
 * Keeps the reader's recently opened entries and bookmarks in memory and saves them as
 * pretty-printed JSON in the Fabric config directory. Call load first to replace the in-memory
 * state from disk. Each of record, updatePage and toggleBookmark then rewrites the whole file.
 * History runs newest-first, capped at 50; bookmarks run newest-first, capped at 100.
 */
package com.brinotix.lotcscholar.services

import com.google.gson.GsonBuilder
import net.fabricmc.loader.api.FabricLoader

/** Persisted reader state */
private data class ReaderPersist(
    val history: MutableList<ReaderHistoryItem> = mutableListOf(),
    val bookmarks: MutableList<ReaderBookmark> = mutableListOf(),
)

class ReaderHistoryService {
    private val file get() = FabricLoader.getInstance().configDir
        .resolve("lotcscholar_reader.json").toFile()
    private val gson = GsonBuilder().setPrettyPrinting().create()
    private var state = ReaderPersist()

    val history: List<ReaderHistoryItem> get() = state.history
    val bookmarks: List<ReaderBookmark> get() = state.bookmarks

    fun load() {
        if (!file.exists()) return
        try {
            // Gson yields null for empty text, and malformed JSON throws; both cases fall back to
            // empty state.
            state = gson.fromJson(file.readText(), ReaderPersist::class.java) ?: ReaderPersist()
        } catch (_: Exception) {
            state = ReaderPersist()
        }
    }

    private fun persist() {
        file.writeText(gson.toJson(state))
    }

    fun record(entry: ReadableEntry, page: Int = 0) {
        // Removing any earlier copy first means reopening an entry moves it to index 0 instead of
        // duplicating it.
        state.history.removeAll { it.id == entry.id }
        state.history.add(0,
            ReaderHistoryItem(
                entry.id, entry.title, entry.author, entry.world,
                entry.source, entry.content, lastPage = page
            ))
        // Dropping the last item removes the oldest entry once an insert makes the size 51.
        if (state.history.size > 50) state.history.removeAt(state.history.lastIndex)
        persist()
    }

    fun updatePage(id: String, page: Int) {
        // An unknown id changes nothing, but the file is still rewritten.
        state.history.find { it.id == id }?.lastPage = page
        persist()
    }

    fun historyAsEntries(): List<ReadableEntry> = state.history.map {
        ReadableEntry(it.id, it.title, it.author, it.world, it.content, it.source)
    }

    fun lastRead(): ReadableEntry? = state.history.firstOrNull()?.let {
        ReadableEntry(it.id, it.title, it.author, it.world, it.content, it.source)
    }

    fun lastPageFor(id: String): Int = state.history.find { it.id == id }?.lastPage ?: 0

    fun isBookmarked(id: String): Boolean = state.bookmarks.any { it.id == id }

    fun toggleBookmark(entry: ReadableEntry) {
        if (isBookmarked(entry.id)) {
            state.bookmarks.removeAll { it.id == entry.id }
        } else {
            state.bookmarks.add(0,
                ReaderBookmark(entry.id, entry.title, entry.author, entry.world, entry.source))
            if (state.bookmarks.size > 100) state.bookmarks.removeAt(state.bookmarks.lastIndex)
        }
        persist()
    }
}

/*
 * Keeps chat lines in memory newest first, capped by the configured stored-line count, and saves
 * through the attached store after every 50 counted additions. The store loads by calling back
 * into replaceFromDisk or withLoading, and their loading flag keeps restored lines from counting
 * toward autosave.
 */
package com.brinotix.lotcscholar.services.chatlog

import com.brinotix.lotcscholar.services.ConfigService

import net.minecraft.class_2561

class ChatLogService(
  private val config: ConfigService
) {
  private val entries: ArrayList<ChatLogEntry> = ArrayList()
  private var autosaveCounter: Int = 0
  private var store: ChatLogStore? = null
  /**
   * Volatile so that isLoading sees the current state from other threads.
   */
  @Volatile private var loading = false

  fun isLoading(): Boolean = loading

  fun attachStore(store: ChatLogStore) {
    this.store = store
  }

  fun add(text: class_2561) {
    addEntry(ChatLogEntry(text = text), countForAutosave = true)
  }

  fun clear() {
    entries.clear()
    autosaveCounter = 0
  }

  fun snapshot(): List<ChatLogEntry> = entries.toList()

  fun loadFromDisk(store: ChatLogStore = requireNotNull(this.store) { "ChatLogStore not attached" }) {
    store.loadInto(this)
  }

  fun saveToDisk(store: ChatLogStore = requireNotNull(this.store) { "ChatLogStore not attached" }) {
    store.save(this)
  }

  internal fun replaceFromDisk(restoredNewestFirst: List<ChatLogEntry>) {
    loading = true
    try {
      entries.clear()
      entries.addAll(restoredNewestFirst)
      trimToLimit()
      autosaveCounter = 0
    } finally {
      loading = false
    }
  }

  internal fun withLoading(block: () -> Unit) {
    loading = true
    try {
      block()
    } finally {
      loading = false
    }
  }

  private fun addEntry(entry: ChatLogEntry, countForAutosave: Boolean) {
    // Newest entries are kept at the front of the list.
    entries.add(0, entry)
    trimToLimit()
    if (countForAutosave && !loading) {
      autosaveCounter++
      if (autosaveCounter >= 50) {
        autosaveCounter = 0
        store?.save(this)
      }
    }
  }

  private fun trimToLimit() {
    // A configured limit of zero or less still keeps one line.
    val limit = config.current.chatLog.storedLines.coerceAtLeast(1)
    while (entries.size > limit) {
      entries.removeAt(entries.lastIndex)
    }
  }
}

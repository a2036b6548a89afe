/*
 * Runs a case-insensitive search over the dataset from ctx.durngo as the query changes, and
 * publishes the results, the selected index and a detail card as state flows. updateQuery only
 * writes the query flow. A coroutine started in init waits for the query to settle, searches,
 * resets the selection and rebuilds the detail. selectIndex changes the selection and rebuilds the
 * detail at once. destroy stops that coroutine, after which query changes no longer update the
 * results.
 */
package com.brinotix.lotcscholar.ui.modules.durngo

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.ScholarLogger
import com.brinotix.lotcscholar.data.DurngoEntry
import com.brinotix.lotcscholar.data.DurngoPhraseEntry
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The Durngo: Smart Translator View Model (Overlay)
 *
 * - Search across Durngo dictionary (words, definitions, POS)
 * - Also searches phrases
 * - Detailed word card with related phrases
 *
 * Reads the dictionary through [ctx.durngo].
 * Uses StateFlow for reactive state management.
 */
class DurngoTranslatorViewModel(
    private val ctx: ClientContext
) {

  data class SearchResults(
      val words: List<DurngoEntry> = emptyList(),
      val phrases: List<DurngoPhraseEntry> = emptyList(),
      val totalCount: Int = 0
  )

  data class DetailState(
      val word: String = "",
      val definition: String = "",
      val pos: String = "",
      val contributor: String = "",
      val relatedPhrases: List<String> = emptyList()
  )

  /**
   * Work launched here runs on Dispatchers.Default, so searches run off the thread that calls
   * updateQuery.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("DurngoTranslatorVM"))

  private val _query = MutableStateFlow("")
  val query: StateFlow<String> = _query.asStateFlow()

  private val _results = MutableStateFlow(SearchResults())
  val results: StateFlow<SearchResults> = _results.asStateFlow()

  private val _selectedIndex = MutableStateFlow(-1)
  val selectedIndex: StateFlow<Int> = _selectedIndex.asStateFlow()

  private val _selectedDetail = MutableStateFlow<DetailState?>(null)
  val selectedDetail: StateFlow<DetailState?> = _selectedDetail.asStateFlow()

  init {
    // Set up debounced search pipeline
    scope.launch {
      // If "a", "ab" and "abc" arrive within 150 ms of each other, only "abc" is searched.
      // distinctUntilChanged then skips a settled query that equals the one before it.
      _query
          .debounce(150)
          .distinctUntilChanged()
          .collectLatest { q ->
            val result = try {
              search(q)
            } catch (e: Throwable) {
              ScholarLogger.error("Durngo overlay search failed", e)
              SearchResults()
            }
            _results.value = result
            // The index counts only words, never phrases, so it goes to the first word or to -1
            // when there are no words.
            _selectedIndex.value = if (result.words.isNotEmpty()) 0 else -1
            updateDetail()
          }
    }
    ScholarLogger.debug("DurngoTranslatorViewModel initialized with debounced search pipeline")
  }

  /** Update search query (triggers debounced search to populate results). */
  fun updateQuery(text: String) {
    _query.value = text
  }

  /** Select a list item by index and refresh the detail card. */
  fun selectIndex(index: Int) {
    // The index is not range-checked, but getOrNull turns an out-of-range index into a null word
    // and a null detail.
    _selectedIndex.value = index
    updateDetail()
  }

  /** Get the currently selected word from the results list. */
  fun selectedWord(): String? {
    val idx = _selectedIndex.value
    return _results.value.words.getOrNull(idx)?.word
  }

  /** Get the currently selected word with its definition. */
  fun selectedPhrase(): String? {
    val idx = _selectedIndex.value
    // An entry with word W and definition D gives "W (D)".
    return _results.value.words.getOrNull(idx)?.let { "${it.word} (${it.definition})" }
  }

  /** Cancels the search pipeline. */
  fun destroy() {
    scope.cancel()
    ScholarLogger.debug("DurngoTranslatorViewModel destroyed")
  }

  private fun search(query: String): SearchResults {
    val data = ctx.durngo.getDataset()
    // A query of only spaces trims to empty and takes the branch below.
    val lower = query.trim().lowercase()

    if (lower.isEmpty()) {
      // An empty query lists the first 100 entries but reports the full dataset size as
      // totalCount.
      return SearchResults(data.entries.take(100), emptyList(), data.entries.size)
    }

    // A word matches when the query is a substring of its word, definition or part of speech. The
    // sequence stops scanning once 100 matches are found.
    val matchedWords = data.entries.asSequence().filter { e ->
      e.word.lowercase().contains(lower) ||
          e.definition.lowercase().contains(lower) ||
          e.pos.lowercase().contains(lower)
    }.take(100).toList()

    // Also search phrases
    val matchedPhrases = data.phrases.asSequence().filter { p ->
      p.blah.lowercase().contains(lower) || p.meaning.lowercase().contains(lower)
    }.take(20).toList()

    // In this path totalCount is the number of capped matches, so it is at most 120 (100 words
    // plus 20 phrases).
    return SearchResults(matchedWords, matchedPhrases, matchedWords.size + matchedPhrases.size)
  }

  private fun updateDetail() {
    val idx = _selectedIndex.value
    val entry = _results.value.words.getOrNull(idx)
    _selectedDetail.value = if (entry != null) {
      val data = ctx.durngo.getDataset()
      // Takes the first five phrases, in dataset order, whose blah contains the selected word in
      // any case. Each one becomes "blah - meaning".
      val relPhrases = data.phrases
          .filter { p -> p.blah.lowercase().contains(entry.word.lowercase()) }
          .take(5)
          .map { "${it.blah} - ${it.meaning}" }
      DetailState(
          word = entry.word,
          definition = entry.definition,
          pos = entry.pos,
          contributor = entry.contributor,
          relatedPhrases = relPhrases,
      )
    } else {
      // A selection of -1 or outside the words list clears the detail card.
      null
    }
  }
}

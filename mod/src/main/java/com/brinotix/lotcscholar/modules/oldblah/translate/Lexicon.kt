/*
 * Builds lookup indexes over an OldBlahDataset so that English glosses can be mapped to dictionary
 * entries, phrases, affixes and numbers. All indexing happens during construction, and the lookup
 * methods only read the resulting maps. Dataset text and query text both pass through
 * normalizeGloss, so their keys line up. lookup tries the definition index first, then definitions
 * reached through connections, and finally headwords. Because buildRelatedMap reads byWord from
 * inside init, byWord has to stay declared before the init block.
 */
package com.brinotix.lotcscholar.modules.oldblah.translate

import com.brinotix.lotcscholar.data.Connection
import com.brinotix.lotcscholar.data.DictionaryEntry
import com.brinotix.lotcscholar.data.OldBlahDataset
import com.brinotix.lotcscholar.data.PhraseEntry
import com.brinotix.lotcscholar.data.SuffixEntry
import com.brinotix.lotcscholar.modules.durngo.translate.model.Tag

class Lexicon(dataset: OldBlahDataset) {
  /**
   * Keys are trimmed and lowercased headwords. This map is the final fallback in lookup and is
   * also read by buildRelatedMap.
   */
  private val byWord: Map<String, List<DictionaryEntry>> = dataset.entries.groupBy { it.word.trim().lowercase() }

  /**
   * Each entry is filed under every key its definition yields. For example, the verb definition
   * "to run; sprint" gives the keys "run" and "sprint".
   */
  val byDefinition: Map<String, List<DictionaryEntry>> = buildMap<String, MutableList<DictionaryEntry>> {
    dataset.entries.forEach { entry ->
      definitionKeys(entry).forEach { key -> getOrPut(key) { mutableListOf() }.add(entry) }
    }
  }.mapValues { it.value.toList() }

  val closedClass: Map<String, DictionaryEntry>
  val phraseMap: Map<List<String>, PhraseEntry>
  val maxPhraseLength: Int
  val prefixes: Map<String, SuffixEntry>
  val suffixes: Map<String, SuffixEntry>
  val relatedTo: Map<String, List<String>>
  val numbersByValue: Map<Int, String>

  init {
    // Only these four parts of speech go into closedClass. putIfAbsent means the first entry in
    // dataset order keeps a shared key.
    val closedClassPos = setOf("pro", "det", "conj", "prep")
    val closed = linkedMapOf<String, DictionaryEntry>()
    dataset.entries.forEach { entry ->
      if (entry.pos.lowercase() in closedClassPos) {
        definitionKeys(entry).forEach { key -> closed.putIfAbsent(key, entry) }
      }
    }
    closedClass = closed

    val phrases = linkedMapOf<List<String>, PhraseEntry>()
    // Starts at 1, so maxPhraseLength is never below 1, even when no phrase survives
    // normalization.
    var longest = 1
    dataset.phrases.forEach { phrase ->
      val meaning = normalizePhraseMeaning(phrase.meaning)
      if (meaning.isNotEmpty()) {
        // When two phrases normalize to the same words, the later one replaces the earlier. The
        // closedClass and affix maps do the opposite and keep the first.
        phrases[meaning] = phrase
        longest = maxOf(longest, meaning.size)
      }
    }
    phraseMap = phrases
    maxPhraseLength = longest

    val prefixMap = linkedMapOf<String, SuffixEntry>()
    val suffixMap = linkedMapOf<String, SuffixEntry>()
    dataset.suffixes.forEach { affix ->
      val keys = meaningKeys(affix.meaning)
      // An affix such as "un-" becomes a prefix and "-ness" becomes a suffix. One with hyphens at
      // both ends goes into both maps, and one with no hyphen goes into neither.
      if (affix.affix.endsWith("-")) {
        keys.forEach { key -> prefixMap.putIfAbsent(key, affix) }
      }
      if (affix.affix.startsWith("-")) {
        keys.forEach { key -> suffixMap.putIfAbsent(key, affix) }
      }
    }
    prefixes = prefixMap
    suffixes = suffixMap

    relatedTo = buildRelatedMap(dataset.connections)
    // Numbers whose num does not parse as an Int are dropped. If a value repeats, toMap keeps the
    // last one.
    numbersByValue = dataset.numbers.mapNotNull { number ->
      number.num.toIntOrNull()?.let { value -> value to number.blah }
    }.toMap()
  }

  fun lookup(term: String, preferredPos: Set<String> = emptySet()): DictionaryEntry? {
    val normalized = normalizeLookup(term) ?: return null
    // A related match combines the entries of every connected definition key. An empty combination
    // counts as no match, so the search falls through to headwords.
    val candidates = byDefinition[normalized]
      ?: relatedTo[normalized].orEmpty().flatMap { key -> byDefinition[key].orEmpty() }.takeIf { it.isNotEmpty() }
      ?: byWord[normalized]
      ?: return null
    return chooseCandidate(candidates, preferredPos)
  }

  fun lookupClosedClass(term: String): DictionaryEntry? {
    val normalized = normalizeLookup(term) ?: return null
    return closedClass[normalized]
  }

  fun lookupPhrase(words: List<String>): PhraseEntry? = phraseMap[normalizePhraseWords(words)]

  /**
   * For example, " Was " normalizes to "was", and the alias table turns it into "be".
   */
  fun normalizeLookup(term: String): String? {
    val normalized = normalizeGloss(term, stripLeadingTo = false) ?: return null
    return lookupAliases[normalized] ?: normalized
  }

  fun lookupPrefixAffixHint(hint: String): SuffixEntry? {
    affixHintCandidates(hint, isPrefix = true).forEach { candidate ->
      prefixes[candidate]?.let { return it }
    }
    return null
  }

  fun lookupSuffixAffixHint(hint: String): SuffixEntry? {
    affixHintCandidates(hint, isPrefix = false).forEach { candidate ->
      suffixes[candidate]?.let { return it }
    }
    return null
  }

  /**
   * Articles are removed only at the two ends. ["The", "big", "a", "dog", "an"] becomes ["big",
   * "a", "dog"].
   */
  fun normalizePhraseWords(words: List<String>): List<String> {
    val normalized = words.mapNotNull { normalizeGloss(it, stripLeadingTo = false) }.toMutableList()
    while (normalized.isNotEmpty() && normalized.first() in phraseFillers) {
      normalized.removeFirst()
    }
    while (normalized.isNotEmpty() && normalized.last() in phraseFillers) {
      normalized.removeLast()
    }
    return normalized
  }

  fun posTagFor(entry: DictionaryEntry): Tag? = when (entry.pos.lowercase()) {
    "noun" -> Tag.NOUN
    "verb" -> Tag.VERB
    "adj" -> Tag.ADJECTIVE
    "adv" -> Tag.ADVERB
    "pro" -> Tag.PRONOUN
    "conj" -> Tag.CONJUNCTION
    "det" -> Tag.DETERMINER
    "prep" -> Tag.PREPOSITION
    "int" -> Tag.INTERJECTION
    else -> null
  }

  private fun chooseCandidate(
    candidates: List<DictionaryEntry>,
    preferredPos: Set<String>,
  ): DictionaryEntry {
    val preferred = preferredPos.map { it.lowercase() }.toSet()
    // Lower score wins: entries outside the preferred parts of speech are pushed back, then ranked by POS.
    fun score(entry: DictionaryEntry): Int {
      val pos = entry.pos.lowercase()
      // Lower scores win. With preferredPos {"noun"}, a verb scores 100 + 0 and a noun scores 0 +
      // 1, so the noun wins. With no preference, the verb scores 0 and wins. Unknown parts of
      // speech rank 999, and on a tie the earliest candidate wins.
      val posPenalty = if (preferred.isNotEmpty() && pos !in preferred) 100 else 0
      val rank = posRank[pos] ?: 999
      return posPenalty + rank
    }
    return candidates.minByOrNull(::score) ?: candidates.first()
  }

  private fun definitionKeys(entry: DictionaryEntry): List<String> {
    // Only verb definitions lose a leading "to", so "to run" is indexed as "run".
    val stripLeadingTo = entry.pos.equals("verb", ignoreCase = true)
    val keys = linkedSetOf<String>()
    entry.definition.split(';').forEach { clause ->
      clause.split('/').forEach { part ->
        part.split(',').forEach { candidate ->
          normalizeGloss(candidate, stripLeadingTo)?.let(keys::add)
        }
      }
    }
    return keys.toList()
  }

  private fun normalizePhraseMeaning(meaning: String): List<String> {
    // Trailing sentence punctuation is removed first. Then only word tokens (letters, apostrophes,
    // hyphens) and digit runs are kept.
    val cleaned = meaning.trim().replace(Regex("[.!?]+$"), "")
    return Regex("\\p{L}[\\p{L}'-]*|\\d+")
      .findAll(cleaned)
      .map { it.value }
      .toList()
      .let(::normalizePhraseWords)
  }

  private fun affixHintCandidates(rawHint: String, isPrefix: Boolean): List<String> {
    val hint = rawHint.trim().lowercase()
    if (hint.isEmpty()) {
      return emptyList()
    }
    // Candidates are tried in order: the raw hint, the hint with its hyphens stripped, then the
    // hyphenated forms. The set drops duplicates, so "-ness" as a suffix yields "-ness", "ness",
    // "--ness".
    val stem = hint.trim('-')
    return linkedSetOf<String>().apply {
      addAffixCandidate(hint)
      addAffixCandidate(stem)
      if (isPrefix) {
        addAffixCandidate("$hint-")
        addAffixCandidate("$stem-")
      } else {
        addAffixCandidate("-$hint")
        addAffixCandidate("-$stem")
      }
    }.toList()
  }

  private fun meaningKeys(meaning: String): List<String> {
    // Parentheses act as separators here, so "(plural)" adds "plural" as its own key.
    // normalizeGloss, by contrast, would delete text inside parentheses.
    return meaning
      .replace("(", ",")
      .replace(")", ",")
      .split(',', ';', '/')
      .mapNotNull { candidate -> normalizeGloss(candidate, stripLeadingTo = false) }
      .toSet()
      .toList()
  }

  private fun normalizeGloss(raw: String, stripLeadingTo: Boolean): String? {
    var value = raw.lowercase().trim()
    if (value.isEmpty()) {
      return null
    }
    // With stripLeadingTo set, "To run (fast)." becomes "to run ." and then "to run", and the next
    // step reduces it to "run".
    value = value
      .replace(Regex("\\([^)]*\\)"), "")
      .replace(Regex("[^\\p{L}\\d'\\-\\s]"), " ")
      .replace(Regex("\\s+"), " ")
      .trim()
    if (stripLeadingTo && value.startsWith("to ")) {
      value = value.removePrefix("to ").trim()
    }
    // Articles are stripped in the order the, a, an. So "the a cat" becomes "cat", but "a the cat"
    // becomes "the cat".
    value = value.removePrefix("the ").removePrefix("a ").removePrefix("an ").trim()
    return value.takeIf { it.isNotEmpty() }
  }

  private fun buildRelatedMap(connections: List<Connection>): Map<String, List<String>> {
    val wordToDefinitionKeys = byWord.mapValues { (_, entries) ->
      entries.flatMap(::definitionKeys).toSet()
    }
    val related = linkedMapOf<String, MutableSet<String>>()
    connections.forEach { connection ->
      val from = connection.from.lowercase()
      val to = connection.to.lowercase()
      val fromKeys = wordToDefinitionKeys[from].orEmpty()
      val toKeys = wordToDefinitionKeys[to].orEmpty()
      // Every definition key of one word is linked to every key of the other, in both directions.
      // A word with 2 keys connected to a word with 3 keys adds 6 pairs each way.
      fromKeys.forEach { fromKey ->
        toKeys.forEach { toKey ->
          related.getOrPut(fromKey) { linkedSetOf() }.add(toKey)
          related.getOrPut(toKey) { linkedSetOf() }.add(fromKey)
        }
      }
    }
    return related.mapValues { it.value.toList() }
  }

  private fun MutableSet<String>.addAffixCandidate(value: String) {
    normalizeGloss(value, stripLeadingTo = false)?.let(::add)
  }

  companion object {
    private val phraseFillers = setOf("the", "a", "an")
    /**
     * Inflected forms of be and have map to their base form, so they hit definition keys such as
     * "be".
     */
    private val lookupAliases = mapOf(
      "am" to "be",
      "is" to "be",
      "are" to "be",
      "was" to "be",
      "were" to "be",
      "been" to "be",
      "being" to "be",
      "has" to "have",
      "had" to "have",
    )
    private val posRank = mapOf(
      "verb" to 0,
      "noun" to 1,
      "adj" to 2,
      "adv" to 3,
      "prep" to 4,
      "pro" to 5,
      "det" to 6,
      "conj" to 7,
      "int" to 8,
    )
  }
}

/*
 * Builds lookup tables that map normalized English glosses back to entries, phrases, affixes and
 * numbers of a DurngoDataset. Every key and every query goes through normalizeGloss, so both sides
 * share one form: lowercase, text in parentheses dropped, punctuation turned into spaces, and a
 * leading article removed. lookup tries definition glosses first, then glosses linked through
 * dataset connections, then the word itself, and then ranks what it found by part of speech.
 * Declaration order matters, because relatedTo is built by reading byWord and maxPhraseLength by
 * reading phraseMap.
 */
package com.brinotix.lotcscholar.modules.durngo.translate

import com.brinotix.lotcscholar.data.DurngoConnection
import com.brinotix.lotcscholar.data.DurngoDataset
import com.brinotix.lotcscholar.data.DurngoEntry
import com.brinotix.lotcscholar.data.DurngoPhraseEntry
import com.brinotix.lotcscholar.data.DurngoSuffixEntry

class Lexicon(dataset: DurngoDataset) {
    /**
     * Keyed by the trimmed, lowercased word, so entries that share a spelling end up in one list.
     */
    private val byWord: Map<String, List<DurngoEntry>> =
        dataset.entries.groupBy { it.word.trim().lowercase() }
    
    /**
     * Each entry is listed under every gloss key it yields; a verb defined as "run; to sprint"
     * appears under both "run" and "sprint".
     */
    val byDefinition: Map<String, List<DurngoEntry>> =
        dataset.entries.flatMap { entry -> definitionKeys(entry).map { key -> key to entry } }
            .groupBy({ it.first }, { it.second })

    /**
     * Closed-class function words: pronouns, determiners, conjunctions,
     * and prepositions, keyed by their definition glosses.
     */
    val closedClass: Map<String, DurngoEntry> = buildMap {
        val closedClassPos = setOf("pro", "det", "conj", "prep")
        for (entry in dataset.entries) {
            if (entry.pos.lowercase() in closedClassPos) {
                for (key in definitionKeys(entry)) {
                    // putIfAbsent means the first closed-class entry in dataset order keeps a
                    // gloss that later entries share.
                    putIfAbsent(key, entry)
                }
            }
        }
    }
    
    val phraseMap: Map<List<String>, DurngoPhraseEntry> = dataset.phrases
        .mapNotNull { phrase ->
            val key = normalizePhraseMeaning(phrase.meaning)
            // Phrases whose meaning yields no tokens are dropped, and toMap keeps the last phrase
            // when two normalize to the same word list.
            key.takeIf { it.isNotEmpty() }?.let { it to phrase }
        }
        .toMap()

    /**
     * This is the longest phrase key, counted in words; it falls back to 1 when there are no
     * phrases.
     */
    val maxPhraseLength: Int = phraseMap.keys.maxOfOrNull { it.size } ?: 1

    val prefixes: Map<String, DurngoSuffixEntry> = buildMap {
        for (suffix in dataset.suffixes) {
            val keys = meaningKeys(suffix.meaning)
            // An affix ending in "-", such as "un-", counts as a prefix; an affix with a hyphen at
            // both ends is indexed in both maps.
            if (suffix.affix.endsWith("-")) {
                for (key in keys) {
                    putIfAbsent(key, suffix)
                }
            }
        }
    }

    val suffixes: Map<String, DurngoSuffixEntry> = buildMap {
        for (suffix in dataset.suffixes) {
            val keys = meaningKeys(suffix.meaning)
            if (suffix.affix.startsWith("-")) {
                for (key in keys) {
                    putIfAbsent(key, suffix)
                }
            }
        }
    }

    val relatedTo: Map<String, List<String>> = buildRelatedMap(dataset.connections)

    /**
     * Rows whose num does not parse as an Int are skipped, and a repeated value keeps the last
     * word.
     */
    val numbersByValue: Map<Int, String> = dataset.numbers
        .mapNotNull { number -> number.num.toIntOrNull()?.let { parsed -> parsed to number.word } }
        .toMap()

    fun lookup(term: String, preferredPos: Set<String> = emptySet(), allowedPos: Set<String>? = null): DurngoEntry? {
        val normalized = normalizeLookup(term) ?: return null
        // Each stage is used only when the one before it returns nothing, so a direct gloss match
        // always beats both related glosses and the raw word.
        val candidates = byDefinition[normalized] ?: fallbackRelated(normalized) ?: byWord[normalized] ?: return null
        // allowedPos is a hard filter on the stage that matched, unlike preferredPos: with
        // {"verb"}, a word whose glosses are all nouns gives null rather than a related verb.
        val allowed = allowedPos?.map { it.lowercase() }?.toSet()
        val kept = candidates.filter { allowed == null || it.pos.lowercase() in allowed }.ifEmpty { return null }
        return chooseCandidate(kept, preferredPos)
    }

    fun lookupClosedClass(term: String): DurngoEntry? {
        val normalized = normalizeLookup(term) ?: return null
        return closedClass[normalized]
    }

    fun lookupPhrase(words: List<String>): DurngoPhraseEntry? {
        // The query is normalized the same way as the keys, so ["the", "big", "house"] matches a
        // phrase meaning "Big house."
        return phraseMap[normalizePhraseWords(words)]
    }

    fun normalizeLookup(term: String): String? = normalizeGloss(term, stripLeadingTo = false)

    fun lookupPrefixAffixHint(hint: String): DurngoSuffixEntry? {
        // Candidates are tried in the order built by affixHintCandidates, and the first one found
        // wins.
        for (candidate in affixHintCandidates(hint, isPrefix = true)) {
            prefixes[candidate]?.let { return it }
        }
        return null
    }

    fun lookupSuffixAffixHint(hint: String): DurngoSuffixEntry? {
        for (candidate in affixHintCandidates(hint, isPrefix = false)) {
            suffixes[candidate]?.let { return it }
        }
        return null
    }

    fun normalizePhraseWords(words: List<String>): List<String> {
        if (words.isEmpty()) return emptyList()

        return words.mapNotNull { normalizeGloss(it, stripLeadingTo = false) }
            .toMutableList()
            .also { out ->
                while (out.isNotEmpty() && out.first() in phraseFillers) out.removeFirst()
                while (out.isNotEmpty() && out.last() in phraseFillers) out.removeLast()
            }
    }

    private fun fallbackRelated(normalized: String): List<DurngoEntry>? {
        val related = relatedTo[normalized].orEmpty()
        if (related.isEmpty()) {
            return null
        }
        // Collects entries under every related gloss, and gives null instead of an empty list so
        // that lookup falls through to byWord.
        return related.flatMap { byDefinition[it].orEmpty() }.ifEmpty { null }
    }

    private fun chooseCandidate(candidates: List<DurngoEntry>, preferredPos: Set<String>): DurngoEntry {
        val normalizedPref = preferredPos.map { it.lowercase() }.toSet()
        // The score is a penalty plus a rank, and the lowest wins. With preferred {"noun"}, a verb
        // scores 100 + 0 = 100 and a noun scores 0 + 1 = 1, so the noun wins. With no preference
        // the verb scores 0 and wins. minByOrNull keeps the first entry on a tie.
        return candidates.minByOrNull { entry ->
            val entryPos = entry.pos.lowercase()
            val preferencePenalty = if (normalizedPref.isEmpty() || entryPos in normalizedPref) 0 else 100
            preferencePenalty + (posRank[entryPos] ?: 999)
        } ?: candidates.first()
    }

    private fun definitionKeys(entry: DurngoEntry): List<String> {
        // Only verbs drop a leading "to ", so "to walk" is keyed as "walk".
        val stripLeadingTo = entry.pos.equals("verb", ignoreCase = true)
        // Definitions are split on ';' and '/', and toSet removes duplicate keys while keeping
        // first-seen order.
        return entry.definition.split(';')
            .flatMap { part -> part.split('/') }
            .mapNotNull { normalizeGloss(it, stripLeadingTo) }
            .toSet()
            .toList()
    }

    private fun normalizePhraseMeaning(meaning: String): List<String> {
        val tokens = meaning
            .trim()
            .replace(Regex("[.!?]+$"), "")
            .let { Regex("""\p{L}[\p{L}'-]*|\d+""").findAll(it).map { match -> match.value }.toList() }

        return normalizePhraseWords(tokens)
    }

    private fun affixHintCandidates(rawHint: String, isPrefix: Boolean): List<String> {
        val out = linkedSetOf<String>()
        val trimmed = rawHint.trim().lowercase()
        if (trimmed.isEmpty()) return emptyList()

        // For the suffix hint "-ness": trimmed is "-ness" and core is "ness". The candidates come
        // out in order as "-ness", "ness" and "--ness", because the linked set drops the repeated
        // "-ness".
        val core = trimmed.trim('-')

        fun add(value: String) {
            normalizeGloss(value, stripLeadingTo = false)?.let(out::add)
        }

        add(trimmed)
        add(core)

        if (isPrefix) {
            add("$trimmed-")
            add("$core-")
        } else {
            add("-$trimmed")
            add("-$core")
        }

        return out.toList()
    }

    /**
     * Parentheses become separators here, so "small (diminutive)" gives both "small" and
     * "diminutive". normalizeGloss alone would discard the part in parentheses.
     */
    private fun meaningKeys(meaning: String): List<String> {
        return meaning
            .replace("(", ",")
            .replace(")", ",")
            .split(',', ';', '/')
            .mapNotNull { normalizeGloss(it, stripLeadingTo = false) }
            .toSet()
            .toList()
    }

    private fun normalizeGloss(raw: String, stripLeadingTo: Boolean): String? {
        var value = raw.lowercase().trim()
        if (value.isEmpty()) {
            return null
        }

        // Text in parentheses is removed before other punctuation becomes spaces, so "(to) go!"
        // becomes "go".
        value = value.replace(Regex("\\([^)]*\\)"), "")
        value = value.replace(Regex("[^\\p{L}\\d'\\-\\s]"), " ")
        value = value.replace(Regex("\\s+"), " ").trim()

        if (stripLeadingTo && value.startsWith("to ")) {
            value = value.removePrefix("to ").trim()
        }

        // Each article is removed at most once, in the fixed order "the ", then "a ", then "an ".
        value = value
            .removePrefix("the ")
            .removePrefix("a ")
            .removePrefix("an ")
            .trim()

        return value.ifEmpty { null }
    }

    private fun buildRelatedMap(connections: List<DurngoConnection>): Map<String, List<String>> {
        val wordToKeys = byWord.mapValues { entry ->
            entry.value.flatMap { definitionKeys(it) }.toSet()
        }

        val related = linkedMapOf<String, MutableSet<String>>()
        for (connection in connections) {
            // Endpoints are lowercased but not trimmed, while byWord keys are trimmed as well.
            val from = connection.from.lowercase()
            val to = connection.to.lowercase()

            val aKeys = wordToKeys[from].orEmpty()
            val bKeys = wordToKeys[to].orEmpty()

            // Every gloss of one word is linked to every gloss of the other, in both directions.
            // Words with 2 and 3 glosses add 6 links each way.
            for (a in aKeys) {
                for (b in bKeys) {
                    related.getOrPut(a) { linkedSetOf() }.add(b)
                    related.getOrPut(b) { linkedSetOf() }.add(a)
                }
            }
        }

        return related.mapValues { it.value.toList() }
    }

    /**
     * A part of speech that is not in this list gives null.
     */
    fun posTagFor(entry: DurngoEntry): com.brinotix.lotcscholar.modules.durngo.translate.model.Tag? =
        when (entry.pos.lowercase()) {
            "noun" -> com.brinotix.lotcscholar.modules.durngo.translate.model.Tag.NOUN
            "verb" -> com.brinotix.lotcscholar.modules.durngo.translate.model.Tag.VERB
            "adj" -> com.brinotix.lotcscholar.modules.durngo.translate.model.Tag.ADJECTIVE
            "adv" -> com.brinotix.lotcscholar.modules.durngo.translate.model.Tag.ADVERB
            "prep" -> com.brinotix.lotcscholar.modules.durngo.translate.model.Tag.PREPOSITION
            "pro" -> com.brinotix.lotcscholar.modules.durngo.translate.model.Tag.PRONOUN
            "conj" -> com.brinotix.lotcscholar.modules.durngo.translate.model.Tag.CONJUNCTION
            "det" -> com.brinotix.lotcscholar.modules.durngo.translate.model.Tag.DETERMINER
            "int" -> com.brinotix.lotcscholar.modules.durngo.translate.model.Tag.INTERJECTION
            else -> null
        }

    companion object {
        private val phraseFillers = setOf("the", "a", "an")
        /**
         * Lower ranks win in chooseCandidate, and any part of speech missing from this map ranks
         * 999.
         */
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

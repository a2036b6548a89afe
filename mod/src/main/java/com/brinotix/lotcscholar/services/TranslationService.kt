/*
 * Translates English words and chat text into the dictionary language held in the dataset that the
 * repository returns. A single-word lookup tries dictionary entries first, then suffix meanings,
 * then a fixed fallback table; translate adds a looser substring search on top.
 * translateAutoChatInput splits chat input into word tokens and swaps only words that are already
 * followed by a delimiter. With experimental grammar it also folds lead words ("my", "of", "will")
 * into a suffix on the next word and inflects -ing, -ed and plural forms. Replacements are keyed
 * by token start offset, and the text is rebuilt from the original gaps between tokens.
 */
package com.brinotix.lotcscholar.services

import com.brinotix.lotcscholar.data.DictionaryEntry
import com.brinotix.lotcscholar.data.OldBlahDataset

class TranslationService(
    private val repository: OldBlahRepository
) {
    /**
     * A word starts with a letter and can then hold letters, apostrophes and hyphens, so "you're"
     * and "well-known" are each one token; digits end a token.
     */
    private val translatableWord = Regex("\\p{L}[\\p{L}'-]*")
    /**
     * When the word after a possessive or "of" is one of these, those rules do not fire, so "of
     * the" is left alone.
     */
    private val grammarStopwords = setOf("the", "a", "an", "to", "and", "or", "but", "if", "then")
    /**
     * If one of these comes just before the newly appended text, buildCandidateIndices also
     * reprocesses it so it can combine with the next word.
     */
    private val grammarLeadWords = setOf("of", "will", "my", "our", "your", "their", "her")
    /**
     * These lead words are held back while they are the last closed word and are followed by
     * whitespace, until the next word exists.
     */
    private val deferredLeadWords = setOf("of", "will")
    /**
     * This table is the last resort in translateExact and gets the source word's casing applied,
     * unlike the dictionary and suffix results.
     */
    private val strictFallbackWords = mapOf(
        "am" to "kul-",
        "are" to "kul-",
        "be" to "kul-",
        "no" to "nar",
        "i" to "izg",
        "me" to "izg",
        "my" to "izub",
        "our" to "izubu",
        "ours" to "izubu",
        "your" to "lab",
        "yours" to "lab",
        "their" to "ulub",
        "theirs" to "ulub",
        "hers" to "tob",
        "you're" to "lat kul-",
        "i'm" to "izg kul-"
    )
    /**
     * The values are in affix form; appendSuffix strips the leading hyphen, so "my" plus house
     * gives "<house>-izub".
     */
    private val possessiveSuffixByWord = mapOf(
        "my" to "-izub",
        "our" to "-izubu",
        "your" to "-lab",
        "their" to "-ulub",
        "her" to "-tob"
    )

    /**
     * Every access calls repository.get(), and this class keeps no copy of the result.
     */
    val dataset: OldBlahDataset
        get() = repository.get()

    /**
     * The dictionary and suffix results come back in stored casing; only the strictFallbackWords
     * result is re-cased to match the input.
     */
    fun translateExact(commonWord: String): String? {
        val query = commonWord.trim().lowercase()
        if (query.isBlank()) return null

        findExactEntry(commonWord)?.word?.let { return it }

        // The meaning text is split on , ; / ( and ), so a meaning of "plural (many)" matches
        // either "plural" or "many".
        val suffixMatch = dataset.suffixes.firstOrNull { suffix ->
            suffix.meaning.lowercase().split(',', ';', '/', '(', ')')
                .map { it.trim() }
                .any { it == query }
        }
        suffixMatch?.affix?.let { return suffixToStandaloneToken(it) }

        strictFallbackWords[query]?.let { return applySourceCasing(commonWord, it) }
        return null
    }

    fun translate(commonWord: String): String? {
        val exact = translateExact(commonWord)
        if (exact != null) return exact

        val query = commonWord.trim().lowercase()
        if (query.isBlank()) return null

        // The looser fallback returns the first entry whose definition contains the query
        // anywhere, so "cat" can match a definition "category".
        val fallback = dataset.entries.firstOrNull { it.definition.lowercase().contains(query) }
        return fallback?.word
    }

    fun translateAutoChatInput(
        input: String,
        useExperimentalGrammar: Boolean,
        appendStart: Int? = null
    ): String {
        // Input of only whitespace, or input with no letter-led token, comes back unchanged.
        if (input.isBlank()) return input

        val allWords = translatableWord.findAll(input).map { match ->
            WordToken(match.range.first, match.range.last + 1, match.value)
        }.toList()
        if (allWords.isEmpty()) return input

        // Only auto-swap words that are already followed by a delimiter.
        val closedWords = allWords.filter { token ->
            token.endExclusive < input.length && isWordBoundaryDelimiter(input[token.endExclusive])
        }
        if (closedWords.isEmpty()) return input

        val candidateIndices = buildCandidateIndices(closedWords, appendStart, useExperimentalGrammar)
        if (candidateIndices.isEmpty()) return input

        // A LinkedHashMap keyed by token start offset; an empty string value deletes that word's
        // text and leaves its surrounding gaps.
        val replacements = linkedMapOf<Int, String>()
        val consumedTokenStarts = linkedSetOf<Int>()
        for (index in closedWords.indices) {
            if (!candidateIndices.contains(index)) continue
            val token = closedWords[index]
            // This skips tokens already rewritten as the second word of an earlier rule; for
            // example, "house" in "my house" is not translated again on its own.
            if (!consumedTokenStarts.add(token.start)) continue
            // A trailing "of " or "will " is left as is, so the rule can apply once the next word
            // is closed.
            if (useExperimentalGrammar && shouldDeferLeadToken(token, input) && index == closedWords.lastIndex) {
                continue
            }
            // The rules are tried in order possessive, "of", then future. The first match blanks
            // the lead word and writes the combined form onto the next token.
            if (useExperimentalGrammar) {
                val possessiveRule = applyPossessiveRule(closedWords, index)
                if (possessiveRule != null) {
                    replacements[token.start] = ""
                    replacements[possessiveRule.first.start] = possessiveRule.second
                    consumedTokenStarts.add(possessiveRule.first.start)
                    continue
                }
                val ofRule = applyOfGenitiveRule(closedWords, index)
                if (ofRule != null) {
                    replacements[token.start] = ""
                    replacements[ofRule.first.start] = ofRule.second
                    consumedTokenStarts.add(ofRule.first.start)
                    continue
                }
                val futureRule = applyFutureRule(closedWords, index)
                if (futureRule != null) {
                    replacements[token.start] = ""
                    replacements[futureRule.first.start] = futureRule.second
                    consumedTokenStarts.add(futureRule.first.start)
                    continue
                }
            }
            val translated = if (useExperimentalGrammar) {
                translateWordWithExperimentalGrammar(token.text)
            } else {
                translateExact(token.text)?.let { applySourceCasing(token.text, it) }
            }
            // A translation equal to the original text is not recorded, so the rebuild can return
            // the input unchanged when nothing differs.
            if (translated != null && translated != token.text) {
                replacements[token.start] = translated
            }
        }

        if (replacements.isEmpty()) return input

        val out = StringBuilder(input.length + 16)
        var i = 0
        // The rebuild walks allWords, not just closedWords, so unclosed tokens and the gaps
        // between tokens are copied from the input verbatim.
        allWords.forEach { word ->
            if (i < word.start) {
                out.append(input.substring(i, word.start))
            }
            out.append(replacements[word.start] ?: word.text)
            i = word.endExclusive
        }
        if (i < input.length) {
            out.append(input.substring(i))
        }
        val rebuilt = out.toString()
        // Only grammar mode blanks words, so only it needs cleanup. "my house ." becomes " X-izub
        // ." after the rebuild, then " X-izub." once the space before the punctuation is removed.
        if (!useExperimentalGrammar) return rebuilt
        return rebuilt
            .replace(Regex(" {2,}"), " ")
            .replace(Regex("\\s+([,.;:!?])"), "$1")
    }

    /**
     * This removes each section sign together with the one following colour or style code
     * character, matching either letter case.
     */
    fun stripFormatting(s: String): String = s.replace(Regex("§[0-9a-fk-orA-FK-OR]"), "")

    private fun findExactEntry(commonWord: String): DictionaryEntry? {
        val query = commonWord.trim().lowercase()
        if (query.isBlank()) return null
        // A definition that equals the whole query wins over one where the query is only one of
        // several comma-, semicolon- or slash-separated meanings.
        val exactDefinition = dataset.entries.firstOrNull { it.definition.equals(query, ignoreCase = true) }
        if (exactDefinition != null) return exactDefinition
        val exactMeaningToken = dataset.entries.firstOrNull { entry ->
            entry.definition.lowercase()
                .split(',', ';', '/')
                .map { it.trim() }
                .any { it == query }
        }
        if (exactMeaningToken != null) return exactMeaningToken
        return null
    }

    private data class WordToken(
        val start: Int,
        val endExclusive: Int,
        val text: String
    )

    /**
     * The next word's translation, or its raw text if none is found, gets "-ob", so "of Bob"
     * becomes "Bob-ob".
     */
    private fun applyOfGenitiveRule(tokens: List<WordToken>, index: Int): Pair<WordToken, String>? {
        val token = tokens[index]
        if (!token.text.equals("of", ignoreCase = true)) return null
        val next = tokens.getOrNull(index + 1) ?: return null
        if (grammarStopwords.contains(next.text.lowercase())) return null
        val nextTranslated = translateWordWithExperimentalGrammar(next.text) ?: translateExact(next.text)?.let {
            applySourceCasing(next.text, it)
        } ?: next.text
        return next to appendSuffix(nextTranslated, "-ob")
    }

    /**
     * This rewrites "my house" as "<house>-izub". It fires only if a next token exists and is not
     * a grammar stopword.
     */
    private fun applyPossessiveRule(tokens: List<WordToken>, index: Int): Pair<WordToken, String>? {
        val token = tokens[index]
        val suffix = resolvePossessiveSuffix(token.text) ?: return null
        val next = tokens.getOrNull(index + 1) ?: return null
        if (grammarStopwords.contains(next.text.lowercase())) return null
        val nextTranslated = translateWordWithExperimentalGrammar(next.text) ?: translateExact(next.text)?.let {
            applySourceCasing(next.text, it)
        } ?: next.text
        return next to appendSuffix(nextTranslated, suffix)
    }

    /**
     * This also recognises a possessive that has already been translated. If translateExact("my")
     * gives "izub", a typed "izub" still maps to "-izub". Bases with no translation are skipped.
     */
    private fun resolvePossessiveSuffix(tokenText: String): String? {
        val lower = tokenText.lowercase()
        possessiveSuffixByWord[lower]?.let { return it }
        possessiveSuffixByWord.forEach { (base, suffix) ->
            val translatedBase = translateExact(base)?.lowercase() ?: return@forEach
            if (lower == translatedBase) return suffix
        }
        return null
    }

    /**
     * Indices refer to closedWords. With appendStart null, every closed word is a candidate.
     */
    private fun buildCandidateIndices(
        tokens: List<WordToken>,
        appendStart: Int?,
        useExperimentalGrammar: Boolean
    ): Set<Int> {
        if (appendStart == null) return tokens.indices.toSet()

        // This picks the first token that ends at or after the append point. For "my house " with
        // appendStart 3, that is "house" at index 1, and "my" at index 0 is added back as a lead
        // word.
        val firstNew = tokens.indexOfFirst { it.endExclusive >= appendStart }
        if (firstNew == -1) return emptySet()
        val set = mutableSetOf<Int>()
        for (i in firstNew until tokens.size) set += i
        if (useExperimentalGrammar && firstNew > 0) {
            val prev = tokens[firstNew - 1]
            if (isGrammarLeadToken(prev.text)) set += firstNew - 1
        }
        return set
    }

    private fun shouldDeferLeadToken(token: WordToken, input: String): Boolean {
        if (!deferredLeadWords.contains(token.text.lowercase())) return false
        if (token.endExclusive >= input.length) return false
        return input[token.endExclusive].isWhitespace()
    }

    private fun isGrammarLeadToken(tokenText: String): Boolean {
        val lower = tokenText.lowercase()
        if (grammarLeadWords.contains(lower)) return true
        return resolvePossessiveSuffix(tokenText) != null
    }

    /**
     * This works only when the next word resolves to a dictionary verb; otherwise "will" falls
     * through to the plain translation.
     */
    private fun applyFutureRule(tokens: List<WordToken>, index: Int): Pair<WordToken, String>? {
        val token = tokens[index]
        if (!token.text.equals("will", ignoreCase = true)) return null
        val next = tokens.getOrNull(index + 1) ?: return null
        val future = translateFutureVerb(next.text) ?: return null
        return next to future
    }

    /**
     * The order matters here: inflection checks run before the plain lookup. A plural is still
     * skipped when the word itself has an exact translation, which translatePluralNoun checks.
     */
    private fun translateWordWithExperimentalGrammar(word: String): String? {
        translateProgressiveVerb(word)?.let { return it }
        translatePastVerb(word)?.let { return it }
        translatePluralNoun(word)?.let { return it }
        return translateExact(word)?.let { applySourceCasing(word, it) }
    }

    private fun translateProgressiveVerb(word: String): String? {
        val lower = word.lowercase()
        // The length limit needs at least two letters before "ing", so "sing" and "ring" are not
        // treated as progressive forms.
        if (!lower.endsWith("ing") || lower.length <= 4) return null
        val candidates = progressiveVerbCandidates(lower)
        for (candidate in candidates) {
            val verb = translateVerbBase(candidate) ?: continue
            return applySourceCasing(word, appendSuffix(verb, "-ug"))
        }
        return null
    }

    private fun translatePastVerb(word: String): String? {
        val lower = word.lowercase()
        // Words of three letters or fewer ending in "ed", such as "red", are never treated as past
        // tense.
        if (!lower.endsWith("ed") || lower.length <= 3) return null
        val candidates = pastVerbCandidates(lower)
        for (candidate in candidates) {
            val verb = translateVerbBase(candidate) ?: continue
            return applySourceCasing(word, appendSuffix(verb, "-uz"))
        }
        return null
    }

    private fun translateFutureVerb(word: String): String? {
        val lower = word.lowercase()
        // "will" can be followed by a base, -ing or -ed form; each is reduced to candidate bases,
        // and the first dictionary verb gets "-ub".
        val candidates = buildList {
            add(lower)
            addAll(progressiveVerbCandidates(lower))
            addAll(pastVerbCandidates(lower))
        }.distinct()
        for (candidate in candidates) {
            val verb = translateVerbBase(candidate) ?: continue
            return applySourceCasing(word, appendSuffix(verb, "-ub"))
        }
        return null
    }

    private fun translatePluralNoun(word: String): String? {
        val lower = word.lowercase()
        // The endsWith("s") test already covers "es" and "ies", so any word ending in s goes on to
        // the candidate step.
        if (!lower.endsWith("s") && !lower.endsWith("es") && !lower.endsWith("ies")) return null
        if (translateExact(word) != null) return null
        val candidates = pluralNounCandidates(lower)
        for (candidate in candidates) {
            val noun = translateNounBase(candidate) ?: continue
            // This uses "-z" after an ASCII vowel and "-u" otherwise; 'y' is not a vowel here.
            val plural = if (noun.endsWithVowel()) {
                appendSuffix(noun, "-z")
            } else {
                appendSuffix(noun, "-u")
            }
            return applySourceCasing(word, plural)
        }
        return null
    }

    /**
     * This succeeds only when the matched entry's part of speech contains "verb" in any case.
     */
    private fun translateVerbBase(base: String): String? {
        val entry = findExactEntry(base) ?: return null
        if (!entry.pos.lowercase().contains("verb")) return null
        return entry.word
    }

    private fun translateNounBase(base: String): String? {
        val entry = findExactEntry(base) ?: return null
        if (!entry.pos.lowercase().contains("noun")) return null
        return entry.word
    }

    /**
     * For "running" the candidates are "runn", "run" (doubled consonant dropped) and "runne",
     * tried in that order.
     */
    private fun progressiveVerbCandidates(lower: String): List<String> {
        if (!lower.endsWith("ing") || lower.length <= 4) return emptyList()
        val stem = lower.dropLast(3)
        val out = mutableListOf(stem)
        if (stem.length >= 2 && stem.last() == stem[stem.length - 2]) {
            out += stem.dropLast(1)
        }
        out += "${stem}e"
        return out.distinct()
    }

    private fun pastVerbCandidates(lower: String): List<String> {
        if (!lower.endsWith("ed") || lower.length <= 3) return emptyList()
        // "carried" yields only "carry"; "jumped" yields "jump" and then "jumpe". A four-letter
        // word such as "tied" takes the general path: "ti", then "tie".
        if (lower.endsWith("ied") && lower.length > 4) {
            return listOf(lower.dropLast(3) + "y")
        }
        val stem = lower.dropLast(2)
        return listOf(stem, "${stem}e").distinct()
    }

    /**
     * "berries" gives "berry", "berri", "berrie"; "boxes" gives "boxe", "box"; a word ending in
     * "ss" such as "glass" gives none.
     */
    private fun pluralNounCandidates(lower: String): List<String> {
        val out = mutableListOf<String>()
        if (lower.endsWith("ies") && lower.length > 3) {
            out += lower.dropLast(3) + "y"
        }
        if (lower.endsWith("es") && lower.length > 2) {
            out += lower.dropLast(2)
        }
        if (lower.endsWith("s") && !lower.endsWith("ss") && lower.length > 1) {
            out += lower.dropLast(1)
        }
        return out.distinct()
    }

    private fun appendSuffix(base: String, affix: String): String {
        val suffix = suffixToStandaloneToken(affix)
        if (suffix.isBlank()) return base
        return "$base-$suffix"
    }

    private fun suffixToStandaloneToken(affix: String): String {
        // Only the first slash-separated option is kept, with one leading hyphen removed:
        // "-izub/-zub" becomes "izub".
        return affix.split('/').firstOrNull()?.trim().orEmpty().removePrefix("-").trim()
    }

    private fun applySourceCasing(source: String, converted: String): String {
        if (source.isEmpty() || converted.isEmpty()) return converted
        // All-caps requires at least two characters and ignores non-letters, so "OK" uppercases
        // the result, while a lone "I" only capitalises its first letter ("Izg").
        val allUpper = source.length > 1 && source.all { !it.isLetter() || it.isUpperCase() }
        if (allUpper) return converted.uppercase()
        val firstUpper = source.first().isUpperCase()
        if (firstUpper) {
            return converted.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        }
        return converted
    }

    private fun isWordBoundaryDelimiter(c: Char): Boolean {
        // Apostrophes and hyphens are excluded because they can continue a token, so "don'" is
        // still treated as open.
        return c.isWhitespace() || (!c.isLetterOrDigit() && c != '\'' && c != '-')
    }

    private fun String.endsWithVowel(): Boolean {
        val c = lastOrNull() ?: return false
        return c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u' ||
            c == 'A' || c == 'E' || c == 'I' || c == 'O' || c == 'U'
    }
}

/*
 * Rewrites a tokenized English sentence into target-language forms through five passes that run in
 * a fixed order over one mutable copy of the token list. Each pass looks only at tokens that are
 * still plain words, so a word claimed by an earlier pass is never touched again. Passes that
 * absorb a helper word (an article, auxiliary, "not" or "narg") replace it and its following
 * whitespace with empty tokens instead of removing them, so the list never changes length and
 * indices saved mid-pass stay valid. Lookups go through the lexicon, and every unresolved case
 * adds a warning to the shared diagnostics list rather than failing.
 */
package com.brinotix.lotcscholar.modules.durngo.translate

import com.brinotix.lotcscholar.modules.durngo.translate.model.Diagnostic
import com.brinotix.lotcscholar.modules.durngo.translate.model.Severity
import com.brinotix.lotcscholar.modules.durngo.translate.model.Tag
import com.brinotix.lotcscholar.modules.durngo.translate.model.Token

/*
 * Morphology pass of the translation pipeline.
 *
 * Applies grammatical transformations to the token list,
 * specifically handling possessives, articles ('the' -> "al'"), plurals ('s' -> 'ka'),
 * and verb tenses based on auxiliary markers like 'will' and 'did'.
 */
object Morphology {
    /**
     * Maps a lowercase English article to the prefix glued onto the translated noun that follows
     * it.
     */
    private val articlePrefix = mapOf(
        "the" to "al'",
        "a" to "du'",
        "an" to "ot'"
    )

    /**
     * Words that can open a tense phrase; tenseOf decides whether a given auxiliary plus verb pair
     * actually yields a tense, and returns null for "do" and "does".
     */
    private val auxiliaries = setOf("will", "did", "do", "does", "was", "were", "am", "is", "are", "has", "have", "had")

    /**
     * Keyed by the lowercase plural form and mapping to the singular that is looked up as a noun.
     */
    private val irregularPlurals = mapOf(
        "men" to "man",
        "women" to "woman",
        "children" to "child",
        "feet" to "foot",
        "teeth" to "tooth",
        "geese" to "goose",
        "mice" to "mouse",
        "people" to "person"
    )

    /**
     * Keyed by the lowercase past form; a hit here replaces all suffix-stripping guesses in
     * pastCandidates, and also makes isPastLike true.
     */
    private val irregularPast = mapOf(
        "died" to "die",
        "went" to "go",
        "ran" to "run",
        "said" to "say",
        "knew" to "know",
        "saw" to "see"
    )

    /**
     * Used by preferredPosFor: a word right after one of these pronouns is looked up with "verb"
     * preferred.
     */
    private val subjectPronouns = setOf("i", "you", "he", "she", "we", "they", "it")

    /**
     * Selects both which stem guesses translateVerbForm tries and which prefix it puts before the
     * verb root.
     */
    private enum class VerbTense {
        Present,
        Past,
        Future,
        Progressive,
        Imperative,
        PresentSubjunctive,
        PastSubjunctive
    }

    /**
     * Result of translating a hyphenated affix compound or its stem: the output text plus the
     * part-of-speech tags for the token.
     */
    private data class StemRender(
        val rendered: String,
        val tags: Set<Tag>
    )

    /**
     * The pass order matters: possessives and articles claim nouns before the word-level pass
     * could translate them bare, and the auxiliary pass runs before standalone negation so that
     * the "not" in "did not go" is already blanked and is not negated a second time.
     */
    fun apply(input: List<Token>, lexicon: Lexicon, diagnostics: MutableList<Diagnostic>): List<Token> {
        val tokens = input.toMutableList()
        applyPossessives(tokens, lexicon, diagnostics)
        applyArticles(tokens, lexicon, diagnostics)
        applyAuxiliaryVerbRules(tokens, lexicon, diagnostics)
        applyStandaloneNegation(tokens, lexicon, diagnostics)
        applyWordLevelRules(tokens, lexicon, diagnostics)
        return tokens
    }

    /**
     * Handles "my"/"your" followed by a noun, adjective or pronoun, and words ending in "'s";
     * anything else is left for later passes.
     */
    private fun applyPossessives(
        tokens: MutableList<Token>,
        lexicon: Lexicon,
        diagnostics: MutableList<Diagnostic>
    ) {
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i] as? Token.Word
            if (token == null) {
                i += 1
                continue
            }
            val lc = token.text.lowercase()

            if (lc == "my" || lc == "your") {
                // Punctuation between the pronoun and the next word stops the search, so "my, dog"
                // is not treated as a possessive.
                val targetIndex = nextWordIndex(tokens, i, stopAtPunctuation = true)
                if (targetIndex == null) {
                    i += 1
                    continue
                }
                val target = tokens[targetIndex] as? Token.Word
                if (target == null) {
                    i += 1
                    continue
                }
                val translatedTarget = translateNominal(lexicon, target.text)
                // When the target has no nominal entry, "my"/"your" stay plain words and reach the
                // word-level pass, where they are kept out of closed-class lookup.
                if (translatedTarget == null) {
                    i += 1
                    continue
                }

                // Example: "my dog" becomes the pronoun token "o'sek" followed by the dog token
                // carrying the lexicon's noun word and its tag; no article-style gluing happens
                // here.
                val pronoun = if (lc == "my") "o'sek" else "do'sek"
                tokens[i] = Token.Translated(token.text, pronoun, token.span, setOf(Tag.PRONOUN))
                tokens[targetIndex] = Token.Translated(
                    target.text,
                    translatedTarget.first,
                    target.span,
                    translatedTarget.second
                )
                i += 1
                continue
            }

            // Apostrophe possessive: X's -> X'sek
            if (lc.endsWith("'s") && lc.length > 2) {
                val base = token.text.dropLast(2)
                // Falls back to the untranslated base, so "Bob's" becomes "Bob'sek" when "Bob" is
                // not a lexicon noun.
                val baseTranslation = lexicon.lookup(base, allowedPos = setOf("noun"))?.word ?: base
                val translated = baseTranslation + "'sek"
                tokens[i] = Token.Translated(token.text, translated, token.span, setOf(Tag.NOUN))
                i += 1
                continue
            }

            i += 1
        }
    }

    /**
     * Glues an article's prefix onto the translated word that follows it and blanks the article,
     * e.g. "the dog" renders as "al'" plus the noun's word in the dog token's place.
     */
    private fun applyArticles(
        tokens: MutableList<Token>,
        lexicon: Lexicon,
        diagnostics: MutableList<Diagnostic>
    ) {
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i] as? Token.Word
            if (token == null) {
                i += 1
                continue
            }
            val lc = token.text.lowercase()
            val articlePiece = articlePrefix[lc]
            if (articlePiece == null) {
                i += 1
                continue
            }

            // Only the immediately following word is tried; "the big dog" combines the prefix with
            // "big" if it has an adjective entry.
            val targetIndex = nextWordIndex(tokens, i, stopAtPunctuation = true)
            if (targetIndex == null) {
                i += 1
                continue
            }

            val target = tokens[targetIndex] as? Token.Word
            if (target == null) {
                i += 1
                continue
            }
            val translatedTarget = translateNominal(lexicon, target.text)
            if (translatedTarget != null) {
                val combined = articlePiece + translatedTarget.first
                tokens[targetIndex] = Token.Translated(
                    target.text,
                    combined,
                    target.span,
                    translatedTarget.second + Tag.NOUN
                )
                consumeWordAndTrailingWhitespace(tokens, i)
            } else {
                // The article is left as a plain word here, so the word-level pass still gets a
                // chance to translate it on its own.
                diagnostics += Diagnostic(target.span, "unknown article target: ${target.text}", Severity.Warn)
            }
            i += 1
        }
    }

    /**
     * Folds an auxiliary, an optional "not" and the following verb into one translated verb token,
     * then blanks the auxiliary and the "not".
     */
    private fun applyAuxiliaryVerbRules(
        tokens: MutableList<Token>,
        lexicon: Lexicon,
        diagnostics: MutableList<Diagnostic>
    ) {
        var i = 0
        while (i < tokens.size) {
            val aux = tokens[i] as? Token.Word
            if (aux == null) {
                i += 1
                continue
            }
            val auxLower = aux.text.lowercase()
            if (auxLower !in auxiliaries) {
                i += 1
                continue
            }

            val nextIndex = nextWordIndex(tokens, i, stopAtPunctuation = true)
            if (nextIndex == null) {
                i += 1
                continue
            }

            val next = tokens[nextIndex] as? Token.Word
            if (next == null) {
                i += 1
                continue
            }
            // For "did not go", nextIndex points at "not" and verbIndex at "go"; both helper words
            // are blanked further down.
            val isNegated = next.text.equals("not", ignoreCase = true)
            val verbIndex = if (isNegated) {
                nextWordIndex(tokens, nextIndex, stopAtPunctuation = true)
            } else {
                nextIndex
            }
            val verbWord = verbIndex?.let { tokens[it] as? Token.Word }

            if (verbIndex == null || verbWord == null) {
                i += 1
                continue
            }

            // A null tense means the pair is not recognised (e.g. "was running" or "does go"), and
            // every word is left for the later passes.
            val tense = tenseOf(auxLower, verbWord.text)
            if (tense == null) {
                i += 1
                continue
            }

            // Example: "will not go" gives Future with negation, so the verb becomes "ag'" plus
            // "bnurl-" plus the verb root.
            val translatedVerb = translateVerbForm(lexicon, verbWord.text, tense, negated = isNegated)
            if (translatedVerb == null) {
                diagnostics += Diagnostic(verbWord.span, "unknown verb: ${verbWord.text}", Severity.Warn)
                i += 1
                continue
            }

            tokens[verbIndex] = Token.Translated(
                verbWord.text,
                translatedVerb,
                verbWord.span,
                setOf(Tag.VERB)
            )

            // Blanking the auxiliary only after the verb is written keeps nextIndex pointing at
            // the right token, because blanking never shifts the list.
            consumeWordAndTrailingWhitespace(tokens, i)
            if (isNegated) {
                consumeWordAndTrailingWhitespace(tokens, nextIndex)
            }
            i += 1
        }
    }

    /**
     * Checks run in order, so "will" yields Future whatever verb follows and "did" yields Past for
     * any verb, while the other auxiliaries also need a verb shape: "-ing" for am/is/are, and an
     * "-ed" or irregular past form for was/were, has/have and had.
     */
    private fun tenseOf(auxLower: String, verbText: String): VerbTense? {
        if (auxLower == "will") return VerbTense.Future

        val lower = verbText.lowercase()
        if (auxLower in setOf("am", "is", "are") && lower.endsWith("ing")) return VerbTense.Progressive
        if (auxLower in setOf("was", "were") && isPastLike(lower)) return VerbTense.Past
        if (auxLower == "did") return VerbTense.Past

        if (auxLower in setOf("has", "have") && isPastLike(lower)) return VerbTense.PresentSubjunctive
        if (auxLower == "had" && isPastLike(lower)) return VerbTense.PastSubjunctive

        return null
    }

    /**
     * Translates a "not" that no auxiliary absorbed: "not go" becomes the negated present root
     * "bnurl-" plus the root, and the "not" is blanked.
     */
    private fun applyStandaloneNegation(
        tokens: MutableList<Token>,
        lexicon: Lexicon,
        diagnostics: MutableList<Diagnostic>
    ) {
        var i = 0
        while (i < tokens.size) {
            val notWord = tokens[i] as? Token.Word
            if (notWord == null) {
                i += 1
                continue
            }
            if (!notWord.text.equals("not", ignoreCase = true)) {
                i += 1
                continue
            }

            val verbIndex = nextWordIndex(tokens, i, stopAtPunctuation = true)
            if (verbIndex == null) {
                i += 1
                continue
            }

            val verb = tokens[verbIndex] as? Token.Word
            if (verb == null) {
                i += 1
                continue
            }

            // An unknown verb leaves "not" as a plain word and records a warning on the verb's
            // span.
            val negatedVerb = translateVerbForm(lexicon, verb.text, VerbTense.Present, negated = true)
            if (negatedVerb == null) {
                diagnostics += Diagnostic(verb.span, "unknown verb: ${verb.text}", Severity.Warn)
                i += 1
                continue
            }

            tokens[verbIndex] = Token.Translated(verb.text, negatedVerb, verb.span, setOf(Tag.VERB))
            consumeWordAndTrailingWhitespace(tokens, i)
            i += 1
        }
    }

    /**
     * Runs a fixed priority of rules on each remaining plain word; the first rule that produces a
     * translation wins and moves on to the next index.
     */
    private fun applyWordLevelRules(
        tokens: MutableList<Token>,
        lexicon: Lexicon,
        diagnostics: MutableList<Diagnostic>
    ) {
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i] as? Token.Word
            if (token == null) {
                i += 1
                continue
            }
            // "of" is not translated here; it keeps its word form and is only tagged so that a
            // later stage can find it.
            if (token.text.lowercase() == "of") {
                token.tags.add(Tag.DEFERRED_OF)
                i += 1
                continue
            }

            // Hyphenated forms are tried before number, tense and lexicon rules, so "to-go" and
            // affix compounds never reach plain lookup.
            val infinitive = translateHyphenInfinitive(lexicon, token.text)
            if (infinitive != null) {
                tokens[i] = Token.Translated(token.text, infinitive, token.span, setOf(Tag.VERB))
                i += 1
                continue
            }

            val hyphenCompoundAffix = translateHyphenAffixCompound(lexicon, token.text)
            if (hyphenCompoundAffix != null) {
                tokens[i] = Token.Translated(token.text, hyphenCompoundAffix.rendered, token.span, hyphenCompoundAffix.tags)
                i += 1
                continue
            }

            if (token.text.matches(Regex("\\d+"))) {
                // Digit strings too long for an Int are reported as out of range
                val value = token.text.toIntOrNull()
                // convertNumber returns null for values it cannot spell out, which gets the same
                // out-of-range warning as overflow.
                val maybeWords = value?.let { convertNumber(it, lexicon) }
                if (maybeWords != null) {
                    tokens[i] = Token.Translated(token.text, maybeWords, token.span, setOf(Tag.NUMBER))
                } else {
                    diagnostics += Diagnostic(token.span, "number out of range: ${token.text}", Severity.Warn)
                }
                i += 1
                continue
            }

            // A literal "narg" followed by a past-like verb becomes a single present-subjunctive
            // verb token; if the verb is unknown, "narg" falls through to the remaining rules.
            if (token.text.lowercase() == "narg") {
                val nextIndex = nextWordIndex(tokens, i, stopAtPunctuation = true)
                val nextWord = nextIndex?.let { tokens[it] as? Token.Word }
                if (nextIndex != null && nextWord != null && isPastLike(nextWord.text.lowercase())) {
                    val translated = translateVerbForm(lexicon, nextWord.text, VerbTense.PresentSubjunctive, negated = false)
                    if (translated != null) {
                        tokens[nextIndex] = Token.Translated(nextWord.text, translated, nextWord.span, setOf(Tag.VERB))
                        consumeWordAndTrailingWhitespace(tokens, i)
                        i += 1
                        continue
                    }
                }
            }

            // Progressive is tried before past, so a word that fits both shapes is first read as
            // "-ing".
            if (isProgressiveLike(token.text.lowercase())) {
                val progressive = translateVerbForm(lexicon, token.text, VerbTense.Progressive, negated = false)
                if (progressive != null) {
                    tokens[i] = Token.Translated(token.text, progressive, token.span, setOf(Tag.VERB))
                    i += 1
                    continue
                }
            }

            if (isPastLike(token.text.lowercase())) {
                val past = translateVerbForm(lexicon, token.text, VerbTense.Past, negated = false)
                if (past != null) {
                    tokens[i] = Token.Translated(token.text, past, token.span, setOf(Tag.VERB))
                    i += 1
                    continue
                }
            }

            // Only fires for a word that opens a sentence and is followed directly by punctuation
            // containing '!', such as "Go!", which renders as "guh'" plus the root.
            if (isImperativeContext(tokens, i)) {
                val imperative = translateVerbForm(lexicon, token.text, VerbTense.Imperative, negated = false)
                if (imperative != null) {
                    tokens[i] = Token.Translated(token.text, imperative, token.span, setOf(Tag.VERB))
                    i += 1
                    continue
                }
            }

            val nounPlural = translatePluralNoun(lexicon, token.text)
            if (nounPlural != null) {
                tokens[i] = Token.Translated(token.text, nounPlural, token.span, setOf(Tag.NOUN))
                i += 1
                continue
            }

            val closedClass = lexicon.lookupClosedClass(token.text)
            // "my" and "your" are excluded so that they are not given a closed-class translation
            // here.
            if (closedClass != null && token.text.lowercase() != "my" && token.text.lowercase() != "your") {
                val tag = lexicon.posTagFor(closedClass)
                tokens[i] = Token.Translated(token.text, closedClass.word, token.span, if (tag != null) setOf(tag) else emptySet())
                i += 1
                continue
            }

            // Neighbouring words bias the lookup: a noun after the word prefers "adj", and a
            // subject pronoun before it prefers "verb".
            val preferredPos = preferredPosFor(tokens, i, lexicon)
            val entry = lexicon.lookup(token.text, preferredPos)

            if (entry != null) {
                val tag = lexicon.posTagFor(entry)
                tokens[i] = Token.Translated(token.text, entry.word, token.span, if (tag != null) setOf(tag) else emptySet())
            } else if (!isLikelyProperNoun(token.text)) {
                diagnostics += Diagnostic(token.span, "unknown word: ${token.text}", Severity.Warn)
            }

            i += 1
        }
    }

    /**
     * Looks up a word as a noun, adjective or pronoun and returns its translated word with the
     * entry's tag, or an empty tag set when the lexicon has no tag for that part of speech.
     */
    private fun translateNominal(
        lexicon: Lexicon,
        word: String
    ): Pair<String, Set<Tag>>? {
        val entry = lexicon.lookup(word, allowedPos = setOf("noun", "adj", "pro")) ?: return null
        val tag = lexicon.posTagFor(entry)
        return entry.word to if (tag != null) setOf(tag) else emptySet()
    }

    /**
     * Translates an English plural as a singular noun plus "ka"; a word already listed as a noun
     * is left alone, so that plain lookup handles it.
     */
    private fun translatePluralNoun(lexicon: Lexicon, rawWord: String): String? {
        val lower = rawWord.lowercase()
        if (!lower.endsWith("s") && lower !in irregularPlurals.keys) return null

        if (lexicon.lookup(lower, allowedPos = setOf("noun")) != null) return null

        val irregular = irregularPlurals[lower]
        val candidates = mutableListOf<String>()
        if (irregular != null) candidates += irregular

        // Example: "cities" yields the candidates "city", "citi" and "citie", and the first one
        // found as a noun wins.
        if (lower.endsWith("ies") && lower.length > 3) candidates += lower.dropLast(3) + "y"
        if (lower.endsWith("es") && lower.length > 2) candidates += lower.dropLast(2)
        // The "ss" guard keeps "glass" from being guessed as "glas"; for "boxes" the candidates
        // are "box" and then "boxe".
        if (lower.endsWith("s") && lower.length > 1 && !lower.endsWith("ss")) candidates += lower.dropLast(1)

        for (candidate in candidates.distinct()) {
            val singular = lexicon.lookup(candidate, allowedPos = setOf("noun")) ?: continue
            return singular.word + "ka"
        }

        return null
    }

    /**
     * Tries each stem guess for the tense in order and uses the first verb entry found; negation
     * goes inside the tense prefix, e.g. Past with negation gives "urk'bnurl-" plus the root.
     */
    private fun translateVerbForm(lexicon: Lexicon, rawWord: String, tense: VerbTense, negated: Boolean): String? {
        val lower = rawWord.lowercase()
        val candidates = when (tense) {
            VerbTense.Progressive -> progressiveCandidates(lower)
            VerbTense.Past, VerbTense.PresentSubjunctive, VerbTense.PastSubjunctive -> pastCandidates(lower)
            else -> listOf(lower)
        }

        for (candidate in candidates) {
            val entry = lexicon.lookup(candidate, allowedPos = setOf("verb")) ?: continue

            var root = entry.word
            if (negated) root = "bnurl-$root"

            return when (tense) {
                VerbTense.Progressive -> "daz'$root"
                VerbTense.Past -> "urk'$root"
                VerbTense.PresentSubjunctive -> "narg gertt'$root"
                VerbTense.PastSubjunctive -> "narg re'$root"
                VerbTense.Present -> root
                VerbTense.Future -> "ag'$root"
                VerbTense.Imperative -> "guh'$root"
            }
        }

        return null
    }

    /**
     * Handles "to-" infinitives: "to-pick-up" tries "pick-up" and then "pick up" as a present
     * verb, so the result is the bare root with no tense prefix.
     */
    private fun translateHyphenInfinitive(lexicon: Lexicon, rawWord: String): String? {
        val lower = rawWord.lowercase()
        if (!lower.startsWith("to-") || lower.length <= 3) return null

        // Trimming the hyphens makes "to--go" give the stem "go"; a stem that is only hyphens
        // becomes empty and is rejected.
        val stem = lower.removePrefix("to-").trim('-')
        if (stem.isEmpty()) return null

        val candidates = linkedSetOf(stem)
        if (stem.contains('-')) {
            candidates += stem.replace("-", " ")
        }

        for (candidate in candidates) {
            val verb = translateVerbForm(lexicon, candidate, VerbTense.Present, negated = false)
            if (verb != null) return verb
        }
        return null
    }

    /**
     * Splits a hyphenated word, peels known prefix affix hints from the left and suffix hints from
     * the right, and translates what remains as the stem.
     */
    private fun translateHyphenAffixCompound(lexicon: Lexicon, rawWord: String): StemRender? {
        if ('-' !in rawWord) return null

        val parts = rawWord.lowercase().split('-').filter { it.isNotBlank() }
        if (parts.size < 2) return null

        var start = 0
        val prefixes = mutableListOf<String>()
        // The prefix scan stops before the last part, and the suffix scan stops at the first stem
        // part, so at least one part is left for the stem.
        while (start < parts.lastIndex) {
            val hit = lexicon.lookupPrefixAffixHint(parts[start]) ?: break
            prefixes += hit.affix
            start += 1
        }

        var end = parts.lastIndex
        val suffixes = mutableListOf<String>()
        while (end > start) {
            val hit = lexicon.lookupSuffixAffixHint(parts[end]) ?: break
            suffixes += hit.affix
            end -= 1
        }

        // A hyphenated word with no affix hints is left to the later rules.
        if (prefixes.isEmpty() && suffixes.isEmpty()) return null
        if (start > end) return null

        val stemParts = parts.subList(start, end + 1)
        val stem = translateAffixStem(lexicon, stemParts) ?: return null

        val rendered = buildString {
            prefixes.forEach { append(it) }
            append(stem.rendered)
            // Suffixes are collected from the outside in, so reversing them restores the written
            // order: for parts p-stem-s1-s2 the suffix loop gathers s2 then s1, and the output is
            // p, stem, s1, s2.
            suffixes.asReversed().forEach { append(it) }
        }

        return StemRender(rendered = rendered, tags = stem.tags)
    }

    /**
     * For each joined form (spaced first, then hyphenated), it tries a present verb, then a
     * nominal entry, then a lookup with no part-of-speech filter; the linked set keeps a
     * single-part stem from being tried twice.
     */
    private fun translateAffixStem(lexicon: Lexicon, stemParts: List<String>): StemRender? {
        if (stemParts.isEmpty()) return null

        val candidates = linkedSetOf(
            stemParts.joinToString(" "),
            stemParts.joinToString("-")
        )

        for (candidate in candidates) {
            translateVerbForm(lexicon, candidate, VerbTense.Present, negated = false)?.let {
                return StemRender(rendered = it, tags = setOf(Tag.VERB))
            }

            translateNominal(lexicon, candidate)?.let {
                return StemRender(rendered = it.first, tags = it.second)
            }

            lexicon.lookup(candidate)?.let {
                val tag = lexicon.posTagFor(it)
                return StemRender(rendered = it.word, tags = if (tag != null) setOf(tag) else emptySet())
            }
        }

        return null
    }

    /**
     * Example: "walked" gives "walk", "walke" and "walked"; "tried" gives "try", "tri", "trie" and
     * "tried". The word itself is always the last guess.
     */
    private fun pastCandidates(lower: String): List<String> {
        val irregular = irregularPast[lower]
        if (irregular != null) return listOf(irregular)

        val out = mutableListOf<String>()
        if (lower.endsWith("ied") && lower.length > 3) out += lower.dropLast(3) + "y"
        if (lower.endsWith("ed") && lower.length > 2) {
            val stem = lower.dropLast(2)
            out += stem
            out += stem + "e"
        }
        if (lower.endsWith("d") && lower.length > 1) out += lower.dropLast(1)
        out += lower
        return out.distinct()
    }

    /**
     * Example: "running" gives "runn", then "run" because the last two letters repeat, then
     * "runne"; "making" gives "mak" and "make".
     */
    private fun progressiveCandidates(lower: String): List<String> {
        // The length guard matches isProgressiveLike, so four-letter words such as "sing" are
        // tried only as they stand.
        if (lower.endsWith("ing") && lower.length > 4) {
            val stem = lower.dropLast(3)
            val out = mutableListOf(stem)
            if (stem.length >= 2 && stem.last() == stem[stem.length - 2]) {
                out += stem.dropLast(1)
            }
            out += stem + "e"
            return out.distinct()
        }
        return listOf(lower)
    }

    /**
     * Spells a number from the lexicon's value table: an exact entry wins, 15 becomes "dekku-"
     * plus the word for 5, 42 becomes the word for 4, then "-dekku-", then the word for 2, and 40
     * becomes the word for 4 plus "-dekku".
     */
    private fun convertNumber(value: Int, lexicon: Lexicon): String? {
        val numbers = lexicon.numbersByValue

        numbers[value]?.let { return it }

        if (value in 13..19) {
            val base = numbers[value - 10] ?: return null
            return "dekku-$base"
        }

        if (value in 20..99) {
            val tens = value / 10
            val ones = value % 10
            val tensWord = numbers[tens] ?: return null
            if (ones == 0) return "$tensWord-dekku"
            val onesWord = numbers[ones] ?: return null
            return "$tensWord-dekku-$onesWord"
        }

        // Values of 100 or more, and values under 13 with no exact entry, return null.
        return null
    }

    /**
     * Skips whitespace and any non-word, non-punctuation token, including translated or blanked
     * tokens, so a search can pass over words already claimed by an earlier pass.
     */
    private fun nextWordIndex(tokens: List<Token>, startIndex: Int, stopAtPunctuation: Boolean): Int? {
        var i = startIndex + 1
        while (i < tokens.size) {
            val token = tokens[i]
            if (token is Token.Word) return i
            if (token is Token.Whitespace) {
                i += 1
                continue
            }
            if (token is Token.Punct) {
                if (stopAtPunctuation) return null
                i += 1
                continue
            }
            i += 1
        }
        return null
    }

    /**
     * Mirror of nextWordIndex that searches leftward from the index.
     */
    private fun previousWordIndex(tokens: List<Token>, startIndex: Int, stopAtPunctuation: Boolean): Int? {
        var i = startIndex - 1
        while (i >= 0) {
            val token = tokens[i]
            if (token is Token.Word) return i
            if (token is Token.Whitespace) {
                i -= 1
                continue
            }
            if (token is Token.Punct) {
                if (stopAtPunctuation) return null
                i -= 1
                continue
            }
            i -= 1
        }
        return null
    }

    /**
     * Returns an ordered set holding "adj", "verb", both or neither; the set is empty when no
     * neighbour rule applies.
     */
    private fun preferredPosFor(tokens: List<Token>, index: Int, lexicon: Lexicon): Set<String> {
        val preferred = linkedSetOf<String>()

        val nextIndex = nextWordIndex(tokens, index, stopAtPunctuation = true)
        val nextWord = nextIndex?.let { tokens[it] as? Token.Word }
        if (nextWord != null && lexicon.lookup(nextWord.text, allowedPos = setOf("noun")) != null) {
            preferred += "adj"
        }

        val previousIndex = previousWordIndex(tokens, index, stopAtPunctuation = true)
        val previousWord = previousIndex?.let { tokens[it] as? Token.Word }
        if (previousWord != null && previousWord.text.lowercase() in subjectPronouns) {
            preferred += "verb"
        }

        return preferred
    }

    /**
     * Blanks a word or translated token to an empty rendering while keeping its original text and
     * span, and empties only the one whitespace token right after it, so "the dog" does not leave
     * a double space.
     */
    private fun consumeWordAndTrailingWhitespace(tokens: MutableList<Token>, index: Int) {
        val (original, span) = when (val token = tokens[index]) {
            is Token.Word -> token.text to token.span
            is Token.Translated -> token.original to token.span
            else -> return
        }

        tokens[index] = Token.Translated(original, "", span)

        val wsIndex = index + 1
        if (wsIndex < tokens.size) {
            val ws = tokens[wsIndex] as? Token.Whitespace
            if (ws != null) {
                tokens[wsIndex] = Token.Whitespace("", ws.span)
            }
        }
    }

    /**
     * A word counts as a proper noun when its first character is uppercase; an empty string does
     * not count.
     */
    private fun isLikelyProperNoun(word: String): Boolean {
        return word.firstOrNull()?.isUpperCase() == true
    }

    /**
     * Walks left past whitespace: the start of the list, or punctuation containing a sentence or
     * clause break, means sentence-initial; any other token, including a translated one, means
     * not.
     */
    private fun isSentenceInitialWord(tokens: List<Token>, index: Int): Boolean {
        var i = index - 1
        while (i >= 0) {
            val token = tokens[i]
            if (token is Token.Whitespace) {
                i -= 1
                continue
            }
            if (token is Token.Punct) {
                return token.text.any { it == '.' || it == '!' || it == '?' || it == ':' || it == ';' }
            }
            return false
        }
        return true
    }

    /**
     * Requires the word to be sentence-initial and the next non-whitespace token to be punctuation
     * containing '!'; a following word or the end of the list gives false.
     */
    private fun isImperativeContext(tokens: List<Token>, index: Int): Boolean {
        if (!isSentenceInitialWord(tokens, index)) return false

        var i = index + 1
        while (i < tokens.size) {
            val token = tokens[i]
            if (token is Token.Whitespace) {
                i += 1
                continue
            }
            if (token is Token.Punct) {
                return token.text.contains('!')
            }
            return false
        }
        return false
    }

    /**
     * Any word ending in "ed", or one listed in irregularPast, counts as a past form.
     */
    private fun isPastLike(lower: String): Boolean {
        return lower.endsWith("ed") || irregularPast.keys.contains(lower)
    }

    private fun isProgressiveLike(lower: String): Boolean {
        return lower.endsWith("ing") && lower.length > 4
    }
}

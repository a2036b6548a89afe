/*
 * Translates a tokenised English sentence by running a fixed series of passes over one mutable
 * copy of the token list. Each phrase pass looks for a trigger word (possessive, article,
 * auxiliary, case preposition or "not"), translates the next untranslated word through the
 * Lexicon, and blanks the trigger. Translated tokens replace Words in place. The helpers that find
 * neighbouring words skip them, so later passes see only words that are still open. A final
 * word-level pass tries per-word rules in order on whatever remains. Any word left unresolved adds
 * a Warn entry to the shared diagnostics list and stays untranslated.
 */
package com.brinotix.lotcscholar.modules.oldblah.translate

import com.brinotix.lotcscholar.modules.durngo.translate.model.Diagnostic
import com.brinotix.lotcscholar.modules.durngo.translate.model.Severity
import com.brinotix.lotcscholar.modules.durngo.translate.model.Tag
import com.brinotix.lotcscholar.modules.durngo.translate.model.Token

/**
 * Holds no mutable state of its own: the only fields are fixed lookup tables, and all work happens
 * on the caller's lexicon and the copied token list.
 */
object Morphology {
    /**
     * The result has the same length and positions as the input, because every pass replaces
     * tokens and none removes them. Pass order decides ownership: once a word is Translated, later
     * passes skip it. For example, a verb claimed by "will" is never retried as a past or
     * progressive form. The word-level pass therefore runs last.
     */
    fun apply(input: List<Token>, lexicon: Lexicon, diagnostics: MutableList<Diagnostic>): List<Token> {
        val tokens = input.toMutableList()
        applyPossessives(tokens, lexicon, diagnostics)
        applyArticles(tokens, lexicon, diagnostics)
        applyAuxiliaryVerbRules(tokens, lexicon, diagnostics)
        applyCasePrepositionRules(tokens, lexicon)
        applyStandaloneNegation(tokens, lexicon, diagnostics)
        applyWordLevelRules(tokens, lexicon, diagnostics)
        return tokens
    }

    /**
     * The pass has two forms. "my"/"your" pairs with the next word in the clause. A word ending in
     * "'s" is rendered on its own.
     */
    private fun applyPossessives(tokens: MutableList<Token>, lexicon: Lexicon, diagnostics: MutableList<Diagnostic>) {
        var i = 0
        while (i < tokens.size) {
            val word = tokens[i] as? Token.Word
            if (word == null) {
                i++
                continue
            }
            val lower = word.text.lowercase()
            if (lower == "my" || lower == "your") {
                val nounIndex = nextWordIndex(tokens, i, stopAtPunctuation = true)
                if (nounIndex != null) {
                    val noun = tokens[nounIndex] as? Token.Word
                    if (noun != null) {
                        val translatedNoun = translateNominal(lexicon, noun.text)
                        if (translatedNoun != null) {
                            val possessive = if (lower == "my") "o'sek" else "do'sek"
                            // Both tokens are replaced only when the noun translates. Otherwise
                            // "my" stays a Word and falls to the word-level pass, which keeps it
                            // out of the closed-class table.
                            tokens[i] = Token.Translated(word.text, possessive, word.span, setOf(Tag.PRONOUN))
                            tokens[nounIndex] = Token.Translated(noun.text, translatedNoun.first, noun.span, translatedNoun.second)
                        }
                    }
                }
                i++
                continue
            }

            // "Dog's" gives base "Dog"; dropLast works on the original text, so case is kept. The
            // lexicon's noun word, or the base itself if none, gets "'sek", so unknown bases still
            // render. The length check keeps a bare "'s" from producing an empty base.
            if (lower.endsWith("'s") && lower.length > 2) {
                val base = word.text.dropLast(2)
                val possessed = lexicon.lookup(base, preferredPos = setOf("noun"))?.word ?: base
                val rendered = possessed + "'sek"
                tokens[i] = Token.Translated(word.text, rendered, word.span, setOf(Tag.NOUN))
                i++
                continue
            }
            i++
        }
    }

    /**
     * "the dog", with dog found as X, puts "al'X" on the noun token and blanks "the" plus the
     * whitespace after it. An article before punctuation or the end is left as a Word. With an
     * unknown noun, both stay Words, so the noun may warn a second time in the word-level pass.
     */
    private fun applyArticles(tokens: MutableList<Token>, lexicon: Lexicon, diagnostics: MutableList<Diagnostic>) {
        var i = 0
        while (i < tokens.size) {
            val word = tokens[i] as? Token.Word
            if (word == null || word.text.lowercase() !in articlePrefix) {
                i++
                continue
            }

            val nounIndex = nextWordIndex(tokens, i, stopAtPunctuation = true)
            if (nounIndex == null) {
                i++
                continue
            }
            val noun = tokens[nounIndex] as? Token.Word ?: run {
                i++
                continue
            }
            val translatedNoun = translateNominal(lexicon, noun.text)
            if (translatedNoun == null) {
                diagnostics.add(Diagnostic(noun.span, "unknown article target: ${noun.text}", Severity.Warn))
                i++
                continue
            }
            // NOUN is always added, even when the lexicon entry was reached through the adjective
            // or pronoun preference.
            tokens[nounIndex] = Token.Translated(
                original = noun.text,
                rendered = articlePrefix[word.text.lowercase()]!! + translatedNoun.first,
                span = noun.span,
                tags = translatedNoun.second + Tag.NOUN
            )
            // Blanking replaces rather than removes, so nounIndex and i stay valid for the rest of
            // the scan.
            consumeWordAndTrailingWhitespace(tokens, i)
            i++
        }
    }

    /**
     * Collapses auxiliary, optional "not" and verb into one verb token. For example, "will not go"
     * becomes "ag'bnurl-" + base on the verb, and "will" and "not" are blanked. Pairs that fit no
     * tense rule, such as "is happy", are left for the later passes.
     */
    private fun applyAuxiliaryVerbRules(tokens: MutableList<Token>, lexicon: Lexicon, diagnostics: MutableList<Diagnostic>) {
        var i = 0
        while (i < tokens.size) {
            val aux = tokens[i] as? Token.Word
            if (aux == null || aux.text.lowercase() !in auxiliaries) {
                i++
                continue
            }

            val nextIndex = nextWordIndex(tokens, i, stopAtPunctuation = true)
            if (nextIndex == null) {
                i++
                continue
            }

            val nextToken = tokens[nextIndex] as? Token.Word
            if (nextToken == null) {
                i++
                continue
            }

            val lower = nextToken.text.lowercase()
            val negated = lower == "not"
            val verbIndex = if (negated) nextWordIndex(tokens, nextIndex, stopAtPunctuation = true) else nextIndex
            // With "not", the verb is the Word after "not". If punctuation or the end comes first,
            // nothing changes.
            val verbToken = verbIndex?.let { tokens[it] as? Token.Word } ?: run {
                i++
                continue
            }

            // Worked cases: "will" takes Future whatever follows. "is running" is Progressive, but
            // "is happy" gives null. "was walked" is Past only if "walked" is past-like. "did go"
            // is always Past; the plain "go" is still found because pastCandidates ends with the
            // word itself. "has walked" is PresentSubjunctive, and "had walked" is
            // PastSubjunctive.
            val tense = when {
                aux.text.equals("will", true) -> VerbTense.Future
                aux.text.equals("am", true) || aux.text.equals("is", true) || aux.text.equals("are", true) ->
                    if (verbToken.text.lowercase().endsWith("ing")) VerbTense.Progressive else null
                aux.text.equals("was", true) || aux.text.equals("were", true) -> if (isPastLike(verbToken.text.lowercase(), lexicon)) VerbTense.Past else null
                aux.text.equals("did", true) -> VerbTense.Past
                aux.text.equals("has", true) || aux.text.equals("have", true) -> if (isPastLike(verbToken.text.lowercase(), lexicon)) VerbTense.PresentSubjunctive else null
                aux.text.equals("had", true) -> if (isPastLike(verbToken.text.lowercase(), lexicon)) VerbTense.PastSubjunctive else null
                else -> null
            }

            if (tense == null) {
                i++
                continue
            }

            val translatedVerb = translateVerbForm(
                lexicon = lexicon,
                rawWord = verbToken.text,
                tense = tense,
                negated = negated
            )
            // On failure, the auxiliary stays a Word, so copulas like "is" can still be rendered
            // by the word-level pass.
            if (translatedVerb == null) {
                diagnostics.add(Diagnostic(verbToken.span, "unknown verb: ${verbToken.text}", Severity.Warn))
                i++
                continue
            }

            tokens[verbIndex] = Token.Translated(
                original = verbToken.text,
                rendered = translatedVerb,
                span = verbToken.span,
                tags = setOf(Tag.VERB)
            )
            // Blanking happens only after a successful translation, so a failed match never loses
            // the auxiliary or "not".
            consumeWordAndTrailingWhitespace(tokens, i)
            if (negated) {
                consumeWordAndTrailingWhitespace(tokens, nextIndex)
            }
            i++
        }
    }

    /**
     * Handles a "not" the auxiliary pass did not consume. "not go" becomes the negated present
     * "bnurl-" + base on the verb, and "not" is blanked. If the next word is not found, "not"
     * stays a Word.
     */
    private fun applyStandaloneNegation(tokens: MutableList<Token>, lexicon: Lexicon, diagnostics: MutableList<Diagnostic>) {
        var i = 0
        while (i < tokens.size) {
            val word = tokens[i] as? Token.Word
            if (word == null || !word.text.equals("not", true)) {
                i++
                continue
            }

            val verbIndex = nextWordIndex(tokens, i, stopAtPunctuation = true)
            if (verbIndex == null) {
                i++
                continue
            }

            val verb = tokens[verbIndex] as? Token.Word ?: run {
                i++
                continue
            }
            val translatedVerb = translateVerbForm(lexicon, verb.text, VerbTense.Present, negated = true)
            if (translatedVerb == null) {
                diagnostics.add(Diagnostic(verb.span, "unknown verb: ${verb.text}", Severity.Warn))
                i++
                continue
            }

            tokens[verbIndex] = Token.Translated(
                original = verb.text,
                rendered = translatedVerb,
                span = verb.span,
                tags = setOf(Tag.VERB)
            )
            consumeWordAndTrailingWhitespace(tokens, i)
            i++
        }
    }

    /**
     * Turns a preposition into a suffix on its noun. "in house" renders the noun as its word + "-"
     * + suffix, and "in" is blanked. The suffix comes from the lexicon's suffix affix hint for the
     * preposition, so a preposition without a usable hint is left alone.
     */
    private fun applyCasePrepositionRules(tokens: MutableList<Token>, lexicon: Lexicon) {
        var i = 0
        while (i < tokens.size) {
            val word = tokens[i] as? Token.Word
            if (word == null) {
                i++
                continue
            }

            val affixHint = casePrepositionHints[word.text.lowercase()]
            if (affixHint == null) {
                i++
                continue
            }

            val suffixEntry = lexicon.lookupSuffixAffixHint(affixHint)
            if (suffixEntry == null) {
                i++
                continue
            }

            val suffixToken = affixToSuffixToken(suffixEntry.affix)
            if (suffixToken == null) {
                i++
                continue
            }

            // A blank suffix would attach nothing, so the preposition is kept as a Word rather
            // than dropped.
            if (suffixToken.isBlank()) {
                i++
                continue
            }

            val nounIndex = nextWordIndex(tokens, i, stopAtPunctuation = true)
            if (nounIndex == null) {
                i++
                continue
            }

            val noun = tokens[nounIndex] as? Token.Word
            if (noun == null) {
                i++
                continue
            }

            val translatedNoun = translateNominal(lexicon, noun.text)
            if (translatedNoun == null) {
                i++
                continue
            }
            // Nominals tagged PRONOUN are not suffixed. Both the preposition and the pronoun stay
            // Words for the word-level pass.
            if (translatedNoun.second.contains(Tag.PRONOUN)) {
                i++
                continue
            }

            tokens[nounIndex] = Token.Translated(
                original = noun.text,
                rendered = appendAffix(translatedNoun.first, suffixToken),
                span = noun.span,
                tags = translatedNoun.second + setOf(Tag.NOUN, Tag.PREPOSITION)
            )
            consumeWordAndTrailingWhitespace(tokens, i)
            i++
        }
    }

    /**
     * Each remaining Word goes through the rules below in order, and the first rule that produces
     * a rendering wins. A rule that matches the word's shape but finds nothing in the lexicon
     * falls through to the next rule. The order matters: a copula form is caught before any
     * lexicon lookup, and an "-ing" form is tried as progressive before plural or general lookup.
     */
    private fun applyWordLevelRules(tokens: MutableList<Token>, lexicon: Lexicon, diagnostics: MutableList<Diagnostic>) {
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            // Blanked tokens are Translated too, so every earlier claim is respected and each word
            // is handled at most once.
            if (token is Token.Translated || token is Token.Punct || token is Token.Whitespace) {
                i++
                continue
            }

            // The token kinds are Word, Translated, Punct and Whitespace, so after the three
            // checks above only Word remains and the cast holds.
            val word = token as Token.Word
            val raw = word.text
            val lower = raw.lowercase()

            // Bypass: the word has no other word beside it before a punctuation boundary.
            standaloneWordBypass[lower]?.let { tag ->
                if (isStandaloneWord(tokens, i)) {
                    // The rendering is the word itself. A lone "It." or "Time?" keeps its English
                    // form but gains a tag, and no unknown-word warning is raised.
                    tokens[i] = Token.Translated(raw, raw, word.span, setOf(tag))
                    i++
                    continue
                }
            }

            // Uses the lexicon's "be" entry with this table's tense, falling back to the surface
            // word. For example, "was" gives "urk'" + be's word. If both lookups fail, the word
            // continues to the later rules.
            copulaSurfaceForms[lower]?.let { tense ->
                val rendered = translateVerbForm(lexicon, "be", tense, negated = false)
                    ?: translateVerbForm(lexicon, raw, tense, negated = false)
                if (rendered != null) {
                    tokens[i] = Token.Translated(raw, rendered, word.span, setOf(Tag.VERB))
                    i++
                    continue
                }
            }

            if (lower == "of") {
                // Tags are added in place on the Word. "of" stays untranslated in the result and
                // raises no unknown-word warning.
                word.tags.add(Tag.DEFERRED_OF)
                i++
                continue
            }

            val hyphenInfinitive = translateHyphenInfinitive(lexicon, raw)
            if (hyphenInfinitive != null) {
                tokens[i] = Token.Translated(raw, hyphenInfinitive, word.span, setOf(Tag.VERB))
                i++
                continue
            }

            val hyphenAffixCompound = translateHyphenAffixCompound(lexicon, raw)
            if (hyphenAffixCompound != null) {
                tokens[i] = Token.Translated(raw, hyphenAffixCompound.rendered, word.span, hyphenAffixCompound.tags)
                i++
                continue
            }

            // Only plain digit strings reach here. toIntOrNull yields null beyond Int range, which
            // gives the same warning as a value convertNumber cannot render, and the digits stay a
            // Word.
            if (Regex("\\d+").matches(lower)) {
                val value = lower.toIntOrNull()
                val rendered = value?.let { convertNumber(it, lexicon) }
                if (rendered == null) {
                    diagnostics.add(Diagnostic(word.span, "number out of range: $raw", Severity.Warn))
                } else {
                    tokens[i] = Token.Translated(raw, rendered, word.span, setOf(Tag.NUMBER))
                }
                i++
                continue
            }

            // The PresentSubjunctive rendering already begins with "narg gertt'", so the literal
            // "narg" is blanked and the prefix does not appear twice. If the next word is not
            // past-like or not found, "narg" goes through the rules below like any word.
            if (lower == "narg") {
                val nextWordIdx = nextWordIndex(tokens, i, stopAtPunctuation = true)
                val nextWord = nextWordIdx?.let { tokens[it] as? Token.Word }
                if (nextWordIdx != null && nextWord != null && isPastLike(nextWord.text.lowercase(), lexicon)) {
                    val verb = translateVerbForm(lexicon, nextWord.text, VerbTense.PresentSubjunctive, negated = false)
                    if (verb != null) {
                        tokens[nextWordIdx] = Token.Translated(nextWord.text, verb, nextWord.span, setOf(Tag.VERB))
                        consumeWordAndTrailingWhitespace(tokens, i)
                        i++
                        continue
                    }
                }
            }

            // Words of four letters or fewer, such as "sing", never count as progressive. A longer
            // "-ing" word becomes a verb only if one of its stem candidates is found.
            if (isProgressiveLike(lower)) {
                val rendered = translateVerbForm(lexicon, raw, VerbTense.Progressive, negated = false)
                if (rendered != null) {
                    tokens[i] = Token.Translated(raw, rendered, word.span, setOf(Tag.VERB))
                    i++
                    continue
                }
            }

            if (isPastLike(lower, lexicon)) {
                val rendered = translateVerbForm(lexicon, raw, VerbTense.Past, negated = false)
                if (rendered != null) {
                    tokens[i] = Token.Translated(raw, rendered, word.span, setOf(Tag.VERB))
                    i++
                    continue
                }
            }

            // Only a one-word exclamation such as "Run!" qualifies; see isImperativeContext.
            if (isImperativeContext(tokens, i)) {
                val rendered = translateVerbForm(lexicon, raw, VerbTense.Imperative, negated = false)
                if (rendered != null) {
                    tokens[i] = Token.Translated(raw, rendered, word.span, setOf(Tag.VERB))
                    i++
                    continue
                }
            }

            // A successful plural lookup renders the singular's word with "ka" appended, tagged
            // NOUN.
            translatePluralNoun(lexicon, raw)?.let { pluralized ->
                tokens[i] = Token.Translated(raw, pluralized, word.span, setOf(Tag.NOUN))
                i++
                continue
            }

            // "my" and "your" skip the closed-class table and go on to the general lookup with
            // context preferences.
            val closed = lexicon.lookupClosedClass(raw)
            if (closed != null && lower != "my" && lower != "your") {
                val tag = lexicon.posTagFor(closed)
                tokens[i] = Token.Translated(raw, closed.word, word.span, tag?.let { setOf(it) } ?: emptySet())
                i++
                continue
            }

            // An unknown word that starts with a capital letter is taken as a proper noun and
            // passes without a warning. This also spares any unknown sentence-initial word that is
            // capitalised.
            val preferredPos = preferredPosFor(tokens, i, lexicon)
            val entry = lexicon.lookup(raw, preferredPos)
            if (entry != null) {
                val tag = lexicon.posTagFor(entry)
                tokens[i] = Token.Translated(raw, entry.word, word.span, tag?.let { setOf(it) } ?: emptySet())
            } else if (!isLikelyProperNoun(raw)) {
                diagnostics.add(Diagnostic(word.span, "unknown word: $raw", Severity.Warn))
            }

            i++
        }
    }

    /**
     * Looks up the word with noun, adjective and pronoun preferences and pairs the entry's word
     * with at most one tag. Null means the lexicon has nothing, and every caller then leaves the
     * word untouched.
     */
    private fun translateNominal(lexicon: Lexicon, word: String): Pair<String, Set<Tag>>? {
        val entry = lexicon.lookup(word, preferredPos = setOf("noun", "adj", "pro")) ?: return null
        val tag = lexicon.posTagFor(entry)
        return entry.word to (tag?.let { setOf(it) } ?: emptySet())
    }

    /**
     * Applies only when the word itself has no noun entry. "cities" tries "city", "citi", "citie"
     * in that order, and the first singular found gets "ka". "glasses" tries "glass", then
     * "glasse". "glass" yields no candidates, because "ss" endings skip the single-s rule. "men"
     * and "geese" enter through the irregular table despite lacking a final s.
     */
    private fun translatePluralNoun(lexicon: Lexicon, rawWord: String): String? {
        val lower = rawWord.lowercase()
        if (!lower.endsWith("s") && lower !in irregularPlurals) {
            return null
        }
        if (lexicon.lookup(lower, preferredPos = setOf("noun")) != null) {
            return null
        }

        val candidates = mutableListOf<String>()
        irregularPlurals[lower]?.let { candidates.add(it) }
        if (lower.endsWith("ies") && lower.length > 3) {
            candidates.add(lower.dropLast(3) + "y")
        }
        if (lower.endsWith("es") && lower.length > 2) {
            candidates.add(lower.dropLast(2))
        }
        if (lower.endsWith("s") && lower.length > 1 && !lower.endsWith("ss")) {
            candidates.add(lower.dropLast(1))
        }

        for (candidate in candidates.distinct()) {
            val singular = lexicon.lookup(candidate, preferredPos = setOf("noun")) ?: continue
            return singular.word + "ka"
        }
        return null
    }

    /**
     * Generates base-form candidates for the tense and uses the first candidate the lexicon
     * returns. The tense marker goes outside the negation, so the negated Future of "go", found as
     * X, is "ag'bnurl-X". Present, Future and Imperative try the word unchanged, so "goes" is not
     * reduced. Returns null when no candidate is found.
     */
    private fun translateVerbForm(
        lexicon: Lexicon,
        rawWord: String,
        tense: VerbTense,
        negated: Boolean
    ): String? {
        val lower = rawWord.lowercase()
        val candidates = when (tense) {
            VerbTense.Progressive -> progressiveCandidates(lower)
            VerbTense.Past -> pastCandidates(lower)
            VerbTense.PresentSubjunctive -> pastCandidates(lower)
            VerbTense.PastSubjunctive -> pastCandidates(lower)
            else -> listOf(lower)
        }

        for (candidate in candidates) {
            val verbEntry = lexicon.lookup(candidate, preferredPos = setOf("verb")) ?: continue
            val base = verbEntry.word
            val negatedBase = if (negated) "bnurl-$base" else base
            return when (tense) {
                VerbTense.Progressive -> "daz'" + negatedBase
                VerbTense.Past -> "urk'" + negatedBase
                VerbTense.PresentSubjunctive -> "narg gertt'" + negatedBase
                VerbTense.PastSubjunctive -> "narg re'" + negatedBase
                VerbTense.Present -> negatedBase
                VerbTense.Future -> "ag'" + negatedBase
                VerbTense.Imperative -> "guh'" + negatedBase
            }
        }
        return null
    }

    /**
     * "to-look-after" yields the stem "look-after" and tries it as is, then "look after". The
     * first one with a present verb form wins. "to-" alone, or "to--", gives null.
     */
    private fun translateHyphenInfinitive(lexicon: Lexicon, rawWord: String): String? {
        val lower = rawWord.lowercase()
        if (!lower.startsWith("to-") || lower.length <= 3) {
            return null
        }
        val stem = lower.removePrefix("to-").trim('-')
        if (stem.isEmpty()) {
            return null
        }
        val candidates = linkedSetOf(stem)
        if (stem.contains('-')) {
            candidates += stem.replace("-", " ")
        }
        for (candidate in candidates) {
            val present = translateVerbForm(lexicon, candidate, VerbTense.Present, negated = false)
            if (present != null) {
                return present
            }
        }
        return null
    }

    /**
     * Peels known prefix hints from the left and suffix hints from the right, then translates the
     * remaining segments as the stem. Prefix affixes are appended verbatim, and suffix tokens get
     * a leading hyphen. For parts [p, s, q], with p a prefix hint and q a suffix hint, the
     * rendering is p's affix + stem + "-" + q's token.
     */
    private fun translateHyphenAffixCompound(lexicon: Lexicon, rawWord: String): StemRender? {
        if (!rawWord.contains('-')) {
            return null
        }
        val parts = rawWord.lowercase().split('-').filter { it.isNotBlank() }
        if (parts.size < 2) {
            return null
        }

        var start = 0
        val prefixAffixes = mutableListOf<String>()
        // The loop stops before the last part, and the suffix loop stops at start, so at least one
        // segment is left for the stem.
        while (start < parts.lastIndex) {
            val prefixEntry = lexicon.lookupPrefixAffixHint(parts[start]) ?: break
            prefixAffixes.add(prefixEntry.affix)
            start++
        }

        var end = parts.lastIndex
        val suffixAffixes = mutableListOf<String>()
        while (end > start) {
            val suffixEntry = lexicon.lookupSuffixAffixHint(parts[end]) ?: break
            // A suffix hint whose token is blank is still peeled off but adds nothing to the
            // rendering.
            affixToSuffixToken(suffixEntry.affix)?.takeIf { it.isNotBlank() }?.let { suffixAffixes.add("-$it") }
            end--
        }

        // Without any collected affix, plain hyphenated words return null and fall through to the
        // later rules.
        if (prefixAffixes.isEmpty() && suffixAffixes.isEmpty()) {
            return null
        }
        if (start > end) {
            return null
        }

        val stem = translateAffixStem(lexicon, parts.subList(start, end + 1)) ?: return null
        val rendered = buildString {
            prefixAffixes.forEach(::append)
            append(stem.rendered)
            // Suffixes were collected right to left. Reversing them restores source order, so a
            // trailing "-a-b" renders as "-a" then "-b".
            suffixAffixes.asReversed().forEach(::append)
        }
        return StemRender(rendered = rendered, tags = stem.tags)
    }

    /**
     * Tries the segments joined by spaces, then by hyphens. For each joining it tries a verb, then
     * a nominal, then any entry. A single segment gives one candidate, because linkedSetOf drops
     * the duplicate.
     */
    private fun translateAffixStem(lexicon: Lexicon, stemSegments: List<String>): StemRender? {
        if (stemSegments.isEmpty()) {
            return null
        }

        val candidates = linkedSetOf(
            stemSegments.joinToString(" "),
            stemSegments.joinToString("-")
        )

        for (candidate in candidates) {
            val verb = translateVerbForm(lexicon, candidate, VerbTense.Present, negated = false)
            if (verb != null) {
                return StemRender(rendered = verb, tags = setOf(Tag.VERB))
            }

            val nominal = translateNominal(lexicon, candidate)
            if (nominal != null) {
                return StemRender(rendered = nominal.first, tags = nominal.second)
            }

            val generic = lexicon.lookup(candidate)
            if (generic != null) {
                val tag = lexicon.posTagFor(generic)
                return StemRender(rendered = generic.word, tags = tag?.let { setOf(it) } ?: emptySet())
            }
        }
        return null
    }

    /**
     * An irregular entry returns only its base ("went" gives ["go"]). Otherwise candidates run
     * from most stripped to the word itself. "walked" gives ["walk", "walke", "walked"], and
     * "carried" gives ["carry", "carri", "carrie", "carried"]. Keeping the word last lets a plain
     * base like "go" still match.
     */
    private fun pastCandidates(lower: String): List<String> {
        irregularPast[lower]?.let { return listOf(it) }

        val out = mutableListOf<String>()
        if (lower.endsWith("ied") && lower.length > 3) {
            out += lower.dropLast(3) + "y"
        }
        if (lower.endsWith("ed") && lower.length > 2) {
            val stem = lower.dropLast(2)
            out += stem
            out += stem + "e"
        }
        if (lower.endsWith("d") && lower.length > 1) {
            out += lower.dropLast(1)
        }
        out += lower
        return out.distinct()
    }

    /**
     * "running" gives ["runn", "run", "runne"], with "run" coming from the doubled last letter.
     * "making" gives ["mak", "make"]. Short words, or words not ending in "ing", come back
     * unchanged.
     */
    private fun progressiveCandidates(lower: String): List<String> {
        if (!lower.endsWith("ing") || lower.length <= 4) {
            return listOf(lower)
        }
        val stem = lower.dropLast(3)
        val out = mutableListOf(stem)
        if (stem.length >= 2 && stem.last() == stem[stem.length - 2]) {
            out += stem.dropLast(1)
        }
        out += stem + "e"
        return out.distinct()
    }

    /**
     * A direct lexicon entry wins for any value. Otherwise 17 becomes "dekku-" + the word for 7.
     * 42 becomes the word for 4 + "-dekku-" + the word for 2, and 40 becomes the word for 4 +
     * "-dekku". Other values, such as 0 or 100, and values whose parts are missing return null
     * unless the lexicon has them directly.
     */
    private fun convertNumber(value: Int, lexicon: Lexicon): String? {
        lexicon.numbersByValue[value]?.let { return it }

        if (value in 13..19) {
            val unit = lexicon.numbersByValue[value - 10] ?: return null
            return "dekku-$unit"
        }

        if (value in 20..99) {
            val tens = value / 10
            val units = value % 10
            val tensWord = lexicon.numbersByValue[tens] ?: return null
            return if (units == 0) {
                "$tensWord-dekku"
            } else {
                val unitWord = lexicon.numbersByValue[units] ?: return null
                "$tensWord-dekku-$unitWord"
            }
        }

        return null
    }

    /**
     * Keeps the first "/"-separated alternative, trimmed, with edge hyphens removed. For example,
     * " -ek / -ak " becomes "ek".
     */
    private fun affixToSuffixToken(affix: String): String? {
        return (affix.split('/').firstOrNull()?.trim() ?: "").removePrefix("-").removeSuffix("-").trim()
    }

    private fun appendAffix(base: String, suffix: String): String {
        return if (suffix.isBlank()) base else "$base-$suffix"
    }

    /**
     * Returns the next untranslated Word after startIndex, skipping whitespace and Translated
     * tokens, including blanked ones. With stopAtPunctuation, any punctuation in between returns
     * null, which keeps phrase rules inside one clause. Every caller passes true.
     */
    private fun nextWordIndex(tokens: List<Token>, startIndex: Int, stopAtPunctuation: Boolean): Int? {
        var i = startIndex + 1
        while (i < tokens.size) {
            when (tokens[i]) {
                is Token.Word -> return i
                is Token.Whitespace -> i++
                is Token.Translated -> i++
                is Token.Punct -> {
                    if (stopAtPunctuation) {
                        return null
                    }
                    i++
                }
            }
        }
        return null
    }

    /**
     * Mirror of nextWordIndex, scanning backwards from startIndex.
     */
    private fun previousWordIndex(tokens: List<Token>, startIndex: Int, stopAtPunctuation: Boolean): Int? {
        var i = startIndex - 1
        while (i >= 0) {
            when (tokens[i]) {
                is Token.Word -> return i
                is Token.Whitespace -> i--
                is Token.Translated -> i--
                is Token.Punct -> {
                    if (stopAtPunctuation) {
                        return null
                    }
                    i--
                }
            }
        }
        return null
    }

    /**
     * Builds a possibly empty set of part-of-speech hints. An adjective reading is preferred when
     * the next open word is a known noun, and a verb reading when the previous open word is a
     * subject pronoun. Translated neighbours are skipped, so the word examined may lie beyond the
     * adjacent token.
     */
    private fun preferredPosFor(tokens: List<Token>, index: Int, lexicon: Lexicon): Set<String> {
        val preferred = linkedSetOf<String>()

        val nextIndex = nextWordIndex(tokens, index, stopAtPunctuation = true)
        val next = nextIndex?.let { tokens[it] as? Token.Word }
        if (next != null && lexicon.lookup(next.text, preferredPos = setOf("noun")) != null) {
            preferred += "adj"
        }

        val prevIndex = previousWordIndex(tokens, index, stopAtPunctuation = true)
        val prev = prevIndex?.let { tokens[it] as? Token.Word }
        if (prev != null && prev.text.lowercase() in subjectPronouns) {
            preferred += "verb"
        }

        return preferred
    }

    /**
     * Blanks a token without removing it. A Word or Translated becomes Translated with an empty
     * rendering, keeping its original text and span. The whitespace directly after it is emptied.
     * Indices held by callers stay valid. Punctuation and whitespace at index are left alone.
     */
    private fun consumeWordAndTrailingWhitespace(tokens: MutableList<Token>, index: Int) {
        val token = tokens[index]
        val span = when (token) {
            is Token.Word -> token.span
            is Token.Translated -> token.span
            is Token.Punct, is Token.Whitespace -> return
        }

        val original = when (token) {
            is Token.Word -> token.text
            is Token.Translated -> token.original
            is Token.Punct, is Token.Whitespace -> return
        }

        tokens[index] = Token.Translated(
            original = original,
            rendered = "",
            span = span
        )

        val wsIndex = index + 1
        if (wsIndex < tokens.size && tokens[wsIndex] is Token.Whitespace) {
            val ws = tokens[wsIndex] as Token.Whitespace
            tokens[wsIndex] = Token.Whitespace(text = "", span = ws.span)
        }
    }

    /**
     * Only the first character is checked, and an empty string is false.
     */
    private fun isLikelyProperNoun(word: String): Boolean = word.firstOrNull()?.isUpperCase() ?: false

    private fun isProgressiveLike(lower: String): Boolean = lower.endsWith("ing") && lower.length > 4

    // An "-ed" word the lexicon knows as it stands, such as "need" or "red", is not a past form.
    private fun isPastLike(lower: String, lexicon: Lexicon): Boolean =
        (lower.endsWith("ed") && lexicon.lookup(lower) == null) || lower in irregularPast.keys

    /**
     * True at the start of the list, or when the nearest non-whitespace token before is
     * punctuation containing . ! ? : or ;. A comma, or any word (translated or not), makes it
     * false.
     */
    private fun isSentenceInitialWord(tokens: List<Token>, index: Int): Boolean {
        var i = index - 1
        while (i >= 0) {
            when (val token = tokens[i]) {
                is Token.Whitespace -> i--
                is Token.Punct -> return token.text.any { it == '.' || it == '!' || it == '?' || it == ':' || it == ';' }
                is Token.Word -> return false
                is Token.Translated -> return false
            }
        }
        return true
    }

    /**
     * Requires a sentence-initial word whose next non-whitespace token is punctuation containing
     * "!". A following word, or the end of the list, makes it false.
     */
    private fun isImperativeContext(tokens: List<Token>, index: Int): Boolean {
        if (!isSentenceInitialWord(tokens, index)) {
            return false
        }

        var i = index + 1
        while (i < tokens.size) {
            when (val token = tokens[i]) {
                is Token.Whitespace -> i++
                is Token.Punct -> return token.text.contains('!')
                is Token.Word -> return false
                is Token.Translated -> return false
            }
        }
        return false
    }

    /**
     * Only untranslated Words count as neighbours, so a word beside already translated words still
     * counts as standalone.
     */
    private fun isStandaloneWord(tokens: List<Token>, index: Int): Boolean {
        return previousWordIndex(tokens, index, stopAtPunctuation = true) == null &&
            nextWordIndex(tokens, index, stopAtPunctuation = true) == null
    }

    /**
     * Holds the rendering and tags for a stem or compound, copied into the Translated token.
     */
    private data class StemRender(
        val rendered: String,
        val tags: Set<Tag>
    )

    /**
     * Selects both the candidate generator and the rendered prefix in translateVerbForm.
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
     * The keys decide which words trigger the article pass. The values are prepended directly to
     * the noun's rendering.
     */
    private val articlePrefix = mapOf(
        "the" to "al'",
        "a" to "du'",
        "an" to "ot'"
    )

    /**
     * Each value is the hint passed to lookupSuffixAffixHint. A preposition can be pointed at
     * another hint without changing the pass.
     */
    private val casePrepositionHints = mapOf(
        "from" to "from",
        "in" to "in",
        "within" to "within",
        "for" to "for",
        "on" to "on",
        "after" to "after",
        "through" to "through",
        "beyond" to "beyond",
        "near" to "near"
    )

    /**
     * Membership only admits a word to the auxiliary pass; the tense is decided there.
     */
    private val auxiliaries = setOf("will", "did", "do", "does", "was", "were", "am", "is", "are", "has", "have", "had")

    /**
     * These words are copied through unchanged, with the given tag, when no open word shares their
     * clause.
     */
    private val standaloneWordBypass = mapOf(
        "it" to Tag.PRONOUN,
        "or" to Tag.CONJUNCTION,
        "time" to Tag.NOUN
    )

    /**
     * Gives the tense for each English form of "be". The form is rendered through the lexicon's
     * own "be" entry.
     */
    private val copulaSurfaceForms = mapOf(
        "be" to VerbTense.Present,
        "am" to VerbTense.Present,
        "is" to VerbTense.Present,
        "are" to VerbTense.Present,
        "was" to VerbTense.Past,
        "were" to VerbTense.Past,
        "been" to VerbTense.Past,
        "being" to VerbTense.Progressive
    )

    /**
     * Maps plural to singular and is tried before suffix stripping.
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
     * Maps past form to base. Membership alone makes a word past-like, and a hit makes
     * pastCandidates return only the base.
     */
    private val irregularPast = mapOf(
        "died" to "die",
        "went" to "go",
        "ran" to "run",
        "said" to "say",
        "knew" to "know",
        "saw" to "see",
        "been" to "be"
    )

    /**
     * Holds lowercase forms, compared against the lowercased previous word.
     */
    private val subjectPronouns = setOf("i", "you", "he", "she", "we", "they", "it")
}

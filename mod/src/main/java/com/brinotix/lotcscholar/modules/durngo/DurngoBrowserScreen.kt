package com.brinotix.lotcscholar.modules.durngo

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.data.Connection
import com.brinotix.lotcscholar.data.DictionaryEntry
import com.brinotix.lotcscholar.data.DirectionEntry
import com.brinotix.lotcscholar.data.DurngoDataset
import com.brinotix.lotcscholar.data.GrammarRule
import com.brinotix.lotcscholar.data.NumberEntry
import com.brinotix.lotcscholar.data.OldBlahDataset
import com.brinotix.lotcscholar.data.PhraseEntry
import com.brinotix.lotcscholar.data.SuffixEntry
import com.brinotix.lotcscholar.modules.ancientelven.AncientElvenBrowserScreen
import net.minecraft.class_437

/**
 * The Ancient Elven browser over the Durngo dictionary. It shares the composer draft with the
 * Durngo window.
 */
class DurngoBrowserScreen(parent: class_437?, ctx: ClientContext) : AncientElvenBrowserScreen(
    parent,
    ctx,
    dataset = { browserData(ctx.durngo.getDataset()) },
    languageName = "Al'tahrn-Durngo",
    composerDraftKey = "lotcscholar.durngo.composerDraft",
) {
    companion object {
        private var converted: Pair<DurngoDataset, OldBlahDataset>? = null

        /**
         * The browser reads its dataset every frame, so the copy is made once per loaded Durngo
         * dataset. The contributor shows as the source; numbers and directions carry `word` where
         * the browser reads `blah`, and Durngo has no measurements.
         */
        private fun browserData(ds: DurngoDataset): OldBlahDataset =
            converted?.takeIf { it.first === ds }?.second ?: OldBlahDataset(
                entries = ds.entries.map { DictionaryEntry(it.word, it.definition, it.pos, source = it.contributor, letter = it.letter) },
                connections = ds.connections.map { Connection(it.from, it.to, it.type, it.suffix) },
                numbers = ds.numbers.map { NumberEntry(it.num, it.word) },
                directions = ds.directions.map { DirectionEntry(it.dir, it.word) },
                phrases = ds.phrases.map { PhraseEntry(it.blah, it.meaning, it.type) },
                suffixes = ds.suffixes.map { SuffixEntry(it.affix, it.meaning, it.example) },
                grammar = ds.grammar.map { GrammarRule(it.rule, it.desc) },
            ).also { converted = ds to it }
    }
}

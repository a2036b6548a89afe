/*
 * Groups the seven Low Draconic record lists into one value; every list defaults to empty, so a
 * no-argument instance holds no records.
 */
package com.brinotix.lotcscholar.data

/**
 * Data-class equality compares all seven lists element by element.
 */
data class LowDraconicDataset(
    val entries: List<LowDraconicEntry> = emptyList(),
    val connections: List<LowDraconicConnection> = emptyList(),
    val numbers: List<LowDraconicNumberEntry> = emptyList(),
    val directions: List<LowDraconicDirectionEntry> = emptyList(),
    val phrases: List<LowDraconicPhraseEntry> = emptyList(),
    val suffixes: List<LowDraconicSuffixEntry> = emptyList(),
    val grammar: List<LowDraconicGrammarRule> = emptyList()
)

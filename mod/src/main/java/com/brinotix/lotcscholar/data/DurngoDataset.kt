/*
 * Groups seven lists of Durngo records into one read-only value; each list defaults to empty, so a
 * dataset built without some argument still has an empty list there, never null.
 */
package com.brinotix.lotcscholar.data

data class DurngoDataset(
    val entries: List<DurngoEntry> = emptyList(),
    val connections: List<DurngoConnection> = emptyList(),
    val numbers: List<DurngoNumberEntry> = emptyList(),
    val directions: List<DurngoDirectionEntry> = emptyList(),
    val phrases: List<DurngoPhraseEntry> = emptyList(),
    val suffixes: List<DurngoSuffixEntry> = emptyList(),
    val grammar: List<DurngoGrammarRule> = emptyList()
)

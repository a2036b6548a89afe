/*
 * Groups eight lists of entries into one immutable value, and each list defaults to empty, so a
 * list not passed in is empty, never null.
 */
package com.brinotix.lotcscholar.data

/**
 * As a data class, equality compares all eight lists element by element.
 */
data class OldBlahDataset(
    val entries: List<DictionaryEntry> = emptyList(),
    val connections: List<Connection> = emptyList(),
    val numbers: List<NumberEntry> = emptyList(),
    val measurements: List<MeasurementEntry> = emptyList(),
    val directions: List<DirectionEntry> = emptyList(),
    val phrases: List<PhraseEntry> = emptyList(),
    val suffixes: List<SuffixEntry> = emptyList(),
    val grammar: List<GrammarRule> = emptyList(),
)

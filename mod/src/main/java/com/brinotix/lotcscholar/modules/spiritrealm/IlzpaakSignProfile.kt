/*
 * Immutable record of one month's sign: its names, spirit and domain, symbol, general text, and
 * reading, nature and trait variants under yellow, red and both, plus the nodes and edges of its
 * constellation.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

/**
 * As a data class, equality, hashing and copy cover all nineteen fields, lists included.
 */
data class IlzpaakSignProfile(
    val month: Int,
    val elven: String,
    val orcish: String,
    val spirit: String,
    val spiritDomain: String,
    val constellationShape: String,
    val symbol: String,
    val general: String,
    val yellowReading: String,
    val redReading: String,
    val bothReading: String,
    val yellowNature: String,
    val redNature: String,
    val bothNature: String,
    val yellowTraits: List<String>,
    val redTraits: List<String>,
    val bothTraits: List<String>,
    val constellationNodes: List<IlzpaakConstellationNode>,
    val constellationEdges: List<IlzpaakConstellationEdge>,
)

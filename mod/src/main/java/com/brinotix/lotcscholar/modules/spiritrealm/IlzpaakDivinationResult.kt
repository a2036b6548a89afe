/*
 * Bundles sign profile, sand path, text fields, traits and two nullable years into one immutable
 * value.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

data class IlzpaakDivinationResult(
    val name: String,
    val sign: IlzpaakSignProfile,
    val sand: IlzpaakSandPath,
    val dateLabel: String,
    val ageNote: String,
    val reading: String,
    val sandNature: String,
    val signNature: String,
    val traits: List<String>,
    val saYear: Int?,
    val faYear: Int?
)

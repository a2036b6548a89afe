/*
 * Bundles the constellation and star lists, Ilzpaak month and sign records, text keyed by sand
 * path, and an anchor year with its date; private, so file-scoped.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.services.SpiritRealmConstellation
import com.brinotix.lotcscholar.services.SpiritRealmStar
import java.time.LocalDate

private data class LoadedData(
    val constellations: List<SpiritRealmConstellation>,
    val ancestrals: List<SpiritRealmStar>,
    val ilzpaakMonths: List<IlzpaakMonthInfo>,
    val ilzpaakSigns: List<IlzpaakSignProfile>,
    val sandNature: Map<IlzpaakSandPath, String>,
    val anchorSaYear: Int,
    val anchorDate: LocalDate
)

package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.services.SpiritRealmConstellation
import com.brinotix.lotcscholar.services.SpiritRealmStar
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import java.util.Locale
import kotlin.jvm.internal.Ref

class SpiritRealmScreen : LegacyScreen() {
    private val spiritConstellations: List<SpiritRealmConstellation>
    private val ancestralPool: List<SpiritRealmStar>
    private val ilzpaakSigns: List<IlzpaakSignProfile>
    private var stars: List<StarPoint>

    // For each ilzpaak sign, gathers star pools from immortal, elemental and ancestral
    // constellations and fills the sign's nodes from those pools.
    private fun buildSkySpiritAssignments(): List<List<SpiritRealmStar>> {
        if (ilzpaakSigns.isEmpty()) return emptyList()

        val constellationsById = spiritConstellations.associateBy { it.id.lowercase(Locale.ROOT) }
        val fallbackImmortalConstellation = spiritConstellations.firstOrNull { it.id.startsWith("immortal_realm_") }
        val fallbackElementalConstellation = spiritConstellations.firstOrNull { it.id.startsWith("elemental_realm_") }

        // If no star has the tier, the whole pool is used instead, so the helpers still get a
        // non-empty list whenever ancestralPool has entries.
        val greaterAncestrals = ancestralPool.filter { normalizeTier(it.tier) == "greater" }.ifEmpty { ancestralPool }
        val lesserAncestrals = ancestralPool.filter { normalizeTier(it.tier) == "lesser" }.ifEmpty { ancestralPool }
        // Lesser stars from every immortal constellation are gathered here. If there are none, the
        // list falls back to lesser ancestral echoes.
        val fallbackImmortalLessers = spiritConstellations
            .filter { it.id.startsWith("immortal_realm_") }
            .flatMap { constellation ->
            constellation.stars.filter { normalizeTier(it.tier) == "lesser" }.map {
                enrichSkyLoreStar(it, "Lesser Immortal Echo", constellation.name)
            }
        }.ifEmpty {
            lesserAncestrals.map { enrichSkyLoreStar(it, "Lesser Ancestral Echo", "Ancestral Realm") }
        }

        val out = mutableListOf<List<SpiritRealmStar>>()
        // These boxes live outside the loop, so the picks rotate on from one sign to the next
        // instead of restarting for each sign.
        val greaterAncestralCursor = Ref.IntRef()
        val lesserAncestralCursor = Ref.IntRef()
        val immortalFallbackCursor = Ref.IntRef()

        ilzpaakSigns.forEachIndexed { index, sign ->
            val nodeCount = sign.constellationNodes.size.coerceAtLeast(1)
            val immortalId = normalizedIdToken(sign.spirit)
            val elementalId = pickElementalConstellationId(index)
            val immortalConstellation = constellationsById["immortal_realm_$immortalId"] ?: fallbackImmortalConstellation
            val elementalConstellation = constellationsById[elementalId] ?: fallbackElementalConstellation

            val immortalGreater = immortalConstellation
                ?.stars
                ?.firstOrNull { normalizeTier(it.tier) == "greater" }
                ?.let { enrichSkyLoreStar(it, "Greater Immortal", immortalConstellation.name) }

            val immortalLesserPool = buildList {
                if (immortalConstellation != null) {
                    addAll(
                        immortalConstellation.stars
                            .filter { normalizeTier(it.tier) == "lesser" }
                            .map { enrichSkyLoreStar(it, "Lesser Immortal", immortalConstellation.name) }
                    )
                }
                // A Paxahru sign with no lesser immortals of its own borrows them from the two
                // listed constellations. Any that are absent are skipped.
                if (isEmpty() && sign.spirit.equals("Paxahru", ignoreCase = true)) {
                    listOf("immortal_realm_ghorza", "immortal_realm_veist").forEach { allyId ->
                        val ally = constellationsById[allyId] ?: return@forEach
                        addAll(
                            ally.stars
                                .filter { normalizeTier(it.tier) == "lesser" }
                                .map { enrichSkyLoreStar(it, "Lesser Immortal (Linked)", ally.name) }
                        )
                    }
                }
            }
            val elementalGreater = elementalConstellation
                ?.stars
                ?.firstOrNull { normalizeTier(it.tier) == "greater" }
                ?.let { enrichSkyLoreStar(it, "Greater Elemental", elementalConstellation.name) }

            val elementalLesserPool = elementalConstellation
                ?.stars
                ?.filter { normalizeTier(it.tier) == "lesser" }
                ?.map { enrichSkyLoreStar(it, "Lesser Elemental", elementalConstellation.name) }
                .orEmpty()

            // The six fixed slots are always built and their helper calls always run, even when
            // nodeCount is smaller. Line 120 trims the extra entries, but the shared cursors have
            // already moved on.
            val assigned = mutableListOf<SpiritRealmStar>()
            assigned += nextLesserAncestral(lesserAncestrals, lesserAncestralCursor, this)
            // A missing greater immortal is replaced by the next shared immortal fallback.
            assigned += immortalGreater ?: nextImmortalFallback(fallbackImmortalLessers, immortalFallbackCursor)
            assigned += elementalGreater ?: nextLesserAncestral(lesserAncestrals, lesserAncestralCursor, this)
            assigned += nextGreaterAncestral(greaterAncestrals, greaterAncestralCursor, this)
            assigned += if (immortalLesserPool.isNotEmpty()) {
                immortalLesserPool.first()
            } else {
                nextImmortalFallback(fallbackImmortalLessers, immortalFallbackCursor)
            }
            assigned += if (elementalLesserPool.isNotEmpty()) {
                elementalLesserPool.first()
            } else {
                nextLesserAncestral(lesserAncestrals, lesserAncestralCursor, this)
            }

            // Both start at 1 because entry 0 of each pool already went into the fixed slots
            // above. With a pool of 3, the loop takes indices 1, 2, 0, 1 and so on.
            var immortalCursor = 1
            var elementalCursor = 1
            // Each round adds ancestral, immortal, elemental, then ancestral again. The size is
            // checked after every add, so the round can stop partway through.
            while (assigned.size < nodeCount) {
                assigned += nextLesserAncestral(lesserAncestrals, lesserAncestralCursor, this)
                if (assigned.size >= nodeCount) break
                assigned += if (immortalLesserPool.isNotEmpty()) {
                    immortalLesserPool[immortalCursor % immortalLesserPool.size].also { immortalCursor++ }
                } else {
                    nextImmortalFallback(fallbackImmortalLessers, immortalFallbackCursor)
                }
                if (assigned.size >= nodeCount) break
                assigned += if (elementalLesserPool.isNotEmpty()) {
                    elementalLesserPool[elementalCursor % elementalLesserPool.size].also { elementalCursor++ }
                } else {
                    nextLesserAncestral(lesserAncestrals, lesserAncestralCursor, this)
                }
                if (assigned.size >= nodeCount) break
                assigned += nextLesserAncestral(lesserAncestrals, lesserAncestralCursor, this)
            }

            out += assigned.take(nodeCount)
        }
        return out
    }

}

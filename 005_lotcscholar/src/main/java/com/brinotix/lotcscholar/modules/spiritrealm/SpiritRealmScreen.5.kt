package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.services.SpiritRealmConstellation
import com.brinotix.lotcscholar.services.SpiritRealmStar
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class SpiritRealmScreen : LegacyScreen() {

    private var stars: List<StarPoint> = emptyList()

    private fun spreadClustersGlobal(clusters: List<ConstellationCluster>, plot: PlotRect) {
        if (clusters.size < 2) return
        val minX = plot.left + 20f
        val maxX = plot.right - 20f
        val minY = plot.top + 34f
        val maxY = plot.bottom - 16f

        // Clamping after each pass can bring back overlaps, so passes repeat up to 24 times and
        // stop early once no pair overlapped.
        repeat(24) { pass ->
            var adjusted = false
            for (i in 0 until clusters.lastIndex) {
                val a = clusters[i]
                for (j in i + 1 until clusters.size) {
                    val b = clusters[j]
                    val dx = b.cx - a.cx
                    val dy = b.cy - a.cy
                    val desired = a.radius + b.radius + 18f
                    val dist2 = (dx * dx) + (dy * dy)
                    if (dist2 >= desired * desired) continue

                    // The floor avoids dividing by zero. Coincident clusters still get no push,
                    // because dx and dy are zero.
                    val dist = sqrt(dist2.coerceAtLeast(0.0001f))
                    val ux = dx / dist
                    val uy = dy / dist
                    // Each cluster moves 0.38 of the overlap, so a pair closes 76% of the gap per
                    // pass. For desired 50 and dist 30, each moves 7.6, leaving them about 45.2
                    // apart.
                    val push = (desired - dist) * 0.38f
                    a.cx -= ux * push
                    a.cy -= uy * push
                    b.cx += ux * push
                    b.cy += uy * push
                    adjusted = true
                }
            }

            clusters.forEach { cluster ->
                cluster.cx = cluster.cx.coerceIn(minX, maxX)
                cluster.cy = cluster.cy.coerceIn(minY, maxY)
            }
            if (!adjusted) return
        }
    }

    private fun applyLoreAnchors(clusters: List<ConstellationCluster>, plot: PlotRect) {
        val byId = clusters.associateBy { it.constellation.id }
        val greater = byId["ancestral_realm_greater_ancestrals"]
        val kulgarokLine = byId["ancestral_realm_dishonored_ancestrals"]
        val kor = byId["immortal_realm_kor"]
        // This is matched by a star name substring, not by id. The first cluster with any "leyd"
        // star wins.
        val leyd = clusters.firstOrNull { cluster ->
            cluster.stars.any { it.name.lowercase(Locale.ROOT).contains("leyd") }
        }

        // kor is placed relative to greater's current position. Its offset is capped by a fraction
        // of the plot, so large radii don't push it far away.
        if (greater != null && kor != null) {
            kor.cx = greater.cx + min(greater.radius * 0.24f, plot.width * 0.028f)
            kor.cy = greater.cy + min(greater.radius * 0.14f, plot.height * 0.02f)
        }
        if (kulgarokLine != null) {
            kulgarokLine.cx = plot.left + (plot.width * 0.82f)
            kulgarokLine.cy = plot.top + (plot.height * 0.66f)
        }
        if (leyd != null) {
            leyd.cx = plot.left + (plot.width * 0.80f)
            leyd.cy = plot.top + (plot.height * 0.50f)
        }

        val elementalSpreadIds = listOf(
            "elemental_realm_omnizan",
            "elemental_realm_binazdar",
            "elemental_realm_sandru",
            "elemental_realm_fanzra",
            "elemental_realm_andrif",
            "elemental_realm_ringat",
            "elemental_realm_radzanib",
            "elemental_realm_radnazib",
        )
        val elementalSpread = elementalSpreadIds
            .mapNotNull { byId[it] }
            .distinct()
        if (elementalSpread.isNotEmpty()) {
            val centerX = plot.left + (plot.width * 0.18f)
            val centerY = plot.top + (plot.height * 0.56f)
            val radiusX = plot.width * 0.18f
            val radiusY = plot.height * 0.16f
            elementalSpread.forEachIndexed { index, cluster ->
                val t = index / elementalSpread.size.toFloat()
                // Since t = index / size, t stays below 1. With 8 clusters, t runs from 0 to
                // 0.875, so the first and last clusters never share an angle.
                val angle = (PI.toFloat() * 0.18f) + (t * 5.529203f)
                cluster.cx = centerX + (kotlin.math.cos(angle) * radiusX)
                cluster.cy = centerY + (kotlin.math.sin(angle) * radiusY)
            }
        }

        val minX = plot.left + 18f
        val maxX = plot.right - 18f
        val minY = plot.top + 34f
        val maxY = plot.bottom - 14f
        // Only these three anchors are clamped. The elemental ring is left as placed.
        listOfNotNull(kor, kulgarokLine, leyd).forEach { cluster ->
            cluster.cx = cluster.cx.coerceIn(minX, maxX)
            cluster.cy = cluster.cy.coerceIn(minY, maxY)
        }
    }

    private fun orderStarsForConstellation(
        constellationId: String,
        stars: List<SpiritRealmStar>,
    ): List<SpiritRealmStar> {
        if (constellationId != "ancestral_realm_greater_ancestrals") return stars
        if (stars.isEmpty()) return stars
        val promoted = listOf("Grahla", "Agzal", "Balzug", "Dlimbok", "Saranak")
        // Only the first star matching each promoted name is kept. Later duplicates are skipped in
        // the loop and never re-added.
        val promotedByName = promoted.associateWith { target ->
            stars.firstOrNull { it.name.equals(target, ignoreCase = true) }
        }
        // Promoted stars follow right after Krug, or go to the end when Krug is absent.
        val out = mutableListOf<SpiritRealmStar>()
        var inserted = false
        stars.forEach { star ->
            val isPromoted = promoted.any { star.name.equals(it, ignoreCase = true) }
            if (!isPromoted) {
                out.add(star)
                // Only the first "Krug" triggers insertion, so the promoted stars appear once.
                if (!inserted && star.name.equals("Krug", ignoreCase = true)) {
                    promoted.forEach { name ->
                        promotedByName[name]?.let(out::add)
                    }
                    inserted = true
                }
            }
        }
        if (!inserted) {
            promoted.forEach { name ->
                promotedByName[name]?.let(out::add)
            }
        }
        return out
    }

    private fun expandRealmConstellations(
        constellations: List<SpiritRealmConstellation>,
    ): List<SpiritRealmConstellation> {
        val sourceId = "ancestral_realm_notable_lesser_ancestrals"
        val chunkSize = 7
        return constellations.flatMap { constellation ->
            if (constellation.id != sourceId || constellation.stars.size <= chunkSize + 2) {
                listOf(constellation)
            } else {
                constellation.stars
                    .chunked(chunkSize)
                    .mapIndexed { index, chunk ->
                        constellation.copy(
                            id = "${constellation.id}_cluster_${index + 1}",
                            name = constellation.name,
                            stars = chunk,
                        )
                    }
            }
        }
    }

    private fun buildConstellationOffsets(constellationId: String, starCount: Int): List<Pair<Float, Float>> {
        if (starCount <= 0) return emptyList()
        // Derived offsets, when present, take precedence over every layout below.
        buildIlzpaakDerivedOffsets(constellationId, starCount)?.let { return it }
        if (constellationId.startsWith("ancestral_realm_notable_lesser_ancestrals_cluster_")) {
            return buildLesserAncestralOffsets(constellationId, starCount)
        }
        if (constellationId == "ancestral_realm_or_ta_dom") {
            val base = mutableListOf(
                0f to -0.82f,
                0.02f to -0.12f,
                -0.46f to 0.44f,
                0.44f to 0.60f,
            )
            // Extra stars alternate sides and drift down. For i = 4, side is -1, giving (-0.46,
            // 0.52).
            while (base.size < starCount) {
                val i = base.size
                val side = if (i % 2 == 0) -1f else 1f
                base.add((side * (0.36f + (i % 3) * 0.10f)) to (0.28f + (i * 0.06f)))
            }
            return base.take(starCount)
        }
        // These cases return early because style 0 divides by starCount - 1.
        if (starCount == 1) return listOf(0f to 0f)
        if (starCount == 2) return listOf(-0.44f to -0.10f, 0.44f to 0.12f)

        // hashCode can be negative and Kotlin's % keeps the sign, so adding 4 and taking % 4 again
        // maps any id to a style from 0 to 3.
        val style = ((constellationId.hashCode() % 4) + 4) % 4
        val out = mutableListOf<Pair<Float, Float>>()
        when (style) {
            0 -> {
                for (i in 0 until starCount) {
                    val t = i / (starCount - 1).toFloat()
                    val x = -0.96f + (t * 1.92f)
                    val y = -0.16f + (sin(t * PI).toFloat() * 0.62f)
                    out.add(x to y)
                }
            }
            1 -> {
                for (i in 0 until starCount) {
                    val t = if (starCount <= 1) 0f else i / (starCount - 1f)
                    val angle = (t * 15.079645f) - 1.2566371f
                    val radius = 0.16f + (t * 0.82f)
                    out.add((cos(angle) * radius) to (sin(angle) * radius))
                }
            }
            2 -> {
                // The trunk has at least two stars. With starCount 3, the trunk takes 2 and one
                // arm is added.
                val trunk = maxOf(2, starCount / 2)
                for (i in 0 until trunk) {
                    val t = if (trunk <= 1) 0f else i / (trunk - 1f)
                    val y = -0.86f + (t * 1.00f)
                    val x = (unitNoise("${constellationId}_trunk_$i") - 0.5f) * 0.14f
                    out.add(x to y)
                }
                var arm = 0
                while (out.size < starCount) {
                    val side = if (arm % 2 == 0) -1f else 1f
                    val wave = (arm / 2).toFloat()
                    // wave % 3 cycles the arm width, so lower arms don't widen without limit.
                    val x = side * (0.34f + (0.14f * (wave % 3f)))
                    val y = -0.08f + (0.24f * wave)
                    out.add(x to y)
                    arm += 1
                }
            }
            else -> {
                for (i in 0 until starCount) {
                    // This divides by starCount rather than starCount - 1, so the last point stops
                    // short of the first and the loop stays open.
                    val t = i / starCount.toFloat()
                    val angle = t * (PI * 2.0).toFloat()
                    val x = (cos(angle) * 0.82f) + (sin(angle * 2.1f) * 0.14f)
                    val y = (sin(angle) * 0.60f) + (cos(angle * 1.7f) * 0.12f)
                    out.add(x to y)
                }
            }
        }
        val rotation = unitNoise("${constellationId}_rot") * 2f * PI.toFloat()
        return out.map { (x, y) -> rotateOffset(x, y, rotation) }
    }

}

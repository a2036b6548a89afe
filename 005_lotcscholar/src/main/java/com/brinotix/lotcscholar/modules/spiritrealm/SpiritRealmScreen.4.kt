package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.components.wrapPlain
import kotlin.comparisons.compareBy
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342

class SpiritRealmScreen : LegacyScreen()
{
    private enum class DisplayMode {
        REALM_MAP,
        ILZPAAK_SKYVIEW
    }

    private val ilzpaakSigns: List<IlzpaakSignProfile> = SpiritRealmLoreRepository.ilzpaakSigns()
    private var openedAtMs: Long = System.currentTimeMillis()

    private var tierFilter: String = "all"
    private var displayMode: DisplayMode = DisplayMode.REALM_MAP

    private var divinationMonthIdx: Int = 0
    private var divinationCalendar: String = "SA"
    private var divinationYear: Int? = null
    private var divinationDay: Int = 1
    private var divinationSand: IlzpaakSandPath = IlzpaakSandPath.entries.first()
    private lateinit var divinationNameField: class_342
    private var divinationResult: IlzpaakDivinationResult? = null
    private var showDivinationPanel: Boolean = false
    private var divinationPanelProgress: Float = 0f

    private var mapPanX: Float = 0f
    private var mapPanY: Float = 0f
    private var mapZoom: Float = 1f
    private var mapRawBounds: MapRawBounds? = null

    private fun renderDivinationInfo(dc: class_332, payload: SpiritRealmPayload?) {
        val t = divinationPanelProgress.coerceIn(0f, 1f)
        if (t <= 0.001f) return

        val conv = SpiritRealmLoreRepository.conversionFromClock(payload?.clock)
        val panelW = 360.coerceAtMost(field_22789 - 40)
        val panelH = 288.coerceAtMost(field_22790 - 120)
        // The panel slides in from the right. At t = 0 it sits 26 px right of its resting place,
        // at t = 0.5 it sits 13 px right, and at t = 1 it is at rest.
        val slideX = ((1f - t) * 26f).roundToInt()
        val left = field_22789 - 16 - panelW + slideX
        val top = 56
        val right = left + panelW
        val bottom = top + panelH

        dc.method_25294(left, top, right, bottom, argb((200f * t).roundToInt(), 0x0F0E18))
        dc.method_73198(left, top, right - left, bottom - top, argb((255f * t).roundToInt(), 0x4A3D2A))
        var line = top + 8

        // draws one text row of the panel and advances the current row
        fun drawLine(text: String, color: Int) {
            // Rows that would start within 10 px of the panel bottom are dropped, but the row
            // counter is still left where it was.
            if (line > bottom - 10) return
            dc.method_27535(field_22793, class_2561.method_43470(text), left + 8, line, color)
            line += 11
        }

        // draw title
        drawLine("Divination", 0xFFE7CB90.toInt())

        val sign = ilzpaakSigns.getOrNull(divinationMonthIdx)
        // draw date
        drawLine("Date: SA ${conv.saYear} / FA ${conv.faYear} - ${conv.monthOrcish} Day ${conv.dayOfMonth}", 0xFFD2B980.toInt())
        drawLine("Birth: ${sign?.orcish ?: "?"} Day $divinationDay  |  $divinationCalendar ${divinationYear ?: "-"}", 0xFFD7C59A.toInt())
        drawLine("Sand: ${divinationSand.label()}", 0xFFD7C59A.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Kub Name"), left + 8, line + 2, 0xFFC7B28A.toInt())
        line += 2
        // draw name field
        divinationNameField.method_46421(left + 8)
        divinationNameField.method_46419(line + 11)
        divinationNameField.method_25358((right - left - 16).coerceAtLeast(120))
        // Reserves 11 px for the label row and 18 px for the name field. The field is moved and
        // resized on every render, so it follows the slide.
        line += 11 + 18

        val result = divinationResult
        if (result != null) {
            line += 2
            drawLine("Result: ${result.sign.orcish} (${result.sign.spirit})", 0xFFE8D39E.toInt())
            drawLine(result.dateLabel, 0xFFC9B287.toInt())
            drawLine(result.ageNote, 0xFFB7A783.toInt())
            val contentTop = line + 2
            val contentBottom = bottom - 8
            dc.method_44379(left + 8, contentTop, right - 8, contentBottom)

            var y = contentTop
            for (wrapped in wrapPlain(field_22793, result.reading, right - left - 16)) {
                // The reading is cut off when a line would start within 10 px of the content
                // bottom.
                if (y > contentBottom - 10) break
                dc.method_27535(field_22793, class_2561.method_43470(wrapped), left + 8, y, 0xFFAFA4BB.toInt())
                y += 10
            }
            dc.method_44380()
        }
    }

    /**
     * Must compute the same rectangle as renderDivinationInfo, or clicks will be tested against a
     * panel that isn't where it is drawn. It returns null in REALM_MAP mode, and also while the
     * panel is under 6% open, even though drawing starts above 0.1%.
     */
    private fun divinationPanelRect(): UiRect? {
        if (displayMode == DisplayMode.REALM_MAP) return null
        val t = divinationPanelProgress.coerceIn(0f, 1f)
        if (!showDivinationPanel || t <= 0.06f) return null
        val panelW = 360.coerceAtMost(field_22789 - 40)
        val panelH = 288.coerceAtMost(field_22790 - 120)
        val slideX = ((1f - t) * 26f).roundToInt()
        val left = field_22789 - 16 - panelW + slideX
        val top = 56
        val right = left + panelW
        val bottom = top + panelH
        return UiRect(left, top, right, bottom)
    }

    private fun buildStars(payload: SpiritRealmPayload, plot: PlotRect): List<StarPoint> { // a list of 2d points representing all stars
        val clusters = ArrayList<ConstellationCluster>()

        // Expand the realm constellations, then keep only the stars that pass the tier filter.
        expandRealmConstellations(payload.constellations).forEach { constellation ->
            val filtered = constellation.stars.filter {
                tierFilter == "all" || normalizeTier(it.tier) == tierFilter
            }
            // dont add if the connstelletaion is empty.
            if (filtered.isEmpty()) return@forEach

            // Order the stars per constellation.
            val orderedStars = orderStarsForConstellation(constellation.id, filtered)

            // When a tier is selected, every cluster is bucketed under that tier instead of its
            // own.
            val clusterTier = if (tierFilter == "all") normalizeTier(constellation.tier) else tierFilter
            val radius =
                when (clusterTier) { // cluster radius grows with the star count, per tier
                    "greater" -> (20f + (orderedStars.size * 1.9f)).coerceIn(16f, 62f)
                    "lesser" -> (16f + (orderedStars.size * 1.45f)).coerceIn(13f, 54f)
                    else -> (18f + (orderedStars.size * 1.65f)).coerceIn(14f, 56f)
                }

            clusters += ConstellationCluster(
                constellation = constellation,
                stars = orderedStars,
                bucketTier = clusterTier,
                realmKey = realmKeyForConstellation(constellation.id), // will basically run a pattern match on the constelletation id and assign elemental, Immortal ASncestral realm depending on what it finds
                radius = radius,
                phase = unitNoise("cluster_phase_${constellation.id}") * PI.toFloat() * 2f
            )
        }

        if (clusters.isEmpty()) return emptyList()

        // Then we will place the clusters in their sectors before we do anything else with the data.
        // We place them in their individual sectors and then separate them using soft repulsion.
        val grouped = clusters.groupBy { it.realmKey } // group them by their realm
        val sectors = mapOf(
            "elemental" to realmSectorFor(plot, "elemental", grouped["elemental"]?.size ?: 0),
            "immortal" to realmSectorFor(plot, "immortal", grouped["immortal"]?.size ?: 0),
            "ancestral" to realmSectorFor(plot, "ancestral", grouped["ancestral"]?.size ?: 0),
            "unknown" to realmSectorFor(plot, "unknown", grouped["unknown"]?.size ?: 0)
        )

        grouped.forEach { (realm, entries) ->
            val sorted = entries.sortedBy { it.constellation.id }
            val densityScale = clusterDensityScale(sorted.size) // keeps constellations smaller if theres a bunch of them in the realm
            // Crowded realms shrink every cluster, but never below a radius of 11.
            sorted.forEach { it.radius = (it.radius * densityScale).coerceAtLeast(11f) }
            val sector = sectors[realm] ?: sectors.getValue("unknown") // we default to the sector being in whatever was set in unknown
            placeClustersInSector(sorted, sector) // now theyre all in their correct sectors
        }

        // Then we apply lore anchors to the constellations.
        applyLoreAnchors(clusters, plot)


        // Stars start lower and rise into place over 1200 ms. At 600 ms fadeIn is 0.5, so they sit
        // 15% of the plot height below their final spot.
        val hatch = System.currentTimeMillis() - openedAtMs
        val fadeIn = (hatch.toFloat() / 1200f).coerceAtMost(1f)
        val hatchOffset = ((1f - fadeIn) * plot.height * 0.30f).toInt()
        val centerX = plot.left + plot.width / 2f
        val centerY = plot.top + plot.height / 2f
        val stars = ArrayList<StarPoint>()
        var rawMinX = Float.POSITIVE_INFINITY
        var rawMaxX = Float.NEGATIVE_INFINITY
        var rawMinY = Float.POSITIVE_INFINITY
        var rawMaxY = Float.NEGATIVE_INFINITY

        // The output order is by realm, then by constellation name.
        clusters.sortedWith(compareBy<ConstellationCluster>({
            when (it.realmKey) {
                "elemental" -> 0
                "immortal" -> 1
                "ancestral" -> 2
                else -> 3
            }
        }, { it.constellation.name })).forEach { cluster ->
            val offsets = buildConstellationOffsets(cluster.constellation.id, cluster.stars.size) // per-star offsets within the cluster
            val currentColor = parseHexColor(cluster.constellation.color, tierColor(cluster.bucketTier))
            cluster.stars.forEachIndexed { index, star ->
                val offset = offsets.getOrElse(index) { 0f to 0f }

                val nx = unitNoise("${cluster.constellation.id}_${star.name}_x") - 0.5f // seeded by the constellation id and the star name
                val ny = unitNoise("${cluster.constellation.id}_${star.name}_y") - 0.5f // same here
                val jx = nx * 3.8f
                val jy = ny * 3.8f

                // Per-star jitter is at most ±1.9 px on each axis. It is seeded by name, so it is
                // the same on every frame.
                val rawX = (cluster.cx + (offset.first * cluster.radius) + jx).roundToInt()
                val rawY = (cluster.cy + (offset.second * cluster.radius * 0.92f) + jy).roundToInt() + hatchOffset

                // The raw bounds are taken before zoom and pan but after the rise offset. They are
                // null when no star was produced.
                rawMinX = min(rawMinX, rawX.toFloat())
                rawMaxX = max(rawMaxX, rawX.toFloat())
                rawMinY = min(rawMinY, rawY.toFloat())
                rawMaxY = max(rawMaxY, rawY.toFloat())

                // Zoom is applied around the plot centre, then pan is added. At zoom 2, a star 10
                // px right of centre lands 20 px right of centre plus mapPanX.
                val x = ((rawX - centerX) * mapZoom + centerX + mapPanX).roundToInt()
                val y = ((rawY - centerY) * mapZoom + centerY + mapPanY).roundToInt()
                stars += StarPoint(
                    "${cluster.constellation.id}:${star.name}",
                    cluster.constellation,
                    star,
                    x,
                    y,
                    if (normalizeTier(star.tier) == "greater") 4 else 3,
                    currentColor
                )
            }
        }

        mapRawBounds = if (stars.isEmpty()) null else MapRawBounds(rawMinX, rawMaxX, rawMinY, rawMaxY)
        return resolveStarStacking(stars)
    }

    private fun realmKeyForConstellation(constellationId: String): String {
        return when {
            constellationId.startsWith("elemental_realm_") -> "elemental"
            constellationId.startsWith("immortal_realm_") -> "immortal"
            constellationId.startsWith("ancestral_realm_") -> "ancestral"
            else -> "unknown"
        }
    }

    private fun realmSectorFor(plot: PlotRect, realm: String, clusterCount: Int): RealmSector {
        return when (realm) {
            "elemental" -> {
                // Elemental sectors grow with up to 18 clusters. With 9 clusters the scale is 0.5,
                // giving rx = width × 0.31 and ry = height × 0.29.
                val densityScale = (clusterCount.coerceAtMost(18).toFloat() / 18f)
                val rx = plot.width * (0.24f + densityScale * 0.14f)
                val ry = plot.height * (0.24f + densityScale * 0.10f)
                RealmSector(plot.left + plot.width * 0.22f, plot.top + plot.height * 0.34f, rx, ry)
            }
            "immortal" -> {
                // Immortal sectors keep growing up to 48 clusters.
                val densityScale = (clusterCount.coerceAtMost(48).toFloat() / 48f)
                val rx = plot.width * (0.24f + densityScale * 0.16f)
                val ry = plot.height * (0.24f + densityScale * 0.12f)
                RealmSector(plot.left + plot.width * 0.78f, plot.top + plot.height * 0.36f, rx, ry)
            }
            "ancestral" -> {
                val ry = plot.height * 0.24f
                RealmSector(plot.left + plot.width * 0.5f, plot.top + plot.height * 0.76f, plot.width * 0.42f, ry)
            }
            else -> RealmSector(plot.left + plot.width * 0.5f, plot.top + plot.height * 0.5f, plot.width * 0.2f, plot.height * 0.2f)
        }
    }

    private fun clusterDensityScale(clusterCount: Int): Float {
        return when {
            // Thresholds are checked from the largest down, so 40 or more clusters give 0.60 and
            // fewer than 10 give 1.
            clusterCount >= 40 -> 0.60f
            clusterCount >= 28 -> 0.70f
            clusterCount >= 18 -> 0.80f
            clusterCount >= 10 -> 0.90f
            else -> 1f
        }
    }

    private fun placeClustersInSector(clusters: List<ConstellationCluster>, sector: RealmSector) {
        if (clusters.isEmpty()) return

        // This is the golden angle in radians, about 137.5°. Each successive cluster is turned by
        // it, so the clusters do not line up along rays.
        val golden = 2.3999631f
        clusters.forEachIndexed { index, cluster ->
            val radial = sqrt((index + 0.65f) / (clusters.size.toFloat() + 0.35f))
            val angle = (index * golden) + cluster.phase
            val jx = (unitNoise("cluster_${cluster.constellation.id}_jx") - 0.5f) * sector.rx * 0.12f
            val jy = (unitNoise("cluster_${cluster.constellation.id}_jy") - 0.5f) * sector.ry * 0.12f
            cluster.cx = sector.cx + (cos(angle) * sector.rx * radial) + jx
            cluster.cy = sector.cy + (sin(angle) * sector.ry * radial) + jy
        }

        // Up to 8 clusters keep a 24 px gap. Each extra cluster takes 0.55 px off, down to a floor
        // of 6 px, so 20 clusters get 17.4 px.
        val spacingPad = (24f - ((clusters.size - 8).coerceAtLeast(0) * 0.55f)).coerceIn(6f, 24f)
        // Runs at most 34 passes and stops early once a pass moves nothing. The result may still
        // overlap if 34 passes are not enough.
        repeat(34) {
            var moved = false
            // With a single cluster this loop does not run.
            for (i in 0 until clusters.lastIndex) {
                val a = clusters[i]
                for (j in i + 1 until clusters.size) {
                    val b = clusters[j]
                    val dx = b.cx - a.cx
                    val dy = b.cy - a.cy
                    val minDist = a.radius + b.radius + spacingPad
                    val distSq = dx * dx + dy * dy
                    if (distSq >= minDist * minDist) continue
                    // The floor stops a division by zero when two centres coincide.
                    val dist = sqrt(distSq.coerceAtLeast(0.0001f))
                    // Each cluster of a pair moves 52% of the overlap, so together they overshoot
                    // slightly. That helps the pair separate in fewer passes.
                    val push = (minDist - dist) * 0.52f
                    val ux = dx / dist
                    val uy = dy / dist
                    a.cx -= ux * push
                    a.cy -= uy * push
                    b.cx += ux * push
                    b.cy += uy * push
                    moved = true
                }
            }

            // Clamping after each pass keeps pushed clusters inside the sector. A margin of at
            // most 72% of the half-width keeps the allowed range from being empty.
            clusters.forEach { cluster ->
                val marginX = min(cluster.radius * 0.56f, sector.rx * 0.72f)
                val marginY = min(cluster.radius * 0.56f, sector.ry * 0.72f)
                val minX = sector.cx - sector.rx + marginX
                val maxX = sector.cx + sector.rx - marginX
                val minY = sector.cy - sector.ry + marginY
                val maxY = sector.cy + sector.ry - marginY
                cluster.cx = clampRange(cluster.cx, minX, maxX)
                cluster.cy = clampRange(cluster.cy, minY, maxY)
            }

            if (!moved) return
        }
    }

    private fun clampRange(value: Float, minValue: Float, maxValue: Float): Float {
        // An inverted range collapses to its midpoint instead of throwing, which coerceIn would
        // do.
        if (minValue > maxValue) return (minValue + maxValue) * 0.5f
        return value.coerceIn(minValue, maxValue)
    }

}

package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import net.minecraft.class_342
import kotlin.math.roundToInt

class SpiritRealmScreen : LegacyScreen() {
    /**
     * Top-level UI modes for the Spirit Realm module:
     * - realm map navigation (zoom/pan)
     * - Ilzpaak sky view
     */
    private enum class DisplayMode {
        REALM_MAP,
        ILZPAAK_SKYVIEW
    }

    private var realmMapPlot: PlotRect? = null
    private var displayMode: DisplayMode = DisplayMode.REALM_MAP
    private var divinationSand: IlzpaakSandPath = IlzpaakSandPath.YELLOW
    private var showDivinationPanel = false
    private var divinationPanelProgress = 0.0f
    private lateinit var divinationNameField: class_342

    // Realm-map pan/zoom state.
    private var mapPanX = 0.0f
    private var mapPanY = 0.0f
    private var mapZoom = 0.0f
    private var mapRawBounds: MapRawBounds? = null
    // Skyview focus animation state keyed by Ilzpaak sign index.
    private var focusedIlzpaakSign: Int? = null

    private var focusedIlzpaakProgress = 0.0f
    private var focusedIlzpaakTarget = 0.0f
    private var selectedSkyNode: SkyNodeHitbox? = null

    private fun updateDivinationPanelAnimation() {
        val target = if (displayMode == DisplayMode.ILZPAAK_SKYVIEW && showDivinationPanel) 1.0f else 0.0f
        // Opening moves 0.10 per update (10 updates to full), closing 0.12 (9 updates).
        val speed = if (target > divinationPanelProgress) 0.10f else 0.12f
        divinationPanelProgress = when {
            divinationPanelProgress < target -> kotlin.math.min(target, divinationPanelProgress + speed)
            divinationPanelProgress > target -> kotlin.math.max(target, divinationPanelProgress - speed)
            else -> divinationPanelProgress
        }
        // Snaps to exactly zero once closed and passes false to the name field; the isInitialized
        // check is needed because the field is lateinit.
        if (divinationPanelProgress <= 0.001f && target <= 0.0f) {
            divinationPanelProgress = 0.0f
            if (::divinationNameField.isInitialized) {
                divinationNameField.method_25365(false)
            }
        }
    }

    private fun updateIlzpaakFocusAnimation() {
        val speed = if (focusedIlzpaakTarget > focusedIlzpaakProgress) 0.075f else 0.09f
        focusedIlzpaakProgress = when {
            focusedIlzpaakProgress < focusedIlzpaakTarget -> kotlin.math.min(focusedIlzpaakTarget, focusedIlzpaakProgress + speed)
            focusedIlzpaakProgress > focusedIlzpaakTarget -> kotlin.math.max(focusedIlzpaakTarget, focusedIlzpaakProgress - speed)
            else -> focusedIlzpaakProgress
        }
        // Sign and selected node are cleared only after the fade-out ends, so they can still be
        // drawn while fading.
        if (focusedIlzpaakProgress <= 0.001f && focusedIlzpaakTarget <= 0.0f) {
            focusedIlzpaakSign = null
            focusedIlzpaakProgress = 0.0f
            selectedSkyNode = null
        }
    }

    /** Linear interpolation helper. */
    private fun lerp(start: Float, end: Float, t: Float): Float {
        return start + (end - start) * t
    }

    /**
     * Returns currently relevant lore for the sign depending on selected divination sand path.
     */
    private fun hoverLoreText(sign: IlzpaakSignProfile): String {
        val source = when (divinationSand) {
            IlzpaakSandPath.YELLOW -> sign.yellowReading.ifBlank { sign.general }
            IlzpaakSandPath.BOTH -> sign.bothReading.ifBlank { sign.general }
            IlzpaakSandPath.RED -> sign.redReading.ifBlank { sign.general }
        }.ifBlank { sign.general }
        return source.replace('\n', ' ').replace(Regex("\\s+"), " ").trim()
    }

    /** Shortens long lore to a brief text of about maxChars characters. */
    private fun loreBrief(lore: String, maxChars: Int): String {
        val clean = lore.replace('\n', ' ').replace(Regex("\\s+"), " ").trim()
        if (clean.length <= maxChars) return clean

        // Prefer two full sentences when they fit.
        val sentenceBreak = Regex("(?<=[.!?])\\s+")
        val firstSentences = clean.split(sentenceBreak).take(2).joinToString(" ").trim()
        // Two sentences may overshoot maxChars by up to 24, e.g. 124 chars for a limit of 100.
        if (firstSentences.isNotBlank() && firstSentences.length <= maxChars + 24) {
            return firstSentences
        }

        // Otherwise clip at nearest word boundary.
        val clipped = clean.take(maxChars).trimEnd()
        val lastSpace = clipped.lastIndexOf(' ')
        // Cuts at a space only past half the limit; otherwise the text is cut mid-word, e.g. limit
        // 40 with the last space at 15 keeps all 40.
        val base = if (lastSpace > maxChars / 2) clipped.substring(0, lastSpace) else clipped
        return "$base..."
    }

    /**
     * Chooses one of the four screen corners for floating detail panels, preferring
     * the corner farthest from the anchor point.
     */
    private fun chooseCornerPanelRect(anchorX: Int, anchorY: Int, panelW: Int, panelH: Int): UiRect {
        val safeTop = 56
        val safeBottom = field_22790 - 40
        val leftX = 12
        val rightX = field_22789 - panelW - 12
        val topY = safeTop
        // A panel taller than the safe area stays pinned at safeTop and may run past safeBottom.
        val bottomY = (safeBottom - panelH).coerceAtLeast(safeTop)

        val candidates = listOf(
            UiRect(leftX, topY, leftX + panelW, topY + panelH),
            UiRect(rightX, topY, rightX + panelW, topY + panelH),
            UiRect(leftX, bottomY, leftX + panelW, bottomY + panelH),
            UiRect(rightX, bottomY, rightX + panelW, bottomY + panelH)
        )

        var best = candidates.first()
        var bestScore = Float.NEGATIVE_INFINITY
        val avoidRight = showDivinationPanel && divinationPanelProgress > 0.18f
        for (rect in candidates) {
            val cx = (rect.left + rect.right) / 2.0f
            val cy = (rect.top + rect.bottom) / 2.0f
            val dx = cx - anchorX
            val dy = cy - anchorY
            // Prefer corners farther from the anchor point.
            var score = dx * dx + dy * dy
            // Avoid the right side while the divination panel is open.
            if (avoidRight && rect.right > field_22789 - (field_22789 * 0.45f)) score -= 60000.0f
            if (score > bestScore) {
                bestScore = score
                best = rect
            }
        }
        return best
    }

    /** Returns true only for cursor positions inside the map drawing plot. */
    private fun pointInRealmMap(mx: Int, my: Int): Boolean {
        val plot = realmMapPlot ?: return false
        // The top 20 px of the plot do not count as map.
        return mx >= plot.left && mx <= plot.right && my >= plot.top + 20 && my <= plot.bottom
    }

    /** Clamps realm-map pan so the map cannot be dragged fully off-screen. */
    private fun clampMapPan(plotRef: PlotRect? = realmMapPlot): Boolean {
        val plot = plotRef ?: return false
        val bounds = mapRawBounds ?: return false
        val cx = plot.left + plot.width / 2.0f
        val cy = plot.top + plot.height / 2.0f
        // Bounds are scaled about the plot centre, e.g. minX 0, centre 100, zoom 2 gives -100.
        val minX = (bounds.minX - cx) * mapZoom + cx
        val maxX = (bounds.maxX - cx) * mapZoom + cx
        val minY = (bounds.minY - cy) * mapZoom + cy
        val maxY = (bounds.maxY - cy) * mapZoom + cy
        val marginX = 12.0f
        val marginY = 12.0f
        var panMinX = (plot.right - marginX) - maxX
        var panMaxX = (plot.left + marginX) - minX
        // When the scaled map is narrower than the plot minus margins, the range inverts;
        // collapsing both ends to the midpoint centres the map and keeps coerceIn from throwing on
        // min > max.
        if (panMinX > panMaxX) {
            val m = (panMinX + panMaxX) * 0.5f
            panMinX = m
            panMaxX = m
        }
        var panMinY = (plot.bottom - marginY) - maxY
        // The top limit sits 22 px below the plot top plus margin, so the map edge stays clear of
        // the strip that pointInRealmMap also excludes.
        var panMaxY = (plot.top + 22.0f + marginY) - minY
        if (panMinY > panMaxY) {
            val m = (panMinY + panMaxY) * 0.5f
            panMinY = m
            panMaxY = m
        }
        val prevX = mapPanX
        val prevY = mapPanY
        mapPanX = mapPanX.coerceIn(panMinX, panMaxX)
        mapPanY = mapPanY.coerceIn(panMinY, panMaxY)
        // True only when clamping moved the pan.
        return prevX != mapPanX || prevY != mapPanY
    }

    /** Packs alpha and RGB into a single ARGB integer. */
    private fun argb(alpha: Int, rgb: Int): Int =
        ((alpha.coerceIn(0, 255) shl 24) or (rgb and 0x00FFFFFF))

    /** Integer-safe linear color blend helper (`t` is clamped to [0, 1]). */
    private fun mixColor(a: Int, b: Int, t: Float): Int {
        val clamped = t.coerceIn(0.0f, 1.0f)
        val ar = (a shr 16) and 0xFF
        val ag = (a shr 8) and 0xFF
        val ab = a and 0xFF
        val br = (b shr 16) and 0xFF
        val bg = (b shr 8) and 0xFF
        val bb = b and 0xFF
        val rr = (ar + (br - ar) * clamped).roundToInt().coerceIn(0, 255)
        val gg = (ag + (bg - ag) * clamped).roundToInt().coerceIn(0, 255)
        val bb2 = (ab + (bb - ab) * clamped).roundToInt().coerceIn(0, 255)
        // Alpha is dropped; the result is RGB only, so pass it through argb to draw.
        return (rr shl 16) or (gg shl 8) or bb2
    }

    /** Wraps values lying within one unit outside [0, 1) back into that range. */
    private fun wrap01(v: Float): Float = if (v < 0.0f) v + 1.0f else if (v >= 1.0f) v - 1.0f else v
}

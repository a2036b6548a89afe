package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.components.wrapPlain
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import net.minecraft.class_2561

class SpiritRealmScreen(
    private val module: SpiritRealmModule
) : LegacyScreen(class_2561.method_43470("Spirit Realm")) {
    companion object {
        private const val AUTO_REFRESH_COOLDOWN_MS = 2_000L
        private const val TOP_CHROME = 56
        private const val ILZPAAK_LORE_DEFAULT_MAX_W = 304
        private const val ILZPAAK_LORE_FULL_MAX_W = 360
        private const val ILZPAAK_LORE_TOOLTIP_MAX_LINES = 4
        private const val ILZPAAK_LORE_FULL_MAX_LINES = 10
        private const val ILZPAAK_LORE_BRIEF_MAX_CHARS = 220
    }

    /**
     * The seeds are fixed per index, so the same 92 stars come back on every open. Speeds are
     * screen fractions per second: vx lies in [0.010, 0.032). Sizes alternate 1 and 2 px.
     */
    private val driftingStars = MutableList(92) { i ->
        val seed = (i + 1) * 0.137f
        val fx = unitNoise("x$seed")
        val fy = unitNoise("y$seed")
        val vx = 0.010f + 0.022f * unitNoise("vx$seed")
        val vy = 0.008f + 0.020f * unitNoise("vy$seed")
        val size = 1 + (i % 2)
        val twinkle = 0.7f + 1.8f * unitNoise("tw$seed")
        val warm = 0.10f + 0.34f * unitNoise("wm$seed")
        DriftStar(fx, fy, vx, vy, size, twinkle, warm)
    }
    private var lastSkyDriftMs = System.currentTimeMillis()

    private val ilzpaakSigns = IlzpaakSignCatalog.SIGNS

    private var openedAtMs = System.currentTimeMillis()

    private var ilzpaakLoreCachedFor: String = ""
    private var ilzpaakLoreCachedWidth: Int = 0
    private var ilzpaakLoreCachedWrapped: List<String> = emptyList()
    private var stars = mutableListOf<StarPoint>()
    private var hoveredIlzpaakSign: Int? = null
    private var focusedIlzpaakSign: Int? = null
    private var lastAutoRefreshAtMs: Long = 0L
    private var showDivinationPanel = false
    private var divinationPanelProgress = 0f

    // Tooltip/panel anchors synced to the drawn rects each frame.
    private var hoveredIlzpaakX = 0
    private var hoveredIlzpaakY = 0
    private var ilzpaakLorePanelLeft = 0
    private var ilzpaakLorePanelTop = 0
    private var ilzpaakLorePanelRight = 0
    private var ilzpaakLorePanelBottom = 0

    private fun inferIlzpaakFromPayload(payload: SpiritRealmPayload?): Int {
        if (payload == null) return -1
        val tokens = buildString {
            append(payload.currentSign.name.lowercase())
            append(' ')
            append(payload.currentSign.domain.lowercase())
            if (payload.zodiac.isNotEmpty()) {
                append(' ')
                append(payload.zodiac.joinToString(" ") { it.name.lowercase() })
            }
        }
        // Plain substring match over the joined names, in catalog order, so the first sign whose
        // name appears anywhere wins, even inside a longer word. Returns -1 for no payload or no
        // match.
        return ilzpaakSigns.indexOfFirst { sign ->
            tokens.contains(sign.orcish.lowercase()) ||
                tokens.contains(sign.elven.lowercase()) ||
                tokens.contains(sign.spirit.lowercase())
        }
    }

    private fun findHovered(mx: Int, my: Int): StarPoint? {
        var best: StarPoint? = null
        var bestDist = Int.MAX_VALUE
        for (p in stars) {
            val dx = p.x - mx
            val dy = p.y - my
            val dist = dx * dx + dy * dy
            // Squared distances avoid a square root. A star of radius 3 is hit within 8 px (64
            // squared). On equal distance the earlier star is kept.
            val maxDist = (p.radius + 5) * (p.radius + 5)
            if (dist <= maxDist && dist < bestDist) {
                bestDist = dist
                best = p
            }
        }
        return best
    }

    private fun drawStar(dc: net.minecraft.class_332, x: Int, y: Int, r: Int, color: Int) {
        dc.method_25294(x - r, y, x + r + 1, y + 1, color)
        dc.method_25294(x, y - r, x + 1, y + r + 1, color)
        dc.method_25294(x - 1, y - 1, x + 2, y + 2, color)
    }

    private fun drawLine(dc: net.minecraft.class_332, a: StarPoint, b: StarPoint, color: Int) {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val steps = max(kotlin.math.abs(dx), kotlin.math.abs(dy))
        // Same start and end point: nothing to draw.
        if (steps <= 0) return
        var i = 0
        while (i <= steps) {
            val t = i.toFloat() / steps.toFloat()
            val x = (a.x + dx * t).toInt()
            val y = (a.y + dy * t).toInt()
            dc.method_25294(x, y, x + 1, y + 1, color)
            // Every second pixel is plotted, giving a dotted line.
            i += 2
        }
    }

    private fun drawPrimitiveLine(
        dc: net.minecraft.class_332,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        color: Int,
        thickness: Int
    ) {
        val dx = x2 - x1
        val dy = y2 - y1
        // At least one step, so a zero-length line still draws its point. Each step stamps a
        // square of side 2 * thickness + 1.
        val steps = max(kotlin.math.abs(dx), kotlin.math.abs(dy)).roundToInt().coerceAtLeast(1)
        var i = 0
        while (i <= steps) {
            val t = i.toFloat() / steps.toFloat()
            val x = (x1 + dx * t).roundToInt()
            val y = (y1 + dy * t).roundToInt()
            dc.method_25294(x - thickness, y - thickness, x + thickness + 1, y + thickness + 1, color)
            i++
        }
    }

    private fun tierColor(tier: String): Int {
        return when (normalizeTier(tier)) {
            "dishonored" -> 0xFFFF6C6C.toInt()
            "lesser" -> 0xFF8EE9FF.toInt()
            "greater" -> 0xFFE6BD88.toInt()
            else -> 0xFFCAD5ED.toInt()
        }
    }

    private fun parseHexColor(raw: String?, fallback: Int): Int {
        raw ?: return fallback
        if (raw.isBlank()) return fallback
        val clean = raw.trim().removePrefix("#")
        if (clean.length != 6) return fallback
        // Only six hex digits are accepted and alpha is forced opaque: "#FF8800" gives 0xFFFF8800.
        // Non-hex text falls back through runCatching.
        return runCatching { 0xFF000000.toInt() or clean.toInt(16) }.getOrDefault(fallback)
    }

    private fun normalizeTier(input: String): String {
        val s = input.lowercase()
        // Unknown tiers are treated as "greater"; both spellings of dishonored map to one key.
        return when (s) {
            "greater" -> "greater"
            "lesser" -> "lesser"
            "dishonored", "dishonoured" -> "dishonored"
            else -> "greater"
        }
    }

    private fun maybeAutoRefresh(payload: SpiritRealmPayload?) {
        val now = System.currentTimeMillis()
        if (payload != null) return
        if (module.isRefreshing) return
        // The cooldown starts at zero, so the first call with no payload refreshes at once; later
        // attempts must be more than 2000 ms apart.
        if (now - lastAutoRefreshAtMs <= AUTO_REFRESH_COOLDOWN_MS) return
        // The timestamp is recorded before the request, so a refresh that fails still waits out
        // the cooldown.
        lastAutoRefreshAtMs = now
        module.requestRefresh(true, false)
    }

    private fun unitNoise(seed: String): Float {
        // Deterministic per seed string, so the sky layout is identical every time the screen
        // opens. Only bits 16 to 30 are kept, then folded mod 4096, giving a value in [0,
        // 4095/4096].
        val h = seed.hashCode() * 1103515245L + 12345L
        val v = ((h ushr 16) and 0x7FFF).toFloat()
        return (v % 4096f) / 4096f
    }

    private fun stepDriftingSky() {
        val now = System.currentTimeMillis()
        // The frame gap is clamped to 0..60 ms so a stall or a paused game cannot teleport stars;
        // a 500 ms gap still moves them by only 0.06 s worth. A backwards clock yields 0 and skips
        // the step.
        val dtSec = ((now - lastSkyDriftMs).coerceIn(0L, 60L)).toFloat() / 1000f
        lastSkyDriftMs = now
        if (dtSec <= 0f) return
        for (star in driftingStars) {
            star.x = wrap01(star.x + star.vx * dtSec)
            star.y = wrap01(star.y + star.vy * dtSec)
        }
    }

    private fun renderDriftingStars(
        dc: net.minecraft.class_332,
        coolRgb: Int,
        warmRgb: Int,
        alphaBase: Int,
        alphaRange: Int
    ) {
        val t = (System.currentTimeMillis() - openedAtMs).toDouble() / 700.0
        driftingStars.forEachIndexed { idx, star ->
            val x = (star.x * field_22789).toInt().coerceIn(0, field_22789 - 1)
            val y = (star.y * field_22790).toInt().coerceIn(0, field_22790 - 1)
            // Pulse spans 0.45 to 1.01; the final alpha is still clamped to 24..230 so no star
            // vanishes or goes fully opaque.
            val pulse = 0.45 + ((sin(t * star.twinkle + idx * 0.19) + 1.0) * 0.28)
            val alpha = (alphaBase + alphaRange * pulse).toInt().coerceIn(24, 230)
            val warmMix = (star.warmBias + (sin(t * 0.23 + idx) * 0.18).toFloat()).coerceIn(0f, 1f)
            val rgb = mixColor(coolRgb, warmRgb, warmMix)
            dc.method_25294(x, y, x + star.size, y + star.size, argb(alpha, rgb))
        }
    }

    private fun renderFocusedIlzpaakLore(dc: net.minecraft.class_332): Boolean {
        val idx = focusedIlzpaakSign ?: return false
        // Yields to the divination panel once it is more than 15% open; returns false whenever
        // nothing is drawn.
        if (showDivinationPanel && divinationPanelProgress > 0.15f) return false
        val sign = ilzpaakSigns.getOrNull(idx) ?: return false
        val loreBody = hoverLoreText(sign)
        if (loreBody.isBlank()) return false

        // Hold Shift to show the full lore; default is a brief description.
        val showFull = isShiftDown()
        val loreToShow = if (showFull) loreBody else loreBrief(loreBody, 260)
        startIlzpaakLoreReveal(loreToShow)
        val visibleLore = visibleIlzpaakLore()

        val maxTextW = min(if (showFull) ILZPAAK_LORE_FULL_MAX_W else 320, field_22789 - 28)
        val hint = if (showFull) "Release Shift for brief lore" else "Hold Shift for full lore"
        val hintH = 10
        val title = "${sign.orcish} | ${sign.elven}"
        val spiritLine = "Spirit: ${sign.spirit}"

        val wrapWidth = (maxTextW - 12)
        // The wrap cache is shared with the hover tooltip and keyed on both text and width, so
        // switching modes or widths rewraps.
        if (visibleLore != ilzpaakLoreCachedFor || ilzpaakLoreCachedWidth != wrapWidth) {
            ilzpaakLoreCachedWrapped = wrapPlain(field_22793, visibleLore, wrapWidth)
            ilzpaakLoreCachedFor = visibleLore
            ilzpaakLoreCachedWidth = wrapWidth
        }
        val wrapped = ilzpaakLoreCachedWrapped
        // Both modes are also capped by the available height so the panel stays on-screen.
        val maxLinesByHeight = (((field_22790 - 120).coerceAtLeast(80) - 34 - hintH) / 10).coerceAtLeast(3)
        val lineCap = minOf(if (showFull) 12 else 6, maxLinesByHeight)
        val bodyLines = wrapped.take(lineCap)
        // The hint shows when lines were dropped, when the brief form is shorter than the full
        // lore, or always in full mode.
        val clipped = wrapped.size > bodyLines.size || (!showFull && loreToShow != loreBody)
        val titleW = field_22793.method_1727(title)
        val spiritW = field_22793.method_1727(spiritLine)
        val bodyW = bodyLines.maxOfOrNull { field_22793.method_1727(it) } ?: 0
        val hintW = if (clipped || showFull) field_22793.method_1727(hint) else 0
        val panelW = (maxOf(titleW, spiritW, bodyW, hintW) + 16).coerceIn(196, maxTextW)
        val panelH = 38 + bodyLines.size * 10 + (if (clipped || showFull) hintH else 0)
        // Past 18% open the divination panel covers the right side, so the lore panel moves to the
        // left edge.
        val avoidRight = showDivinationPanel && divinationPanelProgress > 0.18f
        val left = if (avoidRight) 12 else field_22789 - panelW - 12
        val top = TOP_CHROME + 6
        // The stored bounds describe what was just drawn, for hit-testing this frame.
        ilzpaakLorePanelLeft = left
        ilzpaakLorePanelTop = top
        ilzpaakLorePanelRight = left + panelW
        ilzpaakLorePanelBottom = top + panelH

        dc.method_25294(left, top, left + panelW, top + panelH, 0xD112101E.toInt())
        dc.method_73198(left, top, panelW, panelH, 0xFF5D4A2A.toInt())
        dc.method_27535(field_22793, class_2561.method_43470(title), left + 6, top + 6, 0xFFE2C88D.toInt())
        dc.method_27535(field_22793, class_2561.method_43470(spiritLine), left + 6, top + 16, 0xFFC8B08A.toInt())
        var y = top + 26
        for (line in bodyLines) {
            dc.method_27535(field_22793, class_2561.method_43470(line), left + 6, y, 0xFFB6AFC3.toInt())
            y += 10
        }
        if (clipped || showFull) {
            dc.method_27535(field_22793, class_2561.method_43470(hint), left + 6, y, 0xFF8E85A5.toInt())
        }
        return true
    }

    private fun renderHoveredIlzpaakLore(dc: net.minecraft.class_332, mx: Int, my: Int) {
        val idx = hoveredIlzpaakSign ?: return
        if (showDivinationPanel && divinationPanelProgress > 0.15f) return
        val sign = ilzpaakSigns.getOrNull(idx) ?: return
        val loreBody = hoverLoreText(sign)
        if (loreBody.isBlank()) {
            // A blank lore clears the stored bounds so stale rectangles from an earlier sign do
            // not linger.
            ilzpaakLorePanelLeft = 0; ilzpaakLorePanelTop = 0
            ilzpaakLorePanelRight = 0; ilzpaakLorePanelBottom = 0
            return
        }

        // Hold Shift to reveal the full lore; default is a brief summary.
        val showFull = isShiftDown()
        val loreToShow = if (showFull) loreBody else loreBrief(loreBody, ILZPAAK_LORE_BRIEF_MAX_CHARS)
        startIlzpaakLoreReveal(loreToShow)
        val visibleLore = visibleIlzpaakLore()

        val maxTextW = min(if (showFull) ILZPAAK_LORE_FULL_MAX_W else ILZPAAK_LORE_DEFAULT_MAX_W, field_22789 - 28)
        val hint = if (showFull) "Release Shift for brief lore" else "Hold Shift for full lore"
        val hintH = 10
        val safeTop = TOP_CHROME
        // At height 240: safeBottom 188, 132 px available, (132 - 40) / 10 = 9 lines, so full mode
        // keeps 9 and tooltip mode 4.
        val safeBottom = (field_22790 - 52).coerceAtLeast(safeTop + 40)
        val availableH = (safeBottom - safeTop).coerceAtLeast(40)
        val maxLinesByHeight = ((availableH - 30 - hintH) / 10).coerceAtLeast(2)
        val lineCap = minOf(if (showFull) ILZPAAK_LORE_FULL_MAX_LINES else ILZPAAK_LORE_TOOLTIP_MAX_LINES, maxLinesByHeight)
        val title = "${sign.orcish} | ${sign.elven}"
        val wrapWidth = (maxTextW - 12)
        if (visibleLore != ilzpaakLoreCachedFor || ilzpaakLoreCachedWidth != wrapWidth) {
            ilzpaakLoreCachedWrapped = wrapPlain(field_22793, visibleLore, wrapWidth)
            ilzpaakLoreCachedFor = visibleLore
            ilzpaakLoreCachedWidth = wrapWidth
        }
        val wrapped = ilzpaakLoreCachedWrapped
        val bodyLines = wrapped.take(lineCap)
        val clipped = wrapped.size > bodyLines.size || (!showFull && loreToShow != loreBody)
        val titleW = field_22793.method_1727(title)
        val bodyW = bodyLines.maxOfOrNull { field_22793.method_1727(it) } ?: 0
        val hintW = if (clipped || showFull) field_22793.method_1727(hint) else 0
        val panelW = (maxOf(titleW, bodyW, hintW) + 16).coerceIn(180, maxTextW)
        val panelH = 28 + bodyLines.size * 10 + (if (clipped || showFull) hintH else 0)
        // Zero means no sign anchor was recorded, so the mouse position is used instead.
        val anchorX = if (hoveredIlzpaakX != 0) hoveredIlzpaakX else mx
        val anchorY = if (hoveredIlzpaakY != 0) hoveredIlzpaakY else my
        val rect = chooseCornerPanelRect(anchorX, anchorY, panelW, panelH)
        val left = rect.left
        // The corner rectangle is pulled back vertically between the top chrome and the bottom
        // margin.
        val top = rect.top.coerceIn(safeTop, safeBottom - panelH)
        ilzpaakLorePanelLeft = left
        ilzpaakLorePanelTop = top
        ilzpaakLorePanelRight = left + panelW
        ilzpaakLorePanelBottom = top + panelH

        dc.method_25294(left, top, left + panelW, top + panelH, 0xCC12101E.toInt())
        dc.method_73198(left, top, panelW, panelH, 0xFF5D4A2A.toInt())
        dc.method_27535(field_22793, class_2561.method_43470(title), left + 6, top + 6, 0xFFE2C88D.toInt())
        var y = top + 16
        for (line in bodyLines) {
            dc.method_27535(field_22793, class_2561.method_43470(line), left + 6, y, 0xFFB6AFC3.toInt())
            y += 10
        }
        if (clipped || showFull) {
            dc.method_27535(field_22793, class_2561.method_43470(hint), left + 6, y, 0xFF8E85A5.toInt())
        }
    }
}

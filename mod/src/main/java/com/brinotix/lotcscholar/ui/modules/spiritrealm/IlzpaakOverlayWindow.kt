/*
 * Draws a small overlay window that shows the Ilzpaak signs as rotating constellations on an
 * ellipse, with a header, a row of buttons and a bottom panel. The panel shows sign lore, a
 * star-spirit detail or a divination reading. Each render reads the module's payload snapshot, may
 * request a refresh and may re-sync the highlighted sign from that payload, then draws the
 * backdrop, cluster, controls and panel in that order. Drawing also rebuilds the hitboxes and
 * hover state that the click, scroll and key handlers read next. Selection lives in shared mutable
 * fields (highlighted, focusedSignIdx, selectedNode, followPayload). Month changes, sign clicks
 * and focusing turn followPayload off so the payload stops overriding the user's choice.
 */
package com.brinotix.lotcscholar.ui.modules.spiritrealm

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.spiritrealm.IlzpaakSandPath
import com.brinotix.lotcscholar.modules.spiritrealm.IlzpaakSignProfile
import com.brinotix.lotcscholar.modules.spiritrealm.SpiritRealmLoreRepository
import com.brinotix.lotcscholar.modules.spiritrealm.SpiritRealmModule
import com.brinotix.lotcscholar.services.SpiritRealmConstellation
import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.services.SpiritRealmStar
import com.brinotix.lotcscholar.ui.components.wrapPlain
import com.brinotix.lotcscholar.ui.overlay.WindowDescriptor
import com.brinotix.lotcscholar.ui.overlay.WindowId
import com.brinotix.lotcscholar.ui.overlay.WindowState

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_3675

import org.lwjgl.glfw.GLFW

/**
 * Compact in-world Ilzpaak cluster for fast glance + single-zodiac inspection.
 *
 * Browse all zodiac nodes, click one to focus/lock this window on that sign.
 * Lore is backed by [SpiritRealmLoreRepository].
 */
class IlzpaakOverlayWindow(
    private val ctx: ClientContext,
    private val module: SpiritRealmModule
) {
    /**
     * Loaded once at construction; indices into this list are kept in range by clamping or by
     * modulo.
     */
    private val signs: List<IlzpaakSignProfile> = SpiritRealmLoreRepository.ilzpaakSigns()
    private val spiritConstellations: List<SpiritRealmConstellation> = SpiritRealmLoreRepository.constellations()
    /**
     * The placeholder keeps this list non-empty, which keeps the modulo cursors in
     * buildSkySpiritAssignments from dividing by zero.
     */
    private val ancestralPool: List<SpiritRealmStar> = SpiritRealmLoreRepository.ancestralStars().ifEmpty {
        listOf(
            SpiritRealmStar(
                name = "Unknown Ancestral",
                domain = "",
                tier = "lesser",
                description = "No ancestral lore available."
            )
        )
    }
    /**
     * Property initializers run in declaration order, so this must stay below signs,
     * spiritConstellations and ancestralPool, which the builder reads. It holds one list per sign,
     * each as long as that sign's node list and at least one long.
     */
    private val skySpiritAssignments: List<List<SpiritRealmStar>> = buildSkySpiritAssignments()
    /**
     * 110 fixed backdrop stars, each with x and y fractions in [0, 1) and a twinkle weight in
     * [0.5, 1.5), seeded by index so the layout is identical every time the window is built.
     */
    private val skyBackdrop: List<Triple<Float, Float, Float>> = List(110) { idx ->
        Triple(
            unitNoise("ilz_overlay_x_$idx"),
            unitNoise("ilz_overlay_y_$idx"),
            0.5f + unitNoise("ilz_overlay_t_$idx")
        )
    }
    /**
     * Time base for both the backdrop drift and the cluster rotation.
     */
    private var openedAtMs = System.currentTimeMillis()
    /**
     * Time of the last automatic refresh request; starting at 0 lets the first missing payload
     * trigger one at once.
     */
    private var lastAutoRefreshAtMs = 0L

    /**
     * Index of the sign shown when nothing is focused or hovered, starting at the current month;
     * with no signs the range collapses to 0..0, so this starts at 0.
     */
    private var highlighted = SpiritRealmLoreRepository.currentTimeConversion().monthIdx.coerceIn(0, signs.lastIndex.coerceAtLeast(0))
    private var divinationMonthIdx = highlighted
    /**
     * Day used by the divination reading; the arrow keys keep later changes within 1..24.
     */
    private var divinationDay = SpiritRealmLoreRepository.currentTimeConversion().dayOfMonth
    private var divinationSand = SpiritRealmLoreRepository.guessSandPath(SpiritRealmLoreRepository.currentTimeConversion())
    private var showDivination = false
    /**
     * While true, each frame may overwrite the highlighted sign with the one inferred from the
     * payload and clear focus and node selection.
     */
    private var followPayload = true
    /**
     * Button hitboxes are rebuilt each frame by renderControls and stay null until the first
     * render, so clicks before then match no button.
     */
    private var prevButton: Hitbox? = null
    private var nextButton: Hitbox? = null
    private var sandButton: Hitbox? = null
    private var toggleDivButton: Hitbox? = null
    private var mapButton: Hitbox? = null
    /**
     * Sign and node hitboxes from the last rendered frame; only the focused sign contributes node
     * hitboxes.
     */
    private var signHitboxes: List<SignHitbox> = emptyList()
    private var nodeHitboxes: List<NodeHitbox> = emptyList()
    private var hoveredSignIdx: Int? = null
    /**
     * The locked sign: only its nodes are interactive, and every other sign is drawn dimmed while
     * it is set.
     */
    private var focusedSignIdx: Int? = null
    private var selectedNode: SelectedNode? = null
    private var hoveredNode: SelectedNode? = null
    /**
     * Bounds of the bottom panel, used both for click-to-finish-reveal and for lore scrolling.
     */
    private var lorePanelRect: Hitbox? = null
    private var loreScroll = 0
    private var loreMaxScroll = 0
    /**
     * Identifies what the current scroll offset belongs to; when renderBottomPanel computes a
     * different key, the lore scroll goes back to the top.
     */
    private var loreScrollKey = ""
    private var revealedText = ""
    /**
     * Start time of the typewriter reveal; 0 means the whole text is shown at once.
     */
    private var revealStartedAt = 0L
    /**
     * Wrapped-line cache for the lore panel, reused while both the visible text and the wrap width
     * are unchanged; the -1 and empty starting values force the first wrap.
     */
    private var cachedWrapWidth = -1
    private var cachedWrappedFor = ""
    private var cachedWrapped: List<String> = emptyList()

    // Starts a typewriter reveal of new text; with reduced motion the text is shown at once.
    private fun startReveal(fullText: String) {
        // Passing the same text leaves a running animation untouched, which is what lets
        // renderBottomPanel call this every frame without restarting it.
        if (fullText == revealedText) return
        revealedText = fullText
        revealStartedAt = if (ctx.config.current.ui.reducedMotion) 0L else System.currentTimeMillis()
        // Clearing the cached key forces the next frame to rewrap the new text.
        cachedWrappedFor = ""
    }

    /**
     * Reveals 60 characters per second since revealStartedAt; for example, 500 ms after the start
     * the first 30 characters are visible.
     */
    private fun visibleRevealText(): String {
        if (revealStartedAt == 0L) return revealedText
        val charsPerSecond = 60L
        val elapsed = System.currentTimeMillis() - revealStartedAt
        val visible = (elapsed * charsPerSecond / 1000L).toInt().coerceAtMost(revealedText.length)
        return if (visible >= revealedText.length) revealedText else revealedText.substring(0, visible)
    }

    /**
     * True only while an animation is running and has not yet reached the end of the text.
     */
    private fun isRevealActive(): Boolean =
        revealStartedAt != 0L && visibleRevealText().length < revealedText.length

    /**
     * Moves the start 99,999 ms into the past, which at 60 characters per second reveals up to
     * 5,999 characters at once; when no animation is running it does nothing.
     */
    private fun completeRevealNow() {
        if (revealStartedAt != 0L) {
            revealStartedAt = System.currentTimeMillis() - 99_999L
        }
    }

    /**
     * Registers the window with the overlay system under WINDOW_ID with a 290 by 232 default size,
     * routing render and input callbacks to this instance.
     */
    fun createDescriptor(): WindowDescriptor = WindowDescriptor(
        id = WINDOW_ID,
        title = "Ilzpaak",
        defaultWidth = 290,
        defaultHeight = 232,
        iconChar = "✦",
        onRender = { dc, tr, ws, mx, my, delta -> render(dc, tr, ws, mx, my, delta) },
        onMouseClick = { ws, mx, my, button -> onMouseClick(ws, mx, my, button) },
        onMouseScroll = { ws, mx, my, dx, dy -> onMouseScroll(ws, mx, my, dx, dy) },
        onKeyPress = { ws, keyCode, scanCode, modifiers -> onKeyPress(ws, keyCode, scanCode, modifiers) }
    )

    private fun render(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int, delta: Float) {
        // Payload handling runs before any drawing so that a sign inferred from the payload is
        // already in place for this frame.
        val payload = module.snapshot()
        maybeAutoRefresh(payload)
        syncMonthFromPayload(payload)

        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        renderBackdrop(dc, cx, cy, cw, ch)
        // Signs never change after construction, so with an empty list no buttons or hitboxes are
        // ever built and only the backdrop and this notice appear.
        if (signs.isEmpty()) {
            dc.method_25303(tr, "No Ilzpaak signs loaded.", cx + 6, cy + 8, 0xFFC7B28A.toInt())
            return
        }

        // The cluster must run before the header and the panel because it updates hoveredSignIdx,
        // hoveredNode and highlighted for this frame.
        renderConstellationCluster(dc, ws, mx, my)

        // Priority is focused sign, then hovered sign, then highlighted; for example, with sign 3
        // focused and the mouse over sign 5, the header still shows sign 3.
        val displayIdx = (focusedSignIdx ?: hoveredSignIdx ?: highlighted).coerceIn(0, signs.lastIndex)
        val active = signs[displayIdx]

        dc.method_25303(tr, "Ilzpaak Sky", cx + 4, cy + 3, 0xFFEBD08A.toInt())
        // Header lines are trimmed to the content width minus an 8-pixel margin.
        dc.method_25303(
            tr,
            tr.method_27523("${active.orcish} | ${active.elven} | ${active.constellationShape}", cw - 8),
            cx + 4,
            cy + 13,
            0xFFC9B07A.toInt()
        )
        dc.method_25303(
            tr,
            tr.method_27523("Spirit: ${active.spirit}", cw - 8),
            cx + 4,
            cy + 23,
            0xFFB99D65.toInt()
        )

        // Controls draw before the panel; both read state the cluster has just updated.
        renderControls(dc, tr, ws, mx, my)
        renderBottomPanel(dc, tr, ws, active)
    }

    /**
     * Fills the content area with a vertical gradient painted in 2-pixel bands, adds two
     * translucent tint bands, then plots the drifting, twinkling backdrop stars.
     */
    private fun renderBackdrop(dc: class_332, x: Int, y: Int, w: Int, h: Int) {
        val dusk = intArrayOf(0x12050B, 0x321022, 0x19070F)
        for (row in 0 until h step 2) {
            // t runs from 0 at the top row to 1 at the bottom; the lower bound of 1 avoids
            // division by zero for a 1-pixel-tall area.
            val t = row.toFloat() / (h - 1).coerceAtLeast(1)
            // dawnT climbs linearly to 1 at 56% of the height and falls back to 0 at the bottom;
            // for example, t = 0.28 gives 0.5, and t = 0.78 gives (0.78 - 0.56) / 0.44 = 0.5, so 1
            // - 0.5 = 0.5.
            val dawnT = (if (t < 0.56f) t / 0.56f else (1f - ((t - 0.56f) / 0.44f)).coerceAtLeast(0f))
            val horizontalGlow = ((kotlin.math.sin(t * Math.PI * 1.8 - 0.5) + 1.0) * 0.5).toFloat() * 0.3f
            val mix = (dawnT * 0.7f + horizontalGlow).coerceIn(0f, 1f)
            val first = mixColor(dusk[0], dusk[1], mix)
            // The second blend grows with t squared and reaches 58% toward the third colour at the
            // bottom row.
            val color = mixColor(first, dusk[2], (t * t * 0.58f).coerceIn(0f, 1f))
            // min keeps the last band from spilling below the content area when the height is odd.
            dc.method_25294(x, y + row, x + w, min(y + h, y + row + 2), argb(0xFF, color))
        }
        dc.method_25294(x, y, x + w, y + h, argb(0x3A, 0x4A1220))
        dc.method_25294(x, y + (h * 0.22f).toInt(), x + w, y + (h * 0.84f).toInt(), argb(0x34, 0x5D2430))

        // Animation clock in units of 1.3 seconds since the window object was created.
        val t = (System.currentTimeMillis() - openedAtMs) / 1300.0
        for ((idx, star) in skyBackdrop.withIndex()) {
            // Each star wobbles by up to about 2.8 pixels horizontally and 2.2 pixels vertically
            // around its seeded spot, and is clamped inside the area.
            val px = (x + star.first * w + cos(t * 0.06 + idx) * 2.8f).toInt().coerceIn(x, x + w - 1)
            val py = (y + star.second * h + sin(t * 0.08 + idx) * 2.2f).toInt().coerceIn(y, y + h - 1)
            // pulse spans 0.5 to 0.5 + 0.48 times the twinkle weight, so alpha stays between about
            // 75 and 183 before the clamp.
            val pulse = 0.50 + (kotlin.math.sin(t + idx * 0.21) + 1.0) * 0.24 * star.third
            val alpha = (0x96 * pulse).toInt().coerceIn(42, 200)
            // Warmth is recomputed from the star's own seed every frame, so each star keeps a
            // fixed tint.
            val warm = unitNoise("ilz_overlay_w_$idx")
            val color = mixColor(0xE8B9C0, 0xFFD8AE, warm)
            dc.method_25294(px, py, px + 1, py + 1, argb(alpha, color))
        }
    }

    /**
     * Lays the signs out on an ellipse, draws each sign's edges and nodes, and rebuilds
     * signHitboxes, nodeHitboxes and the hover state. When a node is hovered, the highlighted sign
     * and the divination sign follow it.
     */
    private fun renderConstellationCluster(
        dc: class_332,
        ws: WindowState,
        mx: Int,
        my: Int
    ) {
        val cx = ws.contentX
        val cy = ws.contentY
        val cw = ws.contentW
        val ch = ws.contentH
        val centerX = cx + cw / 2f
        // The ellipse centre sits at 42% of the content height, with radii of 30% of the width and
        // 14% of the height.
        val centerY = cy + ch * 0.42f
        val orbitX = cw * 0.30f
        val orbitY = ch * 0.14f
        // The whole cluster makes one full turn every 72 seconds.
        val rotation = ((System.currentTimeMillis() - openedAtMs) / 72_000.0) * (Math.PI * 2.0)
        // Node coordinates live in a 0..100 box, and this maps 100 units to 29% of the smaller
        // content side, never below 0.34. For a 200 by 180 area the scale is 0.522, so a sign
        // spans about 52 pixels.
        val signScale = (min(cw, ch) * 0.29f / 100f).coerceAtLeast(0.34f)

        val signHits = mutableListOf<SignHitbox>()
        val nodeHits = mutableListOf<NodeHitbox>()
        val focusedSign = focusedSignIdx

        // Hover is recomputed from scratch each frame; the best-distance trackers keep only the
        // closest sign and the closest node under the cursor.
        hoveredSignIdx = null
        hoveredNode = null
        var bestSignHoverDist = Float.MAX_VALUE
        var bestNodeHoverDist = Float.MAX_VALUE
        for ((idx, sign) in signs.withIndex()) {
            // Signs are spaced evenly around the ellipse; the -π/2 term places sign 0 at the top
            // when the rotation is zero.
            val orbitAngle = rotation + (2.0 * Math.PI * idx / signs.size) - (Math.PI / 2.0)
            val signCx = centerX + cos(orbitAngle).toFloat() * orbitX
            val signCy = centerY + sin(orbitAngle).toFloat() * orbitY
            // Hit radius is 40 scaled units with a minimum of 16 pixels; with a scale of 0.522 it
            // rounds to 21.
            val hitR = max(16, (signScale * 40f).roundToInt())
            val dx = signCx - mx
            val dy = signCy - my
            val distSq = dx * dx + dy * dy
            // Inclusive radius test; a closer sign later in the loop replaces an earlier match.
            if (distSq <= hitR * hitR && distSq < bestSignHoverDist) {
                bestSignHoverDist = distSq
                hoveredSignIdx = idx
            }
            signHits += SignHitbox(signCx.roundToInt(), signCy.roundToInt(), hitR, idx)

            val signSelected = (idx == highlighted)
            val signHovered = (hoveredSignIdx == idx)
            // Only the focused sign's nodes can be hovered or clicked; while some other sign is
            // focused, this one is dimmed.
            val nodeInteractionEnabled = (focusedSign == idx)
            val signDimmed = (focusedSign != null && focusedSign != idx)
            val assignedStars = skySpiritAssignments.getOrElse(idx) { emptyList() }

            // Dimmed signs get faint edges; highlighted, hovered or focused signs get the
            // brightest ones.
            val lineAlpha = when {
                signDimmed -> 0x46
                signSelected || signHovered || nodeInteractionEnabled -> 0xE1
                else -> 0xA2
            }
            val lineColor = argb(
                lineAlpha,
                if (signSelected || signHovered || nodeInteractionEnabled) 0xD7A67A else 0x8C5E45
            )
            // Edges refer to nodes by index, and an edge whose index falls outside the node list
            // is skipped.
            for (edge in sign.constellationEdges) {
                val a = sign.constellationNodes.getOrNull(edge.a) ?: continue
                val b = sign.constellationNodes.getOrNull(edge.b) ?: continue
                // Node points are shifted so the box centre (50, 50) becomes the origin, then
                // rotated by the orbit angle plus 0.27 radians per sign index, then scaled and
                // placed at the sign centre.
                val ap = rotatePoint(a.x - 50f, a.y - 50f, rotation + idx * 0.27)
                val bp = rotatePoint(b.x - 50f, b.y - 50f, rotation + idx * 0.27)
                val ax = signCx + ap.first * signScale
                val ay = signCy + ap.second * signScale
                val bx = signCx + bp.first * signScale
                val by = signCy + bp.second * signScale
                drawPrimitiveLine(
                    dc,
                    ax, ay, bx, by,
                    color = lineColor,
                    thickness = if (signSelected || signHovered || nodeInteractionEnabled) 1 else 0
                )
            }

            for ((i, node) in sign.constellationNodes.withIndex()) {
                val np = rotatePoint(node.x - 50f, node.y - 50f, rotation + idx * 0.27)
                val nx = (signCx + np.first * signScale).roundToInt()
                val ny = (signCy + np.second * signScale).roundToInt()
                // Node i shows the i-th star assigned to this sign; a node without a star is still
                // drawn but is not interactive.
                val assignedStar = assignedStars.getOrNull(i)
                val nodeDx = nx - mx
                val nodeDy = ny - my
                val nodeDistSq = (nodeDx * nodeDx + nodeDy * nodeDy).toFloat()
                // Hover uses a 14-pixel radius, while the click hitbox below uses sz + 8 with a
                // minimum of 8, so for a size-1 node clicks reach 9 pixels.
                val hoverRadiusSq = 14f * 14f
                val nodeHovering = nodeInteractionEnabled && assignedStar != null && nodeDistSq <= hoverRadiusSq
                if (assignedStar != null && nodeHovering && nodeDistSq < bestNodeHoverDist) {
                    bestNodeHoverDist = nodeDistSq
                    hoveredNode = SelectedNode(idx, i, assignedStar)
                }

                val nodeSelected = selectedNode?.signIndex == idx && selectedNode?.nodeIndex == i
                val nodeActive = nodeInteractionEnabled && (nodeSelected || nodeHovering)
                // Active nodes get half-size 3; within the focused sign the first and last nodes
                // are drawn at 2 and the rest at 1.
                val sz = when {
                    nodeActive -> 3
                    nodeInteractionEnabled -> if (i == 0 || i == sign.constellationNodes.lastIndex) 2 else 1
                    else -> 1
                }
                val glowColor = when {
                    signDimmed -> argb(0x40, 0x7A5C3A)
                    nodeActive -> argb(0xD2, 0xF0C97E)
                    nodeInteractionEnabled -> argb(0xA2, 0xC99B5D)
                    else -> argb(0x6C, 0x9E7246)
                }
                val coreColor = when {
                    signDimmed -> argb(0x7A, 0xE9CFAE)
                    nodeActive -> argb(0xFF, 0xFFF6DA)
                    else -> argb(0xE8, 0xFFEACE)
                }
                // The glow square is one pixel larger on each side and is drawn first, with the
                // core painted on top.
                dc.method_25294(nx - sz - 1, ny - sz - 1, nx + sz + 2, ny + sz + 2, glowColor)
                dc.method_25294(nx - sz, ny - sz, nx + sz + 1, ny + sz + 1, coreColor)
                if (nodeInteractionEnabled && assignedStar != null) {
                    nodeHits += NodeHitbox(nx, ny, max(8, sz + 8), idx, i, assignedStar)
                }
            }
        }
        // Both lists are swapped in after the loop, so click handlers always see a complete set
        // from the last finished frame.
        signHitboxes = signHits
        nodeHitboxes = nodeHits
        // Hovering a star (possible only in the focused sign) also moves the highlighted sign and
        // the divination sign to that sign.
        hoveredNode?.let { hovered ->
            highlighted = hovered.signIndex
            divinationMonthIdx = hovered.signIndex
        }
    }

    /**
     * Lays out five buttons left to right at 58% of the content height, each 14 pixels tall with a
     * 4-pixel gap. drawBtn advances the shared x and returns the hitbox that onMouseClick tests.
     */
    private fun renderControls(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int) {
        val y = ws.contentY + (ws.contentH * 0.58f).roundToInt()
        var x = ws.contentX + 6

        fun drawBtn(label: String, w: Int): Hitbox {
            // Half-open test, matching Hitbox.contains, so hover and click agree at the edges.
            val hover = mx in x until (x + w) && my in y until (y + 14)
            dc.method_25294(x, y, x + w, y + 14, if (hover) 0x55344763 else 0x3321304C)
            dc.method_73198(x, y, w, 14, if (hover) 0xFF8AB6F1.toInt() else 0xFF4A5F86.toInt())
            dc.method_27534(tr, class_2561.method_43470(label), x + w / 2, y + 3, 0xFFD5E6FF.toInt())
            val box = Hitbox(x, y, w, 14)
            x += w + 4
            return box
        }

        prevButton = drawBtn("<", 16)
        nextButton = drawBtn(">", 16)
        // The sand button fits its label plus 8 pixels but is never narrower than 56.
        sandButton = drawBtn("Sand: ${sandShort()}", max(56, tr.method_1727("Sand: ${sandShort()}") + 8))
        // The label names the mode that the button switches to.
        toggleDivButton = drawBtn(if (showDivination) "Lore" else "Div", 36)
        mapButton = drawBtn("Map", 30)
    }

    /**
     * The panel runs from 66% of the content height to 4 pixels above the bottom. It shows the
     * divination reading, the chosen star spirit or the sign lore, in that priority.
     */
    private fun renderBottomPanel(dc: class_332, tr: class_327, ws: WindowState, active: IlzpaakSignProfile) {
        val left = ws.contentX + 4
        val right = ws.contentX + ws.contentW - 4
        val top = ws.contentY + (ws.contentH * 0.66f).roundToInt()
        val bottom = ws.contentY + ws.contentH - 4
        dc.method_25294(left, top, right, bottom, 0xC0130E1C.toInt())
        dc.method_73198(left, top, right - left, bottom - top, 0xFF5D4A2A.toInt())

        lorePanelRect = Hitbox(left, top, right - left, bottom - top)
        var y = top + 5

        // Each line is 10 pixels tall; lines that would start less than 10 pixels above the panel
        // bottom are silently dropped.
        fun drawLine(text: String, color: Int) {
            if (y > bottom - 10) return
            dc.method_25303(tr, tr.method_27523(text, right - left - 8), left + 4, y, color)
            y += 10
        }

        if (showDivination) {
            // The reading uses the current year in the "SA" calendar with the month, day and sand
            // path chosen in this window, and it is recomputed every frame.
            val conv = SpiritRealmLoreRepository.currentTimeConversion()
            val result = SpiritRealmLoreRepository.divine(
                name = "Unknown Kub",
                calendarSystem = "SA",
                yearInput = conv.saYear,
                monthIdx = divinationMonthIdx,
                dayInput = divinationDay,
                sand = divinationSand
            )
            drawLine("Divination | ${result.sign.orcish} | Day $divinationDay", 0xFFE7CB90.toInt())
            drawLine("Path: ${divinationSand.label()}", 0xFFD7C59A.toInt())
            // The wrapped reading is cut to the lines that still fit, so this view never scrolls.
            val linesLeft = ((bottom - y - 2) / 10).coerceAtLeast(0)
            for (line in tr.wrapPlain(result.reading, right - left - 8).take(linesLeft)) {
                drawLine(line, 0xFFAFA4BB.toInt())
            }
            // The divination and node views do not scroll; setting a distinct key here makes the
            // lore scroll restart at the top when lore is shown again.
            loreMaxScroll = 0
            loreScroll = 0
            loreScrollKey = "div"
            return
        }

        // A hovered star takes precedence over the clicked one.
        val nodeSelection = hoveredNode ?: selectedNode
        if (nodeSelection != null) {
            drawLine("Star Spirit: ${nodeSelection.star.name} [${normalizeTier(nodeSelection.star.tier)}]", tierColor(nodeSelection.star.tier))
            drawLine(nodeSelection.star.domain.ifBlank { "No role listed" }, 0xFFCDBA91.toInt())
            if (y <= bottom - 10) {
                drawLine("Spirit details only (plane lore hidden in overlay).", 0xFF8E85A5.toInt())
            }
            loreMaxScroll = 0
            loreScroll = 0
            loreScrollKey = "node:${nodeSelection.signIndex}:${nodeSelection.nodeIndex}"
            return
        }

        drawLine("${active.constellationShape} | ${active.spiritDomain}", 0xFFD7C59A.toInt())
        drawLine("Spirit: ${active.spirit}", 0xFFCDBA91.toInt())

        // Shift is read every frame, so releasing it switches back to the short text, and
        // startReveal restarts the animation with that text.
        val showFull = isShiftDown()
        val lore = overlayLoreText(signLoreText(active), showFull)
        startReveal(lore)
        val wrapWidth = right - left - 8
        val visibleLore = visibleRevealText()
        // During the reveal the visible text grows every frame, so rewrapping happens each frame
        // until the reveal completes; after that the cache is reused.
        if (cachedWrappedFor != visibleLore || cachedWrapWidth != wrapWidth) {
            cachedWrapped = tr.wrapPlain(visibleLore, wrapWidth)
            cachedWrappedFor = visibleLore
            cachedWrapWidth = wrapWidth
        }
        val wrapped = cachedWrapped
        // Reserves 12 pixels below the lore for the hint line.
        val linesLeft = ((bottom - y - 12) / 10).coerceAtLeast(0)

        // Changing the sign, the sand path or the Shift state changes the key and sends the scroll
        // back to the top.
        val key = "${active.orcish}|${divinationSand.name}:$showFull"
        if (loreScrollKey != key) {
            loreScrollKey = key
            loreScroll = 0
        }
        // For example, 14 wrapped lines with room for 5 give a maximum scroll of 9; the clamp
        // keeps an old offset valid after the text shrinks.
        loreMaxScroll = (wrapped.size - linesLeft).coerceAtLeast(0)
        loreScroll = loreScroll.coerceIn(0, loreMaxScroll)
        for (line in wrapped.drop(loreScroll).take(linesLeft)) {
            drawLine(line, 0xFFAFA4BB.toInt())
        }
        // Hint lines appear only if space remains after the lore lines.
        if (!showFull && y <= bottom - 10) {
            drawLine("Hold Shift for full lore. Click sign, then stars for spirits.", 0xFF8E85A5.toInt())
        } else if (showFull && loreMaxScroll > 0 && y <= bottom - 10) {
            drawLine("Shift lore scroll: mouse wheel", 0xFF8E85A5.toInt())
        }
    }

    /**
     * Handles clicks in priority order: finishing a reveal, right-click unfocus, the five buttons,
     * star nodes, then signs. It returns false when nothing matched.
     */
    private fun onMouseClick(
        ws: WindowState,
        mx: Int,
        my: Int,
        button: Int
    ): Boolean {
        // A left click on the panel while text is still typing only completes the reveal, and the
        // click is consumed.
        if (button == 0 && isRevealActive()) {
            if (lorePanelRect?.contains(mx, my) == true) {
                completeRevealNow()
                return true
            }
        }
        // Right click clears the focus only when a sign is focused; otherwise it falls through to
        // the other checks.
        if (button == 1 && focusedSignIdx != null) {
            focusedSignIdx = null
            selectedNode = null
            hoveredNode = null
            loreScroll = 0
            return true
        }
        // Buttons are tested against the hitboxes drawn in the last frame.
        if (prevButton?.contains(mx, my) == true) { cycleMonth(-1); return true }
        if (nextButton?.contains(mx, my) == true) { cycleMonth(1); return true }
        if (sandButton?.contains(mx, my) == true) { cycleSand(); return true }
        if (toggleDivButton?.contains(mx, my) == true) { showDivination = !showDivination; return true }
        // The Map button and the K and M keys make the same openScreen(null) call.
        if (mapButton?.contains(mx, my) == true) { module.openScreen(null); return true }
        // Nodes are tested before signs because node hitboxes lie inside the focused sign's
        // circle.
        nodeHitboxes.firstOrNull { it.contains(mx, my) }?.let { hit ->
            highlighted = hit.signIndex
            divinationMonthIdx = hit.signIndex
            selectedNode = SelectedNode(hit.signIndex, hit.nodeIndex, hit.star)
            loreScroll = 0
            return true
        }
        signHitboxes.firstOrNull { it.contains(mx, my) }?.let { hit ->
            highlighted = hit.index
            divinationMonthIdx = hit.index
            focusedSignIdx = hit.index
            selectedNode = null
            // Clicking a sign stops following the payload; otherwise the next frame's sync would
            // clear the new focus again.
            followPayload = false
            loreScroll = 0
            return true
        }
        return false
    }

    /**
     * Inside the lore panel outside divination mode, the wheel scrolls the lore one line per
     * event, and the event is consumed even when nothing can scroll. Elsewhere the wheel cycles
     * signs.
     */
    private fun onMouseScroll(
        ws: WindowState,
        mx: Int,
        my: Int,
        dx: Double,
        dy: Double
    ): Boolean {
        if (!showDivination && lorePanelRect?.contains(mx, my) == true) {
            if (loreMaxScroll > 0 && dy != 0.0) {
                // Wheel down (negative dy) moves forward through the lines.
                val step = if (dy < 0.0) 1 else -1
                loreScroll = (loreScroll + step).coerceIn(0, loreMaxScroll)
            }
            return true
        }
        // Wheel up goes to the next sign and wheel down to the previous one; a zero dy is reported
        // as unhandled.
        if (dy > 0) cycleMonth(1) else if (dy < 0) cycleMonth(-1)
        return dy != 0.0
    }

    private fun onKeyPress(
        ws: WindowState,
        keyCode: Int,
        scanCode: Int,
        modifiers: Int
    ): Boolean {
        when (keyCode) {
            // Left and right arrows do the same as the previous and next buttons.
            GLFW.GLFW_KEY_RIGHT -> { cycleMonth(1); return true }
            GLFW.GLFW_KEY_LEFT -> { cycleMonth(-1); return true }
            GLFW.GLFW_KEY_DOWN -> { divinationDay = (divinationDay - 1).coerceAtLeast(1); return true }
            // Down and up change the divination day, which stays within 1..24.
            GLFW.GLFW_KEY_UP -> { divinationDay = (divinationDay + 1).coerceAtMost(24); return true }
            GLFW.GLFW_KEY_O -> { cycleSand(); return true }
            GLFW.GLFW_KEY_V -> { showDivination = !showDivination; return true }
            GLFW.GLFW_KEY_F -> {
                // F on an already focused highlighted sign unfocuses it; otherwise it focuses the
                // highlighted sign and stops following the payload.
                focusedSignIdx = if (focusedSignIdx == highlighted) null else highlighted
                if (focusedSignIdx != null) followPayload = false
                selectedNode = null
                loreScroll = 0
                return true
            }
            GLFW.GLFW_KEY_R -> {
                // R forces a refresh with failure notices and resumes following the payload, so
                // later snapshots can reselect the sign.
                module.requestRefresh(force = true, notifyOnFail = true)
                followPayload = true
                focusedSignIdx = null
                selectedNode = null
                loreScroll = 0
                return true
            }
            GLFW.GLFW_KEY_K, GLFW.GLFW_KEY_M -> { module.openScreen(null); return true }
        }
        return false
    }

    /**
     * Moves the highlighted sign and the divination sign together with wraparound and drops any
     * node selection; a focused sign moves with them, so focus stays on the shown sign.
     */
    private fun cycleMonth(delta: Int) {
        if (signs.isEmpty()) return
        val count = signs.size
        // Adding count after % makes negative results wrap; with 12 signs, index 0 and delta -1
        // give ((-1 % 12) + 12) % 12 = 11.
        divinationMonthIdx = (((divinationMonthIdx + delta) % count) + count) % count
        highlighted = divinationMonthIdx
        if (focusedSignIdx != null) focusedSignIdx = highlighted
        selectedNode = null
        loreScroll = 0
        followPayload = false
    }

    /**
     * Cycles Yellow, Both, Red, then back to Yellow; the when is exhaustive over the three sand
     * paths.
     */
    private fun cycleSand() {
        divinationSand = when (divinationSand) {
            IlzpaakSandPath.YELLOW -> IlzpaakSandPath.BOTH
            IlzpaakSandPath.BOTH -> IlzpaakSandPath.RED
            IlzpaakSandPath.RED -> IlzpaakSandPath.YELLOW
        }
    }

    private fun sandShort(): String = when (divinationSand) {
        IlzpaakSandPath.YELLOW -> "Y"; IlzpaakSandPath.BOTH -> "Both"; IlzpaakSandPath.RED -> "R"
    }

    /**
     * While there is no payload and no refresh is running, requests a forced refresh at most once
     * every 2.4 seconds, without failure notices.
     */
    private fun maybeAutoRefresh(payload: SpiritRealmPayload?) {
        val now = System.currentTimeMillis()
        if (payload == null && !module.isRefreshing() && (now - lastAutoRefreshAtMs) > 2_400L) {
            lastAutoRefreshAtMs = now
            module.requestRefresh(force = true, notifyOnFail = false)
        }
    }

    /**
     * Runs every frame while following the payload, and each run clears focus and node selection;
     * this is why actions that focus a sign turn followPayload off.
     */
    private fun syncMonthFromPayload(payload: SpiritRealmPayload?) {
        if (!followPayload || signs.isEmpty() || payload == null) return
        val inferred = inferIlzpaakFromPayload(payload)
        // -1 means no sign matched, so the current choice is left as it is.
        if (inferred >= 0) {
            if (inferred != highlighted) loreScroll = 0
            highlighted = inferred
            divinationMonthIdx = inferred
            focusedSignIdx = null
            selectedNode = null
        }
    }

    /**
     * Lower-cases the payload's current sign name and domain into one string, then returns the
     * first sign whose orcish name, elven name or spirit appears in it as a substring, or -1.
     */
    private fun inferIlzpaakFromPayload(payload: SpiritRealmPayload): Int {
        val tokens = buildString {
            append(payload.currentSign.name.lowercase()).append(' ')
            append(payload.currentSign.domain.lowercase())
        }
        return signs.indexOfFirst { sign ->
            tokens.contains(sign.orcish.lowercase())
                    || tokens.contains(sign.elven.lowercase())
                    || tokens.contains(sign.spirit.lowercase())
        }
    }

    /**
     * Picks the reading for the current sand path and uses the general text whenever that reading
     * is blank.
     */
    private fun signLoreText(sign: IlzpaakSignProfile): String {
        val reading = when (divinationSand) {
            IlzpaakSandPath.YELLOW -> sign.yellowReading.ifBlank { sign.general }
            IlzpaakSandPath.BOTH -> sign.bothReading.ifBlank { sign.general }
            IlzpaakSandPath.RED -> sign.redReading.ifBlank { sign.general }
        }
        return reading.ifBlank { sign.general }
    }

    /**
     * Builds, for each sign, the stars shown on its nodes. Six fixed slots come first, each with a
     * fallback: lesser ancestral, greater immortal, greater elemental, greater ancestral, first
     * lesser immortal, first lesser elemental. Further nodes repeat a four-slot cycle of lesser
     * ancestral, lesser immortal, lesser elemental and lesser ancestral. The ancestral and
     * immortal-fallback cursors are shared across all signs, so neighbouring signs draw different
     * stars from the same pools.
     */
    private fun buildSkySpiritAssignments(): List<List<SpiritRealmStar>> {
        if (signs.isEmpty()) return emptyList()
        val constellationsById = spiritConstellations.associateBy { it.id.lowercase() }
        // These are used when a sign's own immortal or elemental constellation id is not found in
        // the map.
        val fallbackImmortal = spiritConstellations.firstOrNull { it.id.startsWith("immortal_realm_") }
        val fallbackElemental = spiritConstellations.firstOrNull { it.id.startsWith("elemental_realm_") }
        // Each filtered pool falls back to the whole ancestral pool, so both are non-empty.
        val ancestralGreater = ancestralPool.filter { normalizeTier(it.tier) == "greater" }.ifEmpty { ancestralPool }
        val ancestralLesser = ancestralPool.filter { normalizeTier(it.tier) == "lesser" }.ifEmpty { ancestralPool }
        // Collects lesser stars from all immortal constellations; if there are none, it uses
        // relabelled lesser ancestral stars instead, so this list is non-empty too.
        val immortalLesserFallback = spiritConstellations
            .filter { it.id.startsWith("immortal_realm_") }
            .flatMap { constellation ->
                constellation.stars
                    .filter { normalizeTier(it.tier) == "lesser" }
                    .map { enrichSkyLoreStar(it, "Lesser Immortal Echo", constellation.name) }
            }
            .ifEmpty { ancestralLesser.map { enrichSkyLoreStar(it, "Lesser Ancestral Echo", "Ancestral Realm") } }

        var greaterAncestralCursor = 0
        var lesserAncestralCursor = 0
        var immortalLesserFallbackCursor = 0

        // Each call takes the next star in round-robin order; for example, with 3 greater
        // ancestral stars the fourth call wraps back to the first.
        fun nextGreaterAncestral(): SpiritRealmStar {
            val star = ancestralGreater[greaterAncestralCursor % ancestralGreater.size]
            greaterAncestralCursor++
            return enrichSkyLoreStar(star, "Greater Ancestral", "Ancestral Realm")
        }

        fun nextLesserAncestral(): SpiritRealmStar {
            val star = ancestralLesser[lesserAncestralCursor % ancestralLesser.size]
            lesserAncestralCursor++
            return enrichSkyLoreStar(star, "Lesser Ancestral", "Ancestral Realm")
        }

        fun nextImmortalFallback(): SpiritRealmStar {
            val star = immortalLesserFallback[immortalLesserFallbackCursor % immortalLesserFallback.size]
            immortalLesserFallbackCursor++
            return star
        }

        val output = mutableListOf<List<SpiritRealmStar>>()
        for ((signIdx, sign) in signs.withIndex()) {
            // A sign with no nodes still gets one star, and take(nodeCount) keeps just that first
            // one.
            val nodeCount = sign.constellationNodes.size.coerceAtLeast(1)
            // The sign's spirit becomes an id token; for example, a spirit named "Sea Wolf" looks
            // up "immortal_realm_sea_wolf".
            val immortalId = "immortal_realm_${normalizedIdToken(sign.spirit)}"
            val elementalId = pickElementalConstellationId(signIdx)
            val immortalConstellation = constellationsById[immortalId] ?: fallbackImmortal
            val elementalConstellation = constellationsById[elementalId] ?: fallbackElemental

            val immortalGreater = immortalConstellation
                ?.stars
                ?.firstOrNull { normalizeTier(it.tier) == "greater" }
                ?.let { enrichSkyLoreStar(it, "Greater Immortal", immortalConstellation.name) }

            val immortalLesserPool = mutableListOf<SpiritRealmStar>()
            immortalConstellation?.let { constellation ->
                immortalLesserPool.addAll(
                    constellation.stars
                        .filter { normalizeTier(it.tier) == "lesser" }
                        .map { enrichSkyLoreStar(it, "Lesser Immortal", constellation.name) }
                )
            }
            // When this spirit has no lesser immortal stars of its own, it borrows the lesser
            // stars of the two listed constellations, labelled as linked.
            if (immortalLesserPool.isEmpty() && sign.spirit.equals("Paxahru", ignoreCase = true)) {
                for (allyId in listOf("immortal_realm_ghorza", "immortal_realm_veist")) {
                    val ally = constellationsById[allyId] ?: continue
                    immortalLesserPool += ally.stars
                        .filter { normalizeTier(it.tier) == "lesser" }
                        .map { enrichSkyLoreStar(it, "Lesser Immortal (Linked)", ally.name) }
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
                ?: emptyList()

            val assigned = mutableListOf<SpiritRealmStar>()
            // The six fixed slots come first, so the nodes added later cannot displace them.
            assigned += nextLesserAncestral()
            assigned += immortalGreater ?: nextImmortalFallback()
            assigned += elementalGreater ?: nextLesserAncestral()
            assigned += nextGreaterAncestral()
            assigned += immortalLesserPool.getOrNull(0) ?: nextImmortalFallback()
            assigned += elementalLesserPool.getOrNull(0) ?: nextLesserAncestral()

            // These cursors start at 1 because index 0 already filled a fixed slot; with 8 nodes,
            // the list ends with a lesser ancestral star and then immortal pool entry 1 modulo the
            // pool size.
            var immortalCursor = 1
            var elementalCursor = 1
            // The checks after each add stop the list at nodeCount partway through a cycle. For
            // signs with fewer than six nodes, take trims the fixed slots, whose picks still
            // advanced the shared cursors.
            while (assigned.size < nodeCount) {
                assigned += nextLesserAncestral()
                if (assigned.size >= nodeCount) break
                assigned += if (immortalLesserPool.isNotEmpty()) {
                    immortalLesserPool[immortalCursor++ % immortalLesserPool.size]
                } else {
                    nextImmortalFallback()
                }
                if (assigned.size >= nodeCount) break
                assigned += if (elementalLesserPool.isNotEmpty()) {
                    elementalLesserPool[elementalCursor++ % elementalLesserPool.size]
                } else {
                    nextLesserAncestral()
                }
                if (assigned.size >= nodeCount) break
                assigned += nextLesserAncestral()
            }
            output += assigned.take(nodeCount)
        }
        return output
    }

    /**
     * Returns a copy whose domain reads "role - source - original domain", skipping blank parts;
     * for example, "Lesser Elemental", "X" and "fire" give "Lesser Elemental - X - fire". A blank
     * description is replaced with a generated sentence.
     */
    private fun enrichSkyLoreStar(star: SpiritRealmStar, role: String, source: String): SpiritRealmStar {
        val tagged = buildString {
            append(role)
            if (source.isNotBlank()) append(" - ").append(source)
            if (star.domain.isNotBlank()) append(" - ").append(star.domain)
        }
        val description = if (star.description.isBlank()) {
            "$role spirit tied to $source."
        } else {
            star.description
        }
        return star.copy(domain = tagged, description = description)
    }

    /**
     * For example, index 8 gives 8 % 7 = 1 and looks up the akathro constellation.
     */
    private fun pickElementalConstellationId(monthIdx: Int): String {
        // Deterministic elemental constellation per month index.
        return when (monthIdx % 7) {
            0 -> "elemental_realm_neizdark"
            1 -> "elemental_realm_akathro"
            2 -> "elemental_realm_skathach"
            3 -> "elemental_realm_bregthar"
            4 -> "elemental_realm_kulthark"
            5 -> "elemental_realm_fiarza"
            else -> "elemental_realm_akathro"
        }
    }

    /**
     * Lower-cases the value, turns each run of other characters into one underscore and trims
     * outer underscores; "Ka'Zhar Prime" becomes "ka_zhar_prime", and a value with no letters or
     * digits becomes "unknown".
     */
    private fun normalizedIdToken(value: String): String =
        value.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').ifBlank { "unknown" }

    /**
     * Rotates about the origin by the angle in radians; because screen y points down, a positive
     * angle turns points clockwise on screen.
     */
    private fun rotatePoint(x: Float, y: Float, angle: Double): Pair<Float, Float> {
        val c = cos(angle).toFloat()
        val s = sin(angle).toFloat()
        return (x * c - y * s) to (x * s + y * c)
    }

    /**
     * Plots one filled square per step along the longer axis so the line has no gaps, each square
     * with side 2 × thickness + 1. For example, (0, 0) to (10, 4) takes 10 steps and draws 11
     * squares.
     */
    private fun drawPrimitiveLine(
        dc: class_332,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        color: Int,
        thickness: Int
    ) {
        val dx = x2 - x1
        val dy = y2 - y1
        // Forcing at least one step avoids dividing by zero when both ends coincide.
        val steps = kotlin.math.max(kotlin.math.abs(dx), kotlin.math.abs(dy)).roundToInt().coerceAtLeast(1)
        for (i in 0..steps) {
            val t = i.toFloat() / steps
            val x = (x1 + dx * t).roundToInt()
            val y = (y1 + dy * t).roundToInt()
            dc.method_25294(x - thickness, y - thickness, x + thickness + 1, y + thickness + 1, color)
        }
    }

    /**
     * Colour per normalized tier; unrecognised tiers come out as greater.
     */
    private fun tierColor(tier: String): Int = when (normalizeTier(tier)) {
        "lesser" -> 0xFF8EE9FF.toInt()
        "greater" -> 0xFFE6BD88.toInt()
        "dishonored" -> 0xFFFF6C6C.toInt()
        else -> 0xFFCAD5ED.toInt()
    }

    /**
     * Case-insensitive, accepts both spellings of dishonored, and treats any other value, blank
     * included, as greater.
     */
    private fun normalizeTier(input: String): String = when (input.lowercase()) {
        "lesser" -> "lesser"
        "greater" -> "greater"
        "dishonored", "dishonoured" -> "dishonored"
        else -> "greater"
    }

    /**
     * Full mode returns the cleaned text unchanged. Short mode caps it at 220 characters and cuts
     * back to the last space if that space lies past index 120, otherwise keeping the hard cut,
     * then adds "...". A 300-character text whose last space within the first 220 is at 210 shows
     * 210 characters plus the dots.
     */
    private fun overlayLoreText(raw: String, full: Boolean): String {
        val clean = normalizeLore(raw)
        if (full) return clean
        val maxChars = 220
        if (clean.length <= maxChars) return clean
        val cut = clean.take(maxChars).trimEnd()
        val boundary = cut.lastIndexOf(' ')
        val trimmed = if (boundary > 120) cut.substring(0, boundary) else cut
        return "$trimmed..."
    }

    /**
     * Newlines become spaces, then each run of whitespace, tabs included, becomes one space.
     */
    private fun normalizeLore(raw: String): String = raw.replace('\n', ' ').replace(Regex("\\s+"), " ").trim()

    /**
     * Polled on every call instead of tracked through key events, so the panel follows Shift from
     * frame to frame.
     */
    private fun isShiftDown(): Boolean {
        val mc = class_310.method_1551()
        return class_3675.method_15987(mc.method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || class_3675.method_15987(mc.method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT)
    }

    /**
     * Alpha is clamped to 0..255 and the colour masked to 24 bits; argb(0x3A, 0x4A1220) gives
     * 0x3A4A1220.
     */
    private fun argb(alpha: Int, rgb: Int): Int = ((alpha.coerceIn(0, 255)) shl 24) or (rgb and 0xFFFFFF)

    /**
     * Blends each channel linearly, with t clamped to 0..1; halfway between 0x000000 and 0xFF0000
     * gives 0x800000 because 127.5 rounds up.
     */
    private fun mixColor(a: Int, b: Int, t: Float): Int {
        val mix = t.coerceIn(0f, 1f)
        val ar = (a shr 16) and 0xFF
        val ag = (a shr 8) and 0xFF
        val ab = a and 0xFF
        val br = (b shr 16) and 0xFF
        val bg = (b shr 8) and 0xFF
        val bb = b and 0xFF
        val r = (ar + (br - ar) * mix).roundToInt().coerceIn(0, 255)
        val g = (ag + (bg - ag) * mix).roundToInt().coerceIn(0, 255)
        val blue = (ab + (bb - ab) * mix).roundToInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or blue
    }

    // Deterministic pseudo-random value in [0, 1) derived from the seed string.
    private fun unitNoise(seed: String): Float {
        // Multiplies the string hash by linear-congruential constants in 64-bit arithmetic, takes
        // the 15 bits starting at bit 16, then keeps the low 12 of those.
        val h = (seed.hashCode() * 1103515245L + 12345L)
        val v = ((h ushr 16) and 0x7FFF).toFloat()
        return (v % 4096f) / 4096f
    }

    /**
     * Half-open rectangle test: a point on the right or bottom edge counts as outside.
     */
    private data class Hitbox(val x: Int, val y: Int, val w: Int, val h: Int) {
        fun contains(px: Int, py: Int): Boolean = px in x until (x + w) && py in y until (y + h)
    }

    /**
     * Circle test that counts points exactly on the radius as inside.
     */
    private data class SignHitbox(val x: Int, val y: Int, val r: Int, val index: Int) {
        fun contains(px: Int, py: Int): Boolean {
            val dx = x - px; val dy = y - py; return dx * dx + dy * dy <= r * r
        }
    }

    /**
     * Click target for one star node of the focused sign; it carries the star the panel shows once
     * the node is clicked.
     */
    private data class NodeHitbox(
        val x: Int,
        val y: Int,
        val r: Int,
        val signIndex: Int,
        val nodeIndex: Int,
        val star: SpiritRealmStar
    ) {
        fun contains(px: Int, py: Int): Boolean {
            val dx = x - px
            val dy = y - py
            return dx * dx + dy * dy <= r * r
        }
    }

    /**
     * The sign and node that a star belongs to, together with the star itself; used for both hover
     * and click selection.
     */
    private data class SelectedNode(
        val signIndex: Int,
        val nodeIndex: Int,
        val star: SpiritRealmStar
    )

    companion object {
        /**
         * Identifier the overlay system uses for this window.
         */
        val WINDOW_ID = WindowId("ilzpaak")
    }
}

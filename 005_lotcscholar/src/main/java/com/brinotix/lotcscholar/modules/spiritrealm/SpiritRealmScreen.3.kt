package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.services.SpiritRealmStar
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.components.wrapPlain
import net.minecraft.class_2561
import net.minecraft.class_332
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

class SpiritRealmScreen : LegacyScreen() {

    private val ilzpaakSigns: List<IlzpaakSignProfile> = emptyList()
    private val skySpiritAssignments: List<List<SpiritRealmStar>> = emptyList()
    private var openedAtMs: Long = System.currentTimeMillis()
    private var highlightedIlzpaak = 0
    private var skySignHitboxes: List<SkySignHitbox> = emptyList()
    private var skyNodeHitboxes: List<SkyNodeHitbox> = emptyList()
    private var selectedSkyNode: SkyNodeHitbox? = null
    private var hoveredSkyNode: SkyNodeHitbox? = null
    private var skyNodeInfoRect: UiRect? = null
    private var skyNodeInfoScroll = 0f
    private var skyNodeInfoMaxScroll = 0f
    private var skyNodeInfoKey = ""
    private var divinationMonthIdx = 0
    private var divinationPanelProgress = 0f
    private var focusedIlzpaakSign: Int? = null
    private var focusedIlzpaakProgress = 0f
    private var hoveredIlzpaakSign: Int? = null
    private var hoveredIlzpaakX = 0
    private var hoveredIlzpaakY = 0

    private fun renderIlzpaakSkyview(dc: class_332, payload: SpiritRealmPayload, mx: Int, my: Int) {
        updateIlzpaakFocusAnimation()
        stepDriftingSky()
        dc.method_25294(0, 0, field_22789, field_22790, 0xFF12050B.toInt())
        dc.method_25294(0, 0, field_22789, field_22790, 0x7F2C0A16)
        dc.method_25294(0, 0, field_22789, (field_22790 * 0.72f).toInt(), 0x55381422)
        renderDriftingStars(dc, coolRgb = 0xE4B0B7, warmRgb = 0xFBC198, alphaBase = 152, alphaRange = 82)

        val cx = field_22789 / 2f
        val cy = field_22790 * 0.53f
        val rx = field_22789 * 0.35f
        val ry = field_22790 * 0.25f
        // One full turn of the sign ring every 62000 ms; after 15.5 s, rot is π/2, a quarter turn.
        val rot = ((System.currentTimeMillis() - openedAtMs) / 62000.0) * (PI * 2.0)
        val focusedLocal = focusedIlzpaakSign
        val focusBlend = focusedIlzpaakProgress
        val nodeHits = mutableListOf<SkyNodeHitbox>()

        skySignHitboxes = buildList {
            // Hover state is cleared every frame and rebuilt from this pass.
            hoveredIlzpaakSign = null
            hoveredSkyNode = null
            var bestNodeDistSq = Float.MAX_VALUE
            ilzpaakSigns.forEachIndexed { idx, sign ->
                val px = cx + cos(rot + (PI * 2.0 * idx / ilzpaakSigns.size) - PI / 2.0).toFloat() * rx
                val py = cy + sin(rot + (PI * 2.0 * idx / ilzpaakSigns.size) - PI / 2.0).toFloat() * ry
                val isFocused = focusedLocal == idx
                val isHot = idx == highlightedIlzpaak
                // Offsets are truncated to Int before squaring, so the hover test is a 74 px
                // radius in whole pixels.
                val isHover = ((mx - px).toInt() * (mx - px).toInt() + (my - py).toInt() * (my - py).toInt()) <= 74 * 74
                // While another sign is focused, hovering a different sign only takes effect once
                // the focus blend has dropped below 0.1.
                if (isHover && (focusedLocal == null || isFocused || focusBlend < 0.1f)) {
                    highlightedIlzpaak = idx
                    divinationMonthIdx = idx
                    hoveredIlzpaakSign = idx
                    hoveredIlzpaakX = px.roundToInt()
                    hoveredIlzpaakY = py.roundToInt()
                }
                // Unfocused signs fade as the focus blend grows but never below 14% opacity.
                val nodeVisibility = if (focusedLocal == null) 1f else if (isFocused) 1f else (1f - focusBlend).coerceAtLeast(0.14f)
                val spritePos = mutableListOf<Pair<Float, Float>>()
                val scale = 0.56f + (if (isHot) 0.18f else if (isHover) 0.1f else 0f)
                val focusScale = 2.35f
                val focusX = field_22789 * 0.5f
                val focusY = field_22790 * 0.56f
                val nodes = sign.constellationNodes
                val assignedSpirits = skySpiritAssignments.getOrElse(idx) { emptyList() }
                nodes.forEachIndexed { nodeIndex, node ->
                    val orbitX = px + (node.x - 50f) * scale
                    val orbitY = py + (node.y - 50f) * scale
                    val expandedX = focusX + (node.x - 50f) * focusScale
                    val expandedY = focusY + (node.y - 50f) * focusScale
                    // Staggered smoothstep: later nodes start moving into the focus view a little later.
                    val localBlend = if (isFocused) {
                        // With 10 nodes, node 5 gets a stagger of 0.14 and moves as p = (blend -
                        // 0.14) / 0.86, so later nodes start later but still finish at blend 1.
                        val stagger = (nodeIndex.toFloat() / max(nodes.size, 1)) * 0.28f
                        val p = ((focusBlend - stagger) / max(1f - stagger, 0.25f)).coerceIn(0f, 1f)
                        // This is smoothstep, 3p² - 2p³; p = 0.5 gives 0.5 with zero slope at both
                        // ends.
                        val ease = p * p * (3f - 2f * p)
                        ease
                    } else 0f
                    // spritePos is filled in node order, so edge.a and edge.b must be valid node
                    // indices.
                    spritePos += lerp(orbitX, expandedX, localBlend) to lerp(orbitY, expandedY, localBlend)
                }

                sign.constellationEdges.forEach { edge ->
                    val from = spritePos[edge.a]
                    val to = spritePos[edge.b]
                    val alpha = (nodeVisibility * (if (isHot || isFocused) 255 else 190)).roundToInt().coerceIn(18, 255)
                    val col = argb(alpha, if (isHot || isFocused) 0xFFE4A8 else 0xC8922A)
                    drawPrimitiveLine(dc, from.first, from.second, to.first, to.second, col, if (isHot || isFocused) 2 else 1)
                }

                nodes.forEachIndexed { nodeIndex, _ ->
                    val node = spritePos[nodeIndex]
                    val nx = node.first.roundToInt()
                    val ny = node.second.roundToInt()
                    val star = assignedSpirits.getOrNull(nodeIndex)
                    val dx = nx - mx
                    val dy = ny - my
                    val distSq = (dx * dx + dy * dy).toFloat()
                    // Stars can only be hovered or clicked once the focus animation is at least
                    // 0.28 along.
                    val nodeHometTargetable = isFocused && focusBlend >= 0.28f
                    val nodeHot = nodeHometTargetable && distSq <= 15f * 15f
                    // bestNodeDistSq spans all signs, so the nearest star within 15 px wins.
                    if (nodeHot && star != null && distSq < bestNodeDistSq) {
                        bestNodeDistSq = distSq
                        hoveredSkyNode = SkyNodeHitbox(nx, ny, idx, nodeIndex, star)
                    }
                    val selectedThis = selectedSkyNode?.let { it.signIndex == idx && it.nodeIndex == nodeIndex } == true
                    val showRing = nodeHometTargetable && (selectedThis || nodeHot)
                    val rr = if (showRing) 4 else if (isHot && (nodeIndex == 0 || nodeIndex == nodes.lastIndex)) 3 else 2
                    val alpha = (nodeVisibility * (if (isHot || isFocused || nodeHot) 255 else 220)).roundToInt().coerceIn(30, 255)
                    val core = argb(alpha, 0xFFF6DA)
                    val glowAlpha = (nodeVisibility * (if (isHot || isFocused || nodeHot) 220 else 130)).roundToInt().coerceIn(24, 230)
                    val glow = argb(glowAlpha, if (nodeHot) 0xFFEAA6 else 0xFFD470)
                    // The glow is one pixel larger on every side than the core, and the right and
                    // bottom bounds get one extra pixel so both squares are centred on the node.
                    dc.method_25294(nx - rr - 1, ny - rr - 1, nx + rr + 2, ny + rr + 2, glow)
                    dc.method_25294(nx - rr, ny - rr, nx + rr + 1, ny + rr + 1, core)
                    if (star != null && nodeHometTargetable) {
                        nodeHits += SkyNodeHitbox(nx, ny, idx, nodeIndex, star)
                    }
                }

                val label = sign.orcish
                val labelCenter = if (isFocused && focusBlend > 0f) {
                    // While focused, the label sits 26 px below the centroid of the expanded
                    // nodes.
                    val avgX = spritePos.sumOf { it.first.toDouble() }.toFloat() / max(spritePos.size, 1)
                    val avgY = spritePos.sumOf { it.second.toDouble() }.toFloat() / max(spritePos.size, 1)
                    avgX to (avgY + 26f)
                } else {
                    px to (py + 44f * scale)
                }
                val lx = labelCenter.first.roundToInt() - field_22793.method_1727(label) / 2
                val ly = labelCenter.second.roundToInt()
                val labelAlpha = (nodeVisibility * (if (isHot || isFocused) 255 else 170)).roundToInt().coerceIn(24, 255)
                dc.method_27535(
                    field_22793,
                    class_2561.method_43470(label),
                    lx,
                    ly,
                    argb(labelAlpha, if (isHot || isFocused) 0xF0D8A0 else 0xAA8E58)
                )

                // Once the sign is focused, its click target moves to the first node and falls
                // back to the orbit point if the sign has no nodes.
                val signHitPos = if (isFocused && focusBlend > 0.05f) spritePos.firstOrNull() ?: (px to py) else (px to py)
                add(SkySignHitbox(signHitPos.first.roundToInt(), signHitPos.second.roundToInt(), idx))
            }
        }
        skyNodeHitboxes = nodeHits

        // A hovered star overrides sign hover for the header and the divination month.
        hoveredSkyNode?.let { node ->
            highlightedIlzpaak = node.signIndex
            divinationMonthIdx = node.signIndex
        }

        renderHeader(dc, payload)
        val active = ilzpaakSigns[highlightedIlzpaak.coerceIn(0, ilzpaakSigns.lastIndex)]
        dc.method_27534(field_22793, class_2561.method_43470("${active.orcish} | ${active.elven} | ${active.constellationShape}"), field_22789 / 2, 48, 0xFFC9B07A.toInt())

        dc.method_27534(field_22793, class_2561.method_43470("Spirit: ${active.spirit} | Click sign to focus, then stars for spirits | V divination | K Spirit Realm"), field_22789 / 2, field_22790 - 24, 0xFFA88D58.toInt())
        if (focusedLocal != null && focusBlend > 0.1f) {
            dc.method_27534(field_22793, class_2561.method_43470("Focused constellation. Right-click anywhere to return."), field_22789 / 2, field_22790 - 36, 0xFFD6C89A.toInt())
        }
        val focusedLorePanelVisible = renderFocusedIlzpaakLore(dc)

        // Sign lore on hover only appears when no focused lore panel is drawn and no star is
        // hovered or selected.
        if (!focusedLorePanelVisible && hoveredSkyNode == null && selectedSkyNode == null) {
            renderHoveredIlzpaakLore(dc, mx, my)
        }
        renderSkyNodeInfo(dc)
        if (divinationPanelProgress > 0.01f) {
            renderDivinationInfo(dc, payload)
        }
    }

    private fun renderSkyNodeInfo(dc: class_332) {
        // The hovered star takes precedence over the selected one.
        val node = hoveredSkyNode ?: selectedSkyNode
        if (node == null) {
            skyNodeInfoRect = null
            skyNodeInfoScroll = 0f
            skyNodeInfoMaxScroll = 0f
            skyNodeInfoKey = ""
            return
        }

        val star = node.star
        val title = star.name + " [" + star.tier + "]"
        val subtitle = star.domain.ifBlank { "No title listed" }
        val signLine = ilzpaakSigns.getOrNull(node.signIndex)?.let { "Sign: ${it.orcish}" } ?: ""
        // The panel is at least 200 px wide before clamping, at most 348 px, and always leaves a
        // 12 px margin on each side of the screen.
        val maxPanelW = min(348, field_22789 - 24)
        val desiredW = max(
            200,
            max(
                field_22793.method_1727(title) + 16,
                max(field_22793.method_1727(subtitle) + 16, field_22793.method_1727(signLine) + 16)
            )
        )
        val w = desiredW.coerceIn(188, maxPanelW)
        val bodyWidth = w - 12
        val nameLines = wrapPlain(field_22793, title, bodyWidth).take(2)
        val subtitleLines = wrapPlain(field_22793, subtitle, bodyWidth).take(2)
        val signLines = if (signLine.isBlank()) emptyList() else wrapPlain(field_22793, signLine, bodyWidth).take(1)
        // At least two lines of height are reserved, even when the wrapped text is shorter.
        val lineCount = (nameLines.size + subtitleLines.size + signLines.size).coerceAtLeast(2)
        // The height is a 22 px header, 10 px per line and 8 px padding, so 4 lines give 70; it is
        // clamped to between 66 px and half the screen, with the upper bound never below 76.
        val h = (22 + lineCount * 10 + 8).coerceIn(66, (field_22790 / 2).coerceAtLeast(76))
        val anchored = chooseCornerPanelRect(node.x, node.y, w, h)
        val x0 = anchored.left
        val y0 = anchored.top
        val x1 = anchored.right
        val y1 = anchored.bottom
        skyNodeInfoRect = UiRect(x0, y0, x1, y1)
        dc.method_25294(x0, y0, x1, y1, 0xC0130E1C.toInt())
        dc.method_73198(x0, y0, x1 - x0, y1 - y0, 0xFF5D4A2A.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Constellation Spirit"), x0 + 6, y0 + 8, 0xFFE2C88D.toInt())
        var ty = y0 + 20
        nameLines.forEach { line ->
            dc.method_27535(field_22793, class_2561.method_43470(line), x0 + 6, ty, tierColor(star.tier))
            ty += 10
        }
        subtitleLines.forEach { line ->
            dc.method_27535(field_22793, class_2561.method_43470(line), x0 + 6, ty, 0xFFC8B08A.toInt())
            ty += 10
        }
        signLines.forEach { line ->
            dc.method_27535(field_22793, class_2561.method_43470(line), x0 + 6, ty, 0xFFB49A70.toInt())
            ty += 10
        }

        // The key identifies sign, node and spirit name, and scrolling is reset to zero on every
        // draw.
        val key = node.signIndex.toString() + ":" + node.nodeIndex + ":" + star.name
        skyNodeInfoKey = key
        skyNodeInfoScroll = 0f
        skyNodeInfoMaxScroll = 0f
    }

}

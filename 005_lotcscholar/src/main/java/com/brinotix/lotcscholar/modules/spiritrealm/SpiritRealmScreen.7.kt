package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.class_342
import org.lwjgl.glfw.GLFW

class SpiritRealmScreen(private val module: SpiritRealmModule) : LegacyScreen() {

    private val ilzpaakSigns: List<IlzpaakSignProfile>
    private var tierFilter: String = "all"
    private var selectedKey: String = ""
    private var tierPills: List<TierPill> = emptyList()
    private var starListHitboxes: List<StarListHitbox> = emptyList()
    private var displayMode: DisplayMode = DisplayMode.REALM_MAP
    private var highlightedIlzpaak: Int = -1
    private var skySignHitboxes: List<SkySignHitbox> = emptyList()
    private var skyNodeHitboxes: List<SkyNodeHitbox> = emptyList()
    private var selectedSkyNode: SkyNodeHitbox? = null
    private var divinationMonthIdx: Int = 0
    private var divinationCalendar: String = "SA"
    private var divinationYear: Int? = null
    private var divinationDay: Int = 1
    private var divinationSand: IlzpaakSandPath = IlzpaakSandPath.YELLOW
    private var showDivinationPanel: Boolean = false
    private lateinit var divinationNameField: class_342
    private var realmMapPlot: PlotRect? = null
    private var mapPanX: Float = 0f
    private var mapPanY: Float = 0f
    private var mapZoom: Float = 1f
    private val minMapZoom: Float
    private val maxMapZoom: Float
    private var draggingMap: Boolean = false
    private var focusedIlzpaakSign: Int? = null
    private var focusedIlzpaakTarget: Float = 0f
    private var skyNodeInfoRect: UiRect? = null
    private var skyNodeInfoScroll: Float = 0f
    private var skyNodeInfoMaxScroll: Float = 0f

    /**
     * Rotates the offset by angle radians with the standard 2D rotation matrix; with screen y
     * pointing down, a positive angle turns clockwise on screen.
     */
    private fun rotateOffset(x: Float, y: Float, angle: Float): Pair<Float, Float> {
        val cosA = cos(angle)
        val sinA = sin(angle)
        return Pair((x * cosA) - (y * sinA), (x * sinA) + (y * cosA))
    }

    // Pushes overlapping stars apart over a fixed number of relaxation passes.
    private fun resolveStarStacking(points: List<StarPoint>): List<StarPoint> {
        if (points.size < 2) return points
        val state = points.map { floatArrayOf(it.x.toFloat(), it.y.toFloat()) }.toMutableList()
        // Fourteen passes over every pair. Each push can open new overlaps with other stars, so
        // one pass is not enough.
        repeat(14) {
            for (i in 0 until points.lastIndex) {
                for (j in i + 1 until points.size) {
                    val a = state[i]
                    val b = state[j]
                    var dx = b[0] - a[0]
                    var dy = b[1] - a[1]
                    // Required gap is both radii plus 2, plus another 6 when the stars belong to
                    // different constellations. Example: radii 3 and 4 in different constellations
                    // need 15 apart.
                    val minDist = (points[i].radius + points[j].radius + 2) + if (points[i].constellation.id == points[j].constellation.id) 0f else 6f
                    val distSq = (dx * dx) + (dy * dy)
                    if (distSq >= minDist * minDist) continue

                    var dist = sqrt(distSq.coerceAtLeast(0.0001f))
                    // Stars at the same spot have no direction to push along. The angle comes from
                    // both keys' hashes, so the same pair always splits the same way between
                    // frames. The double modulo keeps a negative hash in 0..359.
                    if (distSq < 0.0001f) {
                        val seed = (points[i].key.hashCode() * 31) xor points[j].key.hashCode()
                        val angle = ((((seed % 360) + 360) % 360) / 180.0 * Math.PI).toFloat()
                        dx = cos(angle)
                        dy = sin(angle)
                        dist = 1f
                    } else {
                        dx /= dist
                        dy /= dist
                    }

                    // Each star moves 52% of the shortfall, so the pair ends slightly past the
                    // minimum. Example: need 15, have 10, each moves 2.6, and the new distance is
                    // 15.2.
                    val push = (minDist - dist) * 0.52f
                    // a and b are the arrays held in state, so these writes update state directly
                    // for later pairs and passes.
                    a[0] -= dx * push
                    a[1] -= dy * push
                    b[0] += dx * push
                    b[1] += dy * push
                }
            }
        }
        // Positions are rounded back to ints only after all passes, so sub-pixel moves can build
        // up first. The other star fields are kept.
        return points.indices.map { idx ->
            points[idx].copy(
                x = state[idx][0].roundToInt(),
                y = state[idx][1].roundToInt()
            )
        }
    }

    private enum class DisplayMode {
        REALM_MAP,
        ILZPAAK_SKYVIEW
    }

    override fun mouseClicked(mx: Double, my: Double, button: Int): Boolean {
        // An active lore reveal takes a left click before any other handling and finishes at once.
        if (button == 0 && isIlzpaakLoreRevealActive() && isPointInIlzpaakLorePanel(mx.toInt(), my.toInt())) {
            completeIlzpaakLoreRevealNow()
            return true
        }
        // Divination UI
        if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
            val divPanel = divinationPanelRect()
            // Any click inside the divination panel is consumed, even when no widget handles it,
            // so it never reaches the stars behind the panel.
            if (divPanel != null && divPanel.contains(mx.toInt(), my.toInt())) {
                if (super.mouseClicked(mx, my, button)) return true
                if (::divinationNameField.isInitialized && button == 0) {
                    val withinName = mx >= divinationNameField.method_46426() &&
                        mx < divinationNameField.method_46426() + divinationNameField.method_25368() &&
                        my >= divinationNameField.method_46427() &&
                        my < divinationNameField.method_46427() + divinationNameField.method_25364()
                    // Clicking elsewhere in the panel takes focus away from the name field.
                    divinationNameField.method_25365(withinName)
                    return true
                }
                return true
            }
            // A right click clears the focus by dropping the target to 0. The focused sign index
            // stays set.
            if (button == 1 && focusedIlzpaakSign != null) {
                focusedIlzpaakTarget = 0f
                selectedSkyNode = null
                return true
            }
            // Nodes use a 14 px radius and are tested before the 72 px sign radius, so a node wins
            // over the sign area around it.
            val nodeHit = skyNodeHitboxes.firstOrNull { node ->
                val dx = node.x - mx
                val dy = node.y - my
                (dx * dx) + (dy * dy) <= 14.0 * 14.0
            }
            if (nodeHit != null) {
                highlightedIlzpaak = nodeHit.signIndex
                divinationMonthIdx = nodeHit.signIndex
                selectedSkyNode = nodeHit
                // While a focus is active, the current focused sign is kept. Only the node
                // selection changes.
                if (focusedIlzpaakSign == null || focusedIlzpaakTarget <= 0.01f) {
                    focusedIlzpaakSign = nodeHit.signIndex
                    focusedIlzpaakTarget = 1f
                }
                return true
            }
            val signHit = skySignHitboxes.firstOrNull { hit ->
                val dx = hit.x - mx
                val dy = hit.y - my
                (dx * dx) + (dy * dy) <= 72.0 * 72.0
            }
            if (signHit != null) {
                highlightedIlzpaak = signHit.signIndex
                divinationMonthIdx = signHit.signIndex
                selectedSkyNode = null
                focusedIlzpaakSign = signHit.signIndex
                focusedIlzpaakTarget = 1f
                return true
            }
            return super.mouseClicked(mx, my, button)
        }
        // Tier pills
        val pill = tierPills.firstOrNull { mx >= it.x && mx <= it.x + it.w && my >= it.y && my <= it.y + it.h }
        if (pill != null) { tierFilter = pill.id; return true }
        // Star list row click selects the row
        val rowHit = starListHitboxes.firstOrNull { mx >= it.x && mx <= it.x + it.w && my >= it.y && my <= it.y + it.h }
        if (rowHit != null) { selectedKey = rowHit.key; return true }
        // Realm map star click
        val clicked = findHovered(mx.toInt(), my.toInt())
        if (clicked != null) { selectedKey = clicked.key; return true }
        // Realm map drag start
        if (button == 0 && pointInRealmMap(mx.toInt(), my.toInt())) {
            draggingMap = true
            return true
        }
        return super.mouseClicked(mx, my, button)
    }

    override fun mouseDragged(mx: Double, my: Double, button: Int, dx: Double, dy: Double): Boolean {
        // Panning needs a plot from the last layout, because clampMapPan works inside it.
        if (displayMode == DisplayMode.REALM_MAP && button == 0 && draggingMap && realmMapPlot != null) {
            mapPanX += dx.toFloat()
            mapPanY += dy.toFloat()
            clampMapPan()
            return true
        }
        return super.mouseDragged(mx, my, button, dx, dy)
    }

    override fun mouseReleased(mx: Double, my: Double, button: Int): Boolean {
        // A left release always ends the drag, even outside the map.
        if (button == 0) draggingMap = false
        return super.mouseReleased(mx, my, button)
    }

    override fun method_25401(mx: Double, my: Double, hAmount: Double, vAmount: Double): Boolean {
        if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
            val infoRect = skyNodeInfoRect
            if (infoRect != null && infoRect.contains(mx.toInt(), my.toInt()) && skyNodeInfoMaxScroll > 0f) {
                // Each scroll notch moves the info text 14 px, kept within
                // 0..skyNodeInfoMaxScroll.
                skyNodeInfoScroll = (skyNodeInfoScroll - (vAmount * 14.0).toFloat()).coerceIn(0f, skyNodeInfoMaxScroll)
                return true
            }
        }
        if (displayMode == DisplayMode.REALM_MAP && pointInRealmMap(mx.toInt(), my.toInt())) {
            val oldZoom = mapZoom
            mapZoom = (mapZoom + (vAmount * 0.09).toFloat()).coerceIn(minMapZoom, maxMapZoom)
            // When zoom is already at a limit, the scroll is not consumed and goes to super.
            if (mapZoom != oldZoom) {
                clampMapPan()
                return true
            }
        }
        return super.method_25401(mx, my, hAmount, vAmount)
    }

    override fun keyPressed(kc: Int, sc: Int, mods: Int): Boolean {
        // While the name field is focused, only V and Enter are handled here; other keys go to the field.
        if (::divinationNameField.isInitialized && divinationNameField.field_22764 && divinationNameField.method_25370()) {
            when (kc) {
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { castDivination(); return true }
                GLFW.GLFW_KEY_V -> { showDivinationPanel = false; divinationNameField.method_25365(false); return true }
                else -> return super.keyPressed(kc, sc, mods)
            }
        }
        when (kc) {
            // Each branch returns only in its own mode. In any other mode the key falls through to
            // super.
            GLFW.GLFW_KEY_LEFT -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { cycleMonth(-1); return true }
            GLFW.GLFW_KEY_RIGHT -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { cycleMonth(1); return true }
            // The day stays within 1..24.
            GLFW.GLFW_KEY_DOWN -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { divinationDay = (divinationDay - 1).coerceAtLeast(1); return true }
            GLFW.GLFW_KEY_UP -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { divinationDay = (divinationDay + 1).coerceAtMost(24); return true }
            // With no year chosen yet, the step starts from the current SA year.
            GLFW.GLFW_KEY_PAGE_UP -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { divinationYear = (divinationYear ?: SpiritRealmLoreRepository.currentTimeConversion().saYear) + 1; return true }
            GLFW.GLFW_KEY_PAGE_DOWN -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { divinationYear = (divinationYear ?: SpiritRealmLoreRepository.currentTimeConversion().saYear) - 1; return true }
            GLFW.GLFW_KEY_C -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { divinationCalendar = if (divinationCalendar == "SA") "FA" else "SA"; return true }
            GLFW.GLFW_KEY_O -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
                divinationSand = when (divinationSand) {
                    IlzpaakSandPath.YELLOW -> IlzpaakSandPath.BOTH
                    IlzpaakSandPath.BOTH -> IlzpaakSandPath.RED
                    IlzpaakSandPath.RED -> IlzpaakSandPath.YELLOW
                }
                return true
            }
            GLFW.GLFW_KEY_V -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
                showDivinationPanel = !showDivinationPanel
                if (showDivinationPanel) {
                    castDivination()
                    highlightedIlzpaak = divinationMonthIdx
                    if (::divinationNameField.isInitialized) divinationNameField.method_25365(true)
                } else {
                    if (::divinationNameField.isInitialized) divinationNameField.method_25365(false)
                }
                return true
            }
            GLFW.GLFW_KEY_F -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
                if (focusedIlzpaakSign == null || focusedIlzpaakTarget <= 0f) {
                    // highlightedIlzpaak starts at -1, so the clamp turns it into a valid sign
                    // index.
                    focusedIlzpaakSign = highlightedIlzpaak.coerceIn(ilzpaakSigns.indices)
                    focusedIlzpaakTarget = 1f
                } else {
                    focusedIlzpaakTarget = 0f
                    selectedSkyNode = null
                }
                return true
            }
            GLFW.GLFW_KEY_0 -> if (displayMode == DisplayMode.REALM_MAP) { tierFilter = "all"; return true }
            GLFW.GLFW_KEY_1 -> if (displayMode == DisplayMode.REALM_MAP) { tierFilter = "greater"; return true }
            GLFW.GLFW_KEY_2 -> if (displayMode == DisplayMode.REALM_MAP) { tierFilter = "lesser"; return true }
            GLFW.GLFW_KEY_3 -> if (displayMode == DisplayMode.REALM_MAP) { tierFilter = "dishonored"; return true }
            GLFW.GLFW_KEY_I -> { openIlzpaakMode(); return true }
            GLFW.GLFW_KEY_K -> {
                if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) openRealmMapMode() else openIlzpaakMode()
                return true
            }
            GLFW.GLFW_KEY_R -> { module.requestRefresh(true, true); return true }
        }
        return super.keyPressed(kc, sc, mods)
    }

}

/*
 * Renders a two-mode screen over spirit lore: a pannable, zoomable realm map of constellation
 * stars laid out from the module's payload, and a turning ring of Ilzpaak signs whose nodes carry
 * assigned spirits, with a slide-in divination panel. Each frame, method_25394 reads
 * module.snapshot(), may request a refresh, steps the animations, draws the branch for displayMode
 * and stores hitboxes that the mouse and key handlers test later. Map layout runs from buildStars
 * through sector placement, lore anchors, offsets and overlap relaxation, and leaves mapRawBounds
 * for clampMapPan. Drawing and input both write highlightedIlzpaak, divinationMonthIdx and
 * selectedSkyNode, and method_25426 must create the name field before the panel places it.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.services.SpiritRealmConstellation
import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.services.SpiritRealmStar
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.components.wrapPlain
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.jvm.internal.Ref
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_3675
import net.minecraft.class_437
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.lwjgl.glfw.GLFW

/**
 * parent is kept only so method_25419 can return to it. startInIlzpaak picks the first
 * displayMode. Later switches go through openIlzpaakMode and openRealmMapMode, which also reset
 * the selection and animation state of the mode being left.
 */
class SpiritRealmScreen(
    private val parent: class_437?,
    private val ctx: ClientContext,
    private val module: SpiritRealmModule,
    private val startInIlzpaak: Boolean = false
) : LegacyScreen(class_2561.method_43470("Spirit Realm")) {

    /**
     * Top-level UI modes for the Spirit Realm module:
     * - realm map navigation (zoom/pan)
     * - Ilzpaak sky view
     */
    private enum class DisplayMode {
        REALM_MAP,
        ILZPAAK_SKYVIEW
    }

    /**
     * One laid-out constellation on the realm map. radius, cx and cy are mutable because
     * buildStars shrinks the radius by realm density, and placeClustersInSector and
     * applyLoreAnchors move the centre in place. phase comes from unitNoise on the id and offsets
     * the spiral angle. bucketTier is the constellation's own normalised tier under the "all"
     * filter and the filter value otherwise; it picks the radius formula and the fallback colour.
     */
    data class ConstellationCluster(
        val constellation: SpiritRealmConstellation,
        val stars: List<SpiritRealmStar>,
        val bucketTier: String,
        val realmKey: String,
        var radius: Float,
        val phase: Float,
        var cx: Float = 0f,
        var cy: Float = 0f
    )

    /**
     * Box around every star position before zoom and pan, in plot pixels and including the fade-in
     * rise offset. clampMapPan projects it through the current zoom to bound panning. It is null
     * when no star was placed.
     */
    private data class MapRawBounds(
        val minX: Float,
        val maxX: Float,
        val minY: Float,
        val maxY: Float
    )

    /**
     * A background star in unit coordinates: x and y stay in [0, 1) through wrap01 and are scaled
     * to the screen only when drawn, while vx and vy are units per second. twinkle scales the
     * pulse speed, warmBias is the base share of the warm colour, and size is 1 or 2 pixels.
     */
    private data class DriftStar(
        var x: Float,
        var y: Float,
        val vx: Float,
        val vy: Float,
        val twinkle: Float,
        val warmBias: Float,
        val size: Int
    )

    // Small private value types that describe rectangles, sector shapes and clickable hitboxes.
    private data class PlotRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        val width: Int get() = right - left
        val height: Int get() = bottom - top
    }

    /**
     * An ellipse with centre (cx, cy) and half-axes rx and ry in screen pixels. Clusters of one
     * realm start on a spiral inside it and are then clamped to its bounding box minus a margin.
     */
    private data class RealmSector(
        val cx: Float,
        val cy: Float,
        val rx: Float,
        val ry: Float
    )

    /**
     * A placed map star after zoom, pan and overlap relaxation. key has the form
     * "constellationId:starName", the same form used by selectedKey, hoveredKey and the star list
     * rows, so two stars with one name in one constellation share a key. radius is 4 for greater
     * stars and 3 otherwise.
     */
    private data class StarPoint(
        val key: String,
        val constellation: SpiritRealmConstellation,
        val star: SpiritRealmStar,
        val x: Int,
        val y: Int,
        val radius: Int,
        val color: Int
    )

    /**
     * A node of a focused sign together with its assigned spirit. signIndex and nodeIndex identify
     * the node across frames, which is how the sky view finds the selected node again after the
     * ring has turned and the pixel positions have changed.
     */
    private data class SkyNodeHitbox(
        val x: Int,
        val y: Int,
        val signIndex: Int,
        val nodeIndex: Int,
        val star: SpiritRealmStar
    )

    /**
     * Click target for a whole sign: its point on the orbit, or its first node once the sign is
     * focused past 0.05.
     */
    private data class SkySignHitbox(
        val x: Int,
        val y: Int,
        val signIndex: Int
    )

    private data class UiRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        /**
         * Both edges are inclusive, so a point on right or bottom counts as inside.
         */
        fun contains(x: Int, y: Int): Boolean = x in left..right && y in top..bottom
    }

    private data class StarListHitbox(
        val key: String,
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int
    )

    private data class TierPill(
        val id: String,
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int
    )

    companion object {
        /**
         * With no payload, maybeAutoRefresh asks for data at most once per this many milliseconds.
         */
        private const val AUTO_REFRESH_COOLDOWN_MS = 2_000L
        /**
         * Height kept clear at the top for the header and the sign line. The lore panels and
         * corner panels are placed at or below it.
         */
        private const val TOP_CHROME = 56
        private const val ILZPAAK_LORE_DEFAULT_MAX_W = 304
        private const val ILZPAAK_LORE_FULL_MAX_W = 360
        private const val ILZPAAK_LORE_TOOLTIP_MAX_LINES = 4
        private const val ILZPAAK_LORE_FULL_MAX_LINES = 10
        private const val ILZPAAK_LORE_BRIEF_MAX_CHARS = 220
    }

    /**
     * Every attribute of each of the 260 stars comes from unitNoise on an index-tagged seed, so
     * the same field appears each time the screen opens. Speed lies between 0.010 and 0.050 units
     * per second, so a star needs at least 20 seconds to cross the screen. Size is 2 when the
     * star's noise value exceeds 0.82.
     */
    private val driftingStars: MutableList<DriftStar> = ArrayList(
        (0 until 260).map { idx ->
            val angle = unitNoise("sky_a_$idx") * (PI.toFloat() * 2.0f)
            val speed = 0.010f + (unitNoise("sky_s_$idx") * 0.040f)
            DriftStar(
                x = unitNoise("sky_x_$idx"),
                y = unitNoise("sky_y_$idx"),
                vx = cos(angle) * speed,
                vy = sin(angle) * speed,
                twinkle = 0.6f + (unitNoise("sky_t_$idx") * 1.0f),
                warmBias = unitNoise("sky_w_$idx"),
                size = if (unitNoise("sky_z_$idx") > 0.82f) 2 else 1
            )
        }
    )
    private var lastSkyDriftMs: Long = System.currentTimeMillis()
    private val ilzpaakSigns = SpiritRealmLoreRepository.ilzpaakSigns()
    private val spiritConstellations = SpiritRealmLoreRepository.constellations()
    /**
     * The placeholder keeps the pool non-empty. nextGreaterAncestral and nextLesserAncestral index
     * it with a modulo of its size, which would divide by zero on an empty list.
     */
    private val ancestralPool: List<SpiritRealmStar> = SpiritRealmLoreRepository.ancestralStars()
        .ifEmpty {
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
     * Property initialisers run in declaration order, so this must stay below ilzpaakSigns,
     * spiritConstellations and ancestralPool. It is built once and gives, for each sign index, the
     * spirit of every constellation node.
     */
    private val skySpiritAssignments = buildSkySpiritAssignments()
    /**
     * Height of the bottom info panel on the map. The plot stops mapInfoPanelGap pixels above it.
     */
    private val mapInfoPanelHeight = 58
    private val mapInfoPanelGap = 4
    /**
     * Time base for the map fade-in and rise, the ring rotation and the star twinkle. It is set at
     * construction and not reassigned anywhere in this class.
     */
    private var openedAtMs = System.currentTimeMillis()

    // Ilzpaak lore text reveal — restarts only for new text, instant when reduced motion is on
    private var ilzpaakLoreRevealedText = ""
    /**
     * Zero means no timed reveal, and visibleIlzpaakLore then returns the whole text.
     */
    private var ilzpaakLoreRevealStartedAt = 0L
    /**
     * The wrap cache is keyed by the visible text and the wrap width. Both lore renderers read and
     * write it, so a change of text or width from either one triggers a new wrap.
     */
    private var ilzpaakLoreCachedFor = ""
    private var ilzpaakLoreCachedWidth = -1
    private var ilzpaakLoreCachedWrapped = emptyList<String>()

    // Star domain text reveal
    private var starDomainRevealedText = ""
    private var starDomainRevealStartedAt = 0L

    /**
     * Compared against normalizeTier output, which only yields greater, lesser or dishonored.
     * "all" disables the filter.
     */
    private var tierFilter: String = "all" // all, greater, lesser, dishonored
    /**
     * Key of the chosen map star in "constellationId:starName" form. While it is blank, render
     * fills it with the first star of the first non-empty constellation.
     */
    private var selectedKey = ""
    private var hoveredKey = ""
    /**
     * Rebuilt on every map frame that has a payload. findHovered and renderSelectedPanel read the
     * latest list.
     */
    private var stars: List<StarPoint> = emptyList()
    private var tierPills: List<TierPill> = emptyList()
    private var starListHitboxes: List<StarListHitbox> = emptyList()
    private var lastAutoRefreshAtMs = 0L

    // Ilzpaak skyview mode
    private var displayMode = if (startInIlzpaak) DisplayMode.ILZPAAK_SKYVIEW else DisplayMode.REALM_MAP
    /**
     * Index into ilzpaakSigns of the sign drawn bright. Hover, clicks, arrow keys, V and
     * syncDivinationDefaults all move it.
     */
    private var highlightedIlzpaak = SpiritRealmLoreRepository.currentTimeConversion().monthIdx

    private var skySignHitboxes: List<SkySignHitbox> = emptyList()
    private var skyNodeHitboxes: List<SkyNodeHitbox> = emptyList()
    private var selectedSkyNode: SkyNodeHitbox? = null
    private var hoveredSkyNode: SkyNodeHitbox? = null
    /**
     * Birth month used by castDivination. It follows highlightedIlzpaak on hover and click, so
     * moving the mouse over the ring changes the month the next cast uses.
     */
    private var divinationMonthIdx = highlightedIlzpaak
    /**
     * Either "SA" or "FA"; the C key flips it.
     */
    private var divinationCalendar = "SA"
    /**
     * Null shows as "-" in the panel. Page Up and Page Down start from the current SA year when it
     * is null.
     */
    private var divinationYear: Int? = SpiritRealmLoreRepository.currentTimeConversion().saYear
    private var divinationDay = SpiritRealmLoreRepository.currentTimeConversion().dayOfMonth
    private var divinationSand = SpiritRealmLoreRepository.guessSandPath(SpiritRealmLoreRepository.currentTimeConversion())
    private var divinationResult: IlzpaakDivinationResult? = null
    /**
     * Whether the divination panel should be open. divinationPanelProgress eases toward it, so the
     * panel can still be drawn for a few frames after this turns false.
     */
    private var showDivinationPanel = false
    private var divinationPanelProgress = 0f
    private lateinit var divinationNameField: class_342
    /**
     * Set on every map frame and cleared in the sky view, so pointInRealmMap and mouseDragged
     * refuse map input outside map mode.
     */
    private var realmMapPlot: PlotRect? = null
    // Realm-map pan/zoom state.
    private var mapPanX = 0f
    private var mapPanY = 0f
    /**
     * Map scale applied around the plot centre. The wheel changes it in steps of 0.09 between
     * minMapZoom and maxMapZoom.
     */
    private var mapZoom = 1.18f
    private val minMapZoom = 0.36f
    private val maxMapZoom = 2.8f
    private var draggingMap = false
    private var mapRawBounds: MapRawBounds? = null

    // Ilzpaak focus animation
    private var focusedIlzpaakSign: Int? = null
    private var focusedIlzpaakProgress = 0f  // 0=off, 1=fully focused
    /**
     * Set to 1 to focus and 0 to release. updateIlzpaakFocusAnimation clears focusedIlzpaakSign
     * once the progress is back at 0.
     */
    private var focusedIlzpaakTarget = 0f    // lerp toward this

    // Hover tooltip
    private var hoveredIlzpaakSign: Int? = null
    /**
     * renderHoveredIlzpaakLore reads zero as no anchor and then falls back to the mouse position.
     */
    private var hoveredIlzpaakX = 0
    private var hoveredIlzpaakY = 0

    // Node info scrolling
    private var skyNodeInfoRect: UiRect? = null
    private var skyNodeInfoScroll = 0f
    private var skyNodeInfoMaxScroll = 0f
    private var skyNodeInfoKey = ""

    /**
     * Maps a string to a float in [0, 1). The string's hashCode is mixed by shifts, xors and
     * multiplies with wrapping Int arithmetic, then read as an unsigned 32-bit value divided by
     * 2^32. String.hashCode is fixed by the Java platform, so a seed yields the same value on
     * every frame and every run. This keeps the star fields, phases, jitter and rotations stable.
     */
    private fun unitNoise(seed: String): Float {
        val n = seed.hashCode()
        val x = ((n shr 11) xor n) * 1597334677
        val y = ((x shr 9) xor x) * 1979193377
        val z = (y shr 15) xor y
        // The Long mask turns a negative Int into the upper half of the range, so the result never
        // comes out negative.
        val normalized = (z.toLong() and 0xffffffffL).toDouble() / 4294967296.0
        return normalized.toFloat()
    }

    /**
     * Both lore renderers call this every frame. The early return keeps the running start time, so
     * a reveal restarts only when the shown text changes, for example when Shift switches between
     * brief and full lore.
     */
    private fun startIlzpaakLoreReveal(fullText: String) {
        if (fullText == ilzpaakLoreRevealedText) return
        ilzpaakLoreRevealedText = fullText
        ilzpaakLoreRevealStartedAt = if (ctx.config.current.ui.reducedMotion) 0L else System.currentTimeMillis()
        ilzpaakLoreCachedFor = ""   // invalidate wrap cache so it recomputes on first render
    }

    /**
     * Shows 60 characters per second since the start, so 500 ms in gives 30 characters. The count
     * is clamped to the text length, so substring never runs past the end.
     */
    private fun visibleIlzpaakLore(): String {
        if (ilzpaakLoreRevealStartedAt == 0L) return ilzpaakLoreRevealedText
        val charsPerSec = 60L
        val elapsed = System.currentTimeMillis() - ilzpaakLoreRevealStartedAt
        val shown = ((elapsed * charsPerSec) / 1000L).toInt().coerceAtMost(ilzpaakLoreRevealedText.length)
        return if (shown >= ilzpaakLoreRevealedText.length) ilzpaakLoreRevealedText
        else ilzpaakLoreRevealedText.substring(0, shown)
    }

    /**
     * True only while a timed reveal has not yet reached the end of its text. mouseClicked uses it
     * so that a left click on the lore panel finishes the text instead of reaching the ring below.
     */
    private fun isIlzpaakLoreRevealActive(): Boolean =
        ilzpaakLoreRevealStartedAt != 0L &&
            visibleIlzpaakLore().length < ilzpaakLoreRevealedText.length

    // Tooltip/panel anchors synced to the drawn rects each frame.
    private var ilzpaakLorePanelLeft = 0
    private var ilzpaakLorePanelTop = 0
    private var ilzpaakLorePanelRight = 0
    private var ilzpaakLorePanelBottom = 0

    /**
     * Moves the start 99999 ms back rather than to zero. At 60 characters per second this uncovers
     * the first 5999 characters at once, while isIlzpaakLoreRevealActive keeps measuring elapsed
     * time.
     */
    private fun completeIlzpaakLoreRevealNow() {
        if (ilzpaakLoreRevealStartedAt != 0L) {
            ilzpaakLoreRevealStartedAt = System.currentTimeMillis() - 99999L
        }
    }

    /**
     * The bounds are those last drawn by a lore renderer. renderHoveredIlzpaakLore zeroes them
     * when the lore is blank.
     */
    private fun isPointInIlzpaakLorePanel(mx: Int, my: Int): Boolean =
        mx in ilzpaakLorePanelLeft..ilzpaakLorePanelRight &&
            my in ilzpaakLorePanelTop..ilzpaakLorePanelBottom

    /**
     * Same reveal scheme as the lore text, applied to the domain line of the selected map star and
     * without a wrap cache. renderSelectedPanel calls it every frame, so the text restarts only
     * when another star is shown.
     */
    private fun startStarDomainReveal(fullText: String) {
        if (fullText == starDomainRevealedText) return
        starDomainRevealedText = fullText
        starDomainRevealStartedAt = if (ctx.config.current.ui.reducedMotion) 0L else System.currentTimeMillis()
    }

    private fun visibleStarDomain(): String {
        if (starDomainRevealStartedAt == 0L) return starDomainRevealedText
        val charsPerSec = 60L
        val elapsed = System.currentTimeMillis() - starDomainRevealStartedAt
        val shown = ((elapsed * charsPerSec) / 1000L).toInt().coerceAtMost(starDomainRevealedText.length)
        return if (shown >= starDomainRevealedText.length) starDomainRevealedText
        else starDomainRevealedText.substring(0, shown)
    }

    /**
     * Creates the divination name field at fixed coordinates. renderDivinationInfo moves and
     * resizes it on each frame the panel is drawn, and render sets its field_22764 flag from the
     * panel progress. The method then asks the module for a forced refresh without a failure
     * notice and resets the divination date from the current snapshot, passing a null clock when
     * no payload exists yet.
     */
    override fun method_25426() {
        method_37067()
        val nameField = class_342(field_22793, 22, 194, 176, 14, class_2561.method_43470("Name"))
        nameField.method_1880(40)
        nameField.method_1852("Unknown Kub")
        nameField.method_47404(class_2561.method_43470("Kub name for divination"))
        nameField.field_22764 = displayMode == DisplayMode.ILZPAAK_SKYVIEW && showDivinationPanel
        method_37063(nameField)
        divinationNameField = nameField
        module.requestRefresh(force = true, notifyOnFail = false)
        syncDivinationDefaults(module.snapshot())
    }

    /**
     * Bound to I, and to K from the map. It clears hover, selection and dragging and takes the
     * sign index from the payload's current sign when one matches. It then runs
     * syncDivinationDefaults, which sets highlightedIlzpaak and divinationMonthIdx from the clock
     * conversion.
     */
    fun openIlzpaakMode() {
        displayMode = DisplayMode.ILZPAAK_SKYVIEW
        showDivinationPanel = false
        selectedSkyNode = null
        hoveredSkyNode = null
        draggingMap = false
        val fromPayload = inferIlzpaakFromPayload(module.snapshot())
        if (fromPayload >= 0) {
            highlightedIlzpaak = fromPayload
            divinationMonthIdx = fromPayload
        }
        syncDivinationDefaults(module.snapshot())
    }

    /**
     * Drops the focus and the divination panel at once, with no closing animation. The map's own
     * state (selectedKey, tierFilter, pan and zoom) is kept from the last visit.
     */
    private fun openRealmMapMode() {
        displayMode = DisplayMode.REALM_MAP
        showDivinationPanel = false
        selectedSkyNode = null
        hoveredSkyNode = null
        focusedIlzpaakSign = null
        focusedIlzpaakProgress = 0f
        focusedIlzpaakTarget = 0f
        showDivinationPanel = false
        divinationPanelProgress = 0f
        divinationNameField?.method_25365(false)
    }

    override fun method_25420(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        // Intentionally empty: skips the default screen background
    }

    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        val payload = module.snapshot()
        maybeAutoRefresh(payload)
        updateDivinationPanelAnimation()
        // The field's field_22764 flag follows the same 0.06 progress threshold that
        // divinationPanelRect uses to route clicks to the panel.
        divinationNameField?.let {
            it.field_22764 = displayMode == DisplayMode.ILZPAAK_SKYVIEW && divinationPanelProgress > 0.06f
        }

        // Each branch empties the other mode's hitboxes so that targets left over from a previous
        // mode cannot be hit.
        if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
            realmMapPlot = null
            tierPills = emptyList()
            starListHitboxes = emptyList()
            renderIlzpaakSkyview(dc, payload, mx, my)
            renderFooter(dc, payload)
        } else {
            skySignHitboxes = emptyList()
            skyNodeHitboxes = emptyList()
            renderSkyBackdrop(dc)
            renderHeader(dc, payload)
            // The plot keeps 16 px side margins and runs from y 44 to the top of the info panel
            // less the gap. On a 480 by 270 screen that is x 16 to 464 and y 44 to 208.
            val plot = PlotRect(16, 44, field_22789 - 16, field_22790 - mapInfoPanelHeight - mapInfoPanelGap)
            realmMapPlot = plot
            renderTierPills(dc, plot, mx, my)
            if (payload == null) {
                dc.method_27534(
                    field_22793,
                    class_2561.method_43470(
                        if (module.isRefreshing()) "Syncing Spirit Realm data..."
                        else "Loading local Spirit Index data..."
                    ),
                    field_22789 / 2,
                    field_22790 / 2,
                    0xFFC8C8A0.toInt()
                )
                renderFooter(dc, null)
            } else {
                if (selectedKey.isBlank()) {
                    val first = payload.constellations.firstOrNull { it.stars.isNotEmpty() }
                        ?.let { constellation -> "${constellation.id}:${constellation.stars.first().name}" }
                    if (first != null) {
                        selectedKey = first
                    }
                }
                // buildStars records mapRawBounds, which clampMapPan needs, so the first build
                // comes before clamping. If clamping moved the pan, the stars are built again so
                // that this frame already shows the corrected position.
                stars = buildStars(payload, plot)
                if (clampMapPan(plot)) {
                    stars = buildStars(payload, plot)
                }
                val hovered = findHovered(mx, my)
                hoveredKey = hovered?.key.orEmpty()
                // Stars are drawn between method_44379 and method_44380. The bounds are inset 1 px
                // and start 22 px below the plot top, under the tier pill row that spans top+6 to
                // top+20.
                dc.method_44379(plot.left + 1, plot.top + 22, plot.right - 1, plot.bottom - 1)
                renderConstellations(dc, stars)
                dc.method_44380()
                renderSelectedPanel(dc, payload, mx, my)
                renderFooter(dc, payload)
            }
        }

        // Called after the custom drawing, so anything the parent class draws lands on top of it.
        super.method_25394(dc, mx, my, delta)

        if (!ctx.config.current.ui.reducedMotion) {
            drawOpenFadeWash(dc)
        }
    }

    /**
     * Paints a vertical gradient in 2 px bands. With t running from 0 at the top to 1 at the
     * bottom, bridge rises to 1 at t = 0.56 and falls to 0 at t = 1, and threeWay adds a sine term
     * of up to 0.35. Their sum mixes top toward mid, and then t*t*0.58 of the bottom colour is
     * mixed in. At t = 0.56, bridge is 1, threeWay is about 0.30, blend is about 0.95 and the
     * bottom share is about 0.18.
     */
    private fun renderSkyBackdrop(dc: class_332) {
        stepDriftingSky()
        val top = 0x08162E
        val mid = 0x1A3F7A
        val bottom = 0x090F22
        var y = 0
        while (y < field_22790) {
            // coerceAtLeast(1) keeps a one-pixel-high screen from dividing by zero.
            val t = y.toFloat() / (field_22790 - 1).coerceAtLeast(1)
            val bridge = if (t < 0.56f) (t / 0.56f) else ((1f - ((t - 0.56f) / 0.44f)).coerceAtLeast(0f))
            val threeWay = ((sin((t.toDouble() * PI * 1.75) - 0.70) + 1.0) * 0.5).toFloat() * 0.35f
            val blend = (bridge * 0.65f + threeWay).coerceIn(0f, 1f)
            val topToMid = mixColor(top, mid, blend)
            val color = mixColor(topToMid, bottom, (t * t * 0.58f).coerceIn(0f, 1f))
            dc.method_25294(0, y, field_22789, (y + 2).coerceAtMost(field_22790), argb(0xFF, color))
            y += 2
        }
        dc.method_25294(0, 0, field_22789, field_22790, argb(0x48, 0x183667))
        dc.method_25294(
            0,
            (field_22790 * 0.24f).toInt(),
            field_22789,
            (field_22790 * 0.84f).toInt(),
            argb(0x38, 0x2E5C96)
        )

        renderDriftingStars(dc, coolRgb = 0xAFC9FF, warmRgb = 0xBBD4FF, alphaBase = 132, alphaRange = 74)

    }

    /**
     * Draws up to three lines at y 5, 17 and 29 inside a 42 px bar, each passed through
     * method_27523 with the screen width less 32. Without a payload only the title is drawn, since
     * the clock and the current sign come from the payload.
     */
    private fun renderHeader(dc: class_332, payload: SpiritRealmPayload?) {
        dc.method_25294(0, 0, field_22789, 42, 0xA0101018.toInt())
        dc.method_73198(0, 0, field_22789, 42, 0xFF3E4A73.toInt())

        if (payload == null) {
            dc.method_27535(
                field_22793,
                class_2561.method_43470(
                    if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) "Ilzpaak" else "Spirit Realm"
                ),
                16,
                13,
                0xFFA9C8FF.toInt()
            )
            return
        }

        val conv = SpiritRealmLoreRepository.conversionFromClock(payload.clock)
        val titleRaw = if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) "Ilzpaak" else "Spirit Realm"
        val title = field_22793.method_27523(titleRaw, field_22789 - 32)
        val clock = field_22793.method_27523(
            "SA ${conv.saYear} / FA ${conv.faYear} - ${conv.monthOrcish} Day ${conv.dayOfMonth}",
            field_22789 - 32
        )
        val sign = field_22793.method_27523(
            "Current sign: ${payload.currentSign.name} - ${payload.currentSign.domain}",
            field_22789 - 32
        )

        dc.method_27535(field_22793, class_2561.method_43470(title), 16, 5, 0xFFA9C8FF.toInt())
        dc.method_27535(field_22793, class_2561.method_43470(clock), 16, 17, 0xFFD6C589.toInt())
        dc.method_27535(field_22793, class_2561.method_43470(sign), 16, 29, 0xFF9FAED1.toInt())
    }

        /**
         * Lays the four pills left to right from plot.left + 8. Each is as wide as its label plus
         * 16, with a 6 px gap, so a 20 px label gives a 36 px pill and the next one starts 42 px
         * later. The list is replaced every frame, and mouseClicked tests the stored rectangles.
         */
        private fun renderTierPills(dc: class_332, plot: PlotRect, mx: Int, my: Int) {
        val x0 = plot.left + 8
        val y0 = plot.top + 6
        val h = 14

        val options = listOf(
            "all" to "All",
            "greater" to "Greater",
            "lesser" to "Lesser",
            "dishonored" to "Dishonored"
        )

        val pills = mutableListOf<TierPill>()
        var x = x0
        for ((id, label) in options) {
            val w = field_22793.method_1727(label) + 16
            val hovered = mx in x until (x + w) && my in y0 until (y0 + h)
            val active = tierFilter == id

            val bg = if (active) 0x664578B8 else if (hovered) 0x4438465E else 0x330E182B
            dc.method_25294(x, y0, x + w, y0 + h, bg)
            dc.method_73198(x, y0, w, h, if (active) 0xFF7AB9FF.toInt() else 0xFF355173.toInt())
            dc.method_27534(field_22793, class_2561.method_43470(label), x + w / 2, y0 + 3, 0xFFD5E6FF.toInt())

            pills.add(TierPill(id, x, y0, w, h))
            x += w + 6
        }
        tierPills = pills
    }

    /**
     * Dotted lines join stars in list order within each constellation id. groupBy keeps first-seen
     * order, so the line path follows the order in which buildStars emitted the stars. A selected
     * star grows by 2 px and a hovered one by 1 px; selection wins when both hold.
     */
    private fun renderConstellations(dc: class_332, pts: List<StarPoint>) {
        val byConstellation = pts.groupBy { it.constellation.id }
        for ((_, arr) in byConstellation) {
            for (i in 0 until (arr.size - 1)) {
                drawLine(dc, arr[i], arr[i + 1], 0x66B6CCFF)
            }
        }

        for (p in pts) {
            val hot = p.key == hoveredKey
            val selected = p.key == selectedKey
            val size = when {
                selected -> p.radius + 2
                hot -> p.radius + 1
                else -> p.radius
            }
            drawStar(dc, p.x, p.y, size, p.color)
        }
    }

    /**
     * Shows the selected star, else the hovered one, else a prompt. selectedKey can name a star
     * that the tier filter has removed, and then the hovered star or the prompt appears instead.
     * The right column lists at most three stars with click hitboxes; the rest are only counted as
     * "+N more" and can be picked on the map.
     */
    private fun renderSelectedPanel(dc: class_332, p: SpiritRealmPayload, mx: Int, my: Int) {
        val s = stars.firstOrNull { it.key == selectedKey }
            ?: stars.firstOrNull { it.key == hoveredKey }
            ?: run {
                val panelY = field_22790 - mapInfoPanelHeight
                dc.method_25294(0, panelY, field_22789, field_22790, 0xBA0A0D17.toInt())
                dc.method_73198(0, panelY, field_22789, mapInfoPanelHeight, 0xFF33466B.toInt())
                starListHitboxes = emptyList()
                dc.method_27535(field_22793, class_2561.method_43470("Select a star to inspect its lore."), 16, panelY + 12, 0xFFBBC8E0.toInt())
                return
            }
        val star = s.star
        val constellation = s.constellation
        val panelY = field_22790 - mapInfoPanelHeight

        dc.method_25294(0, panelY, field_22789, field_22790, 0xBA0A0D17.toInt())
        dc.method_73198(0, panelY, field_22789, mapInfoPanelHeight, 0xFF33466B.toInt())
        // The list column starts at 61% of the width but never before x 320. A 400 px screen gives
        // 320 and an 800 px screen gives 488.
        val listX = (field_22789 * 0.61f).toInt().coerceAtLeast(320)
        val domainFull = constellation.name + " - " + star.domain.ifBlank { "No domain" }
        startStarDomainReveal(domainFull)

        dc.method_27535(
            field_22793,
            class_2561.method_43470(star.name + "  [" + star.tier + "]"),
            16,
            panelY + 8,
            tierColor(star.tier)
        )
        dc.method_27535(
            field_22793,
            class_2561.method_43470(visibleStarDomain()),
            16,
            panelY + 20,
            0xFFB4C2DD.toInt()
        )

        // Counts every star in the payload, not only those passing the tier filter.
        val spiritCount = p.constellations.sumOf { it.stars.size }
        dc.method_27535(field_22793, class_2561.method_43470("Spirit index: $spiritCount stars"), 16, panelY + 34, 0xFF6E84AE.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Constellation Stars (${constellation.stars.size})"), listX, panelY + 8, 0xFFD9C79D.toInt())

        val hitboxes = mutableListOf<StarListHitbox>()
        val maxRows = 3
        val rowHeight = 14
        var ly = panelY + 22
        val starsHere = constellation.stars
        for (st in starsHere.take(maxRows)) {
            val key = constellation.id + ":" + st.name
            val isSelected = key == selectedKey
            val isHovered = mx in listX..(field_22789 - 18) && my in ly..(ly + rowHeight - 2)
            if (isSelected || isHovered) {
                dc.method_25294(listX - 4, ly - 1, field_22789 - 14, ly + rowHeight - 3, if (isSelected) 0x553A5E8A else 0x3334445B)
            }
            val marker = if (isSelected) ">" else "-"
            val label = "$marker ${st.name} [${normalizeTier(st.tier)}]"
            dc.method_27535(field_22793, class_2561.method_43470(label), listX, ly, tierColor(st.tier))
            // The hitbox spans from 4 px left of the text to 14 px short of the right edge and is
            // 12 px high, matching the highlight band drawn above it.
            hitboxes.add(StarListHitbox(key, listX - 4, ly - 1, (field_22789 - 14) - (listX - 4), 12))
            ly += rowHeight
        }
        if (starsHere.size > maxRows) {
            dc.method_27535(field_22793, class_2561.method_43470("+${starsHere.size - maxRows} more"), listX, ly + 2, 0xFF8FA2C8.toInt())
        }
        starListHitboxes = hitboxes

    }

    private fun renderFooter(dc: class_332, p: SpiritRealmPayload?) {
        // One status line at the bottom: sync state, then the keys of the current mode. It is
        // trimmed short of the star list column of the map info panel.
        val status = when {
            module.isRefreshing() -> "Syncing..."
            p == null -> "No Spirit payload yet"
            else -> "Updated ${((System.currentTimeMillis() - p.fetchedAtEpochMs) / 1000L).coerceAtLeast(0L)}s ago"
        }
        val keys = if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) "R refresh | Esc back"
        else "0-3 tier | Drag pan | Wheel zoom | I Ilzpaak | R refresh | Esc back"
        // Trimmed to 24 px short of the star list column computed in renderSelectedPanel, so the
        // footer does not run under that list.
        val line = field_22793.method_27523("$status | $keys", (field_22789 * 0.61f).toInt() - 24)
        dc.method_27535(field_22793, class_2561.method_43470(line), 16, field_22790 - 12, 0xFF6E84AE.toInt())
    }

    /**
     * Lays each sign on an ellipse that turns once every 62 seconds and draws its edges, nodes and
     * label. Sign hitboxes are collected from the builder and node hitboxes into nodeHits. Signs
     * are spaced evenly starting at the top of the ellipse; with 12 signs, index 3 sits at the
     * right end when the screen opens. Hovering a sign or node changes highlightedIlzpaak and
     * divinationMonthIdx during drawing, before the header and panels read them.
     */
    private fun renderIlzpaakSkyview(dc: class_332, payload: SpiritRealmPayload?, mx: Int, my: Int) {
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
        val rot = ((System.currentTimeMillis() - openedAtMs) / 62000.0) * (PI * 2.0)
        val focusedLocal = focusedIlzpaakSign
        val focusBlend = focusedIlzpaakProgress
        val nodeHits = mutableListOf<SkyNodeHitbox>()

        skySignHitboxes = buildList {
            hoveredIlzpaakSign = null
            hoveredSkyNode = null
            var bestNodeDistSq = Float.MAX_VALUE
            ilzpaakSigns.forEachIndexed { idx, sign ->
                val px = cx + cos(rot + (PI * 2.0 * idx / ilzpaakSigns.size) - PI / 2.0).toFloat() * rx
                val py = cy + sin(rot + (PI * 2.0 * idx / ilzpaakSigns.size) - PI / 2.0).toFloat() * ry
                val isFocused = focusedLocal == idx
                val isHot = idx == highlightedIlzpaak
                // Offsets are truncated to Int before squaring. A sign counts as hovered within 74
                // px of its orbit point, and while a different sign is focused, only once that
                // focus has faded below 0.1.
                val isHover = ((mx - px).toInt() * (mx - px).toInt() + (my - py).toInt() * (my - py).toInt()) <= 74 * 74
                if (isHover && (focusedLocal == null || isFocused || focusBlend < 0.1f)) {
                    highlightedIlzpaak = idx
                    divinationMonthIdx = idx
                    hoveredIlzpaakSign = idx
                    hoveredIlzpaakX = px.roundToInt()
                    hoveredIlzpaakY = py.roundToInt()
                }
                // Signs other than the focused one fade as the focus progresses but keep at least
                // 14% visibility.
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
                        // Example with 10 nodes: node 5 has a stagger of 0.14. At focusBlend 0.5,
                        // p is 0.36 / 0.86, about 0.42, which smoothstep turns into about 0.38 of
                        // the way to its focus position.
                        val stagger = (nodeIndex.toFloat() / max(nodes.size, 1)) * 0.28f
                        val p = ((focusBlend - stagger) / max(1f - stagger, 0.25f)).coerceIn(0f, 1f)
                        p * p * (3f - 2f * p)
                    } else 0f
                    spritePos += lerp(orbitX, expandedX, localBlend) to lerp(orbitY, expandedY, localBlend)
                }

                // edge.a and edge.b index spritePos, so each edge must refer to an existing node
                // index of the same sign.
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
                    // Nodes can be hovered only on the focused sign, and only after 28% of the
                    // focus animation. Among all nodes within 15 px, the nearest one becomes
                    // hoveredSkyNode.
                    val nodeTargetable = isFocused && focusBlend >= 0.28f
                    val nodeHot = nodeTargetable && distSq <= 15f * 15f
                    if (nodeHot && star != null && distSq < bestNodeDistSq) {
                        bestNodeDistSq = distSq
                        hoveredSkyNode = SkyNodeHitbox(nx, ny, idx, nodeIndex, star)
                    }
                    val selectedThis = selectedSkyNode?.let { it.signIndex == idx && it.nodeIndex == nodeIndex } == true
                    val showRing = nodeTargetable && (selectedThis || nodeHot)
                    // Radius 4 marks the selected or hovered node, radius 3 the first and last
                    // nodes of the highlighted sign, and radius 2 the rest. Each node gets a glow
                    // square one pixel larger than its core.
                    val rr = if (showRing) 4 else if (isHot && (nodeIndex == 0 || nodeIndex == nodes.lastIndex)) 3 else 2
                    val alpha = (nodeVisibility * (if (isHot || isFocused || nodeHot) 255 else 220)).roundToInt().coerceIn(30, 255)
                    val core = argb(alpha, 0xFFF6DA)
                    val glowAlpha = (nodeVisibility * (if (isHot || isFocused || nodeHot) 220 else 130)).roundToInt().coerceIn(24, 230)
                    val glow = argb(glowAlpha, if (nodeHot) 0xFFEAA6 else 0xFFD470)
                    dc.method_25294(nx - rr - 1, ny - rr - 1, nx + rr + 2, ny + rr + 2, glow)
                    dc.method_25294(nx - rr, ny - rr, nx + rr + 1, ny + rr + 1, core)
                    if (star != null && nodeTargetable) {
                        nodeHits += SkyNodeHitbox(nx, ny, idx, nodeIndex, star)
                    }
                }

                val label = sign.orcish
                // While the sign is focused, the label sits 26 px below the mean of the node
                // positions. Otherwise it sits 44 px below the orbit point, scaled with the sign.
                val labelCenter = if (isFocused && focusBlend > 0f) {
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

                // Once the sign is focused past 0.05, its 72 px click circle follows the first
                // node of the enlarged figure instead of the orbit point.
                val signHitPos = if (isFocused && focusBlend > 0.05f) spritePos.firstOrNull() ?: (px to py) else (px to py)
                add(SkySignHitbox(signHitPos.first.roundToInt(), signHitPos.second.roundToInt(), idx))
            }
        }
        skyNodeHitboxes = nodeHits

        // A hovered node overrides the hovered sign because it is applied after the loop.
        hoveredSkyNode?.let { node ->
            highlightedIlzpaak = node.signIndex
            divinationMonthIdx = node.signIndex
        }

        renderHeader(dc, payload)
        // The index is clamped into the list range before lookup. The line shows the orcish and
        // elven names and the shape of the highlighted sign.
        val active = ilzpaakSigns[highlightedIlzpaak.coerceIn(0, ilzpaakSigns.lastIndex)]
        dc.method_27534(field_22793, class_2561.method_43470("${active.orcish} | ${active.elven} | ${active.constellationShape}"), field_22789 / 2, 48, 0xFFC9B07A.toInt())

        dc.method_27534(field_22793, class_2561.method_43470("Spirit: ${active.spirit} | Click sign to focus, then stars for spirits | V divination | K Spirit Realm"), field_22789 / 2, field_22790 - 24, 0xFFA88D58.toInt())
        if (focusedLocal != null && focusBlend > 0.1f) {
            dc.method_27534(field_22793, class_2561.method_43470("Focused constellation. Right-click anywhere to return."), field_22789 / 2, field_22790 - 36, 0xFFD6C89A.toInt())
        }
        // The focused lore panel takes priority. The hover tooltip appears only when no focused
        // panel was drawn and no node is hovered or selected.
        val focusedLorePanelVisible = renderFocusedIlzpaakLore(dc)

        if (!focusedLorePanelVisible && hoveredSkyNode == null && selectedSkyNode == null) {
            renderHoveredIlzpaakLore(dc, mx, my)
        }
        renderSkyNodeInfo(dc)
        if (divinationPanelProgress > 0.01f) {
            renderDivinationInfo(dc, payload)
        }
    }

    /**
     * Describes the hovered node, else the selected one, in a corner panel; with neither, its
     * rectangle and scroll state are cleared. The width wants at least 200 px or the widest text
     * plus 16 and is held between 188 and min(348, width - 24). The height is 30 plus 10 per line,
     * counting at least two lines, and is held between 66 and half the screen height but never
     * below 76. Four lines give 70.
     */
    private fun renderSkyNodeInfo(dc: class_332) {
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
        // Blank when signIndex is out of range, and then no sign line is wrapped or drawn.
        val signLine = ilzpaakSigns.getOrNull(node.signIndex)?.let { "Sign: ${it.orcish}" } ?: ""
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
        val nameLines = field_22793.wrapPlain(title, bodyWidth).take(2)
        val subtitleLines = field_22793.wrapPlain(subtitle, bodyWidth).take(2)
        val signLines = if (signLine.isBlank()) emptyList() else field_22793.wrapPlain(signLine, bodyWidth).take(1)
        val lineCount = (nameLines.size + subtitleLines.size + signLines.size).coerceAtLeast(2)
        val h = (22 + lineCount * 10 + 8).coerceIn(66, (field_22790 / 2).coerceAtLeast(76))
        // The panel goes to the screen corner farthest from the node so that it does not cover the
        // node.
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

        val key = node.signIndex.toString() + ":" + node.nodeIndex + ":" + star.name
        skyNodeInfoKey = key
        skyNodeInfoScroll = 0f
        skyNodeInfoMaxScroll = 0f
    }

    /**
     * Slides in from the right: at progress t the panel sits (1 - t) * 26 px right of its resting
     * place, and its fill and border alpha scale with t. Its rectangle must match
     * divinationPanelRect, which mouseClicked uses. Rows go through the local drawLine, which
     * stops drawing once a row would start past bottom - 10.
     */
    private fun renderDivinationInfo(dc: class_332, payload: SpiritRealmPayload?) {
        val t = divinationPanelProgress.coerceIn(0f, 1f)
        if (t <= 0.001f) return

        val conv = SpiritRealmLoreRepository.conversionFromClock(payload?.clock)
        // On a 480 by 270 screen the panel is 360 by 150. On a 300 px wide screen it narrows to
        // 260.
        val panelW = 360.coerceAtMost(field_22789 - 40)
        val panelH = 288.coerceAtMost(field_22790 - 120)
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
        line += 11 + 18

        val result = divinationResult
        if (result != null) {
            line += 2
            drawLine("Result: ${result.sign.orcish} (${result.sign.spirit})", 0xFFE8D39E.toInt())
            drawLine(result.dateLabel, 0xFFC9B287.toInt())
            drawLine(result.ageNote, 0xFFB7A783.toInt())
            val contentTop = line + 2
            val contentBottom = bottom - 8
            // The reading is wrapped to the panel width and cut at the last row that fits between
            // method_44379 and method_44380.
            dc.method_44379(left + 8, contentTop, right - 8, contentBottom)

            var y = contentTop
            for (wrapped in field_22793.wrapPlain(result.reading, right - left - 16)) {
                if (y > contentBottom - 10) break
                dc.method_27535(field_22793, class_2561.method_43470(wrapped), left + 8, y, 0xFFAFA4BB.toInt())
                y += 10
            }
            dc.method_44380()
        }
    }

    /**
     * Uses the same geometry as renderDivinationInfo, but returns null in map mode, when the panel
     * is closed, or when its progress is at most 0.06. A closing panel therefore stops taking
     * clicks as soon as showDivinationPanel turns false, while it is still sliding out.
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

    /**
     * Rebuilds the map every frame in this order: tier filter, cluster sizing, placement in realm
     * sectors, lore anchors, per-star offsets, zoom and pan, then overlap relaxation. Clusters are
     * rebuilt from scratch, so the only layout data carried between frames is mapRawBounds.
     */
    private fun buildStars(payload: SpiritRealmPayload, plot: PlotRect): List<StarPoint> { // a list of 2d points representing all stars
        val clusters = ArrayList<ConstellationCluster>()

        // Expand the realm constellations, then keep only the stars that pass the tier filter.
        expandRealmConstellations(payload.constellations).forEach { constellation ->
            val filtered = constellation.stars.filter {
                // normalizeTier maps unknown tiers to greater, so stars with any other tier text
                // pass the Greater filter.
                tierFilter == "all" || normalizeTier(it.tier) == tierFilter
            }
            // dont add if the connstelletaion is empty.
            if (filtered.isEmpty()) return@forEach

            // Order the stars per constellation.
            val orderedStars = orderStarsForConstellation(constellation.id, filtered)

            // Under the "all" filter the constellation's own tier picks the radius. Under any
            // other filter every cluster uses the filter tier.
            val clusterTier = if (tierFilter == "all") normalizeTier(constellation.tier) else tierFilter
            // The radius grows with the star count within tier limits. A greater cluster of 10
            // stars gets 20 + 19 = 39, and a lesser one of 30 stars hits the 54 cap.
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
        // Each realm's sector is sized by its own cluster count. Realms missing from grouped get a
        // count of 0.
        val sectors = mapOf(
            "elemental" to realmSectorFor(plot, "elemental", grouped["elemental"]?.size ?: 0),
            "immortal" to realmSectorFor(plot, "immortal", grouped["immortal"]?.size ?: 0),
            "ancestral" to realmSectorFor(plot, "ancestral", grouped["ancestral"]?.size ?: 0),
            "unknown" to realmSectorFor(plot, "unknown", grouped["unknown"]?.size ?: 0)
        )

        grouped.forEach { (realm, entries) ->
            val sorted = entries.sortedBy { it.constellation.id }
            val densityScale = clusterDensityScale(sorted.size) // keeps constellations smaller if theres a bunch of them in the realm
            // Example: a realm with 30 clusters scales by 0.70, so a radius of 39 becomes 27.3. No
            // cluster drops below 11.
            sorted.forEach { it.radius = (it.radius * densityScale).coerceAtLeast(11f) }
            val sector = sectors[realm] ?: sectors.getValue("unknown") // we default to the sector being in whatever was set in unknown
            placeClustersInSector(sorted, sector) // now theyre all in their correct sectors
        }

        // Then we apply lore anchors to the constellations.
        applyLoreAnchors(clusters, plot)


        // The fade-in lifts stars from 30% of the plot height below their place over 1.2 s. With a
        // plot 164 px high, the offset at 600 ms is 24 px.
        val elapsedMs = System.currentTimeMillis() - openedAtMs
        val fadeIn = (elapsedMs.toFloat() / 1200f).coerceAtMost(1f)
        val riseOffset = ((1f - fadeIn) * plot.height * 0.30f).toInt()
        val centerX = plot.left + plot.width / 2f
        val centerY = plot.top + plot.height / 2f
        val stars = ArrayList<StarPoint>()
        var rawMinX = Float.POSITIVE_INFINITY
        var rawMaxX = Float.NEGATIVE_INFINITY
        var rawMinY = Float.POSITIVE_INFINITY
        var rawMaxY = Float.NEGATIVE_INFINITY

        // The order is elemental, immortal, ancestral, then other, each sorted by name. It sets
        // the star list order, which drives the drawing and the pair order in resolveStarStacking.
        clusters.sortedWith(compareBy<ConstellationCluster>({
            when (it.realmKey) {
                "elemental" -> 0
                "immortal" -> 1
                "ancestral" -> 2
                else -> 3
            }
        }, { it.constellation.name })).forEach { cluster ->
            val offsets = buildConstellationOffsets(cluster.constellation.id, cluster.stars.size) // per-star offsets within the cluster
            // The constellation's own hex colour is used when it is valid; otherwise the colour of
            // its bucket tier is used.
            val currentColor = parseHexColor(cluster.constellation.color, tierColor(cluster.bucketTier))
            cluster.stars.forEachIndexed { index, star ->
                val offset = offsets.getOrElse(index) { 0f to 0f }

                // Adds jitter of up to 1.9 px each way, fixed per constellation id and star name.
                val nx = unitNoise("${cluster.constellation.id}_${star.name}_x") - 0.5f // seeded by the constellation id and the star name
                val ny = unitNoise("${cluster.constellation.id}_${star.name}_y") - 0.5f // same here
                val jx = nx * 3.8f
                val jy = ny * 3.8f

                val rawX = (cluster.cx + (offset.first * cluster.radius) + jx).roundToInt()
                // Vertical offsets are squeezed to 92% of the radius, and the rise offset is added
                // after rounding.
                val rawY = (cluster.cy + (offset.second * cluster.radius * 0.92f) + jy).roundToInt() + riseOffset

                rawMinX = min(rawMinX, rawX.toFloat())
                rawMaxX = max(rawMaxX, rawX.toFloat())
                rawMinY = min(rawMinY, rawY.toFloat())
                rawMaxY = max(rawMaxY, rawY.toFloat())

                // Zoom is applied around the plot centre, then the pan is added. With centre 240,
                // raw x 300, zoom 1.18 and pan 10, the result is 60 * 1.18 + 250 = 320.8, drawn at
                // 321.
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

        // The bounds come from positions before zoom, pan and stacking.
        mapRawBounds = if (stars.isEmpty()) null else MapRawBounds(rawMinX, rawMaxX, rawMinY, rawMaxY)
        return resolveStarStacking(stars)
    }

    /**
     * Only the prefix is tested, so the _cluster_N ids made by expandRealmConstellations stay in
     * the ancestral realm.
     */
    private fun realmKeyForConstellation(constellationId: String): String {
        return when {
            constellationId.startsWith("elemental_realm_") -> "elemental"
            constellationId.startsWith("immortal_realm_") -> "immortal"
            constellationId.startsWith("ancestral_realm_") -> "ancestral"
            else -> "unknown"
        }
    }

    /**
     * Elemental sits upper left at 22% by 34% of the plot, immortal upper right at 78% by 36%,
     * ancestral at the bottom centre at 50% by 76%, and any other realm in the middle. Elemental
     * and immortal half-axes grow with the cluster count, capped at 18 and 48 clusters. For
     * example, 9 elemental clusters give a scale of 0.5 and an rx of 31% of the plot width.
     */
    private fun realmSectorFor(plot: PlotRect, realm: String, clusterCount: Int): RealmSector {
        return when (realm) {
            "elemental" -> {
                val densityScale = (clusterCount.coerceAtMost(18).toFloat() / 18f)
                val rx = plot.width * (0.24f + densityScale * 0.14f)
                val ry = plot.height * (0.24f + densityScale * 0.10f)
                RealmSector(plot.left + plot.width * 0.22f, plot.top + plot.height * 0.34f, rx, ry)
            }
            "immortal" -> {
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

    /**
     * Shrinks cluster radii in crowded realms. 30 clusters fall in the 28 band and get 0.70; fewer
     * than 10 keep full size.
     */
    private fun clusterDensityScale(clusterCount: Int): Float {
        return when {
            clusterCount >= 40 -> 0.60f
            clusterCount >= 28 -> 0.70f
            clusterCount >= 18 -> 0.80f
            clusterCount >= 10 -> 0.90f
            else -> 1f
        }
    }

    /**
     * Seeds clusters on a spiral whose radius grows with the square root of the index and whose
     * angle steps by golden plus each cluster's phase, with jitter of up to 6% of each axis. Up to
     * 34 passes then push overlapping pairs apart and clamp every centre into the sector box less
     * a margin. The loop returns early after a pass with no push.
     */
    private fun placeClustersInSector(clusters: List<ConstellationCluster>, sector: RealmSector) {
        if (clusters.isEmpty()) return

        val golden = 2.3999631f
        clusters.forEachIndexed { index, cluster ->
            val radial = sqrt((index + 0.65f) / (clusters.size.toFloat() + 0.35f))
            val angle = (index * golden) + cluster.phase
            val jx = (unitNoise("cluster_${cluster.constellation.id}_jx") - 0.5f) * sector.rx * 0.12f
            val jy = (unitNoise("cluster_${cluster.constellation.id}_jy") - 0.5f) * sector.ry * 0.12f
            cluster.cx = sector.cx + (cos(angle) * sector.rx * radial) + jx
            cluster.cy = sector.cy + (sin(angle) * sector.ry * radial) + jy
        }

        // Padding between clusters shrinks as the realm fills: 24 px for up to 8 clusters, 17.4 px
        // at 20, and the 6 px floor from 41 on.
        val spacingPad = (24f - ((clusters.size - 8).coerceAtLeast(0) * 0.55f)).coerceIn(6f, 24f)
        repeat(34) {
            var moved = false
            for (i in 0 until clusters.lastIndex) {
                val a = clusters[i]
                for (j in i + 1 until clusters.size) {
                    val b = clusters[j]
                    val dx = b.cx - a.cx
                    val dy = b.cy - a.cy
                    val minDist = a.radius + b.radius + spacingPad
                    val distSq = dx * dx + dy * dy
                    if (distSq >= minDist * minDist) continue
                    // Coincident centres give a zero direction, so such a pair gets no push. The
                    // floor only avoids a division by zero.
                    val dist = sqrt(distSq.coerceAtLeast(0.0001f))
                    // Each cluster moves 52% of the overlap, so a pair ends up 4% of the overlap
                    // past touching, along the line between them.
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

            // Margins are 56% of the radius but no more than 72% of each half-axis. clampRange
            // handles a box that is narrower than the margins.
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

            // moved records pushes made during this pass, before the clamp, so the loop stops
            // after a pass in which no pair was pushed.
            if (!moved) return
        }
    }

    /**
     * When the limits cross, as when the margins exceed half the box, the midpoint is returned.
     * Limits 10 and 4 give 7.
     */
    private fun clampRange(value: Float, minValue: Float, maxValue: Float): Float {
        if (minValue > maxValue) return (minValue + maxValue) * 0.5f
        return value.coerceIn(minValue, maxValue)
    }

    private fun spreadClustersGlobal(clusters: List<ConstellationCluster>, plot: PlotRect) {
        if (clusters.size < 2) return
        val minX = plot.left + 20f
        val maxX = plot.right - 20f
        val minY = plot.top + 34f
        val maxY = plot.bottom - 16f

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

                    val dist = sqrt(dist2.coerceAtLeast(0.0001f))
                    val ux = dx / dist
                    val uy = dy / dist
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

    /**
     * Overrides sector placement for a few named clusters, so these ignore the relaxation and may
     * overlap others. Kor is set just beside the greater ancestrals, but only when both passed the
     * filter. The dishonored ancestrals go to 82% by 66% of the plot, and the first cluster
     * holding a star whose name contains "leyd" goes to 80% by 50%. The listed elemental ids that
     * are present are spread on an elliptic arc around 18% by 56%. Later assignments win when one
     * cluster matches several rules.
     */
    private fun applyLoreAnchors(clusters: List<ConstellationCluster>, plot: PlotRect) {
        val byId = clusters.associateBy { it.constellation.id }
        val greater = byId["ancestral_realm_greater_ancestrals"]
        val kulgarokLine = byId["ancestral_realm_dishonored_ancestrals"]
        val kor = byId["immortal_realm_kor"]
        val leyd = clusters.firstOrNull { cluster ->
            cluster.stars.any { it.name.lowercase(Locale.ROOT).contains("leyd") }
        }

        if (greater != null && kor != null) {
            // Kor's offset is capped at 2.8% of the plot width and 2% of its height, so it sits
            // close beside the greater ancestrals.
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
                val angle = (PI.toFloat() * 0.18f) + (t * 5.529203f)
                cluster.cx = centerX + (kotlin.math.cos(angle) * radiusX)
                cluster.cy = centerY + (kotlin.math.sin(angle) * radiusY)
            }
        }

        val minX = plot.left + 18f
        val maxX = plot.right - 18f
        val minY = plot.top + 34f
        val maxY = plot.bottom - 14f
        // Only the three single anchors are clamped into the plot; the arc clusters are not
        // clamped.
        listOfNotNull(kor, kulgarokLine, leyd).forEach { cluster ->
            cluster.cx = cluster.cx.coerceIn(minX, maxX)
            cluster.cy = cluster.cy.coerceIn(minY, maxY)
        }
    }

    /**
     * Reorders only the greater ancestrals, matching names without regard to case. Example: Krug,
     * A, Grahla, B, Agzal becomes Krug, Grahla, Agzal, A, B. For each promoted name only the first
     * matching star is emitted, and later stars with the same name are dropped.
     */
    private fun orderStarsForConstellation(
        constellationId: String,
        stars: List<SpiritRealmStar>,
    ): List<SpiritRealmStar> {
        if (constellationId != "ancestral_realm_greater_ancestrals") return stars
        if (stars.isEmpty()) return stars
        val promoted = listOf("Grahla", "Agzal", "Balzug", "Dlimbok", "Saranak")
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

    /**
     * Splits the notable lesser ancestral constellation into chunks of 7 when it has more than 9
     * stars. For example, 17 stars give groups of 7, 7 and 3, with ids ending in _cluster_1 to
     * _cluster_3. The split runs before the tier filter, so a chunk whose stars all fail the
     * filter is later dropped as empty.
     */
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

    /**
     * Returns one offset per star, in units of the cluster radius, roughly within -1 to 1. The
     * first rule that applies wins: a shape from the matching Ilzpaak sign for immortal ids,
     * lesser ancestral chunk motifs, a fixed figure for or_ta_dom, fixed layouts for one or two
     * stars, then one of four styles picked from the id's hash. Only those hash-picked styles get
     * the seeded rotation here; the fixed figures are returned unrotated.
     */
    private fun buildConstellationOffsets(constellationId: String, starCount: Int): List<Pair<Float, Float>> {
        if (starCount <= 0) return emptyList()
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
            while (base.size < starCount) {
                val i = base.size
                val side = if (i % 2 == 0) -1f else 1f
                // Stars past the fixed four alternate sides and drift down. The fifth star, i = 4,
                // goes to -0.46, 0.52.
                base.add((side * (0.36f + (i % 3) * 0.10f)) to (0.28f + (i * 0.06f)))
            }
            return base.take(starCount)
        }
        if (starCount == 1) return listOf(0f to 0f)
        if (starCount == 2) return listOf(-0.44f to -0.10f, 0.44f to 0.12f)

        // The double modulo keeps the style between 0 and 3 for negative hash codes. A hash of -7
        // gives -3, then 1.
        val style = ((constellationId.hashCode() % 4) + 4) % 4
        val out = mutableListOf<Pair<Float, Float>>()
        when (style) {
            // Style 0 is an arc, style 1 a spiral widening from 0.16 to 0.98, style 2 a vertical
            // trunk with alternating arms, and the else branch a wobbling closed loop.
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
                // The trunk takes half the stars but at least 2. Arms then alternate left and
                // right and step down 0.24 per pair.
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
                    val x = side * (0.34f + (0.14f * (wave % 3f)))
                    val y = -0.08f + (0.24f * wave)
                    out.add(x to y)
                    arm += 1
                }
            }
            else -> {
                for (i in 0 until starCount) {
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

    /**
     * Offsets for the chunks of the lesser ancestral constellation. Cluster 1 uses motif 0, and
     * cluster 9 wraps back to it. The motif shape is then stretched, mirrored on odd cluster
     * numbers, sheared and rotated. Stretch, shear and base rotation come from unitNoise on the
     * id, and a small twist is added per cluster number.
     */
    private fun buildLesserAncestralOffsets(constellationId: String, starCount: Int): List<Pair<Float, Float>> {
        if (starCount <= 1) {
            return listOf(0f to 0f)
        }
        if (starCount == 2) {
            return listOf(-0.34f to -0.2f, 0.34f to 0.24f)
        }
        val out = mutableListOf<Pair<Float, Float>>()
        val clusterIndex = lesserAncestralClusterIndex(constellationId)
        val motifCount = 8
        // Cluster index picks the motif when present, otherwise the id hash does.
        val motif = if (clusterIndex != null) {
            ((clusterIndex - 1) % motifCount + motifCount) % motifCount
        } else {
            (constellationId.hashCode() % motifCount + motifCount) % motifCount
        }
        when (motif) {
            0 -> {
                // The spine takes 42% to 70% of the stars by noise, but at least 2. For example, 7
                // stars with noise 0.5 give 3.92, rounded to 4; the rest form branches.
                val spineCount = min(
                    starCount,
                    max(2, (starCount * (0.42f + unitNoise("${constellationId}_m0") * 0.28f)).roundToInt())
                )
                for (i in 0 until spineCount) {
                    val t = if (spineCount <= 1) 0f else i.toFloat() / (spineCount - 1)
                    val x = (unitNoise("${constellationId}_m0_spine_$i") - 0.5f) * 0.2f
                    val y = -0.92f + t * 1.34f
                    out.add(x to y)
                }
                var branch = 0
                while (out.size < starCount) {
                    val side = if (branch % 2 == 0) -1f else 1f
                    val rung = (branch / 2).toFloat()
                    val x = side * (0.24f + rung % 3f * 0.15f)
                    val y = -0.56f + rung * 0.28f +
                        (unitNoise("${constellationId}_m0_branch_$branch") - 0.5f) * 0.12f
                    out.add(x to y)
                    branch++
                }
            }
            1 -> {
                val bend = 0.4f + unitNoise("${constellationId}_m1_bend") * 0.28f
                val ribDepth = 0.18f + unitNoise("${constellationId}_m1_rib") * 0.2f
                for (i in 0 until starCount) {
                    val t = if (starCount <= 1) 0f else i.toFloat() / (starCount - 1)
                    val x = -0.92f + 1.84f * t
                    val arch = sin(t * PI).toFloat() * bend
                    val rib = if (i % 2 == 0) -ribDepth else ribDepth * 0.64f
                    out.add(x to (-0.22f + arch + rib))
                }
            }
            2 -> {
                // Half the stars form a trunk, at least 2 but never more than the star count. The
                // remaining stars become arms that widen by 0.17 per pair.
                val trunkCount = min(starCount, max(2, starCount / 2))
                for (i in 0 until trunkCount) {
                    val t = if (trunkCount <= 1) 0f else i.toFloat() / (trunkCount - 1)
                    val x = (unitNoise("${constellationId}_m2_trunk_$i") - 0.5f) * 0.18f
                    val y = -0.94f + t * 0.86f
                    out.add(x to y)
                }
                var arm = 0
                while (out.size < starCount) {
                    val side = if (arm % 2 == 0) -1f else 1f
                    val rung = (arm / 2).toFloat()
                    val spread = 0.24f + 0.17f * rung
                    val y = -0.1f + rung * 0.22f
                    out.add((side * spread) to y)
                    arm++
                }
            }
            3 -> {
                val wobble = 0.1f + unitNoise("${constellationId}_m3_wobble") * 0.12f
                for (i in 0 until starCount) {
                    val t = i.toFloat() / starCount
                    val angle = t * 6.2831855f + 0.34557518f
                    val rx = 0.72f + sin(angle * 1.9f) * wobble
                    val ry = 0.52f + cos(angle * 1.4f) * (wobble * 0.9f)
                    out.add((cos(angle) * rx) to (sin(angle) * ry))
                }
            }
            4 -> {
                val slope = 0.3f + unitNoise("${constellationId}_m4_slope") * 0.28f
                for (i in 0 until starCount) {
                    val t = if (starCount <= 1) 0f else i.toFloat() / (starCount - 1)
                    val side = if (i % 2 == 0) -1f else 1f
                    val x = side * (0.22f + t * 0.58f) +
                        (unitNoise("${constellationId}_m4_jitx_$i") - 0.5f) * 0.1f
                    val y = -0.88f + t * 1.34f + side * slope * 0.08f
                    out.add(x to y)
                }
            }
            5 -> {
                for (i in 0 until starCount) {
                    val t = if (starCount <= 1) 0f else i.toFloat() / (starCount - 1)
                    val rail = if (i % 2 == 0) -0.42f else 0.42f
                    val x = rail + (unitNoise("${constellationId}_m5_jitx_$i") - 0.5f) * 0.1f
                    val y = -0.88f + t * 1.36f
                    out.add(x to y)
                }
            }
            6 -> {
                for (i in 0 until starCount) {
                    val t = if (starCount <= 1) 0f else i.toFloat() / (starCount - 1)
                    val x = -0.94f + 1.88f * t
                    val spike = if (i % 2 == 0) 0.3f else -0.18f
                    val y = -0.34f + sin(t * PI).toFloat() * 0.78f + spike * 0.38f
                    out.add(x to y)
                }
            }
            else -> {
                // A ring of half the stars, at least 3, then a tail running down and to the left.
                val orbCount = min(starCount, max(3, starCount / 2))
                for (i in 0 until orbCount) {
                    val t = i.toFloat() / orbCount
                    val angle = t * 6.2831855f
                    val x = cos(angle) * 0.46f
                    val y = sin(angle) * 0.34f - 0.2f
                    out.add(x to y)
                }
                var tail = 0
                while (out.size < starCount) {
                    // starCount exceeds orbCount whenever the loop runs, so the divisor is
                    // positive.
                    val t = tail.toFloat() / (starCount - orbCount).coerceAtLeast(1)
                    val x = 0.12f - t * 0.72f
                    val y = -0.05f + t * 1.08f
                    out.add(x to y)
                    tail++
                }
            }
        }
        val stretchX = 0.86f + unitNoise("${constellationId}_sx") * 0.42f
        val stretchY = 0.82f + unitNoise("${constellationId}_sy") * 0.48f
        // A missing cluster number counts as 0, so such ids are not mirrored, and the twist treats
        // it as cluster 1, adding nothing.
        val mirrorX = if ((clusterIndex ?: 0) % 2 == 0) 1f else -1f
        val shear = (unitNoise("${constellationId}_shear") - 0.5f) * 0.34f
        val rotationBase = (unitNoise("${constellationId}_rot") - 0.5f) * 2.953097f
        val indexedTwist = ((clusterIndex ?: 1) - 1) % 6 * 0.06544985f
        val rotation = rotationBase + indexedTwist
        return out.take(starCount)
            .map { (x, y) ->
                val sx = x * stretchX * mirrorX + y * shear
                val sy = y * stretchY
                sx to sy
            }
            .map { rotateOffset(it.first, it.second, rotation) }
    }

    /**
     * Reads the digits after the last "_cluster_", so "x_cluster_3" gives 3. A missing marker or a
     * non-numeric tail gives null.
     */
    private fun lesserAncestralClusterIndex(constellationId: String): Int? {
        val marker = "_cluster_"
        val idx = constellationId.lastIndexOf(marker)
        if (idx < 0) {
            return null
        }
        return constellationId.substring(idx + marker.length).toIntOrNull()
    }

    /**
     * For an immortal constellation whose id suffix equals a sign's spirit name after
     * normalizedIdToken, samples that sign's nodes and rescales their bounding box to -1..1 on
     * each axis. Nodes with x from 20 to 80 give a centre of 50 and a half-width of 30, so x = 80
     * maps to 1. Returns null, leaving the choice to later rules, when no sign matches or no nodes
     * come back.
     */
    private fun buildIlzpaakDerivedOffsets(constellationId: String, starCount: Int): List<Pair<Float, Float>>? {
        if (!constellationId.startsWith("immortal_realm_")) {
            return null
        }
        val spiritToken = constellationId.removePrefix("immortal_realm_")
        val sign = ilzpaakSigns.firstOrNull { normalizedIdToken(it.spirit) == spiritToken } ?: return null
        val sampledNodes = sampleIlzpaakNodes(sign.constellationNodes, starCount)
        if (sampledNodes.isEmpty()) {
            return null
        }
        val minX = sampledNodes.minOf { it.x }
        val maxX = sampledNodes.maxOf { it.x }
        val minY = sampledNodes.minOf { it.y }
        val maxY = sampledNodes.maxOf { it.y }
        val cx = (minX + maxX) * 0.5f
        val cy = (minY + maxY) * 0.5f
        // The 0.01 floor keeps a flat set from dividing by zero. A single sampled node maps to 0,
        // 0.
        val sx = ((maxX - minX) * 0.5f).coerceAtLeast(0.01f)
        val sy = ((maxY - minY) * 0.5f).coerceAtLeast(0.01f)
        return sampledNodes.map { ((it.x - cx) / sx) to ((it.y - cy) / sy) }
    }

    /**
     * One star gets the mean of all nodes. When there are as many stars as nodes or more, every
     * node is returned in chain order, and the extra stars get no offset, so buildStars places
     * them at the cluster centre through getOrElse. Otherwise the sampled picks are chained so
     * that the drawn lines follow a path.
     */
    private fun sampleIlzpaakNodes(nodes: List<IlzpaakConstellationNode>, count: Int): List<IlzpaakConstellationNode> {
        if (count <= 0 || nodes.isEmpty()) {
            return emptyList()
        }
        if (count == 1) {
            val avgX = nodes.sumOf { it.x.toDouble() } / nodes.size
            val avgY = nodes.sumOf { it.y.toDouble() } / nodes.size
            return listOf(IlzpaakConstellationNode(avgX.toFloat(), avgY.toFloat()))
        }
        if (count >= nodes.size) {
            return orderNodesByNearest(nodes)
        }
        // Farthest-point sampling, starting from the topmost node.
        val selected = mutableListOf<Int>()
        // The score y + 0.05x slightly favours the left among nodes of nearly equal height.
        val startIndex = nodes.indices.minByOrNull { nodes[it].y + nodes[it].x * 0.05f } ?: 0
        selected.add(startIndex)
        while (selected.size < count) {
            var bestIndex = -1
            var bestScore = -1f
            for (candidate in nodes.indices) {
                if (candidate !in selected) {
                    val minDist = selected.minOf { picked ->
                        val dx = nodes[candidate].x - nodes[picked].x
                        val dy = nodes[candidate].y - nodes[picked].y
                        dx * dx + dy * dy
                    }
                    // Each round adds the candidate whose nearest picked node is farthest away.
                    // Ties keep the lower index.
                    if (minDist > bestScore) {
                        bestScore = minDist
                        bestIndex = candidate
                    }
                }
            }
            if (bestIndex < 0) {
                break
            }
            selected.add(bestIndex)
        }
        return orderNodesByNearest(selected.map { nodes[it] })
    }

    /**
     * Lists of two or fewer are returned as given. Stars take offsets by position and
     * renderConstellations joins consecutive stars, so this order becomes the drawn line.
     */
    private fun orderNodesByNearest(nodes: List<IlzpaakConstellationNode>): List<IlzpaakConstellationNode> {
        if (nodes.size <= 2) {
            return nodes
        }
        val remaining = nodes.toMutableList()
        val start = remaining.minByOrNull { it.y + it.x * 0.05f } ?: remaining.first()
        remaining.remove(start)
        val ordered = mutableListOf(start)
        // Greedy nearest-neighbour chain from the start node.
        while (remaining.isNotEmpty()) {
            val last = ordered.last()
            val next = remaining.minByOrNull { node ->
                val dx = node.x - last.x
                val dy = node.y - last.y
                dx * dx + dy * dy
            } ?: break
            ordered.add(next)
            remaining.remove(next)
        }
        return ordered
    }

    /**
     * Standard 2D rotation. With y pointing down on screen, a positive angle turns clockwise: an
     * angle of π/2 sends 1, 0 to 0, 1.
     */
    private fun rotateOffset(x: Float, y: Float, angle: Float): Pair<Float, Float> {
        val cosA = cos(angle)
        val sinA = sin(angle)
        return Pair((x * cosA) - (y * sinA), (x * sinA) + (y * cosA))
    }

    // Pushes overlapping stars apart over a fixed number of relaxation passes.
    private fun resolveStarStacking(points: List<StarPoint>): List<StarPoint> {
        // Fewer than two points need no relaxation. All other lists go through 14 passes with no
        // early exit.
        if (points.size < 2) return points
        val state = points.map { floatArrayOf(it.x.toFloat(), it.y.toFloat()) }.toMutableList()
        repeat(14) {
            for (i in 0 until points.lastIndex) {
                for (j in i + 1 until points.size) {
                    val a = state[i]
                    val b = state[j]
                    var dx = b[0] - a[0]
                    var dy = b[1] - a[1]
                    // Two radius-3 stars of one constellation need 8 px between their centres;
                    // stars of different constellations need 14 px.
                    val minDist = (points[i].radius + points[j].radius + 2) + if (points[i].constellation.id == points[j].constellation.id) 0f else 6f
                    val distSq = (dx * dx) + (dy * dy)
                    if (distSq >= minDist * minDist) continue

                    var dist = sqrt(distSq.coerceAtLeast(0.0001f))
                    // Coincident stars get a direction from both keys' hashes, so the same pair
                    // always splits the same way.
                    if (distSq < 0.0001f) {
                        val seed = (points[i].key.hashCode() * 31) xor points[j].key.hashCode()
                        // The double modulo keeps the degree count between 0 and 359 for negative
                        // seeds before the conversion to radians.
                        val angle = ((((seed % 360) + 360) % 360) / 180.0 * Math.PI).toFloat()
                        dx = cos(angle)
                        dy = sin(angle)
                        dist = 1f
                    } else {
                        dx /= dist
                        dy /= dist
                    }

                    val push = (minDist - dist) * 0.52f
                    a[0] -= dx * push
                    a[1] -= dy * push
                    b[0] += dx * push
                    b[1] += dy * push
                }
            }
        }
        // Only x and y are replaced; key, colour and radius carry over.
        return points.indices.map { idx ->
            points[idx].copy(
                x = state[idx][0].roundToInt(),
                y = state[idx][1].roundToInt()
            )
        }
    }

    /**
     * Order matters. In either mode, a left click on a revealing lore panel finishes the text. In
     * the sky view, the divination panel takes every click inside it, right click releases focus,
     * and nodes within 14 px are tried before signs within 72 px. On the map the order is tier
     * pills, star list rows, stars, then drag start, and the first three accept any button.
     */
    override fun mouseClicked(mx: Double, my: Double, button: Int): Boolean {
        if (button == 0 && isIlzpaakLoreRevealActive() && isPointInIlzpaakLorePanel(mx.toInt(), my.toInt())) {
            completeIlzpaakLoreRevealNow()
            return true
        }
        // Divination UI
        if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
            val divPanel = divinationPanelRect()
            if (divPanel != null && divPanel.contains(mx.toInt(), my.toInt())) {
                // The click is offered to the parent class first. If that does not handle it, a
                // left click passes withinName to method_25365. Any click inside the panel is
                // consumed.
                if (super.mouseClicked(mx, my, button)) return true
                if (::divinationNameField.isInitialized && button == 0) {
                    val withinName = mx >= divinationNameField.method_46426() &&
                        mx < divinationNameField.method_46426() + divinationNameField.method_25368() &&
                        my >= divinationNameField.method_46427() &&
                        my < divinationNameField.method_46427() + divinationNameField.method_25364()
                    divinationNameField.method_25365(withinName)
                    return true
                }
                return true
            }
            // Right click only sets the target. The focus animation clears the sign and the node
            // when the progress returns to 0.
            if (button == 1 && focusedIlzpaakSign != null) {
                focusedIlzpaakTarget = 0f
                selectedSkyNode = null
                return true
            }
            val nodeHit = skyNodeHitboxes.firstOrNull { node ->
                val dx = node.x - mx
                val dy = node.y - my
                (dx * dx) + (dy * dy) <= 14.0 * 14.0
            }
            if (nodeHit != null) {
                highlightedIlzpaak = nodeHit.signIndex
                divinationMonthIdx = nodeHit.signIndex
                selectedSkyNode = nodeHit
                // Selecting a node leaves an active focus as it is. Focus is set only when none
                // exists or the current one is fading out.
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

    /**
     * Adds the raw drag delta to the pan and clamps it. render rebuilds the stars from the new pan
     * on the next frame.
     */
    override fun mouseDragged(mx: Double, my: Double, button: Int, dx: Double, dy: Double): Boolean {
        if (displayMode == DisplayMode.REALM_MAP && button == 0 && draggingMap && realmMapPlot != null) {
            mapPanX += dx.toFloat()
            mapPanY += dy.toFloat()
            clampMapPan()
            return true
        }
        return super.mouseDragged(mx, my, button, dx, dy)
    }

    override fun mouseReleased(mx: Double, my: Double, button: Int): Boolean {
        // Dragging ends on any left release, in either mode.
        if (button == 0) draggingMap = false
        return super.mouseReleased(mx, my, button)
    }

    /**
     * In the sky view, the wheel scrolls the node info panel only while it has room to scroll. On
     * the map, each step changes the zoom by 0.09 around the plot centre, for example from 1.18 to
     * 1.27, within 0.36 to 2.8. At a limit the zoom does not change, and the event goes to the
     * parent class.
     */
    override fun method_25401(mx: Double, my: Double, hAmount: Double, vAmount: Double): Boolean {
        if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
            val infoRect = skyNodeInfoRect
            if (infoRect != null && infoRect.contains(mx.toInt(), my.toInt()) && skyNodeInfoMaxScroll > 0f) {
                skyNodeInfoScroll = (skyNodeInfoScroll - (vAmount * 14.0).toFloat()).coerceIn(0f, skyNodeInfoMaxScroll)
                return true
            }
        }
        if (displayMode == DisplayMode.REALM_MAP && pointInRealmMap(mx.toInt(), my.toInt())) {
            val oldZoom = mapZoom
            mapZoom = (mapZoom + (vAmount * 0.09).toFloat()).coerceIn(minMapZoom, maxMapZoom)
            if (mapZoom != oldZoom) {
                clampMapPan()
                return true
            }
        }
        return super.method_25401(mx, my, hAmount, vAmount)
    }

    override fun keyPressed(kc: Int, sc: Int, mods: Int): Boolean {
        // While the name field is focused, only Enter is handled here; other keys, V included, go to
        // the field, so a name can hold a "v". V closes the panel once a click elsewhere unfocuses it.
        if (::divinationNameField.isInitialized && divinationNameField.field_22764 && divinationNameField.method_25370()) {
            when (kc) {
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { castDivination(); return true }
                else -> return super.keyPressed(kc, sc, mods)
            }
        }
        // Sky view keys adjust the divination inputs and focus without recasting. The reading
        // changes only on Enter in the name field or when V opens the panel. Keys bound to one
        // mode fall through to the parent class in the other mode.
        when (kc) {
            GLFW.GLFW_KEY_LEFT -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { cycleMonth(-1); return true }
            GLFW.GLFW_KEY_RIGHT -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { cycleMonth(1); return true }
            // The day stays between 1 and 24 and does not wrap, unlike the month.
            GLFW.GLFW_KEY_DOWN -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { divinationDay = (divinationDay - 1).coerceAtLeast(1); return true }
            GLFW.GLFW_KEY_UP -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { divinationDay = (divinationDay + 1).coerceAtMost(24); return true }
            GLFW.GLFW_KEY_PAGE_UP -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { divinationYear = (divinationYear ?: SpiritRealmLoreRepository.currentTimeConversion().saYear) + 1; return true }
            GLFW.GLFW_KEY_PAGE_DOWN -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { divinationYear = (divinationYear ?: SpiritRealmLoreRepository.currentTimeConversion().saYear) - 1; return true }
            GLFW.GLFW_KEY_C -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) { divinationCalendar = if (divinationCalendar == "SA") "FA" else "SA"; return true }
            GLFW.GLFW_KEY_O -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
                // O cycles the sand path through yellow, both and red. hoverLoreText reads it, so
                // the lore panels switch text and restart their reveal.
                divinationSand = when (divinationSand) {
                    IlzpaakSandPath.YELLOW -> IlzpaakSandPath.BOTH
                    IlzpaakSandPath.BOTH -> IlzpaakSandPath.RED
                    IlzpaakSandPath.RED -> IlzpaakSandPath.YELLOW
                }
                return true
            }
            // Opening the panel casts at once with the current inputs, returns the ring highlight
            // to the birth month and passes the name field to method_25395.
            GLFW.GLFW_KEY_V -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
                showDivinationPanel = !showDivinationPanel
                if (showDivinationPanel) {
                    castDivination()
                    highlightedIlzpaak = divinationMonthIdx
                    if (::divinationNameField.isInitialized) method_25395(divinationNameField)
                } else {
                    if (::divinationNameField.isInitialized) divinationNameField.method_25365(false)
                }
                return true
            }
            GLFW.GLFW_KEY_F -> if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
                // Focuses the highlighted sign when nothing is focused or the focus is fading.
                // Otherwise it releases the focus and the selected node.
                if (focusedIlzpaakSign == null || focusedIlzpaakTarget <= 0f) {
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
            // A manual refresh is forced and, unlike the automatic one, notifies on failure.
            GLFW.GLFW_KEY_R -> { module.requestRefresh(true, true); return true }
        }
        return super.keyPressed(kc, sc, mods)
    }

    /**
     * Lowercases the payload's sign name and domain into one string. It returns the first sign
     * whose orcish, elven or spirit name occurs in that string as a substring, or -1 when there is
     * no payload or no match.
     */
    private fun inferIlzpaakFromPayload(payload: SpiritRealmPayload?): Int {
        if (payload == null) return -1
        val tokens = buildString {
            append(payload.currentSign.name.lowercase())
            append(' ')
            append(payload.currentSign.domain.lowercase())
        }
        return ilzpaakSigns.indexOfFirst { sign ->
            tokens.contains(sign.orcish.lowercase()) ||
                tokens.contains(sign.elven.lowercase()) ||
                tokens.contains(sign.spirit.lowercase())
        }
    }

    /**
     * Returns the nearest star within radius + 5 px, so a radius-4 star answers within 9 px, a
     * squared distance of 81. Ties keep the earlier star.
     */
    private fun findHovered(mx: Int, my: Int): StarPoint? {
        var best: StarPoint? = null
        var bestDist = Int.MAX_VALUE
        for (p in stars) {
            val dx = p.x - mx
            val dy = p.y - my
            val dist = dx * dx + dy * dy
            val maxDist = (p.radius + 5) * (p.radius + 5)
            if (dist <= maxDist && dist < bestDist) {
                bestDist = dist
                best = p
            }
        }
        return best
    }

    /**
     * The three calls cover a horizontal span from x - r to x + r on row y, a vertical span from y
     * - r to y + r on column x, and a 3 by 3 block at the centre.
     */
    private fun drawStar(dc: net.minecraft.class_332, x: Int, y: Int, r: Int, color: Int) {
        dc.method_25294(x - r, y, x + r + 1, y + 1, color)
        dc.method_25294(x, y - r, x + 1, y + r + 1, color)
        dc.method_25294(x - 1, y - 1, x + 2, y + 2, color)
    }

    /**
     * Steps along the longer axis and marks every second step, giving a dotted line. With dx 10
     * and dy 4, 6 pixels are marked, at steps 0, 2 and so on through 10. Coincident points draw
     * nothing.
     */
    private fun drawLine(dc: net.minecraft.class_332, a: StarPoint, b: StarPoint, color: Int) {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val steps = max(kotlin.math.abs(dx), kotlin.math.abs(dy))
        if (steps <= 0) return
        var i = 0
        while (i <= steps) {
            val t = i.toFloat() / steps.toFloat()
            val x = (a.x + dx * t).toInt()
            val y = (a.y + dy * t).toInt()
            dc.method_25294(x, y, x + 1, y + 1, color)
            i += 2
        }
    }

    /**
     * Marks every step with a square of side 2 * thickness + 1, so thickness 1 gives 3 by 3 and
     * thickness 2 gives 5 by 5. There is at least 1 step, so a zero-length edge still marks its
     * point twice.
     */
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

    /**
     * Goes through normalizeTier, so any unrecognised tier text gets the greater colour.
     */
    private fun tierColor(tier: String): Int {
        return when (normalizeTier(tier)) {
            "dishonored" -> 0xFFFF6C6C.toInt()
            "lesser" -> 0xFF8EE9FF.toInt()
            "greater" -> 0xFFE6BD88.toInt()
            else -> 0xFFCAD5ED.toInt()
        }
    }

    /**
     * Accepts exactly six characters after trimming and dropping one leading #, and forces full
     * alpha: "#3A7BD5" gives 0xFF3A7BD5. Null, blank, other lengths and text that does not parse
     * all return the fallback.
     */
    private fun parseHexColor(raw: String?, fallback: Int): Int {
        raw ?: return fallback
        if (raw.isBlank()) return fallback
        val clean = raw.trim().removePrefix("#")
        if (clean.length != 6) return fallback
        return runCatching { 0xFF000000.toInt() or clean.toInt(16) }.getOrDefault(fallback)
    }

    /**
     * Case-insensitive. "dishonoured" maps to dishonored, and every other input, blank included,
     * maps to greater.
     */
    private fun normalizeTier(input: String): String {
        return when (input.lowercase()) {
            "greater" -> "greater"
            "lesser" -> "lesser"
            "dishonored", "dishonoured" -> "dishonored"
            else -> "greater"
        }
    }

    /**
     * Fires only when there is no payload, no refresh is in flight, and more than 2000 ms have
     * passed since the last automatic request. The first call fires at once because the last time
     * starts at 0. It does not notify on failure.
     */
    private fun maybeAutoRefresh(payload: SpiritRealmPayload?) {
        val now = System.currentTimeMillis()
        if (payload != null) return
        if (module.isRefreshing()) return
        if (now - lastAutoRefreshAtMs <= AUTO_REFRESH_COOLDOWN_MS) return
        lastAutoRefreshAtMs = now
        module.requestRefresh(true, false)
    }

    /**
     * Both backdrops call this each frame. The step is capped at 60 ms, so after a stall a star
     * moves at most 0.003 units rather than jumping, and wrap01 only ever sees values less than
     * one unit out of range.
     */
    private fun stepDriftingSky() {
        val now = System.currentTimeMillis()
        val dtSec = ((now - lastSkyDriftMs).coerceIn(0L, 60L)).toFloat() / 1000f
        lastSkyDriftMs = now
        if (dtSec <= 0f) return
        for (star in driftingStars) {
            star.x = wrap01(star.x + star.vx * dtSec)
            star.y = wrap01(star.y + star.vy * dtSec)
        }
    }

    /**
     * The pulse runs from 0.45 to 1.01, and alpha is alphaBase plus alphaRange times the pulse,
     * held between 24 and 230. The map values 132 and 74 give about 165 to 206, while the sky
     * values 152 and 82 reach the 230 cap. The warm share drifts by up to 0.18 around each star's
     * warmBias.
     */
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
            val pulse = 0.45 + ((sin(t * star.twinkle + idx * 0.19) + 1.0) * 0.28)
            val alpha = (alphaBase + alphaRange * pulse).toInt().coerceIn(24, 230)
            val warmMix = (star.warmBias + (sin(t * 0.23 + idx) * 0.18).toFloat()).coerceIn(0f, 1f)
            val rgb = mixColor(coolRgb, warmRgb, warmMix)
            dc.method_25294(x, y, x + star.size, y + star.size, argb(alpha, rgb))
        }
    }

    /**
     * Draws the focused sign's lore in a fixed panel at the top right, or at the top left while
     * the divination panel is past 0.18, and returns true when drawn so the hover tooltip is
     * skipped. It hides once the divination panel passes 0.15. Brief lore is cut near 260
     * characters and shown up to 320 px wide in 6 lines; full lore uses up to 360 px and 12 lines.
     * Both are limited by height, so a 270 px screen allows 10 lines.
     */
    private fun renderFocusedIlzpaakLore(dc: net.minecraft.class_332): Boolean {
        val idx = focusedIlzpaakSign ?: return false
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
        // Shares the wrap cache with renderHoveredIlzpaakLore. The width is part of the key
        // because the two panels wrap at different widths.
        if (visibleLore != ilzpaakLoreCachedFor || ilzpaakLoreCachedWidth != wrapWidth) {
            ilzpaakLoreCachedWrapped = field_22793.wrapPlain(visibleLore, wrapWidth)
            ilzpaakLoreCachedFor = visibleLore
            ilzpaakLoreCachedWidth = wrapWidth
        }
        val wrapped = ilzpaakLoreCachedWrapped
        // Both modes are also capped by the available height so the panel stays on-screen.
        val maxLinesByHeight = (((field_22790 - 120).coerceAtLeast(80) - 34 - hintH) / 10).coerceAtLeast(3)
        val lineCap = minOf(if (showFull) 12 else 6, maxLinesByHeight)
        val bodyLines = wrapped.take(lineCap)
        // The text counts as clipped when the wrapped lines exceed the cap or the brief text is
        // shorter than the full lore. The Shift hint is shown then, and always in full mode.
        val clipped = wrapped.size > bodyLines.size || (!showFull && loreToShow != loreBody)
        val titleW = field_22793.method_1727(title)
        val spiritW = field_22793.method_1727(spiritLine)
        val bodyW = bodyLines.maxOfOrNull { field_22793.method_1727(it) } ?: 0
        val hintW = if (clipped || showFull) field_22793.method_1727(hint) else 0
        // The width fits the widest text plus 16 px, held between 196 px and the text width limit.
        val panelW = (maxOf(titleW, spiritW, bodyW, hintW) + 16).coerceIn(196, maxTextW)
        val panelH = 38 + bodyLines.size * 10 + (if (clipped || showFull) hintH else 0)
        val avoidRight = showDivinationPanel && divinationPanelProgress > 0.18f
        val left = if (avoidRight) 12 else field_22789 - panelW - 12
        val top = TOP_CHROME + 6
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

    /**
     * Tooltip for the hovered sign, placed in the screen corner farthest from the sign and kept
     * between TOP_CHROME and 52 px above the bottom. Brief lore is cut near 220 characters and
     * shown up to 304 px wide in 4 lines; full lore uses up to 360 px and 10 lines. On a 270 px
     * screen the band runs from 56 to 218 and allows 12 lines, so the fixed caps decide.
     */
    private fun renderHoveredIlzpaakLore(dc: net.minecraft.class_332, mx: Int, my: Int) {
        val idx = hoveredIlzpaakSign ?: return
        if (showDivinationPanel && divinationPanelProgress > 0.15f) return
        val sign = ilzpaakSigns.getOrNull(idx) ?: return
        val loreBody = hoverLoreText(sign)
        if (loreBody.isBlank()) {
            // Zeroing the bounds keeps mouseClicked from matching the area of a panel that is no
            // longer drawn.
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
        val safeBottom = (field_22790 - 52).coerceAtLeast(safeTop + 40)
        val availableH = (safeBottom - safeTop).coerceAtLeast(40)
        val maxLinesByHeight = ((availableH - 30 - hintH) / 10).coerceAtLeast(2)
        val lineCap = minOf(if (showFull) ILZPAAK_LORE_FULL_MAX_LINES else ILZPAAK_LORE_TOOLTIP_MAX_LINES, maxLinesByHeight)
        val title = "${sign.orcish} | ${sign.elven}"
        val wrapWidth = (maxTextW - 12)
        if (visibleLore != ilzpaakLoreCachedFor || ilzpaakLoreCachedWidth != wrapWidth) {
            ilzpaakLoreCachedWrapped = field_22793.wrapPlain(visibleLore, wrapWidth)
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
        val anchorX = if (hoveredIlzpaakX != 0) hoveredIlzpaakX else mx
        val anchorY = if (hoveredIlzpaakY != 0) hoveredIlzpaakY else my
        val rect = chooseCornerPanelRect(anchorX, anchorY, panelW, panelH)
        val left = rect.left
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

    /**
     * Steps once per frame, by 0.10 when opening and 0.12 when closing, so the panel takes about
     * 10 frames to open and 9 to close, whatever the frame rate. When it is fully closed, the
     * progress is pinned to 0 and the name field is unfocused.
     */
    private fun updateDivinationPanelAnimation() {
        val target = if (displayMode == DisplayMode.ILZPAAK_SKYVIEW && showDivinationPanel) 1.0f else 0.0f
        val speed = if (target > divinationPanelProgress) 0.10f else 0.12f
        divinationPanelProgress = when {
            divinationPanelProgress < target -> kotlin.math.min(target, divinationPanelProgress + speed)
            divinationPanelProgress > target -> kotlin.math.max(target, divinationPanelProgress - speed)
            else -> divinationPanelProgress
        }
        if (divinationPanelProgress <= 0.001f && target <= 0.0f) {
            divinationPanelProgress = 0.0f
            if (::divinationNameField.isInitialized) {
                divinationNameField.method_25365(false)
            }
        }
    }

    /**
     * Per-frame steps of 0.075 in and 0.09 out take 14 and 12 frames. On a full release the
     * focused sign and the selected node are cleared, which is why right click and F only set the
     * target.
     */
    private fun updateIlzpaakFocusAnimation() {
        val speed = if (focusedIlzpaakTarget > focusedIlzpaakProgress) 0.075f else 0.09f
        focusedIlzpaakProgress = when {
            focusedIlzpaakProgress < focusedIlzpaakTarget -> kotlin.math.min(focusedIlzpaakTarget, focusedIlzpaakProgress + speed)
            focusedIlzpaakProgress > focusedIlzpaakTarget -> kotlin.math.max(focusedIlzpaakTarget, focusedIlzpaakProgress - speed)
            else -> focusedIlzpaakProgress
        }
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
        // A blank reading for the chosen sand path falls back to the general text. Newlines and
        // runs of whitespace collapse to single spaces, so later length checks and wrapping see a
        // single line.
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
        // Text already within maxChars comes back with only its whitespace normalised.
        if (clean.length <= maxChars) return clean

        // Prefer two full sentences when they fit.
        val sentenceBreak = Regex("(?<=[.!?])\\s+")
        // Splits at whitespace that follows ., ! or ?, and accepts the first two sentences up to
        // 24 characters past the limit. With a limit of 220, that allows up to 244.
        val firstSentences = clean.split(sentenceBreak).take(2).joinToString(" ").trim()
        if (firstSentences.isNotBlank() && firstSentences.length <= maxChars + 24) {
            return firstSentences
        }

        // Otherwise clip at nearest word boundary.
        val clipped = clean.take(maxChars).trimEnd()
        val lastSpace = clipped.lastIndexOf(' ')
        // Cuts back to the last space only when that space lies past half the limit. With a limit
        // of 220 and the last space at 100, the hard cut at 220 characters is kept before the
        // ellipsis.
        val base = if (lastSpace > maxChars / 2) clipped.substring(0, lastSpace) else clipped
        return "$base..."
    }

    /**
     * Chooses one of the four screen corners for floating detail panels, preferring
     * the corner farthest from the anchor point.
     */
    private fun chooseCornerPanelRect(anchorX: Int, anchorY: Int, panelW: Int, panelH: Int): UiRect {
        val safeTop = TOP_CHROME
        val safeBottom = field_22790 - 40
        val leftX = 12
        val rightX = field_22789 - panelW - 12
        val topY = safeTop
        // On a short screen the bottom row falls back to TOP_CHROME, so the top and bottom
        // candidates coincide.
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
            // Scores are squared distances, so the penalty counts in pixels squared. A right
            // corner 300 px away scores 90000 - 60000 = 30000 and loses to a left corner 200 px
            // away at 40000. Any corner reaching past 55% of the width counts as right. Ties keep
            // the earlier candidate.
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
        // The 20 px band below the plot top holds the tier pills and takes no drag or zoom.
        return mx >= plot.left && mx <= plot.right && my >= plot.top + 20 && my <= plot.bottom
    }

    /** Clamps realm-map pan so the map cannot be dragged fully off-screen. */
    private fun clampMapPan(plotRef: PlotRect? = realmMapPlot): Boolean {
        // Projects the raw bounds through the zoom around the plot centre, then limits the pan so
        // the map's left edge stays left of plot.left + 12 and its right edge right of plot.right
        // - 12. The top limit adds 22 px for the pill row. A map smaller than the plot on an axis
        // gets one allowed pan that centres it between the margins. Plot 16 to 464 and a projected
        // map 100 to 300 give limits 152 and -72, so the pan becomes 40.
        val plot = plotRef ?: return false
        val bounds = mapRawBounds ?: return false
        val cx = plot.left + plot.width / 2.0f
        val cy = plot.top + plot.height / 2.0f
        val minX = (bounds.minX - cx) * mapZoom + cx
        val maxX = (bounds.maxX - cx) * mapZoom + cx
        val minY = (bounds.minY - cy) * mapZoom + cy
        val maxY = (bounds.maxY - cy) * mapZoom + cy
        val marginX = 12.0f
        val marginY = 12.0f
        var panMinX = (plot.right - marginX) - maxX
        var panMaxX = (plot.left + marginX) - minX
        if (panMinX > panMaxX) {
            val m = (panMinX + panMaxX) * 0.5f
            panMinX = m
            panMaxX = m
        }
        var panMinY = (plot.bottom - marginY) - maxY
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
        return prevX != mapPanX || prevY != mapPanY
    }

    /** Packs alpha and RGB into a single ARGB integer. */
    private fun argb(alpha: Int, rgb: Int): Int =
        ((alpha.coerceIn(0, 255) shl 24) or (rgb and 0x00FFFFFF))

    /** Integer-safe linear color blend helper (`t` is clamped to [0, 1]). */
    private fun mixColor(a: Int, b: Int, t: Float): Int {
        // Channels are read from the low 24 bits, and any alpha is dropped. Mixing 0x000000 and
        // 0xFF0000 at 0.5 gives 127.5 red, rounded to 0x800000.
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
        return (rr shl 16) or (gg shl 8) or bb2
    }

    /** Wraps values lying within one unit outside [0, 1) back into that range. */
    private fun wrap01(v: Float): Float = if (v < 0.0f) v + 1.0f else if (v >= 1.0f) v - 1.0f else v

    // For each ilzpaak sign, gathers star pools from immortal, elemental and ancestral
    // constellations and fills the sign's nodes from those pools.
    private fun buildSkySpiritAssignments(): List<List<SpiritRealmStar>> {
        if (ilzpaakSigns.isEmpty()) return emptyList()

        // Lookups use lowercase ids. When a sign's spirit or month has no matching constellation,
        // the first immortal or elemental constellation is used instead.
        val constellationsById = spiritConstellations.associateBy { it.id.lowercase(Locale.ROOT) }
        val fallbackImmortalConstellation = spiritConstellations.firstOrNull { it.id.startsWith("immortal_realm_") }
        val fallbackElementalConstellation = spiritConstellations.firstOrNull { it.id.startsWith("elemental_realm_") }

        // The filters fall back to the whole pool when a tier is missing. ancestralPool is never
        // empty, so both lists hold at least one star for the modulo lookups.
        val greaterAncestrals = ancestralPool.filter { normalizeTier(it.tier) == "greater" }.ifEmpty { ancestralPool }
        val lesserAncestrals = ancestralPool.filter { normalizeTier(it.tier) == "lesser" }.ifEmpty { ancestralPool }
        // If no immortal constellation has lesser stars, lesser ancestrals relabelled as echoes
        // are used, so this list is non-empty too.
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
        // The Ref.IntRef boxes let the next* helpers advance cursors shared across all signs, so
        // consecutive signs draw successive ancestrals instead of repeating the first one.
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
                // For Paxahru with no lesser immortals of its own, the lesser stars of the ghorza
                // and veist constellations are borrowed when present.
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
            // nodeCount is smaller. The take(nodeCount) below trims the extra entries, but the shared
            // cursors have already moved on.
            val assigned = mutableListOf<SpiritRealmStar>()
            assigned += nextLesserAncestral(lesserAncestrals, lesserAncestralCursor)
            assigned += immortalGreater ?: nextImmortalFallback(fallbackImmortalLessers, immortalFallbackCursor)
            assigned += elementalGreater ?: nextLesserAncestral(lesserAncestrals, lesserAncestralCursor)
            assigned += nextGreaterAncestral(greaterAncestrals, greaterAncestralCursor)
            assigned += if (immortalLesserPool.isNotEmpty()) {
                immortalLesserPool.first()
            } else {
                nextImmortalFallback(fallbackImmortalLessers, immortalFallbackCursor)
            }
            assigned += if (elementalLesserPool.isNotEmpty()) {
                elementalLesserPool.first()
            } else {
                nextLesserAncestral(lesserAncestrals, lesserAncestralCursor)
            }

            // After the six fixed slots, extra nodes repeat a group of four: lesser ancestral,
            // next immortal lesser, next elemental lesser, lesser ancestral. The loop stops as
            // soon as nodeCount is reached. The cursors start at 1 because slots five and six used
            // index 0. With non-empty pools, 9 nodes add an ancestral, immortal lesser 1 and
            // elemental lesser 1.
            var immortalCursor = 1
            var elementalCursor = 1
            while (assigned.size < nodeCount) {
                assigned += nextLesserAncestral(lesserAncestrals, lesserAncestralCursor)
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
                    nextLesserAncestral(lesserAncestrals, lesserAncestralCursor)
                }
                if (assigned.size >= nodeCount) break
                assigned += nextLesserAncestral(lesserAncestrals, lesserAncestralCursor)
            }

            out += assigned.take(nodeCount)
        }
        return out
    }

    /**
     * Returns a copy whose domain is built from the label, the registry and the original domain,
     * skipping blank parts: "Lesser Elemental", "X" and "fire" give "Lesser Elemental - X - fire".
     * A blank description becomes a sentence naming the label and the registry.
     */
    private fun enrichSkyLoreStar(
        star: SpiritRealmStar,
        tierLabel: String,
        registryName: String
    ): SpiritRealmStar {
        val domainBits = buildString {
            append(tierLabel)
            if (registryName.isNotBlank()) append(" - ").append(registryName)
            if (star.domain.isNotBlank()) append(" - ").append(star.domain)
        }
        val blurb = if (star.description.isBlank()) {
            "$tierLabel spirit tied to $registryName."
        } else {
            star.description
        }
        return star.copy(
            domain = domainBits,
            description = blurb
        )
    }

    private fun pickElementalConstellationId(monthIdx: Int): String {
        // Takes the month index modulo 7. Remainder 6 and negative remainders reach else and reuse
        // akathro.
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
     * Lowercases the value, turns each run of characters outside a-z and 0-9 into one underscore,
     * and trims underscores at the ends, so "Two Words!" gives "two_words". A result with no
     * letters or digits becomes "unknown".
     */
    private fun normalizedIdToken(value: String): String {
        return value.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
            .ifBlank { "unknown" }
    }

    /**
     * With 12 signs, stepping back from index 0 gives -1, which wraps to 11.
     */
    private fun cycleMonth(direction: Int) {
        if (ilzpaakSigns.isEmpty()) return
        val next = divinationMonthIdx + direction
        // Wraps in both directions, so negative steps stay in range
        divinationMonthIdx = ((next % ilzpaakSigns.size) + ilzpaakSigns.size) % ilzpaakSigns.size
        highlightedIlzpaak = divinationMonthIdx
        // Stepping the month drops the selected node, which belongs to the previous sign.
        selectedSkyNode = null
    }

    /**
     * Resets the month, year, day and sand path from the clock conversion of the payload, using a
     * null clock when there is no payload. The calendar and the name are left untouched.
     */
    private fun syncDivinationDefaults(payload: SpiritRealmPayload?) {
        val conversion = SpiritRealmLoreRepository.conversionFromClock(payload?.clock)
        divinationMonthIdx = conversion.monthIdx
        highlightedIlzpaak = conversion.monthIdx
        divinationYear = conversion.saYear
        divinationDay = conversion.dayOfMonth
        divinationSand = SpiritRealmLoreRepository.guessSandPath(conversion)
    }

    private fun castDivination() {
        // Falls back to a placeholder name until the name field has been created
        val name = if (::divinationNameField.isInitialized) divinationNameField.method_1882() else "Unknown Kub"
        // The result is kept and drawn by renderDivinationInfo until the next cast. Later changes
        // to month, day, year, calendar or sand do not update it.
        divinationResult = SpiritRealmLoreRepository.divine(
            name,
            divinationCalendar,
            divinationYear,
            divinationMonthIdx,
            divinationDay,
            divinationSand
        )
    }

    /**
     * Checks both Shift key codes through class_3675.method_15987 on every call. Without
     * field_22787 it reports false.
     */
    private fun isShiftDown(): Boolean {
        val client = field_22787 ?: return false
        return class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_LEFT_SHIFT) ||
            class_3675.method_15987(client.method_22683(), GLFW.GLFW_KEY_RIGHT_SHIFT)
    }

    /**
     * Hands parent, which may be null, to method_1507 on field_22787 when that is present.
     */
    override fun method_25419() {
        field_22787?.method_1507(parent)
    }

    override fun method_25421(): Boolean = false

    private fun drawDivinationLine(
        graphics: class_332,
        x: Int,
        y: Ref.IntRef,
        maxY: Int,
        text: String,
        color: Int
    ) {
        if (y.element > maxY - 16) return
        graphics.method_27535(field_22793, class_2561.method_43470(text), x + 8, y.element, color)
        y.element += 10
    }

    /**
     * Returns the star at the cursor modulo the list size and advances the cursor, so the list
     * must be non-empty. A cursor of 7 over 3 entries picks index 1. The pick is relabelled as a
     * greater ancestral.
     */
    private fun nextGreaterAncestral(
        greaterAncestrals: List<SpiritRealmStar>,
        greaterAncestralCursor: Ref.IntRef
    ): SpiritRealmStar {
        val star = greaterAncestrals[greaterAncestralCursor.element % greaterAncestrals.size]
        greaterAncestralCursor.element++
        return enrichSkyLoreStar(star, "Greater Ancestral", "Ancestral Realm")
    }

    /**
     * The same rotation over the lesser ancestrals. Several slots of buildSkySpiritAssignments
     * share this cursor, so the order interleaves across slots and signs.
     */
    private fun nextLesserAncestral(
        lesserAncestrals: List<SpiritRealmStar>,
        lesserAncestralCursor: Ref.IntRef
    ): SpiritRealmStar {
        val star = lesserAncestrals[lesserAncestralCursor.element % lesserAncestrals.size]
        lesserAncestralCursor.element++
        return enrichSkyLoreStar(star, "Lesser Ancestral", "Ancestral Realm")
    }

    /**
     * Returns the entry unchanged, since the fallback list was already relabelled when it was
     * built.
     */
    private fun nextImmortalFallback(
        fallbackImmortalLessers: List<SpiritRealmStar>,
        immortalFallbackCursor: Ref.IntRef
    ): SpiritRealmStar {
        val star = fallbackImmortalLessers[immortalFallbackCursor.element % fallbackImmortalLessers.size]
        immortalFallbackCursor.element++
        return star
    }
}

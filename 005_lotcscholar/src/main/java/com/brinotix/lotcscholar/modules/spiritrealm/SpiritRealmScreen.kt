package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.services.SpiritRealmConstellation
import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.services.SpiritRealmStar
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_437
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class SpiritRealmScreen(
    private val parent: class_437?,
    private val ctx: ClientContext,
    private val module: SpiritRealmModule,
    private val startInIlzpaak: Boolean = false
) : LegacyScreen(class_2561.method_43470("Spirit Realm")) {

    private enum class DisplayMode {
        REALM_MAP,
        ILZPAAK_SKYVIEW
    }

    private data class DriftStar(
        val x: Float,
        val y: Float,
        val vx: Float,
        val vy: Float,
        val radius: Float,
        val phase: Float,
        val layer: Int
    )

    private data class SkyNodeHitbox(
        val signIdx: Int,
        val tab: Int,
        val index: Int,
        val x: Int,
        val y: Int,
        val radius: Int
    )

    private data class TierPill(
        val tier: String,
        val label: String,
        val x1: Int,
        val y1: Int,
        val x2: Int,
        val y2: Int
    )

    private data class SkySignHitbox(
        val signIdx: Int,
        val x1: Int,
        val y1: Int,
        val x2: Int,
        val y2: Int
    )

    private data class StarListHitbox(
        val key: String,
        val y1: Int,
        val y2: Int
    )

    private data class PlotRect(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int
    )

    /**
     * 260 stars seeded by index through unitNoise, so the same sky appears every time the screen
     * opens. Each star's x and y start in 0..1 and are scaled to the screen when drawn.
     */
    private val driftingStars: MutableList<DriftStar> = ArrayList(
        (0 until 260).map { idx ->
            val angle = unitNoise("sky_a_$idx") * (PI.toFloat() * 2.0f)
            /**
             * Speed falls between 0.010 and 0.050. For example, noise 0.5 gives 0.030, which is
             * split into vx and vy by the angle.
             */
            val speed = 0.010f + (unitNoise("sky_s_$idx") * 0.040f)
            DriftStar(
                x = unitNoise("sky_x_$idx"),
                y = unitNoise("sky_y_$idx"),
                vx = cos(angle) * speed,
                vy = sin(angle) * speed,
                radius = 0.6f + (unitNoise("sky_t_$idx") * 1.0f),
                phase = unitNoise("sky_w_$idx"),
                layer = if (unitNoise("sky_z_$idx") > 0.82f) 2 else 1
            )
        }
    )
    private var lastSkyDriftMs: Long = System.currentTimeMillis()
    private val ilzpaakSigns = SpiritRealmLoreRepository.ilzpaakSigns()
    private val spiritConstellations = SpiritRealmLoreRepository.constellations()
    /**
     * Falls back to one placeholder star, so the pool is never empty even when the repository
     * returns no ancestral stars.
     */
    private val ancestralPool: List<SpiritRealmStar> = SpiritRealmLoreRepository.ancestralStars()
        .ifEmpty {
            listOf(
                SpiritRealmStar(
                    name = "Unknown Ancestral",
                    domain = "",
                    brightness = "lesser",
                    prophecy = "No ancestral lore available."
                )
            )
        }
    private val skySpiritAssignments = buildSkySpiritAssignments()
    private val mapInfoPanelHeight = 58
    private val mapInfoPanelGap = 4
    private var openedAtMs = System.currentTimeMillis()

    // Ilzpaak lore text reveal — restarts only for new text, instant when reduced motion is on
    private var ilzpaakLoreRevealedText = ""
    private var ilzpaakLoreRevealStartedAt = 0L
    private var ilzpaakLoreCachedFor = ""
    private var ilzpaakLoreCachedWidth = -1
    private var ilzpaakLoreCachedWrapped = emptyList<String>()

    // Star domain text reveal
    private var starDomainRevealedText = ""
    private var starDomainRevealStartedAt = 0L

    private var tierFilter = "all"
    private var selectedKey = ""
    private var hoveredKey = ""
    private var stars: List<StarPoint> = emptyList()
    private var tierPills: List<TierPill> = emptyList()
    private var starListHitboxes: List<StarListHitbox> = emptyList()
    private var lastAutoRefreshAtMs = 0L

    // Ilzpaak skyview mode
    private var displayMode = if (startInIlzpaak) DisplayMode.ILZPAAK_SKYVIEW else DisplayMode.REALM_MAP
    private var highlightedIlzpaak = SpiritRealmLoreRepository.currentTimeConversion().monthIdx

    private var skySignHitboxes: List<SkySignHitbox> = emptyList()
    private var skyNodeHitboxes: List<SkyNodeHitbox> = emptyList()
    private var selectedSkyNode: SkyNodeHitbox? = null
    private var hoveredSkyNode: SkyNodeHitbox? = null
    private var divinationMonthIdx = highlightedIlzpaak
    private var divinationCalendar = "SA"
    private var divinationYear: Int? = SpiritRealmLoreRepository.currentTimeConversion().saYear
    private var divinationDay = SpiritRealmLoreRepository.currentTimeConversion().dayOfMonth
    private var divinationSand = SpiritRealmLoreRepository.guessSandPath(SpiritRealmLoreRepository.currentTimeConversion())
    private var divinationResult: IlzpaakDivinationResult? = null
    private var showDivinationPanel = false
    private var divinationPanelProgress = 0f
    private var divinationNameField: class_342? = null
    private var realmMapPlot: PlotRect? = null
    private var mapPanX = 0f
    private var mapPanY = 0f
    private var mapZoom = 1.18f
    private val minMapZoom = 0.36f
    private val maxMapZoom = 2.8f
    private var draggingMap = false
    private var mapRawBounds: MapRawBounds? = null

    // Ilzpaak focus animation
    private var focusedIlzpaakSign: Int? = null
    private var focusedIlzpaakProgress = 0f  // 0=off, 1=fully focused
    private var focusedIlzpaakTarget = 0f    // lerp toward this

    // Hover tooltip
    private var hoveredIlzpaakSign: Int? = null
    private var hoveredIlzpaakX = 0
    private var hoveredIlzpaakY = 0

    // Node info scrolling
    private var skyNodeInfoRect: UiRect? = null
    private var skyNodeInfoScroll = 0f
    private var skyNodeInfoMaxScroll = 0f
    private var skyNodeInfoKey = ""

    /**
     * Deterministic hash of the seed string. The mixed 32-bit value is read as unsigned and
     * divided by 2^32, giving a value in [0, 1) before the float conversion.
     */
    private fun unitNoise(seed: String): Float {
        val n = seed.hashCode()
        val x = ((n shr 11) xor n) * 1597334677
        val y = ((x shr 9) xor x) * 1979193377
        val z = (y shr 15) xor y
        val normalized = (z.toLong() and 0xffffffffL).toDouble() / 4294967296.0
        return normalized.toFloat()
    }

    private class StarPoint(
        val star: SpiritRealmStar,
        val constellation: SpiritRealmConstellation,
        val key: String,
        val x: Int,
        val y: Int,
        val radius: Int,
        val color: Int
    )

    /**
     * Same text is a no-op, so calling this every frame does not restart the typewriter. A start
     * time of 0 means no animation and the full text at once.
     */
    private fun startIlzpaakLoreReveal(fullText: String) {
        if (fullText == ilzpaakLoreRevealedText) return
        ilzpaakLoreRevealedText = fullText
        ilzpaakLoreRevealStartedAt = if (ctx.config.current.ui.reducedMotion) 0L else System.currentTimeMillis()
        /**
         * The empty key forces the wrapped lines to be rebuilt for the new text.
         */
        ilzpaakLoreCachedFor = ""   // invalidate wrap cache so it recomputes on first render
    }

    /**
     * Reveals 60 characters per second. For example, 500 ms elapsed shows 30 characters, clamped
     * to the text length.
     */
    private fun visibleIlzpaakLore(): String {
        if (ilzpaakLoreRevealStartedAt == 0L) return ilzpaakLoreRevealedText
        val charsPerSec = 60L
        val elapsed = System.currentTimeMillis() - ilzpaakLoreRevealStartedAt
        val shown = ((elapsed * charsPerSec) / 1000L).toInt().coerceAtMost(ilzpaakLoreRevealedText.length)
        return if (shown >= ilzpaakLoreRevealedText.length) ilzpaakLoreRevealedText
        else ilzpaakLoreRevealedText.substring(0, shown)
    }

    private fun isIlzpaakLoreRevealActive(): Boolean =
        ilzpaakLoreRevealStartedAt != 0L &&
            visibleIlzpaakLore().length < ilzpaakLoreRevealedText.length

    private var ilzpaakLorePanelLeft = 0
    private var ilzpaakLorePanelTop = 0
    private var ilzpaakLorePanelRight = 0
    private var ilzpaakLorePanelBottom = 0

    /**
     * Backdating by 99999 ms shows 99999 * 60 / 1000 = 5999 characters. The start stays non-zero,
     * so the text is still treated as a timed reveal.
     */
    private fun completeIlzpaakLoreRevealNow() {
        if (ilzpaakLoreRevealStartedAt != 0L) {
            ilzpaakLoreRevealStartedAt = System.currentTimeMillis() - 99999L
        }
    }

    /**
     * Both bounds are inclusive. The panel edges are whatever the last render stored.
     */
    private fun isPointInIlzpaakLorePanel(mx: Int, my: Int): Boolean =
        mx in ilzpaakLorePanelLeft..ilzpaakLorePanelRight &&
            my in ilzpaakLorePanelTop..ilzpaakLorePanelBottom

    /**
     * Same rules as the Ilzpaak reveal, but there is no wrap cache to reset here.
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
     * Runs again whenever the screen is re-initialised, so the field is recreated, a forced
     * refresh is requested, and the divination defaults are re-read each time.
     */
    override fun method_25426() {
        method_37067()
        val nameField = class_342(field_22793, 22, 194, 176, 14, class_2561.method_43470("Name"))
        nameField.method_1880(40)
        nameField.method_1852("Unknown Kub")
        nameField.method_47404(class_2561.method_43470("Kub name for divination"))
        // Visible only in skyview with the divination panel open. Render re-applies this every
        // frame from the panel progress.
        nameField.field_22764 = displayMode == DisplayMode.ILZPAAK_SKYVIEW && showDivinationPanel
        method_37063(nameField)
        divinationNameField = nameField
        module.requestRefresh(force = true, announce = false)
        syncDivinationDefaults(module.snapshot())
    }

    fun openIlzpaakMode() {
        displayMode = DisplayMode.ILZPAAK_SKYVIEW
        showDivinationPanel = false
        selectedSkyNode = null
        hoveredSkyNode = null
        draggingMap = false
        val fromPayload = inferIlzpaakFromPayload(module.snapshot())
        // A negative result means no sign was inferred, so the current highlight and month stay
        // unchanged.
        if (fromPayload >= 0) {
            highlightedIlzpaak = fromPayload
            divinationMonthIdx = fromPayload
        }
        syncDivinationDefaults(module.snapshot())
    }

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
        // Unfocuses the name field so typing does not go to a field hidden in map mode.
        divinationNameField?.method_25365(false)
    }

    override fun method_25420(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        // Intentionally empty: skips the default screen background
    }

    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        // One snapshot per frame keeps every section drawing from the same payload.
        val payload = module.snapshot()
        maybeAutoRefresh(payload)
        updateDivinationPanelAnimation()
        divinationNameField?.let {
            // The field appears once the panel is 6% open, so it shows up with the slide rather
            // than before it.
            it.field_22764 = displayMode == DisplayMode.ILZPAAK_SKYVIEW && divinationPanelProgress > 0.06f
        }

        if (displayMode == DisplayMode.ILZPAAK_SKYVIEW) {
            // Clears the other mode's hitboxes so stale regions cannot catch clicks or hovers.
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
            // The plot begins just under the 42 px header and stops 58 + 4 px above the bottom to
            // leave room for the info panel.
            val plot = PlotRect(16, 44, field_22789 - 16, field_22790 - mapInfoPanelHeight - mapInfoPanelGap)
            realmMapPlot = plot
            renderTierPills(dc, plot, mx, my)
            if (payload == null) {
                dc.method_27534(
                    field_22793,
                    class_2561.method_43470(
                        if (module.isRefreshing) "Syncing Spirit Realm data..."
                        else "Loading local Spirit Index data..."
                    ),
                    field_22789 / 2,
                    field_22790 / 2,
                    0xFFC8C8A0.toInt()
                )
                renderFooter(dc, null)
            } else {
                if (selectedKey.isBlank()) {
                    // The default selection is the first constellation that has stars, keyed as
                    // "id:starName".
                    val first = payload.constellations.firstOrNull { it.stars.isNotEmpty() }
                        ?.let { constellation -> "${constellation.id}:${constellation.stars.first().name}" }
                    if (first != null) {
                        selectedKey = first
                    }
                }
                stars = buildStars(payload, plot)
                // When clamping moves the pan, star positions are rebuilt so this frame draws the
                // clamped view.
                if (clampMapPan(plot)) {
                    stars = buildStars(payload, plot)
                }
                val hovered = findHovered(mx, my)
                hoveredKey = hovered?.key.orEmpty()
                // Constellations are confined to the plot inside a 1 px border and below its top
                // 22 px strip. The clip ends before the side panel is drawn.
                dc.method_44379(plot.left + 1, plot.top + 22, plot.right - 1, plot.bottom - 1)
                renderConstellations(dc, stars)
                dc.method_44380()
                renderSelectedPanel(dc, payload, mx, my)
                renderFooter(dc, payload)
            }
        }

        // Child widgets such as the name field are drawn after the custom content so they stay on
        // top. The fade wash then covers everything.
        super.method_25394(dc, mx, my, delta)

        if (!ctx.config.current.ui.reducedMotion) {
            drawOpenFadeWash(dc)
        }
    }

    private fun renderSkyBackdrop(dc: class_332) {
        stepDriftingSky()
        val top = 0x08162E
        val mid = 0x1A3F7A
        val bottom = 0x090F22
        var y = 0
        while (y < field_22790) {
            // Coercing to at least 1 avoids dividing by zero when the height is 1.
            val t = y.toFloat() / (field_22790 - 1).coerceAtLeast(1)
            // The blend rises to full at t = 0.56 and falls back to 0 at the bottom. For example,
            // t = 0.28 gives 0.5.
            val bridge = if (t < 0.56f) (t / 0.56f) else ((1f - ((t - 0.56f) / 0.44f)).coerceAtLeast(0f))
            val threeWay = ((sin((t.toDouble() * PI * 1.75) - 0.70) + 1.0) * 0.5).toFloat() * 0.35f
            val blend = (bridge * 0.65f + threeWay).coerceIn(0f, 1f)
            val topToMid = mixColor(top, mid, blend)
            // The bottom colour is weighted by t² * 0.58, so even the last row is only 58% bottom
            // colour.
            val color = mixColor(topToMid, bottom, (t * t * 0.58f).coerceIn(0f, 1f))
            // Bands are 2 px tall, and the last one is clamped to the screen height.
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

    private fun renderHeader(dc: class_332, payload: SpiritRealmPayload?) {
        dc.method_25294(0, 0, field_22789, 42, 0xA0101018.toInt())
        dc.method_73198(0, 0, field_22789, 42, 0xFF3E4A73.toInt())

        // Without a payload only the title is shown, because the clock and sign lines need payload
        // data.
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
        // Every header line is trimmed to the width minus 32, matching the 16 px inset on each
        // side.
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

}

/*
 * Draws a pannable, zoomable star map of spirit-realm constellations inside an overlay window,
 * with a drifting animated sky behind it and a details panel for the chosen star. Each frame,
 * render takes the module's current payload and lays out constellation clusters in realm sectors,
 * relaxing any overlaps. It then maps each star to screen coordinates through zoom and pan, and
 * pushes stacked stars apart before drawing. The frame also rebuilds the state the click, scroll
 * and key handlers read afterwards: the star list, tier pills, Ilzpaak button, plot rectangle and
 * raw bounds. Input therefore acts on the layout of the last rendered frame. Layout jitter and the
 * background sky come from a string-hash noise function, so the same data gives the same picture
 * every frame.
 */
package com.brinotix.lotcscholar.ui.modules.spiritrealm

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.spiritrealm.IlzpaakConstellationNode
import com.brinotix.lotcscholar.modules.spiritrealm.SpiritRealmLoreRepository
import com.brinotix.lotcscholar.modules.spiritrealm.SpiritRealmModule
import com.brinotix.lotcscholar.services.SpiritRealmConstellation
import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.services.SpiritRealmStar
import com.brinotix.lotcscholar.ui.overlay.WindowDescriptor
import com.brinotix.lotcscholar.ui.overlay.WindowId
import com.brinotix.lotcscholar.ui.overlay.WindowState

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332

import org.lwjgl.glfw.GLFW

/**
 * Holds all view state across frames (filter, selection, pan, zoom and drag); the module supplies
 * the data and receives refresh and page-open requests.
 */
class SpiritRealmOverlayWindow(
    private val ctx: ClientContext,
    private val module: SpiritRealmModule,
) {
    /**
     * Per-frame layout record for one constellation after tier filtering. radius is the pixel
     * scale applied to its star offsets and phase turns its start angle on the sector spiral. cx
     * and cy are the centre, which placement, relaxation and lore anchors overwrite in turn.
     */
    private data class ConstellationCluster(
        val constellation: SpiritRealmConstellation,
        val stars: List<SpiritRealmStar>,
        val bucketTier: String,
        val realmKey: String,
        val radius: Float,
        val phase: Float,
        var cx: Float = 0f,
        var cy: Float = 0f,
    )

    /**
     * One background star: x and y are fractions of the content area kept in [0, 1) by wrap01, and
     * vx and vy are fractions per second. twinkle scales the flicker rate and warmBias is the
     * starting cool-to-warm mix.
     */
    private data class DriftStar(
        var x: Float,
        var y: Float,
        val vx: Float,
        val vy: Float,
        val twinkle: Float,
        val warmBias: Float,
        val size: Int,
    )

    /**
     * Pixel rectangle; width and height treat right and bottom as exclusive edges.
     */
    private data class PlotRect(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
    ) {
        val width: Int get() = right - left
        val height: Int get() = bottom - top
    }

    /**
     * Ellipse in pixels, a centre plus half-widths, that bounds the cluster centres of one realm.
     */
    private data class RealmSector(
        val cx: Float,
        val cy: Float,
        val rx: Float,
        val ry: Float,
    )

    /**
     * A star in final screen pixels, after zoom, pan and de-stacking. key is the constellation id
     * and the star name joined by a colon, so two stars with the same name in one constellation
     * share a key, and selection resolves to the first of them.
     */
    private data class StarPoint(
        val key: String,
        val constellation: SpiritRealmConstellation,
        val star: SpiritRealmStar,
        val x: Int,
        val y: Int,
        val radius: Int,
        val color: Int,
    )

    private data class TierPill(val id: String, val x: Int, val y: Int, val w: Int, val h: Int)
    /**
     * Half-open hit test: a box 14 wide at x=10 covers x 10 through 23.
     */
    private data class Hitbox(val x: Int, val y: Int, val w: Int, val h: Int) {
        fun contains(px: Int, py: Int): Boolean = px in x until (x + w) && py in y until (y + h)
    }
    /**
     * Extent of all star centres before zoom and pan, recorded by buildStars so clampMapPan can
     * limit panning.
     */
    private data class MapRawBounds(val minX: Float, val maxX: Float, val minY: Float, val maxY: Float)

    /**
     * Start time for the pan-in slide in buildStars and for the twinkle clock of the background
     * sky.
     */
    private var openedAtMs = System.currentTimeMillis()
    /**
     * Time of the last sky update, so stepDriftingSky moves stars by the real elapsed time.
     */
    private var lastSkyDriftMs = System.currentTimeMillis()
    /**
     * Zero lets the first frame without a payload request a refresh at once.
     */
    private var lastAutoRefreshAtMs = 0L
    private var tierFilter = "all" // all | greater | lesser | dishonored
    /**
     * Key of the selected StarPoint; render resets it to the first star whenever it is blank or no
     * longer among the drawn stars, for example after the tier filter hides it.
     */
    private var selectedKey = ""
    private var hoveredKey = ""
    /**
     * Stars from the last render; findHovered and onMouseClick read this list, so clicks hit what
     * was last drawn.
     */
    private var stars: List<StarPoint> = emptyList()
    private var tierPills: List<TierPill> = emptyList()
    private var switchButton: Hitbox? = null
    /**
     * Plot rectangle of the last frame; while it is null, pointInMap returns false and clampMapPan
     * does nothing.
     */
    private var mapPlot: PlotRect? = null
    private var mapRawBounds: MapRawBounds? = null
    /**
     * Pan in screen pixels, added after zooming about the map centre.
     */
    private var mapPanX = 0f
    private var mapPanY = 0f
    /**
     * Zoom about the map centre; 1.18 is also the value a right-click restores.
     */
    private var mapZoom = 1.18f
    private val minMapZoom = 0.36f
    private val maxMapZoom = 2.8f
    /**
     * Set by a left press on empty map and cleared by stepMapDrag once the button reads as
     * released.
     */
    private var draggingMap = false
    private var dragLastMouseX = 0
    private var dragLastMouseY = 0
    /**
     * Loaded once at construction; buildIlzpaakDerivedOffsets matches immortal-realm
     * constellations against these signs.
     */
    private val ilzpaakSigns = SpiritRealmLoreRepository.ilzpaakSigns()
    /**
     * 220 background stars built from seeded noise, so the starting sky is the same every time
     * this window object is created.
     */
    private val driftingStars = buildList {
        repeat(220) { i ->
            val a = unitNoise("spirit_overlay_a_$i") * (Math.PI.toFloat() * 2f)
            // Speed in [0.01, 0.05) of the area per second; a star at 0.03 crosses the window in
            // about 33 seconds.
            val s = 0.01f + unitNoise("spirit_overlay_s_$i") * 0.04f
            // twinkle ends up in [0.6, 1.6), and stars whose size noise exceeds 0.82 draw as 2 by
            // 2 squares instead of 1 by 1.
            add(
                DriftStar(
                    x = unitNoise("spirit_overlay_x_$i"),
                    y = unitNoise("spirit_overlay_y_$i"),
                    vx = kotlin.math.cos(a) * s,
                    vy = kotlin.math.sin(a) * s,
                    twinkle = 0.6f + unitNoise("spirit_overlay_t_$i"),
                    warmBias = unitNoise("spirit_overlay_w_$i"),
                    size = if (unitNoise("spirit_overlay_z_$i") > 0.82f) 2 else 1,
                ),
            )
        }
    }

    companion object {
        val WINDOW_ID = WindowId("spiritrealm-map")
    }

    /**
     * Registers this window with the overlay: a default size of 360 by 226, resizable, with the
     * four private handlers as callbacks. The same instance state backs every call.
     */
    fun createDescriptor(): WindowDescriptor {
        return WindowDescriptor(
            id = WINDOW_ID,
            title = "Spirit Realm",
            defaultWidth = 360,
            defaultHeight = 226,
            resizable = true,
            iconChar = "✶",
            onRender = ::render,
            onMouseClick = ::onMouseClick,
            onMouseScroll = ::onMouseScroll,
            onKeyPress = ::onKeyPress,
        )
    }

    /**
     * Runs once per frame and does all layout work. Order matters, because later steps read fields
     * that earlier steps wrote in this same frame.
     */
    private fun render(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int, delta: Float) {
        val payload = module.snapshot()
        // Requests data only when the snapshot is empty, throttled inside maybeAutoRefresh.
        maybeAutoRefresh(payload)
        val cx = ws.contentX
        val cy = ws.contentY
        val cw = ws.contentW
        val ch = ws.contentH

        renderBackdrop(dc, cx, cy, cw, ch)
        val titleY = cy + 3
        dc.method_25303(tr, "Spirit Realm", cx + 4, titleY, 0xFFD9C79D.toInt())
        // Shows the clock converted to the years, month and day the lore repository gives. Without
        // a payload, the text says whether a refresh is running.
        val subtitle = payload?.let {
            val conv = SpiritRealmLoreRepository.conversionFromClock(it.clock)
            "SA ${conv.saYear} / FA ${conv.faYear} - ${conv.monthOrcish} Day ${conv.dayOfMonth}"
        } ?: if (module.isRefreshing()) "Syncing..." else "Loading local index..."
        // Trimmed to 62 percent of the content width so it does not run under the Ilzpaak button
        // on the right.
        dc.method_25303(tr, tr.method_27523(subtitle, (cw * 0.62f).toInt()), cx + 4, titleY + 10, 0xFF93A5C9.toInt())

        // Ilzpaak button at the top right. Its width is the label width plus 12, and its rectangle
        // is stored each frame for onMouseClick.
        val ilzLabel = "Ilzpaak"
        val ilzW = tr.method_1727(ilzLabel) + 12
        val ilzX = cx + cw - ilzW - 4
        val ilzY = cy + 2
        val ilzHover = mx in ilzX until (ilzX + ilzW) && my in ilzY until (ilzY + 14)
        dc.method_25294(ilzX, ilzY, ilzX + ilzW, ilzY + 14, if (ilzHover) 0x55344763 else 0x3321304C)
        dc.method_73198(ilzX, ilzY, ilzW, 14, if (ilzHover) 0xFF8AB6F1.toInt() else 0xFF4A5F86.toInt())
        dc.method_27534(tr, class_2561.method_43470(ilzLabel), ilzX + ilzW / 2, ilzY + 3, 0xFFD5E6FF.toInt())
        switchButton = Hitbox(ilzX, ilzY, ilzW, 14)

        val bottomPanelH = 30
        // Map area: a 3 px inset at the sides, 22 px below the top of the content and 3 px above
        // the 30 px info panel.
        val plot = PlotRect(cx + 3, cy + 22, cx + cw - 3, cy + ch - bottomPanelH - 3)
        // Stored before stepMapDrag, which clamps the pan against this plot.
        mapPlot = plot
        // The drag uses the raw bounds from the previous frame, because buildStars has not yet run
        // for this frame.
        stepMapDrag(mx, my)
        renderTierPills(dc, tr, plot, mx, my)

        // With no data, the raw bounds are cleared so pan clamping stops until stars exist again.
        if (payload == null) {
            mapRawBounds = null
            dc.method_27534(
                tr,
                class_2561.method_43470(if (module.isRefreshing()) "Syncing Spirit Realm data..." else "No Spirit payload yet."),
                cx + cw / 2,
                cy + ch / 2,
                0xFFBBC8E0.toInt(),
            )
            renderBottomInfo(dc, tr, null, null, ws)
            return
        }

        // Stars are built with the current pan. clampMapPan then checks that pan against the raw
        // bounds this call just recorded. If it had to move the pan, the stars are built again so
        // the drawn positions match.
        stars = buildStars(payload, plot)
        val panClamped = clampMapPan(plot)
        if (panClamped) {
            stars = buildStars(payload, plot)
        }
        // Hover is computed against this frame's stars.
        val hovered = findHovered(mx, my)
        hoveredKey = hovered?.key ?: ""
        // A selection hidden by the filter or by new data falls back to the first star; an empty
        // map leaves an empty key.
        if (selectedKey.isBlank() || stars.none { it.key == selectedKey }) {
            selectedKey = stars.firstOrNull()?.key ?: ""
        }

        renderConstellations(dc, stars)
        // When stars exist, selectedKey was just made valid, so the selected star is shown ahead
        // of the hovered one.
        val selected = stars.firstOrNull { it.key == selectedKey } ?: stars.firstOrNull { it.key == hoveredKey }
        renderBottomInfo(dc, tr, payload, selected, ws)
    }

    /**
     * Advances the drifting sky, then paints a vertical gradient in 2 px bands, two translucent
     * washes and the star field.
     */
    private fun renderBackdrop(dc: class_332, x: Int, y: Int, w: Int, h: Int) {
        stepDriftingSky()
        val top = 0x08162E
        val mid = 0x1A3F7A
        val bottom = 0x090F22
        var row = 0
        while (row < h) {
            // t runs from 0 at the top band to about 1 at the bottom; the floor of 1 on h - 1
            // avoids division by zero when the area is 1 px tall.
            val t = row.toFloat() / (h - 1).coerceAtLeast(1)
            // rise climbs from 0 to 1 over the top 56 percent and falls back to 0 at the bottom,
            // so the mid blue peaks just above the middle; at t=0.28, rise is 0.5.
            val rise = if (t < 0.56f) t / 0.56f else (1f - ((t - 0.56f) / 0.44f)).coerceAtLeast(0f)
            // A sine term adds up to 0.35 more of the mid colour; at t=0 it adds about 0.06.
            val wave = (((kotlin.math.sin(t * Math.PI * 1.75 - 0.7) + 1.0) * 0.5).toFloat()) * 0.35f
            val amount = (rise * 0.65f + wave).coerceIn(0f, 1f)
            val midBlend = mixColor(top, mid, amount)
            // The bottom colour comes in quadratically: its share is 0.145 at t=0.5 and 0.58 at
            // t=1.
            val finalColor = mixColor(midBlend, bottom, (t * t * 0.58f).coerceIn(0f, 1f))
            // Each band is 2 px tall, clipped so the last band does not extend past y + h.
            dc.method_25294(x, y + row, x + w, min(y + h, y + row + 2), argb(255, finalColor))
            row += 2
        }
        // A full-area tint at alpha 72, then a band from 24 to 84 percent of the height at alpha
        // 56.
        dc.method_25294(x, y, x + w, y + h, argb(72, 0x183667))
        dc.method_25294(x, y + (h * 0.24f).toInt(), x + w, y + (h * 0.84f).toInt(), argb(56, 0x2E5C96))
        renderDriftingStars(dc, x, y, w, h, 0xAFC9FF, 0xBBD4FF, alphaBase = 132, alphaRange = 74)
    }

    /**
     * Puts a clamped alpha above the low 24 bits of rgb: argb(72, 0x183667) gives 0x48183667, and
     * an alpha of 300 becomes 255.
     */
    private fun argb(alpha: Int, rgb: Int): Int {
        val a = alpha.coerceIn(0, 255)
        return (a shl 24) or (rgb and 0x00FFFFFF)
    }

    /**
     * Blends two 0xRRGGBB colours linearly per channel, with t clamped to [0, 1] and each channel
     * rounded; mixing 0x000000 and 0xFFFFFF at 0.5 gives 0x808080. Any alpha bits in the inputs
     * are dropped.
     */
    private fun mixColor(a: Int, b: Int, t: Float): Int {
        val mix = t.coerceIn(0f, 1f)
        val ar = (a shr 16) and 0xFF
        val ag = (a shr 8) and 0xFF
        val ab = a and 0xFF
        val br = (b shr 16) and 0xFF
        val bg = (b shr 8) and 0xFF
        val bb = b and 0xFF
        val r = (ar + ((br - ar) * mix)).roundToInt().coerceIn(0, 255)
        val g = (ag + ((bg - ag) * mix)).roundToInt().coerceIn(0, 255)
        val blue = (ab + ((bb - ab) * mix)).roundToInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or blue
    }

    /**
     * Draws the four filter pills left to right along the top of the plot, each as wide as its
     * label plus 14, with 5 px gaps. It replaces tierPills with their rectangles for onMouseClick.
     */
    private fun renderTierPills(dc: class_332, tr: class_327, plot: PlotRect, mx: Int, my: Int) {
        val pills = listOf("all" to "All", "greater" to "Greater", "lesser" to "Lesser", "dishonored" to "Dishonored")
        var x = plot.left + 6
        val y = plot.top + 4
        val out = ArrayList<TierPill>()
        pills.forEach { (id, label) ->
            val w = tr.method_1727(label) + 14
            val h = 14
            val hovered = mx in x until (x + w) && my in y until (y + h)
            val selected = tierFilter == id
            dc.method_25294(x, y, x + w, y + h, if (selected) 0x664578B8 else if (hovered) 0x4438465E else 0x330E182B)
            dc.method_73198(x, y, w, h, if (selected) 0xFF7AB9FF.toInt() else 0xFF355173.toInt())
            dc.method_27534(tr, class_2561.method_43470(label), x + w / 2, y + 3, 0xFFD5E6FF.toInt())
            out.add(TierPill(id, x, y, w, h))
            x += w + 5
        }
        tierPills = out
    }

    private fun renderConstellations(dc: class_332, points: List<StarPoint>) {
        // groupBy keeps list order inside each group, so lines run from star to star in the order
        // that orderStarsForConstellation and the offset builders produced. For Ilzpaak-derived
        // shapes, that order is a nearest-neighbour chain.
        val byConstellation = points.groupBy { it.constellation.id }
        for ((_, group) in byConstellation) {
            for (i in 0 until group.lastIndex) {
                drawLine(dc, group[i], group[i + 1], 0x66B6CCFF)
            }
        }
        points.forEach { p ->
            val hovered = p.key == hoveredKey
            val selected = p.key == selectedKey
            // Selected stars draw 2 px larger and hovered stars 1 px larger; the joining lines are
            // drawn first so the stars paint over them.
            val size = if (selected) p.radius + 2 else if (hovered) p.radius + 1 else p.radius
            drawStar(dc, p.x, p.y, size, p.color)
        }
    }

    /**
     * Fills the 30 px panel at the foot of the content area. For a chosen star it shows the name
     * and tier in the tier colour, then the constellation and domain line through the typewriter
     * reveal.
     */
    private fun renderBottomInfo(dc: class_332, tr: class_327, payload: SpiritRealmPayload?, selected: StarPoint?, ws: WindowState) {
        val panelTop = ws.contentY + ws.contentH - 30
        dc.method_25294(ws.contentX, panelTop, ws.contentX + ws.contentW, ws.contentY + ws.contentH, 0xBA0A0D17.toInt())
        dc.method_73198(ws.contentX, panelTop, ws.contentW, 30, 0xFF33466B.toInt())
        if (selected == null) {
            val msg = if (payload == null) "Waiting for Spirit data..." else "Click a star to inspect."
            dc.method_25303(tr, msg, ws.contentX + 6, panelTop + 6, 0xFFBBC8E0.toInt())
            return
        }
        val star = selected.star
        val constellation = selected.constellation
        val line1 = "${star.name} [${normalizeTier(star.tier)}]"
        // A blank domain reads as "No domain".
        val detail = "${constellation.name} - ${star.domain.ifBlank { "No domain" }}"
        // Called every frame, but startReveal restarts the animation only when this text differs
        // from the last one. Staying on one star, or moving to a star with the same constellation
        // and domain, keeps the text in place.
        startReveal(detail)
        val line2 = visibleRevealText()
        dc.method_25303(tr, tr.method_27523(line1, ws.contentW - 12), ws.contentX + 6, panelTop + 4, tierColor(star.tier))
        dc.method_25303(tr, tr.method_27523(line2, ws.contentW - 12), ws.contentX + 6, panelTop + 14, 0xFFB4C2DD.toInt())
    }

    /**
     * A revealStartedAt of 0 means the full text is shown with no animation.
     */
    private var revealedText = ""
    private var revealStartedAt = 0L
    private fun startReveal(fullText: String) {
        if (fullText == revealedText) return
        revealedText = fullText
        // With reduced motion on in the config, the start stays 0 and visibleRevealText returns
        // the whole line.
        revealStartedAt = if (ctx.config.current.ui.reducedMotion) 0L else System.currentTimeMillis()
    }

    /**
     * Reveals 60 characters per second from the start: after 250 ms, 15 characters of a
     * 40-character line are shown, and from about 667 ms on, all 40.
     */
    private fun visibleRevealText(): String {
        if (revealStartedAt == 0L) return revealedText
        val charsPerSecond = 60L
        val elapsed = System.currentTimeMillis() - revealStartedAt
        val shown = ((elapsed * charsPerSecond) / 1000L).toInt().coerceAtMost(revealedText.length)
        return if (shown >= revealedText.length) revealedText else revealedText.substring(0, shown)
    }

    /**
     * Turns the payload into screen stars in stages: tier filter, clusters, placement by realm and
     * lore anchors. Each star is then the cluster centre plus a scaled offset plus jitter,
     * followed by zoom, pan and de-stacking. It also records mapRawBounds, or clears it when
     * nothing is left, and clampMapPan depends on that value.
     */
    private fun buildStars(payload: SpiritRealmPayload, plot: PlotRect): List<StarPoint> {
        // The top 20 px of the plot hold the tier pills, so stars use the area below them.
        // pointInMap and clampMapPan repeat the same 20 and 0 margins and must stay in step with
        // these values.
        val topMargin = 20
        val bottomMargin = 0
        val mapTop = plot.top + topMargin
        val mapBottom = plot.bottom - bottomMargin
        // The floor of 40 affects only the pan-in offset below.
        val mapHeight = (mapBottom - mapTop).coerceAtLeast(40)
        val starArea = PlotRect(plot.left, mapTop, plot.right, mapBottom)

        val clusters = ArrayList<ConstellationCluster>()
        for (c in expandRealmConstellations(payload.constellations)) {
            // Under a tier filter, stars whose normalised tier differs are dropped; unknown tiers
            // count as greater.
            val filtered = c.stars.filter { star ->
                tierFilter == "all" || normalizeTier(star.tier) == tierFilter
            }
            if (filtered.isEmpty()) continue
            val ordered = orderStarsForConstellation(c.id, filtered)
            // Under a filter, the cluster takes the filter's tier for its radius and fallback
            // colour; under "all", it takes the constellation's own tier.
            val bucketTier = if (tierFilter == "all") normalizeTier(c.tier) else tierFilter
            // The radius grows with the star count and is then clamped. A greater cluster with 5
            // stars gets 11 + 7 = 18 px, while one with 30 stars would get 53 and is held at 42. A
            // lesser cluster with 5 stars gets 14.5.
            val radius = when (bucketTier) {
                "greater" -> (11f + (ordered.size * 1.4f)).coerceIn(10f, 42f)
                "lesser" -> (9f + (ordered.size * 1.1f)).coerceIn(8f, 34f)
                else -> (10f + (ordered.size * 1.2f)).coerceIn(9f, 32f)
            }
            val realmKey = realmKeyForConstellation(c.id)
            clusters += ConstellationCluster(
                constellation = c,
                stars = ordered,
                bucketTier = bucketTier,
                realmKey = realmKey,
                radius = radius,
                phase = unitNoise("overlay_cluster_phase_${c.id}") * (Math.PI.toFloat() * 2f),
            )
        }
        if (clusters.isEmpty()) {
            mapRawBounds = null
            return emptyList()
        }

        // Each known realm key maps to a sector; any other key falls back to the centre sector.
        val sectors = mapOf(
            "elemental" to realmSectorFor(starArea, "elemental"),
            "immortal" to realmSectorFor(starArea, "immortal"),
            "ancestral" to realmSectorFor(starArea, "ancestral"),
            "unknown" to realmSectorFor(starArea, "unknown"),
        )

        // Sorting by id gives each cluster the same index, and so the same spot, every frame.
        clusters.groupBy { it.realmKey }.forEach { (realmKey, list) ->
            val sector = sectors[realmKey] ?: sectors.getValue("unknown")
            placeClustersInSector(list.sortedBy { it.constellation.id }, sector)
        }

        // Runs after sector placement and overrides it for specific constellations; no overlap
        // relaxation happens after this step.
        applyLoreAnchors(clusters, starArea)

        // Short pan-in animation after the window opens.
        val elapsed = System.currentTimeMillis() - openedAtMs
        // Eases linearly over 900 ms. With a mapHeight of 150, the stars start 24 px low, are 12
        // px low at 450 ms and settle at 0 from 900 ms on.
        val pan = min(1f, elapsed / 900f)
        val panOffset = (((1f - pan) * mapHeight) * 0.16f).toInt()

        val out = ArrayList<StarPoint>()
        // Zoom pivots on the centre of the star area, the same point clampMapPan uses.
        val mapCenterX = starArea.left + starArea.width / 2f
        val mapCenterY = starArea.top + starArea.height / 2f
        var rawMinX = Float.POSITIVE_INFINITY
        var rawMaxX = Float.NEGATIVE_INFINITY
        var rawMinY = Float.POSITIVE_INFINITY
        var rawMaxY = Float.NEGATIVE_INFINITY
        // Sorting by realm and then id fixes the output order. That order sets the pairing order
        // in resolveStarStacking and decides which star wins hover ties.
        clusters.sortedWith(compareBy<ConstellationCluster> { it.realmKey }.thenBy { it.constellation.id }).forEach { cluster ->
            val offsets = buildConstellationOffsets(cluster.constellation.id, cluster.stars.size)
            val color = parseHexColor(cluster.constellation.color, tierColor(cluster.bucketTier))
            cluster.stars.forEachIndexed { i, star ->
                val o = offsets.getOrElse(i) { 0f to 0f }
                // Up to about ±1.1 px of per-star jitter, keyed on the constellation and star
                // name.
                val jx = (unitNoise("${cluster.constellation.id}_${star.name}_x") - 0.5f) * 2.2f
                val jy = (unitNoise("${cluster.constellation.id}_${star.name}_y") - 0.5f) * 2.2f
                // Vertical offsets are squashed to 92 percent. The pan-in offset is part of the
                // raw position, so it is also part of the raw bounds.
                val rawSx = (cluster.cx + (o.first * cluster.radius) + jx).roundToInt()
                val rawSy = (cluster.cy + ((o.second * cluster.radius) * 0.92f) + jy).roundToInt() + panOffset
                rawMinX = min(rawMinX, rawSx.toFloat())
                rawMaxX = max(rawMaxX, rawSx.toFloat())
                rawMinY = min(rawMinY, rawSy.toFloat())
                rawMaxY = max(rawMaxY, rawSy.toFloat())
                // Zooms about the map centre, then pans: a raw x 50 px right of centre at zoom
                // 1.18 with a pan of -10 lands 49 px right of centre.
                val sx = ((rawSx - mapCenterX) * mapZoom + mapCenterX + mapPanX).roundToInt()
                val sy = ((rawSy - mapCenterY) * mapZoom + mapCenterY + mapPanY).roundToInt()
                out += StarPoint(
                    key = "${cluster.constellation.id}:${star.name}",
                    constellation = cluster.constellation,
                    star = star,
                    x = sx,
                    y = sy,
                    radius = if (normalizeTier(star.tier) == "greater") 2 else 1,
                    color = color,
                )
            }
        }
        // The bounds are taken before zoom and pan, and before de-stacking moves any star.
        mapRawBounds = if (out.isEmpty()) null else MapRawBounds(rawMinX, rawMaxX, rawMinY, rawMaxY)
        return resolveStarStacking(out)
    }

    /**
     * Picks the realm from the id prefix. The split lesser-ancestral paths keep the ancestral
     * prefix, so they stay in the ancestral sector.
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
     * Uses fixed fractions of the star area: elemental at the upper left, immortal at the upper
     * right, ancestral as a wide ellipse along the bottom, and anything else as a smaller ellipse
     * in the centre. On a 300 by 200 area, immortal is centred 240 px across and 60 px down from
     * the top-left corner, with radii 72 and 48.
     */
    private fun realmSectorFor(plot: PlotRect, realm: String): RealmSector {
        val immortal = RealmSector(
            cx = plot.left + plot.width * 0.80f,
            cy = plot.top + plot.height * 0.30f,
            rx = plot.width * 0.24f,
            ry = plot.height * 0.24f,
        )
        val elemental = RealmSector(
            cx = plot.left + plot.width * 0.20f,
            cy = plot.top + plot.height * 0.28f,
            rx = plot.width * 0.24f,
            ry = plot.height * 0.24f,
        )
        val ancestral = RealmSector(
            cx = plot.left + plot.width * 0.50f,
            cy = plot.top + plot.height * 0.76f,
            rx = plot.width * 0.42f,
            ry = plot.height * 0.24f,
        )
        return when (realm) {
            "immortal" -> immortal
            "elemental" -> elemental
            "ancestral" -> ancestral
            else -> RealmSector(
                cx = plot.left + plot.width * 0.50f,
                cy = plot.top + plot.height * 0.50f,
                rx = plot.width * 0.20f,
                ry = plot.height * 0.20f,
            )
        }
    }

    /**
     * Seeds cluster centres on a sunflower spiral inside the sector ellipse. It then runs up to 30
     * rounds of pairwise repulsion, each followed by clamping the centres back into the sector,
     * and stops early once a round moves nothing.
     */
    private fun placeClustersInSector(clusters: List<ConstellationCluster>, sector: RealmSector) {
        if (clusters.isEmpty()) return
        // An angle step of about 137.5 degrees, in radians, so successive clusters spread around
        // the centre instead of lining up.
        val golden = 2.3999631f
        val n = clusters.size.toFloat()
        clusters.forEachIndexed { idx, cluster ->
            val r = kotlin.math.sqrt((idx + 0.65f) / (n + 0.35f))
            val angle = (idx * golden) + cluster.phase
            // Jitter of up to 6 percent of the sector radius each way, keyed on the constellation
            // id.
            val jx = (unitNoise("overlay_cluster_${cluster.constellation.id}_jx") - 0.5f) * sector.rx * 0.12f
            val jy = (unitNoise("overlay_cluster_${cluster.constellation.id}_jy") - 0.5f) * sector.ry * 0.12f
            cluster.cx = sector.cx + cos(angle) * sector.rx * r + jx
            cluster.cy = sector.cy + sin(angle) * sector.ry * r + jy
        }

        repeat(30) {
            var moved = false
            for (i in 0 until clusters.lastIndex) {
                val a = clusters[i]
                for (j in (i + 1) until clusters.size) {
                    val b = clusters[j]
                    var dx = b.cx - a.cx
                    var dy = b.cy - a.cy
                    // Two clusters need their radii plus a 14 px gap between centres.
                    val minDist = (a.radius + b.radius + 14f)
                    val d2 = dx * dx + dy * dy
                    if (d2 >= minDist * minDist) continue
                    // The floor keeps the division finite when two centres coincide.
                    val d = kotlin.math.sqrt(d2.coerceAtLeast(0.0001f))
                    // Each cluster moves 52 percent of the shortfall, so together they overshoot
                    // slightly: at a minDist of 40 and a distance of 30, each moves 5.2 px and
                    // they end 40.4 apart.
                    val push = ((minDist - d) * 0.52f)
                    dx /= d
                    dy /= d
                    a.cx -= dx * push
                    a.cy -= dy * push
                    b.cx += dx * push
                    b.cy += dy * push
                    moved = true
                }
            }
            clusters.forEach { c ->
                val safeX = min(c.radius * 0.56f, sector.rx * 0.72f)
                val safeY = min(c.radius * 0.56f, sector.ry * 0.72f)
                c.cx = clampRange(c.cx, sector.cx - sector.rx + safeX, sector.cx + sector.rx - safeX)
                c.cy = clampRange(c.cy, sector.cy - sector.ry + safeY, sector.cy + sector.ry - safeY)
            }
            // Stops once a full round needed no push; clamping alone does not count as movement.
            if (!moved) return
        }
    }

    /**
     * Works like coerceIn, but an inverted range returns the midpoint instead of throwing: min 10
     * and max 4 give 7.
     */
    private fun clampRange(v: Float, min: Float, max: Float): Float {
        if (min > max) return (min + max) * 0.5f
        return v.coerceIn(min, max)
    }

    /**
     * Applies the same pairwise repulsion as placeClustersInSector across the whole plot. It uses
     * an 11 px gap, a gentler 38 percent push per side and at most 20 rounds, and clamps to fixed
     * plot insets. It needs at least two clusters.
     */
    private fun spreadClustersGlobal(clusters: List<ConstellationCluster>, plot: PlotRect) {
        if (clusters.size < 2) return
        val minX = plot.left + 12f
        val maxX = plot.right - 12f
        val minY = plot.top + 22f
        val maxY = plot.bottom - 10f
        repeat(20) {
            var moved = false
            for (i in 0 until clusters.lastIndex) {
                val a = clusters[i]
                for (j in (i + 1) until clusters.size) {
                    val b = clusters[j]
                    val dx = b.cx - a.cx
                    val dy = b.cy - a.cy
                    val minDist = (a.radius + b.radius + 11f)
                    val d2 = dx * dx + dy * dy
                    if (d2 >= minDist * minDist) continue
                    val d = kotlin.math.sqrt(d2.coerceAtLeast(0.0001f))
                    val nx = dx / d
                    val ny = dy / d
                    val push = (minDist - d) * 0.38f
                    a.cx -= nx * push
                    a.cy -= ny * push
                    b.cx += nx * push
                    b.cy += ny * push
                    moved = true
                }
            }
            clusters.forEach {
                it.cx = it.cx.coerceIn(minX, maxX)
                it.cy = it.cy.coerceIn(minY, maxY)
            }
            if (!moved) return
        }
    }

    /**
     * Moves named constellations to fixed places after sector placement, using fractions of the
     * star area. Kor goes next to the greater ancestrals and the dishonored ancestrals go to the
     * right. The first cluster with a star whose name contains "leyd" goes to the right middle,
     * and a set of elemental constellations is laid on an arc.
     */
    private fun applyLoreAnchors(clusters: List<ConstellationCluster>, plot: PlotRect) {
        val byId = clusters.associateBy { it.constellation.id }
        val agal = byId["ancestral_realm_greater_ancestrals"]
        val kulgarok = byId["ancestral_realm_dishonored_ancestrals"]
        val kor = byId["immortal_realm_kor"]
        // Matches against every star name in lower case and takes only the first such cluster in
        // list order.
        val leyd = clusters.firstOrNull { c -> c.stars.any { it.name.lowercase().contains("leyd") } }

        if (agal != null && kor != null) {
            // Kor sits just below and right of the greater ancestrals. The offset is at most 24
            // and 14 percent of that cluster's radius, further capped at 2.8 and 2 percent of the
            // area size. With a radius of 20 on a 300 px wide area, the x offset is min(4.8, 8.4)
            // = 4.8 px.
            kor.cx = agal.cx + min(agal.radius * 0.24f, plot.width * 0.028f)
            kor.cy = agal.cy + min(agal.radius * 0.14f, plot.height * 0.02f)
        }
        // Fixed at 82 percent across and 66 percent down.
        if (kulgarok != null) {
            kulgarok.cx = plot.left + plot.width * 0.82f
            kulgarok.cy = plot.top + plot.height * 0.66f
        }
        if (leyd != null) {
            leyd.cx = plot.left + plot.width * 0.80f
            leyd.cy = plot.top + plot.height * 0.50f
        }

        // Only the ids present in this frame's clusters take part, so the arc spacing depends on
        // how many of them survive the tier filter.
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
        val elementalSpread = elementalSpreadIds.mapNotNull { byId[it] }.distinct()
        if (elementalSpread.isNotEmpty()) {
            val centerX = plot.left + plot.width * 0.18f
            val centerY = plot.top + plot.height * 0.56f
            val radiusX = plot.width * 0.18f
            val radiusY = plot.height * 0.16f
            val n = elementalSpread.size.toFloat()
            elementalSpread.forEachIndexed { i, c ->
                val t = i.toFloat() / n
                // Angles start at 0.5654867 rad and step by 5.529203 / n, so the last cluster
                // stops short of a full turn and the arc leaves a gap; with 4 clusters the step is
                // about 1.38 rad.
                val angle = 0.5654867f + (t * 5.529203f)
                c.cx = centerX + (cos(angle) * radiusX)
                c.cy = centerY + (sin(angle) * radiusY)
            }
        }

        // Only the three single anchors are clamped; the elemental arc and the greater ancestrals
        // are left where they are.
        val minX = plot.left + 10f
        val maxX = plot.right - 10f
        val minY = plot.top + 22f
        val maxY = plot.bottom - 8f
        listOfNotNull(kor, kulgarok, leyd).forEach {
            it.cx = it.cx.coerceIn(minX, maxX)
            it.cy = it.cy.coerceIn(minY, maxY)
        }
    }

    /**
     * Applies only to the greater ancestrals. Stars named in the priority list are pulled out and
     * reinserted, in priority order, right after the first star named Krug, or appended at the end
     * when there is no Krug. For [A, Krug, Agzal, B, Grahla] the result is [A, Krug, Grahla,
     * Agzal, B]. Names compare case-insensitively, and a second star with a priority name is
     * dropped, since only the first match is reinserted.
     */
    private fun orderStarsForConstellation(constellationId: String, stars: List<SpiritRealmStar>): List<SpiritRealmStar> {
        if (constellationId != "ancestral_realm_greater_ancestrals" || stars.isEmpty()) return stars
        val priority = listOf("Grahla", "Agzal", "Balzug", "Dlimbok", "Saranak")
        val promoted = priority.associateWith { wanted ->
            stars.firstOrNull { it.name.equals(wanted, ignoreCase = true) }
        }
        val out = ArrayList<SpiritRealmStar>()
        var inserted = false

        stars.forEach { star ->
            val isPromoted = priority.any { it.equals(star.name, ignoreCase = true) }
            if (isPromoted) {
                return@forEach
            }
            out += star
            if (!inserted && star.name.equals("Krug", ignoreCase = true)) {
                priority.forEach { key ->
                    promoted[key]?.let { out += it }
                }
                inserted = true
            }
        }

        if (!inserted) {
            priority.forEach { key ->
                promoted[key]?.let { out += it }
            }
        }
        return out
    }

    /**
     * Splits the notable lesser ancestrals into chunks of 7 when the constellation has more than 9
     * stars, each chunk a copy with a numbered id and name. 16 stars become three paths of 7, 7
     * and 2, while 9 stars stay whole. Other constellations pass through unchanged and in order.
     */
    private fun expandRealmConstellations(raw: List<SpiritRealmConstellation>): List<SpiritRealmConstellation> {
        val splitId = "ancestral_realm_notable_lesser_ancestrals"
        val chunkSize = 7
        val out = ArrayList<SpiritRealmConstellation>(raw.size)
        raw.forEach { cluster ->
            if (cluster.id != splitId || cluster.stars.size <= chunkSize + 2) {
                out += cluster
                return@forEach
            }
            cluster.stars.chunked(chunkSize).forEachIndexed { idx, chunk ->
                out += cluster.copy(
                    id = "${splitId}_cluster_${idx + 1}",
                    name = "${cluster.name} - Path ${idx + 1}",
                    stars = chunk,
                )
            }
        }
        return out
    }

    /**
     * Returns one offset per star in units of the cluster radius, roughly within [-1, 1]. Shapes
     * are tried in order: an Ilzpaak sign, the lesser ancestral path shape, a fixed shape for
     * or_ta_dom, fixed one- and two-star layouts, then one of four generated styles picked from
     * the id hash. Only the generated styles get the keyed rotation at the end.
     */
    private fun buildConstellationOffsets(constellationId: String, starCount: Int): List<Pair<Float, Float>> {
        if (starCount <= 0) return emptyList()
        buildIlzpaakDerivedOffsets(constellationId, starCount)?.let { return it }

        if (constellationId.startsWith("ancestral_realm_notable_lesser_ancestrals_cluster_")) {
            return buildLesserAncestralOffsets(constellationId, starCount)
        }
        if (constellationId == "ancestral_realm_or_ta_dom") {
            val dom = mutableListOf(
                0f to -0.82f,
                0.02f to -0.12f,
                -0.46f to 0.44f,
                0.44f to 0.60f,
            )
            while (dom.size < starCount) {
                val i = dom.size
                val side = if (i % 2 == 0) -1f else 1f
                // Stars beyond the fourth alternate sides and sink 0.06 per index; the fifth (i =
                // 4) lands at (-0.46, 0.52).
                dom += (side * (0.36f + (i % 3) * 0.10f)) to (0.28f + i * 0.06f)
            }
            return dom.take(starCount)
        }

        if (starCount == 1) return listOf(0f to 0f)
        if (starCount == 2) return listOf(-0.44f to -0.10f, 0.44f to 0.12f)
        // Keeps the style in 0..3 for negative hash codes too: a hash of -7 gives (-3 + 4) % 4 =
        // 1.
        val style = ((constellationId.hashCode() % 4) + 4) % 4
        val out = ArrayList<Pair<Float, Float>>(starCount)
        when (style) {
            // Arc: x runs evenly from -0.96 to 0.96, and y goes from -0.16 at the ends to 0.46 in
            // the middle.
            0 -> {
                for (i in 0 until starCount) {
                    val t = i.toFloat() / (starCount - 1)
                    val x = -0.96f + (1.92f * t)
                    val y = -0.16f + sin(t * Math.PI).toFloat() * 0.62f
                    out += x to y
                }
            }
            // Spiral: the angle and distance both grow with t, from a radius of 0.16 at the first
            // star to 0.98 at the last.
            1 -> {
                for (i in 0 until starCount) {
                    val t = if (starCount <= 1) 0f else i.toFloat() / (starCount - 1)
                    val angle = (t * 15.079645f) - 1.2566371f
                    val radius = 0.16f + (0.82f * t)
                    out += (cos(angle) * radius) to (sin(angle) * radius)
                }
            }
            // A trunk of max(2, n / 2) stars runs down the middle, from y -0.86 to 0.14, then
            // branches alternate left and right in pairs that step down 0.24 each. With 5 stars,
            // the trunk is 2 and the branches land at (-0.34, -0.08), (0.34, -0.08) and (-0.48,
            // 0.16).
            2 -> {
                val trunk = max(2, starCount / 2)
                for (i in 0 until trunk) {
                    val t = if (trunk <= 1) 0f else i.toFloat() / (trunk - 1)
                    val y = -0.86f + (t * 1.00f)
                    val x = (unitNoise("${constellationId}_trunk_$i") - 0.5f) * 0.14f
                    out += x to y
                }
                var branch = 0
                while (out.size < starCount) {
                    val side = if (branch % 2 == 0) -1f else 1f
                    val wave = (branch / 2).toFloat()
                    val y = -0.08f + wave * 0.24f
                    val x = side * (0.34f + 0.14f * (wave % 3f))
                    out += x to y
                    branch++
                }
            }
            else -> {
                // Closed loop: t divides by n, not n - 1, so the last star does not repeat the
                // first; small second harmonics make the ellipse uneven.
                for (i in 0 until starCount) {
                    val t = i.toFloat() / starCount
                    val a = t * (Math.PI.toFloat() * 2f)
                    val x = cos(a) * 0.82f + sin(a * 2.1f) * 0.14f
                    val y = sin(a) * 0.60f + cos(a * 1.7f) * 0.12f
                    out += x to y
                }
            }
        }
        // Rotation by a keyed angle anywhere in a full turn.
        val rot = unitNoise("${constellationId}_rot") * (Math.PI.toFloat() * 2f)
        return out.map { rotateOffset(it.first, it.second, rot) }
    }

    /**
     * A vertical spine plus alternating rungs, turned by a small keyed angle of at most about
     * ±0.66 rad. The spine holds about half the stars, but at least 3, and where possible leaves 2
     * for rungs. 7 stars give a spine of 4 and 3 rungs; 3 stars give a spine of 3 and no rungs.
     */
    private fun buildLesserAncestralOffsets(constellationId: String, starCount: Int): List<Pair<Float, Float>> {
        if (starCount <= 1) return listOf(0f to 0f)
        if (starCount == 2) return listOf(-0.34f to -0.20f, 0.34f to 0.24f)
        val out = ArrayList<Pair<Float, Float>>(starCount)
        val spine = max(3, min(starCount - 2, (starCount * 0.5f).roundToInt()))
        for (i in 0 until spine) {
            val t = if (spine <= 1) 0f else i.toFloat() / (spine - 1)
            val x = (unitNoise("${constellationId}_spine_$i") - 0.5f) * 0.12f
            // The spine runs from -0.88 down to 0.38.
            val y = -0.88f + (t * 1.26f)
            out += x to y
        }
        var rung = 0
        while (out.size < starCount) {
            val side = if (rung % 2 == 0) -1f else 1f
            val level = (rung / 2).toFloat()
            val y = -0.36f + level * 0.22f
            val x = side * (0.28f + 0.12f * (level % 3f))
            out += x to y
            rung++
        }
        val rot = (unitNoise("${constellationId}_rot") - 0.5f) * 1.3194689f
        return out.take(starCount).map { rotateOffset(it.first, it.second, rot) }
    }

    /**
     * For immortal-realm ids, finds the Ilzpaak sign whose normalised spirit name equals the id
     * after the prefix. It samples that sign's nodes down to the star count and rescales them so
     * the bounding box spans [-1, 1] on each axis. It returns null, so the caller falls back to
     * other shapes, when the id has another prefix, no sign matches or the sign has no nodes.
     */
    private fun buildIlzpaakDerivedOffsets(constellationId: String, starCount: Int): List<Pair<Float, Float>>? {
        if (!constellationId.startsWith("immortal_realm_")) return null
        val spiritKey = constellationId.removePrefix("immortal_realm_")
        val sign = ilzpaakSigns.firstOrNull { normalizeIdToken(it.spirit) == spiritKey } ?: return null
        val nodes = sampleIlzpaakNodes(sign.constellationNodes, starCount)
        if (nodes.isEmpty()) return null

        val minX = nodes.minOf { it.x }
        val maxX = nodes.maxOf { it.x }
        val minY = nodes.minOf { it.y }
        val maxY = nodes.maxOf { it.y }
        val cx = (minX + maxX) * 0.5f
        val cy = (minY + maxY) * 0.5f
        // The 0.01 floor keeps the division finite when all nodes share an x or a y; a single
        // centroid node then maps to (0, 0).
        val sx = ((maxX - minX) * 0.5f).coerceAtLeast(0.01f)
        val sy = ((maxY - minY) * 0.5f).coerceAtLeast(0.01f)

        return nodes.map { node ->
            ((node.x - cx) / sx) to ((node.y - cy) / sy)
        }
    }

    /**
     * Picks count nodes that spread out across the sign. A single star gets the centroid, and a
     * count at or above the node total gets every node. Otherwise, farthest-point sampling starts
     * from the node with the smallest y + 0.05x and keeps adding the node whose nearest chosen
     * node is furthest away. The result is reordered into a nearest-neighbour chain so the dotted
     * lines trace the shape.
     */
    private fun sampleIlzpaakNodes(nodes: List<IlzpaakConstellationNode>, count: Int): List<IlzpaakConstellationNode> {
        if (count <= 0 || nodes.isEmpty()) return emptyList()
        if (count == 1) {
            val avgX = nodes.sumOf { it.x.toDouble() } / nodes.size
            val avgY = nodes.sumOf { it.y.toDouble() } / nodes.size
            return listOf(IlzpaakConstellationNode(avgX.toFloat(), avgY.toFloat()))
        }
        if (count >= nodes.size) return orderNodesByNearest(nodes)

        val selected = ArrayList<Int>()
        val start = nodes.indices.minByOrNull { idx -> nodes[idx].y + nodes[idx].x * 0.05f } ?: 0
        selected += start
        while (selected.size < count) {
            var best = -1
            var bestScore = -1f
            for (candidate in nodes.indices) {
                // Each round scans every unpicked candidate against every picked node.
                if (candidate in selected) continue
                val minDist = selected.minOf { picked ->
                    val dx = nodes[candidate].x - nodes[picked].x
                    val dy = nodes[candidate].y - nodes[picked].y
                    dx * dx + dy * dy
                }
                // Strict greater-than keeps the lowest index on ties.
                if (minDist > bestScore) {
                    bestScore = minDist
                    best = candidate
                }
            }
            if (best < 0) break
            selected += best
        }

        return orderNodesByNearest(selected.map { nodes[it] })
    }

    /**
     * Builds a greedy path: it starts at the node with the smallest y + 0.05x, then repeatedly
     * takes the closest remaining node. Lists of two or fewer are returned as given. For nodes
     * (0,0), (5,0) and (1,0), the order is (0,0), (1,0), (5,0).
     */
    private fun orderNodesByNearest(nodes: List<IlzpaakConstellationNode>): List<IlzpaakConstellationNode> {
        if (nodes.size <= 2) return nodes
        val remaining = nodes.toMutableList()
        val startIdx = remaining.indices.minByOrNull { idx -> remaining[idx].y + remaining[idx].x * 0.05f } ?: 0
        val ordered = mutableListOf(remaining.removeAt(startIdx))
        while (remaining.isNotEmpty()) {
            val last = ordered.last()
            var nextIdx = 0
            var nextDist = Float.POSITIVE_INFINITY
            remaining.forEachIndexed { idx, node ->
                val dx = node.x - last.x
                val dy = node.y - last.y
                val dist = dx * dx + dy * dy
                if (dist < nextDist) {
                    nextDist = dist
                    nextIdx = idx
                }
            }
            ordered += remaining.removeAt(nextIdx)
        }
        return ordered
    }

    /**
     * Standard 2D rotation; because screen y grows downward, positive angles turn clockwise on
     * screen.
     */
    private fun rotateOffset(x: Float, y: Float, angle: Float): Pair<Float, Float> {
        val cosA = cos(angle)
        val sinA = sin(angle)
        return (x * cosA - y * sinA) to (x * sinA + y * cosA)
    }

    /**
     * Pushes overlapping screen stars apart over 14 passes on float copies of their positions,
     * then rounds back to pixels. Stars need their radii plus 2 px between centres, and 5 px more
     * when they belong to different constellations. Two radius-1 stars of different constellations
     * 3 px apart need 9, so each moves (9 - 3) * 0.52 = 3.12 px and they end 9.24 apart. This runs
     * after zoom, so the spacing holds in screen pixels at every zoom level.
     */
    private fun resolveStarStacking(points: List<StarPoint>): List<StarPoint> {
        if (points.size < 2) return points
        val pos = points.map { p -> floatArrayOf(p.x.toFloat(), p.y.toFloat()) }
        repeat(14) {
            for (i in 0 until points.lastIndex) {
                for (j in (i + 1) until points.size) {
                    var ax = pos[i][0]
                    var ay = pos[i][1]
                    var bx = pos[j][0]
                    var by = pos[j][1]
                    var dx = bx - ax
                    var dy = by - ay
                    val baseMin = points[i].radius + points[j].radius + 2
                    val clusterBonus = if (points[i].constellation.id == points[j].constellation.id) 0f else 5f
                    val minDist = baseMin + clusterBonus
                    val d2 = dx * dx + dy * dy
                    if (d2 >= minDist * minDist) continue

                    var d = kotlin.math.sqrt(d2.coerceAtLeast(0.0001f))
                    if (d2 < 0.0001f) {
                        // Coincident stars: push apart along a direction derived from their keys.
                        val seed = (points[i].key.hashCode() * 31) xor points[j].key.hashCode()
                        // Reduces the seed to a whole number of degrees in 0..359, then converts
                        // it to radians.
                        val angle = ((((seed % 360) + 360) % 360) / 180.0 * Math.PI).toFloat()
                        dx = kotlin.math.cos(angle)
                        dy = kotlin.math.sin(angle)
                        d = 1f
                    } else {
                        dx /= d
                        dy /= d
                    }
                    // The same 52 percent share per side as the cluster relaxation.
                    val push = (minDist - d) * 0.52f
                    ax -= dx * push
                    ay -= dy * push
                    bx += dx * push
                    by += dy * push
                    pos[i][0] = ax
                    pos[i][1] = ay
                    pos[j][0] = bx
                    pos[j][1] = by
                }
            }
        }
        // Only x and y change; key, colour and radius carry over.
        return points.indices.map { idx ->
            points[idx].copy(
                x = pos[idx][0].roundToInt(),
                y = pos[idx][1].roundToInt(),
            )
        }
    }

    /**
     * Lowercases the value and turns each run of characters outside a-z and 0-9 into one
     * underscore, then trims underscores at the ends. "Kor's Eye" becomes kor_s_eye, and a name
     * with no letters or digits becomes "unknown".
     */
    private fun normalizeIdToken(value: String): String {
        val out = value.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
        return out.ifBlank { "unknown" }
    }

    /**
     * Checks targets in a fixed order and stops at the first that handles the click. A right-click
     * on the map resets the view; otherwise the Ilzpaak button, the tier pills and a star within
     * hover range are tried in turn. Last comes a left press on empty map, which starts a drag, so
     * a star under the cursor takes the click instead of starting a drag.
     */
    private fun onMouseClick(ws: WindowState, mx: Int, my: Int, button: Int): Boolean {
        // Button 1 is the right button in GLFW numbering. The reset restores a pan of 0 and a zoom
        // of 1.18, then clamps against the last bounds.
        if (button == 1 && pointInMap(mx, my)) {
            mapPanX = 0f
            mapPanY = 0f
            mapZoom = 1.18f
            clampMapPan()
            return true
        }
        val ilz = switchButton
        if (ilz != null && ilz.contains(mx, my)) {
            module.openIlzpaakMainPage(null)
            return true
        }
        // This pill hit test includes the right and bottom edge pixels.
        tierPills.firstOrNull { mx in it.x..(it.x + it.w) && my in it.y..(it.y + it.h) }?.let {
            tierFilter = it.id
            return true
        }
        // Any mouse button selects a star.
        findHovered(mx, my)?.let {
            selectedKey = it.key
            return true
        }
        if (button == 0 && pointInMap(mx, my)) {
            draggingMap = true
            dragLastMouseX = mx
            dragLastMouseY = my
            return true
        }
        return false
    }

    /**
     * Zooms about the map centre, not the cursor, by 0.09 per scroll unit within [0.36, 2.8]. At a
     * limit the zoom does not change and the method returns false, leaving the event unhandled.
     */
    private fun onMouseScroll(ws: WindowState, mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        if (!pointInMap(mx, my)) return false
        val previous = mapZoom
        mapZoom = (mapZoom + (dy * 0.09).toFloat()).coerceIn(minMapZoom, maxMapZoom)
        if (mapZoom != previous) {
            clampMapPan()
        }
        return mapZoom != previous
    }

    private fun onKeyPress(ws: WindowState, keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        return when (keyCode) {
            GLFW.GLFW_KEY_0 -> { tierFilter = "all"; true }
            GLFW.GLFW_KEY_1 -> { tierFilter = "greater"; true }
            GLFW.GLFW_KEY_2 -> { tierFilter = "lesser"; true }
            GLFW.GLFW_KEY_3 -> { tierFilter = "dishonored"; true }
            GLFW.GLFW_KEY_I -> { module.openIlzpaakMainPage(null); true }
            // Up adds to panY, which moves the drawn stars down and shows more of the map above.
            GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> { mapPanY += 14f; clampMapPan(); true }
            GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> { mapPanY -= 14f; clampMapPan(); true }
            GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> { mapPanX += 14f; clampMapPan(); true }
            GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> { mapPanX -= 14f; clampMapPan(); true }
            GLFW.GLFW_KEY_MINUS, GLFW.GLFW_KEY_KP_SUBTRACT -> {
                mapZoom = (mapZoom - 0.10f).coerceAtLeast(minMapZoom)
                clampMapPan()
                true
            }
            GLFW.GLFW_KEY_EQUAL, GLFW.GLFW_KEY_KP_ADD -> {
                mapZoom = (mapZoom + 0.10f).coerceAtMost(maxMapZoom)
                clampMapPan()
                true
            }
            // Unlike the silent automatic retry in maybeAutoRefresh, this passes true for the
            // second flag as well.
            GLFW.GLFW_KEY_R -> { module.requestRefresh(true, true); true }
            else -> false
        }
    }

    /**
     * Runs each render. The drag ends on the first frame the left button reads as released, polled
     * from the host's mouse, and the pan moves by the mouse delta since the last frame.
     */
    private fun stepMapDrag(mx: Int, my: Int) {
        if (!draggingMap) return
        val client = class_310.method_1551()
        val buttonDown = client.field_1729.method_1608()
        if (!buttonDown) {
            draggingMap = false
            return
        }
        val dx = mx - dragLastMouseX
        val dy = my - dragLastMouseY
        dragLastMouseX = mx
        dragLastMouseY = my
        if (dx != 0 || dy != 0) {
            mapPanX += dx.toFloat()
            mapPanY += dy.toFloat()
            clampMapPan()
        }
    }

    /**
     * Inclusive test against the plot below its top 20 px, the same area buildStars places stars
     * in.
     */
    private fun pointInMap(mx: Int, my: Int): Boolean {
        val plot = mapPlot ?: return false
        val topMargin = 20
        val bottomMargin = 0
        return mx in plot.left..plot.right && my in (plot.top + topMargin)..(plot.bottom - bottomMargin)
    }

    /**
     * Limits the pan so the zoomed content cannot leave the view by more than an 8 px margin.
     * Content larger than the view can slide until an edge reaches the margin; for smaller content
     * the range inverts and the content is centred. With a plot from 0 to 300 and zoomed content
     * from 50 to 200, minPanX is 92 and maxPanX is -42, so the pan becomes 25 and the content
     * spans 75 to 225. Returns whether the pan changed, and does nothing before the first plot or
     * while there are no bounds.
     */
    private fun clampMapPan(plotRef: PlotRect? = mapPlot): Boolean {
        val plot = plotRef ?: return false
        val bounds = mapRawBounds ?: return false
        val topMargin = 20
        val bottomMargin = 0
        // Uses the same 20 px top margin and centre as buildStars, so this transform matches the
        // drawn stars.
        val mapTop = plot.top + topMargin
        val mapBottom = plot.bottom - bottomMargin
        val mapCenterX = plot.left + plot.width / 2f
        val mapCenterY = mapTop + (mapBottom - mapTop) / 2f
        val transformedMinX = (bounds.minX - mapCenterX) * mapZoom + mapCenterX
        val transformedMaxX = (bounds.maxX - mapCenterX) * mapZoom + mapCenterX
        val transformedMinY = (bounds.minY - mapCenterY) * mapZoom + mapCenterY
        val transformedMaxY = (bounds.maxY - mapCenterY) * mapZoom + mapCenterY
        val marginX = 8f
        val marginY = 8f
        val minPanX = (plot.right - marginX) - transformedMaxX
        val maxPanX = (plot.left + marginX) - transformedMinX
        val minPanY = (plot.bottom - marginY) - transformedMaxY
        val maxPanY = (mapTop + marginY) - transformedMinY

        val beforeX = mapPanX
        val beforeY = mapPanY
        mapPanX = if (minPanX > maxPanX) (minPanX + maxPanX) * 0.5f else mapPanX.coerceIn(minPanX, maxPanX)
        mapPanY = if (minPanY > maxPanY) (minPanY + maxPanY) * 0.5f else mapPanY.coerceIn(minPanY, maxPanY)
        return beforeX != mapPanX || beforeY != mapPanY
    }

    /**
     * Moves every background star by its velocity times the real time since the last call, capped
     * at 60 ms so a long gap between frames does not make the sky jump. Two calls in the same
     * millisecond do nothing.
     */
    private fun stepDriftingSky() {
        val now = System.currentTimeMillis()
        val dt = (now - lastSkyDriftMs).coerceIn(0L, 60L) / 1000f
        lastSkyDriftMs = now
        if (dt <= 0f) return
        driftingStars.forEach { s ->
            s.x = wrap01(s.x + (s.vx * dt))
            s.y = wrap01(s.y + (s.vy * dt))
        }
    }

    /**
     * Draws each background star as a 1 or 2 px square at its fraction of the area, clamped inside
     * it. The twinkle factor swings between 0.45 and 1.01, so with alphaBase 132 and alphaRange 74
     * the alpha moves between about 165 and 206, inside the 24 to 230 clamp. The colour drifts
     * slowly between the cool and warm tints around each star's warmBias.
     */
    private fun renderDriftingStars(
        dc: class_332,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        coolRgb: Int,
        warmRgb: Int,
        alphaBase: Int,
        alphaRange: Int,
    ) {
        // Time in units of 700 ms since the window object was created.
        val t = (System.currentTimeMillis() - openedAtMs) / 700.0
        driftingStars.forEachIndexed { idx, s ->
            val px = (x + s.x * w).toInt().coerceIn(x, x + w - 1)
            val py = (y + s.y * h).toInt().coerceIn(y, y + h - 1)
            val twinkle = 0.45 + (kotlin.math.sin(t * s.twinkle + idx * 0.19) + 1.0) * 0.28
            val alpha = (alphaBase + alphaRange * twinkle).toInt().coerceIn(24, 230)
            val mixAmt = (s.warmBias + (kotlin.math.sin((t * 0.23) + idx) * 0.18).toFloat()).coerceIn(0f, 1f)
            val rgb = mixColor(coolRgb, warmRgb, mixAmt)
            dc.method_25294(px, py, px + s.size, py + s.size, argb(alpha, rgb))
        }
    }

    /**
     * Wraps by a single step, which is enough here because a star moves at most 0.05 * 0.06 =
     * 0.003 per call. 1.002 becomes 0.002, and -0.001 becomes 0.999.
     */
    private fun wrap01(v: Float): Float {
        return when {
            v < 0f -> v + 1f
            v >= 1f -> v - 1f
            else -> v
        }
    }

    /**
     * While there is no payload and no refresh running, asks for a forced refresh at most once
     * every 2.2 s, without failure notices. Once a payload exists, nothing is requested here.
     */
    private fun maybeAutoRefresh(payload: SpiritRealmPayload?) {
        val now = System.currentTimeMillis()
        if (payload == null && !module.isRefreshing() && now - lastAutoRefreshAtMs > 2200) {
            lastAutoRefreshAtMs = now
            module.requestRefresh(force = true, notifyOnFail = false)
        }
    }

    /**
     * Finds the nearest star whose centre lies within its radius plus 5 px of the cursor, by
     * squared distance; on equal distance the earlier star in the list wins. A radius-1 star is
     * hit from up to 6 px away.
     */
    private fun findHovered(mx: Int, my: Int): StarPoint? {
        var best: StarPoint? = null
        var bestDist = Int.MAX_VALUE
        for (p in stars) {
            val dx = p.x - mx
            val dy = p.y - my
            val d = dx * dx + dy * dy
            val maxR = (p.radius + 5)
            if (d <= maxR * maxR && d < bestDist) {
                bestDist = d
                best = p
            }
        }
        return best
    }

    /**
     * Draws a plus shape with arms of length r around the centre pixel and a 3 by 3 core, all in
     * one colour.
     */
    private fun drawStar(dc: class_332, x: Int, y: Int, r: Int, color: Int) {
        dc.method_25294(x - r, y, x + r + 1, y + 1, color)
        dc.method_25294(x, y - r, x + 1, y + r + 1, color)
        dc.method_25294(x - 1, y - 1, x + 2, y + 2, color)
    }

    /**
     * Dotted line: steps is the larger of |dx| and |dy|, and only every second step is drawn. From
     * (0,0) to (6,2), dots land at (0,0), (2,0), (4,1) and (6,2); equal endpoints draw nothing.
     */
    private fun drawLine(dc: class_332, a: StarPoint, b: StarPoint, color: Int) {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val steps = max(abs(dx), abs(dy))
        if (steps <= 0) return
        var s = 0
        while (s <= steps) {
            val t = s.toFloat() / steps.toFloat()
            val x = (a.x + dx * t).toInt()
            val y = (a.y + dy * t).toInt()
            dc.method_25294(x, y, x + 1, y + 1, color)
            s += 2
        }
    }

    /**
     * Colour by normalised tier; tier strings that are not recognised normalise to greater and get
     * its gold.
     */
    private fun tierColor(tier: String): Int {
        return when (normalizeTier(tier)) {
            "lesser" -> 0xFF8EE9FF.toInt()
            "greater" -> 0xFFE6BD88.toInt()
            "dishonored" -> 0xFFFF6C6C.toInt()
            else -> 0xFFCAD5ED.toInt()
        }
    }

    /**
     * Accepts exactly six hex digits with an optional leading # and forces full alpha: #1A2B3C
     * gives 0xFF1A2B3C. Shorter forms such as #3A7, and non-hex text that makes toInt throw, fall
     * back to the given colour.
     */
    private fun parseHexColor(raw: String?, fallback: Int): Int {
        if (raw.isNullOrBlank()) return fallback
        val clean = raw.trim().removePrefix("#")
        if (clean.length != 6) return fallback
        return runCatching { (0xFF000000).toInt() or clean.toInt(16) }.getOrElse { fallback }
    }

    /**
     * Case-insensitive; accepts both spellings of dishonored and maps anything else, including a
     * blank string, to greater.
     */
    private fun normalizeTier(input: String): String = when (input.lowercase()) {
        "greater" -> "greater"
        "lesser" -> "lesser"
        "dishonoured", "dishonored" -> "dishonored"
        else -> "greater"
    }

    /**
     * Gives a deterministic value in [0, 1) from a string. Its hash goes through one linear
     * congruential step in Long arithmetic, and 15 bits are taken and reduced to 4096 steps. The
     * same seed always gives the same value, which keeps jitter, phase and rotation stable from
     * frame to frame.
     */
    private fun unitNoise(seed: String): Float {
        val h = (seed.hashCode() * 1103515245L + 12345L)
        val v = ((h ushr 16) and 0x7fff).toFloat()
        return (v % 4096f) / 4096f
    }
}

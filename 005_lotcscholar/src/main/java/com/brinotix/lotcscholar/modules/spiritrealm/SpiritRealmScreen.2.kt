package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import net.minecraft.class_2561
import net.minecraft.class_332

class SpiritRealmScreen : LegacyScreen() {

    private var stars: List<StarPoint> = emptyList()

    private var selectedKey: String = ""
    private var hoveredKey: String = ""

    private var tierFilter: String = "all" // all, greater, lesser, dishonored
    private var tierPills: List<TierPill> = emptyList()

    private val mapInfoPanelHeight: Int = 0

    private var starListHitboxes: List<StarListHitbox> = emptyList()

        /**
         * Pill hitboxes are rebuilt on every call, so clicks are tested against the positions
         * drawn this frame. Width is label width plus 16, with a 6-pixel gap between pills.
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
            // Half-open ranges, so a point on the right or bottom edge belongs to no pill.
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

    private fun renderConstellations(dc: class_332, pts: List<StarPoint>) {
        // groupBy keeps the stars' list order, so lines join consecutive stars in that order. A
        // constellation with one star draws no line.
        val byConstellation = pts.groupBy { it.constellation.id }
        for ((_, arr) in byConstellation) {
            for (i in 0 until (arr.size - 1)) {
                drawLine(dc, arr[i], arr[i + 1], 0x66B6CCFF)
            }
        }

        for (p in pts) {
            val hot = p.key == hoveredKey
            val selected = p.key == selectedKey
            // Selection outranks hover, so a star that is both grows by 2, not 1.
            val size = when {
                selected -> p.radius + 2
                hot -> p.radius + 1
                else -> p.radius
            }
            drawStar(dc, p.x, p.y, size, p.color)
        }
    }

    private fun renderSelectedPanel(dc: class_332, p: SpiritRealmPayload, mx: Int, my: Int) {
        // Selection takes priority over hover. With neither, a placeholder is drawn, the list
        // hitboxes are cleared so old rows stop responding, and the method returns.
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
        // 61% of the width, but never below 320. At width 800 it is 488; at width 400 it is 320.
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

        // Counts stars across every constellation in the payload, not just the shown one.
        val spiritCount = p.constellations.sumOf { it.stars.size }
        dc.method_27535(field_22793, class_2561.method_43470("Spirit index: $spiritCount stars"), 16, panelY + 34, 0xFF6E84AE.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Constellation Stars (${constellation.stars.size})"), listX, panelY + 8, 0xFFD9C79D.toInt())

        val hitboxes = mutableListOf<StarListHitbox>()
        val maxRows = 3
        val rowHeight = 14
        var ly = panelY + 22
        val starsHere = constellation.stars
        // Only three rows are listed. With 5 stars the last line reads "+2 more".
        for (st in starsHere.take(maxRows)) {
            // Same id:name form that selectedKey is compared against.
            val key = constellation.id + ":" + st.name
            val isSelected = key == selectedKey
            // Inclusive range covering 13 pixels of the 14-pixel row.
            val isHovered = mx in listX..(field_22789 - 18) && my in ly..(ly + rowHeight - 2)
            if (isSelected || isHovered) {
                dc.method_25294(listX - 4, ly - 1, field_22789 - 14, ly + rowHeight - 3, if (isSelected) 0x553A5E8A else 0x3334445B)
            }
            val marker = if (isSelected) ">" else "-"
            val label = "$marker ${st.name} [${normalizeTier(st.tier)}]"
            dc.method_27535(field_22793, class_2561.method_43470(label), listX, ly, tierColor(st.tier))
            hitboxes.add(StarListHitbox(key, listX - 4, ly - 1, (field_22789 - 14) - (listX - 4), 12))
            ly += rowHeight
        }
        if (starsHere.size > maxRows) {
            dc.method_27535(field_22793, class_2561.method_43470("+${starsHere.size - maxRows} more"), listX, ly + 2, 0xFF8FA2C8.toInt())
        }
        starListHitboxes = hitboxes

    }

    private fun renderFooter(dc: class_332, p: SpiritRealmPayload) {
    }

}

package com.brinotix.lotcscholar.ui.widgets

import com.brinotix.lotcscholar.ui.theme.UiTheme
import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Filter row widget — renders a horizontal flow row of filter tabs
 * with an active-state indicator.
 */
class FilterRowWidget : ScholarWidget {
    override val widgetType = "FilterRow"

    /** A single filter tab. */
    data class Tab(val label: String, val id: String)

    /** State for the filter row. */
    class FilterState(
        var tabs: List<Tab> = emptyList(),
        /** Active tab ID. */
        var activeId: String = "",
    ) {
        /** The currently active tab, or null if no tab matches [activeId]. */
        val activeTab: Tab?
            get() = tabs.find { it.id == activeId }

        /** Select a tab by ID. */
        fun select(id: String) {
            // The id is not checked against tabs, so activeTab can be null afterwards.
            activeId = id
        }

        /** Select a tab by index. */
        fun selectIndex(idx: Int) {
            // An index outside tabs is ignored and activeId stays as it was.
            tabs.getOrNull(idx)?.let { activeId = it.id }
        }

        /** Current active index, or 0. */
        fun activeIndex(): Int {
            // indexOfFirst gives -1 when nothing matches. The result is then 0, which is also
            // returned for an empty tab list, where 0 is not a valid index.
            return tabs.indexOfFirst { it.id == activeId }.coerceAtLeast(0)
        }
    }

    companion object {
        const val TAB_HEIGHT = 18
        const val TAB_GAP = 2
        const val TAB_PADDING_H = 8

        /**
         * Render a filter row within [maxW] starting at [x], [y].
         *
         * Tabs that overflow the width wrap to the next row.
         *
         * @return Total height consumed.
         */
        fun render(
            dc: class_332, tr: class_327,
            x: Int, y: Int, maxW: Int,
            state: FilterState,
            mx: Int, my: Int,
        ): Int {
            var cx = x
            var cy = y
            var maxRowH = 0

            state.tabs.forEach { tab ->
                val tw = tr.method_1727(tab.label) + TAB_PADDING_H * 2

                // Wrap to next row if tab exceeds width
                if (cx + tw > x + maxW && cx > x) {
                    cx = x
                    cy += TAB_HEIGHT + TAB_GAP
                }

                val isActive = tab.id == state.activeId
                // Half-open ranges match handleClick, so a pixel on a shared edge belongs to only
                // one tab.
                val isHovered = mx in cx until cx + tw && my in cy until cy + TAB_HEIGHT

                // Background
                val bg = when {
                    isActive -> UiTheme.Palette.LIST_ROW_SEL
                    isHovered -> UiTheme.Palette.LIST_ROW_HOVER
                    else -> UiTheme.Palette.BTN_BG
                }
                dc.method_25294(cx, cy, cx + tw, cy + TAB_HEIGHT, bg)

                // Active underline
                if (isActive) {
                    // A 2-pixel strip inside the bottom of the tab rectangle, e.g. rows 16 and 17
                    // of 18.
                    dc.method_25294(cx, cy + TAB_HEIGHT - 2, cx + tw, cy + TAB_HEIGHT,
                        UiTheme.Palette.BORDER)
                }

                // Label
                val textCol = if (isActive) UiTheme.Palette.TEXT_TITLE
                else UiTheme.Palette.TEXT_PRIMARY
                // Centers an 8-pixel line vertically: (18 - 8) / 2 = 5 pixels from the tab top.
                dc.method_27534(tr, class_2561.method_43470(tab.label),
                    cx + tw / 2, cy + (TAB_HEIGHT - 8) / 2, textCol)

                cx += tw + TAB_GAP
                // Two rows give 18 + 2 + 18 = 38. With no tabs the result is 0.
                maxRowH = maxOf(maxRowH, cy - y + TAB_HEIGHT)
            }

            return maxRowH
        }

        /**
         * Handle a click on the filter row.
         *
         * @return The tab ID at [mx], [my], or null if no tab was hit.
         */
        fun handleClick(
            tr: class_327,
            x: Int, y: Int, maxW: Int,
            state: FilterState,
            mx: Double, my: Double,
        ): String? {
            var cx = x
            var cy = y

            state.tabs.forEach { tab ->
                val tw = tr.method_1727(tab.label) + TAB_PADDING_H * 2
                // This must match the wrap rule in render, or clicks land on a different tab than
                // the one drawn. Because of cx > x, the first tab on a row never wraps, so a tab
                // wider than maxW overflows instead.
                if (cx + tw > x + maxW && cx > x) {
                    cx = x
                    cy += TAB_HEIGHT + TAB_GAP
                }
                if (mx >= cx && mx < cx + tw && my >= cy && my < cy + TAB_HEIGHT) {
                    // The state is changed here as well as returned, so callers need not call
                    // select again.
                    state.select(tab.id)
                    return tab.id
                }
                cx += tw + TAB_GAP
            }
            return null
        }
    }
}

package com.brinotix.lotcscholar.ui.widgets

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * A generic scrollable list widget with selection support, hover highlights,
 * text truncation, and automatic scrollbar.
 */
class ScrollableListWidget<T> : ScholarWidget {

    override val widgetType = "ScrollableList"

    /** A single entry displayed in the list. */
    data class ListItem<T>(
        val data: T,
        val title: String,
        val subtitle: String = ""
    )

    /** State holder for the list widget. */
    class ListPanelState<T>(
        var items: List<ListItem<T>> = emptyList(),
        var selectedIndex: Int = -1,
        val scroll: ScrollState = ScrollState()
    ) {
        /**
         * This is null for -1 and for an index left stale after items shrink.
         */
        val selectedItem: ListItem<T>? get() = items.getOrNull(selectedIndex)
        val selectedData: T? get() = selectedItem?.data

        fun select(index: Int) {
            // -1 means no selection. With an empty list, lastIndex is -1, so every index becomes
            // -1.
            selectedIndex = index.coerceIn(-1, items.lastIndex)
        }

        fun updateScroll(viewportH: Int) {
            // For example, 10 items give 220px of content.
            scroll.totalContent = items.size * ROW_HEIGHT
            scroll.viewportSize = viewportH
            // The clamp keeps the offset valid after the item list or the viewport shrinks.
            scroll.clamp()
        }
    }

    companion object {
        const val ROW_HEIGHT = 22

        // ═══════════ Render ═══════════════════════════════════════════════════════

        /**
         * Renders a scrollable, selectable list.
         *
         * @param bounds widget bounds
         * @param state  mutable state (items, selection, scroll)
         * @param mx/my  mouse position for hover highlight
         * @return always -1
         */
        fun <T> render(
            dc: class_332,
            tr: class_327,
            bounds: WidgetBounds,
            state: ListPanelState<T>,
            mx: Int,
            my: Int
        ): Int {
            // This must run before the visible range is computed, so the offset matches the
            // current items and height.
            state.updateScroll(bounds.h)

            val listLeft = bounds.x
            val listW = bounds.w
            val rowH = ROW_HEIGHT

            // Only render visible rows for performance
            val startIdx = state.scroll.offset / rowH
            // The range starts at the first row the offset reaches. The +2 covers rows cut off at
            // the top and bottom. For example, h 100 and offset 30 give rows 1 until min(size, 7).
            val endIdx = minOf(state.items.size, startIdx + bounds.h / rowH + 2)

            for (i in startIdx until endIdx) {
                val item = state.items[i]
                val entryY = bounds.y + i * rowH - state.scroll.offset

                // Skip if entirely outside viewport
                if (entryY + rowH < bounds.y || entryY > bounds.bottom) continue

                val selected = i == state.selectedIndex
                // Half-open ranges give the shared edge between two rows to only one of them.
                val hovered = mx in listLeft until (listLeft + listW)
                        && my in entryY until (entryY + rowH)

                // Background
                val bg = when {
                    // Selection takes precedence over hover. A value of 0 below means no fill.
                    selected -> 1622718586
                    hovered -> 817412218
                    else -> 0
                }
                if (bg != 0) {
                    // The fill is inset 1px from each side of the list.
                    dc.method_25294(listLeft + 1, entryY, listLeft + listW - 1, entryY + rowH, bg)
                }

                // Title (truncated)
                val truncTitle = truncateToWidth(tr, item.title, listW - 16)
                dc.method_27535(tr, class_2561.method_43470(truncTitle), listLeft + 4, entryY + 4, -1521590)

                // Subtitle below the title
                if (item.subtitle.isNotEmpty()) {
                    val truncSub = truncateToWidth(tr, item.subtitle, listW - 20)
                    dc.method_27535(tr, class_2561.method_43470("- $truncSub"), listLeft + 4, entryY + 13, -3618656)
                }
            }

            // Scrollbar
            dc.drawThemedScrollbar(bounds, state.scroll)

            return -1
        }

        /**
         * Handles mouse click within the list bounds.
         * @return the index that was clicked, or -1
         */
        fun <T> handleClick(
            bounds: WidgetBounds,
            state: ListPanelState<T>,
            mx: Double,
            my: Double
        ): Int {
            // Clicks outside the bounds leave the selection unchanged.
            if (!bounds.contains(mx, my)) return -1
            val rowH = ROW_HEIGHT
            // This converts to content space. For example, a click 10px below the top with offset
            // 30 gives relY 40, which is row 1.
            val relY = my - bounds.y + state.scroll.offset
            val idx = (relY / rowH).toInt()
            // Clicks below the last row return -1 without changing the selection.
            if (idx in 0 until state.items.size) {
                state.select(idx)
                return idx
            }
            return -1
        }

        /**
         * Handles mouse scroll within the list bounds.
         * @return true if the scroll was consumed
         */
        fun <T> handleScroll(
            bounds: WidgetBounds,
            state: ListPanelState<T>,
            mx: Double,
            my: Double,
            vAmount: Double
        ): Boolean {
            if (!bounds.contains(mx, my)) return false
            // Scrolling is consumed whenever the pointer is inside, even if the list cannot
            // scroll.
            state.scroll.scroll(vAmount)
            return true
        }

        // ═══════════ Internal helpers ════════════════════════════════════════════

        private fun truncateToWidth(tr: class_327, text: String, maxPx: Int): String {
            // Formatting codes (§ plus one code character) are removed, so the measured width
            // matches plain text.
            val clean = text.replace(Regex("§[0-9a-fk-orA-FK-OR]"), "")
            if (tr.method_1727(clean) <= maxPx) return clean
            var truncated = clean
            // Characters are dropped one at a time until the text plus "..." fits. If nothing
            // fits, "..." alone is returned, which can still exceed maxPx.
            while (truncated.isNotEmpty() && tr.method_1727("$truncated...") > maxPx) {
                truncated = truncated.dropLast(1)
            }
            return "$truncated..."
        }
    }
}

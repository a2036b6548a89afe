/*
 * Draws a scrollable sidebar of group headers and selectable entries and turns clicks and wheel
 * input into selection and scroll changes. SidebarState holds the items, the selected id and a
 * ScrollState, and the stateless companion functions read and update it. Before laying out rows,
 * render and handleClick both set the scroll content size from totalHeight and the viewport size
 * from the bounds, then clamp. Both walk the items with the same row heights, so hit-testing lines
 * up with what was drawn.
 */
package com.brinotix.lotcscholar.ui.widgets

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Left-side navigation sidebar with a scrollable list of entries.
 *
 * State: a list of nav entries where each entry
 * is either a header (non-clickable) or a selectable leaf.
 */
class SidebarNavWidget : ScholarWidget {

    override val widgetType = "SidebarNav"

    /**
     * Only Header and Entry implement this sealed type, so the when blocks over items cover every
     * case without an else branch.
     */
    sealed interface NavItem {
        val label: String
        /** Header rows are uppercase group captions; non-clickable. */
        data class Header(override val label: String) : NavItem
        /** Selectable entry; id is returned by handleClick. */
        data class Entry(override val label: String, val id: String, val icon: String? = null) : NavItem
    }

    class SidebarState(
        var items: List<NavItem> = emptyList(),
        var selectedId: String? = null,
        val scroll: ScrollState = ScrollState()
    ) {
        /**
         * Null when nothing is selected or when selectedId no longer matches any entry, for
         * example after items is replaced.
         */
        val selectedEntry: NavItem.Entry?
            get() = clickableEntries.find { it.id == selectedId }

        /**
         * Recomputed on every access, so it always reflects the current items list.
         */
        private val clickableEntries: List<NavItem.Entry>
            get() = items.filterIsInstance<NavItem.Entry>()

        fun select(id: String) { selectedId = id }

        /** Moves to the next entry; with nothing selected, picks the first one. */
        fun selectNext() {
            val list = clickableEntries
            val idx = list.indexOfFirst { it.id == selectedId }
            // With nothing selected, indexOfFirst gives -1, so the first entry is chosen. On the
            // last entry or with an empty list, the selection stays as it is.
            if (idx < list.lastIndex) selectedId = list[idx + 1].id
        }

        fun selectPrev() {
            val list = clickableEntries
            val idx = list.indexOfFirst { it.id == selectedId }
            // With nothing selected (idx -1) or on the first entry, the selection is unchanged.
            if (idx > 0) selectedId = list[idx - 1].id
        }

        /** Total height of all rows — used by ScrollState */
        fun totalHeight(): Int {
            // Example: one header and three entries give 4 + 20 + 3×26 + 4 = 106.
            var h = PADDING
            items.forEach { h += if (it is NavItem.Header) HEADER_HEIGHT else ENTRY_HEIGHT }
            return h + PADDING
        }
    }

    companion object {
        const val ENTRY_HEIGHT = 26
        const val HEADER_HEIGHT = 20
        const val PADDING = 4

        fun render(
            dc: class_332,
            tr: class_327,
            bounds: WidgetBounds,
            state: SidebarState,
            mx: Int, my: Int
        ) {
            // Recalc scroll size in case items changed
            state.scroll.totalContent = state.totalHeight()
            state.scroll.viewportSize = bounds.h
            // Clamping after both sizes are updated keeps the offset valid if items were removed
            // or the widget shrank.
            state.scroll.clamp()

            var curY = bounds.y + PADDING - state.scroll.offset
            for (item in state.items) {
                when (item) {
                    is NavItem.Header -> {
                        // curY equals the starting y only for the first row, so a header in the
                        // first row gets no separator line.
                        if (curY > bounds.y + PADDING - state.scroll.offset) {
                            // Separator before headers that are not in the first row
                            dc.method_25294(bounds.x + 6, curY + 2, bounds.right - 6, curY + 3, 0xFF4A4A28.toInt())
                        }
                        dc.method_27535(tr, class_2561.method_43470(item.label.uppercase()), bounds.x + 10, curY + 6 + 1, 0xFFE8C84A.toInt())
                        curY += HEADER_HEIGHT
                    }
                    is NavItem.Entry -> {
                        val isSelected = item.id == state.selectedId
                        // until makes the upper edges exclusive, so the boundary pixel between two
                        // rows counts only for the lower row.
                        val isHovered = mx in bounds.x until bounds.right && my in curY until (curY + ENTRY_HEIGHT)
                        // A selected row takes the stronger background even when it is also
                        // hovered. The 0xFF… literals need toInt() because they are Long in
                        // Kotlin, while these fit in Int as written.
                        val bg = when {
                            isSelected -> 0x60B8B87A
                            isHovered -> 0x30B8B87A
                            else -> 0
                        }
                        if (bg != 0) dc.method_25294(bounds.x + 1, curY, bounds.right - 1, curY + ENTRY_HEIGHT, bg)

                        // Active indicator strip
                        if (isSelected) dc.method_25294(bounds.x, curY, bounds.x + 3, curY + ENTRY_HEIGHT, 0xFFB8B87A.toInt())

                        // Label
                        val color = if (isSelected) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt()
                        // Example: a 120-pixel-wide sidebar allows labels up to 106 pixels before
                        // truncation.
                        val maxLabelW = bounds.w - 14
                        val displayLabel = truncateToWidthSafe(tr, item.label, maxLabelW)
                        dc.method_27535(tr, class_2561.method_43470(displayLabel), bounds.x + 8, curY + 9, color)
                        curY += ENTRY_HEIGHT
                    }
                }
            }

            // The scrollbar is drawn after the rows so that it sits on top of them.
            dc.drawThemedScrollbar(bounds, state.scroll)
        }

        /** @return clicked entry id, or null if hit a header / nothing */
        fun handleClick(bounds: WidgetBounds, state: SidebarState, mx: Double, my: Double): String? {
            if (!bounds.contains(mx, my)) return null

            state.scroll.totalContent = state.totalHeight()
            state.scroll.viewportSize = bounds.h
            state.scroll.clamp()

            // Don't activate entries when clicking on scrollbar area
            if (state.scroll.canScroll && mx >= bounds.right - 7) return null

            // This layout must match render exactly, or clicks would select a different row than
            // the one shown under the cursor.
            var curY = bounds.y + PADDING - state.scroll.offset
            for (item in state.items) {
                when (item) {
                    is NavItem.Header -> curY += HEADER_HEIGHT
                    is NavItem.Entry -> {
                        if (my >= curY && my < curY + ENTRY_HEIGHT) {
                            // A click on an entry updates the selection as well as returning the
                            // id.
                            state.select(item.id)
                            return item.id
                        }
                        curY += ENTRY_HEIGHT
                    }
                }
            }
            return null
        }

        fun handleScroll(bounds: WidgetBounds, state: SidebarState, mx: Double, my: Double, vAmount: Double): Boolean {
            // Any wheel event inside the bounds is reported as handled, even when the content is
            // too short to scroll.
            if (!bounds.contains(mx, my)) return false
            state.scroll.scroll(vAmount)
            return true
        }

        private fun truncateToWidthSafe(tr: class_327, text: String, maxPx: Int): String {
            // Minecraft § formatting codes are removed before measuring, so the label is drawn
            // without them even when it fits.
            val clean = text.replace(Regex("§[0-9a-fk-orA-FK-OR]"), "")
            if (tr.method_1727(clean) <= maxPx) return clean
            var s = clean
            // Characters are dropped from the end until the text plus "..." fits. If not even
            // "..." fits, only "..." is returned.
            while (s.isNotEmpty() && tr.method_1727(s + "...") > maxPx) s = s.dropLast(1)
            return s + "..."
        }
    }
}

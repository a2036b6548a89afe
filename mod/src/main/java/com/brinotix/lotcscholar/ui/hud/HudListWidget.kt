package com.brinotix.lotcscholar.ui.hud

import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Generic data-driven list widget. Renders rows from [items] at a fixed
 * [rowHeight]. Supports scrolling via the internal [scrollContainer].
 *
 * Hover and selection are automatic. Each item is rendered as
 * a single row with label + optional secondary text.
 */
class HudListWidget<T>(
    val id: String = "list",
    val rowHeight: Int = 12,
    val onSelect: (ListItem<T>) -> Unit = {}
) : InputWidget, ScrollableWidget {
    override val widgetType = "HudListWidget"

    data class ListItem<T>(
        val label: String,
        val value: T,
        val secondary: String = ""
    )

    var items: List<ListItem<T>> = emptyList()

    private val scrollContainer = HudScrollContainer(id = "$id-scroll")
    override var scrollOffset: Int
        get() = scrollContainer.scrollOffset
        set(v) { scrollContainer.scrollOffset = v }
    override val maxScroll: Int get() = scrollContainer.maxScroll

    // -1 means no row is selected.
    var selectedIndex = -1

    override fun render(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, delta: Float) {
        // Content height is updated before the container renders, so it uses this frame's item
        // count.
        scrollContainer.totalContentH = items.size * rowHeight
        scrollContainer.render(dc, tr, x, y, w, h, mx, my, delta)

        // Reserve 5px on the right for the scrollbar when it's showing.
        val sbW = if (scrollContainer.totalContentH > h) 5 else 0
        val contentW = w - sbW
        dc.method_44379(x, y, x + contentW, y + h)
        val offset = scrollContainer.scrollOffset
        // Only visible rows are drawn. For example, rowHeight 12, offset 30 and h 50 give rows 2
        // until 7; the +1 covers a partial bottom row. The end is capped at items.size.
        val startIdx = (offset / rowHeight).coerceAtLeast(0)
        val endIdx = ((offset + h) / rowHeight + 1).coerceAtMost(items.size)

        for (i in startIdx until endIdx) {
            val item = items[i]
            // Row position in screen space: it is placed by its index in the content, then shifted
            // up by the scroll offset.
            val rowY = y + i * rowHeight - offset
            val hovered = hitTest(x, rowY, contentW, rowHeight, mx, my)
            val selected = i == selectedIndex

            if (selected) {
                dc.method_25294(x, rowY, x + contentW, rowY + rowHeight, 0x60B8B87A)
            } else if (hovered) {
                dc.method_25294(x, rowY, x + contentW, rowY + rowHeight, 0x30B8B87A)
            }

            val textColor = when {
                selected -> 0xFFE8C84A.toInt()
                hovered -> 0xFFC8C8A0.toInt()
                else -> 0xFFC8C8A0.toInt()
            }
            dc.method_25303(tr, item.label, x + 3, rowY + 2, textColor)
            if (item.secondary.isNotEmpty()) {
                val secW = tr.method_1727(item.secondary)
                // Secondary text is right-aligned 3 px inside the content edge, clear of the
                // scrollbar strip. It can overlap a long label.
                dc.method_25303(tr, item.secondary, x + contentW - secW - 3, rowY + 2, 0xFF5A5A30.toInt())
            }
        }
        dc.method_44380()
    }

    override fun onScroll(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        return scrollContainer.onScroll(x, y, w, h, mx, my, dx, dy)
    }

    override fun onClick(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, button: Int): Boolean {
        if (!hitTest(x, y, w, h, mx, my)) return false

        // Don't select a row if the user clicked on the scrollbar strip.
        val sbW = if (scrollContainer.totalContentH > h) 5 else 0
        // This strip width must match the 5 px reserved in render.
        if (mx >= x + w - sbW) return false

        // Converts to content coordinates. For example, my - y = 20 with offset 30 and rowHeight
        // 12 selects index 4.
        val relY = my - y + scrollContainer.scrollOffset
        val idx = relY / rowHeight
        // A click below the last row returns false and leaves the selection unchanged.
        if (idx !in items.indices) return false
        selectedIndex = idx
        onSelect(items[idx])
        return true
    }

    /** Scrolls up so the top of the currently-selected row is visible. */
    fun ensureVisible() {
        // A selected row below the viewport leaves the offset unchanged.
        if (selectedIndex < 0 || items.isEmpty()) return
        val itemTop = selectedIndex * rowHeight
        if (itemTop < scrollOffset) scrollOffset = itemTop
    }
}

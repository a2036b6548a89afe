/*
 * Draws a horizontal dock with one icon cell per registry window entry, then one per externally
 * registered entry, followed by a drag handle and a collapse toggle. The registry snapshot changes
 * only when refresh is called. Rendering, tooltips, clicks and dragging each rebuild the item list
 * and recompute geometry through layout(), so open states and positions follow the current state.
 * Dragging takes three steps: beginDrag on the handle records the cursor offset, tickDrag moves
 * the dock clamped to the screen, and endDrag stops it.
 */
package com.brinotix.lotcscholar.ui.overlay

import com.brinotix.lotcscholar.ui.hud.HudTooltip
import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

class HudDock(
    private val windowRegistry: WindowRegistry,
    private val windowManager: WindowManager,
) {
    companion object {
        const val DEFAULT_DOCK_X = 4
        const val DEFAULT_DOCK_Y = 4
        const val EDGE_PAD_X = 3
        const val EDGE_PAD_Y = 2
        const val GAP = 2
        const val DRAG_HANDLE_W = 10
        const val COLLAPSED_DRAG_W = 14
        const val TOGGLE_W = 10
    }

    /**
     * Snapshot of registry dock entries; it stays empty until refresh is first called.
     */
    private var entries: List<WindowRegistry.DockEntry> = emptyList()
    /**
     * Keyed by id. Registering an existing id replaces that entry.
     */
    private val externalEntries = mutableListOf<ExternalEntry>()
    private var visible = true
    private var dockX = DEFAULT_DOCK_X
    private var dockY = DEFAULT_DOCK_Y

    /**
     * When collapsed, the icons are hidden but the drag handle and toggle remain.
     */
    private var collapsed = false
    private var dragging = false
    /**
     * Cursor position relative to the dock's top-left corner, captured in beginDrag so the dock
     * does not jump under the cursor.
     */
    private var dragOffsetX = 0
    private var dragOffsetY = 0

    fun refresh() {
        entries = windowRegistry.dockEntries()
    }

    fun registerExternalEntry(id: String, title: String, iconChar: String, isOpen: () -> Boolean, onClick: () -> Unit) {
        // Removing before adding keeps ids unique. A re-registered entry moves to the end of the
        // list, so its icon becomes the rightmost external icon.
        externalEntries.removeAll { it.id == id }
        externalEntries.add(ExternalEntry(id, title, iconChar, isOpen, onClick))
    }

    fun setVisible(v: Boolean) {
        visible = v
        // Hiding cancels an active drag, so tickDrag stops moving the dock.
        if (!v) dragging = false
    }

    private fun layout(): DockLayout {
        val count = dockItems().size
        val cellW = 18
        val cellH = 18

        // With 18-pixel cells, the height is 18 + 2*2 = 22 in both modes.
        val totalH = cellH + EDGE_PAD_Y * 2
        val iconY = dockY + EDGE_PAD_Y
        val iconStartX = dockX + EDGE_PAD_X

        if (collapsed) {
            // Collapsed width is 3 + 14 + 2 + 10 + 3 = 32, whatever the item count.
            val collapsedW = EDGE_PAD_X + COLLAPSED_DRAG_W + GAP + TOGGLE_W + EDGE_PAD_X
            val dragRect = Rect(iconStartX, iconY, COLLAPSED_DRAG_W, cellH)
            val toggleRect = Rect(dragRect.x + dragRect.w + GAP, iconY, TOGGLE_W, cellH)
            return DockLayout(collapsedW, totalH, iconStartX, iconY, dragRect, toggleRect)
        }

        // For example, three items give 3*18 + 2*2 = 58. The drag handle then starts at dockX + 3
        // + 58 + 2 = dockX + 63, and totalW is 3 + 58 + 2 + 10 + 2 + 10 + 3 = 88.
        val iconAreaW = if (count == 0) 0 else count * cellW + (count - 1) * GAP
        val dragStartX = iconStartX + iconAreaW + GAP
        val dragRect = Rect(dragStartX, iconY, DRAG_HANDLE_W, cellH)
        val toggleRect = Rect(dragRect.x + dragRect.w + GAP, iconY, TOGGLE_W, cellH)
        val totalW = EDGE_PAD_X + iconAreaW + GAP + DRAG_HANDLE_W + GAP + TOGGLE_W + EDGE_PAD_X
        return DockLayout(totalW, totalH, iconStartX, iconY, dragRect, toggleRect)
    }

    /**
     * Walks the cells with the same stride as render, so a hit maps to the drawn icon. Points in
     * the gaps between cells return null.
     */
    private fun iconIndexAt(mx: Int, my: Int, layout: DockLayout): Int? {
        if (collapsed) return null
        val count = dockItems().size
        val cellW = 18
        val cellH = 18
        var cx = layout.iconStartX
        for (i in 0 until count) {
            if (mx in cx until cx + cellW && my in layout.iconY until layout.iconY + cellH) return i
            cx += cellW + GAP
        }
        return null
    }

    private fun dockItems(): List<DockItem> {
        // Window items come first and external items after them. onClick relies on this order when
        // it indexes by position.
        val windowItems = entries.map { entry ->
            val ws = windowManager.get(entry.id)
            DockItem(
                title = entry.title,
                iconChar = entry.iconChar,
                isOpen = ws?.mode is WindowMode.Open,
                isMinimized = ws?.mode is WindowMode.Minimized,
                onClick = { windowManager.toggleWindow(entry.id) },
            )
        }
        // isOpen is evaluated here, so external state is sampled fresh each time dockItems runs.
        val externalItems = externalEntries.map { entry ->
            DockItem(
                title = entry.title,
                iconChar = entry.iconChar,
                isOpen = entry.isOpen(),
                isMinimized = false,
                onClick = entry.onClick,
            )
        }
        return windowItems + externalItems
    }

    fun render(dc: class_332, tr: class_327, mx: Int, my: Int) {
        val items = dockItems()
        // A hidden or empty dock draws nothing. onClick, beginDrag and the height queries treat
        // the same condition as "no dock".
        if (!visible || items.isEmpty()) return

        val cellW = 18
        val cellH = 18
        val layout = layout()
        val hoveredDrag = layout.dragRect.contains(mx, my)
        val hoveredToggle = layout.toggleRect.contains(mx, my)

        // The background is drawn before the border and icons so that they appear over it.
        dc.method_25294(dockX, dockY, dockX + layout.totalW, dockY + layout.totalH, -803595766)
        dc.method_73198(dockX, dockY, layout.totalW, layout.totalH, -9737419)

        if (!collapsed) {
            var cx = layout.iconStartX
            val cy = layout.iconY
            for (entry in items) {
                val hovered = mx in cx until (cx + cellW) && my in cy until (cy + cellH)
                if (hovered) dc.method_25294(cx, cy, cx + cellW, cy + cellH, -12763874)

                // Open takes priority over minimized, and a minimized icon keeps its colour even
                // when hovered.
                val color = if (entry.isOpen) -1521590
                else if (entry.isMinimized) -6645136
                else if (hovered) -3618656
                else -6645136
                // The text is centred horizontally. The vertical offset (18 - 8) / 2 = 5 centres
                // an 8-pixel-tall glyph in the cell.
                dc.method_27534(tr, class_2561.method_43470(entry.iconChar), cx + cellW / 2, cy + (cellH - 8) / 2, color)

                if (entry.isOpen) {
                    val dotX = cx + cellW / 2
                    // The dot sits 2 pixels above the cell bottom and spans 2 pixels horizontally.
                    val dotY = cy + cellH - 2
                    dc.method_25294(dotX - 1, dotY, dotX + 1, dotY + 1, -1521590)
                }

                cx += cellW + GAP
            }
        }

        // The handle stays highlighted for the whole drag, even if the cursor leaves it.
        if (hoveredDrag || dragging) {
            dc.method_25294(layout.dragRect.x, layout.dragRect.y, layout.dragRect.x + layout.dragRect.w, layout.dragRect.y + layout.dragRect.h, -12763874)
        }
        dc.method_27534(tr, class_2561.method_43470("::"), layout.dragRect.x + layout.dragRect.w / 2, layout.dragRect.y + (layout.dragRect.h - 8) / 2, -10855888)

        if (hoveredToggle) {
            dc.method_25294(layout.toggleRect.x, layout.toggleRect.y, layout.toggleRect.x + layout.toggleRect.w, layout.toggleRect.y + layout.toggleRect.h, -12763874)
        }
        dc.method_27534(
            tr,
            class_2561.method_43470(if (collapsed) "+" else "-"),
            layout.toggleRect.x + layout.toggleRect.w / 2,
            layout.toggleRect.y + (layout.toggleRect.h - 8) / 2,
            -3618656,
        )
    }

    fun renderTooltip(dc: class_332, tr: class_327, mx: Int, my: Int) {
        val items = dockItems()
        if (!visible || items.isEmpty()) return
        val cellW = 18
        val cellH = 18
        val layout = layout()

        // The toggle is checked first, then the handle, then the icons. The first match renders
        // its tooltip and returns.
        if (layout.toggleRect.contains(mx, my)) {
            val label = if (collapsed) "Expand modules dock" else "Minimize modules dock"
            HudTooltip.render(dc, tr, mx, my, label)
            return
        }

        if (layout.dragRect.contains(mx, my)) {
            HudTooltip.render(dc, tr, mx, my, "Drag modules dock")
            return
        }

        // In collapsed mode, only the handle and toggle have tooltips.
        if (collapsed) return

        var cx = layout.iconStartX
        for (entry in items) {
            if (mx in cx until (cx + cellW) && my in layout.iconY until (layout.iconY + cellH)) {
                val status = when {
                    entry.isOpen -> " (open)"
                    entry.isMinimized -> " (minimized)"
                    else -> ""
                }
                HudTooltip.render(dc, tr, mx, my, entry.title + status)
                return
            }
            cx += cellW + GAP
        }
    }

    fun onClick(mx: Int, my: Int): Boolean {
        val items = dockItems()
        if (!visible || items.isEmpty()) return false

        val layout = layout()

        // Flipping collapsed changes the width on the next layout() call, so the handle and toggle
        // move immediately.
        if (layout.toggleRect.contains(mx, my)) {
            collapsed = !collapsed
            return true
        }

        val idx = iconIndexAt(mx, my, layout)
        if (idx != null) {
            // idx is below items.size because iconIndexAt counts cells over the item list built
            // for this same state.
            val entry = items[idx]
            entry.onClick()
            return true
        }

        return false
    }

    fun beginDrag(mx: Int, my: Int): Boolean {
        if (!visible || dockItems().isEmpty()) return false

        val layout = layout()
        if (!layout.dragRect.contains(mx, my)) return false

        dragging = true
        // For example, pressing at (70, 10) with the dock at (4, 4) stores the offset (66, 6).
        dragOffsetX = mx - dockX
        dragOffsetY = my - dockY
        return true
    }

    fun tickDrag(mx: Int, my: Int, screenW: Int, screenH: Int) {
        if (!dragging) return

        val layout = layout()
        val targetX = mx - dragOffsetX
        val targetY = my - dragOffsetY
        // If the dock is wider than the screen, maxX becomes 0 and the dock pins to the left edge.
        // For example, screenW 300 with totalW 88 allows x in 0..212.
        val maxX = (screenW - layout.totalW).coerceAtLeast(0)
        val maxY = (screenH - layout.totalH).coerceAtLeast(0)
        dockX = targetX.coerceIn(0, maxX)
        dockY = targetY.coerceIn(0, maxY)
    }

    fun endDrag(): Boolean {
        // Reports whether a drag was active, so the caller can consume the mouse release.
        val wasDragging = dragging
        dragging = false
        return wasDragging
    }

    fun topInsetForSnapping(): Int {
        if (!visible || dockItems().isEmpty()) return 0
        // Only reserve space when the dock sits near the top edge
        if (dockY > 8) return 0
        // Reserves the dock height plus a 2-pixel margin, which is 24 for the standard 22-pixel
        // dock.
        return layout().totalH + 2
    }

    fun height(): Int {
        // Unlike topInsetForSnapping, this ignores where the dock sits vertically.
        return if (visible && dockItems().isNotEmpty()) layout().totalH + 2 else 0
    }

    /**
     * Containment is half-open, so a point on the right or bottom edge is outside.
     */
    private data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        fun contains(px: Int, py: Int): Boolean {
            return px in x until (x + w) && py in y until (y + h)
        }
    }

    private data class DockLayout(
        val totalW: Int,
        val totalH: Int,
        val iconStartX: Int,
        val iconY: Int,
        val dragRect: Rect,
        val toggleRect: Rect,
    )

    /**
     * Built fresh on each dockItems call. Its flags are values fixed at that moment.
     */
    private data class DockItem(
        val title: String,
        val iconChar: String,
        val isOpen: Boolean,
        val isMinimized: Boolean,
        val onClick: () -> Unit,
    )

    /**
     * Holds callbacks from the registering caller. isOpen is polled on every dockItems call.
     */
    private data class ExternalEntry(
        val id: String,
        val title: String,
        val iconChar: String,
        val isOpen: () -> Boolean,
        val onClick: () -> Unit,
    )
}

/*
 * Wires a search field to a filtered list inside a demo overlay window. Typing calls filterItems,
 * which rebuilds the list items, clears the row selection and resets the scroll. Selecting a row
 * stores its label, which render then shows above an Insert button. createDescriptor passes render
 * and the input handlers to the overlay as callbacks. render, onMouseClick and onMouseScroll each
 * recompute the layout from the WindowState, so spacing changes must be kept in step across all
 * three.
 */
package com.brinotix.lotcscholar.ui.hud

import com.brinotix.lotcscholar.ui.overlay.WindowDescriptor
import com.brinotix.lotcscholar.ui.overlay.WindowId
import com.brinotix.lotcscholar.ui.overlay.WindowState

import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Test page for the HUD widget framework.
 * Demonstrates HudSearchField + HudListWidget working together within an overlay window.
 */
object TestWindow {
    val WINDOW_ID = WindowId("test_framework")

    // ── State (mutable object fields = state management pattern) ──
    private val allItems = listOf("Lur", "Kezt", "Gentharuz", "Jevex", "Krathol", "Ikuras", "Ixli",
        "Scorthuz", "Glutros", "Ogrol", "Paxahru", "Luara", "Freygoth")

    private val searchField = HudSearchField("test-search", "Type to test...", onChange = { query ->
        filterItems(query)
    })
    private val listWidget = HudListWidget<String>("test-list", rowHeight = 12, onSelect = { item ->
        selectedDetail = item.label
    })
    private var selectedDetail = ""

    /**
     * Runs after the field initializers above, so listWidget exists and starts out showing every
     * item.
     */
    init {
        // Seed initial list
        listWidget.items = allItems.map { HudListWidget.ListItem(it, it, "spirit") }
    }

    /** Rebuild the list from the items whose name contains the query, ignoring case. */
    private fun filterItems(query: String) {
        val q = query.lowercase()
        // An empty query keeps all items; for example, "UR" lowercases to "ur" and keeps only Lur
        // and Ikuras.
        val filtered = allItems.filter { q.isEmpty() || it.lowercase().contains(q) }
        listWidget.items = filtered.map { HudListWidget.ListItem(it, it, "spirit") }
        // An index from the old list would point at a different item in the rebuilt one, so the
        // selection is cleared.
        listWidget.selectedIndex = -1
        listWidget.scrollOffset = 0
    }

    /** Create the window descriptor. */
    fun createDescriptor() = WindowDescriptor(
        id = WINDOW_ID,
        title = "Framework Test",
        defaultWidth = 180, defaultHeight = 200,
        iconChar = "+",
        onRender = ::render,
        onMouseClick = ::onMouseClick,
        onMouseScroll = ::onMouseScroll,
        onKeyPress = ::onKeyPress,
        onCharTyped = ::onCharTyped,
    )

    private fun render(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int, delta: Float) {
        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        var yy = cy
        searchField.render(dc, tr, cx, yy, cw, HudSearchField.DEFAULT_H, mx, my, delta); yy += 17
        // The list takes the remaining content height, leaving 30 pixels for the detail line and
        // button; for example, ch 180 gives 180 − 17 − 30 = 133.
        val listH = ch - (yy - cy) - 30
        listWidget.render(dc, tr, cx, yy, cw, listH, mx, my, delta); yy += listH + 3
        if (selectedDetail.isNotEmpty()) {
            dc.method_25303(tr, "Selected: $selectedDetail", cx + 2, yy, 0xFFE8C84A.toInt()); yy += 10
            val insertBtn = HudButton("Insert >", {})
            val btnW = tr.method_1727(insertBtn.label) + 12
            insertBtn.render(dc, tr, cx + 2, yy, btnW, HudButton.DEFAULT_H, mx, my, delta)
        } else {
            dc.method_25303(tr, "Select a spirit...", cx + 2, yy, 0xFF5A5A30.toInt())
        }
    }

    private fun onMouseClick(ws: WindowState, mx: Int, my: Int, button: Int): Boolean {
        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        var yy = cy
        // The search field is tested first, and a consumed click stops here; otherwise the layout
        // advances by the same 17 pixels that render uses.
        if (searchField.onClick(cx, yy, cw, HudSearchField.DEFAULT_H, mx, my, button)) return true; yy += 17
        val listH = ch - (yy - cy) - 30
        if (listWidget.onClick(cx, yy, cw, listH, mx, my, button)) return true
        return false
    }

    private fun onMouseScroll(ws: WindowState, mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        // Here the list top is DEFAULT_H + 3 below the content top, and the height keeps the same
        // 30-pixel reserve as render.
        val yy = cy + HudSearchField.DEFAULT_H + 3
        val listH = ch - (yy - cy) - 30
        return listWidget.onScroll(cx, yy, cw, listH, mx, my, dx, dy)
    }

    /**
     * Key presses and typed characters go only to the search field, and its result is returned
     * unchanged.
     */
    private fun onKeyPress(ws: WindowState, keyCode: Int, scanCode: Int, modifiers: Int) =
        searchField.onKeyPress(keyCode, scanCode, modifiers)

    private fun onCharTyped(ws: WindowState, c: Char, modifiers: Int) =
        searchField.onCharTyped(c, modifiers)
}

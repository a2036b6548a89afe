/*
 * Shows a HUD window that lists CodexData reagents, filtered by a sign tab and a search query,
 * with a detail pane for the selected entry and Insert/Copy buttons below it. render, onClick and
 * onScroll each rebuild the same vertical layout from WindowState. That layout is a 14-pixel
 * search field with a 1-pixel gap, a 16-pixel tab strip with a 3-pixel gap, then the rest split in
 * half between list and detail with a 3-pixel gap. refreshList keeps filteredReagents and the
 * list's selectedIndex in step, so the detail pane finds its reagent by index. actionsShown is
 * written while rendering and read on the next click.
 */
package com.brinotix.lotcscholar.ui.modules.sharedcodex

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.sharedcodex.CodexData
import com.brinotix.lotcscholar.modules.sharedcodex.R
import com.brinotix.lotcscholar.ui.hud.HudButton
import com.brinotix.lotcscholar.ui.hud.HudListWidget
import com.brinotix.lotcscholar.ui.hud.HudSearchField
import com.brinotix.lotcscholar.ui.hud.HudTabStrip
import com.brinotix.lotcscholar.ui.hud.hitTest
import com.brinotix.lotcscholar.ui.overlay.WindowDescriptor
import com.brinotix.lotcscholar.ui.overlay.WindowId
import com.brinotix.lotcscholar.ui.overlay.WindowState

import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332

class ReagentWindow(private val ctx: ClientContext) {
    /**
     * Every text change re-filters the list and resets the selection.
     */
    private val searchField = HudSearchField("reagent-search", "Reagent...") { refreshList() }
    private val tabStrip = HudTabStrip(TABS) { refreshList() }
    private val listWidget = HudListWidget<R>("reagent-list", 12) {}
    /**
     * Replaced straight away by the init call, so it always matches the current tab and query.
     */
    private var filteredReagents: List<R> = CodexData.REAGENTS
    /**
     * Holds whether the last rendered frame had room for the action buttons; onClick ignores
     * button hits while it is false.
     */
    private var actionsShown = false

    companion object {
        val WINDOW_ID = WindowId("reagents")
        /**
         * The chosen label string itself is passed to filterReagents as the sign, so these strings
         * must match what it expects.
         */
        private val TABS = listOf("All", "Fire", "Water", "Earth", "Air", "Aether")
    }

    init { refreshList() }

    fun createDescriptor(): WindowDescriptor = WindowDescriptor(
        WINDOW_ID, "Reagents", 220, 250,
        resizable = true, iconChar = "✿",
        onRender = ::render, onMouseClick = ::onClick, onMouseScroll = ::onScroll,
        onKeyPress = ::onKeyPress, onCharTyped = ::onCharTyped
    )

    /**
     * Reselects the first item, or -1 when nothing matches, and scrolls to the top. Noded reagents
     * show their signs joined by "/" as the list subtitle, and all others show "body".
     */
    private fun refreshList() {
        val sign = TABS[tabStrip.selectedIndex]
        val query = searchField.text
        filteredReagents = CodexData.filterReagents(sign, query)
        val items = filteredReagents.map { r ->
            HudListWidget.ListItem(r.name, r, if (r.noded) r.signs.joinToString("/") else "body")
        }
        listWidget.items = items
        listWidget.selectedIndex = if (filteredReagents.isNotEmpty()) 0 else -1
        listWidget.scrollOffset = 0
    }

    private fun render(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int, delta: Float) {
        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        var yy = cy
        searchField.render(dc, tr, cx, yy, cw, 14, mx, my, delta); yy += 15
        tabStrip.render(dc, tr, cx, yy, cw, 16, mx, my, delta); yy += 19
        // For contentH 200, remaining = 200 - 34 = 166, listH = 83 and detailH = 166 - 83 - 3 =
        // 80.
        val remaining = ch - (yy - cy)

        // Top half: reagent list
        val listH = (remaining * 0.5f).toInt()
        // Bottom half: reagent detail
        val detailH = remaining - listH - 3
        listWidget.render(dc, tr, cx, yy, cw, listH, mx, my, delta); yy += listH + 3
        renderDetail(dc, tr, cx, yy, cw, detailH, mx, my)
    }

    private fun renderDetail(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int) {
        dc.method_25294(x, y, x + w, y + h, 0xE61E1E0E.toInt())
        dc.method_73198(x, y, w, h, 0xFF4A4A28.toInt())
        // Reset on every frame so a frame with no selection, or with too little room, leaves the
        // buttons inactive.
        actionsShown = false

        val reagent = filteredReagents.getOrNull(listWidget.selectedIndex)
        if (reagent == null) {
            dc.method_25303(tr, "Select a reagent...", x + 4, y + 4, 0xFF5A5A30.toInt())
            return
        }

        var dy = y + 3
        dc.method_25303(tr, reagent.name, x + 4, dy, 0xFFE8C84A.toInt()); dy += 10
        dc.method_25303(tr, "Item: ${reagent.item}", x + 4, dy, 0xFF9A9A70.toInt()); dy += 9
        val nodeLabel = if (reagent.noded) "Noded" else "Body part"
        dc.method_25303(tr, "$nodeLabel - ${reagent.signs.joinToString("/")}", x + 4, dy, 0xFF5A5A30.toInt()); dy += 10
        dc.method_25294(x + 4, dy, x + w - 4, dy + 1, 0xFF4A4A28.toInt()); dy += 3

        // Symbols
        for (sym in reagent.symbols) {
            // Stops 18 pixels above the bottom so the 14-pixel button row plus its 3-pixel margin
            // still fits.
            if (dy + 9 > y + h - 18) break // leave room for buttons
            val line = "${sym.name} x${sym.count} [${sym.sign}]"
            dc.method_25303(tr, line, x + 6, dy, 0xFFC8C8A0.toInt()); dy += 9
        }

        // Action buttons at bottom
        val btnY = y + h - 14 - 3
        // Buttons are drawn only when their top lies below the last text line drawn, so a short
        // detail pane hides them.
        actionsShown = btnY > dy
        if (actionsShown) {
            renderActions(dc, tr, x + 4, btnY, w - 8, mx, my, reagent)
        }
    }

    /**
     * The buttons are rebuilt each frame, and each is sized to its label width plus 12. Insert is
     * disabled while the chat bridge is unavailable.
     */
    private fun renderActions(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, mx: Int, my: Int, reagent: R) {
        var bx = x
        val chatAvail = ctx.chatBridge.isAvailable
        val insertBtn = HudButton("⊳ Insert", { ctx.chatBridge.insertAtCursor(reagent.name) }, chatAvail)
        val iw = tr.method_1727(insertBtn.label) + 12
        insertBtn.render(dc, tr, bx, y, iw, 14, mx, my, 0f); bx += iw + 3
        val copyBtn = HudButton("⊡ Copy", { ctx.clipboard.copy(reagent.name); ctx.notification.info("Copied: ${reagent.name}") })
        val cw = tr.method_1727(copyBtn.label) + 12
        copyBtn.render(dc, tr, bx, y, cw, 14, mx, my, 0f)
    }

    /**
     * Hit-tests in the same top-to-bottom order and with the same sizes as render. The first
     * widget that consumes the click ends the search.
     */
    private fun onClick(ws: WindowState, mx: Int, my: Int, button: Int): Boolean {
        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        var yy = cy
        if (searchField.onClick(cx, yy, cw, 14, mx, my, button)) return true; yy += 15
        if (tabStrip.onClick(cx, yy, cw, 16, mx, my, button)) { refreshList(); return true }; yy += 19
        val remaining = ch - (yy - cy)
        val listH = (remaining * 0.5f).toInt()
        if (listWidget.onClick(cx, yy, cw, listH, mx, my, button)) return true
        val detailY = yy + listH + 3
        val detailH = remaining - listH - 3
        val btnY = detailY + detailH - 14 - 3
        // With no selected reagent the click falls through unhandled.
        val reagent = filteredReagents.getOrNull(listWidget.selectedIndex) ?: return false
        // Short-circuits, so the button hit boxes are checked only when the last frame drew them.
        return actionsShown && handleActionClick(cx + 4, btnY, cw - 8, mx, my, reagent)
    }

    /**
     * Measures the labels with the client's text renderer using the same strings as renderActions,
     * so the hit boxes line up with the drawn buttons. Insert counts only while the chat bridge is
     * available.
     */
    private fun handleActionClick(x: Int, y: Int, w: Int, mx: Int, my: Int, reagent: R): Boolean {
        val tr = class_310.method_1551().field_1772
        var bx = x
        val iw = tr.method_1727("⊳ Insert") + 12
        if (hitTest(bx, y, iw, 14, mx, my) && ctx.chatBridge.isAvailable) { ctx.chatBridge.insertAtCursor(reagent.name); return true }
        bx += iw + 3
        val cw = tr.method_1727("⊡ Copy") + 12
        if (hitTest(bx, y, cw, 14, mx, my)) { ctx.clipboard.copy(reagent.name); ctx.notification.info("Copied: ${reagent.name}"); return true }
        return false
    }

    private fun onScroll(ws: WindowState, mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        val cy = ws.contentY; val ch = ws.contentH; val cx = ws.contentX; val cw = ws.contentW
        // 14 + 1 + 16 + 3 gives the same 34-pixel offset that render reaches before the list.
        val yy = cy + 14 + 1 + 16 + 3; val remaining = ch - (yy - cy); val listH = (remaining * 0.5f).toInt()
        return listWidget.onScroll(cx, yy, cw, listH, mx, my, dx, dy)
    }

    /**
     * Keyboard and character input go only to the search field.
     */
    private fun onKeyPress(ws: WindowState, kc: Int, sc: Int, mods: Int) = searchField.onKeyPress(kc, sc, mods)
    private fun onCharTyped(ws: WindowState, c: Char, mods: Int) = searchField.onCharTyped(c, mods)
}

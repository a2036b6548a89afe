/*
 * Shows codex entries from one of four categories as a searchable list, with a detail pane for the
 * selected entry and a button that copies its name. Typing in the search field or switching tabs
 * calls refreshList, which rebuilds filteredItems and the list widget's rows and resets selection
 * and scroll. render, onClick and onScroll each recompute the same vertical layout: search row,
 * tab row, a list taking 44% of what remains, a 3 px gap, then the detail pane. Positions are
 * never stored, so those three methods must keep their numbers in step or clicks and scrolls will
 * miss what is drawn.
 */
package com.brinotix.lotcscholar.ui.modules.sharedcodex

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.sharedcodex.CodexData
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

class RitualWindow(private val ctx: ClientContext) {

    companion object {
        val WINDOW_ID = WindowId("rituals")
        /**
         * TABS and TAB_KEYS are matched by index through tabStrip.selectedIndex, and refreshList
         * branches on the key strings, so a key without a matching branch yields an empty list.
         */
        private val TABS = listOf("Rites", "Blood", "Meta", "Genus")
        private val TAB_KEYS = listOf("Pallid Rites", "Bloodbending", "Meta", "Genus")
    }

    private val searchField = HudSearchField("ritual-search", "Ritual...") { refreshList() }
    private val tabStrip = HudTabStrip(TABS) { refreshList() }
    private val listWidget = HudListWidget<Any>("ritual-list", 12)
    /**
     * Raw entries in the same order as listWidget.items, so the widget's selectedIndex also
     * indexes this list.
     */
    private var filteredItems: List<Any> = emptyList()

    /**
     * Fills the list up front so the first frame shows entries from the default tab.
     */
    init { refreshList() }

    fun createDescriptor(): WindowDescriptor =
        WindowDescriptor(
            id = WINDOW_ID, title = "Rituals",
            defaultWidth = 240, defaultHeight = 270,
            resizable = true, iconChar = "✠",
            onRender = ::render, onMouseClick = ::onClick, onMouseScroll = ::onScroll,
            onKeyPress = ::onKeyPress, onCharTyped = ::onCharTyped,
        )

    private fun refreshList() {
        val tabKey = TAB_KEYS[tabStrip.selectedIndex]
        // An empty query matches every entry; otherwise matching is a case-insensitive substring
        // test on name or description, and on type alone for the Genus tab.
        val q = searchField.text.trim().lowercase()
        filteredItems = when (tabKey) {
            "Pallid Rites" -> CodexData.PALLID_RITES.filter { q.isEmpty() || it.name.lowercase().contains(q) || it.description.lowercase().contains(q) }
            "Bloodbending" -> CodexData.BLOODBENDING.filter { q.isEmpty() || it.name.lowercase().contains(q) || it.description.lowercase().contains(q) }
            "Meta" -> CodexData.META_RITES.filter { q.isEmpty() || it.name.lowercase().contains(q) || it.description.lowercase().contains(q) }
            "Genus" -> CodexData.GENUS_UNITS.filter { q.isEmpty() || it.type.lowercase().contains(q) }
            else -> emptyList()
        }
        // The third field is built per type: the first character of a rite's tier, C or N for a
        // bloodbend's combat flag, the first two characters of the lead requirement, or the unit
        // count with a u suffix, so units 5 gives "5u".
        val items = filteredItems.map { item ->
            when (item) {
                is CodexData.PallidRite -> HudListWidget.ListItem<Any>(item.name, item, item.tier.take(1))
                is CodexData.Bloodbend -> HudListWidget.ListItem<Any>(item.name, item, if (item.isAbility) "C" else "N")
                is CodexData.MetaRite -> HudListWidget.ListItem<Any>(item.name, item, item.leadRequirement.take(2))
                is CodexData.GenusUnit -> HudListWidget.ListItem<Any>(item.type, item, "${item.units}u")
                else -> HudListWidget.ListItem<Any>("Unknown", item, "")
            }
        }
        listWidget.items = items
        // Choosing the first row makes the detail pane show an entry at once; -1 on an empty list
        // makes the lookup in renderDetail return null.
        listWidget.selectedIndex = if (filteredItems.isNotEmpty()) 0 else -1
        listWidget.scrollOffset = 0
    }

    internal fun render(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int, delta: Float) {
        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        var yy = cy

        searchField.render(dc, tr, cx, yy, cw, 14, mx, my, delta); yy += 15
        tabStrip.render(dc, tr, cx, yy, cw, 16, mx, my, delta); yy += 19

        // With contentH 200 the two header rows use 34 px, leaving 166, so the list gets 73 px
        // (166 × 0.44 = 73.04 truncated) and the detail pane gets 166 − 73 − 3 = 90.
        val remaining = ch - (yy - cy)
        val listH = (remaining * 0.44f).toInt()
        val detailH = remaining - listH - 3

        listWidget.render(dc, tr, cx, yy, cw, listH, mx, my, delta); yy += listH + 3

        renderDetail(dc, tr, cx, yy, cw, detailH, mx, my)
    }

    private fun renderDetail(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int) {
        dc.method_25294(x, y, x + w, y + h, -434233842)
        dc.method_73198(x, y, w, h, -11908568)
        // getOrNull covers both the -1 selection and an index left stale by the list widget.
        val item = filteredItems.getOrNull(listWidget.selectedIndex)
        if (item == null) {
            dc.method_25303(tr, "Select an entry...", x + 4, y + 4, -10855888)
            return
        }

        var dy = y + 3
        val ix = x + 4
        val maxW = w - 8

        when (item) {
            is CodexData.PallidRite -> {
                dc.method_25303(tr, tr.method_27523(item.name, maxW), ix, dy, -1521590); dy += 10
                dc.method_25303(tr, "Tier: ${item.tier} - ${item.maxSymbols} symbols max", ix, dy, -6645136); dy += 9
                dc.method_25303(tr, "Genus: ${item.minGenus}-${item.recommendedGenus}u - Cooldown: ${item.duration}", ix, dy, -10855888); dy += 10
                dc.method_25294(ix, dy, x + w - 4, dy + 1, -11908568); dy += 3
                dy = drawWrapped(tr, maxW, dy, y, h, dc, x, item.description, -3618656)
            }
            is CodexData.Bloodbend -> {
                dc.method_25303(tr, tr.method_27523(item.name, maxW), ix, dy, -1521590); dy += 10
                dc.method_25303(tr, "${item.tier} - ${if (item.isAbility) "Combat" else "Noncombat"}", ix, dy, -6645136); dy += 9
                dc.method_25303(tr, "Genus: ${item.cost}", ix, dy, -10855888); dy += 10
                dc.method_25294(ix, dy, x + w - 4, dy + 1, -11908568); dy += 3
                dy = drawWrapped(tr, maxW, dy, y, h, dc, x, item.description, -3618656)
            }
            is CodexData.MetaRite -> {
                dc.method_25303(tr, tr.method_27523(item.name, maxW), ix, dy, -1521590); dy += 10
                dc.method_25303(tr, "${item.rite} - ${item.leadRequirement}", ix, dy, -6645136); dy += 10
                dc.method_25294(ix, dy, x + w - 4, dy + 1, -11908568); dy += 3
                dy = drawWrapped(tr, maxW, dy, y, h, dc, x, item.description, -3618656)
            }
            is CodexData.GenusUnit -> {
                dc.method_25303(tr, "Genus Unit", ix, dy, -1521590); dy += 10
                dc.method_25303(tr, tr.method_27523(item.type, maxW), ix, dy, -6645136); dy += 9
                dc.method_25303(tr, "Units: ${item.units}", ix, dy, -1521590); dy += 10
                dc.method_25294(ix, dy, x + w - 4, dy + 1, -11908568); dy += 3
                // A genus entry's description area lists every entry of GENUS_EFFECTS joined by "
                // | ", not just effects tied to this unit.
                val genusText = CodexData.GENUS_EFFECTS.joinToString(" | ") { "${it.threshold}: ${it.effect}" }
                dy = drawWrapped(tr, maxW, dy, y, h, dc, x, genusText, -3618656)
            }
        }

        // The copied text is the entry's name, or its type for a genus unit, matching the label
        // shown in the list row.
        val itemName = when (item) {
            is CodexData.PallidRite -> item.name
            is CodexData.Bloodbend -> item.name
            is CodexData.MetaRite -> item.name
            is CodexData.GenusUnit -> item.type
            else -> ""
        }
        if (itemName.isNotEmpty()) {
            // The button sits 3 px above the pane's bottom edge and 4 px in from its right edge;
            // onClick recomputes exactly these coordinates for its hit test.
            val btnY = y + h - 14 - 3
            val btnLabel = "⊡ Copy"
            val btnW = tr.method_1727(btnLabel) + 12
            val btnX = x + w - btnW - 4
            // This button is rebuilt every frame and not kept, so its action never runs from here;
            // the copy on click is done by onClick's own hit test.
            HudButton(btnLabel, { ctx.clipboard.copy(itemName); ctx.notification.info("Copied: $itemName") }).render(dc, tr, btnX, btnY, btnW, 14, mx, my, 0f)
        }
    }

    // Word-wraps text to maxW, stopping before the space reserved for the copy button.
    private fun drawWrapped(tr: class_327, maxW: Int, top: Int, y: Int, h: Int, dc: class_332, x: Int, text: String, color: Int): Int {
        // Greedy wrap: words are added to the current line until the measured width would exceed
        // maxW; a single word wider than maxW is still placed alone on a line.
        var dy = top
        val words = text.split(' ')
        val line = StringBuilder()
        for (word in words) {
            val test = if (line.isEmpty()) word else "$line $word"
            if (tr.method_1727(test) > maxW && line.isNotEmpty()) {
                // Stops once another 9 px line would pass 20 px above the pane's bottom, keeping
                // clear the 17 px the copy button takes; the word that did not fit is not drawn.
                if (dy + 9 > y + h - 20) return dy
                dc.method_25303(tr, line.toString(), x + 4, dy, color); dy += 9
                line.clear().append(word)
            } else {
                line.clear().append(test)
            }
        }
        // Flushes the last partial line under the same bottom limit.
        if (line.isNotEmpty() && dy + 9 <= y + h - 20) { dc.method_25303(tr, line.toString(), x + 4, dy, color); dy += 9 }
        return dy
    }

    internal fun onClick(ws: WindowState, mx: Int, my: Int, button: Int): Boolean {
        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        var yy = cy
        if (searchField.onClick(cx, yy, cw, 14, mx, my, button)) return true; yy += 15
        // Rebuilding right after a tab click keeps filteredItems aligned with the newly selected
        // tab before any later lookup.
        if (tabStrip.onClick(cx, yy, cw, 16, mx, my, button)) { refreshList(); return true }; yy += 19
        val remaining = ch - (yy - cy)
        val listH = (remaining * 0.44f).toInt()
        if (listWidget.onClick(cx, yy, cw, listH, mx, my, button)) return true
        val detailY = yy + listH + 3; val detailH = remaining - listH - 3
        // With no selection the click is not consumed, leaving it free for other handlers.
        val item = filteredItems.getOrNull(listWidget.selectedIndex) ?: return false
        val name = when (item) {
            is CodexData.PallidRite -> item.name; is CodexData.Bloodbend -> item.name
            is CodexData.MetaRite -> item.name; is CodexData.GenusUnit -> item.type
            else -> ""
        }
        if (name.isEmpty()) return false
        // This handler gets no text renderer, so it takes the client's own to measure the same
        // label render uses; the label string here must match render's or the hit box will differ
        // from the drawn button.
        val btnTr = class_310.method_1551().field_1772
        val btnLabel = "⊡ Copy"; val btnW = btnTr.method_1727(btnLabel) + 12
        val btnX = cx + cw - btnW - 4; val btnY = detailY + detailH - 14 - 3
        if (hitTest(btnX, btnY, btnW, 14, mx, my)) { ctx.clipboard.copy(name); ctx.notification.info("Copied: $name"); return true }
        return false
    }

    internal fun onScroll(ws: WindowState, mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        val cy = ws.contentY; val ch = ws.contentH; val cx = ws.contentX; val cw = ws.contentW
        // 14 + 1 + 16 + 3 = 34 is the header offset render builds step by step; changing either
        // row height there needs the same change here.
        val yy = cy + 14 + 1 + 16 + 3
        val remaining = ch - (yy - cy)
        val listH = (remaining * 0.44f).toInt()
        return listWidget.onScroll(cx, yy, cw, listH, mx, my, dx, dy)
    }

    /**
     * Keyboard input goes only to the search field, whose text-change callback refreshes the list.
     */
    internal fun onKeyPress(ws: WindowState, kc: Int, sc: Int, mods: Int): Boolean = searchField.onKeyPress(kc, sc, mods)
    internal fun onCharTyped(ws: WindowState, c: Char, mods: Int): Boolean = searchField.onCharTyped(c, mods)
}

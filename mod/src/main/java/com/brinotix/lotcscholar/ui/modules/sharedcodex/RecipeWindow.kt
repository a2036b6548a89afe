/*
 * Builds a resizable overlay window that filters CodexData.RECIPES by a text query and a category
 * tab, lists the matches with their tier, and draws details of the selected match below. The
 * search field and tab strip both call refreshList, which rebuilds filteredRecipes and the list
 * items, then resets selection to the first match and scroll to the top. render, onClick and
 * onScroll each recompute the same vertical layout: a 14 px search row plus 1 px gap, a 16 px tab
 * row plus 3 px gap, a list taking 40% of the remaining height, and a detail panel in the rest.
 * filteredRecipes and listWidget.items are kept in the same order, so the widget's selectedIndex
 * indexes both.
 */
package com.brinotix.lotcscholar.ui.modules.sharedcodex

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.sharedcodex.CodexData
import com.brinotix.lotcscholar.modules.sharedcodex.Rec
import com.brinotix.lotcscholar.ui.hud.HudListWidget
import com.brinotix.lotcscholar.ui.hud.HudSearchField
import com.brinotix.lotcscholar.ui.hud.HudTabStrip
import com.brinotix.lotcscholar.ui.overlay.WindowDescriptor
import com.brinotix.lotcscholar.ui.overlay.WindowId
import com.brinotix.lotcscholar.ui.overlay.WindowState

import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Recipe browser window for the Codex module.
 * Search field, category tab strip, scrollable recipe list (shows tier), and
 * detail panel with recipe info, base item, requirements, and word-wrapped description.
 */
class RecipeWindow(private val ctx: ClientContext) {

    companion object {
        val WINDOW_ID = WindowId("recipes")
        private val TABS = listOf("All", "Combat", "Medical", "Utility", "Aesthetic", "Mutation", "Infernal")
        /**
         * Parallel to TABS by index; the empty entry for "All" disables the category filter, and
         * the "Combat" tab matches records whose cat is "Combative".
         */
        private val TAB_CATS = listOf("", "Combative", "Medical", "Utility", "Aesthetic", "Mutation", "Infernal")
    }

    private val searchField = HudSearchField("recipe-search", "Recipe...", onChange = { refreshList() })
    private val tabStrip = HudTabStrip(TABS, onSelect = { refreshList() })
    private val listWidget = HudListWidget<Rec>("recipe-list", rowHeight = 12)
    /**
     * Overwritten by refreshList in init; the three widgets above must be declared before init,
     * because initializers run in text order and refreshList reads them.
     */
    private var filteredRecipes: List<Rec> = CodexData.RECIPES

    init {
        refreshList()
    }

    fun createDescriptor() = WindowDescriptor(
        id = WINDOW_ID,
        title = "Recipes",
        defaultWidth = 230, defaultHeight = 260,
        resizable = true,
        iconChar = "\u2727",
        onRender = ::render,
        onMouseClick = ::onClick,
        onMouseScroll = ::onScroll,
        onKeyPress = ::onKeyPress,
        onCharTyped = ::onCharTyped,
    )

    private fun refreshList() {
        val cat = TAB_CATS[tabStrip.selectedIndex]
        // Example: typing "  Iron" gives "iron", which matches case-insensitively against the
        // name, the description or any requirement name.
        val q = searchField.text.trim().lowercase()
        filteredRecipes = CodexData.RECIPES.filter { rec ->
            (cat.isEmpty() || rec.cat == cat) &&
            (q.isEmpty()
                || rec.name.lowercase().contains(q)
                || rec.desc.lowercase().contains(q)
                || rec.reqs.any { r -> r.name.lowercase().contains(q) })
        }
        listWidget.items = filteredRecipes.map { rec ->
            HudListWidget.ListItem(rec.name, rec, "T${rec.tier}")
        }
        // -1 on an empty result lets renderDetail's getOrNull fall through to the placeholder
        // text.
        listWidget.selectedIndex = if (filteredRecipes.isNotEmpty()) 0 else -1
        listWidget.scrollOffset = 0
    }

    private fun render(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int, delta: Float) {
        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        var yy = cy

        searchField.render(dc, tr, cx, yy, cw, 14, mx, my, delta)
        yy += 15

        // Tab strip
        tabStrip.render(dc, tr, cx, yy, cw, 16, mx, my, delta)
        yy += 19

        // List
        val remaining = ch - (yy - cy)
        // Worked example: contentH 240 leaves 240 - 34 = 206, the list gets 82 (82.4 truncated),
        // and the detail panel gets 206 - 82 - 3 = 121.
        val listH = (remaining * 0.4f).toInt()
        listWidget.render(dc, tr, cx, yy, cw, listH, mx, my, delta)
        yy += listH + 3

        // Detail
        renderDetail(dc, tr, cx, yy, cw, remaining - listH - 3, mx, my)
    }

    private fun renderDetail(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int) {
        dc.method_25294(x, y, x + w, y + h, 0xE61E1E0E.toInt())
        dc.method_73198(x, y, w, h, 0xFF4A4A28.toInt())

        // getOrNull covers both -1 and an index left beyond a shorter filtered list.
        val recipe = filteredRecipes.getOrNull(listWidget.selectedIndex) ?: run {
            dc.method_25303(tr, "Select a recipe...", x + 4, y + 4, 0xFF5A5A30.toInt())
            return
        }
        val maxW = w - 8
        var dy = y + 3

        // Name
        dc.method_25303(tr, recipe.name, x + 4, dy, 0xFFE8C84A.toInt())
        dy += 10

        // Category, tier and ST flag
        val meta = "${recipe.cat} - T${recipe.tier}${if (recipe.st) " - ST" else ""}"
        dc.method_25303(tr, meta, x + 4, dy, 0xFF9A9A70.toInt())
        dy += 9

        // Base
        if (recipe.base.isNotEmpty()) {
            val baseTrim = tr.method_27523("Base: ${recipe.base}", maxW)
            dc.method_25303(tr, baseTrim, x + 4, dy, 0xFF5A5A30.toInt())
            dy += 10
        }

        dc.method_25294(x + 4, dy, x + w - 4, dy + 1, 0xFF4A4A28.toInt())
        dy += 3

        // Requirements
        if (recipe.reqs.isNotEmpty()) {
            dc.method_25303(tr, "Requirements:", x + 4, dy, 0xFF9A9A70.toInt())
            dy += 9
            for (req in recipe.reqs) {
                // Stops once the next 9 px row would cross the 4 px bottom margin, so excess
                // requirements are simply not drawn.
                if (dy + 9 > y + h - 4) break
                val line = "  ${req.name} x${req.count} [${req.sign}]"
                dc.method_25303(tr, line, x + 4, dy, 0xFFC8C8A0.toInt())
                dy += 9
            }
            dy += 2
        }

        // Description with word wrap
        if (recipe.desc.isNotEmpty() && dy < y + h - 18) {
            dc.method_25294(x + 4, dy, x + w - 4, dy + 1, 0xFF4A4A28.toInt())
            dy += 3
            val words = recipe.desc.split(' ')
            val line = StringBuilder()
            for (word in words) {
                val test = if (line.isEmpty()) word else "$line $word"
                // Greedy wrap on the measured width of test; a word is always accepted onto an
                // empty line, so a single word wider than maxW sits on its own line and may
                // overflow.
                if (tr.method_1727(test) <= maxW || line.isEmpty()) {
                    line.clear().append(test)
                } else {
                    if (dy + 9 > y + h - 4) break
                    dc.method_25303(tr, line.toString(), x + 4, dy, 0xFFC8C8A0.toInt())
                    dy += 9
                    line.clear().append(word)
                }
            }
            // Flushes the last partial line, which the loop never draws itself, if it still fits.
            if (line.isNotEmpty() && dy + 9 <= y + h - 4) {
                dc.method_25303(tr, line.toString(), x + 4, dy, 0xFFC8C8A0.toInt())
            }
        }
    }

    private fun onClick(ws: WindowState, mx: Int, my: Int, button: Int): Boolean {
        val cx = ws.contentX; val cy = ws.contentY; val cw = ws.contentW; val ch = ws.contentH
        var yy = cy
        if (searchField.onClick(cx, yy, cw, 14, mx, my, button)) return true
        yy += 15
        // refreshList runs here too, so a handled tab click always rebuilds the filter.
        if (tabStrip.onClick(cx, yy, cw, 16, mx, my, button)) { refreshList(); return true }
        yy += 19
        val remaining = ch - (yy - cy)
        val listH = (remaining * 0.4f).toInt()
        if (listWidget.onClick(cx, yy, cw, listH, mx, my, button)) return true
        // Clicks on the detail panel are not handled.
        return false
    }

    private fun onScroll(ws: WindowState, mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        val cy = ws.contentY; val ch = ws.contentH; val cx = ws.contentX; val cw = ws.contentW
        // 34 is the same 15 + 19 offset that render and onClick add; all three must change
        // together.
        var yy = cy + 14 + 1 + 16 + 3
        val remaining = ch - (yy - cy)
        val listH = (remaining * 0.4f).toInt()
        if (listWidget.onScroll(cx, yy, cw, listH, mx, my, dx, dy)) return true
        return false
    }

    /**
     * Keys and typed characters go only to the search field, whose onChange then refilters.
     */
    private fun onKeyPress(ws: WindowState, kc: Int, sc: Int, mods: Int): Boolean =
        searchField.onKeyPress(kc, sc, mods)

    private fun onCharTyped(ws: WindowState, c: Char, mods: Int): Boolean =
        searchField.onCharTyped(c, mods)
}

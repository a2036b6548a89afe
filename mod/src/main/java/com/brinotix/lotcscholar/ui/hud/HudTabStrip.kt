/*
 * Lays out the tab labels left to right, each as wide as its text plus 8 pixels, with a 4-pixel
 * lead-in and 2-pixel gaps, shifted left by a pixel scroll offset. `render` and `onClick` each
 * rebuild this same layout on their own, so any change to widths, gaps or arrow rules must be made
 * in both. Arrows take up `arrowW` pixels at either edge only while more tabs lie hidden on that
 * side. `ensureSelectedVisible` moves the offset so the selected tab is on screen, within the same
 * maximum that `onClick` clamps to.
 */
package com.brinotix.lotcscholar.ui.hud

import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Horizontal tab strip.  When tabs overflow the available width a scrollable viewport
 * activates, showing left/right arrows on either edge to indicate hidden tabs.
 */
class HudTabStrip(
    val tabs: List<String>,
    var selectedIndex: Int = 0,
    val onSelect: (Int) -> Unit = {}
) : InputWidget {

    override val widgetType = "HudTabStrip"

    /** Horizontal scroll offset in pixels (only used when tabs overflow). */
    private var scrollOffset = 0
    private val arrowW = 10

    // Padding and gaps add up like this: for text widths 6 and 11, the total is 4 + (6+8+2) +
    // (11+8+2) - 2 = 39, where the final -2 drops the gap after the last tab.
    private fun totalTabWidth(tr: class_327) = 4 + tabs.sumOf { tr.method_1727(it) + 8 + 2 } - 2

    private fun overflows(tr: class_327, w: Int) = totalTabWidth(tr) > w

    override fun render(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, delta: Float) {
        dc.method_25294(x, y, x + w, y + h, -14013932)
        dc.method_25294(x, y + h - 1, x + w, y + h, -9737419)

        val overflow   = overflows(tr, w)
        // The left arrow appears only once the strip has been scrolled away from zero.
        val canScrollLeft  = overflow && scrollOffset > 0
        // totalTabWidth - w + arrowW is the largest scroll offset, matching the clamp in onClick.
        val canScrollRight = overflow && scrollOffset < totalTabWidth(tr) - w + arrowW
        val tabAreaX   = x + (if (canScrollLeft) arrowW else 0)
        val tabAreaW   = w - (if (canScrollLeft) arrowW else 0) - (if (canScrollRight) arrowW else 0)
        val tabAreaRight = tabAreaX + tabAreaW

        // Clip tab drawing to the visible area
        dc.method_44379(tabAreaX, y, tabAreaRight, y + h)

        // Tabs start 4 pixels in, minus the offset, so early tabs can sit left of the clip region
        // and are skipped or cut off.
        var tx = tabAreaX + 4 - scrollOffset
        tabs.forEachIndexed { i, tab ->
            val tw = tr.method_1727(tab) + 8
            val selected = i == selectedIndex
            val tabRight = tx + tw
            // Skip tabs entirely outside the clip region
            if (tabRight > tabAreaX && tx < tabAreaRight) {
                // Hover also needs the mouse inside the visible tab area, so a tab's part hidden
                // under an arrow never highlights.
                val hovered = hitTest(tx, y, tw, h, mx, my) && mx >= tabAreaX && mx < tabAreaRight
                if (selected) dc.method_25294(tx, y + h - 2, tx + tw, y + h, -4671366)
                if (hovered && !selected) dc.method_25294(tx, y, tx + tw, y + h - 1, -12763874)
                val color = when { selected -> -1521590; hovered -> -3618656; else -> -6645136 }
                dc.method_25303(tr, tab, tx + 4, y + (h - 8) / 2, color)
            }
            tx += tw + 2
        }
        // The clip is removed before the arrows are drawn, so they can paint outside the tab area.
        dc.method_44380()

        // Left arrow
        if (canScrollLeft) {
            val arrowX = x
            val hovered = hitTest(arrowX, y, arrowW, h, mx, my)
            dc.method_25294(arrowX, y, arrowX + arrowW, y + h - 1, -14013932)
            val col = if (hovered) -1521590 else -6645136
            dc.method_25303(tr, "◂", arrowX + 2, y + (h - 8) / 2, col)
        }
        // Right arrow
        if (canScrollRight) {
            val arrowX = x + w - arrowW
            val hovered = hitTest(arrowX, y, arrowW, h, mx, my)
            dc.method_25294(arrowX, y, arrowX + arrowW, y + h - 1, -14013932)
            val col = if (hovered) -1521590 else -6645136
            dc.method_25303(tr, "▸", arrowX + 2, y + (h - 8) / 2, col)
        }
    }

    override fun onClick(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, button: Int): Boolean {
        if (!hitTest(x, y, w, h, mx, my)) return false
        val tr = class_310.method_1551().field_1772
        val overflow = overflows(tr, w)
        val canScrollLeft  = overflow && scrollOffset > 0
        val canScrollRight = overflow && scrollOffset < totalTabWidth(tr) - w + arrowW

        // Arrow clicks
        if (canScrollLeft && hitTest(x, y, arrowW, h, mx, my)) {
            // Each arrow click moves the strip by 40 pixels, clamped at either end.
            scrollOffset = (scrollOffset - 40).coerceAtLeast(0); return true
        }
        if (canScrollRight && hitTest(x + w - arrowW, y, arrowW, h, mx, my)) {
            scrollOffset = (scrollOffset + 40).coerceAtMost(totalTabWidth(tr) - w + arrowW); return true
        }

        // Tab clicks — account for scroll offset
        val tabAreaX = x + (if (canScrollLeft) arrowW else 0)
        val tabAreaRight = tabAreaX + (w - (if (canScrollLeft) arrowW else 0) - (if (canScrollRight) arrowW else 0))
        var tx = tabAreaX + 4 - scrollOffset
        tabs.forEachIndexed { i, tab ->
            val tw = tr.method_1727(tab) + 8
            // Arrows are tested first, and a tab counts as clicked only within the visible tab
            // area, so the part of a tab under an arrow cannot select it.
            if (mx >= tx && mx < tx + tw && mx >= tabAreaX && mx < tabAreaRight) {
                selectedIndex = i; onSelect(i); return true
            }
            tx += tw + 2
        }
        return false
    }

    /**
     * Adjusts [scrollOffset] so the selected tab remains visible within the tab area.
     */
    fun ensureSelectedVisible(tr: class_327, w: Int) {
        if (!overflows(tr, w)) { scrollOffset = 0; return }
        // This works in coordinates relative to the strip, and uses the current offset to decide
        // whether the left arrow takes up space.
        val tabAreaX = if (scrollOffset > 0) arrowW else 0
        var tx = 4
        for ((i, tab) in tabs.withIndex()) {
            val tw = tr.method_1727(tab) + 8
            if (i == selectedIndex) {
                if (tx - scrollOffset < tabAreaX) scrollOffset = (tx - 4).coerceAtLeast(0)
                // With w=100, tx=120 and tw=30, the offset becomes 64, which puts the tab's right
                // edge at 86, that is 4 pixels before the right arrow.
                if (tx + tw - scrollOffset > w - arrowW) scrollOffset = (tx + tw - w + arrowW + 4).coerceAtLeast(0)
                break
            }
            tx += tw + 2
        }
        // The clamp uses the same maximum as `onClick`, and `coerceAtLeast(0)` keeps that maximum
        // from going negative.
        scrollOffset = scrollOffset.coerceIn(0, (totalTabWidth(tr) - w + arrowW).coerceAtLeast(0))
    }

    companion object {
        const val DEFAULT_H = 16
    }
}

package com.brinotix.lotcscholar.ui.hud

import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Scrollable viewport. Draws a slim vertical scrollbar when the content is taller
 * than the viewport.
 */
class HudScrollContainer(val id: String = "scroll") : ScrollableWidget, InputWidget {
    override val widgetType = "HudScrollContainer"
    override var scrollOffset = 0
    /** Total content height in pixels. */
    var totalContentH = 0
    private var viewportH = 0

    /**
     * viewportH is only set in render, so before the first render this equals totalContentH.
     */
    override val maxScroll: Int get() = (totalContentH - viewportH).coerceAtLeast(0)

    override fun render(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, delta: Float) {
        viewportH = h
        // Re-clamp every frame because the content or the viewport may have shrunk since the last
        // scroll.
        scrollOffset = scrollOffset.coerceIn(0, maxScroll)

        // Draw a slim scrollbar on the right edge if content overflows.
        if (totalContentH > h) {
            val sbW = 4
            val sbX = x + w - sbW
            val trackH = h - 2
            // Thumb size follows the visible fraction, at least 8px: trackH 98, h 100, content 400
            // gives 24.
            val thumbH = maxOf(8, (trackH * h) / totalContentH)
            val thumbY = y + 1 + (if (maxScroll > 0) (trackH - thumbH) * scrollOffset / maxScroll else 0)
            dc.method_25294(sbX, y + 1, sbX + sbW, y + 1 + trackH, -11908568) // track
            dc.method_25294(sbX, thumbY, sbX + sbW, thumbY + thumbH, -4671366)
        }
    }

    override fun onClick(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, button: Int): Boolean = false

    override fun onScroll(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        if (!hitTest(x, y, w, h, mx, my)) return false
        scroll(dy)
        return true
    }
}

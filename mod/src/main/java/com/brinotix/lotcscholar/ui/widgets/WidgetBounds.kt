package com.brinotix.lotcscholar.ui.widgets

/**
 * Common geometry for hit-testing and layout of all Scholar UI widgets.
 */
data class WidgetBounds(val x: Int, val y: Int, val w: Int, val h: Int) {
    val right: Int get() = x + w
    val bottom: Int get() = y + h
    /**
     * The rectangle is half-open: right and bottom are excluded, so adjacent bounds never both
     * claim a pixel and a zero-size rectangle contains nothing.
     */
    fun contains(mx: Double, my: Double) = mx >= x && mx < right && my >= y && my < bottom
    fun contains(mx: Int, my: Int) = mx >= x && mx < right && my >= y && my < bottom
    /**
     * Each side shrinks by px. w or h goes negative when px exceeds half of it.
     */
    fun inset(px: Int) = WidgetBounds(x + px, y + px, w - px * 2, h - px * 2)
    companion object {
        val EMPTY = WidgetBounds(0, 0, 0, 0)
    }
}

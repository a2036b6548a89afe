package com.brinotix.lotcscholar.ui.hud

/**
 * Widget that supports scrolling.
 *
 * Implementing classes declare their scroll limit via [maxScroll].
 * The [scroll] default method handles delta propagation and clamping.
 */
interface ScrollableWidget : Widget {
    var scrollOffset: Int
    /** Maximum scroll value. */
    val maxScroll: Int
    /** Scroll by delta (positive = toward the top). Clamped to [0, maxScroll]. Default impl covers standard scroll. */
    fun scroll(delta: Double, step: Int = 12) {
        // A positive delta lowers the offset, and step 12 turns delta 1.0 into 12 px. The product
        // truncates toward zero, so 0.05 scrolls nothing.
        scrollOffset = (scrollOffset - (delta * step).toInt()).coerceIn(0, maxScroll)
    }
}

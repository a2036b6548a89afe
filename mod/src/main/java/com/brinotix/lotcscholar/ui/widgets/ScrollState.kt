package com.brinotix.lotcscholar.ui.widgets

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Reusable scroll state for any widget that renders a scrollable viewport.
 *
 * Tracks the vertical offset, total content height, and visible viewport size.
 * Provides helper methods for clamping, scrolling, and querying scrollability.
 */
class ScrollState(
    var offset: Int = 0,
    var totalContent: Int = 0,
    var viewportSize: Int = 0
) {
    /**
     * This is never negative, so content shorter than the viewport pins the offset at 0.
     */
    val maxOffset: Int get() = (totalContent - viewportSize).coerceAtLeast(0)
    val canScroll: Boolean get() = totalContent > viewportSize

    /** Clamp offset into valid range. */
    fun clamp() {
        offset = offset.coerceIn(0, maxOffset)
    }

    /** Scroll by [delta] steps of [step] pixels (positive = up, negative = down). */
    fun scroll(delta: Double, step: Int = 12) {
        // A positive delta lowers the offset, toward the top. For example, delta 1.5 with step 12
        // subtracts 18; toInt truncates toward zero, and the result is clamped.
        offset = (offset - (delta * step).toInt()).coerceIn(0, maxOffset)
    }
}

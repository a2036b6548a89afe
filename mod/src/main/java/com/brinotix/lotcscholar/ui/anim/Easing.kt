package com.brinotix.lotcscholar.ui.anim

/** Time-based easing helpers for UI animations. */
object Easing {
    /**
     * Linear progress 0..1 of an animation started at [startMs] (wall clock) lasting [durationMs].
     * A start of 0 means "never started" and counts as finished (1).
     */
    fun progress(startMs: Long, durationMs: Long): Float {
        if (startMs == 0L || durationMs <= 0L) return 1f
        return ((System.currentTimeMillis() - startMs).toFloat() / durationMs).coerceIn(0f, 1f)
    }

    fun easeOutCubic(t: Float): Float {
        val u = 1f - t
        return 1f - u * u * u
    }

    /** Overshoots past 1 before settling at 1. */
    fun easeOutBack(t: Float): Float {
        val c1 = 1.70158f
        val c3 = c1 + 1f
        val u = t - 1f
        return 1f + c3 * u * u * u + c1 * u * u
    }

    fun lerp(from: Int, to: Int, t: Float): Int = from + ((to - from) * t).toInt()
}

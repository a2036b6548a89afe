/*
 * Draws one timed notification as a centred pill that slides in from the right, fades near expiry
 * and shows a bar that shrinks over its lifetime. Toast stores only its creation and expiry times
 * and derives every animation fraction from the clock on each read. render therefore keeps no
 * state, and the caller holds the Toast.
 */
package com.brinotix.lotcscholar.ui.widgets

import com.brinotix.lotcscholar.ui.anim.Easing
import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Floating toast notification, horizontally centered on the screen.
 * Nothing is drawn once the toast has expired.
 */
object ToastOverlay : ScholarWidget {
    override val widgetType = "ToastOverlay"

    data class Toast(
        val message: String,
        val isError: Boolean = false,
        val expiresAt: Long = System.currentTimeMillis() + 3000,
        val createdAt: Long = System.currentTimeMillis()
    ) {
        val isExpired get() = System.currentTimeMillis() >= expiresAt
        /**
         * The 1 ms floor keeps lifeProgress from dividing by zero when expiry equals creation.
         */
        val totalDurationMs get() = (expiresAt - createdAt).coerceAtLeast(1L)
        val fadeProgress: Float get() {
            val remaining = expiresAt - System.currentTimeMillis()
            // Stays 0 until the last 500 ms, then rises linearly: 250 ms left gives 0.5, which
            // render turns into alpha 127.
            return if (remaining > 500) 0f else (1f - remaining / 500f).coerceIn(0f, 1f)
        }
        val slideInProgress: Float get() = Easing.easeOutCubic(Easing.progress(createdAt, 220))
        val lifeProgress: Float get() = ((System.currentTimeMillis() - createdAt).toFloat() / totalDurationMs).coerceIn(0f, 1f)
    }

    /**
     * Render a single toast; nothing is drawn when it is null or expired.
     */
    fun render(dc: class_332, tr: class_327, screenW: Int, y: Int, toast: Toast?, reducedMotion: Boolean = false) {
        if (toast == null || toast.isExpired) return
        val alpha = ((1f - toast.fadeProgress) * 255).toInt()
        if (alpha < 10) return

        val color = if (toast.isError) 0xFFCC4444.toInt() else 0xFF66BB55.toInt()
        // The fade alpha replaces the top byte of the colour and keeps its RGB.
        val textArgb = (alpha shl 24) or (color and 0x00FFFFFF)
        val padX = 8
        val barH = 2
        val pillH = 12 + barH + 6
        val textWidth = tr.method_1727(toast.message)
        val pillW = textWidth + padX * 2
        val restX = screenW / 2 - pillW / 2
        // Starts 30 px right of centre and eases to 0 over the first 220 ms; with reduced motion
        // the pill stays at its centred position.
        val xOffset = if (reducedMotion) 0 else ((1f - toast.slideInProgress) * 30f).toInt()
        val pillX = restX + xOffset
        val pillY = y - 4
        val bgBase = 0xF0D4D4A0.toInt()
        val borderBase = 0xFFB8B87A.toInt()
        // The background never gets more opaque than its own alpha of 0xF0 (240), even while
        // border and text reach 255.
        val pillAlpha = alpha.coerceAtMost((bgBase ushr 24) and 0xFF)
        val pillBg = (pillAlpha shl 24) or (bgBase and 0x00FFFFFF)
        val pillBorder = (alpha shl 24) or (borderBase and 0x00FFFFFF)
        dc.method_25294(pillX, pillY, pillX + pillW, pillY + pillH, pillBg)
        dc.method_25294(pillX, pillY, pillX + pillW, pillY + 1, pillBorder)
        dc.method_25294(pillX, pillY + pillH - 1, pillX + pillW, pillY + pillH, pillBorder)
        dc.method_25294(pillX, pillY, pillX + 1, pillY + pillH, pillBorder)
        dc.method_25294(pillX + pillW - 1, pillY, pillX + pillW, pillY + pillH, pillBorder)
        dc.method_27534(tr, class_2561.method_43470(toast.message), pillX + pillW / 2, pillY + 4, textArgb)

        if (!reducedMotion) {
            // The bar spans pillW-4 and shrinks as life passes: a 100 px pill halfway through its
            // life draws 48 px.
            val barWidth = ((1f - toast.lifeProgress) * (pillW - 4)).toInt().coerceAtLeast(0)
            if (barWidth > 0) {
                val barAlpha = (((1f - toast.fadeProgress) * 255f).toInt()).coerceIn(0, 255)
                val barArgb = (barAlpha shl 24) or (color and 0x00FFFFFF)
                val barX = pillX + 2
                val barY = pillY + pillH - barH - 2
                dc.method_25294(barX, barY, barX + barWidth, barY + barH, barArgb)
            }
        }
    }
}

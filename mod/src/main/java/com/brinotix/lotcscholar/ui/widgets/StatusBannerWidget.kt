/*
 * Draws a one-line status message centred horizontally on the screen, in one of two colours
 * depending on whether it is an error. BannerState holds the message and the error flag, and a
 * blank message hides the banner.
 */
package com.brinotix.lotcscholar.ui.widgets

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Center-aligned error/info status banner.
 */
object StatusBannerWidget : ScholarWidget {
    override val widgetType = "StatusBanner"

    fun render(
        dc: class_332,
        tr: class_327,
        screenW: Int,
        y: Int,
        state: BannerState
    ) {
        // Only whitespace counts as no message, so set("  ") draws nothing.
        if (!state.hasMessage) return
        val color = if (state.isError) 0xFFCC4444.toInt() else 0xFF66BB55.toInt()
        dc.method_27534(tr, class_2561.method_43470(state.message), screenW / 2, y, color)
    }

    data class BannerState(
        var message: String = "",
        var isError: Boolean = false
    ) {
        fun set(msg: String, error: Boolean = false) {
            message = msg
            isError = error
        }

        /**
         * Resets the error flag too, so a later set() without an error argument uses the non-error
         * colour.
         */
        fun clear() {
            message = ""
            isError = false
        }

        val hasMessage: Boolean get() = message.isNotBlank()
    }
}

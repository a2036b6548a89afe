/*
 * Holds the shared colour, pixel-spacing and symbol constants that widgets read when drawing, so
 * restyling means editing values here rather than in each widget. All of them are compile-time
 * constants with no state and no call order; colours are 32-bit ARGB ints with alpha in the top
 * byte, which the widgets pass straight to their fill and text draw calls.
 */
package com.brinotix.lotcscholar.ui.theme

/**
 * Centralized constants for paint palette and layout spacing.
 *
 * Widget code and canvas code reference these named constants as a single
 * source of truth.
 */
object UiTheme {

    // ---------------------------------------------------------------------------
    // Palette — ARGB packed ints
    // ---------------------------------------------------------------------------

    object Palette {
        // Backgrounds
        const val WINDOW_BG          = 0xE6_1E_1E_0E.toInt()   // rgba(30,30,14,0.9)
        /**
         * A hex literal whose alpha byte is 0x80 or more is larger than Int.MAX_VALUE, so Kotlin
         * types it as Long; toInt() keeps the low 32 bits and the result is negative, e.g.
         * 0xFF_2E_2E_18 becomes -13750760.
         */
        const val WINDOW_BG_FOCUS    = 0xF0_24_24_14.toInt()   // rgba(36,36,20,0.94)
        const val TITLE_BAR_BG       = 0xFF_2A_2A_14.toInt()   // rgb(42,42,20)
        const val TITLE_BAR_HOVER    = 0xFF_3A_3A_1E.toInt()   // rgb(58,58,30)

        // Borders
        const val BORDER             = 0xFF_B8_B8_7A.toInt()   // rgb(184,184,122)
        const val BORDER_FOCUS       = 0xFF_D4_C8_64.toInt()   // rgb(212,200,100)
        /**
         * BORDER_MUTED has the same value as FIELD_BORDER and TOOLTIP_BORDER, and BORDER_FAINT the
         * same as BTN_BG_PRESSED and SCROLL_TRACK; they are separate constants, so changing one
         * leaves the others as they are.
         */
        const val BORDER_MUTED       = 0xFF_6B_6B_35.toInt()   // rgb(107,107,53)
        const val BORDER_FAINT       = 0xFF_4A_4A_28.toInt()   // rgb(74,74,40)

        // Text
        const val TEXT_TITLE         = 0xFF_E8_C8_4A.toInt()   // rgb(232,200,74)
        /**
         * Inactive filter tab labels use this colour, while the active tab label and the header
         * title use TEXT_TITLE above.
         */
        const val TEXT_PRIMARY       = 0xFF_C8_C8_A0.toInt()   // rgb(200,200,160)
        const val TEXT_SECONDARY     = 0xFF_9A_9A_70.toInt()   // rgb(154,154,112)
        const val TEXT_MUTED         = 0xFF_5A_5A_30.toInt()   // rgb(90,90,48)
        const val TEXT_ERROR         = 0xFF_CC_44_44.toInt()   // rgb(204,68,68)
        const val TEXT_SUCCESS       = 0xFF_66_BB_55.toInt()   // rgb(102,187,85)

        // Buttons
        const val BTN_BG             = 0xFF_2E_2E_18.toInt()   // rgb(46,46,24)
        /**
         * BTN_BG above also fills inactive filter tabs and the whole header bar strip.
         */
        const val BTN_BG_HOVER       = 0xFF_3D_3D_1E.toInt()   // rgb(61,61,30)
        const val BTN_BG_PRESSED     = 0xFF_4A_4A_28.toInt()   // rgb(74,74,40)
        const val BTN_BG_DISABLED    = 0xFF_1A_1A_0E.toInt()   // rgb(26,26,14)

        // Input fields
        const val FIELD_BG           = 0xFF_1A_1A_0A.toInt()   // rgb(26,26,10)
        const val FIELD_BORDER       = 0xFF_6B_6B_35.toInt()   // rgb(107,107,53)
        const val FIELD_BORDER_FOCUS = 0xFF_B8_B8_7A.toInt()   // rgb(184,184,122)
        const val FIELD_CURSOR       = 0xFF_E8_C8_4A.toInt()   // rgb(232,200,74)

        // List rows
        const val LIST_ROW_HOVER     = 0x30_B8_B8_7A        // rgba(184,184,122,0.19)
        /**
         * These two need no toInt() because their alpha byte is below 0x80, so the literal already
         * fits in Int. The filter row paints the active tab with LIST_ROW_SEL and a hovered
         * inactive tab with LIST_ROW_HOVER; when a tab is both, active wins.
         */
        const val LIST_ROW_SEL       = 0x60_B8_B8_7A        // rgba(184,184,122,0.38)

        // Dock
        const val DOCK_BG            = 0xD0_1A_1A_0A.toInt()   // rgba(26,26,10,0.82)
        const val DOCK_ICON_ACTIVE   = 0xFF_E8_C8_4A.toInt()   // rgb(232,200,74)
        const val DOCK_ICON_IDLE     = 0xFF_9A_9A_70.toInt()   // rgb(154,154,112)

        // Tooltip
        const val TOOLTIP_BG         = 0xF0_14_14_0A.toInt()   // rgba(20,20,10,0.94)
        const val TOOLTIP_BORDER     = 0xFF_6B_6B_35.toInt()   // rgb(107,107,53)
        const val TOOLTIP_TEXT        = 0xFF_C8_C8_A0.toInt()   // rgb(200,200,160)

        // Scrollbar
        const val SCROLL_TRACK       = 0xFF_4A_4A_28.toInt()   // rgb(74,74,40)
        const val SCROLL_THUMB       = 0xFF_B8_B8_7A.toInt()   // rgb(184,184,122)

        // Pill
        const val PILL_BG_INFO       = 0xFF_2A_3A_2A.toInt()
        const val PILL_BG_WARN       = 0xFF_3A_3A_1A.toInt()
        const val PILL_BG_ERROR      = 0xFF_3A_1A_1A.toInt()
    }

    // ---------------------------------------------------------------------------
    // Spacing constants (pixels)
    // ---------------------------------------------------------------------------

    object Spacing {
        const val CONTENT_PAD        = 4
        const val WIDGET_GAP         = 3
        const val ROW_GAP            = 1
        const val BTN_PAD_H          = 6
        const val BTN_PAD_V          = 2
        const val FIELD_PAD          = 3
        /**
         * Filter tabs take their height from FilterRowWidget.TAB_HEIGHT, which is 18, not from
         * this value, so changing TAB_H does not resize them.
         */
        const val TAB_H              = 16
        const val DOCK_CELL          = 18
        const val TOOLTIP_PAD        = 4
        const val TITLE_BAR_H        = 18
        const val TITLE_BTN_W        = 14
        const val SCROLLBAR_W        = 4
        const val PILL_H             = 12
    }

    // ---------------------------------------------------------------------------
    // Icon/symbol constants
    // ---------------------------------------------------------------------------

    object Icons {
        const val CLOSE    = "✕"
        const val MINIMIZE = "▽"
        const val RESTORE  = "△"
        const val PIN      = "⊙"
        const val UNPIN    = "◌"
        const val LOCK     = "⊞"
        const val UNLOCK   = "⊟"
        const val SEARCH   = ""
        const val COPY     = "⊡"
        const val INSERT   = "⊳"
        const val SCROLL_UP = "▲"
        const val SCROLL_DOWN = "▼"
        const val DOT      = "·"
        /**
         * HeaderBarWidget draws the same `- * -` text from its own literal, so changing ORNAMENT
         * does not change the header bar.
         */
        const val ORNAMENT = "- * -"
    }
}

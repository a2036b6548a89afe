/*
 * Holds the colours and text ornaments shared by the parchment components. Each colour is a 32-bit
 * int with alpha in the top byte.
 */
package com.brinotix.lotcscholar.ui.components

object ParchmentTheme {
    /**
     * Literals with the top bit set are beyond Int range, so they need .toInt().
     */
    const val BG_DEEP = 0xFF1A1A0A.toInt()
    const val BG_DARK = 0xFF2A2A14.toInt()
    const val BG_MID = 0xFF3D3D1E.toInt()
    const val BG_PANEL = 0xF0D4D4A0.toInt()
    const val BG_PANEL_ALT = 0xF0E8E8C8.toInt()
    /**
     * These two fit in Int as written. They share BORDER_GOLD's low 24 bits, with a smaller alpha
     * byte.
     */
    const val BG_ROW_HOVER = 0x30B8B87A
    const val BG_ROW_SEL = 0x60B8B87A
    const val BG_INSET = 0xFF2E2E18.toInt()

    const val BORDER_GOLD = 0xFFB8B87A.toInt()
    const val BORDER_MUTED = 0xFF6B6B35.toInt()
    const val BORDER_FAINT = 0xFF4A4A28.toInt()

    const val TEXT_TITLE = 0xFFC8C8A0.toInt()
    const val TEXT_ACCENT = 0xFFE8C84A.toInt()
    const val TEXT_LIGHT = 0xFFC8C8A0.toInt()
    const val TEXT_SUBTITLE = 0xFF9A9A70.toInt()
    const val TEXT_PRIMARY = 0xFF2A2A10.toInt()
    const val TEXT_MUTED = 0xFF5A5A30.toInt()
    const val TEXT_ERROR = 0xFFCC4444.toInt()
    const val TEXT_SUCCESS = 0xFF66BB55.toInt()

    const val ORNAMENT = "- * -"
    /**
     * This is a val, not a const, because repeat is a function call.
     */
    val RULE: String = "-".repeat(25)
}

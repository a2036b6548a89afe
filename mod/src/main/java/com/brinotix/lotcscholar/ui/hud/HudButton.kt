/*
 * Draws a labelled button whose fill, border and text colours follow its enabled and hovered
 * state, and runs the onClick callback when a click passes hitTest. The button keeps no position
 * of its own, so callers must pass the same x, y, w, h to render and onClick.
 */
package com.brinotix.lotcscholar.ui.hud

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

class HudButton(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true
) : InputWidget {
    override val widgetType = "HudButton"
    private var wasHovered = false

    companion object {
        const val DEFAULT_H = 14
    }

    override fun render(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, delta: Float) {
        val hovered = enabled && hitTest(x, y, w, h, mx, my)
        wasHovered = hovered

        val bg = when {
            !enabled -> 0xFF1A1A0E.toInt()
            hovered -> 0xFF3D3D1E.toInt()
            else -> 0xFF2E2E18.toInt()
        }
        val border = when {
            hovered -> 0xFFB8B87A.toInt()
            else -> 0xFF6B6B35.toInt()
        }
        val textColor = when {
            !enabled -> 0xFF5A5A30.toInt()
            hovered -> 0xFFE8C84A.toInt()
            else -> 0xFFC8C8A0.toInt()
        }

        dc.method_25294(x, y, x + w, y + h, bg)
        dc.method_73198(x, y, w, h, border)
        // Leaves 4px padding on each side, but keeps at least 8px for text even on very narrow
        // buttons.
        val labelText = tr.truncateForWidth(label, (w - 8).coerceAtLeast(8))
        // (h - 8) / 2 centres the text vertically; at the default 14px height the text starts 3px
        // down.
        dc.method_27534(tr, class_2561.method_43470(labelText), x + w / 2, y + (h - 8) / 2, textColor)
    }

    override fun onClick(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, button: Int): Boolean {
        if (!enabled) return false
        if (!hitTest(x, y, w, h, mx, my)) return false
        onClick()
        return true
    }
}

/*
 * Draws a centred icon whose colour follows its enabled and hovered state, and runs the onClick
 * callback on a click that passes hitTest in the given rectangle. The hover result of the last
 * render is kept for isHovered.
 */
package com.brinotix.lotcscholar.ui.hud

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Icon-only button — renders a small text/emoji icon, no background fill
 * unless hovered.
 */
class HudIconButton(
    val icon: String,
    val tooltip: String = "",
    val onClick: () -> Unit,
    val enabled: Boolean = true
) : InputWidget {
    override val widgetType = "HudIconButton"
    private var wasHovered = false

    companion object {
        const val DEFAULT_SIZE = 14
    }

    override fun render(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, delta: Float) {
        // A disabled button never counts as hovered, so it gets neither the highlight fill nor the
        // hover colour.
        val hovered = enabled && hitTest(x, y, w, h, mx, my)
        wasHovered = hovered
        if (hovered) {
            dc.method_25294(x, y, x + w, y + h, 0xFF3D3D1E.toInt())
        }
        val color = when {
            !enabled -> 0xFF5A5A30.toInt()
            hovered -> 0xFFE8C84A.toInt()
            else -> 0xFF9A9A70.toInt()
        }
        dc.method_27534(tr, class_2561.method_43470(icon), x + w / 2, y + (h - 8) / 2, color)
    }

    override fun onClick(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, button: Int): Boolean {
        if (!enabled) return false
        if (!hitTest(x, y, w, h, mx, my)) return false
        onClick()
        return true
    }

    /**
     * Reflects the pointer position at the previous render, not the current one, and is false
     * until render first runs.
     */
    val isHovered: Boolean get() = wasHovered
}

/*
 * Draws a fixed 44 by 12 ON/OFF toggle with a centred label. It returns its bounds so the caller
 * can hit-test clicks against the same rectangle used here for hover.
 */
package com.brinotix.lotcscholar.ui.widgets

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * A small on/off toggle button; the label is green when on.
 */
object ToggleWidget : ScholarWidget {
    override val widgetType = "Toggle"

    const val TOGGLE_W = 44
    const val TOGGLE_H = 12

    fun render(
        dc: class_332,
        tr: class_327,
        x: Int, y: Int,
        isOn: Boolean,
        mx: Int, my: Int
    ): WidgetBounds {
        val bounds = WidgetBounds(x, y, TOGGLE_W, TOGGLE_H)
        // WidgetBounds.contains is half-open, so points on the right and bottom edges (x+44, y+12)
        // count as outside.
        val hovered = bounds.contains(mx, my)
        val bg = when {
            isOn && hovered -> 0x60B8B87A
            isOn -> 0x60B8B87A
            hovered -> 0xFF2E2E18.toInt()
            else -> 0xFF2E2E18.toInt()
        }
        dc.method_25294(x, y, x + TOGGLE_W, y + TOGGLE_H, bg)
        dc.method_73198(x, y, TOGGLE_W, TOGGLE_H, 0xFF6B6B35.toInt())
        val label = if (isOn) "ON" else "OFF"
        val color = if (isOn) 0xFF66BB55.toInt() else 0xFF5A5A30.toInt()
        dc.method_27534(tr, class_2561.method_43470(label), x + TOGGLE_W / 2, y + 2, color)
        return bounds
    }
}

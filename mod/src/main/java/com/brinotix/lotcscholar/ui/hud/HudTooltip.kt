/*
 * Draws a single-line or multi-line tooltip box beside the cursor. Each call measures the text
 * with tr.method_1727 and sizes a box with 4 pixels of padding. It places the box 8 pixels right
 * of and 12 below the cursor, then moves it to the left or above when it would pass sw or sh from
 * the client's method_22683(). Neither method keeps state between calls.
 */
package com.brinotix.lotcscholar.ui.hud

import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Tooltip widget drawn next to the mouse cursor.
 * The box is flipped to the other side of the cursor when it would leave the screen.
 */
object HudTooltip : Widget {
    override val widgetType: String = "HudTooltip"
    fun render(dc: class_332, tr: class_327, mx: Int, my: Int, text: String) {
        if (text.isEmpty()) return
        val pad = 4
        // The text height is fixed at 8, so a text width of 50 gives a 58×16 box.
        val tw = tr.method_1727(text); val th = 8; val bw = tw + pad * 2; val bh = th + pad * 2
        val client = class_310.method_1551(); val sw = client.method_22683().method_4486(); val sh = client.method_22683().method_4502()
        var tx = mx + 8; var ty = my + 12
        // Flipped boxes end 4 pixels before the cursor. For example, with mx 300, bw 58 and sw
        // 320, 308 + 58 > 320, so tx becomes 238.
        if (tx + bw > sw) tx = mx - bw - 4
        if (ty + bh > sh) ty = my - bh - 4
        dc.method_25294(tx, ty, tx + bw, ty + bh, 0xF014140A.toInt())
        dc.method_73198(tx, ty, bw, bh, 0xFF6B6B35.toInt())
        dc.method_25303(tr, text, tx + pad, ty + pad, 0xFFC8C8A0.toInt())
    }

    /** Render multiline tooltip where each line is a separate string. */
    fun renderMultiline(dc: class_332, tr: class_327, mx: Int, my: Int, lines: List<String>) {
        if (lines.isEmpty()) return
        val pad = 4
        // maxOf throws on an empty list, which the early return above prevents.
        val tw = lines.maxOf { tr.method_1727(it) }
        val lineH = 10
        // Each line takes 10 pixels, so 3 lines give 3 × 10 + 8 − 2 = 36.
        val bw = tw + pad * 2; val bh = lines.size * lineH + pad * 2 - 2
        val client = class_310.method_1551(); val sw = client.method_22683().method_4486(); val sh = client.method_22683().method_4502()
        var tx = mx + 8; var ty = my + 12
        if (tx + bw > sw) tx = mx - bw - 4
        if (ty + bh > sh) ty = my - bh - 4
        dc.method_25294(tx, ty, tx + bw, ty + bh, 0xF014140A.toInt())
        dc.method_73198(tx, ty, bw, bh, 0xFF6B6B35.toInt())
        var ly = ty + pad; val color = 0xFFC8C8A0.toInt()
        for (line in lines) { dc.method_25303(tr, line, tx + pad, ly, color); ly += lineH }
    }
}

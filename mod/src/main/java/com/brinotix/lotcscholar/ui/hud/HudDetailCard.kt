/*
 * Draws a panel with an optional title and subtitle, a divider, word-wrapped body text clipped to
 * the panel height, and a row of HudButton actions pinned to the bottom. render records where each
 * action was drawn, and onClick replays those positions. Clicks therefore reach only buttons drawn
 * by the most recent render, and before the first render no action responds.
 */
package com.brinotix.lotcscholar.ui.hud

import net.minecraft.class_327
import net.minecraft.class_332

class HudDetailCard(
    var title: String = "",
    var subtitle: String = "",
    var body: String = "",
    var actions: List<HudButton> = emptyList()
) : InputWidget {
    override val widgetType = "HudDetailCard"
    // Each action button the last render drew on the bottom row (button, offset from the card's x,
    // w); onClick hit-tests these, as the row's presence and the widths depend on the body and font.
    private val drawnActions = mutableListOf<Triple<HudButton, Int, Int>>()

    override fun render(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, delta: Float) {
        dc.method_25294(x, y, x + w, y + h, 0xE61E1E0E.toInt())
        dc.method_73198(x, y, w, h, 0xFF6B6B35.toInt())

        var cy = y + 4
        if (title.isNotEmpty()) {
            dc.method_25303(tr, title, x + 4, cy, 0xFFE8C84A.toInt())
            cy += 10
        }
        if (subtitle.isNotEmpty()) {
            dc.method_25303(tr, subtitle, x + 4, cy, 0xFF9A9A70.toInt())
            cy += 10
        }
        if (title.isNotEmpty() || subtitle.isNotEmpty()) {
            dc.method_25294(x + 4, cy, x + w - 4, cy + 1, 0xFF4A4A28.toInt())
            cy += 4
        }

        // Wrap body text to card width
        if (body.isNotEmpty()) {
            val maxW = w - 8
            val lines = wrapText(tr, body, maxW)
            for (line in lines) {
                // Stops before a line that would pass 4px above the bottom edge; with y = 0 and h
                // = 40, a line at cy = 27 is drawn and one at cy = 28 is not.
                if (cy + 9 > y + h - 4) break
                dc.method_25303(tr, line, x + 4, cy, 0xFFC8C8A0.toInt())
                cy += 9
            }
        }

        // Render action buttons at the bottom
        drawnActions.clear()
        // The row needs the 14px button height plus a 4px margin below the text. Otherwise
        // drawnActions stays empty and no action is clickable.
        if (actions.isNotEmpty() && cy + HudButton.DEFAULT_H + 4 <= y + h) {
            cy = y + h - HudButton.DEFAULT_H - 4
            var bx = x + 4
            for (btn in actions) {
                // Each button is as wide as its label plus 12px, and buttons are placed left to
                // right 3px apart.
                val bw = tr.method_1727(btn.label) + 12
                btn.render(dc, tr, bx, cy, bw, HudButton.DEFAULT_H, mx, my, delta)
                drawnActions += Triple(btn, bx - x, bw)
                bx += bw + 3
            }
        }
    }

    /**
     * any stops at the first button that handles the click; the row's y is recomputed from h
     * exactly as render placed it.
     */
    override fun onClick(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, button: Int): Boolean =
        drawnActions.any { (btn, dx, bw) -> btn.onClick(x + dx, y + h - HudButton.DEFAULT_H - 4, bw, HudButton.DEFAULT_H, mx, my, button) }

    private fun wrapText(tr: class_327, text: String, maxW: Int): List<String> {
        val result = mutableListOf<String>()
        val words = text.split(' ')
        var line = StringBuilder()
        for (word in words) {
            val test = if (line.isEmpty()) word else "$line $word"
            // A word wider than maxW on an empty line is kept whole, so one long word can exceed
            // the width.
            if (tr.method_1727(test) > maxW && line.isNotEmpty()) {
                result.add(line.toString())
                line = StringBuilder(word)
            } else {
                line = StringBuilder(test)
            }
        }
        if (line.isNotEmpty()) result.add(line.toString())
        return result
    }
}

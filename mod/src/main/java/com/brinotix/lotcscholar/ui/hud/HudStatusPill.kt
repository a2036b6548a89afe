package com.brinotix.lotcscholar.ui.hud

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/** Small status tag with a background and text colour chosen by its [Level]. */
object HudStatusPill : RenderableWidget {
    override val widgetType = "HudStatusPill"

    override fun render(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, delta: Float) {
        // No-op; pills are drawn through the positioned overload below.
    }

    /**
     * Draws a pill label directly at an absolute position.
     */
    fun render(dc: class_332, tr: class_327, x: Int, y: Int, label: String, level: Level = Level.INFO) {
        val pad = 3
        val tw = tr.method_1727(label)
        // The pill hugs the label with 3px each side: a 20px label makes a 26px pill.
        val pw = tw + pad * 2
        val ph = 12

        // Both whens are exhaustive over Level, so a new level needs a branch in each.
        val bg  = when (level) {
            Level.INFO  -> -14009814
            Level.WARN  -> -12961254
            Level.ERROR -> -12969446
        }
        val txt = when (level) {
            Level.INFO  -> -10044587
            Level.WARN  -> -1521590
            Level.ERROR -> -3390396
        }

        dc.method_25294(x, y, x + pw, y + ph, bg)
        dc.method_73198(x, y, pw, ph, -11908568)
        // Text is centred horizontally on the pill.
        dc.method_27534(tr, class_2561.method_43470(label), x + pw / 2, y + 2, txt)
    }

    enum class Level { INFO, WARN, ERROR }
}

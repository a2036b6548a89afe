/*
 * Draws the current rune circle draft as a slowly spinning ring centred on the screen. render
 * rereads the draft from SplitCodexSupport on every call, sizes the ring from the rune count, and
 * places each rune by its index and the clock. A rune uses its CodexScreen.RUNE_TEXTURES entry,
 * else a RuneGlyphFont glyph, else its first three letters.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

import com.brinotix.lotcscholar.core.ClientContext
import com.mojang.blaze3d.pipeline.RenderPipeline
import net.minecraft.class_10799
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object RuneCircleHudRenderer {

    private val GUI_TEXTURED: RenderPipeline = class_10799.field_56883
    private const val RUNE_DRAW_SIZE = 22
    private const val RUNE_SOURCE_TEXTURE_SIZE = 48
    private const val RING_MIN_RADIUS = 60.0
    private const val RING_MAX_RADIUS = 120.0
    private const val RUNE_GAP = 6.0
    private const val ROTATION_RADIANS_PER_SECOND = 0.18

    fun render(dc: class_332, context: ClientContext) {
        val circleRunes = SplitCodexSupport.runeCircleDraft(context)
        if (circleRunes.isEmpty()) {
            return
        }
        val client = class_310.method_1551()
        val tr: class_327 = client.field_1772
        val centerX = client.method_22683().method_4486() / 2.0
        val centerY = client.method_22683().method_4502() / 2.0
        val runeCount = circleRunes.size
        // Each rune takes its 22-pixel size plus a 6-pixel gap along the circle; 10 runes need 280
        // pixels, a radius near 44.6, raised to the 60 minimum.
        val requiredCircumference = runeCount * (RUNE_DRAW_SIZE + RUNE_GAP)
        val minRadiusForSpacing = requiredCircumference / (2.0 * PI)
        // From 27 runes on the radius stays capped at 120, so the per-rune spacing drops below 28
        // pixels.
        val radius = min(RING_MAX_RADIUS, max(RING_MIN_RADIUS, minRadiusForSpacing))
        // Based on wall-clock time, so the ring keeps turning smoothly across frames; a full turn
        // takes about 35 seconds.
        val rotationOffset = (System.currentTimeMillis() / 1000.0) * ROTATION_RADIANS_PER_SECOND
        // Shifts the icon so its centre, not its top-left corner, sits on the ring.
        val drawOffset = RUNE_DRAW_SIZE / 2.0

        circleRunes.forEachIndexed { index, runeName ->
            val angle = rotationOffset + 2.0 * PI * index / runeCount
            val x = (centerX + cos(angle) * radius - drawOffset).toInt()
            val y = (centerY + sin(angle) * radius - drawOffset).toInt()
            val tex = CodexScreen.RUNE_TEXTURES[runeName]
            if (tex != null) {
                dc.method_25302(
                    GUI_TEXTURED,
                    tex, x, y,
                    0f, 0f,
                    RUNE_DRAW_SIZE, RUNE_DRAW_SIZE,
                    RUNE_SOURCE_TEXTURE_SIZE, RUNE_SOURCE_TEXTURE_SIZE,
                    RUNE_SOURCE_TEXTURE_SIZE, RUNE_SOURCE_TEXTURE_SIZE,
                )
            } else {
                val glyph: class_2561? = RuneGlyphFont.textForRuneName(runeName)
                if (glyph != null) {
                    // Text is centred horizontally on the ring point by its own width and drawn 8
                    // pixels below the icon's top edge.
                    val gx = (centerX + cos(angle) * radius - tr.method_27525(glyph) / 2.0).toInt()
                    dc.method_27535(tr, glyph, gx, y + 8, 0xFFFFFFFF.toInt())
                } else {
                    val label = runeName.take(3)
                    val tx = (centerX + cos(angle) * radius - tr.method_1727(label) / 2.0).toInt()
                    dc.method_25303(tr, label, tx, y + 8, 0xFFE6DDC6.toInt())
                }
            }
        }
    }

    private fun min(a: Double, b: Double): Double = if (a < b) a else b

}

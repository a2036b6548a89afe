/*
 * Draws a bevelled tab button and picks its text, optionally revealing the label one character at
 * a time while the tab is active or hovered. render fills the background and draws a sunken or
 * raised edge. It then asks resolveLabel for the visible text and centres that text in the button.
 * Typewriter progress lives in one shared map keyed by typewriterKey, so every call with the same
 * key shares a start time. A call that does not animate clears that key's active flag, so the next
 * animating call restarts from one character.
 */
package com.brinotix.lotcscholar.ui.widgets

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Shared tab-button renderer.
 */
object TabButton {
    /**
     * Start time and running flag for one key's animation; active stays true across frames, so
     * startedAtMs is set only once per run.
     */
    private data class TypewriterState(
        var startedAtMs: Long = 0L,
        var active: Boolean = false
    )

    private val typewriterStates = mutableMapOf<String, TypewriterState>()

    fun render(
        dc: class_332,
        tr: class_327,
        x: Int, y: Int, w: Int, h: Int,
        label: String,
        active: Boolean,
        hovered: Boolean = false,
        typewriter: Boolean = false,
        typewriterKey: String = label,
        reducedMotion: Boolean = false,
        trimToWidth: Boolean = true
    ) {
        val bg = when {
            active -> 0xFF2E2E18.toInt()
            hovered -> 0xF0E8E8C8.toInt()
            else -> 0xFF3D3D1E.toInt()
        }
        dc.method_25294(x, y, x + w, y + h, bg)

        // Bevel: inset when active, raised otherwise
        if (active) {
            dc.method_25294(x, y, x + w, y + 1, 0xFF1A1A0A.toInt())      // top — dark
            dc.method_25294(x, y, x + 1, y + h, 0xFF1A1A0A.toInt())      // left — dark
            dc.method_25294(x, y + h - 1, x + w, y + h, 0xFF4A4A28.toInt())  // bottom — lighter
            dc.method_25294(x + w - 1, y, x + w, y + h, 0xFF4A4A28.toInt())  // right — lighter
        } else {
            dc.method_25294(x, y, x + w, y + 1, 0xFFB8B87A.toInt())      // top — light
            dc.method_25294(x, y, x + 1, y + h, 0xFFB8B87A.toInt())      // left — light
            dc.method_25294(x, y + h - 1, x + w, y + h, 0xFF1A1A0A.toInt()) // bottom — dark
            dc.method_25294(x + w - 1, y, x + w, y + h, 0xFF1A1A0A.toInt()) // right — dark
        }

        val labelColor = when {
            active -> 0xFFC8C8A0.toInt()
            hovered -> 0xFF2A2A10.toInt()
            else -> 0xFFC8C8A0.toInt()
        }
        /**
         * The text gets a 3 px margin on each side, so a 40 px tab allows 34 px; the floor of 1
         * keeps very narrow tabs from passing zero or a negative width. Passing active or hovered
         * means hovering alone also starts the typewriter.
         */
        val visibleLabel = resolveLabel(
            tr,
            label,
            (w - 6).coerceAtLeast(1),
            active || hovered,
            typewriter,
            typewriterKey,
            reducedMotion,
            trimToWidth
        )
        val lw = tr.method_1727(visibleLabel)
        /**
         * Centres horizontally: w=40 and lw=20 put the label at x+10, while a label wider than the
         * tab gives a negative offset.
         */
        val labelX = x + (w - lw) / 2
        val labelY = y + (h - tr.field_2000) / 2 + 1
        /**
         * Shifting the label one pixel down and right on active tabs matches the inset bevel.
         */
        val dxy = if (active) 1 else 0
        dc.method_51439(tr, class_2561.method_43470(visibleLabel), labelX + dxy, labelY + dxy, labelColor, false)
    }

    fun resolveLabel(
        tr: class_327,
        label: String,
        maxWidth: Int,
        active: Boolean,
        typewriter: Boolean = false,
        typewriterKey: String = label,
        reducedMotion: Boolean = false,
        trimToWidth: Boolean = true
    ): String {
        // Animates only when requested, when motion is allowed and when the tab is highlighted;
        // every other path resets the key so the next highlight starts over.
        val triggerTypewriter = typewriter && !reducedMotion && active
        return if (triggerTypewriter) {
            typewriterWindow(tr, label, maxWidth, typewriterKey, trimToWidth)
        } else {
            markTypewriterInactive(typewriterKey)
            if (trimToWidth) tr.method_27523(label, maxWidth) else label
        }
    }

    private fun typewriterWindow(tr: class_327, label: String, maxWidth: Int, key: String, trimToWidth: Boolean): String {
        if (label.isEmpty()) return ""
        val state = typewriterStates.getOrPut(key) { TypewriterState() }
        val now = System.currentTimeMillis()
        if (!state.active) {
            state.active = true
            state.startedAtMs = now
        }
        val charMs = 90L
        // Clamped at zero so a clock that moves backwards cannot give a negative count.
        val elapsedMs = (now - state.startedAtMs).coerceAtLeast(0L)
        // One character shows at once, then one more every 90 ms: after 250 ms, 250/90=2 plus 1
        // gives 3, so "Notes" shows "Not"; the clamp stops at the full label.
        val visibleChars = ((elapsedMs / charMs).toInt() + 1).coerceIn(1, label.length)
        val typed = label.substring(0, visibleChars)
        return if (trimToWidth) fitToWidthFromEnd(tr, typed, maxWidth) else typed
    }

    private fun markTypewriterInactive(key: String) {
        typewriterStates[key]?.active = false
    }

    /**
     * Drops characters from the front until the rest fits, so the most recently typed end stays
     * visible; if no suffix fits, the loop reaches the end and returns an empty string.
     */
    private fun fitToWidthFromEnd(tr: class_327, text: String, maxWidth: Int): String {
        if (tr.method_1727(text) <= maxWidth) return text
        var start = 0
        while (start < text.length && tr.method_1727(text.substring(start)) > maxWidth) {
            start++
        }
        return text.substring(start)
    }
}

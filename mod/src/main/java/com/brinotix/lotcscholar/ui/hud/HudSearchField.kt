package com.brinotix.lotcscholar.ui.hud

import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import org.lwjgl.glfw.GLFW

/**
 * Canvas-level search input.  Handles character input and keyboard shortcuts in its
 * own input contract.
 *
 * @param focusId Leaf-widget ID used as the focus target.
 * @param placeholder Placeholder text shown when the field is empty and unfocused.
 * @param onChange Called with the new text whenever the user edits the field.
 */
class HudSearchField(
    override val focusId: String,
    val placeholder: String = "Search...",
    val onChange: (String) -> Unit = {}
) : FocusableWidget {

    override val widgetType = "HudSearchField"
    override var focused = false

    var text: String = ""
        private set
    var cursorPos: Int = 0
        private set

    private var blinkTick = 0

    /** Programmatically sets the field text and moves cursor to end. Does NOT fire onChange. */
    fun setText(value: String) {
        text = value
        cursorPos = value.length
    }

    /** Clears the field and fires onChange with an empty string. */
    fun clear() {
        text = ""
        cursorPos = 0
        onChange("")
    }

    private fun insertChar(c: Char) {
        // Inserts at the cursor; every edit keeps cursorPos within 0..text.length, which these
        // substring calls rely on.
        text = text.substring(0, cursorPos) + c + text.substring(cursorPos)
        cursorPos++
        onChange(text)
    }

    private fun deleteBack() {
        if (cursorPos > 0) {
            text = text.substring(0, cursorPos - 1) + text.substring(cursorPos)
            cursorPos--
            onChange(text)
        }
    }

    private fun deleteForward() {
        if (cursorPos < text.length) {
            // The cursor stays put, since the character after it is the one removed.
            text = text.substring(0, cursorPos) + text.substring(cursorPos + 1)
            onChange(text)
        }
    }

    override fun render(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, delta: Float) {
        blinkTick++

        // Background
        dc.method_25294(x, y, x + w, y + h, -15066614)
        val border = if (focused) -4671366 else -9737419
        dc.method_73198(x, y, w, h, border)

        val pad = 3
        val icon = "".takeIf { it.isNotBlank() && it != "?" }
        val iconW = if (icon != null) tr.method_1727(icon) + 2 else 0

        // Icon (optional)
        if (icon != null) {
            dc.method_25303(tr, icon, x + pad, y + pad, -10855888)
        }

        val textX = x + pad + iconW
        val textW = w - pad * 2 - iconW
        val textY = y + pad

        // Clip so text doesn't bleed outside the field
        dc.method_44379(textX, y, textX + textW, y + h)

        if (text.isEmpty() && !focused) {
            dc.method_25303(tr, placeholder, textX, textY, -10855888)
        } else {
            dc.method_25303(tr, text, textX, textY, -3618656)

            // Blinking cursor
            if (focused && (blinkTick / 15) % 2 == 0) {
                val textBeforeCursor = text.substring(0, cursorPos)
                val cursorX = textX + tr.method_1727(textBeforeCursor)
                dc.method_25294(cursorX, textY, cursorX + 1, textY + 8, -1521590)
            }
        }

        dc.method_44380()
    }

    override fun onClick(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, button: Int): Boolean {
        // Clicking elsewhere drops focus but returns false, so the click stays unhandled.
        if (!hitTest(x, y, w, h, mx, my)) {
            focused = false
            return false
        }
        focused = true
        blinkTick = 0

        // Reposition cursor under the click.
        val tr = class_310.method_1551().field_1772
        val pad  = 3
        // Same icon offset as render, so click positions map to the drawn text origin.
        val iconGlyph = "".takeIf { it.isNotBlank() && it != "?" }
        val iconW = if (iconGlyph != null) tr.method_1727(iconGlyph) + 2 else 0
        val textX = x + pad + iconW
        // Walk characters until x exceeds mouse position.
        val relX = mx - textX
        cursorPos = findCursorPos(tr, relX)
        return true
    }

    override fun onKeyPress(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (!focused) return false
        val ctrl = modifiers and GLFW.GLFW_MOD_CONTROL != 0
        when (keyCode) {
            GLFW.GLFW_KEY_BACKSPACE -> deleteBack()
            GLFW.GLFW_KEY_DELETE    -> deleteForward()
            GLFW.GLFW_KEY_LEFT      -> cursorPos = (cursorPos - 1).coerceAtLeast(0)
            GLFW.GLFW_KEY_RIGHT     -> cursorPos = (cursorPos + 1).coerceAtMost(text.length)
            GLFW.GLFW_KEY_HOME      -> cursorPos = 0
            GLFW.GLFW_KEY_END       -> cursorPos = text.length
            // Ctrl+A only moves to the end and returns early, skipping the blink reset; plain A is
            // left unhandled.
            GLFW.GLFW_KEY_A         -> if (ctrl) { cursorPos = text.length; return true } else return false
            GLFW.GLFW_KEY_ESCAPE    -> { focused = false; return true }
            else                    -> return false
        }
        // Reached only by branches that fall through the when.
        blinkTick = 0  // Reset blink on any navigation
        return true
    }

    override fun onCharTyped(c: Char, modifiers: Int): Boolean {
        if (!focused) return false
        // Control characters are rejected; editing keys come through onKeyPress instead.
        if (c.code < 32) return false  // Ignore control chars
        insertChar(c)
        blinkTick = 0
        return true
    }

    /** Walks the text character by character to find where [relativeX] falls. */
    private fun findCursorPos(tr: class_327, relativeX: Int): Int {
        // Returns the longest prefix no wider than relativeX: with widths 5 and 10 for one and two
        // characters, relativeX 7 gives 1.
        if (relativeX <= 0) return 0
        for (i in 1..text.length) {
            if (tr.method_1727(text.substring(0, i)) > relativeX) return i - 1
        }
        return text.length
    }

    companion object {
        /**
         * 3px padding above, an 8px text line, 3px below.
         */
        const val DEFAULT_H = 14
    }
}

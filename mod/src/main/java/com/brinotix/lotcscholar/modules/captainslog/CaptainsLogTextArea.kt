/*
 * Implements a multi-line, character-wrapping text box that is drawn each frame and driven by the
 * mouse, scroll, key and character events its host forwards to it. The text string is the single
 * source of truth, and each render, click and scroll re-splits it into LineSlice rows through
 * layoutLines at the current width. cursorPos is a character offset into text, and scrollRow is
 * the first row shown. Each change to text calls onChange with the new value. The host must pass
 * the same bounds to render, mouseClicked and mouseScrolled, or hit-testing will not match what is
 * drawn.
 */
package com.brinotix.lotcscholar.modules.captainslog

import kotlin.math.max
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import org.lwjgl.glfw.GLFW

@Environment(EnvType.CLIENT)
class CaptainsLogTextArea(
    private val maxLength: Int = 300_000,
    private val placeholder: String = "",
    private val editable: Boolean = true,
    private val onChange: (String) -> Unit = {}
) {
    // Colours used only by render, for the fills, the border and the text draws.
    @Environment(EnvType.CLIENT)
    data class Skin(
        val background: Int,
        val border: Int,
        val borderFocused: Int,
        val textColor: Int,
        val placeholderColor: Int,
        val cursorColor: Int,
        val scrollbarTrack: Int,
        val scrollbarThumb: Int
    )

    // start and end are offsets into text, end exclusive and never including a newline. For a
    // wrapped row, end equals the next row's start, so a cursor at that offset matches both rows,
    // and cursorPlacement takes the earlier one.
    @Environment(EnvType.CLIENT)
    private data class LineSlice(
        val start: Int,
        val end: Int,
        val text: String
    )

    // Only setText, clear, insertText and the Backspace and Delete keys change it.
    var text: String = ""
        private set
    var focused: Boolean = false
        private set

    // An offset between characters, in the range 0..text.length inclusive.
    private var cursorPos: Int = 0
    private var scrollRow: Int = 0
    // Incremented once per render, so (blinkTick / 15) % 2 shows the cursor for 15 frames and then
    // hides it for 15. Resetting it to 0 starts a visible phase.
    private var blinkTick: Int = 0
    // Cursor position at the last render, so the view only follows the cursor after it moves.
    private var lastRenderedCursor: Int = -1

    // Truncates the value to maxLength and clamps the old cursor rather than moving it. For
    // example, setting "abc" with the cursor at 10 leaves it at 3. onChange fires even if the
    // value is unchanged.
    fun setText(value: String) {
        text = value.take(maxLength)
        cursorPos = cursorPos.coerceIn(0, text.length)
        scrollRow = 0
        onChange(text)
    }

    fun clear() {
        text = ""
        cursorPos = 0
        scrollRow = 0
        onChange(text)
    }

    fun setFocused(value: Boolean) {
        focused = value
        blinkTick = 0
    }

    fun render(
        dc: class_332,
        tr: class_327,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        mx: Int,
        my: Int,
        delta: Float,
        skin: Skin
    ) {
        blinkTick += 1
        val pad = 4
        val lineHeight = 9
        // Subtracts padding on both sides plus 4 px for the scrollbar, so w = 100 gives 88. The
        // floor of 20 keeps wrapping from degenerating on tiny boxes.
        val innerW = (w - pad * 2 - 4).coerceAtLeast(20)
        val innerH = (h - pad * 2).coerceAtLeast(lineHeight)
        // For example, h = 60 gives innerH = 52 and 5 visible rows.
        val visibleRows = max(1, innerH / lineHeight)
        val lines = layoutLines(tr, innerW)
        val maxScroll = (lines.size - visibleRows).coerceAtLeast(0)
        // The clamp is needed because the text may shrink or the box may resize. In read-only mode
        // the Down key raises scrollRow without limit, and this line pulls it back.
        scrollRow = scrollRow.coerceIn(0, maxScroll)
        // Following the cursor only when it has moved lets the wheel scroll away without the view
        // snapping back every frame.
        if (editable && cursorPos != lastRenderedCursor) {
            ensureCursorVisible(tr, innerW, visibleRows)
            lastRenderedCursor = cursorPos
        }

        dc.method_25294(x, y, x + w, y + h, skin.background)
        dc.method_73198(x, y, w, h, if (focused) skin.borderFocused else skin.border)

        // The placeholder appears only while the box is both empty and unfocused.
        if (text.isEmpty() && !focused && placeholder.isNotBlank()) {
            dc.method_25303(tr, placeholder, x + pad, y + pad, skin.placeholderColor)
        } else {
            val visibleLines = lines.drop(scrollRow).take(visibleRows)
            visibleLines.forEachIndexed { row, line ->
                val yy = y + pad + row * lineHeight
                dc.method_25303(tr, line.text, x + pad, yy, skin.textColor)
            }
        }

        if (editable && focused && (blinkTick / 15) % 2 == 0) {
            // cursorColText is the part of the cursor's row before the cursor, so its measured
            // width gives the cursor's x offset.
            val (cursorLine, cursorColText) = cursorPlacement(tr, innerW)
            val localRow = cursorLine - scrollRow
            if (localRow in 0 until visibleRows) {
                val cursorX = x + pad + tr.method_1727(cursorColText)
                val cursorY = y + pad + localRow * lineHeight
                dc.method_25294(cursorX, cursorY, cursorX + 1, cursorY + lineHeight, skin.cursorColor)
            }
        }

        if (lines.size > visibleRows) {
            val trackX = x + w - 3
            val trackY = y + 2
            val trackH = h - 4
            // The thumb height is proportional to the visible share of rows, with a minimum of 8.
            // For example, 5 of 20 rows with trackH = 56 gives 14.
            val thumbH = max(8, (visibleRows * trackH) / lines.size)
            val thumbY = trackY + if (maxScroll > 0) (scrollRow * (trackH - thumbH) / maxScroll) else 0
            dc.method_25294(trackX, trackY, trackX + 2, trackY + trackH, skin.scrollbarTrack)
            dc.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, skin.scrollbarThumb)
        }
    }

    fun mouseClicked(tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double, button: Int): Boolean {
        // Only button 0 is handled. A click outside clears focus but returns false, so the host
        // can still pass the click on.
        if (button != 0) return false
        val inside = mx >= x && mx < x + w && my >= y && my < y + h
        if (!inside) {
            focused = false
            return false
        }
        focused = true
        blinkTick = 0
        val pad = 4
        val lineHeight = 9
        val innerW = (w - pad * 2 - 4).coerceAtLeast(20)
        val innerH = (h - pad * 2).coerceAtLeast(lineHeight)
        val visibleRows = max(1, innerH / lineHeight)
        val lines = layoutLines(tr, innerW)
        // The row is clamped to the visible range, so clicks in the padding map to the first or
        // last visible row.
        val row = ((my.toInt() - (y + pad)) / lineHeight).coerceIn(0, visibleRows - 1)
        // lines is never empty, because layoutLines always returns at least one slice.
        val targetLineIndex = (scrollRow + row).coerceIn(0, lines.lastIndex)
        val target = lines[targetLineIndex]
        val relX = (mx.toInt() - (x + pad)).coerceAtLeast(0)
        var local = 0
        // Grows the prefix one character at a time until its width passes the click, so the cursor
        // lands before the first character whose right edge lies beyond relX.
        while (local < target.text.length) {
            if (tr.method_1727(target.text.substring(0, local + 1)) > relX) break
            local += 1
        }
        cursorPos = (target.start + local).coerceIn(0, text.length)
        ensureCursorVisible(tr, innerW, visibleRows)
        return true
    }

    fun mouseScrolled(tr: class_327, x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double, dy: Double): Boolean {
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false
        val pad = 4
        val lineHeight = 9
        val innerW = (w - pad * 2 - 4).coerceAtLeast(20)
        val innerH = (h - pad * 2).coerceAtLeast(lineHeight)
        val visibleRows = max(1, innerH / lineHeight)
        val lines = layoutLines(tr, innerW)
        val maxScroll = (lines.size - visibleRows).coerceAtLeast(0)
        // dy is truncated by toInt, so a delta below 1 scrolls nothing. A positive dy moves up one
        // row per unit.
        scrollRow = (scrollRow - dy.toInt()).coerceIn(0, maxScroll)
        return true
    }

    fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (!focused) return false
        val ctrl = (modifiers and GLFW.GLFW_MOD_CONTROL) != 0
        // In read-only mode only Up and Down are handled, and they scroll. Every other key returns
        // false.
        if (!editable) {
            return when (keyCode) {
                GLFW.GLFW_KEY_UP -> {
                    scrollRow = (scrollRow - 1).coerceAtLeast(0)
                    true
                }
                GLFW.GLFW_KEY_DOWN -> {
                    scrollRow += 1
                    true
                }
                else -> false
            }
        }
        // There is no selection, so the Ctrl letters act on the whole text. C passes text to
        // method_1455, X does the same and then clears, V inserts method_1460's result without
        // carriage returns, and A moves to the end. Without Ctrl they return false, so charTyped
        // can type the letter.
        when (keyCode) {
            GLFW.GLFW_KEY_LEFT -> {
                cursorPos = (cursorPos - 1).coerceAtLeast(0)
                return true
            }
            GLFW.GLFW_KEY_RIGHT -> {
                cursorPos = (cursorPos + 1).coerceAtMost(text.length)
                return true
            }
            GLFW.GLFW_KEY_HOME -> {
                cursorPos = 0
                return true
            }
            GLFW.GLFW_KEY_END -> {
                cursorPos = text.length
                return true
            }
            // Backspace and Delete remove one UTF-16 unit without going through insertText. They
            // return true even when nothing is removed, so the key is still consumed.
            GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursorPos > 0) {
                    text = text.removeRange(cursorPos - 1, cursorPos)
                    cursorPos -= 1
                    onChange(text)
                }
                return true
            }
            GLFW.GLFW_KEY_DELETE -> {
                if (cursorPos < text.length) {
                    text = text.removeRange(cursorPos, cursorPos + 1)
                    onChange(text)
                }
                return true
            }
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                insertText("\n")
                return true
            }
            GLFW.GLFW_KEY_C -> {
                if (!ctrl) return false
                class_310.method_1551().field_1774.method_1455(text)
                return true
            }
            GLFW.GLFW_KEY_X -> {
                if (!ctrl) return false
                class_310.method_1551().field_1774.method_1455(text)
                clear()
                return true
            }
            GLFW.GLFW_KEY_V -> {
                if (!ctrl) return false
                val clipboard = class_310.method_1551().field_1774.method_1460() ?: ""
                insertText(clipboard.replace("\r", ""))
                return true
            }
            GLFW.GLFW_KEY_A -> {
                if (!ctrl) return false
                cursorPos = text.length
                return true
            }
        }
        return false
    }

    fun charTyped(chr: Char, modifiers: Int): Boolean {
        if (!focused || !editable) return false
        // Characters below code 32 are rejected, so newlines reach the text only through Enter or
        // a paste.
        if (chr.code < 32) return false
        insertText(chr.toString())
        return true
    }

    // Inserts at the cursor, cut to the remaining capacity. For example, with maxLength 10 and 8
    // characters present, pasting "hello" inserts "he". When the box is full, nothing changes and
    // onChange is not called.
    private fun insertText(raw: String) {
        if (raw.isEmpty()) return
        val available = (maxLength - text.length).coerceAtLeast(0)
        if (available <= 0) return
        val insert = raw.take(available)
        text = text.substring(0, cursorPos) + insert + text.substring(cursorPos)
        cursorPos += insert.length
        onChange(text)
    }

    // Splits the text into display lines at newlines and wherever the next character would exceed the width.
    private fun layoutLines(tr: class_327, maxWidth: Int): List<LineSlice> {
        if (text.isEmpty()) return listOf(LineSlice(0, 0, ""))
        val width = maxWidth.coerceAtLeast(20)
        val lines = ArrayList<LineSlice>()
        var lineStart = 0
        var current = StringBuilder()

        for (index in text.indices) {
            val ch = text[index]
            if (ch == '\n') {
                lines.add(LineSlice(lineStart, index, current.toString()))
                current = StringBuilder()
                lineStart = index + 1
                continue
            }

            val candidate = current.toString() + ch
            // The isNotEmpty check puts at least one character on every row, so a glyph wider than
            // the width gets its own row. Wrapping breaks between characters, never at word
            // boundaries.
            if (current.isNotEmpty() && tr.method_1727(candidate) > width) {
                lines.add(LineSlice(lineStart, index, current.toString()))
                lineStart = index
                current = StringBuilder().append(ch)
            } else {
                current.append(ch)
            }
        }

        // A trailing newline produces a final empty slice at text.length, so a cursor after it
        // sits on a fresh row.
        if (!text.endsWith('\n')) lines.add(LineSlice(lineStart, text.length, current.toString()))
        if (text.endsWith('\n')) {
            lines.add(LineSlice(text.length, text.length, ""))
        }
        return if (lines.isEmpty()) listOf(LineSlice(0, 0, "")) else lines
    }

    private fun cursorPlacement(tr: class_327, maxWidth: Int): Pair<Int, String> {
        val lines = layoutLines(tr, maxWidth)
        // Falls back to the last row if no slice contains the cursor.
        val lineIndex = lines.indexOfFirst { cursorPos in it.start..it.end }.let { if (it >= 0) it else lines.lastIndex }
        val line = lines[lineIndex]
        val local = (cursorPos - line.start).coerceIn(0, line.text.length)
        return lineIndex to line.text.substring(0, local)
    }

    private fun ensureCursorVisible(tr: class_327, maxWidth: Int, visibleRows: Int) {
        val (cursorLine, _) = cursorPlacement(tr, maxWidth)
        // Scrolls by the smallest amount needed. For example, cursorLine 12 with scrollRow 3 and 5
        // visible rows sets scrollRow to 8.
        if (cursorLine < scrollRow) {
            scrollRow = cursorLine
        } else if (cursorLine >= scrollRow + visibleRows) {
            scrollRow = cursorLine - visibleRows + 1
        }
    }
}

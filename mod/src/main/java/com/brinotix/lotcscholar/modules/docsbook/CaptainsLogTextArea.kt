/*
 * A multi-line editor widget that keeps its own text, cursor and scroll state, while the caller
 * passes a class_327 and the widget bounds into every call. Each handler and render work out the
 * same padded geometry, then ask layoutLines for the wrapped rows, which stay cached until an edit
 * marks them dirty or the wrap width changes. Edits go through insertText or the key handlers,
 * which invalidate the layout and call onChange. Render scrolls to the cursor only after the
 * cursor index has changed. A left click on the right edge starts a scrollbar drag that
 * mouseDragged continues and mouseReleased ends.
 */
package com.brinotix.lotcscholar.modules.docsbook

import kotlin.math.max
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import org.lwjgl.glfw.GLFW

/**
 * maxLength caps the text in both setText and insertText. With editable false, keys only scroll
 * and no cursor is drawn. The placeholder shows only while the text is empty, the widget is
 * unfocused and the placeholder is not blank.
 */
class CaptainsLogTextArea(
    private val maxLength: Int = 300_000,
    private val placeholder: String = "",
    private val editable: Boolean = true,
    private val onChange: (String) -> Unit = {},
) {
    // Colours used by render on every call; borderFocused replaces border while the widget has
    // focus.
    data class Skin(
        val background: Int,
        val border: Int,
        val borderFocused: Int,
        val textColor: Int,
        val placeholderColor: Int,
        val cursorColor: Int,
        val scrollbarTrack: Int,
        val scrollbarThumb: Int,
    )

    // One visual row: start is inclusive and end exclusive, both indices into text, and text holds
    // that range without any newline. A text ending in a newline gets a final empty slice with
    // start and end both equal to the text length.
    private data class LineSlice(val start: Int, val end: Int, val text: String)

    private var text: String = ""
    private var focused: Boolean = false
    private var cursorPos: Int = 0
    private var scrollRow: Int = 0
    // Counts render calls; the cursor is drawn while blinkTick / 15 is even, so 15 frames on and
    // 15 off. Resetting it to 0 makes the cursor visible at once.
    private var blinkTick: Int = 0
    // Fractional wheel rows carried over between mouseScrolled events.
    private var scrollRemainder: Double = 0.0
    private var draggingScrollbar: Boolean = false
    private var layoutDirty: Boolean = true
    // Starts at -1, so the first render always runs ensureCursorVisible.
    private var lastEnsuredCursor: Int = -1
    // The cache is reused only while layoutDirty is false and this width matches the requested
    // width; invalidateLayout breaks both conditions.
    private var cachedLayoutWidth: Int = -1
    private var cachedLayout: List<LineSlice> = listOf(LineSlice(0, 0, ""))

    fun getText(): String = text
    fun getFocused(): Boolean = focused

    // Truncates to maxLength, clamps rather than resets the cursor, and returns to the top.
    // onChange fires even when the value did not change.
    fun setText(value: String) {
        text = value.take(maxLength)
        // A cursor at 50 with a new text of length 10 ends up at 10.
        cursorPos = cursorPos.coerceIn(0, text.length)
        scrollRow = 0
        scrollRemainder = 0.0
        draggingScrollbar = false
        invalidateLayout()
        onChange(text)
    }

    fun clear() {
        text = ""
        cursorPos = 0
        scrollRow = 0
        scrollRemainder = 0.0
        draggingScrollbar = false
        invalidateLayout()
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
        skin: Skin,
    ) {
        blinkTick++

        val pad = 4
        val lineHeight = lineHeight(tr)
        // Takes 4 px of padding per side plus 4 px kept for the scrollbar. For example, w = 200
        // gives innerW = 188 and wrapW = 187.
        val innerW = (w - pad * 2 - 4).coerceAtLeast(20)
        val innerH = (h - pad * 2).coerceAtLeast(lineHeight)
        // For example, h = 100 with a lineHeight of 10 gives innerH = 92, so 9 rows.
        val visibleRows = max(1, innerH / lineHeight)
        val wrapW = (innerW - 1).coerceAtLeast(1)
        val clipX1 = x + pad
        val clipY1 = y + pad
        val clipX2 = (clipX1 + innerW).coerceAtLeast(clipX1 + 1)
        val clipY2 = (clipY1 + innerH).coerceAtLeast(clipY1 + 1)

        val lines = layoutLines(tr, wrapW)
        val maxScroll = (lines.size - visibleRows).coerceAtLeast(0)
        // Clamps the scroll in case the text shrank or the widget was resized since the last
        // frame.
        scrollRow = scrollRow.coerceIn(0, maxScroll)
        // If this ran every frame, wheel scrolling away from the cursor would snap back on the
        // next frame.
        if (cursorPos != lastEnsuredCursor) {
            ensureCursorVisible(tr, wrapW, visibleRows)
            lastEnsuredCursor = cursorPos
        }

        dc.method_25294(x, y, x + w, y + h, skin.background)
        dc.method_73198(x, y, w, h, if (focused) skin.borderFocused else skin.border)

        dc.method_44379(clipX1, clipY1, clipX2, clipY2)
        // The finally block makes sure method_44380 runs after method_44379 even if drawing
        // throws.
        try {
            if (text.isEmpty() && !focused && placeholder.isNotBlank()) {
                val clippedPlaceholder = tr.method_27523(placeholder, wrapW)
                dc.method_25303(tr, clippedPlaceholder, x + pad, y + pad, skin.placeholderColor)
            } else {
                // Only the rows from scrollRow onward are drawn, one lineHeight apart.
                val visibleLines = lines.drop(scrollRow).take(visibleRows)
                visibleLines.forEachIndexed { row, line ->
                    val yy = y + pad + row * lineHeight
                    dc.method_25303(tr, line.text, x + pad, yy, skin.textColor)
                }
            }

            if (editable && focused && (blinkTick / 15) % 2 == 0) {
                val (cursorLine, cursorColText) = cursorPlacement(tr, wrapW)
                val localRow = cursorLine - scrollRow
                // The cursor is skipped when its row is scrolled out of view.
                if (localRow in 0 until visibleRows) {
                    val cursorX = x + pad + tr.method_1727(cursorColText)
                    val cursorY = y + pad + localRow * lineHeight
                    dc.method_25294(cursorX, cursorY, cursorX + 1, cursorY + lineHeight, skin.cursorColor)
                }
            }
        } finally {
            dc.method_44380()
        }

        // The thumb height is in proportion to the visible share, with a minimum of 8. For
        // example, 9 visible of 30 rows on a 96 px track gives 28. Content that fits cancels any
        // drag.
        if (lines.size > visibleRows) {
            val trackX = x + w - 3
            val trackY = y + 2
            val trackH = h - 4
            val thumbH = max(8, visibleRows * trackH / lines.size)
            val thumbY = trackY + if (maxScroll > 0) scrollRow * (trackH - thumbH) / maxScroll else 0
            dc.method_25294(trackX, trackY, trackX + 2, trackY + trackH, skin.scrollbarTrack)
            dc.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, skin.scrollbarThumb)
        } else {
            draggingScrollbar = false
        }
    }

    fun mouseClicked(
        tr: class_327,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        mx: Double,
        my: Double,
        button: Int,
    ): Boolean {
        // Only the left button is handled. A click outside the widget drops focus and any drag,
        // then returns false so the event stays unhandled.
        if (button != 0) return false
        val inside = mx >= x && mx < x + w && my >= y && my < y + h
        if (!inside) {
            focused = false
            draggingScrollbar = false
            return false
        }

        focused = true
        blinkTick = 0

        val pad = 4
        val lineHeight = lineHeight(tr)
        val innerW = (w - pad * 2 - 4).coerceAtLeast(20)
        val innerH = (h - pad * 2).coerceAtLeast(lineHeight)
        val visibleRows = max(1, innerH / lineHeight)
        val wrapW = (innerW - 1).coerceAtLeast(1)
        val lines = layoutLines(tr, wrapW)
        val maxScroll = (lines.size - visibleRows).coerceAtLeast(0)

        val trackX = x + w - 3
        // The hit zone is the last 5 px of the widget, and only when it can scroll; otherwise
        // clicks there place the cursor.
        if (maxScroll > 0 && mx >= (trackX - 2).toDouble() && mx < (x + w).toDouble()) {
            draggingScrollbar = true
            setScrollFromPointer(my.toInt(), y, h, visibleRows, lines.size)
            return true
        }
        draggingScrollbar = false

        // Clamped, so clicks in the top or bottom padding land on the first or last visible row.
        val row = ((my.toInt() - (y + pad)) / lineHeight).coerceIn(0, visibleRows - 1)
        val targetLineIndex = (scrollRow + row).coerceIn(0, lines.lastIndex)
        val target = lines[targetLineIndex]
        val relX = (mx.toInt() - (x + pad)).coerceAtLeast(0)
        // First column whose prefix extends past the click position
        var local = 0
        // Example: with the row "ab", width("a") = 6, width("ab") = 12 and relX = 8, the loop
        // stops at local 1, so the cursor goes after 'a'.
        while (local < target.text.length) {
            if (tr.method_1727(target.text.substring(0, local + 1)) > relX) break
            local++
        }
        cursorPos = (target.start + local).coerceIn(0, text.length)
        ensureCursorVisible(tr, wrapW, visibleRows)
        return true
    }

    fun mouseDragged(
        tr: class_327,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        mx: Double,
        my: Double,
        button: Int,
    ): Boolean {
        // Only continues a drag that mouseClicked started; the pointer may leave the bounds.
        if (button != 0 || !draggingScrollbar) return false
        val pad = 4
        val lineHeight = lineHeight(tr)
        val innerW = (w - pad * 2 - 4).coerceAtLeast(20)
        val innerH = (h - pad * 2).coerceAtLeast(lineHeight)
        val visibleRows = max(1, innerH / lineHeight)
        val wrapW = (innerW - 1).coerceAtLeast(1)
        val lines = layoutLines(tr, wrapW)
        setScrollFromPointer(my.toInt(), y, h, visibleRows, lines.size)
        return true
    }

    fun mouseReleased(button: Int): Boolean {
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false
            return true
        }
        return false
    }

    fun mouseScrolled(
        tr: class_327,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        mx: Double,
        my: Double,
        dy: Double,
    ): Boolean {
        // Inside the bounds the event is always consumed, even when there is nothing to scroll.
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false
        val pad = 4
        val lineHeight = lineHeight(tr)
        val innerW = (w - pad * 2 - 4).coerceAtLeast(20)
        val innerH = (h - pad * 2).coerceAtLeast(lineHeight)
        val visibleRows = max(1, innerH / lineHeight)
        val wrapW = (innerW - 1).coerceAtLeast(1)
        val lines = layoutLines(tr, wrapW)
        val maxScroll = (lines.size - visibleRows).coerceAtLeast(0)
        if (maxScroll <= 0) return true
        if (dy == 0.0) return true
        // Each wheel unit is worth 4 rows, so dy = 1 moves 4 rows. A dy of 0.1 adds only 0.4, so
        // the step is forced to one row and the remainder is dropped; every nonzero event moves at
        // least one row. A positive dy lowers scrollRow.
        scrollRemainder += dy * SCROLL_ROWS_PER_TICK
        var stepRows = 0
        while (scrollRemainder >= 1.0) {
            stepRows += 1
            scrollRemainder -= 1.0
        }
        while (scrollRemainder <= -1.0) {
            stepRows -= 1
            scrollRemainder += 1.0
        }
        if (stepRows == 0) {
            stepRows = if (dy > 0.0) 1 else -1
            scrollRemainder = 0.0
        }
        scrollRow = (scrollRow - stepRows).coerceIn(0, maxScroll)
        return true
    }

    fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (!focused) return false
        val ctrl = (modifiers and GLFW.GLFW_MOD_CONTROL) != 0
        if (!editable) {
            return when (keyCode) {
                GLFW.GLFW_KEY_UP -> {
                    scrollRow = (scrollRow - 1).coerceAtLeast(0)
                    true
                }
                GLFW.GLFW_KEY_DOWN -> {
                    // Not clamped here; the next render clamps it to maxScroll.
                    scrollRow += 1
                    true
                }
                else -> false
            }
        }

        return when (keyCode) {
            GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursorPos > 0) {
                    // Removes one UTF-16 char before the cursor.
                    text = text.removeRange(cursorPos - 1, cursorPos)
                    cursorPos -= 1
                    invalidateLayout()
                    onChange(text)
                }
                true
            }
            GLFW.GLFW_KEY_DELETE -> {
                if (cursorPos < text.length) {
                    text = text.removeRange(cursorPos, cursorPos + 1)
                    invalidateLayout()
                    onChange(text)
                }
                true
            }
            GLFW.GLFW_KEY_LEFT -> {
                // Cursor moves don't invalidate the layout; render sees the new index through
                // lastEnsuredCursor.
                cursorPos = (cursorPos - 1).coerceAtLeast(0)
                true
            }
            GLFW.GLFW_KEY_RIGHT -> {
                cursorPos = (cursorPos + 1).coerceAtMost(text.length)
                true
            }
            // Home and End go to the start and end of the whole text, not of the current row.
            GLFW.GLFW_KEY_HOME -> {
                cursorPos = 0
                true
            }
            GLFW.GLFW_KEY_END -> {
                cursorPos = text.length
                true
            }
            // Goes through insertText, so the newline is dropped once maxLength is reached.
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                insertText("\n")
                true
            }
            GLFW.GLFW_KEY_C -> {
                // Without Ctrl this returns false, leaving the key unhandled. There is no
                // selection, so the whole text is passed to method_1455.
                if (!ctrl) return false
                class_310.method_1551().field_1774.method_1455(text)
                true
            }
            GLFW.GLFW_KEY_X -> {
                if (!ctrl) return false
                class_310.method_1551().field_1774.method_1455(text)
                // clear() then empties the text and calls onChange.
                clear()
                true
            }
            GLFW.GLFW_KEY_V -> {
                if (!ctrl) return false
                val clipboard = class_310.method_1551().field_1774.method_1460() ?: ""
                // Removing '\r' turns CRLF into LF. insertText cuts the pasted text to the room
                // left.
                insertText(clipboard.replace("\r", ""))
                true
            }
            GLFW.GLFW_KEY_A -> {
                if (!ctrl) return false
                // Only moves the cursor to the end; there is no selection state.
                cursorPos = text.length
                true
            }
            else -> false
        }
    }

    fun charTyped(chr: Char, modifiers: Int): Boolean {
        if (!focused || !editable) return false
        // Control characters are refused; newlines come from the Enter key instead.
        if (chr.code < 32) return false
        insertText(chr.toString())
        return true
    }

    // Inserts at the cursor and truncates silently. With maxLength 300000 and length 299998,
    // inserting "hello" adds "he".
    private fun insertText(raw: String) {
        if (raw.isEmpty()) return
        val available = (maxLength - text.length).coerceAtLeast(0)
        if (available <= 0) return
        val insert = if (raw.length > available) raw.substring(0, available) else raw
        text = text.substring(0, cursorPos) + insert + text.substring(cursorPos)
        cursorPos += insert.length
        invalidateLayout()
        onChange(text)
    }

    private fun layoutLines(tr: class_327, maxWidth: Int): List<LineSlice> {
        // Floored to 20, so any narrower wrapW from the callers shares one cache entry.
        val width = maxWidth.coerceAtLeast(20)
        if (!layoutDirty && cachedLayoutWidth == width) return cachedLayout

        if (text.isEmpty()) {
            val empty = listOf(LineSlice(0, 0, ""))
            cachedLayout = empty
            cachedLayoutWidth = width
            layoutDirty = false
            return empty
        }

        // Split on newlines and wrap character by character once the pixel width is exceeded
        val lines = ArrayList<LineSlice>()
        var lineStart = 0
        var current = StringBuilder()
        var index = 0
        val length = text.length
        while (index < length) {
            val ch = text[index]
            if (ch == '\n') {
                lines += LineSlice(lineStart, index, current.toString())
                current = StringBuilder()
                lineStart = index + 1
                index++
                continue
            }

            val candidate = current.toString() + ch
            // A row always keeps at least one character, so a character wider than the row gets a
            // row of its own. With width 20 and 6 px characters, "abcd" wraps into (0,3,"abc") and
            // (3,4,"d").
            if (current.isNotEmpty() && tr.method_1727(candidate) > width) {
                lines += LineSlice(lineStart, index, current.toString())
                lineStart = index
                current = StringBuilder().append(ch)
            } else {
                current.append(ch)
            }
            index++
        }

        // "hi\n" gives (0,2,"hi") and (3,3,""), so a cursor after the last newline has a row.
        if (!text.endsWith('\n')) lines += LineSlice(lineStart, text.length, current.toString())
        if (text.endsWith('\n')) {
            lines += LineSlice(text.length, text.length, "")
        }
        val normalized = if (lines.isEmpty()) listOf(LineSlice(0, 0, "")) else lines
        cachedLayout = normalized
        cachedLayoutWidth = width
        layoutDirty = false
        return normalized
    }

    private fun cursorPlacement(tr: class_327, maxWidth: Int): Pair<Int, String> {
        val lines = layoutLines(tr, maxWidth)
        // Ranges are inclusive at both ends, so at a wrap point the earlier row wins. With rows
        // (0,3) and (3,4), cursor 3 sits at the end of row 0.
        val found = lines.indexOfFirst { line -> cursorPos in line.start..line.end }
        val lineIndex = if (found >= 0) found else lines.lastIndex
        val line = lines[lineIndex]
        val local = (cursorPos - line.start).coerceIn(0, line.text.length)
        return lineIndex to line.text.substring(0, local)
    }

    // Scrolls as little as needed. For example, with 9 visible rows, scrollRow 0 and cursorLine
    // 12, scrollRow becomes 4.
    private fun ensureCursorVisible(tr: class_327, maxWidth: Int, visibleRows: Int) {
        val cursorLine = cursorPlacement(tr, maxWidth).first
        if (cursorLine < scrollRow) {
            scrollRow = cursorLine
        } else if (cursorLine >= scrollRow + visibleRows) {
            scrollRow = cursorLine - visibleRows + 1
        }
    }

    // One more than field_2000, and never below 9.
    private fun lineHeight(tr: class_327): Int = (tr.field_2000 + 1).coerceAtLeast(9)

    // Uses the same track and thumb sizes as render, with the pointer placed at the middle of the
    // thumb. For y = 0 and h = 100, with 30 rows of which 9 are visible: thumbH = 28, travel = 68,
    // maxScroll = 21. pointerY 50 then gives thumbTop 34 and scrollRow 10.
    private fun setScrollFromPointer(pointerY: Int, y: Int, h: Int, visibleRows: Int, totalRows: Int) {
        val maxScroll = (totalRows - visibleRows).coerceAtLeast(0)
        if (maxScroll <= 0) {
            scrollRow = 0
            return
        }
        val trackY = y + 2
        val trackH = (h - 4).coerceAtLeast(1)
        val thumbH = max(8, visibleRows * trackH / totalRows)
        val travel = (trackH - thumbH).coerceAtLeast(1)
        val thumbTop = (pointerY - trackY - thumbH / 2).coerceIn(0, travel)
        scrollRow = (thumbTop * maxScroll / travel).coerceIn(0, maxScroll)
    }

    private fun invalidateLayout() {
        layoutDirty = true
        cachedLayoutWidth = -1
    }

    companion object {
        /**
         * Multiplies the wheel delta in mouseScrolled.
         */
        private const val SCROLL_ROWS_PER_TICK: Double = 4.0
    }
}

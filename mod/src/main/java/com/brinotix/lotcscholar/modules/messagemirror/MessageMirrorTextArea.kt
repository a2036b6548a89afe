/*
 * A multi-line text box for a client screen that keeps its own text, cursor and scroll state,
 * driven by the host through render, mouseClicked, mouseScrolled, keyPressed and charTyped. Each
 * of these methods recomputes the wrapped line layout from the current text and the bounds passed
 * in, so nothing is cached between calls. Edits change the text in place and then report the new
 * value through onChange. The cursor is a character index whose row comes from that same layout,
 * and scrollRow is clamped and nudged so the cursor's row stays among the visible rows.
 */
package com.brinotix.lotcscholar.modules.messagemirror

import kotlin.math.max
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import org.lwjgl.glfw.GLFW

@Environment(EnvType.CLIENT)
class MessageMirrorTextArea(
    private val maxLength: Int = 750,
    private val placeholder: String = "Type your message...",
    private val onChange: (String) -> Unit = {}
) {
    // Capped at maxLength by the setter and insertText; backspace and delete only shorten it.
    private var _text: String = ""
    private var _focused = false
    // Index between characters, kept in 0..text.length, where 0 means before the first character.
    private var cursorPos: Int = 0
    // Index of the first layout line drawn; render clamps it again each frame.
    private var scrollRow: Int = 0
    // Counts render calls: the cursor shows while blinkTick / 15 is even, so it toggles every 15
    // frames.
    private var blinkTick: Int = 0
    // Cursor position at the last render, so the view only follows the cursor after it moves.
    private var lastRenderedCursor: Int = -1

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

    // One wrapped row: start and end index into the text with end exclusive, and text holds the
    // characters between them without any newline.
    @Environment(EnvType.CLIENT)
    private data class LineSlice(
        val start: Int,
        val end: Int,
        val text: String
    )

    var text: String
        get() = _text
        set(value) {
            // Assigning text truncates it, moves the cursor to the end and scrolls to the top
            // before listeners run.
            _text = value.take(maxLength)
            cursorPos = _text.length
            scrollRow = 0
            onChange(_text)
        }

    var focused: Boolean
        get() = _focused
        set(value) {
            _focused = value
            // Restarting the blink count makes the cursor visible on the next frame.
            blinkTick = 0
        }

    // Unlike the keyboard edits, this also resets the scroll position.
    fun clear() {
        _text = ""
        cursorPos = 0
        scrollRow = 0
        onChange(text)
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
        blinkTick++

        val pad = 4
        val lineHeight = 9
        // Leaves the padding on both sides plus 4 pixels for the scrollbar, with a floor of 20;
        // for w = 100 this gives 100 - 8 - 4 = 88.
        val innerW = (w - pad * 2 - 4).coerceAtLeast(20)
        val innerH = (h - pad * 2).coerceAtLeast(lineHeight)
        // For h = 50: innerH is 42, so 42 / 9 gives 4 visible rows.
        val visibleRows = max(1, innerH / lineHeight)
        val lines = layoutLines(tr, innerW)
        val maxScroll = (lines.size - visibleRows).coerceAtLeast(0)
        // The text may have shrunk or the box been resized since the last scroll, so the range is
        // rechecked here.
        scrollRow = scrollRow.coerceIn(0, maxScroll)
        // Following the cursor only after it moves keeps wheel scrolling from being undone on the
        // next frame.
        if (cursorPos != lastRenderedCursor) {
            ensureCursorVisible(tr, innerW, visibleRows)
            lastRenderedCursor = cursorPos
        }

        dc.method_25294(x, y, x + w, y + h, skin.background)
        dc.method_73198(x, y, w, h, if (focused) skin.borderFocused else skin.border)

        // A focused empty box skips the placeholder and draws its single empty line so the cursor
        // can show.
        if (text.isEmpty() && !focused) {
            dc.method_25303(tr, placeholder, x + pad, y + pad, skin.placeholderColor)
        } else {
            lines
                .drop(scrollRow)
                .take(visibleRows)
                .forEachIndexed { row, line ->
                    val yy = y + pad + row * lineHeight
                    dc.method_25303(tr, line.text, x + pad, yy, skin.textColor)
                }
        }

        if (focused && (blinkTick / 15) % 2 == 0) {
            val (cursorLine, cursorColText) = cursorPlacement(tr, innerW)
            val localRow = cursorLine - scrollRow
            // The cursor is not drawn when its row is scrolled out of view.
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
            // Thumb height is proportional to the visible share, at least 8: with 4 visible rows,
            // trackH 46 and 10 lines, 4 * 46 / 10 = 18.
            val thumbH = max(8, visibleRows * trackH / lines.size)
            // With scrollRow 3 and maxScroll 6 the thumb sits 3 * (46 - 18) / 6 = 14 pixels down
            // the track.
            val thumbY = trackY + if (maxScroll > 0) (scrollRow * (trackH - thumbH) / maxScroll) else 0
            dc.method_25294(trackX, trackY, trackX + 2, trackY + trackH, skin.scrollbarTrack)
            dc.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, skin.scrollbarThumb)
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
        button: Int
    ): Boolean {
        // Other buttons return false and leave focus unchanged.
        if (button != 0) return false
        val inside = mx >= x && mx < x + w && my >= y && my < y + h
        // Clicking outside drops focus and returns false so the host can pass the click on.
        if (!inside) {
            _focused = false
            return false
        }
        _focused = true
        blinkTick = 0

        val pad = 4
        val lineHeight = 9
        val innerW = (w - pad * 2 - 4).coerceAtLeast(20)
        val innerH = (h - pad * 2).coerceAtLeast(lineHeight)
        val visibleRows = max(1, innerH / lineHeight)
        val lines = layoutLines(tr, innerW)
        // Clicks in the padding are clamped onto the first or last visible row.
        val row = ((my.toInt() - (y + pad)) / lineHeight).coerceIn(0, visibleRows - 1)
        // lastIndex is never negative because layoutLines always returns at least one line.
        val targetLineIndex = (scrollRow + row).coerceIn(0, lines.lastIndex)
        val target = lines[targetLineIndex]
        val relX = (mx.toInt() - (x + pad)).coerceAtLeast(0)
        var local = 0
        // Advances while the prefix that includes the next character still fits left of the click,
        // so the cursor lands before the clicked character; with prefix offsets 5 and 10 and relX
        // 7, local stops at 1.
        while (local < target.text.length && tr.method_1727(target.text.substring(0, local + 1)) <= relX) {
            local++
        }
        cursorPos = (target.start + local).coerceIn(0, text.length)
        ensureCursorVisible(tr, innerW, visibleRows)
        return true
    }

    fun mouseScrolled(
        tr: class_327,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        mx: Double,
        my: Double,
        dy: Double
    ): Boolean {
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false
        val pad = 4
        val lineHeight = 9
        val innerW = (w - pad * 2 - 4).coerceAtLeast(20)
        val innerH = (h - pad * 2).coerceAtLeast(lineHeight)
        val visibleRows = max(1, innerH / lineHeight)
        val lines = layoutLines(tr, innerW)
        val maxScroll = (lines.size - visibleRows).coerceAtLeast(0)
        // Positive dy scrolls up one row per unit; dy is truncated toward zero, so a fraction
        // below one does nothing.
        scrollRow = (scrollRow - dy.toInt()).coerceIn(0, maxScroll)
        return true
    }

    fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (!focused) return false
        val ctrl = (modifiers and GLFW.GLFW_MOD_CONTROL) != 0

        when (keyCode) {
            GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursorPos > 0) {
                    _text = _text.removeRange(cursorPos - 1, cursorPos)
                    cursorPos--
                    onChange(_text)
                }
                return true
            }

            GLFW.GLFW_KEY_DELETE -> {
                if (cursorPos < text.length) {
                    _text = _text.removeRange(cursorPos, cursorPos + 1)
                    onChange(_text)
                }
                return true
            }

            // Cursor moves do not call onChange; the next render scrolls the cursor into view.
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

            // Enter is left to the host, so a newline is never typed here.
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> return false

            // With no selection, Ctrl+A only moves the cursor to the end.
            GLFW.GLFW_KEY_A -> {
                if (!ctrl) return false
                cursorPos = text.length
                return true
            }

            GLFW.GLFW_KEY_C -> {
                if (!ctrl) return false
                // With no selection, the whole text is copied.
                class_310.method_1551().field_1774.method_1455(text)
                return true
            }

            GLFW.GLFW_KEY_X -> {
                if (!ctrl) return false
                class_310.method_1551().field_1774.method_1455(text)
                // clear reports the emptied text through onChange.
                clear()
                return true
            }

            GLFW.GLFW_KEY_V -> {
                if (!ctrl) return false
                // A null clipboard becomes empty text, which insertText ignores.
                val clipboard = class_310.method_1551().field_1774.method_1460() ?: ""
                // Pasted text is kept on a single line
                val sanitized = clipboard.replace("\r", "").replace("\n", " ")
                insertText(sanitized)
                return true
            }

            else -> return false
        }
    }

    fun charTyped(chr: Char, modifiers: Int): Boolean {
        if (!focused) return false
        // Control characters below 32 are rejected; editing keys arrive through keyPressed.
        if (chr.code < 32) return false
        insertText(chr.toString())
        return true
    }

    private fun insertText(raw: String) {
        if (raw.isEmpty()) return
        val available = (maxLength - text.length).coerceAtLeast(0)
        if (available <= 0) return
        // Input is cut to the room left: with maxLength 750 and 745 characters present, only the
        // first 5 pasted characters go in.
        val insert = raw.take(available)
        // Writing _text directly avoids the setter, which would move the cursor to the end and
        // reset scrolling.
        _text = text.substring(0, cursorPos) + insert + text.substring(cursorPos)
        cursorPos += insert.length
        onChange(_text)
    }

    // Greedy wrap that adds one character at a time and starts a new line when the next one would
    // not fit.
    private fun layoutLines(tr: class_327, maxWidth: Int): List<LineSlice> {
        if (text.isEmpty()) {
            // Empty text still gives one line, so row 0 and lines[0] are always valid.
            return listOf(LineSlice(0, 0, ""))
        }
        val width = maxWidth.coerceAtLeast(20)
        val lines = mutableListOf<LineSlice>()
        var lineStart = 0
        var current = StringBuilder()

        text.forEachIndexed { index, ch ->
            if (ch == '\n') {
                // The newline ends the slice at its own index and belongs to neither line.
                lines.add(LineSlice(lineStart, index, current.toString()))
                current = StringBuilder()
                lineStart = index + 1
                return@forEachIndexed
            }
            val candidate = current.toString() + ch
            // The non-empty check lets a character wider than the line sit alone instead of
            // looping; the new line starts at that character, so its start equals the previous
            // end.
            if (current.isNotEmpty() && tr.method_1727(candidate) > width) {
                lines.add(LineSlice(lineStart, index, current.toString()))
                lineStart = index
                current = StringBuilder().append(ch)
            } else {
                current.append(ch)
            }
        }

        if (!text.endsWith('\n')) lines.add(LineSlice(lineStart, text.length, current.toString()))
        // A trailing newline adds an empty line at text.length so the cursor after it has a row of
        // its own.
        if (text.endsWith('\n')) {
            lines.add(LineSlice(text.length, text.length, ""))
        }
        return if (lines.isEmpty()) listOf(LineSlice(0, 0, "")) else lines
    }

    private fun cursorPlacement(tr: class_327, maxWidth: Int): Pair<Int, String> {
        val lines = layoutLines(tr, maxWidth)
        val lineIndex = lines.indexOfFirst { cursorPos in it.start..it.end }.let { if (it >= 0) it else lines.lastIndex }
        val line = lines[lineIndex]
        val local = (cursorPos - line.start).coerceIn(0, line.text.length)
        return lineIndex to line.text.substring(0, local)
    }

    private fun ensureCursorVisible(tr: class_327, maxWidth: Int, visibleRows: Int) {
        val cursorLine = cursorPlacement(tr, maxWidth).first
        if (cursorLine < scrollRow) {
            scrollRow = cursorLine
        } else if (cursorLine >= scrollRow + visibleRows) {
            scrollRow = cursorLine - visibleRows + 1
        }
    }

}

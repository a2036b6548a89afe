/*
 * Shows long text as word-wrapped pages with a page counter and previous/next controls.
 * `ReaderState` owns the wrapped lines, the page size and the current page. `setText` must run
 * before lines appear, because only it wraps the text and sets lines per page. The companion's
 * `render` draws the current page's lines and the controls row from that state. `handleClick` and
 * `handleKey` move the state between pages, and the caller then draws again.
 */
package com.brinotix.lotcscholar.ui.widgets

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * `PaginatedReaderWidget` — word-wrapped, paginated text panel with
 * click and arrow-key navigation.
 *
 * State is the tuple `(lines, currentPage, linesPerPage)`. Wrapping happens
 * in [ReaderState.setText] — caller passes the raw text and the available
 * width; the widget re-buckets.
 */
class PaginatedReaderWidget : ScholarWidget {
    override val widgetType = "PaginatedReader"

    /** Mutable state held by the caller. */
    class ReaderState(private var _rawText: String = "", var currentPage: Int = 0) {
        /**
         * Only `setText` replaces these lines, and after it the list always holds at least one
         * entry.
         */
        var displayLines: List<String> = emptyList()
            private set
        var linesPerPage: Int = 1
            private set

        /**
         * Ceiling division with a floor of 1; for example, 25 lines at 9 per page gives 33 / 9 = 3
         * pages, and an empty list still counts as one page.
         */
        val pageCount: Int
            get() {
                val total = displayLines.size
                return ((total + linesPerPage - 1) / linesPerPage).coerceAtLeast(1)
            }

        /**
         * The order matters: `pageCount` depends on both the new lines and `linesPerPage`, so the
         * page is clamped last. contentH 95 with lineH 10 gives 9 lines per page; lineH must be
         * non-zero or the division throws.
         */
        fun setText(text: String, tr: class_327, contentW: Int, lineH: Int, contentH: Int) {
            _rawText = text
            displayLines = wrapText(tr, text, contentW)
            linesPerPage = (contentH / lineH).coerceAtLeast(1)
            val maxPage = pageCount - 1
            currentPage = currentPage.coerceIn(0, maxPage)
        }

        fun nextPage() {
            if (currentPage < pageCount - 1) currentPage++
        }

        fun prevPage() {
            if (currentPage > 0) currentPage--
        }

        /**
         * Out-of-range pages are clamped; asking for page 99 of 3 lands on page 2.
         */
        fun goToPage(page: Int) {
            currentPage = page.coerceIn(0, pageCount - 1)
        }

        /**
         * Page 2 at 9 lines per page over 25 lines yields indices 18 to 25, which is 7 lines. The
         * start guard returns an empty list when `currentPage` was set past the end without
         * `setText`.
         */
        fun currentLines(): List<String> {
            val start = currentPage * linesPerPage
            val end = (start + linesPerPage).coerceAtMost(displayLines.size)
            if (start >= displayLines.size) return emptyList()
            return displayLines.subList(start, end)
        }

        /**
         * Wraps greedily, word by word, against the width measured by `tr.method_1727`, with the
         * width floored at 20. Each source line is wrapped on its own, and blank lines become
         * empty entries so paragraph gaps survive.
         */
        private fun wrapText(tr: class_327, text: String, maxW: Int): List<String> {
            val w = maxW.coerceAtLeast(20)
            val out = mutableListOf<String>()
            for (paragraph in text.lines()) {
                if (paragraph.isBlank()) {
                    out.add("")
                    continue
                }
                // Trimming before splitting on whitespace runs keeps empty words out of the list.
                val words = paragraph.trim().split(Regex("\\s+"))
                var line = ""
                for (word in words) {
                    val cand = if (line.isEmpty()) word else "$line $word"
                    if (tr.method_1727(cand) <= w) {
                        line = cand
                    } else {
                        if (line.isNotEmpty()) out.add(line)
                        // Every broken piece except the last is emitted at once; the last becomes
                        // the current line so that following words can join it.
                        line = if (tr.method_1727(word) <= w) word
                        else {
                            // Hard-break a long word by character.
                            val parts = breakWord(tr, word, w)
                            parts.dropLast(1).forEach { out.add(it) }
                            parts.lastOrNull() ?: ""
                        }
                    }
                }
                if (line.isNotEmpty()) out.add(line)
            }
            return if (out.isEmpty()) listOf("") else out
        }

        /**
         * Adds characters until the next one would overflow. A piece is closed only when it is
         * non-empty, so a single character wider than maxW still gets its own piece instead of
         * looping.
         */
        private fun breakWord(tr: class_327, word: String, maxW: Int): List<String> {
            val out = mutableListOf<String>()
            val cur = StringBuilder()
            for (ch in word) {
                if (cur.isNotEmpty() && tr.method_1727((cur.toString() + ch)) > maxW) {
                    out.add(cur.toString()); cur.setLength(0)
                }
                cur.append(ch)
            }
            if (cur.isNotEmpty()) out.add(cur.toString())
            return out
        }
    }

    companion object {
        const val LINE_HEIGHT = 10
        const val CONTROLS_HEIGHT = 20

        /**
         * Render the reader into a content area. Caller passes the *full*
         * available bounds; the widget subtracts a controls row at the
         * bottom and lays out lines above it.
         */
        fun render(
            dc: class_332, tr: class_327,
            bounds: WidgetBounds,
            state: ReaderState,
            mx: Int, my: Int,
        ) {
            val x = bounds.x
            // The text area is the bounds minus the 20-pixel controls row; a height of 120 leaves
            // 100, which fits 10 lines.
            val contentH = bounds.h - CONTROLS_HEIGHT
            // Render text lines.
            val textColor = -14013936
            var ly = bounds.y
            for (line in state.currentLines()) {
                // Lines that would cross into the controls row are skipped, so a `linesPerPage`
                // larger than fits here is clipped at draw time.
                if (ly + LINE_HEIGHT > bounds.y + contentH) break
                dc.method_51439(tr, class_2561.method_43470(line), x + 4, ly, textColor, false)
                ly += LINE_HEIGHT
            }
            // Controls row.
            val controlsY = bounds.bottom - CONTROLS_HEIGHT
            dc.method_25294(bounds.x, controlsY, bounds.right, controlsY + 1, -9737419)
            // Pages are stored 0-based and shown 1-based.
            val pageText = "Page ${state.currentPage + 1} / ${state.pageCount}"
            dc.method_27534(
                tr, class_2561.method_43470(pageText), bounds.x + bounds.w / 2,
                controlsY + (CONTROLS_HEIGHT - 8) / 2, -6645136,
            )
            // Prev/Next buttons.
            val btnW = 20
            // The arrow is drawn only when a previous page exists; its hover box is 20 wide and
            // spans the full height of the controls row.
            if (state.currentPage > 0) {
                val px = bounds.x + 4
                val py = controlsY + (CONTROLS_HEIGHT - 8) / 2
                val hov = mx in px until (px + btnW) && my in controlsY until bounds.bottom
                dc.method_27535(
                    tr, class_2561.method_43470("<"), px, py,
                    if (hov) -1521590 else -3618656,
                )
            }
            if (state.currentPage < state.pageCount - 1) {
                val px = bounds.right - btnW
                val py = controlsY + (CONTROLS_HEIGHT - 8) / 2
                val hov = mx in px until (px + btnW) && my in controlsY until bounds.bottom
                dc.method_27535(
                    tr, class_2561.method_43470(">"), px, py,
                    if (hov) -1521590 else -3618656,
                )
            }
        }

        /** Click handler — returns true if consumed. */
        fun handleClick(bounds: WidgetBounds, state: ReaderState, mx: Double, my: Double): Boolean {
            // The whole controls row is clickable whether or not an arrow is drawn. With bounds.x
            // 10 and w 200, clicks left of 110 go back and the rest go forward. Clicks at the ends
            // are still consumed even though the page does not change.
            val controlsY = bounds.bottom - CONTROLS_HEIGHT
            if (my < controlsY || my >= bounds.bottom) return false
            if (mx < bounds.x || mx >= bounds.right) return false
            // Left half of controls = prev, right half = next.
            if (mx < bounds.x + bounds.w / 2) state.prevPage() else state.nextPage()
            return true
        }

        /** Returns true if the key was consumed. */
        fun handleKey(keyCode: Int, state: ReaderState): Boolean = when (keyCode) {
            // Arrow and page keys step one page, Home and End jump to the first and last pages,
            // and any other key is left for the caller.
            org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT,
            org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> { state.nextPage(); true }
            org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT,
            org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> { state.prevPage(); true }
            org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> { state.goToPage(0); true }
            org.lwjgl.glfw.GLFW.GLFW_KEY_END -> { state.goToPage(state.pageCount - 1); true }
            else -> false
        }
    }
}

/*
 * Splits text into book pages limited to 255 characters and 14 rendered lines each, optionally
 * across several bounded volumes. formatVolume normalizes the input and then advances a cursor
 * page by page. At each step, choosePageEnd binary-searches the longest prefix that fitsPage
 * accepts, and chooseBoundary pulls that end back to a paragraph break, line break or word
 * boundary within 64 characters. fitsPage counts lines by splitting on newlines and asking
 * textRenderer how many wrapped lines each segment needs. format runs one volume from index 0, and
 * passing a volume's endIndex as the next startIndex continues the walk.
 */
package com.brinotix.lotcscholar.integration.minecraft

import net.minecraft.class_2561
import net.minecraft.class_327

object MinecraftBookFormatter {
    /**
     * format stops after MAX_PAGES pages and reports whatever is left as truncated.
     */
    const val MAX_PAGES = 100
    const val MAX_CHARS_PER_PAGE = 255
    private const val MAX_LINES_PER_PAGE = 14
    private const val BOOK_TEXT_WIDTH = 114
    /**
     * How far back from the longest fitting end chooseBoundary searches for a nicer break.
     */
    private const val BREAK_LOOKBACK = 64

    data class FormatResult(
        val pages: List<String>,
        val truncated: Boolean,
        val sourceChars: Int,
        val writtenChars: Int,
        // Source-range attribution: the half-open range of SOURCE characters this volume spans.
        val startIndex: Int = 0,
        val endIndex: Int = writtenChars
    ) {
        /**
         * Clamped to zero; for example, sourceChars 30000 and writtenChars 25500 give 4500
         * dropped.
         */
        val droppedChars: Int = (sourceChars - writtenChars).coerceAtLeast(0)
        val volumeChars: Int = (endIndex - startIndex).coerceAtLeast(0)
    }

    /**
     * One bounded volume of source text: at most [maxPages] formatted pages beginning at source
     * index [startIndex]. Nothing outside this range is measured, so arbitrarily long source can be
     * walked into successive volumes.
     */
    data class VolumeResult(
        val pages: List<String>,
        val sourceChars: Int,
        val startIndex: Int,
        val endIndex: Int,
        val hasMore: Boolean
    ) {
        val volumeChars: Int = (endIndex - startIndex).coerceAtLeast(0)
    }

    /**
     * Counts refer to the normalized text. Empty input yields a single empty page rather than no
     * pages.
     */
    fun format(input: String, textRenderer: class_327): FormatResult {
        val volume = formatVolume(input, textRenderer, startIndex = 0, maxPages = MAX_PAGES)
        val written = volume.endIndex
        return FormatResult(
            if (volume.pages.isEmpty()) listOf("") else volume.pages,
            volume.hasMore,
            volume.sourceChars,
            written,
            volume.startIndex,
            volume.endIndex
        )
    }

    /**
     * Produces at most [maxPages] formatted pages starting at [startIndex].
     */
    fun formatVolume(
        input: String,
        textRenderer: class_327,
        startIndex: Int,
        maxPages: Int = MAX_PAGES
    ): VolumeResult {
        // Indices below point into the normalized string, so a CRLF pair in input counts as one
        // character.
        val normalized = normalizeInput(input)
        val start = startIndex.coerceIn(0, normalized.length)
        // An out-of-range startIndex is clamped, and a maxPages below 1 still allows one page.
        val pageCap = maxPages.coerceAtLeast(1)
        if (normalized.isEmpty()) {
            return VolumeResult(emptyList(), 0, 0, 0, false)
        }
        if (start >= normalized.length) {
            return VolumeResult(emptyList(), normalized.length, start, start, false)
        }
        val pages = ArrayList<String>()
        var cursor = start
        while (cursor < normalized.length && pages.size < pageCap) {
            val end = choosePageEnd(normalized, cursor, textRenderer)
            // choosePageEnd returns cursor when no non-empty prefix fits; forcing one character
            // guarantees progress so the loop terminates.
            val safeEnd = if (end <= cursor) (cursor + 1).coerceAtMost(normalized.length) else end
            pages.add(normalized.substring(cursor, safeEnd))
            cursor = safeEnd
        }
        return VolumeResult(pages, normalized.length, start, cursor, cursor < normalized.length)
    }

    private fun choosePageEnd(text: String, start: Int, textRenderer: class_327): Int {
        val hardLimit = minOf(text.length, start + MAX_CHARS_PER_PAGE)
        if (hardLimit <= start) {
            return start
        }

        // Binary search over end positions for the longest prefix fitsPage accepts, relying on
        // longer prefixes never fitting when shorter ones fail. For example, with 300 chars from
        // start 0, hi begins at 255 and the first mid is 128.
        var lo = start + 1
        var hi = hardLimit
        var best = start
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (fitsPage(text.substring(start, mid), textRenderer)) {
                best = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }

        if (best <= start) {
            return start
        }

        return chooseBoundary(text, start, best, textRenderer)
    }

    // Prefers a paragraph break, then a line break, then a word boundary that still fits.
    private fun chooseBoundary(text: String, start: Int, best: Int, textRenderer: class_327): Int {
        // The prefix already reaches the end of text, so the final page takes the remainder
        // without looking for a break.
        if (best >= text.length) {
            return best
        }

        // A floor of at least start+1 keeps i-1 inside the page, so no empty page is returned. For
        // example, with best 200 and start 0, i runs from 200 down to 136.
        val boundaryFloor = (best - BREAK_LOOKBACK).coerceAtLeast(start + 1)
        for (i in best downTo boundaryFloor) {
            // Ending right after two consecutive newlines keeps a blank-line paragraph separator
            // on this page.
            if (i - 2 >= start && text[i - 1] == '\n' && text[i - 2] == '\n') {
                return i
            }
        }

        for (i in best downTo boundaryFloor) {
            if (text[i - 1] == '\n') {
                return i
            }
        }

        for (i in best downTo boundaryFloor) {
            // Word-boundary candidates are re-measured before being accepted, whereas the newline
            // ends above are returned unmeasured.
            if (isWordBoundary(text[i - 1])) {
                val candidate = text.substring(start, i)
                if (fitsPage(candidate, textRenderer)) {
                    return i
                }
            }
        }

        // With no break inside the lookback window, the page splits mid-word at the longest
        // fitting length.
        return best
    }

    private fun isWordBoundary(ch: Char): Boolean {
        return ch.isWhitespace() || ch == ',' || ch == '.' || ch == ';' || ch == ':' || ch == ')' || ch == '!' || ch == '?'
    }

    private fun fitsPage(pageText: String, textRenderer: class_327): Boolean {
        // The length check runs first, so textRenderer is only consulted for text within the
        // character cap.
        if (pageText.length > MAX_CHARS_PER_PAGE) {
            return false
        }
        if (pageText.isEmpty()) {
            return true
        }
        return countRenderedLines(pageText, textRenderer) <= MAX_LINES_PER_PAGE
    }

    private fun countRenderedLines(text: String, textRenderer: class_327): Int {
        if (text.isEmpty()) {
            return 1
        }

        // Each newline-delimited segment counts as at least one line, so a trailing newline adds
        // an empty final line.
        var lines = 0
        var segmentStart = 0
        for (i in text.indices) {
            if (text[i] == '\n') {
                lines += wrappedLineCount(text.substring(segmentStart, i), textRenderer)
                // Returns as soon as the count passes the cap, because callers only compare it
                // against MAX_LINES_PER_PAGE.
                if (lines > MAX_LINES_PER_PAGE) {
                    return lines
                }
                segmentStart = i + 1
            }
        }
        lines += wrappedLineCount(text.substring(segmentStart), textRenderer)
        return lines
    }

    private fun wrappedLineCount(segment: String, textRenderer: class_327): Int {
        if (segment.isEmpty()) {
            return 1
        }
        // Counts the entries method_1728 returns for the segment at BOOK_TEXT_WIDTH, treating zero
        // as one line.
        return textRenderer.method_1728(class_2561.method_43470(segment), BOOK_TEXT_WIDTH).size.coerceAtLeast(1)
    }

    private fun normalizeInput(raw: String): String {
        // CRLF is collapsed before lone CR is replaced, so a CRLF ending becomes one newline
        // rather than two. NUL and tab become spaces.
        return raw.replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace('\u0000', ' ')
            .replace('\t', ' ')
    }
}

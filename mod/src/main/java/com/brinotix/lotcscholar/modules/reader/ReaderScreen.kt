/*
 * Shows one ReadableEntry as a paged book: its text is wrapped into display lines sized to the
 * reading pane and split into pages of linesPerPage lines, and the current page is drawn with
 * lines matching the search text highlighted. Layout fields are set in method_25426 before
 * loadEntry runs, because wrapping depends on readW and paging depends on readH. The page reached
 * is stored through ctx.readerHistory when an entry loads and on each prev/next or pill change.
 * Clicks are tested against coordinates that repeat those used by the render methods, so moving a
 * drawn element means moving its click region too. A left panel lists bookmarks and history or
 * runs an in-book search, and a strip under the text offers other books by the same author.
 */
package com.brinotix.lotcscholar.modules.reader

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.services.ReadableEntry
import com.brinotix.lotcscholar.services.StaticBooks
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.components.drawNoticeBanner
import com.brinotix.lotcscholar.ui.components.stripFormatting
import com.brinotix.lotcscholar.ui.components.truncateToWidth
import com.brinotix.lotcscholar.ui.components.wrapPlain
import com.brinotix.lotcscholar.ui.widgets.TabButton

import kotlin.math.ceil

import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_437

// ─────────────────────────────────────────────────────────────────────────────
// ReaderScreen
//
// Layout:
//   LEFT     — Bookmarks / History / Search-in-book panel
//   CENTER   — Book title header + paged text reader (with highlight)
//   BELOW    — "Same author" list under the reading area
//   BOTTOM   — Action strip: prev/next page, Quote page, Scribe
// ─────────────────────────────────────────────────────────────────────────────
class ReaderScreen(
    private val parent: class_437?,
    private val ctx: ClientContext,
    initialEntry: ReadableEntry? = null,
) : LegacyScreen(class_2561.method_43470("Reader")) {

    // ── State ─────────────────────────────────────────────────────────────────
    private var entry: ReadableEntry? = initialEntry
    /**
     * Wrapped lines of the current entry, in reading order. A blank paragraph stays as an empty
     * string so spacing between paragraphs survives. The list is rebuilt by buildDisplayLines and
     * left empty when there is no entry.
     */
    private val displayLines  = mutableListOf<String>()
    /**
     * Zero-based page index. prevPage, nextPage and loadEntry keep it within 0..pageCount-1, while
     * search and pill clicks assign it directly from a line index or the pill window.
     */
    private var currentPage   = 0

    private enum class LeftTab { BOOKMARKS, HISTORY, SEARCH }
    private var leftTab       = LeftTab.HISTORY
    /**
     * Index of the first visible row in the bookmark or history list. It resets to 0 on each tab
     * switch and is clamped in method_25401.
     */
    private var leftScroll    = 0
    /**
     * Created in method_25426. Render, key and search code read it, so they rely on that method
     * having run first.
     */
    private lateinit var searchField: class_342

    private val searchMatches = mutableListOf<Int>()   // line indices
    /**
     * A position within searchMatches, not a line number. doSearch resets it to 0, and prevMatch
     * and nextMatch wrap it around at both ends.
     */
    private var matchIdx      = 0

    // Related books
    private val relatedAuthor = mutableListOf<ReadableEntry>()
    /**
     * Set only through status() and drawn by the banner every frame, so a message stays until the
     * next one replaces it.
     */
    private var statusMsg     = ""
    private var statusError   = false

    // ── Layout ────────────────────────────────────────────────────────────────
    private val topBarH    = 28
    /**
     * The three left tabs split this width, each leftW / 3 = 40 px wide.
     */
    private val leftW      = 120
    private val lineH      = 10
    /**
     * Floored division with a minimum of 1, so page arithmetic never divides by zero. For example,
     * readH 73 / lineH 10 gives 7 lines.
     */
    private val linesPerPage get() = maxOf(1, readH / lineH)

    // Computed in layout
    private var readLeft   = 0
    private var readW      = 0
    private var readTop    = 0
    private var readH      = 0   // height of the text reading area
    private var relAreaTop = 0

    /**
     * Rounds up and never drops below 1, so pageCount - 1 stays a valid upper bound even for an
     * empty book. For example, 15 lines at 7 per page gives ceil(2.14) = 3 pages.
     */
    private val pageCount get() = maxOf(1, ceil(displayLines.size.toDouble() / linesPerPage).toInt())

    /**
     * Recomputes every layout field from field_22789 and field_22790, then builds the search field
     * and action rects, and only after that loads the entry, because loadEntry wraps text using
     * readW. Each run reloads the entry, so history records the visit again.
     */
    override fun method_25426() {
        method_37067()
        // 6 px outer margin plus the left panel plus a 4 px gap gives 6 + 120 + 4 = 130.
        readLeft    = 6 + leftW + 4
        readW       = field_22789 - readLeft - 6
        val bookInfoH  = 30   // title block inside center pane
        val pageNavH   = 28
        val actionBarH = 18
        val relAreaH   = 45
        // Stacks upward from the bottom edge: a 6 px margin, the action bar, a 4 px gap, then the
        // 45 px related-books area.
        relAreaTop  = field_22790 - 6 - actionBarH - 4 - relAreaH
        readTop     = topBarH + bookInfoH + pageNavH + 4
        // Worked example for a 240px-high screen: relAreaTop = 240-6-18-4-45 = 167, readTop =
        // 28+30+28+4 = 90, readH = 167-90-4 = 73, which gives 7 lines per page. The floor of 20
        // still leaves at least 2 lines.
        readH       = (relAreaTop - readTop - 4).coerceAtLeast(20)

        // Search field at the bottom of the left panel
        searchField = class_342(field_22793, 10, field_22790 - 28, leftW - 8, 14, class_2561.method_43470("Search"))
            .apply { method_1880(60); method_47404(class_2561.method_43470("Search in book...")) }
        method_37063(searchField)

        // Built after readLeft is set, because each bottom button is positioned relative to it.
        actionButtons = buildActionButtons(actionBarH)

        entry?.let { loadEntry(it) }
    }

    /**
     * Restores the saved page first and records the visit with that page before the lines exist.
     * The clamp comes last because pageCount depends on the rebuilt displayLines, and a saved page
     * can exceed the new count when the width has changed.
     */
    private fun loadEntry(e: ReadableEntry) {
        entry       = e
        currentPage = ctx.readerHistory.lastPageFor(e.id)
        ctx.readerHistory.record(e, currentPage)
        buildDisplayLines()
        buildRelated(e)
        currentPage = currentPage.coerceIn(0, pageCount - 1)
    }

    /**
     * Strips formatting, splits on newlines and wraps each paragraph to readW - 16. That width
     * matches the 8 px inset the text is drawn at, leaving 8 px on the right.
     */
    private fun buildDisplayLines() {
        displayLines.clear()
        val e = entry ?: return
        val w = readW - 16
        e.content.stripFormatting().split("\n").forEach { para ->
            if (para.isBlank()) { displayLines += ""; return@forEach }
            displayLines.addAll(field_22793.wrapPlain(para, w))
        }
    }

    /**
     * Scans every book in every world. The author match ignores case, but the title exclusion is
     * an exact comparison. Duplicates by id are dropped, keeping the first one, and the list is
     * capped at 6, of which only 3 are drawn and clickable.
     */
    private fun buildRelated(e: ReadableEntry) {
        relatedAuthor.clear()
        StaticBooks.WORLDS.forEach { world ->
            StaticBooks.booksForWorld(world).forEach { b ->
                if (b.author.equals(e.author, true) && b.title != e.title)
                    relatedAuthor += ReadableEntry.from(b, world)
            }
        }
        // distinctBy keeps the first occurrence per id, so the order of the world scan decides
        // which entry survives.
        val distinctRelated = relatedAuthor.distinctBy { it.id }.take(6)
        relatedAuthor.clear()
        relatedAuthor.addAll(distinctRelated)
    }

    // ── Page navigation ───────────────────────────────────────────────────────
    private fun prevPage() { if (currentPage > 0) { currentPage--; savePageProgress() } }
    /**
     * Progress is saved only when the page actually moves, so a click at either end writes
     * nothing.
     */
    private fun nextPage() { if (currentPage < pageCount - 1) { currentPage++; savePageProgress() } }
    /**
     * Does nothing without an entry. Otherwise it stores the current page against the entry id.
     */
    private fun savePageProgress() {
        entry?.let { ctx.readerHistory.updatePage(it.id, currentPage) }
    }

    // ── Search ────────────────────────────────────────────────────────────────
    private fun doSearch() {
        // The query and each line are lowercased, so matching is a case-insensitive substring test
        // applied to one wrapped line at a time.
        val q = searchField.method_1882().trim().lowercase()
        searchMatches.clear(); matchIdx = 0
        // A blank query clears earlier matches and leaves the status message unchanged.
        if (q.isBlank()) return
        displayLines.forEachIndexed { i, line ->
            if (line.lowercase().contains(q)) searchMatches += i
        }
        if (searchMatches.isNotEmpty()) {
            currentPage = searchMatches[0] / linesPerPage
            status("${searchMatches.size} match${if (searchMatches.size == 1) "" else "es"}.", false)
        } else {
            status("No matches found.", true)
        }
    }

    private fun prevMatch() {
        if (searchMatches.isEmpty()) return
        // Adding the size before the modulo keeps the result non-negative. For example, from index
        // 0 with 5 matches, (0 - 1 + 5) % 5 = 4, the last match.
        matchIdx = (matchIdx - 1 + searchMatches.size) % searchMatches.size
        currentPage = searchMatches[matchIdx] / linesPerPage
    }

    private fun nextMatch() {
        if (searchMatches.isEmpty()) return
        matchIdx = (matchIdx + 1) % searchMatches.size
        currentPage = searchMatches[matchIdx] / linesPerPage
    }

    // ── Actions ───────────────────────────────────────────────────────────────
    private fun quotePage() {
        val e = entry ?: return
        val startLine = currentPage * linesPerPage
        val pageText  = displayLines.drop(startLine).take(linesPerPage).joinToString(" ").trim()
        // The page text is cut to 200 characters before the quote marks, title and author are
        // added, so the citation can exceed 200 characters.
        val citation  = "\"${pageText.take(200)}\" - ${e.title} (${e.author})"
        ctx.clipboard.copy(citation)
        status("Quote copied to clipboard.", false)
    }

    private fun openInScribe() {
        if (entry == null) return
        // Looks the module up by the id "scribe" and needs it to implement HasScreen. It then
        // passes this screen as the parent and does not pass the current entry.
        val scribeModule = ModuleManager.byId("scribe") as? HasScreen
        if (scribeModule == null) {
            status("Scribe module is not installed.", true)
            return
        }
        scribeModule.openScreen(this)
    }

    private fun status(msg: String, err: Boolean) { statusMsg = msg; statusError = err }

    private enum class ActionButton {
        PREV,
        NEXT,
        QUOTE,
        SCRIBE,
        CLOSE,
    }

    /**
     * Screen-space button rectangle with a half-open hit test: x and y are inclusive, while x + w
     * and y + h are exclusive.
     */
    private data class ActionButtonRect(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
        val label: String,
        val action: ActionButton,
    ) {
        fun contains(mx: Double, my: Double): Boolean =
            mx >= x && mx < x + w && my >= y && my < y + h
    }

    private var actionButtons: List<ActionButtonRect> = emptyList()

    private fun buildActionButtons(actionBarH: Int): List<ActionButtonRect> {
        // All bottom buttons share this row. Left to right they span 0–18, 22–40, 44–110 and
        // 114–168 px from readLeft, with 4 px gaps. Close is a fixed 18×18 box at the top right.
        val abY = field_22790 - 6 - actionBarH
        return listOf(
            ActionButtonRect(readLeft,      abY, 18, actionBarH, "<", ActionButton.PREV),
            ActionButtonRect(readLeft + 22, abY, 18, actionBarH, ">", ActionButton.NEXT),
            ActionButtonRect(readLeft + 44, abY, 66, actionBarH, "Quote Page", ActionButton.QUOTE),
            ActionButtonRect(readLeft + 114, abY, 54, actionBarH, "Scribe", ActionButton.SCRIBE),
            ActionButtonRect(field_22789 - 22, 4, 18, 18, "X", ActionButton.CLOSE),
        )
    }

    /**
     * Every branch returns true, so a click on any action rect is consumed and never reaches later
     * hit tests.
     */
    private fun handleActionButton(action: ActionButton): Boolean = when (action) {
        ActionButton.PREV -> { prevPage(); true }
        ActionButton.NEXT -> { nextPage(); true }
        ActionButton.QUOTE -> { quotePage(); true }
        ActionButton.SCRIBE -> { openInScribe(); true }
        ActionButton.CLOSE -> { method_25419(); true }
    }

    /**
     * Buttons are never drawn as selected. Hover uses the same contains test as clicks, with the
     * int mouse position widened to Double.
     */
    private fun renderActionButtons(dc: class_332, mx: Int, my: Int) {
        actionButtons.forEach { button ->
            TabButton.render(
                dc,
                field_22793,
                button.x,
                button.y,
                button.w,
                button.h,
                button.label,
                false,
                button.contains(mx.toDouble(), my.toDouble()),
            )
        }
    }

    // ── Input ─────────────────────────────────────────────────────────────────
    override fun keyPressed(kc: Int, sc: Int, mods: Int): Boolean {
        if (kc == 256) { method_25419(); return true }
        // Arrow keys turn pages only while the search field is not focused, so keys meant for the
        // field are not taken over.
        if (kc == 263 && method_25399() != searchField) { prevPage(); return true }  // left arrow
        if (kc == 262 && method_25399() != searchField) { nextPage(); return true }  // right arrow
        if (kc == 257 || kc == 335) {               // Enter
            // Enter runs a search only from the search field. Otherwise it falls through to super.
            if (method_25399() == searchField) { doSearch(); return true }
        }
        return super.keyPressed(kc, sc, mods)
    }

    override fun mouseClicked(mx: Double, my: Double, btn: Int): Boolean {
        // Regions are tested in a fixed order, and the first hit returns true: action buttons,
        // tabs, list rows, related books, star, page pills, then search match buttons.
        val tabW = leftW / 3

        actionButtons
            .firstOrNull { it.contains(mx, my) }
            ?.let { return handleActionButton(it.action) }

        // Left panel tabs
        if (my >= topBarH && my < topBarH + 14) {
            // The tabs span x 6–46, 46–86 and 86–126. The last tab extends to 6 + leftW so any
            // remainder of leftW / 3 still belongs to it.
            if (mx >= 6.0 && mx < 6 + tabW) { leftTab = LeftTab.BOOKMARKS; leftScroll = 0; return true }
            if (mx >= 6 + tabW && mx < 6 + tabW * 2) { leftTab = LeftTab.HISTORY; leftScroll = 0; return true }
            if (mx >= 6 + tabW * 2 && mx < 6 + leftW) { leftTab = LeftTab.SEARCH; leftScroll = 0; return true }
        }

        // Left panel list items
        if (mx >= 6.0 && mx < 6 + leftW && my >= topBarH + 16 && my < field_22790 - 36) {
            // Same row height and first-row offset as renderLeftPanel, so a click maps to the row
            // drawn there.
            val rowH = 22
            val list: List<ReadableEntry> = when (leftTab) {
                // Each bookmark is matched to the history entry with the same id. Without one, it
                // becomes an entry with empty content, which triggers the fetch below.
                LeftTab.BOOKMARKS -> ctx.readerHistory.bookmarks.map { b ->
                    ctx.readerHistory.historyAsEntries()
                        .find { it.id == b.id } ?: ReadableEntry(b.id, b.title, b.author, b.world, "", b.source)
                }
                LeftTab.HISTORY   -> ctx.readerHistory.historyAsEntries()
                LeftTab.SEARCH    -> emptyList()
            }
            // Matches the row count in renderLeftPanel. For example, a 240 px screen gives (240 -
            // 36 - 44) / 22 = 7 rows.
            val vis = ((field_22790 - 36 - (topBarH + 16)) / rowH).coerceAtLeast(0)
            for (i in 0 until vis) {
                val idx = i + leftScroll
                if (idx >= list.size) break
                val iy = (topBarH + 16) + i * rowH
                if (my >= iy && my < iy + rowH) {
                    val e = list[idx]
                    // An entry with content loads at once. Otherwise an archive fetch by title
                    // starts, and its success callback loads the first book through
                    // field_22787.execute. The failure callback ignores the error, and no books
                    // means nothing loads.
                    if (e.content.isNotBlank()) loadEntry(e)
                    else {
                        // Try to fetch live content
                        ctx.archive.fetchBooks(e.title, "", 1, 0, { books, _ ->
                            books.firstOrNull()?.let { b ->
                                field_22787?.execute { loadEntry(ReadableEntry.from(b)) }
                            }
                        }, { _ -> })
                    }
                    // The click is consumed even while the fetch is still pending.
                    return true
                }
            }
        }

        // Related books below the reading area
        val relY = relAreaTop + 4
        // Rows sit 12 px below relY, under the heading. For example, relAreaTop 167 gives relY 171
        // and rows starting at 183, 194 and 205, matching renderReadingPane.
        val relRowH = 11
        relatedAuthor.take(3).forEachIndexed { i, e ->
            val ry = relY + 12 + i * relRowH
            if (my >= ry && my < ry + relRowH && mx >= readLeft + 4 && mx < readLeft + readW - 4) {
                loadEntry(e); return true
            }
        }

        // Bookmark star toggle (top-right of reading area)
        val starX = readLeft + readW - 18; val starY = topBarH + 4
        // The star hit box is 14×14 at the top right of the reading area. After toggling, the
        // status text reflects the new state by querying isBookmarked again.
        if (mx >= starX && mx < starX + 14 && my >= starY && my < starY + 14) {
            entry?.let { ctx.readerHistory.toggleBookmark(it) }
            status(if (entry?.let { ctx.readerHistory.isBookmarked(it.id) } == true) "Bookmarked." else "Bookmark removed.", false)
            return true
        }

        // Page jump — pill buttons in nav row
        entry?.let {
            val navY  = topBarH + 30
            val pillY = navY + 11
            // At most 7 pills are shown. start centres the window on currentPage and clamps it to
            // the end. For example, 10 pages on page 8 gives max(0, 5) = 5, capped at 10 - 7 = 3,
            // so pages 3–9 appear.
            val total = minOf(pageCount, 7)
            val start = maxOf(0, currentPage - 3).coerceAtMost(maxOf(0, pageCount - total))
            val pillW = 14; val pillGap = 2; val pillsW = total * (pillW + pillGap)
            // readLeft + readW / 2 equals cx in renderReadingPane. pillsW includes one trailing
            // gap, so 7 pills span 112 px starting at cx - 56.
            val pillsX = readLeft + readW / 2 - pillsW / 2
            if (my >= pillY && my < pillY + 14) {
                // The prev and next boxes are 14 px wide at readLeft + 8 and readLeft + readW -
                // 16, matching pX and nX in the render code.
                if (mx >= readLeft + 8 && mx < readLeft + 22) { prevPage(); return true }
                if (mx >= readLeft + readW - 16 && mx < readLeft + readW - 2) { nextPage(); return true }
                for (pi in 0 until total) {
                    val px = pillsX + pi * (pillW + pillGap)
                    if (mx >= px && mx < px + pillW) {
                        currentPage = start + pi; savePageProgress(); return true
                    }
                }
            }
            // Search match navigation
            if (leftTab == LeftTab.SEARCH && searchMatches.isNotEmpty()) {
                // Equals topBarH + 68 = 96, the same sum renderSearchPanel reaches: 18 to the
                // label, then +18, +20, and +12 after the count line. This test sits inside
                // entry?.let, so match buttons respond only while an entry is loaded.
                val sy = topBarH + 18 + 18 + 20 + 12  // search panel button row
                if (mx >= 10.0 && mx < 34.0 && my >= sy && my < sy + 12) { prevMatch(); return true }
                if (mx >= 38.0 && mx < 62.0 && my >= sy && my < sy + 12) { nextMatch(); return true }
            }
        }

        // No region matched, so the base class gets the click, for example for the search field.
        return super.mouseClicked(mx, my, btn)
    }

    /**
     * Over the left panel, the wheel scrolls the list, where a positive vA moves toward the top.
     * Anywhere from readLeft rightward, it turns pages, and a zero vA counts as next.
     */
    override fun method_25401(mx: Double, my: Double, hA: Double, vA: Double): Boolean {
        if (mx >= 6.0 && mx < 6 + leftW) {
            val listSize = when (leftTab) {
                LeftTab.BOOKMARKS -> ctx.readerHistory.bookmarks.size
                LeftTab.HISTORY   -> ctx.readerHistory.history.size
                LeftTab.SEARCH    -> 0
            }
            // The upper clamp is listSize - 4. For example, 10 history items allow leftScroll 0–6,
            // and a list of 4 or fewer cannot scroll.
            leftScroll = (leftScroll - vA.toInt()).coerceIn(0, maxOf(0, listSize - 4))
            return true
        }
        if (mx >= readLeft) {
            if (vA > 0) prevPage() else nextPage()
            return true
        }
        return super.method_25401(mx, my, hA, vA)
    }

    // ── Render ────────────────────────────────────────────────────────────────
    override fun method_25420(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {}

    /**
     * Draws the top bar, left panel, centre pane, action buttons and banner, then super. The fade
     * wash goes last so it covers everything, and it is skipped when reducedMotion is set.
     */
    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        dc.method_25294(0, 0, field_22789, topBarH, -13750760)
        // A 1 px line along the bottom row of the top bar.
        dc.method_25294(0, topBarH - 1, field_22789, topBarH, -4671366)
        dc.method_27534(field_22793, class_2561.method_43470("The Farglade - Reader"), field_22789 / 2, 8, -1521590)
        dc.method_27534(field_22793, class_2561.method_43470("- * -"), field_22789 / 2, 18, -6645136)

        // Left panel
        dc.method_25294(6, topBarH, 6 + leftW, field_22790 - 6, -13750760)
        dc.method_73198(6, topBarH, leftW, field_22790 - topBarH - 6, -4671366)
        renderLeftPanel(dc, mx, my)

        // Center
        dc.method_25294(readLeft, topBarH, readLeft + readW, field_22790 - 6, -254487392)
        dc.method_73198(readLeft, topBarH, readW, field_22790 - topBarH - 6, -4671366)
        renderReadingPane(dc, mx, my)

        renderActionButtons(dc, mx, my)
        // The banner sits 26 px above the bottom edge, just over the action strip.
        dc.drawNoticeBanner(field_22793, statusMsg, statusError, field_22789, field_22790 - 26)
        super.method_25394(dc, mx, my, delta)
        if (!ctx.config.current.ui.reducedMotion) drawOpenFadeWash(dc)
    }

    private fun renderLeftPanel(dc: class_332, mx: Int, my: Int) {
        // Tab row
        val tabW = leftW / 3
        // Labels and tab order must stay aligned with the three x ranges tested in mouseClicked.
        listOf("BMK" to LeftTab.BOOKMARKS, "HIS" to LeftTab.HISTORY, "SRC" to LeftTab.SEARCH).forEachIndexed { i, (label, tab) ->
            val tx = 6 + i * tabW; val sel = tab == leftTab
            val hov = mx >= tx && mx < tx + tabW && my >= topBarH && my < topBarH + 14
            dc.method_25294(tx, topBarH, tx + tabW - 1, topBarH + 14,
                when { sel -> 1622718586; hov -> 817412218; else -> -13750760 })
            // The selected tab gets a 2 px underline on its bottom rows, 12–14.
            if (sel) dc.method_25294(tx, topBarH + 12, tx + tabW - 1, topBarH + 14, -4671366)
            dc.method_27534(field_22793, class_2561.method_43470(label), tx + tabW / 2, topBarH + 3,
                if (sel) -1521590 else -3618656)
        }

        // The search tab draws its own panel, and the bookmark and history list is skipped.
        if (leftTab == LeftTab.SEARCH) {
            renderSearchPanel(dc, mx, my); return
        }

        // Bookmark / history list
        val list: List<Triple<String, String, String>> = when (leftTab) {
            LeftTab.BOOKMARKS -> ctx.readerHistory.bookmarks.map { Triple(it.title, it.author, it.world) }
            LeftTab.HISTORY   -> ctx.readerHistory.history.map { Triple(it.title, it.author, it.world) }
            LeftTab.SEARCH    -> emptyList()
        }

        // An empty list shows a message and draws no rows.
        if (list.isEmpty()) {
            dc.method_27535(field_22793,
                class_2561.method_43470(if (leftTab == LeftTab.BOOKMARKS) "No bookmarks." else "No history yet."),
                10, topBarH + 20, -10855888); return
        }

        // The first row starts at topBarH + 16 = 44, the same origin mouseClicked uses.
        val rowH = 22; var ly = topBarH + 16
        val vis  = ((field_22790 - 36 - ly) / rowH).coerceAtLeast(0)
        for (i in 0 until vis) {
            val idx = i + leftScroll; if (idx >= list.size) break
            val (t, a, w) = list[idx]
            // Selection compares title and author, not id, so two books with the same title and
            // author both highlight.
            val sel = entry?.title == t && entry?.author == a
            val hov = mx >= 6 && mx < 6 + leftW && my >= ly && my < ly + rowH
            if (sel || hov) dc.method_25294(7, ly, 6 + leftW - 1, ly + rowH,
                if (sel) 1622718586 else 817412218)
            if (sel) dc.method_25294(6, ly, 9, ly + rowH, -4671366)
            // Title and author are each truncated to leftW - 12 so text stays inside the panel
            // from x = 10.
            dc.method_27535(field_22793, class_2561.method_43470(field_22793.truncateToWidth(t, leftW - 12)), 10, ly + 4,
                if (sel) -1521590 else -3618656)
            dc.method_27535(field_22793, class_2561.method_43470(field_22793.truncateToWidth(a, leftW - 12)), 10, ly + 13, -10855888)
            ly += rowH
        }
    }

    /**
     * Advances sy in fixed steps. The button row it reaches must equal the sy constant in
     * mouseClicked, or clicks will miss the drawn buttons. With no matches it stops after the
     * label.
     */
    private fun renderSearchPanel(dc: class_332, mx: Int, my: Int) {
        var sy = topBarH + 18
        dc.method_27535(field_22793, class_2561.method_43470("Search in book:"), 10, sy, -3618656); sy += 18
        sy += 20

        if (searchMatches.isEmpty()) return
        dc.method_27535(field_22793,
            class_2561.method_43470("${searchMatches.size} match${if (searchMatches.size == 1) "" else "es"}"), 10, sy, -1521590)
        sy += 12
        val pHov = mx >= 10 && mx < 34 && my >= sy && my < sy + 12
        val nHov = mx >= 38 && mx < 62 && my >= sy && my < sy + 12
        dc.method_25294(10, sy, 34, sy + 12, if (pHov) -9737419 else -12763874)
        dc.method_27534(field_22793, class_2561.method_43470("<"), 22, sy + 2, -3618656)
        dc.method_25294(38, sy, 62, sy + 12, if (nHov) -9737419 else -12763874)
        dc.method_27534(field_22793, class_2561.method_43470(">"), 50, sy + 2, -3618656)
        // Shows the one-based position, so matchIdx 0 of 5 reads 1/5.
        dc.method_27535(field_22793, class_2561.method_43470("${matchIdx + 1}/${searchMatches.size}"), 66, sy + 2, -10855888)
    }

    private fun renderReadingPane(dc: class_332, mx: Int, my: Int) {
        val e = entry; val cx = readLeft + readW / 2
        // With no entry, only a centred placeholder is drawn, and the page row, text and related
        // list are skipped.
        if (e == null) {
            dc.method_27534(field_22793, class_2561.method_43470("Select an entry to read"), cx, topBarH + readH / 2, -10855888); return
        }

        // Title
        val titleY = topBarH + 6
        dc.method_27534(field_22793, class_2561.method_43470(e.title.stripFormatting()), cx, titleY, -1521590)
        dc.method_27534(field_22793,
            class_2561.method_43470("by ${e.author.stripFormatting()}" + if (e.world.isNotBlank()) " | ${e.world}" else ""),
            cx, titleY + 11, -10855888)
        // A 1 px divider under the title block, inset 12 px on each side.
        dc.method_25294(readLeft + 12, titleY + 22, readLeft + readW - 12, titleY + 23, -9737419)

        // Bookmark star
        val isBm = ctx.readerHistory.isBookmarked(e.id)
        // Same coordinates as the star hit test in mouseClicked.
        val starX = readLeft + readW - 18; val starY = topBarH + 4
        val starHov = mx >= starX && mx < starX + 14 && my >= starY && my < starY + 14
        dc.method_27534(field_22793, class_2561.method_43470(if (isBm) "B" else "-"), starX + 7, starY + 2,
            if (isBm) -1521590 else if (starHov) -3618656 else -6645136)

        // Page nav row with clickable pill indicators
        val navY = topBarH + 30
        val pillY = navY + 11
        dc.method_27534(field_22793, class_2561.method_43470("Page ${currentPage + 1} of $pageCount"), cx, navY + 1, -6645136)
        // Prev/next labels
        val pX = readLeft + 8; val nX = readLeft + readW - 16
        val pHov = mx >= pX && mx < pX + 14 && my >= pillY && my < pillY + 14
        val nHov = mx >= nX && mx < nX + 14 && my >= pillY && my < pillY + 14
        // Hover tint appears only when that direction can move. At either end the arrow label is
        // also dimmed.
        dc.method_25294(pX, pillY, pX + 14, pillY + 14, if (currentPage > 0 && pHov) -9737419 else -13750760)
        dc.method_25294(nX, pillY, nX + 14, pillY + 14, if (currentPage < pageCount - 1 && nHov) -9737419 else -13750760)
        dc.method_27534(field_22793, class_2561.method_43470("<"), pX + 7, pillY + 3, if (currentPage > 0) -3618656 else -10855888)
        dc.method_27534(field_22793, class_2561.method_43470(">"), nX + 7, pillY + 3, if (currentPage < pageCount - 1) -3618656 else -10855888)
        // Pill numbers in center
        val total = minOf(pageCount, 7)
        val start = maxOf(0, currentPage - 3).coerceAtMost(maxOf(0, pageCount - total))
        val pillW = 14; val pillGap = 2; val pillsW = total * (pillW + pillGap)
        val pillsX = cx - pillsW / 2
        for (pi in 0 until total) {
            val page = start + pi; val px = pillsX + pi * (pillW + pillGap)
            val sel = page == currentPage; val phov = mx >= px && mx < px + pillW && my >= pillY && my < pillY + 14
            dc.method_25294(px, pillY, px + pillW, pillY + 14,
                when { sel -> 1622718586; phov -> 817412218; else -> -13750760 })
            dc.method_27534(field_22793, class_2561.method_43470("${page + 1}"), px + pillW / 2, pillY + 3,
                if (sel) -1521590 else -3618656)
        }

        // Reading area with scissor
        val searchQuery = searchField.method_1882().trim().lowercase()
        dc.method_44379(readLeft + 4, readTop, readLeft + readW - 4, readTop + readH)
        val firstLine = currentPage * linesPerPage
        for (vi in 0 until linesPerPage) {
            val li = firstLine + vi; if (li >= displayLines.size) break
            val ly = readTop + vi * lineH
            val l = displayLines[li]
            // Highlight search match
            if (searchQuery.isNotBlank() && l.lowercase().contains(searchQuery)) {
                // The highlight reads the field's current text rather than searchMatches, so it
                // follows typed text even before Enter runs doSearch.
                dc.method_25294(readLeft + 4, ly - 1, readLeft + readW - 4, ly + lineH, 1622718586)
            }
            // Drawn at readLeft + 8, the inset that buildDisplayLines subtracted from the wrap
            // width.
            dc.method_51439(field_22793, class_2561.method_43470(l), readLeft + 8, ly, -14013936, false)
        }
        dc.method_44380()

        // Related books
        val relY = relAreaTop + 4
        // The section is drawn only when relY stays above field_22790 - 30.
        if (relY < field_22790 - 30) {
            if (relatedAuthor.isNotEmpty()) {
                dc.method_27535(field_22793, class_2561.method_43470("Same author:"), readLeft + 4, relY + 2, -1521590)
                // Only the first three related books are drawn, matching the three rows
                // mouseClicked tests.
                relatedAuthor.take(3).forEachIndexed { i, re ->
                    val ry = relY + 12 + i * 11
                    val hov = mx >= readLeft + 4 && mx < readLeft + readW - 4 && my >= ry && my < ry + 11
                    if (hov) dc.method_25294(readLeft + 4, ry, readLeft + readW - 4, ry + 10, 817412218)
                    dc.method_27535(field_22793, class_2561.method_43470(field_22793.truncateToWidth(re.title, readW - 16)),
                        readLeft + 6, ry + 1, if (hov) -1521590 else -6645136)
                }
            }
        }
    }

    override fun method_25421() = false
    /**
     * Passes parent, which may be null, to field_22787.method_1507. The close button and
     * keyPressed also route through here.
     */
    override fun method_25419() { field_22787?.method_1507(parent) }
}

/*
 * Provides a draft editor screen with these parts: a left list of saved drafts or importable
 * files, title and author fields, a text area, a toolbar, and an optional bottom panel for
 * symbols, format codes or archive citations. The text area holds one single-line editor widget,
 * placed over whichever line is focused. Text lives in the lines list: commitEdit copies the open
 * widget's text back into it, syncDraft joins it into the current draft's content, and doSave
 * hands the draft to ctx.scribeDrafts. method_25426 recomputes all geometry and recreates the
 * fields, so any tab or panel change calls it after committing the open line edit. The click and
 * scroll handlers repeat the render methods' coordinates, so a layout change must be made in both
 * places.
 */
package com.brinotix.lotcscholar.modules.scribe

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.integration.minecraft.WritableBookHelper
import com.brinotix.lotcscholar.services.ArchiveBook
import com.brinotix.lotcscholar.services.ScribeDraft
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.components.drawNoticeBanner
import com.brinotix.lotcscholar.ui.components.truncateToWidth
import com.brinotix.lotcscholar.ui.widgets.TabButton
import net.minecraft.class_1268
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW

/**
 * ScribeScreen  -  draft editor.
 *
 * Layout
 * ------
 *  Top bar   (28 px)  - title + close button
 *  Left      (138 px) - tabs: DRAFTS | IMPORT
 *  Right          rest  - editor panel
 *
 * Editor panel layout (top -> bottom)
 * -------------------------------------
 *  Title  [___]
 *  Author [___]
 *  Text area (fills remaining height, scrolls)
 *  Toolbar:
 *    [Save] [Split] [To B&Q] [Delete]  | [SYM] [FMT] [CITE]
 *  Bottom panel (swaps between UNICODE / CITATION / FORMAT, 64 px)
 */
class ScribeScreen(
    private val parent: class_437?,
    private val ctx: ClientContext,
) : LegacyScreen(class_2561.method_43470("Scribe")) {

    // -- State -----------------------------------------------------------------

    private enum class LeftTab { DRAFTS, IMPORT }
    /**
     * NONE reserves no height below the toolbar; each other value reserves bottomPanH pixels and
     * chooses which render and click branch runs.
     */
    private enum class BottomPanel { NONE, UNICODE, FORMATTING, CITATION }

    /**
     * Chooses both what renderLeftPanel draws and which list the left-panel click and scroll
     * handlers index into.
     */
    private var leftTab = LeftTab.DRAFTS
    /**
     * Feeds the editor geometry in method_25426, so every change to it is followed by a rebuild,
     * or the toolbar and panel positions go stale.
     */
    private var bottomPanel = BottomPanel.NONE

    // Current draft
    private var currentDraft: ScribeDraft? = null
    /**
     * Each entry is one editor row, joined with "\n" to form the draft content. Every path shown
     * that clears or removes lines leaves at least one entry, which insertAtCursor and
     * insertCitation rely on when they fall back to lastIndex.
     */
    private val lines = mutableListOf("")       // live editor lines
    private var lineScroll = 0
    /**
     * Index into lines of the row under editWidget, or -1 when no row is open; commitEdit resets
     * it to -1 together with editWidget.
     */
    private var focusedLine = -1
    /**
     * Non-null only while a row is being edited. It is created by focusLine and detached by
     * commitEdit or by the Enter and Backspace handlers.
     */
    private var editWidget: class_342? = null      // active single-line editor

    // Left panel list scroll
    private var leftListScroll = 0

    // Unicode panel
    private var unicodeScroll = 0
    private lateinit var titleField: class_342
    private lateinit var authorField: class_342
    /**
     * Its change listener only copies text into unicodeFilter in UNICODE mode; in CITATION mode
     * its text is read when a search runs.
     */
    private lateinit var searchField: class_342    // shared search for Unicode / Citation
    /**
     * Filled by doCitSearch with up to six books. Only the first four are drawn or clickable.
     */
    private val citResults = mutableListOf<ArchiveBook>()
    /**
     * Index among the four visible results, or -1 when none is chosen; it also positions the
     * Insert button row.
     */
    private var citSelected = -1
    /**
     * Set while an archive request is pending. doCitSearch returns early while it is true, so a
     * second Enter or Search click does not start a parallel request.
     */
    private var citLoading = false
    /**
     * Matched against the symbol names by getFilteredUnicode. togglePanel clears it whenever the
     * Unicode panel opens, because the rebuilt search field starts empty.
     */
    private var unicodeFilter = ""
    /**
     * Written during renderUnicodePanel when the mouse is over a cell, then used to show that
     * symbol's name below the grid.
     */
    private var unicodeHovered = -1

    // Stendhal import
    private var stendhalFiles: List<java.io.File> = emptyList()
    private var stendhalSelected = -1

    // Status
    private var statusMsg = ""
    /**
     * Passed to drawNoticeBanner with statusMsg. The pair stays on screen until the next status
     * call replaces it.
     */
    private var statusError = false

    // -- Layout constants ------------------------------------------------------

    private val topBarH = 28
    /**
     * The left panel starts at x=6, so its right edge is at 144, and the editor starts 4 pixels
     * later at edLeft = 148.
     */
    private val leftW = 138
    private val bottomPanH = 64
    private val lineH = 10
    private val colSwatch = 14            // width of a colour swatch cell

    // Editor geometry  -  computed in method_25426()
    private var edLeft = 0; private var edW = 0
    /**
     * With a window 480 wide and 240 high and no bottom panel, method_25426 gives edLeft=148,
     * edW=326, edTop=76 and edBot=208, which leaves room for 13 text rows.
     */
    private var edTop = 0; private var edBot = 0

    /**
     * A hit area plus label for a toolbar button drawn by renderToolbarButtons. mouseClicked tests
     * these before any other region.
     */
    private data class ToolbarButtonRect(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
        val label: String,
        val action: ToolbarAction,
    ) {
        /**
         * Half-open bounds: a button at x=10 with w=20 accepts mx from 10 up to but not including
         * 30, so adjacent buttons never both match.
         */
        fun contains(mx: Double, my: Double): Boolean {
            return mx >= x && mx < x + w && my >= y && my < y + h
        }
    }

    /**
     * Maps a clicked rectangle to its handler in handleToolbarAction. UNICODE, FORMATTING and
     * CITATION also decide which button renderToolbarButtons draws as active.
     */
    private enum class ToolbarAction {
        SAVE,
        SPLIT,
        BOOK,
        DELETE,
        UNICODE,
        FORMATTING,
        CITATION,
        CLOSE,
    }

    /**
     * Replaced as a whole on every method_25426 call, so hit testing always uses the geometry
     * computed for the current window and panel state.
     */
    private var toolbarButtons: List<ToolbarButtonRect> = emptyList()

    /**
     * With a blank filter the full symbol table is returned. Otherwise a symbol stays if its name
     * contains the filter, ignoring case, or if the symbol equals the filter exactly, so typing a
     * symbol itself finds it.
     */
    private fun getFilteredUnicode(): List<Pair<String, String>> =
        if (unicodeFilter.isBlank()) UNICODE_CHARS
        else UNICODE_CHARS.filter { (ch, name) ->
            name.contains(unicodeFilter, ignoreCase = true) || ch == unicodeFilter
        }

    // -- Lifecycle -------------------------------------------------------------

    override fun method_25426() {
        commitEdit()
        method_37067()
        // The widget list is rebuilt here, so an open line editor is committed first and then
        // dropped.
        editWidget = null

        // The editor starts after the 6-pixel margin, the left panel and a 4-pixel gap, and edW
        // leaves a 6-pixel right margin.
        edLeft = 6 + leftW + 4
        edW = field_22789 - edLeft - 6
        val fh = 14; val gapY = 3
        val titleY = topBarH + 6
        val authorY = titleY + fh + gapY
        val toolbarH = 20
        // Only an open bottom panel takes height. Toggling a panel therefore changes edBot, which
        // is why togglePanel rebuilds.
        val panelH = if (bottomPanel != BottomPanel.NONE) bottomPanH else 0
        // Keep the toolbar inside the window and above the bottom panel.
        edBot = field_22790 - 8 - toolbarH - panelH - 4
        edTop = authorY + fh + gapY + 8
        // Keeps at least 20 pixels (two rows) of text area in very short windows, even though the
        // toolbar may then sit lower.
        if (edBot < edTop + 20) edBot = edTop + 20

        // Title / author fields
        titleField = class_342(field_22793, edLeft + 36, titleY, edW - 40, fh, class_2561.method_43470("Title"))
        titleField.method_1880(100)
        titleField.method_1852(currentDraft?.title ?: "")
        titleField.method_47404(class_2561.method_43470("Title..."))
        titleField.method_1863 { v -> currentDraft?.title = v }
        method_37063(titleField)

        authorField = class_342(field_22793, edLeft + 36, authorY, edW - 40, fh, class_2561.method_43470("Author"))
        authorField.method_1880(100)
        authorField.method_1852(currentDraft?.author ?: "")
        authorField.method_47404(class_2561.method_43470("Author..."))
        authorField.method_1863 { v -> currentDraft?.author = v }
        method_37063(authorField)

        // Toolbar buttons: keep actions visible even in compact GUI scale.
        val tbY = edBot + 4
        val btnGap = 4
        // Below 420 pixels of editor width, narrower starting widths are used for all buttons.
        val compactToolbar = edW < 420
        val toggleW = if (compactToolbar) 28 else 32
        // The three panel toggles are right-aligned: their total width is 3*toggleW plus two gaps,
        // and the four action buttons must fit to the left of rightStart.
        val rightStart = edLeft + edW - (toggleW * 3 + btnGap * 2)
        val widths = intArrayOf(
            if (compactToolbar) 58 else 92,
            if (compactToolbar) 58 else 82,
            if (compactToolbar) 56 else 70,
            if (compactToolbar) 48 else 58,
        )
        // Floors for Save, Split, B&Q and Delete. Shrinking never goes below these widths.
        val minWidths = intArrayOf(44, 44, 44, 40)
        val gapsLeft = btnGap * (widths.size - 1)
        val availableLeft = (rightStart - edLeft - btnGap).coerceAtLeast(0)
        val rawLeftWidth = widths.sum() + gapsLeft
        // When the buttons do not fit, each width is interpolated between its minimum and its
        // preferred width by one shared ratio. Example with edW=300 (compact): available space is
        // 204 and minTotal is 184, so ratio=20/48≈0.42 and the widths become 49, 49, 49 and 43.
        if (rawLeftWidth > availableLeft) {
            val minTotal = minWidths.sum() + gapsLeft
            val target = availableLeft.coerceAtLeast(minTotal)
            val span = (widths.sum() - minWidths.sum()).coerceAtLeast(1)
            val ratio = ((target - minTotal).toFloat() / span.toFloat()).coerceIn(0f, 1f)
            for (i in widths.indices) {
                widths[i] = (minWidths[i] + ((widths[i] - minWidths[i]) * ratio).toInt())
            }
            var accounted = widths.sum() + gapsLeft
            // Hand back unused pixels to last buttons to avoid a compressed panel.
            var idx = widths.lastIndex
            var remaining = availableLeft - accounted
            // Pixels lost to truncation are added one at a time, starting from the last button and
            // wrapping around. In the edW=300 example the 2 leftover pixels go to Delete and B&Q,
            // giving 49, 49, 50 and 44, which fills the space exactly. When available space is
            // below minTotal, remaining is negative and nothing is added.
            while (remaining > 0 && widths.isNotEmpty()) {
                widths[idx]++
                remaining--
                idx--
                if (idx < 0) idx = widths.lastIndex
            }
        }

        // Each label depends on the final width, so the edW=300 example shows "Save", "Split",
        // "B&Q" and "Del".
        val toolbarList = mutableListOf<ToolbarButtonRect>()
        var btnX = edLeft
        toolbarList.add(ToolbarButtonRect(
            x = btnX,
            y = tbY,
            w = widths[0],
            h = toolbarH,
            label = if (widths[0] < 80) "Save" else "Save [Ctrl+S]",
            action = ToolbarAction.SAVE,
        ))
        btnX += widths[0] + btnGap
        toolbarList.add(ToolbarButtonRect(
            x = btnX,
            y = tbY,
            w = widths[1],
            h = toolbarH,
            label = if (widths[1] < 70) "Split" else "Split Pages",
            action = ToolbarAction.SPLIT,
        ))
        btnX += widths[1] + btnGap
        toolbarList.add(ToolbarButtonRect(
            x = btnX,
            y = tbY,
            w = widths[2],
            h = toolbarH,
            label = if (widths[2] < 62) "B&Q" else "To B&Q",
            action = ToolbarAction.BOOK,
        ))
        btnX += widths[2] + btnGap
        toolbarList.add(ToolbarButtonRect(
            x = btnX,
            y = tbY,
            w = widths[3],
            h = toolbarH,
            label = if (widths[3] < 52) "Del" else "Delete",
            action = ToolbarAction.DELETE,
        ))

        // Symbol toggles on the right side with stable ordering.
        toolbarList.add(ToolbarButtonRect(
            x = rightStart,
            y = tbY,
            w = toggleW,
            h = toolbarH,
            label = "SYM",
            action = ToolbarAction.UNICODE,
        ))
        toolbarList.add(ToolbarButtonRect(
            x = rightStart + toggleW + btnGap,
            y = tbY,
            w = toggleW,
            h = toolbarH,
            label = "FMT",
            action = ToolbarAction.FORMATTING,
        ))
        toolbarList.add(ToolbarButtonRect(
            x = rightStart + (toggleW + btnGap) * 2,
            y = tbY,
            w = toggleW,
            h = toolbarH,
            label = "CITE",
            action = ToolbarAction.CITATION,
        ))
        // The close button sits in the top bar, not the toolbar. It is kept in the same list so
        // that mouseClicked and renderToolbarButtons handle it without a separate branch.
        toolbarList.add(ToolbarButtonRect(
            x = field_22789 - 22,
            y = 4,
            w = 18,
            h = 18,
            label = "X",
            action = ToolbarAction.CLOSE,
        ))
        toolbarButtons = toolbarList

        // Bottom panel search box (shared)
        val panY = tbY + toolbarH + 2
        searchField = class_342(field_22793, edLeft, panY, edW / 2, 14, class_2561.method_43470("Search"))
        searchField.method_1880(60)
        // Shown only for the two panels that search. The formatting panel and the no-panel state
        // keep the field hidden.
        searchField.field_22764 = bottomPanel == BottomPanel.CITATION ||
                                bottomPanel == BottomPanel.UNICODE
        if (bottomPanel == BottomPanel.CITATION) searchField.method_47404(class_2561.method_43470("Search archive..."))
        if (bottomPanel == BottomPanel.UNICODE)  searchField.method_47404(class_2561.method_43470("Filter symbols..."))
        // Changing the filter resets unicodeScroll, because the old row offset may point past the
        // end of a shorter filtered list.
        searchField.method_1863 { v ->
            if (bottomPanel == BottomPanel.UNICODE) { unicodeFilter = v; unicodeScroll = 0 }
        }
        method_37063(searchField)

        // The file list is reread on each rebuild while the Import tab is open, so files added
        // meanwhile appear after a resize or panel toggle.
        if (leftTab == LeftTab.IMPORT) stendhalFiles = StendhalImport.list()
    }

    // -- Panel toggle ----------------------------------------------------------

    private fun togglePanel(p: BottomPanel) {
        // Clicking the active panel's button closes it; clicking another replaces it. The rebuild
        // then moves the toolbar and recreates the search field for the new mode.
        bottomPanel = if (bottomPanel == p) BottomPanel.NONE else p
        if (bottomPanel == BottomPanel.UNICODE) unicodeFilter = ""
        commitEdit()
        method_25426()
    }

    // -- Editor helpers --------------------------------------------------------

    private fun focusLine(li: Int) {
        // Commits any open row first, so the previous row's text is saved before a new widget
        // replaces it.
        commitEdit()
        val target = li.coerceIn(0, lines.size)
        // Focusing one past the last row appends an empty row. This is how clicking below the text
        // starts a new line.
        if (target == lines.size) lines.add("")
        focusedLine = target
        // Scrolls just enough to keep the target visible. With 13 visible rows and lineScroll=0,
        // focusing row 15 sets lineScroll to 3, so row 15 lands in the last visible slot.
        val vis = (edBot - edTop) / lineH
        if (target < lineScroll) lineScroll = target
        if (target >= lineScroll + vis) lineScroll = target - vis + 1
        // The widget is placed at the row's screen position for the current lineScroll, one pixel
        // higher and two taller than a row so it covers the drawn text.
        val fy = edTop + (target - lineScroll) * lineH - 1
        val w = class_342(field_22793, edLeft + 2, fy, edW - 4, lineH + 2, class_2561.method_43470(""))
        w.method_1880(500)
        w.method_1852(lines[target])
        w.method_25365(true)
        editWidget = w
        method_37063(w)
        method_25395(w)
    }

    private fun commitEdit() {
        val w = editWidget ?: return
        // Writes the widget text back only if focusedLine is still a valid index, then detaches
        // the widget. Call it before anything reads lines or rebuilds widgets, or the open row's
        // edits are lost.
        if (focusedLine in lines.indices) lines[focusedLine] = w.method_1882()
        method_37066(w); editWidget = null; focusedLine = -1
    }

    /**
     * Inserts text at the widget's cursor when a row is open. Otherwise it appends to the focused
     * row, or to the last row when nothing is focused.
     */
    private fun insertAtCursor(text: String) {
        val w = editWidget
        if (w != null) {
            // Insert exactly where the cursor is
            val cur = w.method_1882()
            // Reads the cursor offset from the widget. The text is split there and the cursor is
            // moved past the inserted text, so several clicks insert in sequence.
            val pos = w.method_1881()
            val before = cur.substring(0, pos)
            val after  = cur.substring(pos)
            w.method_1852(before + text + after)
            w.method_1883(pos + text.length, false)
        } else if (focusedLine in lines.indices) {
            // Append to the focused line and reopen it with the cursor at the end
            lines[focusedLine] += text
            // Reopening the row recreates the widget with the new text, and the next line moves
            // its cursor to the end.
            focusLine(focusedLine)
            editWidget?.let { it.method_1883(it.method_1882().length, false) }
        } else {
            // No focused line: append to the last line
            val last = lines.lastIndex
            lines[last] += text
        }
    }

    private fun syncDraft() {
        // Does nothing when no draft is loaded. The editor text then exists only in lines until
        // doSave creates a draft.
        currentDraft?.content = lines.joinToString("\n")
    }

    private fun loadDraft(d: ScribeDraft) {
        // Stores the outgoing draft's open edits in that draft's content before the switch;
        // without this step, edits made since the last commit would not reach it.
        commitEdit(); syncDraft()
        currentDraft = d
        lines.clear()
        lines.addAll(d.content.split("\n").ifEmpty { listOf("") })
        lineScroll = 0
        leftListScroll = 0
        // The rebuild refills the title and author fields from the newly loaded draft.
        method_25426()
    }

    // -- Actions ---------------------------------------------------------------

    private fun doSave() {
        commitEdit(); syncDraft()
        // Saving with no draft loaded creates one through ctx.scribeDrafts and makes it current,
        // so later saves update that same draft.
        val d = currentDraft ?: ctx.scribeDrafts.create().also { currentDraft = it }
        // A blank title field is stored as "Untitled". The author field is stored as typed, even
        // when empty.
        d.title = titleField.method_1882().ifBlank { "Untitled" }
        d.author = authorField.method_1882()
        d.content = lines.joinToString("\n")
        // The status message shows at most the first 28 characters of the title.
        ctx.scribeDrafts.update(d)
        status("Saved \"${d.title.take(28)}\"", false)
    }

    private fun doDelete() {
        // The editor is reset to one empty row with no draft. The rebuild then empties the title
        // and author fields, because they read from the now-null currentDraft.
        commitEdit()
        currentDraft?.let { ctx.scribeDrafts.delete(it.id) }
        currentDraft = null; lines.clear(); lines.add(""); lineScroll = 0
        status("Draft deleted.", false); method_25426()
    }

    private fun doSplit() {
        commitEdit(); syncDraft()
        // Only reports the number of pages splitIntoPages produces. No pages are kept;
        // doCopyToBook splits again when writing.
        val pages = ctx.scribeDrafts.splitIntoPages(lines.joinToString("\n"))
        status("Split into ${pages.size} page${if (pages.size == 1) "" else "s"}. " +
               "Use To B&Q to write.", false)
    }

    private fun doCopyToBook() {
        commitEdit(); syncDraft()
        // Returns without a message when there is no client, but with an error status when no
        // player exists.
        val mc     = field_22787 ?: return
        val player = mc.field_1724 ?: run { status("Join a world before writing to a book.", true); return }

        // The main hand is checked first, so if both hands hold the item the status messages call
        // a Book & Quill, the main-hand one is written.
        val hand = when {
            player.method_6047().method_31574(class_1802.field_8674) -> class_1268.field_5808
            player.method_6079().method_31574(class_1802.field_8674) -> class_1268.field_5810
            else -> {
                status("Hold a Book & Quill in your main hand or off-hand.", true)
                return
            }
        }

        val pages = ctx.scribeDrafts.splitIntoPages(lines.joinToString("\n"))
        // Refuses to write when every page is blank, including the case of a single empty page.
        if (pages.all { it.isBlank() }) { status("Nothing to write yet.", true); return }

        val maxPages = 100
        val err = WritableBookHelper.setHeldPages(player, hand, pages, maxPages)
        if (err != null) {
            status("Book write failed: $err", true)
            return
        }

        // The message reports at most maxPages as written. For example, 130 pages gives "Wrote
        // 100/100 pages. 30 pages remain for another book."
        val writtenPages = minOf(pages.size, maxPages)
        val overflowPages = (pages.size - writtenPages).coerceAtLeast(0)
        if (overflowPages > 0) {
            status("Wrote $writtenPages/$maxPages pages. $overflowPages page${if (overflowPages == 1) "" else "s"} remain for another book.", false)
        } else {
            status("Current entry written to Book & Quill ($writtenPages page${if (writtenPages == 1) "" else "s"}).", false)
        }
    }

    private fun doStendhalImport(file: java.io.File) {
        // An empty or whitespace-only result is reported as an error, and no draft is created.
        val text = StendhalImport.read(file)
        if (text.isBlank()) { status("File empty.", true); return }
        val draft = ctx.scribeDrafts.create()
        draft.title = StendhalImport.nameOf(file)
        draft.content = text
        ctx.scribeDrafts.update(draft)
        loadDraft(draft)
        status("Imported \"${draft.title}\" from Stendhal.", false)
    }

    private fun doCitSearch() {
        val q = searchField.method_1882().trim()
        // Blank queries are ignored, as are searches while a request is pending. Old results and
        // the selection are cleared before the new request starts.
        if (q.isBlank() || citLoading) return
        citLoading = true; citSelected = -1; citResults.clear()
        // Both callbacks apply their changes inside field_22787.execute, so citResults and
        // citLoading are changed through the client's executor rather than directly in the
        // callback. If field_22787 is null, citLoading stays true.
        ctx.archive.fetchBooks(q, limit = 6, onSuccess = { books, _ ->
            field_22787?.execute { citResults.addAll(books); citLoading = false }
        }) { e -> field_22787?.execute { status(e, true); citLoading = false } }
    }

    private fun insertCitation(b: ArchiveBook) {
        // The focused row is read before commitEdit, because commitEdit resets focusedLine to -1.
        val editedLine = focusedLine
        commitEdit()
        val cite = "\"${b.title}\" (${b.author})"
        val li = if (editedLine in lines.indices) editedLine else lines.lastIndex
        // Trailing spaces are trimmed and the citation is joined with one space, unless the row is
        // blank. For example, the row "See " becomes See "Tides" (Orm).
        lines[li] = lines[li].trimEnd() + if (lines[li].isBlank()) cite else " $cite"
        status("Citation inserted.", false)
    }

    private fun formatCodeShortcut(kc: Int, mods: Int): String? {
        val altDown = (mods and GLFW.GLFW_MOD_ALT) != 0
        // Only Alt combinations produce a code. Returning null lets every other key fall through
        // to the normal key handling.
        if (!altDown) return null
        return when (kc) {
            GLFW.GLFW_KEY_B -> "\u00a7l"
            GLFW.GLFW_KEY_I -> "\u00a7o"
            GLFW.GLFW_KEY_U -> "\u00a7n"
            GLFW.GLFW_KEY_M -> "\u00a7m"
            GLFW.GLFW_KEY_R -> "\u00a7r"
            GLFW.GLFW_KEY_1 -> "\u00a7c"
            GLFW.GLFW_KEY_2 -> "\u00a7a"
            GLFW.GLFW_KEY_3 -> "\u00a79"
            GLFW.GLFW_KEY_4 -> "\u00a7e"
            else -> null
        }
    }

    /**
     * Replaces the single status message and its error flag; there is no queue.
     */
    private fun status(msg: String, err: Boolean) {
        statusMsg = msg; statusError = err
    }

    private fun handleToolbarAction(action: ToolbarAction): Boolean {
        when (action) {
            ToolbarAction.SAVE -> doSave()
            ToolbarAction.SPLIT -> doSplit()
            ToolbarAction.BOOK -> doCopyToBook()
            ToolbarAction.DELETE -> doDelete()
            ToolbarAction.UNICODE -> togglePanel(BottomPanel.UNICODE)
            ToolbarAction.FORMATTING -> togglePanel(BottomPanel.FORMATTING)
            ToolbarAction.CITATION -> togglePanel(BottomPanel.CITATION)
            ToolbarAction.CLOSE -> method_25419()
        }
        // Every toolbar action counts as handled, so a toolbar click never reaches the regions
        // tested after it in mouseClicked.
        return true
    }

    private fun renderToolbarButtons(dc: class_332, mx: Int, my: Int) {
        toolbarButtons.forEach { btn ->
            val active = when (btn.action) {
                ToolbarAction.UNICODE -> bottomPanel == BottomPanel.UNICODE
                ToolbarAction.FORMATTING -> bottomPanel == BottomPanel.FORMATTING
                ToolbarAction.CITATION -> bottomPanel == BottomPanel.CITATION
                else -> false
            }
            TabButton.render(dc, field_22793, btn.x, btn.y, btn.w, btn.h, btn.label, active, btn.contains(mx.toDouble(), my.toDouble()))
        }
    }

    // -- Input handling --------------------------------------------------------

    override fun keyPressed(kc: Int, sc: Int, mods: Int): Boolean {
        // Ctrl+S - save
        if (kc == GLFW.GLFW_KEY_S && hasControlDownCompat()) { doSave(); return true }

        // Alt+format shortcuts
        val fmtCode = formatCodeShortcut(kc, mods)
        // Format codes are inserted through insertAtCursor, so they work with or without an open
        // row.
        if (fmtCode != null) {
            insertAtCursor(fmtCode)
            status("Inserted format code $fmtCode", false)
            return true
        }

        // Escape backs out one level at a time: first it closes the row editor, then the bottom
        // panel, and only then the screen.
        if (kc == GLFW.GLFW_KEY_ESCAPE) {
            if (editWidget != null) { commitEdit(); return true }
            if (bottomPanel != BottomPanel.NONE) {
                bottomPanel = BottomPanel.NONE; method_25426(); return true
            }
            method_25419(); return true
        }

        // Enter - new line (single-line editor can't hold newlines)
        if ((kc == GLFW.GLFW_KEY_ENTER || kc == GLFW.GLFW_KEY_KP_ENTER) &&
            editWidget != null && method_25399() == editWidget) {
            // The row is split at the cursor. If row 2 holds "hello world" with the cursor at 5,
            // row 2 becomes "hello" and " world" is inserted as row 3, which then opens.
            val w = editWidget ?: return true
            val lineIndex = focusedLine.coerceIn(0, lines.lastIndex)   // which line we're on
            val cur  = w.method_1882()
            val pos  = w.method_1881().coerceIn(0, w.method_1882().length)
            val before = cur.substring(0, pos)
            val after  = cur.substring(pos)
            // The widget is detached before focusLine runs. Otherwise focusLine's commitEdit would
            // copy the unsplit text back over lines[lineIndex].
            method_37066(w); editWidget = null; focusedLine = -1       // prevent double-commit
            lines[lineIndex] = before
            lines.add(lineIndex + 1, after)
            focusLine(lineIndex + 1)                                    // new line is one below
            return true
        }

        // Backspace on an empty line - remove it and move to the end of the previous line
        if (kc == GLFW.GLFW_KEY_BACKSPACE && editWidget != null) {
            val w = editWidget ?: return true
            // Only an empty row that is not the first is merged away. Backspace in a row with text
            // falls through to the widget's normal editing.
            if (w.method_1882().isEmpty() && focusedLine > 0) {
                // The row is removed and the previous row opens with its cursor at that row's old
                // end, which matches the usual behaviour of deleting an empty line.
                val current = focusedLine.coerceIn(1, lines.lastIndex)
                val prev = current - 1
                val prevLen = lines[prev].length
                method_37066(w)
                editWidget = null
                focusedLine = -1
                lines.removeAt(current)
                focusLine(prev)
                editWidget?.method_1883(prevLen, false)
                return true
            }
        }

        // Enter in search box (commit citation search)
        if ((kc == GLFW.GLFW_KEY_ENTER || kc == GLFW.GLFW_KEY_KP_ENTER)) {
            // Enter runs an archive search only when the search field has focus and the citation
            // panel is open.
            val c = method_25399()
            if (c == searchField && bottomPanel == BottomPanel.CITATION) {
                doCitSearch(); return true
            }
        }

        // Keys not handled above go to the base screen, which passes typing to the focused field.
        return super.keyPressed(kc, sc, mods)
    }

    /**
     * Regions are tested in a fixed order: toolbar and close button, left panel, text area, then
     * the open bottom panel. The first match returns, so overlapping areas go to the earlier
     * region.
     */
    override fun mouseClicked(mx: Double, my: Double, btn: Int): Boolean {
        // Toolbar buttons
        toolbarButtons.firstOrNull { it.contains(mx, my) }?.let { rect ->
            return handleToolbarAction(rect.action)
        }

        // Left panel tabs + list
        if (mx >= 6 && mx < 6 + leftW && my >= topBarH) {
            // The tab row is 14 pixels high and split in half: the left half selects Drafts and
            // the right half selects Import.
            val tabW = leftW / 2
            // Tabs
            if (my >= topBarH && my < topBarH + 14) {
                commitEdit()
                if (mx < 6 + tabW) { leftTab = LeftTab.DRAFTS; leftListScroll = 0; method_25426() }
                else { leftTab = LeftTab.IMPORT; stendhalFiles = StendhalImport.list(); leftListScroll = 0; method_25426() }
                return true
            }
            // The New Draft button is 16 pixels high and exists only on the Drafts tab. The Import
            // list therefore starts at newBtnY + 2 instead of newBtnY + 18.
            val newBtnY = topBarH + 16
            // "+ New Draft" button
            if (my >= newBtnY && my < newBtnY + 16 && leftTab == LeftTab.DRAFTS) {
                commitEdit(); loadDraft(ctx.scribeDrafts.create()); return true
            }
            val listTop = newBtnY + if (leftTab == LeftTab.DRAFTS) 18 else 2
            val rowH = 18
            // The visible row count uses the same formula as renderLeftPanel, so clicks land on
            // the same rows that are drawn.
            val vis = ((field_22790 - listTop - 42) / rowH).coerceAtLeast(0)
            // Each visible entry is paired with the action to run when its row is clicked. Only
            // the first two visible rows match, because the list is offset by leftListScroll.
            val actions = when (leftTab) {
                LeftTab.DRAFTS -> ctx.scribeDrafts.drafts.drop(leftListScroll).take(vis)
                    .map { d -> d.title to { commitEdit(); loadDraft(d) } }
                LeftTab.IMPORT -> stendhalFiles.drop(leftListScroll).take(vis)
                    .map { f -> StendhalImport.nameOf(f) to { doStendhalImport(f) } }
            }
            actions.forEachIndexed { i, (_, action) ->
                val ry = listTop + i * rowH
                // Row i covers listTop + i*18 up to, but not including, the next row.
                if (my >= ry && my < ry + rowH) { action(); return true }
            }
        }

        // Editor panel - click a line to focus it
        if (mx >= edLeft && mx < edLeft + edW && my >= edTop && my < edBot) {
            // Maps the click to a row index. For example, with edTop=76 and lineScroll=3, a click
            // at y=101 gives 3 + 25/10 = row 5.
            val li = lineScroll + ((my - edTop) / lineH).toInt()
            // Clicking the row that is already open passes the click to the widget, so the cursor
            // can be placed without recreating the widget.
            if (editWidget != null && li == focusedLine) return super.mouseClicked(mx, my, btn)
            // Clicks below the last row are clamped to lines.size, which focusLine turns into a
            // new empty row.
            focusLine(li.coerceIn(0, lines.size))
            return true
        }

        // Unicode panel grid
        if (bottomPanel == BottomPanel.UNICODE && !searchField.method_25405(mx, my)) {
            // The grid starts at edBot+28 with two 16-pixel rows, because (64-22)/16 = 2. The
            // search field starts at edBot+26 and overlaps it, so clicks on the field are excluded
            // above.
            val panY = edBot + 4 + 24
            val cols = 16
            val cellW = edW / cols; val cellH = 16
            val chars = getFilteredUnicode()
            val visR = ((bottomPanH - 22) / cellH).coerceAtLeast(1)
            val startI = unicodeScroll * cols
            for (row in 0 until visR) {
                for (col in 0 until cols) {
                    // Cell index from the scroll row. For example, with unicodeScroll=3, row 1 and
                    // column 5 give 48 + 16 + 5 = 69.
                    val idx = startI + row * cols + col
                    if (idx >= chars.size) break
                    val cx = edLeft + col * cellW; val cy = panY + row * cellH
                    if (mx >= cx && mx < cx + cellW && my >= cy && my < cy + cellH) {
                        insertAtCursor(chars[idx].first); return true
                    }
                }
            }
        }

        // Formatting panel
        if (bottomPanel == BottomPanel.FORMATTING) {
            // Must equal renderFormattingPanel's panY (edBot + 26, below the toolbar), or toolbar
            // buttons take clicks on the first swatch row.
            val panY = edBot + 4 + 22
            // Swatches are 14 pixels wide with a 2-pixel gap, in rows of 8 that are 17 pixels
            // apart. This matches renderFormattingPanel.
            val swW  = colSwatch + 2
            FORMAT_COLORS.forEachIndexed { i, fc ->
                val row = i / 8; val col = i % 8
                val sx = edLeft + col * swW; val sy = panY + 8 + row * (colSwatch + 3)
                if (mx >= sx && mx < sx + colSwatch && my >= sy && my < sy + colSwatch) {
                    insertAtCursor(fc.code); return true
                }
            }
            // The style buttons sit below two swatch rows: panY + 8 + 34 + 6, which is panY + 48.
            val styleY = panY + 8 + 2 * (colSwatch + 3) + 6
            val styleW = 32
            FORMAT_STYLES.forEachIndexed { i, fs ->
                val sx = edLeft + i * (styleW + 2)
                if (mx >= sx && mx < sx + styleW && my >= styleY && my < styleY + 16) {
                    insertAtCursor(fs.code); return true
                }
            }
        }

        // Citation panel
        if (bottomPanel == BottomPanel.CITATION) {
            // Result rows start at edBot+44 and are 10 pixels high, the same values
            // renderCitationPanel uses.
            val panY = edBot + 4 + 40
            val rowH = 10
            citResults.take(4).forEachIndexed { i, _ ->
                val ry = panY + i * rowH
                // The row hit area stops 60 pixels before the right edge, so a click on the Insert
                // button area does not just reselect the row.
                if (my >= ry && my < ry + rowH && mx >= edLeft && mx < edLeft + edW - 60) {
                    citSelected = i; return true
                }
            }
            // Insert button
            if (citSelected >= 0) {
                // The Insert button exists only on the selected row; clicking it inserts that
                // result through insertCitation.
                val ibX = edLeft + edW - 56; val ibY = panY + citSelected * rowH
                if (mx >= ibX && mx < ibX + 54 && my >= ibY && my < ibY + rowH) {
                    citResults.getOrNull(citSelected)?.let { insertCitation(it) }; return true
                }
            }
            // Search button
            val sbX = edLeft + edW / 2 + 2; val sbY = edBot + 4 + 22
            // The Search button sits just right of the half-width search field, at the same
            // position renderCitationPanel draws it.
            if (mx >= sbX && mx < sbX + 44 && my >= sbY && my < sbY + 14) {
                doCitSearch(); return true
            }
        }

        return super.mouseClicked(mx, my, btn)
    }

    /**
     * Mouse wheel scrolling is routed by region: the left list, the text area, then the Unicode
     * grid. Each offset is clamped to its own maximum.
     */
    override fun method_25401(mx: Double, my: Double, hA: Double, vA: Double): Boolean {
        if (mx >= 6 && mx < 6 + leftW) {
            val max = when (leftTab) {
                // The list can scroll until only its last four entries remain at the top; lists of
                // four or fewer do not scroll.
                LeftTab.DRAFTS -> maxOf(0, ctx.scribeDrafts.drafts.size - 4)
                LeftTab.IMPORT -> maxOf(0, stendhalFiles.size - 4)
            }
            leftListScroll = (leftListScroll - vA.toInt()).coerceIn(0, max)
            return true
        }
        if (mx >= edLeft && my >= edTop && my < edBot) {
            val vis = (edBot - edTop) / lineH
            val max = maxOf(0, lines.size - vis)
            val newScroll = (lineScroll - vA.toInt()).coerceIn(0, max)
            // The row editor is placed at a fixed screen y for its row, so scrolling commits and
            // closes it rather than leaving it over the wrong row.
            if (newScroll != lineScroll) commitEdit()
            lineScroll = newScroll; return true
        }
        if (bottomPanel == BottomPanel.UNICODE && my > edBot) {
            val cols = 16
            // The maximum row is the total row count minus the two visible grid rows. For example,
            // 70 symbols make 5 rows, so the scroll can reach row 3.
            val maxRow = maxOf(0, Math.ceil(getFilteredUnicode().size.toDouble() / cols).toInt() - 2)
            unicodeScroll = (unicodeScroll - vA.toInt()).coerceIn(0, maxRow); return true
        }
        return super.method_25401(mx, my, hA, vA)
    }

    // -- Rendering -------------------------------------------------------------

    override fun method_25420(context: class_332, mouseX: Int, mouseY: Int, delta: Float) {
        // Suppress the default screen background.
    }

    /**
     * Draws the background layers first, then the toolbar, the bottom panel and the status banner.
     * super.method_25394 then draws the added widgets over them, and the fade wash is drawn last
     * unless reducedMotion is set.
     */
    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        // -- Top bar -----------------------------------------------------------
        dc.method_25294(0, 0, field_22789, topBarH, 0xFF2E2E18.toInt())
        dc.method_25294(0, topBarH - 1, field_22789, topBarH, 0xFFB8B87A.toInt())
        dc.method_27534(field_22793, class_2561.method_43470("The Farglade - Scribe"), field_22789 / 2, 8, 0xFFE8C84A.toInt())
        dc.method_27534(field_22793, class_2561.method_43470("- * -"), field_22789 / 2, 18, 0xFF9A9A70.toInt())

        // -- Left panel --------------------------------------------------------
        dc.method_25294(6, topBarH, 6 + leftW, field_22790 - 6, 0xFF2E2E18.toInt())
        dc.method_73198(6, topBarH, leftW, field_22790 - topBarH - 6, 0xFFB8B87A.toInt())
        renderLeftPanel(dc, mx, my)

        // -- Editor background -------------------------------------------------
        dc.method_25294(edLeft, topBarH, edLeft + edW, field_22790 - 6, 0xF0D4D4A0.toInt())
        dc.method_73198(edLeft, topBarH, edW, field_22790 - topBarH - 6, 0xFFB8B87A.toInt())
        renderEditor(dc, mx, my)

        // -- Toolbar -----------------------------------------------------------
        renderToolbarButtons(dc, mx, my)

        // -- Bottom panel ------------------------------------------------------
        when (bottomPanel) {
            BottomPanel.CITATION   -> renderCitationPanel(dc, mx, my)
            BottomPanel.UNICODE    -> renderUnicodePanel(dc, mx, my)
            BottomPanel.FORMATTING -> renderFormattingPanel(dc, mx, my)
            BottomPanel.NONE       -> Unit
        }

        // Status banner
        dc.drawNoticeBanner(field_22793, statusMsg, statusError, field_22789, field_22790 - 51 - if (bottomPanel != BottomPanel.NONE) bottomPanH else 0)

        // Drawn after the panels so the text fields, including the open row editor, appear on top
        // of the hand-drawn backgrounds.
        super.method_25394(dc, mx, my, delta)
        if (!ctx.config.current.ui.reducedMotion) {
            drawOpenFadeWash(dc)
        }
    }

    /**
     * Layout values here must stay in step with mouseClicked: 14-pixel tabs, an 18-pixel row
     * height and the same visible-row formula.
     */
    private fun renderLeftPanel(dc: class_332, mx: Int, my: Int) {
        // Tabs
        val tabW = leftW / 2
        listOf("Drafts" to LeftTab.DRAFTS, "Import" to LeftTab.IMPORT).forEachIndexed { i, (label, tab) ->
            val tx = 6 + i * tabW
            val sel = tab == leftTab
            val hov = mx >= tx && mx < tx + tabW && my >= topBarH && my < topBarH + 14
            dc.method_25294(tx, topBarH, tx + tabW - 1, topBarH + 14,
                if (sel) 0x60B8B87A else if (hov) 0x30B8B87A else 0xFF2E2E18.toInt())
            if (sel) dc.method_25294(tx, topBarH + 12, tx + tabW - 1, topBarH + 14, 0xFFB8B87A.toInt())
            dc.method_27534(field_22793, class_2561.method_43470(label), tx + tabW / 2, topBarH + 3,
                if (sel) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt())
        }

        val rowH = 18

        when (leftTab) {
            LeftTab.DRAFTS -> {
                // "+ New Draft" button
                val newBtnY = topBarH + 16
                val hov = mx >= 10 && mx < 6 + leftW - 4 && my >= newBtnY && my < newBtnY + 16
                dc.method_25294(10, newBtnY, 6 + leftW - 4, newBtnY + 16, if (hov) 0xFF6B6B35.toInt() else 0xFF3D3D1E.toInt())
                dc.method_73198(10, newBtnY, leftW - 8, 16, 0xFF6B6B35.toInt())
                dc.method_27534(field_22793, class_2561.method_43470("+ New Draft"), 6 + leftW / 2, newBtnY + 4, 0xFFE8C84A.toInt())

                val listTop = newBtnY + 18
                val vis     = ((field_22790 - listTop - 42) / rowH).coerceAtLeast(0)
                val drafts  = ctx.scribeDrafts.drafts
                if (drafts.isEmpty()) {
                    dc.method_27535(field_22793, class_2561.method_43470("No drafts yet."), 10, listTop + 4, 0xFF5A5A30.toInt())
                } else {
                    drafts.drop(leftListScroll).take(vis).forEachIndexed { vi, d ->
                        val ry = listTop + vi * rowH
                        // A draft is highlighted by id match with currentDraft, so the highlight
                        // follows the draft as the list scrolls.
                        val sel = d.id == currentDraft?.id
                        val hv  = mx >= 6 && mx < 6 + leftW && my >= ry && my < ry + rowH
                        if (sel || hv) dc.method_25294(7, ry, 6 + leftW - 1, ry + rowH,
                            if (sel) 0x60B8B87A else 0x30B8B87A)
                        if (sel) dc.method_25294(6, ry, 9, ry + rowH, 0xFFB8B87A.toInt())
                        dc.method_27535(field_22793, class_2561.method_43470(field_22793.truncateToWidth(d.title, leftW - 14)), 12, ry + 5,
                            if (sel) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt())
                    }
                }
            }

            LeftTab.IMPORT -> {
                val listTop = topBarH + 18
                val vis     = ((field_22790 - listTop - 42) / rowH).coerceAtLeast(0)
                if (stendhalFiles.isEmpty()) {
                    val dir = StendhalImport.booksDir().absolutePath
                    dc.method_27535(field_22793, class_2561.method_43470(field_22793.truncateToWidth("No files in:", leftW - 14)), 10, listTop + 4, 0xFF5A5A30.toInt())
                    dc.method_27535(field_22793, class_2561.method_43470(field_22793.truncateToWidth(dir, leftW - 14)),     10, listTop + 14, 0xFF5A5A30.toInt())
                } else {
                    stendhalFiles.drop(leftListScroll).take(vis).forEachIndexed { vi, f ->
                        val ry = listTop + vi * rowH
                        val sel = vi + leftListScroll == stendhalSelected
                        val hv  = mx >= 6 && mx < 6 + leftW && my >= ry && my < ry + rowH
                        if (sel || hv) dc.method_25294(7, ry, 6 + leftW - 1, ry + rowH,
                            if (sel) 0x60B8B87A else 0x30B8B87A)
                        dc.method_27535(field_22793, class_2561.method_43470(field_22793.truncateToWidth(StendhalImport.nameOf(f), leftW - 14)), 12, ry + 5, 0xFFC8C8A0.toInt())
                    }
                }
            }
        }
    }

    /**
     * The title and author labels reuse method_25426's field offsets, so they line up with the
     * text fields.
     */
    private fun renderEditor(dc: class_332, mx: Int, my: Int) {
        // Labels
        val fh = 14; val gapY = 3
        val titleY = topBarH + 6
        val authorY = titleY + fh + gapY
        dc.method_27535(field_22793, class_2561.method_43470("Title"),  edLeft + 4, titleY + 3, 0xFF5A5A30.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Author"), edLeft + 4, authorY + 3, 0xFF5A5A30.toInt())

        // Character count / estimated pages
        val content       = lines.joinToString("\n")
        val charCount     = content.length
        val pageEstimate  = ctx.scribeDrafts.estimatePageCount(content)
        // The count switches to the second colour in the last 29 characters of each 250-character
        // block. For example, 480 characters gives 480 % 250 = 230, which is above 220.
        val countColor    = if (charCount % 250 > 220) 0xFFCC4444.toInt() else 0xFF5A5A30.toInt()
        dc.method_27535(field_22793,
            class_2561.method_43470("~$pageEstimate pg | $charCount ch"),
            edLeft + 4, edTop - 8, countColor)

        // Draft title badge
        currentDraft?.let {
            dc.method_27535(field_22793, class_2561.method_43470(field_22793.truncateToWidth("* ${it.title}", edW - 50)),
                edLeft + edW - field_22793.method_1727(field_22793.truncateToWidth("* ${it.title}", edW - 50)) - 4, topBarH + 6, 0xFF9A9A70.toInt())
        }

        // Editor area background
        dc.method_25294(edLeft + 1, edTop - 2, edLeft + edW - 1, edBot + 1, 0xF0D4D4A0.toInt())
        dc.method_25294(edLeft + 1, edTop - 2, edLeft + edW - 1, edTop - 1, 0xFF6B6B35.toInt())
        dc.method_25294(edLeft + 1, edBot,     edLeft + edW - 1, edBot + 1,  0xFF6B6B35.toInt())

        // Rows draw from lineScroll down until the area is full or the lines run out.
        val vis = (edBot - edTop) / lineH
        // Clip line rendering so text doesn't bleed into border or toolbar
        dc.method_44379(edLeft + 2, edTop, edLeft + edW - 2, edBot)
        for (vi in 0 until vis) {
            val li = vi + lineScroll
            if (li >= lines.size) break
            val ly = edTop + vi * lineH
            // The open row's text is not drawn here; only a highlight is. The row editor widget
            // draws the text itself, so the row is not drawn twice.
            if (li == focusedLine) {
                dc.method_25294(edLeft + 2, ly - 1, edLeft + edW - 2, ly + lineH, 0x60B8B87A)
            } else {
                dc.method_51439(
                    field_22793,
                    class_2561.method_43470(lines[li]),
                    edLeft + 4,
                    ly,
                    0xFF2A2A10.toInt(),
                    false
                )
            }
        }
        dc.method_44380()  // end clip

        // Line counter
        val totalL = lines.size; val curL = if (focusedLine >= 0) focusedLine + 1 else totalL
        // The x position is measured with the total in both slots, so the counter does not shift
        // as the focused row changes.
        dc.method_27535(field_22793, class_2561.method_43470("L$curL/$totalL"),
            edLeft + edW - field_22793.method_1727("L$totalL/$totalL") - 4, edBot - 9, 0xFF5A5A30.toInt())
    }

    /**
     * Grid geometry must match the Unicode branch of mouseClicked: 16 columns, cells edW/16 wide
     * and 16 high, starting at edBot+28.
     */
    private fun renderUnicodePanel(dc: class_332, mx: Int, my: Int) {
        val panY = edBot + 4 + 24
        val cols = 16; val cellW = edW / cols; val cellH = 16
        val chars = getFilteredUnicode()
        val visR  = ((bottomPanH - 22) / cellH).coerceAtLeast(1)

        // Header
        dc.method_27535(field_22793, class_2561.method_43470("SYMBOLS - click to insert"), edLeft + 4, edBot + 28, 0xFFE8C84A.toInt())

        // Clip grid rendering to the panel area so glyphs don't escape
        dc.method_44379(edLeft + 1, panY - 2, edLeft + edW - 1, panY + visR * cellH + 2)

        val startI = unicodeScroll * cols
        for (row in 0 until visR) {
            for (col in 0 until cols) {
                val idx = startI + row * cols + col
                if (idx >= chars.size) break
                val cx = edLeft + col * cellW; val cy = panY + row * cellH
                val hov = mx >= cx && mx < cx + cellW && my >= cy && my < cy + cellH
                // Hover is recorded while drawing, so the name line below the grid reflects the
                // last hovered cell.
                if (hov) { unicodeHovered = idx; dc.method_25294(cx, cy, cx + cellW, cy + cellH, 0x60B8B87A) }
                dc.method_27534(field_22793, class_2561.method_43470(chars[idx].first), cx + cellW / 2, cy + 4, 0xFF2A2A10.toInt())
            }
        }

        dc.method_44380()  // end clip

        // Hovered char name tooltip
        if (unicodeHovered in chars.indices) {
            val (ch, name) = chars[unicodeHovered]
            dc.method_27534(field_22793, class_2561.method_43470("$ch  $name"), edLeft + edW / 2, panY + visR * cellH + 4, 0xFF9A9A70.toInt())
        }

        // The row position text appears only when the filtered symbols need more rows than the
        // grid shows.
        val totalRows = Math.ceil(chars.size.toDouble() / cols).toInt()
        if (totalRows > visR) {
            dc.method_27535(field_22793, class_2561.method_43470("Scroll | row ${unicodeScroll + 1}/$totalRows"),
                            edLeft + edW - 80, edBot + 28, 0xFF5A5A30.toInt())
        }
    }

    /**
     * Must match the formatting branch of mouseClicked: swatches start at panY+8, and the style
     * buttons start at panY+48.
     */
    private fun renderFormattingPanel(dc: class_332, mx: Int, my: Int) {
        val panY = edBot + 4 + 22
        dc.method_27535(field_22793, class_2561.method_43470("COLOUR & FORMAT - click to insert code"), edLeft + 4, panY - 2, 0xFFE8C84A.toInt())

        // Colour swatch grid (rows of 8)
        val swW = colSwatch + 2
        FORMAT_COLORS.forEachIndexed { i, fc ->
            val row = i / 8; val col = i % 8
            val sx = edLeft + col * swW; val sy = panY + 8 + row * (colSwatch + 3)
            val hov = mx >= sx && mx < sx + colSwatch && my >= sy && my < sy + colSwatch
            dc.method_25294(sx, sy, sx + colSwatch, sy + colSwatch, fc.color)
            if (hov) dc.method_73198(sx, sy, colSwatch, colSwatch, 0xFFB8B87A.toInt())
            // The hovered swatch's code is shown to the right of the eight-column grid.
            if (hov) dc.method_27535(field_22793, class_2561.method_43470(fc.code), edLeft + 8 * swW + 8, sy + 4, 0xFFE8C84A.toInt())
        }

        // Formatting style buttons
        val styleY = panY + 8 + 2 * (colSwatch + 3) + 6
        // Each style button is 32 pixels wide with a 2-pixel gap, the same step mouseClicked uses.
        val styleW = 32
        FORMAT_STYLES.forEachIndexed { i, fs ->
            val sx = edLeft + i * (styleW + 2)
            val hov = mx >= sx && mx < sx + styleW && my >= styleY && my < styleY + 16
            dc.method_25294(sx, styleY, sx + styleW, styleY + 16, if (hov) 0xFF6B6B35.toInt() else 0xFF3D3D1E.toInt())
            dc.method_73198(sx, styleY, styleW, 16, 0xFF6B6B35.toInt())
            dc.method_27534(field_22793, class_2561.method_43470(fs.label), sx + styleW / 2, styleY + 4, fs.color)
        }

        // Instructions
        dc.method_27535(field_22793, class_2561.method_43470("\u00a7r resets all formatting"),
            edLeft + FORMAT_STYLES.size * (styleW + 2) + 8, styleY + 1, 0xFF5A5A30.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Shortcuts: Alt+B/I/U/M/R, Alt+1..4"),
            edLeft + FORMAT_STYLES.size * (styleW + 2) + 8, styleY + 9, 0xFF5A5A30.toInt())
    }

    /**
     * Results and the Insert button use the same offsets as the citation branch of mouseClicked.
     */
    private fun renderCitationPanel(dc: class_332, mx: Int, my: Int) {
        val panY = edBot + 4 + 40
        val rowH = 10

        dc.method_27535(field_22793, class_2561.method_43470("CITE ARCHIVE"), edLeft + edW / 2 + 52, edBot + 29, 0xFFE8C84A.toInt())

        // Search button
        val sbX = edLeft + edW / 2 + 2; val sbY = edBot + 4 + 22
        val sbHovered = mx >= sbX && mx < sbX + 44 && my >= sbY && my < sbY + 14
        dc.method_25294(sbX, sbY, sbX + 44, sbY + 14, if (sbHovered) 0xFF6B6B35.toInt() else 0xFF3D3D1E.toInt())
        dc.method_27534(field_22793, class_2561.method_43470("Search"), sbX + 22, sbY + 3, 0xFFC8C8A0.toInt())

        // While a search is pending, the result rows are replaced by a single line of text, so the
        // old rows are not drawn.
        if (citLoading) {
            dc.method_27535(field_22793, class_2561.method_43470("Searching..."), edLeft + 4, panY, 0xFF5A5A30.toInt())
        } else {
            citResults.take(4).forEachIndexed { i, b ->
                val ry = panY + i * rowH
                val sel = i == citSelected
                // The hover area ends 64 pixels from the right edge, which leaves the Insert
                // button's column out of the row highlight.
                val hov = mx >= edLeft + 4 && mx < edLeft + edW - 64 && my >= ry && my < ry + rowH
                if (sel || hov) dc.method_25294(edLeft + 2, ry, edLeft + edW - 64, ry + rowH,
                    if (sel) 0x60B8B87A else 0x30B8B87A)
                dc.method_27535(field_22793, class_2561.method_43470(field_22793.truncateToWidth("${b.title} - ${b.author}", edW - 80)),
                    edLeft + 4, ry + 1, if (sel) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt())
                if (sel) {
                    val ibX = edLeft + edW - 58
                    val ibHovered = mx >= ibX && mx < ibX + 54 && my >= ry && my < ry + rowH
                    dc.method_25294(ibX, ry, ibX + 56, ry + rowH, if (ibHovered) 0xFF6B6B35.toInt() else 0xFF3D3D1E.toInt())
                    dc.method_27534(field_22793, class_2561.method_43470("Insert"), ibX + 28, ry + 1, 0xFFC8C8A0.toInt())
                }
            }
        }
    }

    // -- Navigation ------------------------------------------------------------

    override fun method_25419() {
        // Commits and syncs the editor text into the current draft before switching back to
        // parent. Nothing is saved through ctx.scribeDrafts here; only doSave and the import path
        // call update.
        commitEdit(); syncDraft()
        field_22787?.method_1507(parent)
    }

    override fun method_25421(): Boolean = false
}

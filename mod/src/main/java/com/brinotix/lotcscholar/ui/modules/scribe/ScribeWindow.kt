/*
 * Implements a draft editor window: a list of stored drafts on top and, below it, a title field, a
 * paged row of formatting-code buttons, a multi-line text editor and a row of action buttons.
 * createDescriptor passes five callbacks to the overlay, and render and onClick both start with
 * refreshList so the list and the loaded draft follow ctx.scribeDrafts. Edits change only local
 * buffers (titleText, editorLines and the caret fields) and set the dirty flag;
 * persistCurrentDraft later writes them back into the stored draft, either on request or after an
 * idle delay checked from render. Layout is recomputed from the WindowState on every event, and
 * click hit boxes repeat the width formulas used for drawing, so the two must change together.
 */
package com.brinotix.lotcscholar.ui.modules.scribe

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.integration.minecraft.WritableBookHelper
import com.brinotix.lotcscholar.ui.hud.HudButton
import com.brinotix.lotcscholar.ui.hud.HudListWidget
import com.brinotix.lotcscholar.ui.hud.hitTest
import com.brinotix.lotcscholar.ui.overlay.WindowDescriptor
import com.brinotix.lotcscholar.ui.overlay.WindowId
import com.brinotix.lotcscholar.ui.overlay.WindowState
import com.brinotix.lotcscholar.services.ScribeDraft

import net.minecraft.class_1268
import net.minecraft.class_1802
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332

import org.lwjgl.glfw.GLFW

/**
 * Window for editing Scribe drafts.
 *
 * - Icon is a quill/pen symbol (✎).
 */
class ScribeWindow(private val ctx: ClientContext) {

    /**
     * HEADER_H reserves the strip for the "Drafts" label above the list, EDITOR_LINE_H is the
     * vertical step between editor lines in pixels, and AUTO_SAVE_DELAY_MS is how long the buffers
     * must go unedited before render saves them.
     */
    companion object {
        val WINDOW_ID = WindowId("scribe")
        private const val HEADER_H = 10
        private const val LIST_LINE_H = 14
        private const val EDITOR_LINE_H = 9
        private const val AUTO_SAVE_DELAY_MS = 1_200L
        private const val TITLE_FIELD_H = 14
    }

    /**
     * List rows carry the ScribeDraft itself as their value, so selectedDraft can read the
     * selection back without a second lookup.
     */
    private val listWidget = HudListWidget<ScribeDraft>("scribe-list", rowHeight = LIST_LINE_H)

    /**
     * Null means no draft is loaded; typing, clicking the title or editor, or inserting a format
     * code while it is null creates a new draft first, and the editor key handling ignores keys
     * until one exists.
     */
    private var editingDraftId: String? = null
    private var titleText = ""
    private var titleCursor = 0
    private var titleFocused = false
    /**
     * The editor text split on "\n", one entry per line; openDraft, refreshList and clampCaret
     * keep at least one (possibly empty) line so caretLine 0 is always a valid index.
     */
    private val editorLines = mutableListOf("")
    private var caretLine = 0
    private var caretCol = 0
    private var editorScroll = 0
    /**
     * Written by renderEditor from the drawn editor height and read by scrolling, paging and
     * ensureCaretVisible; until the first render it stays 1.
     */
    private var editorVisibleRows = 1
    private var editorFocused = false
    /**
     * Set by markDirty on every edit and cleared only by a successful persistCurrentDraft or by
     * loading or resetting a draft.
     */
    private var dirty = false
    /**
     * Timestamp of the latest edit; maybeAutoSave compares it against AUTO_SAVE_DELAY_MS, so
     * continuous typing keeps postponing the save.
     */
    private var lastEditAtMs = 0L
    private var statusMessage = ""
    /**
     * Absolute time in milliseconds after which activeStatus stops returning statusMessage.
     */
    private var statusUntilMs = 0L
    /**
     * Three pages of nine (code, label) pairs each; the code is the section-sign formatting text
     * inserted into the draft and the label is the button caption. Some codes appear on more than
     * one page.
     */
    private val quickFormatPages = listOf(
        listOf("§r" to "R", "§l" to "B", "§o" to "I", "§n" to "U", "§m" to "S", "§c" to "C", "§a" to "A", "§9" to "9", "§e" to "E"),
        listOf("§0" to "0", "§1" to "1", "§2" to "2", "§3" to "3", "§4" to "4", "§5" to "5", "§6" to "6", "§7" to "7", "§8" to "8"),
        listOf("§9" to "9", "§a" to "A", "§b" to "B", "§c" to "C", "§d" to "D", "§e" to "E", "§f" to "F", "§k" to "K", "§r" to "R"),
    )
    /**
     * Index into quickFormatPages, wrapped by cycleFormatPage and clamped again by
     * activeFormatCodes before use.
     */
    private var formatPageIndex = 0

    /**
     * Absolute screen coordinates for each region of the window, produced by computeLayout and
     * shared by drawing, clicking and scrolling so they agree on where everything is.
     */
    private data class Layout(
        val listX: Int, val listY: Int, val listW: Int, val listH: Int,
        val detailX: Int, val detailY: Int, val detailW: Int, val detailH: Int,
        val titleX: Int, val titleY: Int, val titleW: Int, val titleH: Int,
        val formatX: Int, val formatY: Int,
        val editorX: Int, val editorY: Int, val editorW: Int, val editorH: Int,
        val buttonX: Int, val buttonY: Int,
    )

    /**
     * Registers the window with the overlay; the handlers are bound method references, so all
     * callbacks share this instance's editor state.
     */
    fun createDescriptor(): WindowDescriptor = WindowDescriptor(
        id = WINDOW_ID,
        title = "Scribe",
        defaultWidth = 220,
        defaultHeight = 240,
        iconChar = "✎",
        onRender = ::render,
        onMouseClick = ::onClick,
        onMouseScroll = ::onScroll,
        onKeyPress = ::onKeyPress,
        onCharTyped = ::onCharTyped,
    )

    /**
     * Rebuilds the list from the store on every call, shows an estimated page count as each row's
     * suffix, and then reconciles the selection with editingDraftId.
     */
    private fun refreshList() {
        val drafts = ctx.scribeDrafts.drafts
        listWidget.items = (
            drafts.map { draft ->
                val pages = ctx.scribeDrafts.estimatePageCount(draft.content)
                val title = draft.title.ifEmpty { "Untitled" }
                HudListWidget.ListItem(title, draft, "${pages}p")
            }
        )

        /**
         * With no drafts left, every editor field is reset to the empty, unloaded state so no
         * buffer points at a draft that no longer exists.
         */
        if (drafts.isEmpty()) {
            listWidget.selectedIndex = -1
            editingDraftId = null
            titleText = ""
            titleCursor = 0
            titleFocused = false
            editorLines.clear()
            editorLines.add("")
            caretLine = 0
            caretCol = 0
            editorScroll = 0
            editorFocused = false
            dirty = false
            return
        }

        /**
         * The loaded draft still exists, so only the highlighted row is synced; the local buffers
         * are left alone so unsaved edits survive the rebuild.
         */
        val selectedIndex = drafts.indexOfFirst { it.id == editingDraftId }
        if (selectedIndex >= 0) {
            listWidget.selectedIndex = selectedIndex
            return
        }

        /**
         * The loaded draft is gone (or none was loaded), so the first draft is opened;
         * persistCurrent is false because there is nothing left to write the old buffers into.
         */
        listWidget.selectedIndex = 0
        openDraft(drafts[0], persistCurrent = false)
    }

    private fun selectedDraft(): ScribeDraft? =
        listWidget.items.getOrNull(listWidget.selectedIndex)?.value

    /**
     * Replaces all local buffers with the given draft's title and content, puts the title cursor
     * at the end and the editor caret at the top, and clears focus and the dirty flag. With
     * persistCurrent true, unsaved edits to the previous draft are written first; a clean previous
     * draft is not rewritten.
     */
    private fun openDraft(draft: ScribeDraft, persistCurrent: Boolean = true) {
        if (persistCurrent) persistCurrentDraft(force = false)
        editingDraftId = draft.id
        titleText = draft.title
        titleCursor = titleText.length
        titleFocused = false
        editorLines.clear()
        editorLines.addAll(draft.content.split("\n"))
        if (editorLines.isEmpty()) editorLines.add("")
        caretLine = 0
        caretCol = 0
        editorScroll = 0
        editorFocused = false
        dirty = false
    }

    /**
     * Saves pending edits, asks the store for a new draft, loads it and moves the list highlight
     * to it. The index is looked up in the store's list, which matches listWidget rows only after
     * refreshList has rebuilt them.
     */
    private fun createNewDraft() {
        persistCurrentDraft(force = false)
        val draft = ctx.scribeDrafts.create()
        openDraft(draft, persistCurrent = false)
        val index = ctx.scribeDrafts.drafts.indexOfFirst { it.id == draft.id }
        listWidget.selectedIndex = index
        editorFocused = true
        setStatus("New draft created.")
    }

    private fun editedContent(): String = editorLines.joinToString("\n")

    /**
     * Copies the local title and text into the stored draft with the same id and calls update.
     * Returns false when no draft is loaded, when not forced and nothing changed, or when the id
     * is no longer in the store; a blank title is stored as "Untitled".
     */
    private fun persistCurrentDraft(force: Boolean): Boolean {
        val draftId = editingDraftId ?: return false
        if (!force && !dirty) return false
        val draft = ctx.scribeDrafts.drafts.firstOrNull { it.id == draftId } ?: return false
        draft.title = if (titleText.isBlank()) "Untitled" else titleText
        draft.content = editedContent()
        ctx.scribeDrafts.update(draft)
        dirty = false
        return true
    }

    /**
     * Called once per frame from render; with the 1200 ms delay, an edit at t=10000 is saved on
     * the first frame at or after t=11200, unless another edit moves lastEditAtMs.
     */
    private fun maybeAutoSave() {
        if (!dirty) return
        val now = System.currentTimeMillis()
        if (now - lastEditAtMs >= AUTO_SAVE_DELAY_MS) {
            persistCurrentDraft(force = false)
        }
    }

    private fun markDirty() {
        dirty = true
        lastEditAtMs = System.currentTimeMillis()
    }

    /**
     * Sets the one status line shown on the detail panel; a newer message simply replaces the
     * older one, and the default lasts 2.2 seconds.
     */
    private fun setStatus(message: String, durationMs: Long = 2200L) {
        statusMessage = message
        statusUntilMs = System.currentTimeMillis() + durationMs
    }

    /**
     * Returns null once the message has expired or when it is blank, so render draws nothing.
     */
    private fun activeStatus(now: Long): String? =
        statusMessage.takeIf { it.isNotBlank() && now <= statusUntilMs }

    /**
     * Keeps titleCursor inside 0..length before it is used as a substring bound, since titleText
     * can be replaced by openDraft without moving the cursor first.
     */
    private fun clampTitleCursor() {
        titleCursor = titleCursor.coerceIn(0, titleText.length)
    }

    /**
     * Splices the character in at the cursor and advances it, so "ac" with the cursor at 1 becomes
     * "abc" with the cursor at 2.
     */
    private fun insertTitleChar(char: Char) {
        clampTitleCursor()
        val before = titleText.substring(0, titleCursor)
        val after = titleText.substring(titleCursor)
        titleText = before + char + after
        titleCursor += 1
        markDirty()
    }

    /**
     * Removes the character left of the cursor; at position 0 there is nothing to remove and the
     * text is not marked dirty.
     */
    private fun titleBackspace() {
        clampTitleCursor()
        if (titleCursor <= 0) return
        val before = titleText.substring(0, titleCursor - 1)
        val after = titleText.substring(titleCursor)
        titleText = before + after
        titleCursor -= 1
        markDirty()
    }

    /**
     * Removes the character at the cursor without moving it; at the end of the text nothing
     * happens.
     */
    private fun titleDeleteForward() {
        clampTitleCursor()
        if (titleCursor >= titleText.length) return
        val before = titleText.substring(0, titleCursor)
        val after = titleText.substring(titleCursor + 1)
        titleText = before + after
        markDirty()
    }

    /**
     * Forces the caret and scroll back into range after any change to editorLines or
     * editorVisibleRows; the column is limited by the current line's length and scroll by how many
     * lines fit, never below 0.
     */
    private fun clampCaret() {
        if (editorLines.isEmpty()) editorLines.add("")
        caretLine = caretLine.coerceIn(0, editorLines.lastIndex)
        caretCol = caretCol.coerceIn(0, editorLines[caretLine].length)
        editorScroll = editorScroll.coerceIn(0, (editorLines.size - editorVisibleRows).coerceAtLeast(0))
    }

    private fun ensureCaretVisible() {
        clampCaret()
        if (caretLine < editorScroll) editorScroll = caretLine
        if (caretLine >= editorScroll + editorVisibleRows) {
            editorScroll = caretLine - editorVisibleRows + 1
        }
        editorScroll = editorScroll.coerceIn(0, (editorLines.size - editorVisibleRows).coerceAtLeast(0))
    }

    /**
     * Every editor insertion goes through here, so each typed or inserted character marks the
     * draft dirty and keeps the caret in view.
     */
    private fun insertChar(char: Char) {
        clampCaret()
        val line = editorLines[caretLine]
        val before = line.substring(0, caretCol)
        val after = line.substring(caretCol)
        editorLines[caretLine] = before + char + after
        caretCol += 1
        markDirty()
        ensureCaretVisible()
    }

    /**
     * Inserts one character at a time, so a multi-character format code advances the caret by its
     * full length.
     */
    private fun insertText(text: String) {
        text.forEach(::insertChar)
    }

    /**
     * Splits the current line at the caret: the text before stays, the text after becomes a new
     * line below, and the caret moves to its start.
     */
    private fun insertNewLine() {
        clampCaret()
        val line = editorLines[caretLine]
        val before = line.substring(0, caretCol)
        val after = line.substring(caretCol)
        editorLines[caretLine] = before
        editorLines.add(caretLine + 1, after)
        caretLine += 1
        caretCol = 0
        markDirty()
        ensureCaretVisible()
    }

    /**
     * Inside a line this removes the character left of the caret; at column 0 it joins the line
     * onto the previous one and places the caret at the old end of that line. At the very start of
     * the text it does nothing.
     */
    private fun backspace() {
        clampCaret()
        if (caretCol > 0) {
            val line = editorLines[caretLine]
            editorLines[caretLine] = line.substring(0, caretCol - 1) + line.substring(caretCol)
            caretCol -= 1
            markDirty()
            ensureCaretVisible()
            return
        }

        if (caretLine > 0) {
            val previous = editorLines[caretLine - 1]
            val current = editorLines[caretLine]
            val prevLen = previous.length
            editorLines[caretLine - 1] = previous + current
            editorLines.removeAt(caretLine)
            caretLine -= 1
            caretCol = prevLen
            markDirty()
            ensureCaretVisible()
        }
    }

    /**
     * Inside a line this removes the character at the caret; at the end of a line it pulls the
     * next line up onto it, leaving the caret where it was. On the last line's end it does
     * nothing.
     */
    private fun deleteForward() {
        clampCaret()
        val line = editorLines[caretLine]
        if (caretCol < line.length) {
            editorLines[caretLine] = line.substring(0, caretCol) + line.substring(caretCol + 1)
            markDirty()
            ensureCaretVisible()
            return
        }

        if (caretLine < editorLines.lastIndex) {
            editorLines[caretLine] = line + editorLines[caretLine + 1]
            editorLines.removeAt(caretLine + 1)
            markDirty()
            ensureCaretVisible()
        }
    }

    /**
     * At column 0 the caret wraps to the end of the previous line rather than stopping.
     */
    private fun moveLeft() {
        clampCaret()
        if (caretCol > 0) {
            caretCol -= 1
        } else if (caretLine > 0) {
            caretLine -= 1
            caretCol = editorLines[caretLine].length
        }
        ensureCaretVisible()
    }

    /**
     * At the end of a line the caret wraps to the start of the next line.
     */
    private fun moveRight() {
        clampCaret()
        val line = editorLines[caretLine]
        if (caretCol < line.length) {
            caretCol += 1
        } else if (caretLine < editorLines.lastIndex) {
            caretLine += 1
            caretCol = 0
        }
        ensureCaretVisible()
    }

    /**
     * Only Alt combinations map to a code; the digit keys 1 to 4 match the colour codes on the
     * first quick-format page.
     */
    private fun formattingCodeForShortcut(keyCode: Int, modifiers: Int): String? {
        val altDown = (modifiers and GLFW.GLFW_MOD_ALT) != 0
        if (!altDown) return null
        return when (keyCode) {
            GLFW.GLFW_KEY_B -> "§l"
            GLFW.GLFW_KEY_I -> "§o"
            GLFW.GLFW_KEY_U -> "§n"
            GLFW.GLFW_KEY_M -> "§m"
            GLFW.GLFW_KEY_R -> "§r"
            GLFW.GLFW_KEY_1 -> "§c"
            GLFW.GLFW_KEY_2 -> "§a"
            GLFW.GLFW_KEY_3 -> "§9"
            GLFW.GLFW_KEY_4 -> "§e"
            else -> null
        }
    }

    /**
     * Re-clamps the page index before reading so a stale index cannot go out of bounds.
     */
    private fun activeFormatCodes(): List<Pair<String, String>> {
        if (quickFormatPages.isEmpty()) return emptyList()
        if (formatPageIndex !in quickFormatPages.indices) {
            formatPageIndex = formatPageIndex.coerceIn(0, quickFormatPages.lastIndex)
        }
        return quickFormatPages[formatPageIndex]
    }

    /**
     * Wraps in both directions because Kotlin's mod returns a non-negative result: from page 0
     * with step -1 and 3 pages, (0 - 1).mod(3) is 2.
     */
    private fun cycleFormatPage(step: Int) {
        if (quickFormatPages.isEmpty()) return
        val total = quickFormatPages.size
        formatPageIndex = (formatPageIndex + step).mod(total)
        setStatus("Format page ${formatPageIndex + 1}/$total")
    }

    /**
     * Positions of the page navigation controls at the right end of the format row, plus the x
     * that format buttons must not pass.
     */
    private data class FormatNavLayout(
        val maxButtonRight: Int,
        val prevX: Int,
        val prevW: Int,
        val pageLabel: String,
        val pageX: Int,
        val nextX: Int,
        val nextW: Int,
    )

    /**
     * Lays out right to left from rightX: the ">" button, a 4 px gap, the "n/total" label, another
     * gap, then the "<" button. Buttons are text width plus 12; maxButtonRight leaves a further 4
     * px before "<".
     */
    private fun computeFormatNavLayout(tr: class_327, x: Int, rightX: Int): FormatNavLayout {
        val prevLabel = "<"
        val nextLabel = ">"
        val prevW = tr.method_1727(prevLabel) + 12
        val nextW = tr.method_1727(nextLabel) + 12
        val pageLabel = "${formatPageIndex + 1}/${quickFormatPages.size.coerceAtLeast(1)}"
        val pageW = tr.method_1727(pageLabel)
        val nextX = rightX - nextW
        val pageX = nextX - 4 - pageW
        val prevX = pageX - 4 - prevW
        return FormatNavLayout(
            maxButtonRight = prevX - 4,
            prevX = prevX,
            prevW = prevW,
            pageLabel = pageLabel,
            pageX = pageX,
            nextX = nextX,
            nextW = nextW,
        )
    }

    /**
     * Walks the current page's buttons left to right with a 2 px gap, stopping as soon as block
     * returns true, and reports whether it stopped early.
     */
    private inline fun forEachFormatButton(
        tr: class_327,
        x: Int,
        y: Int,
        block: (code: String, label: String, bx: Int, bw: Int) -> Boolean,
    ): Boolean {
        var bx = x
        for ((code, label) in activeFormatCodes()) {
            val bw = tr.method_1727(label) + 12
            if (block(code, label, bx, bw)) return true
            bx += bw + 2
        }
        return false
    }

    /**
     * Inserts into whichever field has focus; when the title does not, the editor takes focus so
     * the code lands at the caret. A draft is created first if none is loaded.
     */
    private fun insertFormattingCode(code: String) {
        if (editingDraftId == null) {
            createNewDraft()
        }
        if (titleFocused) {
            code.forEach(::insertTitleChar)
        } else {
            editorFocused = true
            insertText(code)
        }
        setStatus("Inserted $code")
    }

    /**
     * Checks the stack from method_6047 first and then the one from method_6079 against
     * class_1802.field_8674, which the status texts call a Book & Quill, so when both match the
     * first hand is returned.
     */
    private fun heldWritableBookHand(client: class_310): class_1268? {
        val player = client.field_1724 ?: return null
        if (player.method_6047().method_31574(class_1802.field_8674)) return class_1268.field_5808
        if (player.method_6079().method_31574(class_1802.field_8674)) return class_1268.field_5810
        return null
    }

    /**
     * Splits the editor text into pages using the store's splitting and writes them through
     * WritableBookHelper. Every outcome, including failure, is reported through the status line,
     * and the result is always true so the click counts as handled.
     */
    private fun copyCurrentEntryToHeldBook(): Boolean {
        val client = class_310.method_1551()
        val player = client.field_1724
        if (player == null) {
            setStatus("Player unavailable.")
            return true
        }

        val content = editedContent()
        if (content.isBlank()) {
            setStatus("Entry is empty.")
            return true
        }

        val hand = heldWritableBookHand(client)
        if (hand == null) {
            setStatus("Hold a Book & Quill first.")
            return true
        }

        val pages = ctx.scribeDrafts.splitIntoPages(content)
        val writeError = WritableBookHelper.setHeldPages(player, hand, pages)
        if (writeError != null) {
            setStatus("Book write failed: $writeError")
        } else {
            setStatus("Entry written to Book & Quill (${pages.size}p).")
        }
        return true
    }

    /**
     * The fixed set of buttons in the bottom row; their order in actionSpecs is their order on
     * screen.
     */
    private enum class Action { NEW, SAVE, INSERT, BOOK, COPY }

    private data class ActionSpec(
        val action: Action,
        val label: String,
        val enabled: Boolean,
    )

    /**
     * Builds the button row with each button's enabled state from the current content, the held
     * item and chat availability; it is rebuilt for every render and every click, so enabled
     * states follow the game without extra bookkeeping.
     */
    private fun actionSpecs(content: String): List<ActionSpec> {
        val client = class_310.method_1551()
        val hasWritableBook = heldWritableBookHand(client) != null
        val firstPage = ctx.scribeDrafts.splitIntoPages(content).firstOrNull().orEmpty()

        return listOf(
            ActionSpec(Action.NEW, "New", true),
            ActionSpec(Action.SAVE, "Save", editingDraftId != null),
            ActionSpec(Action.INSERT, "Insert", ctx.chatBridge.isAvailable && firstPage.isNotBlank()),
            ActionSpec(Action.BOOK, "B&Q", content.isNotBlank() && hasWritableBook),
            ActionSpec(Action.COPY, "Copy", content.isNotBlank()),
        )
    }

    /**
     * Same walk as forEachFormatButton but over action buttons, with a 3 px gap.
     */
    private inline fun forEachAction(
        tr: class_327,
        x: Int,
        y: Int,
        content: String,
        block: (spec: ActionSpec, bx: Int, bw: Int) -> Boolean,
    ): Boolean {
        var bx = x
        for (spec in actionSpecs(content)) {
            val bw = tr.method_1727(spec.label) + 12
            if (block(spec, bx, bw)) return true
            bx += bw + 3
        }
        return false
    }

    /**
     * Runs one action and returns whether the click was consumed; every branch returns true,
     * including ones that only report that the action could not run.
     */
    private fun performAction(action: Action): Boolean {
        return when (action) {
            Action.NEW -> {
                createNewDraft()
                true
            }
            Action.SAVE -> {
                val saved = persistCurrentDraft(force = true)
                setStatus(if (saved) "Draft saved." else "No draft selected.")
                true
            }
            // The availability check is repeated at click time because chat or the content may
            // have changed since the buttons were built; only the first page is sent.
            Action.INSERT -> {
                val content = editedContent()
                val firstPage = ctx.scribeDrafts.splitIntoPages(content).firstOrNull().orEmpty()
                if (ctx.chatBridge.isAvailable && firstPage.isNotBlank()) {
                    ctx.chatBridge.insertAtCursor(firstPage)
                    setStatus("Inserted first page into chat.")
                } else {
                    setStatus("Chat insert unavailable.")
                }
                true
            }
            Action.BOOK -> copyCurrentEntryToHeldBook()
            Action.COPY -> {
                val content = editedContent()
                if (content.isBlank()) {
                    setStatus("Nothing to copy.")
                } else {
                    ctx.clipboard.copy(content)
                    ctx.notification.info("Draft copied")
                    setStatus("Copied to clipboard.")
                }
                true
            }
        }
    }

    /**
     * Splits the content area below the header into a list taking about 38% of the height and a
     * detail panel separated from it by 3 px. If the panel would be under 64 px, the list shrinks
     * instead, but never below 20 px.
     */
    private fun computeLayout(ws: WindowState): Layout {
        val cx = ws.contentX
        val cy = ws.contentY
        val cw = ws.contentW
        val ch = ws.contentH

        val contentHeight = (ch - HEADER_H).coerceAtLeast(40)
        var listH = (contentHeight * 0.38f).toInt().coerceAtLeast(20)
        var detailH = contentHeight - listH - 3

        // Example: contentH 100 gives contentHeight 90, listH 34 and detailH 53; since 53 < 64,
        // listH becomes 90 - 3 - 64 = 23 and detailH becomes 64. With contentH 220 the first split
        // (79 and 128) is kept.
        if (detailH < 64) {
            listH = (contentHeight - 3 - 64).coerceAtLeast(20)
            detailH = contentHeight - listH - 3
        }

        val listY = cy + HEADER_H
        val detailY = listY + listH + 3
        // The top 44 px of the detail panel hold the title field (at +3), the info line (+19) and
        // the format row (+27); the editor starts below them.
        val detailTopH = 44
        val titleX = cx + 4
        val titleY = detailY + 3
        val titleW = (cw - 8).coerceAtLeast(20)
        val titleH = TITLE_FIELD_H
        val formatX = cx + 4
        val formatY = detailY + 27
        val editorY = detailY + detailTopH
        // The action row sits 17 px above the panel's bottom; the editor takes what is left, so a
        // 64 px panel gives 64 - 44 - 17 - 2 = 1, raised to the 12 px minimum.
        val buttonY = detailY + detailH - 14 - 3
        val editorH = (buttonY - editorY - 2).coerceAtLeast(12)

        return Layout(
            cx, listY, cw, listH,
            cx, detailY, cw, detailH,
            titleX, titleY, titleW, titleH,
            formatX, formatY,
            cx + 3, editorY, cw - 6, editorH,
            cx + 4, buttonY,
        )
    }

    /**
     * Syncs the list and runs auto-save before drawing, then draws list, detail panel, title
     * field, info line, format row, status, editor and action row in that order.
     */
    fun render(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int, delta: Float) {
        refreshList()
        maybeAutoSave()

        val now = System.currentTimeMillis()
        val layout = computeLayout(ws)

        // ── Section label "Drafts" above list ─────────────────────────────────
        dc.method_25303(tr, "Drafts", ws.contentX + 2, ws.contentY, 0xFF9A9A70.toInt())
        listWidget.render(dc, tr, layout.listX, layout.listY, layout.listW, layout.listH, mx, my, delta)

        // ── Detail Panel ──────────────────────────────────────────────────────
        dc.method_25294(layout.detailX, layout.detailY, layout.detailX + layout.detailW, layout.detailY + layout.detailH, 0xE61E1E0E.toInt())
        dc.method_73198(layout.detailX, layout.detailY, layout.detailW, layout.detailH, 0xFF4A4A28.toInt())

        val selected = selectedDraft()
        val content = editedContent()
        // A blank, unfocused title shows a dimmed "Untitled" placeholder; once focused, the real
        // (possibly empty) text is drawn so the caret position matches it.
        val titleLabel = if (titleText.isBlank() && !titleFocused) "Untitled" else titleText
        val pages = ctx.scribeDrafts.estimatePageCount(content)
        val info = if (selected == null) {
            "Click New to start writing."
        } else {
            "$pages p | ${content.length} ch | ${if (dirty) "unsaved" else "saved"}"
        }

        dc.method_25294(layout.titleX, layout.titleY, layout.titleX + layout.titleW, layout.titleY + layout.titleH, 0xFF1A1A0A.toInt())
        dc.method_73198(layout.titleX, layout.titleY, layout.titleW, layout.titleH, if (titleFocused) 0xFFB8B87A.toInt() else 0xFF6B6B35.toInt())
        val titleColor = if (titleText.isBlank() && !titleFocused) 0xFF5A5A30.toInt() else 0xFFE8C84A.toInt()
        dc.method_25303(tr, titleLabel, layout.titleX + 3, layout.titleY + 3, titleColor)
        // The caret blinks by halving time into 530 ms slots and drawing only in even ones; its x
        // is the width of the text before the cursor.
        if (titleFocused && (now / 530L) % 2L == 0L) {
            clampTitleCursor()
            val prefix = titleText.substring(0, titleCursor)
            val caretX = layout.titleX + 3 + tr.method_1727(prefix)
            dc.method_25294(caretX, layout.titleY + 3, caretX + 1, layout.titleY + 11, 0xFFE8C84A.toInt())
        }

        dc.method_25303(tr, info, layout.detailX + 4, layout.detailY + 19, 0xFF5A5A30.toInt())
        renderFormatButtons(dc, tr, layout.formatX, layout.formatY, layout.detailX + layout.detailW - 4, mx, my)

        // The status shares the info line's row but is right-aligned, so a long message can
        // overlap the info text.
        activeStatus(now)?.let { msg ->
            val statusX = layout.detailX + layout.detailW - tr.method_1727(msg) - 4
            dc.method_25303(tr, msg, statusX, layout.detailY + 19, 0xFF9A9A70.toInt())
        }

        renderEditor(dc, tr, layout.editorX, layout.editorY, layout.editorW, layout.editorH, now)
        renderActions(dc, tr, layout.buttonX, layout.buttonY, content, mx, my)
    }

    /**
     * Draws the editor box and, when a draft is loaded, the visible slice of lines with a
     * highlight and blinking caret on the caret line, plus an "Lx/y" line counter in the
     * bottom-right corner.
     */
    private fun renderEditor(dc: class_332, tr: class_327, x: Int, y: Int, w: Int, h: Int, now: Long) {
        dc.method_25294(x, y, x + w, y + h, 0xFF1A1A0A.toInt())
        dc.method_73198(x, y, w, h, if (editorFocused) 0xFFB8B87A.toInt() else 0xFF6B6B35.toInt())

        if (editingDraftId == null) {
            dc.method_25303(tr, "No draft loaded.", x + 4, y + 4, 0xFF5A5A30.toInt())
            return
        }

        // Visible rows follow the box height minus 4 px of padding: a 65 px box gives 61 / 9 = 6
        // rows. This value is what the key and scroll handlers page by.
        editorVisibleRows = ((h - 4) / EDITOR_LINE_H).coerceAtLeast(1)
        clampCaret()
        val maxScroll = (editorLines.size - editorVisibleRows).coerceAtLeast(0)
        editorScroll = editorScroll.coerceIn(0, maxScroll)

        // method_44379 and method_44380 are called as a pair around the line loop, with a
        // rectangle inset by one pixel from the box; any early exit added inside the loop must
        // keep them balanced.
        dc.method_44379(x + 1, y + 1, x + w - 1, y + h - 1)
        for (vis in 0 until editorVisibleRows) {
            val lineIndex = editorScroll + vis
            if (lineIndex !in editorLines.indices) break

            val lineY = y + 2 + (vis * EDITOR_LINE_H)
            if (editorFocused && lineIndex == caretLine) {
                // This colour has alpha 0x60, so the literal already fits in Int and needs no
                // toInt like the 0xFF-alpha colours.
                dc.method_25294(x + 1, lineY - 1, x + w - 1, lineY + EDITOR_LINE_H, 0x60B8B87A)
            }

            val line = editorLines[lineIndex]
            dc.method_25303(tr, line, x + 4, lineY, 0xFFC8C8A0.toInt())

            if (editorFocused && lineIndex == caretLine && (now / 530L) % 2L == 0L) {
                val prefix = line.substring(0, caretCol.coerceIn(0, line.length))
                val caretX = x + 4 + tr.method_1727(prefix)
                dc.method_25294(caretX, lineY, caretX + 1, lineY + 8, 0xFFE8C84A.toInt())
            }
        }
        dc.method_44380()

        val lineInfo = "L${caretLine + 1}/${editorLines.size}"
        dc.method_25303(tr, lineInfo, x + w - tr.method_1727(lineInfo) - 3, y + h - 10, 0xFF5A5A30.toInt())
    }

    /**
     * Draws as many format buttons as fit left of maxButtonRight, then the page controls; the
     * arrows are drawn disabled when there is only one page. The button callbacks are empty
     * because clicks go through handleFormatClick.
     */
    private fun renderFormatButtons(dc: class_332, tr: class_327, x: Int, y: Int, rightX: Int, mx: Int, my: Int) {
        val nav = computeFormatNavLayout(tr, x, rightX)
        var bx = x
        for ((_, label) in activeFormatCodes()) {
            val bw = tr.method_1727(label) + 12
            if (bx + bw > nav.maxButtonRight) break
            HudButton(label, { }, true).render(dc, tr, bx, y, bw, 14, mx, my, 0f)
            bx += bw + 2
        }
        HudButton("<", { }, quickFormatPages.size > 1).render(dc, tr, nav.prevX, y, nav.prevW, 14, mx, my, 0f)
        dc.method_25303(tr, nav.pageLabel, nav.pageX, y + 3, 0xFF5A5A30.toInt())
        HudButton(">", { }, quickFormatPages.size > 1).render(dc, tr, nav.nextX, y, nav.nextW, 14, mx, my, 0f)
    }

    /**
     * Drawing only; the empty callbacks and the false result keep the walk going over every
     * button, while clicks are handled by handleActionClick.
     */
    private fun renderActions(dc: class_332, tr: class_327, x: Int, y: Int, content: String, mx: Int, my: Int) {
        forEachAction(tr, x, y, content) { spec, bx, bw ->
            HudButton(spec.label, { }, spec.enabled).render(dc, tr, bx, y, bw, 14, mx, my, 0f)
            false
        }
    }

    /**
     * Recomputes the same positions as forEachAction (label width plus 12, 3 px gap) so the hit
     * boxes line up with the drawn buttons; disabled buttons are skipped and their clicks fall
     * through.
     */
    private fun handleActionClick(x: Int, y: Int, content: String, mx: Int, my: Int): Boolean {
        val tr = class_310.method_1551().field_1772
        var bx = x
        for (spec in actionSpecs(content)) {
            val bw = tr.method_1727(spec.label) + 12
            if (spec.enabled && hitTest(bx, y, bw, 14, mx, my)) {
                return performAction(spec.action)
            }
            bx += bw + 3
        }
        return false
    }

    /**
     * Arrows are tested before the format buttons, and the button loop stops at maxButtonRight
     * just as renderFormatButtons does, so buttons that were not drawn cannot be clicked.
     */
    private fun handleFormatClick(x: Int, y: Int, rightX: Int, mx: Int, my: Int): Boolean {
        val tr = class_310.method_1551().field_1772
        val nav = computeFormatNavLayout(tr, x, rightX)
        if (quickFormatPages.size > 1 && hitTest(nav.prevX, y, nav.prevW, 14, mx, my)) {
            cycleFormatPage(-1)
            return true
        }
        if (quickFormatPages.size > 1 && hitTest(nav.nextX, y, nav.nextW, 14, mx, my)) {
            cycleFormatPage(1)
            return true
        }

        var bx = x
        for ((code, label) in activeFormatCodes()) {
            val bw = tr.method_1727(label) + 12
            if (bx + bw > nav.maxButtonRight) break
            if (hitTest(bx, y, bw, 14, mx, my)) {
                insertFormattingCode(code)
                return true
            }
            bx += bw + 2
        }
        return false
    }

    /**
     * Scrolling anywhere over the format row flips pages: a positive dy goes to the previous page,
     * a negative one to the next.
     */
    private fun handleFormatScroll(layout: Layout, mx: Int, my: Int, dy: Double): Boolean {
        if (quickFormatPages.size <= 1 || dy == 0.0) return false
        val rightX = layout.detailX + layout.detailW - 4
        val rowW = (rightX - layout.formatX).coerceAtLeast(0)
        if (!hitTest(layout.formatX, layout.formatY, rowW, 14, mx, my)) return false
        cycleFormatPage(if (dy > 0.0) -1 else 1)
        return true
    }

    /**
     * Returns the character index whose prefix width first exceeds the click offset, minus one.
     * With character widths of 6 px each and an offset of 10, the prefix of 1 is 6 and of 2 is 12,
     * so the caret goes to 1; offsets past the end give the text length.
     */
    private fun cursorColForX(tr: class_327, text: String, relativeX: Int): Int {
        if (relativeX <= 0) return 0
        for (i in 1..text.length) {
            if (tr.method_1727(text.substring(0, i)) > relativeX) return i - 1
        }
        return text.length
    }

    /**
     * Tests regions in a fixed order (list, title, format row, action buttons, editor) and stops
     * at the first hit; a click on none of them clears both focus flags and is not consumed.
     */
    fun onClick(ws: WindowState, mx: Int, my: Int, button: Int): Boolean {
        refreshList()

        val layout = computeLayout(ws)
        val beforeSelectedId = editingDraftId

        if (listWidget.onClick(layout.listX, layout.listY, layout.listW, layout.listH, mx, my, button)) {
            val selected = selectedDraft()
            // Clicking the row of the draft already loaded does not reopen it, so unsaved edits in
            // the buffers are kept.
            if (selected != null && selected.id != beforeSelectedId) {
                openDraft(selected, persistCurrent = true)
            }
            editorFocused = false
            titleFocused = false
            return true
        }

        if (hitTest(layout.titleX, layout.titleY, layout.titleW, layout.titleH, mx, my)) {
            if (editingDraftId == null) createNewDraft()
            titleFocused = true
            editorFocused = false
            val tr = class_310.method_1551().field_1772
            // The offset subtracts the 3 px text inset used when drawing the title so the cursor
            // lands between the characters under the pointer.
            titleCursor = cursorColForX(tr, titleText, mx - (layout.titleX + 3))
            return true
        }

        if (handleFormatClick(layout.formatX, layout.formatY, layout.detailX + layout.detailW - 4, mx, my)) {
            return true
        }

        if (handleActionClick(layout.buttonX, layout.buttonY, editedContent(), mx, my)) {
            editorFocused = false
            titleFocused = false
            return true
        }

        if (hitTest(layout.editorX, layout.editorY, layout.editorW, layout.editorH, mx, my)) {
            if (editingDraftId == null) createNewDraft()
            editorFocused = true
            titleFocused = false
            clampCaret()

            val tr = class_310.method_1551().field_1772
            val relativeY = (my - (layout.editorY + 2)).coerceAtLeast(0)
            // The row under the pointer is found with the same 2 px top padding and line height as
            // renderEditor, offset by the scroll, and clamped to existing lines when the click is
            // below the text.
            val targetLine = (editorScroll + (relativeY / EDITOR_LINE_H)).coerceIn(0, editorLines.lastIndex)
            caretLine = targetLine
            caretCol = cursorColForX(tr, editorLines[caretLine], mx - (layout.editorX + 4))
            ensureCaretVisible()
            return true
        }

        editorFocused = false
        titleFocused = false
        return false
    }

    /**
     * The list gets the first chance at the wheel, then the format row, then the editor. Editor
     * scrolling moves dy whole lines, with positive dy moving toward the top; dy.toInt()
     * truncates, so a wheel step below 1.0 does not scroll.
     */
    fun onScroll(ws: WindowState, mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        val layout = computeLayout(ws)
        if (listWidget.onScroll(layout.listX, layout.listY, layout.listW, layout.listH, mx, my, dx, dy)) {
            return true
        }
        if (handleFormatScroll(layout, mx, my, dy)) {
            return true
        }

        if (!hitTest(layout.editorX, layout.editorY, layout.editorW, layout.editorH, mx, my)) {
            return false
        }

        val maxScroll = (editorLines.size - editorVisibleRows).coerceAtLeast(0)
        editorScroll = (editorScroll - dy.toInt()).coerceIn(0, maxScroll)
        return true
    }

    /**
     * Ctrl+S, Ctrl+N and the Alt format shortcuts work whatever has focus; after that a focused
     * title handles its own keys and stops the rest, and the editor keys need both focus and a
     * loaded draft.
     */
    fun onKeyPress(ws: WindowState, keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val ctrlDown = (modifiers and GLFW.GLFW_MOD_CONTROL) != 0

        if (ctrlDown && keyCode == GLFW.GLFW_KEY_S) {
            val saved = persistCurrentDraft(force = true)
            setStatus(if (saved) "Draft saved." else "No draft selected.")
            return true
        }

        if (ctrlDown && keyCode == GLFW.GLFW_KEY_N) {
            createNewDraft()
            return true
        }

        formattingCodeForShortcut(keyCode, modifiers)?.let { code ->
            insertFormattingCode(code)
            return true
        }

        if (titleFocused) {
            return when (keyCode) {
                GLFW.GLFW_KEY_BACKSPACE -> { titleBackspace(); true }
                GLFW.GLFW_KEY_DELETE -> { titleDeleteForward(); true }
                GLFW.GLFW_KEY_LEFT -> { titleCursor = (titleCursor - 1).coerceAtLeast(0); true }
                GLFW.GLFW_KEY_RIGHT -> { titleCursor = (titleCursor + 1).coerceAtMost(titleText.length); true }
                GLFW.GLFW_KEY_HOME -> { titleCursor = 0; true }
                GLFW.GLFW_KEY_END -> { titleCursor = titleText.length; true }
                // Enter leaves the title and moves focus to the editor rather than adding a line
                // to the title.
                GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    titleFocused = false
                    editorFocused = true
                    true
                }
                GLFW.GLFW_KEY_ESCAPE -> {
                    titleFocused = false
                    true
                }
                else -> false
            }
        }

        if (!editorFocused) return false
        if (editingDraftId == null) return false

        return when (keyCode) {
            GLFW.GLFW_KEY_ESCAPE -> { editorFocused = false; true }
            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> { insertNewLine(); true }
            GLFW.GLFW_KEY_BACKSPACE -> { backspace(); true }
            GLFW.GLFW_KEY_DELETE -> { deleteForward(); true }
            GLFW.GLFW_KEY_LEFT -> { moveLeft(); true }
            GLFW.GLFW_KEY_RIGHT -> { moveRight(); true }
            GLFW.GLFW_KEY_UP -> {
                clampCaret()
                caretLine = (caretLine - 1).coerceAtLeast(0)
                caretCol = caretCol.coerceAtMost(editorLines[caretLine].length)
                ensureCaretVisible()
                true
            }
            GLFW.GLFW_KEY_DOWN -> {
                clampCaret()
                caretLine = (caretLine + 1).coerceAtMost(editorLines.lastIndex)
                caretCol = caretCol.coerceAtMost(editorLines[caretLine].length)
                ensureCaretVisible()
                true
            }
            // Page keys move the scroll by one screen and place the caret on the new first (Page
            // Up) or last (Page Down) visible line, keeping its column where that line is long
            // enough.
            GLFW.GLFW_KEY_PAGE_UP -> {
                editorScroll = (editorScroll - editorVisibleRows).coerceAtLeast(0)
                caretLine = editorScroll.coerceIn(0, editorLines.lastIndex)
                caretCol = caretCol.coerceAtMost(editorLines[caretLine].length)
                ensureCaretVisible()
                true
            }
            GLFW.GLFW_KEY_PAGE_DOWN -> {
                val maxScroll = (editorLines.size - editorVisibleRows).coerceAtLeast(0)
                editorScroll = (editorScroll + editorVisibleRows).coerceAtMost(maxScroll)
                caretLine = (editorScroll + editorVisibleRows - 1).coerceIn(0, editorLines.lastIndex)
                caretCol = caretCol.coerceAtMost(editorLines[caretLine].length)
                ensureCaretVisible()
                true
            }
            // Home and End go to the start or end of the current line; with Ctrl they also move to
            // the first or last line.
            GLFW.GLFW_KEY_HOME -> {
                if (ctrlDown) caretLine = 0
                caretCol = 0
                ensureCaretVisible()
                true
            }
            GLFW.GLFW_KEY_END -> {
                if (ctrlDown) caretLine = editorLines.lastIndex
                caretCol = editorLines[caretLine].length
                ensureCaretVisible()
                true
            }
            // Tab has no tab character in the buffer; it inserts four spaces through insertChar so
            // each space marks the draft dirty.
            GLFW.GLFW_KEY_TAB -> {
                repeat(4) { insertChar(' ') }
                true
            }
            else -> false
        }
    }

    /**
     * Characters below code 32 are left to onKeyPress, and characters typed with Ctrl or Alt held
     * are dropped so shortcuts such as Alt+B do not also insert a letter. Text goes to the title
     * when it has focus, otherwise to a focused editor.
     */
    fun onCharTyped(ws: WindowState, c: Char, modifiers: Int): Boolean {
        if (c.code < 32) return false

        if (titleFocused) {
            val blockedMods = GLFW.GLFW_MOD_CONTROL or GLFW.GLFW_MOD_ALT
            if ((modifiers and blockedMods) != 0) return false
            if (editingDraftId == null) createNewDraft()
            insertTitleChar(c)
            return true
        }

        if (!editorFocused) return false
        val blockedMods = GLFW.GLFW_MOD_CONTROL or GLFW.GLFW_MOD_ALT
        if ((modifiers and blockedMods) != 0) return false
        if (editingDraftId == null) createNewDraft()
        insertChar(c)
        return true
    }
}

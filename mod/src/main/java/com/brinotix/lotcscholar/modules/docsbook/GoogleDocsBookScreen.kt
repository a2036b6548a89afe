/*
 * Runs a screen that imports a Google Doc as plain text into an editable source pane, formats it
 * into book pages with a preview, and writes those pages into a held book, splitting long text
 * across several books through a queue. Imported text lands in sourceArea, and formatAndPreview
 * turns it into lastFormat and the preview. writeToHeldBook and continueQueue pass those pages to
 * WritableBookHelper. sourceRevision ties lastFormat and pendingQueue to the text they were built
 * from, so edits mark the preview stale and drop the queue. persistState and restoreState mirror
 * this state through GoogleDocsBookSessionState, and the layout is recomputed on every render and
 * input call rather than cached.
 */
package com.brinotix.lotcscholar.modules.docsbook

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.integration.minecraft.MinecraftBookFormatter
import com.brinotix.lotcscholar.integration.minecraft.WritableBookHelper
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.widgets.TabButton

import kotlin.concurrent.thread

import net.minecraft.class_1268
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4068
import net.minecraft.class_437

import org.lwjgl.glfw.GLFW

/**
 * parent is handed back to method_1507 when the screen is closed through method_25419, so it may
 * be null.
 */
class GoogleDocsBookScreen(
    private val parent: class_437?,
    private val context: ClientContext
) : LegacyScreen(class_2561.method_43470("Google Docs to Book")) {

    /**
     * The onChange callback bumps sourceRevision and drops any queued remainder, except while
     * restoreState is running. A queue built from older text therefore cannot resume after an
     * edit.
     */
    private val sourceArea = CaptainsLogTextArea(
        maxLength = 1200000,
        placeholder = "Imported Google Docs text appears here. You can edit this before writing to a book.",
        onChange = {
            if (!restoringState) {
                // Bumping the revision makes buildStatsLine report the preview as stale. It also
                // lets continueQueue reject a queue whose sourceRevision no longer matches.
                sourceRevision++
                pendingQueue = null
            }
        }
    )
    /**
     * The preview is read-only and only filled by code: setPreviewWithReveal, tickPreviewReveal,
     * completePreviewRevealNow, restoreState and the clear paths.
     */
    private val previewArea = CaptainsLogTextArea(
        maxLength = 1200000,
        placeholder = "Formatted page preview appears here.",
        editable = false
    )

    /**
     * Both fields are lateinit and only created in method_25426. persistState, restoreState,
     * readMaxPages, buildStatsLine and syncFieldLayout check isInitialized before touching them.
     */
    private lateinit var docsField: class_342
    private lateinit var maxPagesField: class_342

    /**
     * Counts source edits. It is restored from session state, so it carries over between openings
     * of the screen.
     */
    private var sourceRevision = 0L
    /**
     * Holds the sourceRevision the current lastFormat was built from. -1 marks that nothing has
     * been formatted, so it never matches a real revision.
     */
    private var formattedRevision = -1L
    /**
     * Holds the page cap used by the last format. buildStatsLine compares it with the field's
     * current value to flag a stale preview, and shows it as the page total.
     */
    private var lastFormattedMaxPages = 100
    /**
     * Remainder state for a multi-book write. It is non-null only between a truncated write and
     * either the final queued book, a cancel, a clear or a source edit.
     */
    private var pendingQueue: PendingQueue? = null
    /**
     * Set only inside restoreState, so the sourceArea onChange callback can tell restored text
     * apart from user edits.
     */
    private var restoringState = false

    /**
     * The preview skin below is a copy of this skin with five colours replaced. Changes to the
     * scrollbar or placeholder colours here therefore apply to both panes.
     */
    private val sourceSkin = CaptainsLogTextArea.Skin(
        background = 0xFF2E2E18.toInt(),
        border = 0xFF6B6B35.toInt(),
        borderFocused = 0xFFB8B87A.toInt(),
        textColor = 0xFFC8C8A0.toInt(),
        placeholderColor = 0xFF5A5A30.toInt(),
        cursorColor = 0xFFE8C84A.toInt(),
        scrollbarTrack = 0xFF4A4A28.toInt(),
        scrollbarThumb = 0xFFB8B87A.toInt()
    )
    private val previewSkin = sourceSkin.copy(
        background = 0xF0D4D4A0.toInt(),
        border = 0xFFB8B87A.toInt(),
        borderFocused = 0xFFB8B87A.toInt(),
        textColor = 0xFF2A2A10.toInt(),
        cursorColor = 0xFF2A2A10.toInt()
    )

    /**
     * render shows statusMessage only while the current time is at or before statusUntilMs.
     * Setting a new status replaces the old one at once.
     */
    private var statusMessage = ""
    private var statusUntilMs = 0L
    /**
     * Set by importDoc before its worker thread starts and cleared in the posted callback. While
     * it is true, a further import is refused and the import button is drawn as active.
     */
    private var importInProgress = false

    /**
     * Holds the last successful format. The stats line reads it, and restoreState uses it to
     * rebuild the preview when no preview text was saved.
     */
    private var lastFormat: MinecraftBookFormatter.FormatResult? = null

    /**
     * Holds the full preview text while the reveal animation shows only a prefix of it.
     * persistState saves this full text, not the partial text shown in the pane.
     */
    private var previewFullText = ""
    /**
     * Holds the time in milliseconds when the reveal started. 0 means no reveal is running, and
     * every reveal method checks this first.
     */
    private var previewRevealStartedAt = 0L
    /**
     * Holds the prefix length last written to the preview, so tickPreviewReveal skips setText when
     * nothing changed. -1 marks an empty, reset preview.
     */
    private var previewLastVisibleLen = -1

    /**
     * Uses the same 60 characters per second as tickPreviewReveal. After 500 ms, 500*60/1000 = 30
     * characters are due, so a 100-character preview still counts as active.
     */
    private fun isPreviewRevealActive(): Boolean {
        if (previewRevealStartedAt == 0L) return false
        val charsPerSecond = 60L
        val elapsedMs = System.currentTimeMillis() - previewRevealStartedAt
        val visible = ((elapsedMs * charsPerSecond) / 1000L).toInt()
        return visible < previewFullText.length
    }
    /**
     * With reduced motion on, or with empty text, the whole text is set at once. Otherwise the
     * pane starts empty and tickPreviewReveal grows it each frame.
     */
    private fun setPreviewWithReveal(text: String) {
        previewFullText = text

        // Respect reduced motion setting.
        if (text.isNotEmpty() && !context.config.current.ui.reducedMotion) {
            previewRevealStartedAt = System.currentTimeMillis()
            previewLastVisibleLen = 0
            previewArea.setText("")
        } else {
            previewRevealStartedAt = 0L
            previewLastVisibleLen = text.length
            previewArea.setText(text)
        }
    }

    /**
     * Called when the preview is clicked during a reveal. It shows the full text and ends the
     * animation so later ticks do nothing.
     */
    private fun completePreviewRevealNow() {
        if (previewRevealStartedAt == 0L) return
        previewRevealStartedAt = 0L
        previewLastVisibleLen = previewFullText.length
        previewArea.setText(previewFullText)
    }

    /**
     * Runs at the start of every render, so the reveal advances with real time rather than per
     * frame. A slow frame just shows more characters at once.
     */
    private fun tickPreviewReveal() {
        if (previewRevealStartedAt == 0L) return

        val charsPerSecond = 60L
        val elapsedMs = System.currentTimeMillis() - previewRevealStartedAt
        val visible = ((elapsedMs * charsPerSecond) / 1000L).toInt()
            .coerceAtMost(previewFullText.length)

        // Skipping unchanged lengths avoids calling setText on every frame when two frames fall
        // within the same character step.
        if (visible == previewLastVisibleLen) return
        previewLastVisibleLen = visible

        // Reaching the full length writes the complete text and clears the start time, which ends
        // both this tick and isPreviewRevealActive.
        if (visible >= previewFullText.length) {
            previewArea.setText(previewFullText)
            previewRevealStartedAt = 0L
        } else {
            previewArea.setText(previewFullText.substring(0, visible))
        }
    }

    /**
     * A private mirror of GoogleDocsBookSessionState.QueueState, copied field by field in
     * persistState and restoreState. nextStartIndex and booksWritten change as queued books are
     * written. The other fields pin the text, its length and the page cap the queue was started
     * with.
     */
    private data class PendingQueue(
        var nextStartIndex: Int,
        var booksWritten: Int,
        val sourceRevision: Long,
        val sourceChars: Int,
        val maxPagesPerBook: Int
    )

    /**
     * Creates both input fields at positions taken from the current layout, registers them with
     * method_37063, and only then restores the saved session state. restoreState needs the fields
     * to exist.
     */
    override fun method_25426() {
        super.method_25426()
        val l = computeLayout()

        /**
         * docsField is given a length limit of 1024 characters, which leaves room for a full
         * document URL.
         */
        docsField = class_342(field_22793, fieldTextX(l.docField), fieldTextY(l.docField), fieldTextWidth(l.docField), l.docField.h, class_2561.method_43470("doc"))
        docsField.method_1880(1024)
        docsField.method_1858(false)
        docsField.method_47404(class_2561.method_43470("https://docs.google.com/document/d/<id>/edit"))
        method_37063(docsField)

        /**
         * A limit of 5 characters allows any value up to 99999 to be typed. readMaxPages then
         * clamps the value to 1-5000.
         */
        maxPagesField = class_342(field_22793, fieldTextX(l.maxPagesField), fieldTextY(l.maxPagesField), fieldTextWidth(l.maxPagesField), l.maxPagesField.h, class_2561.method_43470("max_pages"))
        maxPagesField.method_1880(5)
        maxPagesField.method_1858(false)
        maxPagesField.method_1852("100")
        method_37063(maxPagesField)

        restoreState()
    }

    /**
     * Drawing order matters. The reveal is ticked first, the fields are moved to the fresh layout,
     * and the panel background is drawn before the widgets so they paint over it. The fade wash
     * comes last, above everything.
     */
    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        tickPreviewReveal()
        val l = computeLayout()
        // Keeps the registered fields lined up with the drawn field boxes after a resize, because
        // the layout is recomputed on every frame.
        syncFieldLayout(l)
        drawPanelChrome(dc, l)

        val topBtns = topButtons(l)
        for (btn in topBtns) {
            val label = when (btn.action) {
                TopAction.NATIVE_COMPOSER -> "NativeComposer"
                TopAction.CAPTAINS_LOG -> "Log"
                TopAction.ROLEPLAY_DATE -> "Date"
            }
            drawButton(dc, btn.rect, label, btn.rect.contains(mx.toDouble(), my.toDouble()))
        }

        dc.method_27535(field_22793, class_2561.method_43470("Google Doc"), l.docLabelX, l.docLabelY, 0xFFC8C8A0.toInt())
        drawField(dc, l.docField, docsField.method_25370())
        drawButton(dc, l.docImportButton, if (importInProgress) "Importing..." else "Import Doc", l.docImportButton.contains(mx.toDouble(), my.toDouble()), importInProgress)

        dc.method_27535(field_22793, class_2561.method_43470("Max Pages"), l.maxPagesLabelX, l.maxPagesLabelY, 0xFFC8C8A0.toInt())
        drawField(dc, l.maxPagesField, maxPagesField.method_25370())

        val mainBtns = mainButtons(l)
        for (btn in mainBtns) {
            val label = when (btn.action) {
                MainAction.IMPORT_DOC -> "Re-import"
                MainAction.FORMAT_PREVIEW -> "Format"
                MainAction.WRITE_HELD_BOOK -> "Write Book"
                MainAction.CONTINUE_QUEUE -> "Continue"
                MainAction.CANCEL_QUEUE -> "Cancel Queue"
                MainAction.COPY_SOURCE -> "Copy Text"
                MainAction.CLEAR_ALL -> "Clear"
            }
            drawButton(dc, btn.rect, label, btn.rect.contains(mx.toDouble(), my.toDouble()))
        }

        dc.method_27535(field_22793, class_2561.method_43470("Source Text"), l.source.x + 2, l.source.y - (field_22793.field_2000 + 2), 0xFFE8C84A.toInt())
        sourceArea.render(dc, field_22793, l.source.x, l.source.y, l.source.w, l.source.h, mx, my, delta, sourceSkin)

        dc.method_27535(field_22793, class_2561.method_43470("Book Preview"), l.preview.x + 2, l.preview.y - (field_22793.field_2000 + 2), 0xFFE8C84A.toInt())
        previewArea.render(dc, field_22793, l.preview.x, l.preview.y, l.preview.w, l.preview.h, mx, my, delta, previewSkin)

        val stats = buildStatsLine()
        // Places the stats line just above the bottom edge of the preview. The coerceAtLeast keeps
        // it from rising above preview.y + 2 when the pane is very short.
        val statsY = (l.preview.y + l.preview.h - field_22793.field_2000 - 4).coerceAtLeast(l.preview.y + 2)
        dc.method_27535(field_22793, class_2561.method_43470(stats), l.preview.x + 2, statsY, 0xFF9A9A70.toInt())

        val now = System.currentTimeMillis()
        // An expired or blank status is simply not drawn. Nothing clears statusMessage.
        if (statusMessage.isNotBlank() && now <= statusUntilMs) {
            dc.method_27535(field_22793, class_2561.method_43470(statusMessage), l.panel.x + 8, l.statusY, 0xFF9A9A70.toInt())
        }

        // Draws only the registered children that are class_4068, which here are the two input
        // fields.
        for (child in method_25396()) {
            if (child is class_4068) {
                child.method_25394(dc, mx, my, delta)
            }
        }
        if (!context.config.current.ui.reducedMotion) drawOpenFadeWash(dc)
    }

    /**
     * Checks are made in priority order, and the first match consumes the click: navigation
     * buttons, the import button, the action buttons, the source pane, then the preview. Focus is
     * cleared on the panes that were not hit.
     */
    override fun mouseClicked(mx: Double, my: Double, button: Int): Boolean {
        val l = computeLayout()

        for (btn in topButtons(l)) {
            if (btn.rect.contains(mx, my)) {
                handleTopAction(btn.action)
                return true
            }
        }

        if (l.docImportButton.contains(mx, my)) {
            handleMainAction(MainAction.IMPORT_DOC)
            return true
        }

        for (btn in mainButtons(l)) {
            if (btn.rect.contains(mx, my)) {
                handleMainAction(btn.action)
                return true
            }
        }

        // A click taken by the source pane removes focus from the preview and from docsField, so
        // typed keys go only to the source text.
        if (sourceArea.mouseClicked(field_22793, l.source.x, l.source.y, l.source.w, l.source.h, mx, my, button)) {
            previewArea.setFocused(false)
            docsField.method_25365(false)
            return true
        }

        // A left click on the preview during a reveal only finishes the reveal and is not passed
        // to the preview pane. This avoids selecting or placing a cursor in text that is still
        // changing.
        if (button == 0 && isPreviewRevealActive() && l.preview.contains(mx, my)) {
            completePreviewRevealNow()
            sourceArea.setFocused(false)
            return true
        }

        if (previewArea.mouseClicked(field_22793, l.preview.x, l.preview.y, l.preview.w, l.preview.h, mx, my, button)) {
            sourceArea.setFocused(false)
            return true
        }

        // Clicks outside both panes unfocus them before the base class handles the click, for
        // example to focus an input field.
        if (!l.source.contains(mx, my)) sourceArea.setFocused(false)
        if (!l.preview.contains(mx, my)) previewArea.setFocused(false)

        return super.mouseClicked(mx, my, button)
    }

    /**
     * Only the vertical amount is forwarded to the panes. The source pane gets the first chance to
     * consume the scroll, then the preview.
     */
    override fun method_25401(mx: Double, my: Double, hAmount: Double, vAmount: Double): Boolean {
        val l = computeLayout()
        if (sourceArea.mouseScrolled(field_22793, l.source.x, l.source.y, l.source.w, l.source.h, mx, my, vAmount)) {
            return true
        }
        if (previewArea.mouseScrolled(field_22793, l.preview.x, l.preview.y, l.preview.w, l.preview.h, mx, my, vAmount)) {
            return true
        }
        return super.method_25401(mx, my, hAmount, vAmount)
    }

    override fun mouseDragged(mx: Double, my: Double, button: Int, dx: Double, dy: Double): Boolean {
        val l = computeLayout()
        if (sourceArea.mouseDragged(field_22793, l.source.x, l.source.y, l.source.w, l.source.h, mx, my, button)) {
            return true
        }
        if (previewArea.mouseDragged(field_22793, l.preview.x, l.preview.y, l.preview.w, l.preview.h, mx, my, button)) {
            return true
        }
        return super.mouseDragged(mx, my, button, dx, dy)
    }

    /**
     * Both panes are always told about the release before the results are combined. This way
     * neither pane keeps a drag in progress when the other one handled the release.
     */
    override fun mouseReleased(mx: Double, my: Double, button: Int): Boolean {
        val srcHandled = sourceArea.mouseReleased(button)
        val previewHandled = previewArea.mouseReleased(button)
        if (srcHandled || previewHandled) return true
        return super.mouseReleased(mx, my, button)
    }

    /**
     * Escape is caught first, so it closes the screen through method_25419, and so persists state,
     * even while a text pane has focus.
     */
    override fun keyPressed(key: Int, scan: Int, modifiers: Int): Boolean {
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            method_25419()
            return true
        }

        // Enter while docsField has focus starts an import. Because this check comes first,
        // Ctrl+Enter in that field also imports rather than writing.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && docsField.method_25370()) {
            handleMainAction(MainAction.IMPORT_DOC)
            return true
        }

        // Ctrl+Enter anywhere else writes to the held book before the panes see the key, so it
        // does not insert a newline in the source.
        if ((modifiers and GLFW.GLFW_MOD_CONTROL) != 0 && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            handleMainAction(MainAction.WRITE_HELD_BOOK)
            return true
        }

        // The source pane is offered keys before the read-only preview. A key is passed to the
        // base class only when neither pane consumes it.
        if (sourceArea.keyPressed(key, scan, modifiers)) {
            return true
        }
        if (previewArea.keyPressed(key, scan, modifiers)) {
            return true
        }

        return super.keyPressed(key, scan, modifiers)
    }

    override fun charTyped(c: Char, modifiers: Int): Boolean {
        if (sourceArea.charTyped(c, modifiers)) {
            return true
        }
        if (previewArea.charTyped(c, modifiers)) {
            return true
        }
        return super.charTyped(c, modifiers)
    }

    /**
     * Saves state before switching method_1507 to parent, so reopening the screen shows the same
     * text, preview and queue.
     */
    override fun method_25419() {
        persistState()
        field_22787?.method_1507(parent)
    }

    override fun method_25421(): Boolean = false

    /**
     * Also persists here, so state is saved even when the screen is left by a path other than
     * method_25419.
     */
    override fun method_25432() {
        persistState()
        super.method_25432()
    }

    /**
     * State is saved before the other module screen opens, because that screen is opened with this
     * one as its parent. A missing module only sets a status message.
     */
    private fun handleTopAction(action: TopAction) {
        persistState()
        when (action) {
            TopAction.NATIVE_COMPOSER -> {
                if (!openModuleScreen("nativecomposer")) {
                    setStatus("NativeComposer module not installed.")
                }
            }
            TopAction.CAPTAINS_LOG -> {
                if (!openModuleScreen("captainslog")) {
                    setStatus("Captain's Log module not installed.")
                }
            }
            TopAction.ROLEPLAY_DATE -> {
                if (!openModuleScreen("rpdate")) {
                    setStatus("Roleplay Date module not installed.")
                }
            }
        }
    }

    /**
     * Returns false when ModuleManager has no module with that id, or when the module found is not
     * a HasScreen.
     */
    private fun openModuleScreen(moduleId: String): Boolean {
        val screen = ModuleManager.byId(moduleId) as? HasScreen ?: return false
        screen.openScreen(this)
        return true
    }

    /**
     * Only COPY_SOURCE and CLEAR_ALL are handled inline. The other actions delegate to their own
     * methods.
     */
    private fun handleMainAction(action: MainAction) {
        when (action) {
            MainAction.IMPORT_DOC -> importDoc()
            MainAction.FORMAT_PREVIEW -> formatWithAutoImport()
            MainAction.WRITE_HELD_BOOK -> writeToHeldBook()
            MainAction.CONTINUE_QUEUE -> continueQueue()
            MainAction.CANCEL_QUEUE -> cancelQueue()
            MainAction.COPY_SOURCE -> {
                val text = sourceArea.getText()
                if (text.isBlank()) {
                    setStatus("Nothing to copy.")
                } else {
                    context.clipboard.copy(text)
                    setStatus("Source text copied.")
                }
            }
            // Resets every preview, format and queue field to its empty value. formattedRevision
            // goes back to -1 so a fresh format is needed, and the page cap is re-read without
            // showing any error.
            MainAction.CLEAR_ALL -> {
                sourceArea.clear()
                previewArea.clear()
                previewFullText = ""
                previewRevealStartedAt = 0L
                previewLastVisibleLen = -1
                lastFormat = null
                formattedRevision = -1L
                // Re-reading the field here keeps the stats line from flagging a stale preview
                // right after a clear. If the field cannot be parsed, 100 is used.
                lastFormattedMaxPages = readMaxPages(showStatusOnError = false) ?: 100
                pendingQueue = null
                setStatus("Cleared source and preview.")
            }
        }
    }

    /**
     * onSuccess runs only after a successful fetch, once the text has been set and previewed. The
     * format and write actions use it to continue after an automatic import.
     */
    private fun importDoc(onSuccess: (() -> Unit)? = null) {
        if (importInProgress) {
            setStatus("Import already in progress.")
            return
        }
        val input = docsField.method_1882().trim()
        if (input.isBlank()) {
            setStatus("Paste a Google Docs URL or ID first.")
            return
        }

        importInProgress = true
        setStatus("Importing from Google Docs...", 3800L)
        // The fetch runs on a daemon worker thread so the screen keeps rendering while it waits.
        // The worker does not touch any screen state itself.
        thread(isDaemon = true, name = "google-doc-import") {
            val result = GoogleDocsService.fetchPlainText(input, context.config.current.googleDocsUrl)
            // The result is handed to field_22787's execute. importInProgress, the text panes and
            // the status are therefore only changed inside that callback.
            field_22787?.execute {
                importInProgress = false
                when (result) {
                    is GoogleDocsService.FetchResult.Ok -> {
                        sourceArea.setText(result.value.text)
                        // An import always previews from the start of the text, using the current
                        // page cap, and shows no status of its own. A bad value in the field falls
                        // back to 100.
                        val previewMaxPages = readMaxPages(showStatusOnError = false) ?: 100
                        formatAndPreview(showStatus = false, startCharIndex = 0, maxPages = previewMaxPages)
                        // truncated comes from the format that was just made. A doc longer than
                        // the cap reports its page limit here.
                        val suffix = if (lastFormat?.truncated == true) {
                            " (truncated to $previewMaxPages pages)."
                        } else {
                            "."
                        }
                        setStatus("Imported doc ${result.value.docId} as plain text$suffix", 4000L)
                        onSuccess?.invoke()
                    }
                    is GoogleDocsService.FetchResult.Error -> {
                        setStatus(result.value.message, 4200L)
                    }
                }
            }
        }
    }

    /**
     * Returns early on an unparseable page cap, before any import starts. When the source is empty
     * but a doc URL or ID is entered, the doc is imported first and formatted in the callback.
     */
    private fun formatWithAutoImport() {
        val maxPages = readMaxPages(showStatusOnError = true) ?: return

        if (sourceArea.getText().isBlank() && docsField.method_1882().trim().isNotBlank()) {
            importDoc {
                formatAndPreview(showStatus = true, startCharIndex = 0, maxPages = maxPages)
            }
            return
        }

        formatAndPreview(showStatus = true, startCharIndex = 0, maxPages = maxPages)
    }

    /**
     * Returns null without touching lastFormat when no pages remain from startCharIndex. A blank
     * source returns null too, but first clears the preview and lastFormat. continueQueue relies
     * on the null result to detect the end of the queue.
     */
    private fun formatAndPreview(showStatus: Boolean, startCharIndex: Int = 0, maxPages: Int = 100): MinecraftBookFormatter.FormatResult? {
        val text = sourceArea.getText()
        if (text.isBlank()) {
            previewArea.clear()
            previewFullText = ""
            previewRevealStartedAt = 0L
            previewLastVisibleLen = -1
            lastFormat = null
            if (showStatus) setStatus("No source text to format.")
            return null
        }

        // startCharIndex lets a queued book resume where the previous book ended. maxPages caps
        // this volume, and volume.hasMore reports that text remains past endIndex.
        val volume = MinecraftBookFormatter.formatVolume(text, field_22793, startCharIndex, maxPages)
        if (volume.pages.isEmpty()) {
            if (showStatus) setStatus("No remaining text to format.")
            return null
        }

        // writtenChars is set to endIndex, which counts characters from the start of the text, not
        // only those in this volume.
        val result = MinecraftBookFormatter.FormatResult(
            pages = volume.pages,
            truncated = volume.hasMore,
            sourceChars = volume.sourceChars,
            writtenChars = volume.endIndex,
            startIndex = volume.startIndex,
            endIndex = volume.endIndex
        )
        lastFormat = result
        // Recording the revision and the page cap together is what lets buildStatsLine decide
        // whether the preview is stale.
        formattedRevision = sourceRevision
        lastFormattedMaxPages = maxPages

        setPreviewWithReveal(buildPreview(result.pages))
        if (showStatus) {
            // Shows a one-based inclusive range. For example, startIndex 0 and endIndex 2500 are
            // shown as chars 1-2500.
            val rangeStart = result.startIndex + 1
            val rangeEnd = result.endIndex
            val truncMark = if (result.truncated) " (queue continues)" else ""
            setStatus("Formatted ${result.pages.size}/$maxPages page(s), chars $rangeStart-$rangeEnd$truncMark.")
        }
        return result
    }

    /**
     * Every write starts from character 0 and replaces any existing queue. Pressing Write Book
     * again therefore restarts a multi-book job from the first book.
     */
    private fun writeToHeldBook() {
        val mc = field_22787 ?: return
        val player = mc.field_1724 ?: run {
            setStatus("Join a world before writing to a book.")
            return
        }

        if (sourceArea.getText().isBlank()) {
            val docsInput = docsField.method_1882().trim()
            if (docsInput.isNotBlank()) {
                // After a successful import this re-enters when the source text is filled in.
                importDoc { if (sourceArea.getText().isNotBlank()) writeToHeldBook() }
            } else {
                setStatus("No source text. Import a doc or paste text first.")
            }
            return
        }

        val maxPages = readMaxPages(showStatusOnError = true) ?: return
        // Checks method_6047 before method_6079, so when both hold field_8674 the
        // class_1268.field_5808 hand is used.
        val hand = when {
            player.method_6047().method_31574(class_1802.field_8674) -> class_1268.field_5808
            player.method_6079().method_31574(class_1802.field_8674) -> class_1268.field_5810
            else -> null
        }
        if (hand == null) {
            setStatus("Hold a Book & Quill in your main hand or off-hand.")
            return
        }

        // Formats again just before writing, so the book gets the current text and page cap even
        // if the preview is stale.
        val result = formatAndPreview(showStatus = false, startCharIndex = 0, maxPages = maxPages) ?: return
        // A non-null return is an error message. In that case the queue is left unchanged.
        val err = WritableBookHelper.setHeldPages(player, hand, result.pages, maxPages = maxPages)
        if (err != null) {
            setStatus("Book write failed: $err", 4200L)
            return
        }

        // A truncated write starts a queue at the first unwritten character and counts this book
        // as book 1.
        if (result.truncated) {
            pendingQueue = PendingQueue(
                nextStartIndex = result.endIndex,
                booksWritten = 1,
                sourceRevision = sourceRevision,
                sourceChars = result.sourceChars,
                maxPagesPerBook = maxPages
            )
            // Example: 12000 source characters with endIndex 5000 leave 7000 characters to report.
            // The coerceAtLeast keeps the count from going below 0.
            val remaining = (result.sourceChars - result.endIndex).coerceAtLeast(0)
            setStatus(
                "Wrote book 1 (${result.pages.size}/$maxPages pages). $remaining chars remain. Hold another Book & Quill, press Continue, or Cancel Queue.",
                5600L
            )
        } else {
            pendingQueue = null
            setStatus("Wrote ${result.pages.size}/$maxPages page(s) to held book.", 4200L)
        }
    }

    /**
     * Writes the next volume of a queue started by writeToHeldBook. It uses the page cap stored in
     * the queue rather than the field's current value.
     */
    private fun continueQueue() {
        val queue = pendingQueue
        if (queue == null) {
            setStatus("No queued remainder. Press Write Book to start.")
            return
        }
        // A mismatched revision means the text was edited after the queue began, so the stored
        // offsets no longer match the text. The queue is dropped instead of resumed.
        if (queue.sourceRevision != sourceRevision) {
            pendingQueue = null
            setStatus("Source text changed. Queue canceled; press Write Book to restart.")
            return
        }

        val mc = field_22787 ?: return
        val player = mc.field_1724 ?: run {
            setStatus("Join a world before writing queued books.")
            return
        }

        val hand = when {
            player.method_6047().method_31574(class_1802.field_8674) -> class_1268.field_5808
            player.method_6079().method_31574(class_1802.field_8674) -> class_1268.field_5810
            else -> null
        }
        if (hand == null) {
            setStatus("Hold a fresh Book & Quill, then press Continue.")
            return
        }

        val result = formatAndPreview(showStatus = false, startCharIndex = queue.nextStartIndex, maxPages = queue.maxPagesPerBook)
        // Null means nothing is left from nextStartIndex, or the source went blank. The queue is
        // finished and nothing is written.
        if (result == null) {
            pendingQueue = null
            setStatus("Queue complete.")
            return
        }

        val err = WritableBookHelper.setHeldPages(player, hand, result.pages, maxPages = queue.maxPagesPerBook)
        if (err != null) {
            setStatus("Book write failed: $err", 4200L)
            return
        }

        // The queue object is changed in place. pendingQueue still refers to it, so the new count
        // and offset persist.
        queue.booksWritten++
        if (result.truncated) {
            queue.nextStartIndex = result.endIndex
            val remaining = (queue.sourceChars - queue.nextStartIndex).coerceAtLeast(0)
            setStatus(
                "Wrote queued book ${queue.booksWritten} (${result.pages.size}/${queue.maxPagesPerBook} pages). $remaining chars remain. Hold another Book & Quill and press Continue.",
                5600L
            )
        } else {
            pendingQueue = null
            setStatus("Queue complete. Wrote final queued book ${queue.booksWritten} (${result.pages.size}/${queue.maxPagesPerBook} pages).", 4600L)
        }
    }

    /**
     * Only clears the queue. The source, preview and already written books are left as they are.
     */
    private fun cancelQueue() {
        if (pendingQueue == null) {
            setStatus("No active queue to cancel.")
            return
        }
        pendingQueue = null
        setStatus("Queued remainder canceled.")
    }

    /**
     * Does nothing until method_25426 has created the fields. This covers an early call from
     * method_25432.
     */
    private fun persistState() {
        if (!::docsField.isInitialized || !::maxPagesField.isInitialized) return
        GoogleDocsBookSessionState.docsInput = docsField.method_1882()
        GoogleDocsBookSessionState.maxPagesInput = maxPagesField.method_1882()
        GoogleDocsBookSessionState.sourceText = sourceArea.getText()
        // Saves the full reveal text when it exists, so a preview closed mid-reveal comes back
        // complete.
        GoogleDocsBookSessionState.previewText = if (previewFullText.isNotEmpty()) previewFullText else previewArea.getText()
        GoogleDocsBookSessionState.sourceRevision = sourceRevision
        GoogleDocsBookSessionState.formattedRevision = formattedRevision
        GoogleDocsBookSessionState.lastFormattedMaxPages = lastFormattedMaxPages
        GoogleDocsBookSessionState.lastFormat = lastFormat
        // The queue is stored as a separate QueueState copy, so the session state does not hold
        // this screen's PendingQueue object.
        GoogleDocsBookSessionState.queueState = pendingQueue?.let {
            GoogleDocsBookSessionState.QueueState(
                nextStartIndex = it.nextStartIndex,
                booksWritten = it.booksWritten,
                sourceRevision = it.sourceRevision,
                sourceChars = it.sourceChars,
                maxPagesPerBook = it.maxPagesPerBook
            )
        }
    }

    /**
     * Restores in an order where the counters and queue are set before sourceArea.setText. Because
     * restoringState is set, an onChange from that setText neither bumps the restored
     * sourceRevision nor drops the restored queue.
     */
    private fun restoreState() {
        if (!::docsField.isInitialized || !::maxPagesField.isInitialized) return
        restoringState = true
        try {
            docsField.method_1852(GoogleDocsBookSessionState.docsInput)
            // A blank saved value is replaced with "100", so the field never starts empty.
            maxPagesField.method_1852(GoogleDocsBookSessionState.maxPagesInput.ifBlank { "100" })

            sourceRevision = GoogleDocsBookSessionState.sourceRevision
            formattedRevision = GoogleDocsBookSessionState.formattedRevision
            // Keeps the stats denominator at 1 or more, even if the saved cap is 0 or negative.
            lastFormattedMaxPages = GoogleDocsBookSessionState.lastFormattedMaxPages.coerceAtLeast(1)
            lastFormat = GoogleDocsBookSessionState.lastFormat
            pendingQueue = GoogleDocsBookSessionState.queueState?.let {
                PendingQueue(
                    nextStartIndex = it.nextStartIndex,
                    booksWritten = it.booksWritten,
                    sourceRevision = it.sourceRevision,
                    sourceChars = it.sourceChars,
                    maxPagesPerBook = it.maxPagesPerBook
                )
            }

            // The finally block clears restoringState even if one of these calls throws, so later
            // user edits still bump the revision.
            sourceArea.setText(GoogleDocsBookSessionState.sourceText)

            // A restored preview is shown whole with no reveal. Saved preview text takes priority,
            // then a preview rebuilt from lastFormat, then an empty pane.
            if (GoogleDocsBookSessionState.previewText.isNotBlank()) {
                previewArea.setText(GoogleDocsBookSessionState.previewText)
                previewFullText = GoogleDocsBookSessionState.previewText
                previewRevealStartedAt = 0L
                previewLastVisibleLen = previewFullText.length
            } else {
                val cached = lastFormat
                if (cached != null) {
                    val preview = buildPreview(cached.pages)
                    previewArea.setText(preview)
                    previewFullText = preview
                    previewRevealStartedAt = 0L
                    previewLastVisibleLen = previewFullText.length
                } else {
                    previewArea.clear()
                    previewFullText = ""
                    previewRevealStartedAt = 0L
                    previewLastVisibleLen = -1
                }
            }
        } finally {
            restoringState = false
        }
    }

    /**
     * Each page gets a "[Page n/total]" header and is followed by a blank line, except the last
     * one. For example, ["ab", ""] becomes "[Page 1/2]\nab\n\n[Page 2/2]".
     */
    private fun buildPreview(pages: List<String>): String {
        if (pages.isEmpty()) return ""
        // Reserves 26 extra characters per page for the header and separators, so the builder
        // seldom has to grow.
        val out = StringBuilder(pages.sumOf { it.length + 26 })
        pages.forEachIndexed { idx, page ->
            out.append("[Page ").append(idx + 1).append('/').append(pages.size).append(']')
            // An empty page keeps its header but gets no newline after it.
            if (page.isNotEmpty()) out.append('\n').append(page)
            if (idx < pages.lastIndex) out.append("\n\n")
        }
        return out.toString()
    }

    /**
     * Returns null only for non-numeric input. Any numeric input is clamped to 1-5000 and written
     * back to the field when it differs.
     */
    private fun readMaxPages(showStatusOnError: Boolean): Int? {
        // Falls back to 100 before the fields exist, so early callers still get a usable cap.
        if (!::maxPagesField.isInitialized) return 100
        val raw = maxPagesField.method_1882().trim()
        // An empty field is refilled with "100" here. This is the one case where the write-back
        // happens even when showStatusOnError is false.
        if (raw.isEmpty()) {
            maxPagesField.method_1852("100")
            return 100
        }
        val parsed = raw.toIntOrNull()
        if (parsed == null) {
            if (showStatusOnError) setStatus("Max pages must be a whole number.")
            return null
        }
        val clamped = parsed.coerceIn(1, 5000)
        // Compares text rather than numbers, so normalising also counts as clamping. For example,
        // "7000" becomes "5000", and "0050" is rewritten to "50" with the clamped message even
        // though 50 is in range.
        if (clamped.toString() != raw) {
            maxPagesField.method_1852(clamped.toString())
            if (showStatusOnError) {
                setStatus("Max pages clamped to $clamped (allowed 1-5000).")
            }
        }
        return clamped
    }

    /**
     * Runs every frame to build one line of counts. If nothing has been formatted it shows 0 pages
     * against the configured cap. Otherwise it shows the pages of the last format, its volume
     * size, the remainder when truncated, a stale flag, and queue progress.
     */
    private fun buildStatsLine(): String {
        val sourceChars = sourceArea.getText().length
        val stats = lastFormat
        val queue = pendingQueue
        // This runs every frame from render, so the field is only read here and never rewritten
        // while the user types. An empty field counts as 100, and out-of-range input is clamped.
        val configuredMaxPages = if (!::maxPagesField.isInitialized) 100
            else maxPagesField.method_1882().trim().ifEmpty { "100" }.toIntOrNull()?.coerceIn(1, 5000) ?: lastFormattedMaxPages
        // The page total shown comes from the last format, not from the field. This keeps the
        // "pages/cap" pair consistent with the pages actually in the preview.
        val previewMaxPages = lastFormattedMaxPages.coerceAtLeast(1)
        val queueStats = if (queue != null) {
            val remaining = (queue.sourceChars - queue.nextStartIndex).coerceAtLeast(0)
            "  |  Queue: ${queue.booksWritten} book(s) written, $remaining chars remain @ ${queue.maxPagesPerBook} pages/book"
        } else {
            ""
        }
        if (stats == null) {
            return "Source chars: $sourceChars  |  Pages: 0/$configuredMaxPages$queueStats"
        }

        // The preview is stale when the text changed after formatting, or when the cap now typed
        // differs from the cap used. For example, formatting at 100 and then typing 50 flags it.
        val stale = formattedRevision != sourceRevision || configuredMaxPages != lastFormattedMaxPages
        return if (stats.truncated) {
            "Source chars: $sourceChars  |  Book pages: ${stats.pages.size}/$previewMaxPages" +
                "  |  Volume chars: ${stats.volumeChars}  |  Remaining after volume: ${stats.sourceChars - stats.endIndex}" +
                (if (stale) "  |  Preview stale (reformat needed)" else "") + queueStats
        } else {
            "Source chars: $sourceChars  |  Book pages: ${stats.pages.size}/$previewMaxPages" +
                "  |  Volume chars: ${stats.volumeChars}" +
                (if (stale) "  |  Preview stale (reformat needed)" else "") + queueStats
        }
    }

    /**
     * Draws the title, cut to the panel width less padding, and the pane backgrounds.
     */
    private fun drawPanelChrome(dc: class_332, l: Layout) {
        val titleText = field_22793.method_27523("Google Docs to Minecraft Book", (l.panel.w - 16).coerceAtLeast(1))
        dc.method_27535(field_22793, class_2561.method_43470(titleText), l.panel.x + 8, l.panel.y + 4, 0xFFE8C84A.toInt())

        // Column guides
        dc.method_25294(l.source.x - 2, l.source.y - 2, l.preview.x + l.preview.w + 2, l.source.y + l.source.h + 2, 0xFFB8B87A.toInt())
        // The light fill drawn just before this spans both columns, 2 pixels wider on each side.
        // After the two pane fills, it is left showing as a frame around the panes and a divider
        // between them.
        dc.method_25294(l.source.x, l.source.y, l.source.x + l.source.w, l.source.y + l.source.h, 0xFF2E2E18.toInt())
        dc.method_25294(l.preview.x, l.preview.y, l.preview.x + l.preview.w, l.preview.y + l.preview.h, 0xF0D4D4A0.toInt())
    }

    /**
     * The field's own box is drawn here. The registered class_342 widget is drawn later by the
     * children loop.
     */
    private fun drawField(dc: class_332, rect: Rect, focused: Boolean) {
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0xFF1A1A0A.toInt())
        val border = if (focused) 0xFFB8B87A.toInt() else 0xFF6B6B35.toInt()
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, border)
    }

    /**
     * All screen buttons are drawn with TabButton. active is true only for the import button while
     * an import is running.
     */
    private fun drawButton(dc: class_332, rect: Rect, label: String, hovered: Boolean, active: Boolean = false) {
        TabButton.render(dc, field_22793, rect.x, rect.y, rect.w, rect.h, label, active = active, hovered = hovered)
    }

    private fun fieldTextX(rect: Rect): Int = rect.x + 4

    /**
     * Centres one line of text vertically in the box. For a 20-pixel box and a field_2000 of 9:
     * (20-9)/2 = 5, plus 1, so the text starts 6 pixels down.
     */
    private fun fieldTextY(rect: Rect): Int = rect.y + ((rect.h - field_22793.field_2000).coerceAtLeast(0) / 2) + 1

    /**
     * Leaves 4 pixels of padding on each side, but never returns a width below 1.
     */
    private fun fieldTextWidth(rect: Rect): Int = (rect.w - 8).coerceAtLeast(1)

    /**
     * Moves the existing widgets instead of recreating them, so their text and focus survive a
     * resize.
     */
    private fun syncFieldLayout(l: Layout) {
        if (::docsField.isInitialized) {
            docsField.method_46421(fieldTextX(l.docField))
            docsField.method_46419(fieldTextY(l.docField))
            docsField.method_25358(fieldTextWidth(l.docField))
        }
        if (::maxPagesField.isInitialized) {
            maxPagesField.method_46421(fieldTextX(l.maxPagesField))
            maxPagesField.method_46419(fieldTextY(l.maxPagesField))
            maxPagesField.method_25358(fieldTextWidth(l.maxPagesField))
        }
    }

    /**
     * The three buttons are right-aligned in the panel. Widths are placed from the rightmost
     * button leftwards with a 4-pixel gap. The first list, filled with left-aligned rects, is
     * fully overwritten by the loop.
     */
    private fun topButtons(l: Layout): List<ButtonRect<TopAction>> {
        val h = 20
        val gap = 4
        val specs = listOf(
            TopAction.NATIVE_COMPOSER to 108,
            TopAction.CAPTAINS_LOG to 54,
            TopAction.ROLEPLAY_DATE to 60
        )
        // For a 200-pixel panel, 176 pixels are available for widths 108, 54 and 60 (222 in
        // total). scaledWidths returns 86, 43 and 47.
        val widths = scaledWidths(
            specs.map { it.second },
            totalAvailable = (l.panel.w - 16 - gap * (specs.size - 1)).coerceAtLeast(specs.size),
            preferredMin = 42
        )
        val out = MutableList(specs.size) { idx ->
            ButtonRect(Rect(l.panel.x + 8, l.topButtonsY, widths[idx], h), specs[idx].first)
        }
        var rightX = l.panel.x + l.panel.w - 8
        for (idx in specs.indices.reversed()) {
            val w = widths[idx]
            val x = rightX - w
            out[idx] = ButtonRect(Rect(x, l.topButtonsY, w, h), specs[idx].first)
            rightX = x - gap
        }
        return out
    }

    /**
     * Returns the actions in two centred rows: formatting and writing actions first, then copy and
     * clear.
     */
    private fun mainButtons(l: Layout): List<ButtonRect<MainAction>> {
        val row1 = listOf(
            MainAction.FORMAT_PREVIEW to 72,
            MainAction.WRITE_HELD_BOOK to 96,
            MainAction.CONTINUE_QUEUE to 84,
            MainAction.CANCEL_QUEUE to 118
        )
        val row2 = listOf(
            MainAction.COPY_SOURCE to 90,
            MainAction.CLEAR_ALL to 62
        )

        // Row 2 asks for a larger minimum width, 88, than row 1 does, 72.
        return buildMainButtonRow(l, row1, l.actionButtonsRow1Y, minWidth = 72) +
            buildMainButtonRow(l, row2, l.actionButtonsRow2Y, minWidth = 88)
    }

    /**
     * The widths are scaled to fit, and the whole row is centred in the panel. Each button starts
     * 6 pixels after the previous one ends.
     */
    private fun buildMainButtonRow(
        l: Layout,
        specs: List<Pair<MainAction, Int>>,
        y: Int,
        minWidth: Int
    ): List<ButtonRect<MainAction>> {
        if (specs.isEmpty()) return emptyList()

        val h = 20
        val gap = 6
        // Example for a 400-pixel panel: maxWidth is 384. Row 1 has 366 pixels for its widths (384
        // minus 3 gaps of 6). Its base widths 72, 96, 84 and 118 become 73, 94, 83 and 116, which
        // fill the row exactly with no centring offset.
        val maxWidth = (l.panel.w - 16).coerceAtLeast(specs.size)
        val widths = scaledWidths(
            base = specs.map { it.second },
            totalAvailable = (maxWidth - gap * (specs.size - 1)).coerceAtLeast(specs.size),
            preferredMin = minWidth
        )
        val totalWidth = widths.sum() + gap * (specs.size - 1)
        // A row narrower than the panel is centred. A row that still overflows is left-aligned at
        // the inner edge rather than shifted left.
        var x = l.panel.x + 8 + ((maxWidth - totalWidth) / 2).coerceAtLeast(0)

        return specs.mapIndexed { idx, (action, _) ->
            ButtonRect(Rect(x, y, widths[idx], h), action).also {
                x += widths[idx] + gap
            }
        }
    }

    /**
     * Builds every rect from field_22789 and field_22790 alone. Render and all input handlers call
     * it afresh, so clicks always test the rects that were drawn.
     */
    private fun computeLayout(): Layout {
        // The panel is centred horizontally and at most 1360 wide. For a field_22789 of 2000, the
        // panel is 1360 wide with x = 320.
        val panelW = minOf(1360, field_22789 - 16)
        val panelH = (field_22790 - 22).coerceAtLeast(1)
        val panelX = (field_22789 - panelW) / 2
        val panelY = 10
        val panel = Rect(panelX, panelY, panelW, panelH)

        val innerX = panelX + 8
        val innerY = panelY + 4
        val innerW = (panelW - 16).coerceAtLeast(1)

        // The rows stack at fixed offsets below panelY = 10. The top buttons sit at y 33, the doc
        // row at 57, the max-pages row at 83, the action rows at 113 and 137, and the text panes
        // start at 165.
        val topButtonsY = innerY + 19
        val docRowY = topButtonsY + 24
        val labelW = 84
        val fieldH = 20
        val importBtnW = 148

        val docLabelX = innerX
        val docLabelY = docRowY + 6
        // The doc field takes what is left of the row after the label and the 148-pixel import
        // button, but it is never narrower than 80.
        val docField = Rect(innerX + labelW, docRowY, (innerW - labelW - importBtnW - 6).coerceAtLeast(80), fieldH)
        val docImportButton = Rect(docField.x + docField.w + 6, docRowY, importBtnW, fieldH)

        val maxRowY = docRowY + 26
        val maxLabelX = innerX
        val maxLabelY = maxRowY + 6
        val maxFieldW = 70
        val maxPagesField = Rect(innerX + labelW, maxRowY, maxFieldW, fieldH)

        val actionButtonsRow1Y = maxRowY + 30
        val actionButtonsRow2Y = actionButtonsRow1Y + 24

        val sourceY = actionButtonsRow2Y + 28
        // The status line sits 12 pixels above the panel bottom, which is 24 pixels above
        // field_22790.
        val statusY = panelY + panelH - 12
        // For a field_22790 of 400, statusY is 376 and the panes are 376-4-165 = 207 tall. On very
        // short screens the height stays at 80 and the panes run past the status line.
        val contentH = (statusY - 4 - sourceY).coerceAtLeast(80)
        val gap = 8

        // Splits the inner width into two columns with an 8-pixel gap. An odd remainder goes to
        // the preview, since the preview takes whatever the source column leaves.
        val columnW = ((innerW - gap) / 2).coerceAtLeast(1)
        val source = Rect(innerX, sourceY, columnW, contentH)
        val preview = Rect(source.x + source.w + gap, sourceY, (innerW - source.w - gap).coerceAtLeast(1), contentH)

        return Layout(
            panel = panel,
            topButtonsY = topButtonsY,
            docLabelX = docLabelX,
            docLabelY = docLabelY,
            docField = docField,
            docImportButton = docImportButton,
            maxPagesLabelX = maxLabelX,
            maxPagesLabelY = maxLabelY,
            maxPagesField = maxPagesField,
            actionButtonsRow1Y = actionButtonsRow1Y,
            actionButtonsRow2Y = actionButtonsRow2Y,
            source = source,
            preview = preview,
            statusY = statusY
        )
    }

    /**
     * Besides the on-screen line, the message is also sent to method_7353 on field_1724 when that
     * object exists.
     */
    private fun setStatus(text: String, durationMs: Long = 2600L) {
        statusMessage = text
        statusUntilMs = System.currentTimeMillis() + durationMs
        field_22787?.field_1724?.method_7353(class_2561.method_43470(text), true)
    }

    private data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        /**
         * Half-open bounds: the right and bottom edges belong to the next rect. Adjacent buttons
         * therefore never both match a click.
         */
        fun contains(mx: Double, my: Double): Boolean = mx >= x && mx < x + w && my >= y && my < y + h
    }

    private data class ButtonRect<T>(val rect: Rect, val action: T)

    /**
     * Carries every position computed in computeLayout, so drawing and hit-testing share the same
     * numbers within one call.
     */
    private data class Layout(
        val panel: Rect,
        val topButtonsY: Int,
        val docLabelX: Int,
        val docLabelY: Int,
        val docField: Rect,
        val docImportButton: Rect,
        val maxPagesLabelX: Int,
        val maxPagesLabelY: Int,
        val maxPagesField: Rect,
        val actionButtonsRow1Y: Int,
        val actionButtonsRow2Y: Int,
        val source: Rect,
        val preview: Rect,
        val statusY: Int
    )

    /**
     * Returns the base widths unchanged when they fit. Otherwise it scales them in proportion,
     * lifts each one to the minimum, and trims or pads until the total equals the available width.
     */
    private fun scaledWidths(base: List<Int>, totalAvailable: Int, preferredMin: Int): List<Int> {
        if (base.isEmpty()) return emptyList()
        val count = base.size
        val available = totalAvailable.coerceAtLeast(count)
        /**
         * The minimum is lowered to an equal share when the space is too small. For example, 3
         * buttons in 100 pixels with a preferred minimum of 42 get at most 33 each.
         */
        val minWidth = preferredMin.coerceAtMost(available / count).coerceAtLeast(1)
        val natural = base.sum()
        /**
         * Widths that fit are never stretched. Callers centre or right-align the leftover space
         * instead.
         */
        if (natural <= available) return base

        val scaled = base.map { w ->
            val candidate = (w.toFloat() * available.toFloat() / natural.toFloat()).toInt()
            candidate.coerceAtLeast(minWidth)
        }.toMutableList()

        /**
         * Raising widths to the minimum can push the total past the available width. The widest
         * button is then shrunk one pixel at a time until the total fits, or until every button is
         * at the minimum.
         */
        var currentTotal = scaled.sum()
        while (currentTotal > available) {
            val idx = scaled.indices.maxByOrNull { scaled[it] } ?: break
            if (scaled[idx] <= minWidth) break
            scaled[idx] = scaled[idx] - 1
            currentTotal--
        }

        /**
         * Rounding down while scaling leaves a few pixels unused. These are handed out one at a
         * time from the first button onwards.
         */
        var i = 0
        while (currentTotal < available && scaled.isNotEmpty()) {
            scaled[i % scaled.size] = scaled[i % scaled.size] + 1
            currentTotal++
            i++
        }

        return scaled
    }

    /**
     * Each entry opens another module's screen from the top-right button group. render and
     * handleTopAction map each entry to its label and module id.
     */
    private enum class TopAction {
        NATIVE_COMPOSER,
        CAPTAINS_LOG,
        ROLEPLAY_DATE
    }

    /**
     * IMPORT_DOC is triggered by the import button beside the doc field and by Enter in that
     * field. The other entries come from the two button rows built by mainButtons.
     */
    private enum class MainAction {
        IMPORT_DOC,
        FORMAT_PREVIEW,
        WRITE_HELD_BOOK,
        CONTINUE_QUEUE,
        CANCEL_QUEUE,
        COPY_SOURCE,
        CLEAR_ALL
    }
}

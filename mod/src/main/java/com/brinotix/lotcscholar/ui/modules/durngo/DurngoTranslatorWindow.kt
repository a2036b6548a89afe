/*
 * Draws a resizable overlay window for looking up Al'tahrn-Durngo words and composing phrases from
 * them, and it routes the window's mouse, scroll, key and typed-character events. On each frame,
 * render recomputes a top-down layout from the window state and copies the view model's results
 * and selection into the list widget. It then draws the search field, count pill, list, detail
 * panel and composer. The input handlers call the same computeLayout, so click regions match what
 * was drawn, but the detail buttons only take clicks if the last render had room for them. The
 * composer text is written to ctx.cache on edits and actions, and it is read back when the window
 * object is built.
 */
package com.brinotix.lotcscholar.ui.modules.durngo

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.ui.hud.HudButton
import com.brinotix.lotcscholar.ui.hud.HudListWidget
import com.brinotix.lotcscholar.ui.hud.HudSearchField
import com.brinotix.lotcscholar.ui.hud.HudStatusPill
import com.brinotix.lotcscholar.ui.hud.hitTest
import com.brinotix.lotcscholar.ui.overlay.WindowDescriptor
import com.brinotix.lotcscholar.ui.overlay.WindowId
import com.brinotix.lotcscholar.ui.overlay.WindowState

import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Al'tahrn-Durngo translator window:
 *  - top: search field + result count + results list
 *  - middle: detail panel (definition, contributor, action buttons)
 *  - bottom: phrase composer (text field + action buttons)
 *
 * syncResults() is called from render() so the list follows the view model each frame.
 */
class DurngoTranslatorWindow(private val ctx: ClientContext) {
    companion object {
        val WINDOW_ID = WindowId("durngo-translator")
    }

    /**
     * LazyThreadSafetyMode.NONE does no locking, so the first access must not race across threads.
     * Keeping the Lazy handle lets destroy check isInitialized.
     */
    private val vmLazy = lazy(LazyThreadSafetyMode.NONE) { DurngoTranslatorViewModel(ctx) }
    private val vm by vmLazy

    /**
     * Each edit passes the field's new value to vm.updateQuery. The list sees any new results only
     * when syncResults runs on the next frame.
     */
    private val searchField = HudSearchField(
        focusId = "durngo-search",
        placeholder = "Al'tahrn…",
        onChange = { vm.updateQuery(it) },
    )

    /**
     * A selection is mapped back to an index by finding the first result whose word equals the
     * item's value. With duplicate words the first match wins, and a value no longer among the
     * results is ignored.
     */
    private val listWidget = HudListWidget<String>(
        id = "durngo-list",
        rowHeight = 12,
        onSelect = { item ->
            val results = vm.results.value.words
            val idx = results.indexOfFirst { it.word == item.value }
            if (idx >= 0) vm.selectIndex(idx)
        },
    )

    /**
     * renderDetail sets this each frame and onMouseClick reads it, so clicks on the detail buttons
     * depend on whether the most recent render had room to draw them.
     */
    private var actionButtonsShown = false
    /**
     * Holds the message from the last composer action; while it is blank, renderComposerPanel
     * shows a default hint instead. Every action sets a non-blank message, so a message stays
     * until another action replaces it.
     */
    private var composerStatus: String = ""
    /**
     * The saved draft is loaded into the field at construction, and every later edit is written
     * back through persistComposerDraft.
     */
    private val composerField = HudSearchField(
        focusId = "durngo-composer",
        placeholder = "Compose a phrase in the Black Tongue...",
        onChange = { persistComposerDraft(it) },
    ).also { it.setText(loadComposerDraft()) }

    /**
     * Bound method references send each window callback to this object's private handlers. 210×240
     * is only the starting size, since the window is resizable.
     */
    fun createDescriptor(): WindowDescriptor = WindowDescriptor(
        id = WINDOW_ID,
        title = "Al'tahrn-Durngo",
        defaultWidth = 210,
        defaultHeight = 240,
        resizable = true,
        onRender = ::render,
        onMouseClick = ::onMouseClick,
        onMouseScroll = ::onMouseScroll,
        onKeyPress = ::onKeyPress,
        onCharTyped = ::onCharTyped,
        iconChar = "ᛏ",
    )

    /**
     * Saves the composer text one last time, then destroys the view model only if it was ever
     * created, so a window that never used it does not build one just to tear it down.
     */
    fun destroy() {
        persistComposerDraft(composerField.text)
        if (vmLazy.isInitialized()) vm.destroy()
    }

    // ── Rendering ───────────────────────────────────────────────────────────

    private fun render(
        dc: class_332,
        tr: class_327,
        ws: WindowState,
        mx: Int,
        my: Int,
        delta: Float,
    ) {
        val cx = ws.contentX
        val cw = ws.contentW

        // The layout is recomputed every frame from the current window state, so a resize takes
        // effect at once and matches what the input handlers compute.
        val layout = computeLayout(ws)

        // Sync list items from ViewModel state each frame
        syncResults()

        // Search field
        searchField.render(dc, tr, cx, layout.searchY, cw, 14, mx, my, delta)

        // Result status pill
        val count = vm.results.value.totalCount
        // A count of zero shows a WARN pill, and any positive count shows an INFO pill.
        val countLabel = if (count > 0) "$count found" else "no matches"
        HudStatusPill.render(
            dc,
            tr,
            cx + 2,
            layout.pillY,
            countLabel,
            if (count > 0) HudStatusPill.Level.INFO else HudStatusPill.Level.WARN,
        )

        // Results list
        listWidget.render(dc, tr, cx, layout.listY, cw, layout.listH, mx, my, delta)

        // Detail panel and composer
        renderDetail(dc, tr, cx, layout.detailY, cw, layout.detailH, mx, my, delta)
        renderComposerPanel(dc, tr, cx, cw, layout, mx, my, delta)
    }

    private fun renderDetail(
        dc: class_332,
        tr: class_327,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        mx: Int,
        my: Int,
        delta: Float,
    ) {
        // Detail background
        dc.method_25294(x, y, x + w, y + h, 0xE61E1E0E.toInt())
        dc.method_73198(x, y, w, h, 0xFF4A4A28.toInt())
        // This is reset before the early return below, so with no selection the click handler
        // skips the action buttons.
        actionButtonsShown = false

        // With no selection, a placeholder is drawn and the rest of the panel, buttons included,
        // is skipped.
        val detail =
            vm.selectedDetail.value ?: run {
                dc.method_25303(tr, "Select a word…", x + 4, y + 4, 0xFF5A5A30.toInt())
                return
            }

        var dy = y + 3

        // Word
        dc.method_25303(tr, detail.word, x + 4, dy, 0xFFE8C84A.toInt())
        dy += 10

        // POS tag
        if (detail.pos.isNotEmpty()) {
            dc.method_25303(tr, detail.pos, x + 4, dy, 0xFF9A9A70.toInt())
            dy += 9
        }

        // Divider
        dc.method_25294(x + 4, dy, x + w - 4, dy + 1, 0xFF4A4A28.toInt())
        dy += 3

        // Definition (multi-line word wrap)
        val maxTextW = w - 8
        if (detail.definition.isNotEmpty()) {
            val lines = wrapText(tr, detail.definition, maxTextW)
            for (line in lines) {
                // Lines stop once the next one would reach into the bottom 20 pixels, which keeps
                // room for the 14-pixel button row and its margin. Further lines are dropped.
                if (dy + 9 > y + h - 20) break
                dc.method_25303(tr, line, x + 4, dy, 0xFFC8C8A0.toInt())
                dy += 9
            }
        }

        // Contributor
        if (detail.contributor.isNotEmpty() && dy + 9 < y + h - 20) {
            dy += 2
            val contribText = "⟡ ${detail.contributor}"
            dc.method_25303(tr, tr.method_27523(contribText, maxTextW), x + 4, dy, 0xFF5A5A30.toInt())
            dy += 9
        }

        // Action buttons at the bottom of the detail panel
        val btnY = y + h - 14 - 3
        // The button row sits 3 pixels above the panel's bottom edge and is drawn only if it
        // starts below the last text line. Example: y 100 and h 54 give btnY 137, so text ending
        // at dy 130 leaves room, while text reaching 137 hides the buttons.
        actionButtonsShown = btnY > dy
        if (actionButtonsShown) {
            renderActionButtons(dc, tr, x + 4, btnY, w - 8, mx, my, delta)
        }
    }

    private fun renderComposerPanel(
        dc: class_332,
        tr: class_327,
        x: Int,
        w: Int,
        layout: ContentLayout,
        mx: Int,
        my: Int,
        delta: Float,
    ) {
        val hasSelection = vm.selectedWord() != null
        val defaultStatus = if (hasSelection) "Selection ready." else "Select a word, then add it."
        val statusMsg = composerStatus.ifBlank { defaultStatus }
        dc.method_25303(tr, "Composer", x + 2, layout.composerLabelY, 0xFF9A9A70.toInt())
        // The status is limited to w − 68 pixels, never less than 40, and is right-aligned 2
        // pixels in from the edge. For w 210 the limit is 142.
        val statusText = tr.method_27523(statusMsg, (w - 68).coerceAtLeast(40))
        // Default hints use the dimmer colour and action messages the brighter one.
        val statusColor = if (composerStatus.isBlank()) 0xFF5A5A30.toInt() else 0xFF9A9A70.toInt()
        dc.method_25303(tr, statusText, x + w - tr.method_1727(statusText) - 2, layout.composerLabelY, statusColor)

        composerField.render(dc, tr, x, layout.composerFieldY, w, 14, mx, my, delta)

        // These buttons get a no-op onClick, and the block returns false so every spec is drawn.
        // Real clicks go through handleComposerButtonClick, which walks the same specs and
        // positions.
        forEachComposerButton(x, w) { spec, bx, bw ->
            HudButton(spec.label, onClick = {}, enabled = spec.enabled)
                .render(dc, tr, bx, layout.composerButtonsY, bw, 14, mx, my, delta)
            false
        }
    }

    private fun renderActionButtons(
        dc: class_332,
        tr: class_327,
        x: Int,
        y: Int,
        w: Int,
        mx: Int,
        my: Int,
        delta: Float,
    ) {
        val word = vm.selectedWord() ?: return
        var bx = x

        // "⊳ Insert"
        val chatAvailable = ctx.chatBridge.isAvailable
        val insertLabel = "⊳ Insert"
        // Each button is its label width plus 12 pixels of padding. handleActionButtonClick
        // repeats this arithmetic, so a change to a label or the padding here must be made there
        // too.
        val insertW = tr.method_1727(insertLabel) + 12
        HudButton(insertLabel, onClick = {
            ctx.chatBridge.insertAtCursor(word)
        }, enabled = chatAvailable).render(dc, tr, bx, y, insertW, 14, mx, my, delta)
        bx += insertW + 3

        // "⊡ Copy"
        val copyLabel = "⊡ Copy"
        val copyW = tr.method_1727(copyLabel) + 12
        HudButton(copyLabel, onClick = {
            ctx.clipboard.copy(word)
            ctx.notification.info("Copied: $word")
        }).render(dc, tr, bx, y, copyW, 14, mx, my, delta)

        // The hint goes 6 pixels right of Copy and is drawn only if more than 20 pixels of the row
        // remain.
        if (!chatAvailable) {
            val hintX = bx + copyW + 6
            val hintW = w - (hintX - x)
            if (hintW > 20) {
                dc.method_25303(tr, "open chat to insert", hintX, y + 3, 0xFF5A5A30.toInt())
            }
        }
    }

    private enum class ComposerAction {
        ADD_SELECTION,
        INSERT,
        COPY,
        CLEAR,
    }

    private data class ComposerButtonSpec(
        val action: ComposerAction,
        val label: String,
        val enabled: Boolean,
    )

    /**
     * The list order sets the left-to-right button order. The enabled flags are computed at call
     * time, so they follow the current selection, composer text and chat availability. Insert
     * needs both text and an available chat, while Copy and Clear only need non-blank text.
     */
    private fun composerButtonSpecs(): List<ComposerButtonSpec> {
        val hasSelection = vm.selectedWord() != null
        val hasComposer = composerField.text.isNotBlank()
        return listOf(
            ComposerButtonSpec(ComposerAction.ADD_SELECTION, "Add Selection", hasSelection),
            ComposerButtonSpec(ComposerAction.INSERT, "Insert", hasComposer && ctx.chatBridge.isAvailable),
            ComposerButtonSpec(ComposerAction.COPY, "Copy", hasComposer),
            ComposerButtonSpec(ComposerAction.CLEAR, "Clear", hasComposer),
        )
    }

    /**
     * Calls block with each spec and its x and width in one row. It stops at the first true result
     * and returns true, or returns false after the last button, for an empty list or for a
     * non-positive width.
     */
    private fun forEachComposerButton(
        x: Int,
        w: Int,
        block: (ComposerButtonSpec, Int, Int) -> Boolean,
    ): Boolean {
        val specs = composerButtonSpecs()
        if (specs.isEmpty() || w <= 0) return false
        val gap = 3
        // The width left after the gaps is split evenly with an 18-pixel floor, and the last
        // button takes whatever remains. Example: w 210 with four specs gives (210 − 9) / 4 = 50,
        // so the first three end at x + 159 and the last gets 51. At small widths the floors can
        // push buttons past x + w.
        val baseW = ((w - gap * (specs.size - 1)) / specs.size).coerceAtLeast(18)
        var bx = x
        for ((index, spec) in specs.withIndex()) {
            val bw = if (index == specs.lastIndex) (x + w - bx).coerceAtLeast(18) else baseW
            if (block(spec, bx, bw)) return true
            bx += bw + gap
        }
        return false
    }

    private fun handleComposerButtonClick(
        x: Int,
        y: Int,
        w: Int,
        mx: Int,
        my: Int,
    ): Boolean =
        forEachComposerButton(x, w) { spec, bx, bw ->
            if (!spec.enabled || !hitTest(bx, y, bw, 14, mx, my)) return@forEachComposerButton false
            when (spec.action) {
                ComposerAction.ADD_SELECTION -> appendSelectionToComposer()
                ComposerAction.INSERT -> insertComposerIntoChat()
                ComposerAction.COPY -> copyComposer()
                ComposerAction.CLEAR -> clearComposer()
            }
            true
        }

    private fun appendSelectionToComposer() {
        // Joins the selection onto the draft with one space. A blank draft gives the word alone,
        // and both "ka " and "ka" with "tor" give "ka tor". A draft of only spaces is replaced,
        // not kept. The result is persisted directly after setText.
        val selection = vm.selectedWord() ?: return
        val cur = composerField.text
        val merged =
            when {
                cur.isBlank() -> selection.trimStart()
                cur.endsWith(" ") -> cur + selection
                else -> "$cur $selection"
            }
        composerField.setText(merged)
        persistComposerDraft(merged)
        composerStatus = "Added to composer."
    }

    private fun insertComposerIntoChat() {
        // The text is trimmed before the checks and the insert. The empty check comes first, so an
        // empty composer reports that even when chat is unavailable, and each failed check only
        // sets a status.
        val text = composerField.text.trim()
        if (text.isBlank()) {
            composerStatus = "Composer is empty."
            return
        }
        if (!ctx.chatBridge.isAvailable) {
            composerStatus = "Open chat to insert."
            return
        }
        ctx.chatBridge.insertAtCursor(text)
        composerStatus = "Composer inserted into chat."
    }

    private fun copyComposer() {
        // Copies the trimmed text; blank text only sets a status.
        val text = composerField.text.trim()
        if (text.isBlank()) {
            composerStatus = "Composer is empty."
            return
        }
        ctx.clipboard.copy(text)
        composerStatus = "Composer copied to clipboard."
    }

    private fun clearComposer() {
        composerField.clear()
        // Saving an empty string means the next construction also starts with an empty field.
        persistComposerDraft("")
        composerStatus = "Composer cleared."
    }

    // ── Sync VM state → widgets (called from render) ──

    private fun syncResults() {
        // Items are rebuilt from the results every frame but assigned only when the count or any
        // label differs, so an unchanged list keeps its widget state. Only labels are compared.
        val results = vm.results.value
        val currentItems =
            results.words.map { entry ->
                HudListWidget.ListItem(entry.word, entry.word, entry.pos)
            }
        if (listWidget.items.size != currentItems.size ||
            listWidget.items.zip(currentItems).any { (a, b) -> a.label != b.label }
        ) {
            listWidget.items = currentItems
        }
        // The index is pushed every frame, so the view model's selection is what the list shows.
        // Clicks reach the view model through onSelect and vm.selectIndex.
        listWidget.selectedIndex = vm.selectedIndex.value
    }

    /**
     * The same key is used for loading and saving, and a missing entry reads as an empty draft.
     */
    private fun loadComposerDraft(): String = ctx.cache.get("lotcscholar.durngo.composerDraft") as String? ?: ""

    private fun persistComposerDraft(text: String) {
        ctx.cache.set("lotcscholar.durngo.composerDraft", text)
    }

    // ── Input routing ───────────────────────────────────────────────────────

    private fun onMouseClick(
        ws: WindowState,
        mx: Int,
        my: Int,
        button: Int,
    ): Boolean {
        val cx = ws.contentX
        val cw = ws.contentW
        // This is the same layout render used, so click regions line up with the frame just drawn.
        val layout = computeLayout(ws)

        // Handlers are tried from top to bottom and the first to consume the click wins. If none
        // does, the method returns false.
        if (searchField.onClick(cx, layout.searchY, cw, 14, mx, my, button)) return true
        if (listWidget.onClick(cx, layout.listY, cw, layout.listH, mx, my, button)) return true

        // Detail action buttons
        val btnY = layout.detailY + layout.detailH - 14 - 3
        // btnY repeats renderDetail's y + h − 17, and the x inset of 4 and the width reduced by 8
        // match the arguments passed to renderActionButtons.
        if (actionButtonsShown && handleActionButtonClick(cx + 4, btnY, cw - 8, mx, my)) return true
        if (composerField.onClick(cx, layout.composerFieldY, cw, 14, mx, my, button)) return true
        if (handleComposerButtonClick(cx, layout.composerButtonsY, cw, mx, my)) return true
        return false
    }

    private fun handleActionButtonClick(
        x: Int,
        y: Int,
        w: Int,
        mx: Int,
        my: Int,
    ): Boolean {
        val word = vm.selectedWord() ?: return false
        // Widths come from the same label-plus-12 arithmetic as renderActionButtons, so the hit
        // areas match the drawn buttons. Insert consumes a click only when chat is available;
        // otherwise the click falls through to the Copy test and then returns false.
        val tr = class_310.method_1551().field_1772
        var bx = x

        val insertLabel = "⊳ Insert"
        val insertW = tr.method_1727(insertLabel) + 12
        if (hitTest(bx, y, insertW, 14, mx, my) && ctx.chatBridge.isAvailable) {
            ctx.chatBridge.insertAtCursor(word)
            return true
        }
        bx += insertW + 3

        val copyLabel = "⊡ Copy"
        val copyW = tr.method_1727(copyLabel) + 12
        if (hitTest(bx, y, copyW, 14, mx, my)) {
            ctx.clipboard.copy(word)
            ctx.notification.info("Copied: $word")
            return true
        }
        return false
    }

    private fun onMouseScroll(
        ws: WindowState,
        mx: Int,
        my: Int,
        dx: Double,
        dy: Double,
    ): Boolean {
        val cx = ws.contentX
        val cw = ws.contentW
        val layout = computeLayout(ws)
        // Only the results list scrolls; a scroll elsewhere is unhandled whenever onScroll returns
        // false.
        return listWidget.onScroll(cx, layout.listY, cw, layout.listH, mx, my, dx, dy)
    }

    private fun onKeyPress(
        ws: WindowState,
        keyCode: Int,
        scanCode: Int,
        modifiers: Int,
    ): Boolean {
        // The search field gets each key first, and the composer sees it only if search does not
        // consume it.
        if (searchField.onKeyPress(keyCode, scanCode, modifiers)) return true
        return composerField.onKeyPress(keyCode, scanCode, modifiers)
    }

    private fun onCharTyped(
        ws: WindowState,
        c: Char,
        modifiers: Int,
    ): Boolean {
        // Typed characters follow the same order: search first, then the composer.
        if (searchField.onCharTyped(c, modifiers)) return true
        return composerField.onCharTyped(c, modifiers)
    }

    // ── Layout computation ──────────────────────────────────────────────────

    private data class ContentLayout(
        val searchY: Int,
        val pillY: Int,
        val listY: Int,
        val listH: Int,
        val detailY: Int,
        val detailH: Int,
        val composerLabelY: Int,
        val composerFieldY: Int,
        val composerButtonsY: Int,
    )

    private fun computeLayout(ws: WindowState): ContentLayout {
        val cy = ws.contentY
        val ch = ws.contentH

        // Layout from top down
        var yy = cy
        val searchY = yy
        yy += 17 // search field + margin

        val pillY = yy
        yy += 15 // pill row

        /**
         * The 43 pixels cover the composer rows: label 9, gap 3, field 14, gap 3, buttons 14.
         */
        val composerSectionH = 43
        val minListH = 24
        val minDetailH = 24
        val gap = 3

        /**
         * Small windows are clamped to the minimum sections instead of negative sizes, so content
         * may run past the window. The floor is 43 + 3 + 3 + 24 + 24 = 97. Example: contentY 0,
         * contentH 200 gives yy 32, remaining 168, budget 119, list 65, detail 54, composer label
         * at 157, field at 169, buttons at 186.
         */
        val remaining = (cy + ch - yy).coerceAtLeast(composerSectionH + gap * 2 + minListH + minDetailH)
        val listAndDetailBudget = (remaining - composerSectionH - gap * 2).coerceAtLeast(minListH + minDetailH)

        val maxListH = (listAndDetailBudget - minDetailH).coerceAtLeast(minListH)
        /**
         * The list takes 55% of the budget, held between 24 and budget − 24 so the detail panel
         * keeps at least 24, and detail gets the rest. At the 48-pixel floor, 26 is clamped to 24,
         * leaving detail 24.
         */
        val listH = (listAndDetailBudget * 0.55f).toInt().coerceIn(minListH, maxListH)
        val detailH = listAndDetailBudget - listH
        val listY = yy
        val detailY = listY + listH + gap

        val composerLabelY = detailY + detailH + gap
        val composerFieldY = composerLabelY + 9 + gap
        val composerButtonsY = composerFieldY + 14 + gap

        return ContentLayout(searchY, pillY, listY, listH, detailY, detailH, composerLabelY, composerFieldY, composerButtonsY)
    }

    // ── Word-wrap helper ────────────────────────────────────────────────────

    private fun wrapText(
        tr: class_327,
        text: String,
        maxW: Int,
    ): List<String> {
        val result = mutableListOf<String>()
        // Greedy wrap on single spaces. Each word joins the current line while the measured line
        // stays within maxW; otherwise the line is emitted and the word starts a new one. A word
        // wider than maxW on its own still becomes one overlong line, and empty text yields an
        // empty list.
        val words = text.split(' ')
        val line = StringBuilder()
        for (word in words) {
            val test = if (line.isEmpty()) word else "$line $word"
            if (tr.method_1727(test) > maxW && line.isNotEmpty()) {
                result.add(line.toString())
                line.clear().append(word)
            } else {
                line.clear().append(test)
            }
        }
        if (line.isNotEmpty()) result.add(line.toString())
        return result
    }
}

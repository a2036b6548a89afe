/*
 * Turns pasted or imported game log text into cleaned output inside one screen that has a
 * raw-input area, an output area and an options overlay. Raw text reaches inputArea by pasting, by
 * reading files chosen from the logs folder, or by reading latest.log directly.
 * CaptainsLogCleaner.clean then runs on that text with the filter area's lines and the shared
 * options, and the result goes into outputArea. The overlay holds the stream toggles, the file
 * list that fills availableLogs and selectedLogs, and the filter area. Layout rectangles are
 * rebuilt from the screen size on every draw and input event, so hit tests always match what was
 * drawn.
 */
package com.brinotix.lotcscholar.modules.captainslog

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.widgets.TabButton
import net.minecraft.class_332
import net.minecraft.class_4068
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream
import kotlin.math.max
import kotlin.math.min

/**
 * parent is handed to method_1507 when the screen closes and is not otherwise used here; context
 * supplies the config read for reducedMotion and the clipboard used by Copy Output.
 */
class CaptainsLogScreen(
    private val parent: class_437?,
    private val context: ClientContext
) : LegacyScreen(net.minecraft.class_2561.method_43470("Captain's Log")) {

    /**
     * One mutable options object is shared by the toggle buttons, their labels and every clean or
     * export, so a toggle change applies to the very next clean.
     */
    private val options = CaptainsLogCleaner.Options()
    /**
     * While true, the overlay is drawn over the text areas, and clicks, scrolls and keys reach the
     * filter area before the main controls.
     */
    private var showOptions = false
    /**
     * Lets method_25426 tell its first call from later ones, so the default filter text is written
     * only once.
     */
    private var initialized = false
    /**
     * Ordered with latest.log first when present, then at most 80 other log files, newest
     * modification time first.
     */
    private val availableLogs = mutableListOf<LogEntry>()
    /**
     * Holds paths rather than entries so a selection can survive a rescan; refreshAvailableLogs
     * drops paths that no longer appear in availableLogs.
     */
    private val selectedLogs = linkedSetOf<Path>()
    /**
     * Index of the first visible row in the log list; it is re-clamped whenever rows are built or
     * drawn, because the list length and panel height can change between frames.
     */
    private var logListScroll = 0
    /**
     * The status line is drawn only while it is non-blank and the current time has not passed
     * statusUntilMs, so old messages expire without needing a timer.
     */
    private var statusMessage = ""
    private var statusUntilMs = 0L

    /**
     * All three areas are plain widgets driven by this screen: it forwards mouse, scroll, key and
     * char events with the current rectangles and keeps at most one of them focused by clearing
     * the others.
     */
    private val inputArea = CaptainsLogTextArea(700_000, "Paste your logs here")
    private val outputArea = CaptainsLogTextArea(700_000, "Cleaned output appears here", false)
    private val filterArea = CaptainsLogTextArea(12_000, "Filter entries, one per line")

    /**
     * Shared by the input and filter areas; the fill drawn in drawMainPanel uses the same
     * background value so the frame and the area match.
     */
    private val areaSkin = CaptainsLogTextArea.Skin(
        background = 0xFF2E2E18.toInt(),
        border = 0xFF6B6B35.toInt(),
        borderFocused = 0xFFB8B87A.toInt(),
        textColor = 0xFFC8C8A0.toInt(),
        placeholderColor = 0xFF5A5A30.toInt(),
        cursorColor = 0xFFE8C84A.toInt(),
        scrollbarTrack = 0xFF4A4A28.toInt(),
        scrollbarThumb = 0xFFB8B87A.toInt()
    )
    /**
     * Copies areaSkin and overrides five fields, so the output area keeps the same placeholder and
     * scrollbar colours on its lighter background.
     */
    private val outputSkin = areaSkin.copy(
        background = 0xF0D4D4A0.toInt(),
        border = 0xFFB8B87A.toInt(),
        borderFocused = 0xFFB8B87A.toInt(),
        textColor = 0xFF2A2A10.toInt(),
        cursorColor = 0xFF2A2A10.toInt()
    )

    /**
     * The first call sets the filter text to the default list. Every call rescans the logs, and
     * later calls keep the existing filter text and selection.
     */
    override fun method_25426() {
        super.method_25426()
        val firstInit = !initialized
        initialized = true
        if (firstInit) filterArea.setText(CaptainsLogCleaner.defaultFilterList)
        // On the first call no prior selection is kept, so the refresh falls back to selecting
        // latest.log when it exists.
        refreshAvailableLogs(preserveSelection = !firstInit)
    }

    /**
     * Draw order matters: panel and title first, then labels, both text areas and the main
     * buttons, then the status line, then the overlay so it covers the areas, then child elements,
     * then the fade wash on top.
     */
    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        val layout = computeLayout()
        drawMainPanel(dc, layout)
        val nativeComposerButton = nativeComposerButton(layout)
        drawButton(
            dc,
            nativeComposerButton,
            "NativeComposer",
            nativeComposerButton.contains(mx.toDouble(), my.toDouble()),
            isOn = false,
            showStatePrefix = false
        )

        dc.method_51439(
            field_22793,
            net.minecraft.class_2561.method_43470("Raw Logs Input"),
            layout.input.x + 2,
            layout.input.y - 11,
            0xFFE8C84A.toInt(),
            false
        )
        dc.method_51439(
            field_22793,
            net.minecraft.class_2561.method_43470("Captain's Log Output"),
            layout.output.x + 2,
            layout.output.y - 11,
            0xFFE8C84A.toInt(),
            false
        )

        inputArea.render(dc, field_22793, layout.input.x, layout.input.y, layout.input.w, layout.input.h, mx, my, delta, areaSkin)
        outputArea.render(dc, field_22793, layout.output.x, layout.output.y, layout.output.w, layout.output.h, mx, my, delta, outputSkin)

        // The 760 threshold has to match the one in mainButtons, otherwise the labels drawn here
        // would differ from the labels whose widths sized the buttons.
        val compactMainButtons = layout.panel.w < 760
        mainButtons(layout).forEach { b ->
            val label = mainButtonLabel(b.action, compactMainButtons)
            drawButton(dc, b.rect, label, b.rect.contains(mx.toDouble(), my.toDouble()), isOn = false, showStatePrefix = false)
        }

        val now = System.currentTimeMillis()
        if (statusMessage.isNotBlank() && now <= statusUntilMs) {
            // The status text is passed to method_27523 with the panel width less 16 as its limit,
            // and coerceAtLeast keeps that limit positive on very narrow panels.
            val maxStatusWidth = (layout.panel.w - 16).coerceAtLeast(1)
            val display = field_22793.method_27523(statusMessage, maxStatusWidth)
            dc.method_51439(
                field_22793,
                net.minecraft.class_2561.method_43470(display),
                layout.panel.x + 8,
                layout.panel.y + layout.panel.h - 12,
                0xFF9A9A70.toInt(),
                false
            )
        }

        // The options layout is rebuilt from the main layout every frame, so resizing the window
        // moves the overlay without any cached state.
        if (showOptions) {
            renderOptions(dc, mx, my, delta, computeOptionsLayout(layout))
        }

        // Only children that are class_4068 are drawn; they come after the overlay and so end up
        // on top of it.
        method_25396().forEach { e ->
            if (e is class_4068) e.method_25394(dc, mx, my, delta)
        }
        // drawOpenFadeWash is skipped when the config asks for reduced motion.
        if (!context.config.current.ui.reducedMotion) {
            drawOpenFadeWash(dc)
        }
    }

    /**
     * Hit tests run in priority order, and the first hit consumes the click. With the overlay
     * open, the toggles come first, then its panel buttons, log rows and filter area, and a click
     * outside the overlay panel only closes it. A click inside the panel that hits none of these
     * falls through to the NativeComposer button, the main buttons and the text areas below. A
     * click on nothing clears focus from all three areas before the base handling runs.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val layout = computeLayout()

        if (showOptions) {
            val opt = computeOptionsLayout(layout)
            optionButtons(opt).forEach { b ->
                if (b.rect.contains(mouseX, mouseY)) {
                    handleOption(b.action)
                    return true
                }
            }
            optionPanelButtons(opt).forEach { b ->
                if (b.rect.contains(mouseX, mouseY)) {
                    handleOptionPanelAction(b.action)
                    return true
                }
            }
            logRowButtons(opt).forEach { b ->
                if (b.rect.contains(mouseX, mouseY)) {
                    toggleSelectedLog(b.action)
                    return true
                }
            }
            // Focus is kept exclusive by hand: when one area takes the click, the other two are
            // unfocused.
            if (filterArea.mouseClicked(field_22793, opt.filter.x, opt.filter.y, opt.filter.w, opt.filter.h, mouseX, mouseY, button)) {
                inputArea.setFocused(false)
                outputArea.setFocused(false)
                return true
            }
            // Closing by an outside click also drops filter focus, so typing afterwards cannot
            // edit a hidden area.
            if (!opt.panel.contains(mouseX, mouseY)) {
                showOptions = false
                filterArea.setFocused(false)
                return true
            }
        }

        // Checked before the main buttons; the two rectangles sit in different rows, so the order
        // only decides which one wins if they ever overlap.
        if (nativeComposerButton(layout).contains(mouseX, mouseY)) {
            openNativeComposer()
            return true
        }

        mainButtons(layout).forEach { b ->
            if (b.rect.contains(mouseX, mouseY)) {
                handleMain(b.action)
                return true
            }
        }

        if (inputArea.mouseClicked(field_22793, layout.input.x, layout.input.y, layout.input.w, layout.input.h, mouseX, mouseY, button)) {
            outputArea.setFocused(false)
            filterArea.setFocused(false)
            return true
        }
        if (outputArea.mouseClicked(field_22793, layout.output.x, layout.output.y, layout.output.w, layout.output.h, mouseX, mouseY, button)) {
            inputArea.setFocused(false)
            filterArea.setFocused(false)
            return true
        }

        // Reached only when no control took the click, so every area loses focus.
        inputArea.setFocused(false)
        outputArea.setFocused(false)
        filterArea.setFocused(false)
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Over the log list, the wheel moves logListScroll by whole rows. Subtracting vAmount makes a
     * positive amount scroll up, and the result is clamped to [0, maxScroll]. For a list 120 high,
     * visibleRows = 116 / 16 = 7; with 20 logs maxScroll = 13, and scrolling down once from 3
     * gives 4. toInt truncates, so an amount of 0.5 moves nothing.
     */
    override fun method_25401(mouseX: Double, mouseY: Double, hAmount: Double, vAmount: Double): Boolean {
        val layout = computeLayout()
        if (showOptions) {
            val opt = computeOptionsLayout(layout)
            if (opt.logs.contains(mouseX, mouseY)) {
                val rowHeight = 16
                val visibleRows = ((opt.logs.h - 4) / rowHeight).coerceAtLeast(1)
                val maxScroll = (availableLogs.size - visibleRows).coerceAtLeast(0)
                logListScroll = (logListScroll - vAmount.toInt()).coerceIn(0, maxScroll)
                return true
            }
            // The filter area is offered the scroll only while the overlay is open; otherwise the
            // scroll goes to the input area, then the output area.
            if (filterArea.mouseScrolled(field_22793, opt.filter.x, opt.filter.y, opt.filter.w, opt.filter.h, mouseX, mouseY, vAmount)) {
                return true
            }
        }
        if (inputArea.mouseScrolled(field_22793, layout.input.x, layout.input.y, layout.input.w, layout.input.h, mouseX, mouseY, vAmount)) {
            return true
        }
        if (outputArea.mouseScrolled(field_22793, layout.output.x, layout.output.y, layout.output.w, layout.output.h, mouseX, mouseY, vAmount)) {
            return true
        }
        return super.method_25401(mouseX, mouseY, hAmount, vAmount)
    }

    /**
     * Escape closes the overlay first and only closes the screen when no overlay is open.
     * Ctrl+Enter cleans whichever area has focus, and it is checked before the areas get the key.
     */
    override fun keyPressed(kc: Int, sc: Int, mods: Int): Boolean {
        if (kc == GLFW.GLFW_KEY_ESCAPE) {
            if (showOptions) {
                showOptions = false
                filterArea.setFocused(false)
                return true
            }
            method_25419()
            return true
        }
        if ((mods and GLFW.GLFW_MOD_CONTROL) != 0 && (kc == GLFW.GLFW_KEY_ENTER || kc == GLFW.GLFW_KEY_KP_ENTER)) {
            cleanLogs()
            return true
        }

        // The filter area only sees keys while the overlay is shown, so a filter focus left over
        // from earlier cannot take input while hidden.
        if (showOptions && filterArea.keyPressed(kc, sc, mods)) return true
        if (inputArea.keyPressed(kc, sc, mods)) return true
        if (outputArea.keyPressed(kc, sc, mods)) return true

        return super.keyPressed(kc, sc, mods)
    }

    /**
     * Characters go in the same order as keys: the filter area only while the overlay is shown,
     * then input, then output.
     */
    override fun charTyped(chr: Char, modifiers: Int): Boolean {
        if (showOptions && filterArea.charTyped(chr, modifiers)) return true
        if (inputArea.charTyped(chr, modifiers)) return true
        if (outputArea.charTyped(chr, modifiers)) return true
        return super.charTyped(chr, modifiers)
    }

    /**
     * Goes back to parent through method_1507 when field_22787 is non-null; with a null client
     * nothing happens.
     */
    override fun method_25419() { field_22787?.method_1507(parent) }

    override fun method_25421(): Boolean = false

    private fun drawMainPanel(dc: class_332, layout: Layout) {
        val nativeComposerButton = nativeComposerButton(layout)
        // The title is limited to the space left of the NativeComposer button, minus 16 for
        // margins, and is never given a limit below 1.
        val titleMax = (nativeComposerButton.x - layout.panel.x - 16).coerceAtLeast(1)
        val title = field_22793.method_27523("Captain's Log", titleMax)
        dc.method_51439(field_22793, net.minecraft.class_2561.method_43470(title), layout.panel.x + 8, layout.panel.y + 4, 0xFFE8C84A.toInt(), false)

        // Frame behind both text areas, then each area's own background
        dc.method_25294(layout.input.x - 2, layout.input.y - 2, layout.output.x + layout.output.w + 2, layout.input.y + layout.input.h + 2, 0xFFB8B87A.toInt())
        dc.method_25294(layout.input.x, layout.input.y, layout.input.x + layout.input.w, layout.input.y + layout.input.h, 0xFF2E2E18.toInt())
        dc.method_25294(layout.output.x, layout.output.y, layout.output.x + layout.output.w, layout.output.y + layout.output.h, 0xF0D4D4A0.toInt())
    }

    /**
     * The overlay is drawn fully opaque over the main panel. Its buttons, log list and filter box
     * use the same OptionsLayout as mouseClicked, so what is drawn lines up with what can be
     * clicked.
     */
    private fun renderOptions(dc: class_332, mx: Int, my: Int, delta: Float, layout: OptionsLayout) {
        dc.method_25294(layout.panel.x, layout.panel.y, layout.panel.x + layout.panel.w, layout.panel.y + layout.panel.h, 0xFF2E2E18.toInt())
        dc.method_73198(layout.panel.x, layout.panel.y, layout.panel.w, layout.panel.h, 0xFFB8B87A.toInt())
        dc.method_25294(layout.panel.x, layout.panel.y, layout.panel.x + layout.panel.w, layout.panel.y + 20, 0xFF3D3D1E.toInt())
        dc.method_51439(field_22793, net.minecraft.class_2561.method_43470("Captain's Log Options"), layout.panel.x + 8, layout.panel.y + 8, 0xFFC8C8A0.toInt(), false)
        dc.method_51439(field_22793, net.minecraft.class_2561.method_43470("Enable / Disable Streams"), layout.panel.x + 8, layout.panel.y + 22, 0xFF2A2A10.toInt(), false)

        optionButtons(layout).forEach { b ->
            val (label, isOn) = optionLabelAndState(b.action)
            drawButton(dc, b.rect, label, b.rect.contains(mx.toDouble(), my.toDouble()), isOn)
        }
        optionPanelButtons(layout).forEach { b ->
            val label = when (b.action) {
                OptionPanelAction.IMPORT_CURRENT -> "Import Current"
                OptionPanelAction.IMPORT_SELECTED -> "Import Selected"
                OptionPanelAction.REFRESH_LOGS -> "Refresh"
            }
            drawButton(dc, b.rect, label, b.rect.contains(mx.toDouble(), my.toDouble()), isOn = false, showStatePrefix = false)
        }

        dc.method_51439(field_22793, net.minecraft.class_2561.method_43470("Log Sources"), layout.logs.x + 2, layout.logs.y - 11, 0xFFC8C8A0.toInt(), false)
        dc.method_25294(layout.logs.x, layout.logs.y, layout.logs.x + layout.logs.w, layout.logs.y + layout.logs.h, 0xFF2E2E18.toInt())
        dc.method_73198(layout.logs.x, layout.logs.y, layout.logs.w, layout.logs.h, 0xFF6B6B35.toInt())
        val rows = logRowButtons(layout)
        // rows is empty only when availableLogs is empty, because logRowButtons always returns at
        // least one row otherwise.
        if (rows.isEmpty()) {
            dc.method_51439(field_22793, net.minecraft.class_2561.method_43470("No log files found in /logs."), layout.logs.x + 6, layout.logs.y + 6, 0xFF5A5A30.toInt(), false)
        } else {
            rows.forEach { row ->
                val entry = availableLogs.firstOrNull { it.path == row.action } ?: return@forEach
                val hovered = row.rect.contains(mx.toDouble(), my.toDouble())
                val selected = selectedLogs.contains(entry.path)
                // The selected and hovered tints are translucent and stack, so a hovered selected
                // row appears darker than either one alone.
                if (selected) {
                    dc.method_25294(row.rect.x, row.rect.y, row.rect.x + row.rect.w, row.rect.y + row.rect.h, 0x60B8B87A)
                }
                if (hovered) {
                    dc.method_25294(row.rect.x, row.rect.y, row.rect.x + row.rect.w, row.rect.y + row.rect.h, 0x30B8B87A)
                }
                val prefix = if (selected) "[x] " else "[ ] "
                // The label is limited to the row width less 8 to fit the 4-pixel text inset.
                val label = field_22793.method_27523(prefix + entry.label, row.rect.w - 8)
                dc.method_51439(
                    field_22793,
                    net.minecraft.class_2561.method_43470(label),
                    row.rect.x + 4,
                    row.rect.y + 4,
                    if (entry.isCurrent) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt(),
                    false
                )
            }

            // Recomputed here with the same 16-pixel row height as logRowButtons and the scroll
            // handler; the three must agree or the scrollbar and the visible rows drift apart.
            val rowHeight = 16
            val visibleRows = ((layout.logs.h - 4) / rowHeight).coerceAtLeast(1)
            val maxScroll = (availableLogs.size - visibleRows).coerceAtLeast(0)
            logListScroll = logListScroll.coerceIn(0, maxScroll)
            if (maxScroll > 0) {
                val barX = layout.logs.x + layout.logs.w - 4
                val barY = layout.logs.y + 2
                val barH = layout.logs.h - 4
                // With barH 116, visibleRows 7 and 20 logs, thumbH = max(8, 812 / 20) = 40. At
                // logListScroll 13 (maxScroll 13), thumbY = barY + 13 * 76 / 13 = barY + 76, which
                // puts the thumb on the bar's bottom edge.
                val thumbH = max(8, (visibleRows * barH) / availableLogs.size)
                val thumbY = barY + (logListScroll * (barH - thumbH)) / maxScroll
                dc.method_25294(barX, barY, barX + 2, barY + barH, 0xFF4A4A28.toInt())
                dc.method_25294(barX, thumbY, barX + 2, thumbY + thumbH, 0xFFB8B87A.toInt())
            }
        }

        dc.method_51439(field_22793, net.minecraft.class_2561.method_43470("Filter out lines that start with:"), layout.filter.x + 2, layout.filter.y - 11, 0xFFC8C8A0.toInt(), false)
        filterArea.render(dc, field_22793, layout.filter.x, layout.filter.y, layout.filter.w, layout.filter.h, mx, my, delta, areaSkin)
    }

    /**
     * Maps each toggle to its label and to the inverse of its hide flag, which is the state drawn
     * by drawButton.
     */
    private fun optionLabelAndState(action: OptionAction): Pair<String, Boolean> =
        when (action) {
            OptionAction.LOOC -> "LOOC" to !options.hideLOOC
            OptionAction.QOOC -> "QOOC" to !options.hideQOOC
            OptionAction.SOOC -> "SOOC" to !options.hideSOOC
            OptionAction.OOC -> "OOC" to !options.hideOOC
            OptionAction.BROADCAST -> "Broadcasts" to !options.hideBroadcast
            OptionAction.MSG -> "Messages" to !options.hideMSG
            OptionAction.TIME -> "Timestamps" to !options.hideTime
        }

    private fun optionPanelButtons(layout: OptionsLayout): List<ButtonRect<OptionPanelAction>> = listOf(
        ButtonRect(layout.importCurrent, OptionPanelAction.IMPORT_CURRENT),
        ButtonRect(layout.importSelected, OptionPanelAction.IMPORT_SELECTED),
        ButtonRect(layout.refreshLogs, OptionPanelAction.REFRESH_LOGS)
    )

    /**
     * Builds one hit rectangle per visible log and clamps logListScroll as a side effect. idx
     * counts from the first visible row, so that row sits at the top of the list. Rows are 6
     * pixels narrower than the list, which leaves room for the 2-pixel scrollbar at w - 4.
     */
    private fun logRowButtons(layout: OptionsLayout): List<ButtonRect<Path>> {
        if (availableLogs.isEmpty()) return emptyList()
        val rowHeight = 16
        val visibleRows = ((layout.logs.h - 4) / rowHeight).coerceAtLeast(1)
        val maxScroll = (availableLogs.size - visibleRows).coerceAtLeast(0)
        logListScroll = logListScroll.coerceIn(0, maxScroll)
        return availableLogs
            .drop(logListScroll)
            .take(visibleRows)
            .mapIndexed { idx, entry ->
                ButtonRect(
                    rect = Rect(
                        layout.logs.x + 2,
                        layout.logs.y + 2 + (idx * rowHeight),
                        (layout.logs.w - 6).coerceAtLeast(1),
                        rowHeight
                    ),
                    action = entry.path
                )
            }
    }

    /**
     * Toggle buttons get an [ON] or [OFF] prefix; action buttons pass showStatePrefix = false to
     * draw the bare label.
     */
    private fun drawButton(dc: class_332, rect: Rect, label: String, hovered: Boolean, isOn: Boolean, showStatePrefix: Boolean = true) {
        val stateLabel = if (showStatePrefix) (if (isOn) "[ON] " else "[OFF] ") else ""
        TabButton.render(dc, field_22793, rect.x, rect.y, rect.w, rect.h, stateLabel + label, isOn, hovered)
    }

    private fun handleMain(action: MainAction) {
        when (action) {
            MainAction.CLEAN -> cleanLogs()
            MainAction.IMPORT_CURRENT -> importCurrentLog()
            MainAction.EXPORT_CURRENT_LOG -> exportCurrentLog()
            // Clearing input also clears the output, so the output never shows results for text
            // that is gone.
            MainAction.CLEAR_INPUT -> {
                inputArea.clear()
                outputArea.clear()
                setStatus("Input cleared.")
            }
            MainAction.COPY_OUTPUT -> {
                // A blank output is not copied, and the user gets a status message instead.
                val out = outputArea.text
                if (out.isBlank()) {
                    setStatus("Nothing to copy yet.")
                } else {
                    context.clipboard.copy(out)
                    setStatus("Output copied.")
                }
            }
            // Opening rescans the logs folder while keeping the current selection; closing drops
            // filter focus.
            MainAction.TOGGLE_OPTIONS -> {
                showOptions = !showOptions
                if (showOptions) refreshAvailableLogs(preserveSelection = true)
                if (!showOptions) filterArea.setFocused(false)
            }
        }
    }

    /**
     * Looks the module up by id each time; a missing module, or one that is not HasScreen, only
     * sets a status. This screen is passed so the composer can return here.
     */
    private fun openNativeComposer() {
        val module = ModuleManager.byId("nativecomposer") as? HasScreen
        if (module == null) {
            setStatus("NativeComposer module not installed.")
            return
        }
        module.openScreen(this)
    }

    /**
     * Each toggle flips one hide flag and re-cleans at once, so the output always matches the
     * buttons.
     */
    private fun handleOption(action: OptionAction) {
        when (action) {
            OptionAction.LOOC -> options.hideLOOC = !options.hideLOOC
            OptionAction.QOOC -> options.hideQOOC = !options.hideQOOC
            OptionAction.SOOC -> options.hideSOOC = !options.hideSOOC
            OptionAction.OOC -> options.hideOOC = !options.hideOOC
            OptionAction.BROADCAST -> options.hideBroadcast = !options.hideBroadcast
            OptionAction.MSG -> options.hideMSG = !options.hideMSG
            OptionAction.TIME -> options.hideTime = !options.hideTime
        }
        cleanLogs()
    }

    private fun handleOptionPanelAction(action: OptionPanelAction) {
        when (action) {
            OptionPanelAction.IMPORT_CURRENT -> importCurrentLog()
            OptionPanelAction.IMPORT_SELECTED -> importSelectedLogs()
            OptionPanelAction.REFRESH_LOGS -> {
                refreshAvailableLogs(preserveSelection = true)
                setStatus("Log list refreshed.")
            }
        }
    }

    /**
     * add returns false when the path is already present, and in that case the path is removed, so
     * one call flips its membership.
     */
    private fun toggleSelectedLog(path: Path) {
        if (!selectedLogs.add(path)) selectedLogs.remove(path)
    }

    /**
     * Uses the cached latest.log entry when its file still exists. Otherwise it rescans once
     * without keeping the selection and tries again. Either way the selection is replaced by
     * latest.log alone before importing, so files chosen earlier are deselected.
     */
    private fun importCurrentLog() {
        val latest = availableLogs.firstOrNull { it.isCurrent }?.path
        if (latest == null || !Files.exists(latest)) {
            refreshAvailableLogs(preserveSelection = false)
            val retry = availableLogs.firstOrNull { it.isCurrent }?.path
            if (retry == null || !Files.exists(retry)) {
                setStatus("No latest.log found.")
                return
            }
            selectedLogs.clear()
            selectedLogs.add(retry)
            importSelectedLogs()
            return
        }
        selectedLogs.clear()
        selectedLogs.add(latest)
        importSelectedLogs()
    }

    /**
     * Only selected paths that are still in availableLogs are imported, ordered by
     * ImportSelectedLogsComparator. Each file is read whole; a read failure records the file name
     * and skips it, and blank content is dropped. The kept texts are trimmed at the end, joined
     * with single newlines, placed in the input area and cleaned.
     */
    private fun importSelectedLogs() {
        if (selectedLogs.isEmpty()) {
            setStatus("Select at least one log file first.")
            return
        }

        val selectedEntries = availableLogs
            .filter { selectedLogs.contains(it.path) }
            .sortedWith(ImportSelectedLogsComparator())
        if (selectedEntries.isEmpty()) {
            setStatus("Selected logs are no longer available.")
            return
        }

        val importedChunks = mutableListOf<String>()
        val failedFiles = mutableListOf<String>()
        selectedEntries.forEach { entry ->
            val content = (
                try {
                    readLogText(entry.path)
                } catch (e: Exception) {
                    // A path with no file name is reported as unknown.
                    failedFiles += entry.path.fileName?.toString() ?: "unknown"
                    null
                }
            ) ?: return@forEach
            if (content.isNotBlank()) importedChunks += content.trimEnd()
        }

        if (importedChunks.isEmpty()) {
            if (failedFiles.isNotEmpty()) setStatus("Couldn't read selected logs.")
            else setStatus("Selected logs are empty.")
            return
        }

        inputArea.setText(importedChunks.joinToString("\n"))
        cleanLogs()
        // Blank files still count as imported. For example, with 3 selected, 1 unreadable and 1
        // blank, the status reads 2 files with 1 failed, and it stays for 3200 ms instead of the
        // default 2200.
        val importedCount = selectedEntries.size - failedFiles.size
        if (failedFiles.isEmpty()) {
            setStatus("Imported $importedCount log file${if (importedCount == 1) "" else "s"} and cleaned.")
        } else {
            setStatus(
                "Imported $importedCount file${if (importedCount == 1) "" else "s"} (${failedFiles.size} failed).",
                durationMs = 3200L
            )
        }
    }

    /**
     * Rebuilds availableLogs from the logs folder under the directory given by the client's
     * field_1697. With a null client the lists are left untouched; with no logs folder they are
     * emptied. Kept selections are limited to paths found again. If nothing is left selected,
     * latest.log is selected when present.
     */
    private fun refreshAvailableLogs(preserveSelection: Boolean) {
        val client = field_22787 ?: return
        val logsDir = client.field_1697.toPath().resolve("logs")
        if (!Files.exists(logsDir)) {
            availableLogs.clear()
            selectedLogs.clear()
            logListScroll = 0
            return
        }

        val priorSelection = if (preserveSelection) selectedLogs.toSet() else emptySet()
        val entries = mutableListOf<LogEntry>()

        val latest = logsDir.resolve("latest.log")
        if (Files.exists(latest) && Files.isRegularFile(latest)) {
            entries += LogEntry(
                path = latest,
                label = "latest.log (current)",
                modifiedAt = lastModifiedMillis(latest),
                isCurrent = true
            )
        }

        // Any failure while listing gives an empty history, but a latest.log entry found above is
        // still kept.
        val historical = try {
            Files.list(logsDir).use { stream ->
                stream
                    .filter { Files.isRegularFile(it) && looksLikeLogFile(it) }
                    .filter { it.fileName.toString() != "latest.log" }
                    .sorted { a, b -> lastModifiedMillis(b).compareTo(lastModifiedMillis(a)) }
                    .limit(80)
                    .toList()
            }
        } catch (e: Exception) {
            emptyList()
        }

        historical.forEach { path ->
            val name = path.fileName?.toString() ?: path.toString()
            // Historical labels show the file's modification time in the system time zone, for
            // example "2024-03-05-1.log.gz  [03-05 14:22]".
            val datePart = DateTimeFormatter.ofPattern("MM-dd HH:mm")
                .format(Instant.ofEpochMilli(lastModifiedMillis(path)).atZone(ZoneId.systemDefault()))
            entries += LogEntry(
                path = path,
                label = "$name  [$datePart]",
                modifiedAt = lastModifiedMillis(path),
                isCurrent = false
            )
        }

        availableLogs.clear()
        availableLogs += entries

        selectedLogs.clear()
        selectedLogs += priorSelection.filter { selected -> availableLogs.any { it.path == selected } }
        if (selectedLogs.isEmpty()) {
            availableLogs.firstOrNull { it.isCurrent }?.let { selectedLogs.add(it.path) }
        }

        // Clamps with a fixed 6 rows because the real list height is not known here; logRowButtons
        // re-clamps with the drawn height before use.
        val visibleRows = 6
        val maxScroll = (availableLogs.size - visibleRows).coerceAtLeast(0)
        logListScroll = logListScroll.coerceIn(0, maxScroll)
    }

    /**
     * Matching is case-insensitive on the file name, so LATEST.LOG and .TXT files qualify too.
     */
    private fun looksLikeLogFile(path: Path): Boolean {
        val name = path.fileName?.toString()?.lowercase() ?: return false
        return name.endsWith(".log") || name.endsWith(".log.gz") || name.endsWith(".txt")
    }

    /**
     * Any name ending in .gz is gunzipped and decoded as UTF-8, and other files are read as UTF-8
     * text. Files.readString throws on malformed UTF-8, and importSelectedLogs counts that as a
     * failed file.
     */
    private fun readLogText(path: Path): String {
        val nameLower = path.fileName?.toString()?.lowercase().orEmpty()
        return if (nameLower.endsWith(".gz")) {
            Files.newInputStream(path).use { raw ->
                GZIPInputStream(raw).use { input ->
                    BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).use { reader ->
                        reader.readText()
                    }
                }
            }
        } else {
            Files.readString(path, StandardCharsets.UTF_8)
        }
    }

    /**
     * Returns 0 when the time cannot be read, so callers never have to handle an exception.
     */
    private fun lastModifiedMillis(path: Path): Long = try {
        Files.getLastModifiedTime(path).toMillis()
    } catch (e: Exception) {
        0L
    }

    /**
     * Counts lines by splitting on \n, and blank output counts as 0. "a\nb" gives 2, and "a\n"
     * also gives 2 because the split leaves an empty last piece.
     */
    private fun cleanLogs() {
        val cleaned = CaptainsLogCleaner.clean(inputArea.text, filterArea.text, options)
        outputArea.setText(cleaned)
        val lines = if (cleaned.isBlank()) 0 else cleaned.split('\n').size
        setStatus("Cleaned $lines line${if (lines == 1) "" else "s"}.")
    }

    /**
     * Always reads latest.log straight from disk and ignores the selection. It replaces both text
     * areas before writing, so they keep the new text even if the write fails. The file goes to
     * logs/captains-log with a timestamp to the second. CREATE_NEW makes a second export within
     * the same second fail rather than overwrite.
     */
    private fun exportCurrentLog() {
        val client = field_22787 ?: run { setStatus("Client unavailable."); return }
        val source = client.field_1697.toPath().resolve("logs").resolve("latest.log")
        if (!Files.exists(source)) { setStatus("No latest.log found."); return }

        val raw = try {
            Files.readString(source, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            setStatus("Couldn't read latest.log."); return
        }
        inputArea.setText(raw)
        val cleaned = CaptainsLogCleaner.clean(raw, filterArea.text, options)
        outputArea.setText(cleaned)

        val timestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").format(LocalDateTime.now())
        val targetDir = source.parent.resolve("captains-log")
        val target = targetDir.resolve("captains-log-$timestamp.txt")

        try {
            Files.createDirectories(targetDir)
            Files.writeString(target, cleaned, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
        } catch (e: Exception) {
            setStatus("Couldn't export converted log."); return
        }
        val lines = if (cleaned.isBlank()) 0 else cleaned.split('\n').size
        setStatus("Exported $lines line${if (lines == 1) "" else "s"} to ${target.fileName}.")
    }

    /**
     * Each call replaces the current message and restarts its display window.
     */
    private fun setStatus(text: String, durationMs: Long = 2200L) {
        statusMessage = text
        statusUntilMs = System.currentTimeMillis() + durationMs
    }

    /**
     * The panel is at most 980 wide with an 8-pixel margin, and the input area takes about two
     * fifths of the inner width. On a 1280x720 screen: panelW 980, panelX 150, innerW 964, inputY
     * 80, contentH 610, inputW 1928 / 5 = 385 and outputW 964 - 385 - 6 = 573. On a 400-wide
     * screen innerW is 368, inputW is held at 220 and outputW drops to 142, below the 240 minimum.
     */
    private fun computeLayout(): Layout {
        val panelW = min(980, field_22789 - 16)
        val panelH = field_22790 - 22
        val panelX = (field_22789 - panelW) / 2
        val panelY = 10

        val innerX = panelX + 8
        val innerW = (panelW - 16).coerceAtLeast(1)
        val innerTop = panelY + 24
        val innerBottom = panelY + panelH - 18

        val contentTop = innerTop + 8
        val actionY = contentTop
        val inputY = actionY + 38
        val contentH = (innerBottom - inputY).coerceAtLeast(1)
        val splitGap = 6
        // Input takes about two fifths of the width while both areas keep a usable minimum.
        val minOutputW = 240
        val maxInputW = (innerW - splitGap - minOutputW).coerceAtLeast(220)
        val preferredInputW = ((innerW * 2) / 5).coerceAtLeast(220)
        // maxInputW is never below 220, so the lower bound is always 220 and coerceIn never sees a
        // minimum above its maximum.
        val inputW = preferredInputW.coerceIn(min(220, maxInputW), maxInputW)
        val outputW = (innerW - inputW - splitGap).coerceAtLeast(1)

        val input = Rect(innerX, inputY, inputW, contentH)
        val output = Rect(input.x + input.w + splitGap, inputY, outputW, contentH)

        return Layout(
            panel = Rect(panelX, panelY, panelW, panelH),
            input = input,
            output = output,
            actionY = actionY
        )
    }

    /**
     * Pinned 8 pixels from the panel's right edge; the width is the label width plus 18, capped at
     * the panel's inner width.
     */
    private fun nativeComposerButton(layout: Layout): Rect {
        val maxButtonWidth = (layout.panel.w - 16).coerceAtLeast(1)
        val labelWidth = field_22793.method_1727("NativeComposer")
        val width = (labelWidth + 18).coerceAtMost(maxButtonWidth)
        return Rect(layout.panel.x + layout.panel.w - 8 - width, layout.panel.y + 2, width, 20)
    }

    /**
     * Lays out the six action buttons in one centred row. If their natural widths fit, they are
     * kept. Otherwise each width is scaled in proportion to the available space, with minButtonW
     * as a floor. For example, with 301 available and six buttons of 100, each scales to 50 (sum
     * 300) and the spare pixel goes to the first button, giving 51.
     */
    private fun mainButtons(layout: Layout): List<ButtonRect<MainAction>> {
        val gap = 8
        val h = 20
        val compact = layout.panel.w < 760
        val entries = listOf(
            MainAction.CLEAN to mainButtonLabel(MainAction.CLEAN, compact),
            MainAction.IMPORT_CURRENT to mainButtonLabel(MainAction.IMPORT_CURRENT, compact),
            MainAction.EXPORT_CURRENT_LOG to mainButtonLabel(MainAction.EXPORT_CURRENT_LOG, compact),
            MainAction.CLEAR_INPUT to mainButtonLabel(MainAction.CLEAR_INPUT, compact),
            MainAction.COPY_OUTPUT to mainButtonLabel(MainAction.COPY_OUTPUT, compact),
            MainAction.TOGGLE_OPTIONS to mainButtonLabel(MainAction.TOGGLE_OPTIONS, compact)
        )
        val totalGap = gap * (entries.size - 1)
        val rowWidth = (layout.panel.w - 16).coerceAtLeast(1)
        val availableForButtons = (rowWidth - totalGap).coerceAtLeast(entries.size)
        val minButtonW = min(56, (availableForButtons / entries.size).coerceAtLeast(1))

        val base = entries.map { (action, label) ->
            val desired = field_22793.method_1727(label) + 18
            action to desired.coerceAtLeast(minButtonW)
        }

        val totalBase = base.sumOf { it.second }
        val widths = when {
            totalBase <= availableForButtons -> base.map { it.second }.toMutableList()
            else -> {
                val rawWidths = base.map { (_, w) ->
                    ((w.toFloat() * availableForButtons.toFloat()) / totalBase.toFloat()).toInt().coerceAtLeast(minButtonW)
                }.toMutableList()

                // Shave the widest button until the row fits, then hand out any leftover pixels round-robin.
                var overflow = rawWidths.sum() - availableForButtons
                // Trims one pixel at a time from the current widest button. The loop stops early
                // once the widest is at minButtonW, and then the row can stay wider than the
                // space.
                while (overflow > 0) {
                    val widest = rawWidths.indices.maxByOrNull { rawWidths[it] } ?: break
                    if (rawWidths[widest] <= minButtonW) break
                    rawWidths[widest] = rawWidths[widest] - 1
                    overflow -= 1
                }

                var underflow = availableForButtons - rawWidths.sum()
                var i = 0
                while (underflow > 0 && rawWidths.isNotEmpty()) {
                    rawWidths[(i++) % rawWidths.size] += 1
                    underflow -= 1
                }
                rawWidths
            }
        }

        val total = widths.sum() + totalGap
        // Centres the row when it is narrower than the panel's inner width; an overflowing row is
        // not shifted left and runs past the right edge.
        val startX = layout.panel.x + 8 + max(0, (rowWidth - total) / 2)
        var x = startX
        val out = mutableListOf<ButtonRect<MainAction>>()
        entries.forEachIndexed { idx, (action, _) ->
            val w = widths[idx]
            out += ButtonRect(Rect(x, layout.actionY, w, h), action)
            x += w + gap
        }
        return out
    }

    /**
     * The TOGGLE_OPTIONS label depends on showOptions, so opening or closing the overlay changes
     * that button's width on the next layout.
     */
    private fun mainButtonLabel(action: MainAction, compact: Boolean): String =
        when (action) {
            MainAction.CLEAN -> if (compact) "Clean" else "Clean Logs"
            MainAction.IMPORT_CURRENT -> "Import Current"
            MainAction.EXPORT_CURRENT_LOG -> if (compact) "Export" else "Export Current Log"
            MainAction.CLEAR_INPUT -> if (compact) "Clear" else "Clear Input"
            MainAction.COPY_OUTPUT -> if (compact) "Copy" else "Copy Output"
            MainAction.TOGGLE_OPTIONS -> if (showOptions) { if (compact) "Hide" else "Hide Options" } else "Options"
        }

    /**
     * The overlay is about 78% by 82% of the panel, clamped between min(560, maxW) and maxW, and
     * between min(360, maxH) and maxH. For a 980x698 panel it is 764x572 at x = panel.x + 108. Its
     * three import buttons split 732 pixels as 259, 310 and 161, and the 2 pixels lost to
     * truncation go to Import Selected, which becomes 312.
     */
    private fun computeOptionsLayout(layout: Layout): OptionsLayout {
        val maxW = (layout.panel.w - 12).coerceAtLeast(1)
        val minW = min(560, maxW)
        val w = (layout.panel.w * 0.78f).toInt().coerceIn(minW, maxW)
        val maxH = (layout.panel.h - 12).coerceAtLeast(1)
        val minH = min(360, maxH)
        val h = (layout.panel.h * 0.82f).toInt().coerceIn(minH, maxH)
        val x = layout.panel.x + (layout.panel.w - w) / 2
        val y = layout.panel.y + (layout.panel.h - h) / 2

        val btnH = 16

        val buttonGap = 6
        val innerW = (w - 20).coerceAtLeast(1)
        val availableForControls = (innerW - buttonGap * 2).coerceAtLeast(3)

        val baseImportCurrent = 122
        val baseImportSelected = 146
        val baseRefresh = 76
        val baseSum = baseImportCurrent + baseImportSelected + baseRefresh

        val importCurrentW = ((baseImportCurrent.toFloat() * availableForControls.toFloat()) / baseSum.toFloat()).toInt().coerceAtLeast(54)
        var importSelectedW = ((baseImportSelected.toFloat() * availableForControls.toFloat()) / baseSum.toFloat()).toInt().coerceAtLeast(64)
        val refreshW = ((baseRefresh.toFloat() * availableForControls.toFloat()) / baseSum.toFloat()).toInt().coerceAtLeast(48)

        val used = importCurrentW + importSelectedW + refreshW
        // Whatever is left over, positive or negative, goes entirely to the Import Selected
        // button.
        if (used != availableForControls) {
            importSelectedW += (availableForControls - used)
        }

        // Two rows of stream toggles, then the import controls, the log list and the filter box
        val streamsRow1Y = y + 38
        // These row positions repeat the offsets used in optionButtons (panel.y + 38, then 16 + 6
        // lower); change both together.
        val rowGap = 6
        val streamsRow2Y = streamsRow1Y + btnH + rowGap
        val streamsBottom = streamsRow2Y + btnH
        val controlsY = streamsBottom + 8
        val importCurrent = Rect(x + 10, controlsY, importCurrentW, btnH)
        val importSelected = Rect(importCurrent.x + importCurrent.w + buttonGap, controlsY, importSelectedW, btnH)
        val refreshLogs = Rect(importSelected.x + importSelected.w + buttonGap, controlsY, refreshW, btnH)
        val logsY = controlsY + 28
        // The log list takes 20% of the overlay height, clamped to 56..120; a 572-high overlay
        // gives 114.
        val logsH = (h * 0.20f).toInt().coerceIn(56, 120)
        val logs = Rect(x + 10, logsY, innerW, logsH)
        val filterY = logs.y + logs.h + 20
        // The filter box fills the rest of the overlay, leaving a 12-pixel bottom margin.
        val filterH = (h - (filterY - y) - 12).coerceAtLeast(1)
        val filter = Rect(x + 10, filterY, innerW, filterH)
        return OptionsLayout(Rect(x, y, w, h), importCurrent, importSelected, refreshLogs, logs, filter)
    }

    /**
     * Seven toggles in a four-column grid: four on the first row and three on the second, so the
     * last slot is empty. For a 764-wide overlay each button is (764 - 20 - 18) / 4 = 181 wide.
     */
    private fun optionButtons(layout: OptionsLayout): List<ButtonRect<OptionAction>> {
        val startX = layout.panel.x + 10
        val y1 = layout.panel.y + 38
        val y2 = y1 + 16 + 6
        val h = 16
        val gap = 6
        val btnW = ((layout.panel.w - 20 - gap * 3) / 4).coerceAtLeast(1)
        return listOf(
            ButtonRect(Rect(startX + (btnW + gap) * 0, y1, btnW, h), OptionAction.LOOC),
            ButtonRect(Rect(startX + (btnW + gap) * 1, y1, btnW, h), OptionAction.QOOC),
            ButtonRect(Rect(startX + (btnW + gap) * 2, y1, btnW, h), OptionAction.SOOC),
            ButtonRect(Rect(startX + (btnW + gap) * 3, y1, btnW, h), OptionAction.OOC),
            ButtonRect(Rect(startX + (btnW + gap) * 0, y2, btnW, h), OptionAction.BROADCAST),
            ButtonRect(Rect(startX + (btnW + gap) * 1, y2, btnW, h), OptionAction.MSG),
            ButtonRect(Rect(startX + (btnW + gap) * 2, y2, btnW, h), OptionAction.TIME)
        )
    }

    private data class Layout(val panel: Rect, val input: Rect, val output: Rect, val actionY: Int)
    private data class OptionsLayout(
        val panel: Rect,
        val importCurrent: Rect,
        val importSelected: Rect,
        val refreshLogs: Rect,
        val logs: Rect,
        val filter: Rect
    )
    /**
     * contains is half-open: the left and top edges are inside, while x + w and y + h are outside,
     * so rectangles that touch never both match a point.
     */
    private data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        fun contains(mx: Double, my: Double): Boolean = mx >= x && mx < x + w && my >= y && my < y + h
    }
    /**
     * Pairs a hit rectangle with the value handed to the click handler, such as an action or a log
     * path.
     */
    private data class ButtonRect<T>(val rect: Rect, val action: T)
    /**
     * isCurrent marks the latest.log entry, which is drawn in the highlight colour and used by
     * Import Current.
     */
    data class LogEntry(
        val path: Path,
        val label: String,
        val modifiedAt: Long,
        val isCurrent: Boolean
    )
    /**
     * The button order on screen comes from the entries list in mainButtons, not from this
     * declaration order.
     */
    private enum class MainAction { CLEAN, IMPORT_CURRENT, EXPORT_CURRENT_LOG, CLEAR_INPUT, COPY_OUTPUT, TOGGLE_OPTIONS }
    private enum class OptionAction { LOOC, QOOC, SOOC, OOC, BROADCAST, MSG, TIME }
    private enum class OptionPanelAction { IMPORT_CURRENT, IMPORT_SELECTED, REFRESH_LOGS }
}

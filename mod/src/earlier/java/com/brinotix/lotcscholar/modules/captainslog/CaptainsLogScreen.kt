/*
 * Client screen where the user pastes or imports log text, runs it through CaptainsLogCleaner with
 * the current stream toggles and prefix filter list, and then copies or exports the cleaned
 * result. Rendering and every mouse event rebuild the main layout from the screen size, and the
 * options overlay layout from that, so drawing and hit testing use identical rectangles. Clicks,
 * key presses and typed characters go first to the options overlay while it is open, then to the
 * main buttons or text areas. Importing reads files from the logs folder into the input area and
 * cleans them at once, while selection, scroll offset and status text live in fields shared by all
 * these paths.
 */
package com.brinotix.lotcscholar.modules.captainslog

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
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
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_437

/**
 * Client-only screen that owns three text areas (raw input, cleaned output, filter prefixes) and
 * an optional options overlay drawn on top of the main panel. It holds a reference to the screen
 * it was opened from, so closing can return to it.
 */
@Environment(EnvType.CLIENT)
class CaptainsLogScreen(
    private val parent: class_437?,
    private val context: ClientContext
) : LegacyScreen(class_2561.method_43470("Captain's Log")) {

    /**
     * Hide flags passed to CaptainsLogCleaner.clean, flipped by the overlay's stream buttons; a
     * button shows ON when its flag is false.
     */
    private val options = CaptainsLogCleaner.Options()
    /**
     * Whether the options overlay is drawn and receives input before the main controls.
     */
    private var showOptions = false
    /**
     * Lets the setup override tell its first run apart from later runs, such as after a resize, so
     * the user's filter text is not reset.
     */
    private var initialized = false

    /**
     * Current rows of the log source list: latest.log first when present, then older files newest
     * first.
     */
    private val availableLogs = mutableListOf<LogEntry>()
    /**
     * Paths the user has ticked; kept as a set so a path toggles in and out without duplicates.
     */
    private val selectedLogs = linkedSetOf<Path>()
    /**
     * Index of the first visible row in the log list; clamped against the list size wherever rows
     * are built or drawn.
     */
    private var logListScroll = 0

    /**
     * Status line text, shown at the panel's bottom edge only while the clock is at or before
     * statusUntilMs.
     */
    private var statusMessage = ""
    private var statusUntilMs = 0L

    /**
     * Input and output areas share the same first argument; the output area is built with an extra
     * false argument that the input area lacks.
     */
    private val inputArea = CaptainsLogTextArea(700_000, "Paste your logs here")
    private val outputArea = CaptainsLogTextArea(700_000, "Cleaned output appears here", false)
    private val filterArea = CaptainsLogTextArea(12_000, "Filter entries, one per line")
    /**
     * One colour set shared by all three text areas; the first colour gets alpha 184 through
     * withAlpha, the rest are used as given.
     */
    private val areaSkin = CaptainsLogTextArea.Skin(
        withAlpha(0xFF2E2E18.toInt(), 184),
        0xFF6B6B35.toInt(),
        0xFFB8B87A.toInt(),
        0xFFC8C8A0.toInt(),
        0xFF5A5A30.toInt(),
        0xFFE8C84A.toInt(),
        0xFF4A4A28.toInt(),
        0xFFB8B87A.toInt()
    )

    /**
     * The first call sets the filter text to the default list. Every call rescans the logs, and
     * later calls keep the existing filter text and selection.
     */
    override fun method_25426() {
        // The superclass setup runs before the filter text and log list are touched.
        super.method_25426()
        val firstInit = !initialized
        initialized = true
        // Seeds the filter area once; a later rerun of setup leaves any user edits in place.
        if (firstInit) filterArea.text = CaptainsLogCleaner.getDefaultFilterList()
        // On the first run there is no selection worth keeping, so refreshAvailableLogs may fall
        // back to ticking latest.log.
        refreshAvailableLogs(preserveSelection = !firstInit)
    }

    /**
     * Draws a translucent backdrop over the whole screen, then the panel, area captions, areas,
     * main buttons and status text, and finally the options overlay so it covers the main content.
     */
    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        dc.method_25294(0, 0, field_22789, field_22790, 0x88000000.toInt())
        val layout = computeLayout()
        drawMainPanel(dc, layout)

        // Captions sit 11 pixels above each area, in the 24-pixel gap computeLayout leaves above
        // the output area.
        dc.method_27535(field_22793, class_2561.method_43470("Raw Logs Input"), layout.input.x + 2, layout.input.y - 11, 0xFFE8C84A.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Captain's Log Output"), layout.output.x + 2, layout.output.y - 11, 0xFFE8C84A.toInt())

        inputArea.render(dc, field_22793, layout.input.x, layout.input.y, layout.input.w, layout.input.h, mx, my, delta, areaSkin)
        outputArea.render(dc, field_22793, layout.output.x, layout.output.y, layout.output.w, layout.output.h, mx, my, delta, areaSkin)

        // The same 560-pixel threshold as in mainButtons, so the drawn label matches the label the
        // button width was measured from.
        val compactMainButtons = layout.input.w < 560
        mainButtons(layout).forEach { button ->
            val label = mainButtonLabel(button.action, compactMainButtons)
            // isOn is forced true and the ON/OFF prefix is off, so main buttons always use the
            // active style and differ only on hover.
            drawButton(dc, button.rect, label, button.rect.contains(mx.toDouble(), my.toDouble()), isOn = true, showStatePrefix = false)
        }

        val now = System.currentTimeMillis()
        // The message stays in the field after it expires; it is just no longer drawn.
        if (statusMessage.isNotBlank() && now <= statusUntilMs) {
            dc.method_27535(field_22793, class_2561.method_43470(statusMessage), layout.panel.x + 8, layout.panel.y + layout.panel.h - 12, 0xFF9A9A70.toInt())
        }

        // The overlay layout is derived from this frame's main layout, matching what mouseClicked
        // and the scroll handler compute.
        if (showOptions) {
            val opt = computeOptionsLayout(layout)
            renderOptions(dc, mx, my, delta, opt)
        }

        super.method_25394(dc, mx, my, delta)
    }

    /**
     * Hit-tests in a fixed order: overlay stream toggles, overlay action buttons, log rows and the
     * filter area, then the main buttons and the two main areas. The first match handles the click
     * and returns true. Clicks inside the overlay that hit none of its controls go on to the main
     * controls below.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val layout = computeLayout()

        if (showOptions) {
            val opt = computeOptionsLayout(layout)
            for (btn in optionButtons(opt)) {
                if (btn.rect.contains(mouseX, mouseY)) {
                    handleOption(btn.action)
                    return true
                }
            }
            for (btn in optionPanelButtons(opt)) {
                if (btn.rect.contains(mouseX, mouseY)) {
                    handleOptionPanelAction(btn.action)
                    return true
                }
            }
            for (btn in logRowButtons(opt)) {
                if (btn.rect.contains(mouseX, mouseY)) {
                    toggleSelectedLog(btn.action)
                    return true
                }
            }
            // A click taken by the filter area moves focus there, so the main areas are unfocused.
            if (filterArea.mouseClicked(field_22793, opt.filter.x, opt.filter.y, opt.filter.w, opt.filter.h, mouseX, mouseY, button)) {
                inputArea.setFocused(false)
                outputArea.setFocused(false)
                return true
            }
            // Clicking outside the options panel closes it
            if (!opt.panel.contains(mouseX, mouseY)) {
                showOptions = false
                filterArea.setFocused(false)
                return true
            }
        }

        for (btn in mainButtons(layout)) {
            if (btn.rect.contains(mouseX, mouseY)) {
                handleMain(btn.action)
                return true
            }
        }

        // Each area that takes the click clears focus on the other two, leaving one focused area.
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

        // A click on empty space drops focus from all areas before the superclass sees it.
        inputArea.setFocused(false)
        outputArea.setFocused(false)
        filterArea.setFocused(false)
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * While the overlay is open, wheel input over the log list scrolls it by whole rows, and
     * otherwise it goes to the filter area. Without the overlay the main areas get it.
     */
    override fun method_25401(mouseX: Double, mouseY: Double, hAmount: Double, vAmount: Double): Boolean {
        val layout = computeLayout()
        if (showOptions) {
            val opt = computeOptionsLayout(layout)
            if (opt.logs.contains(mouseX, mouseY)) {
                val rowH = 16
                // Row count matches logRowButtons, e.g. a list 88 pixels tall shows (88 - 4) / 16
                // = 5 rows; at least one row is assumed.
                val visibleRows = ((opt.logs.h - 4) / rowH).coerceAtLeast(1)
                val maxScroll = (availableLogs.size - visibleRows).coerceAtLeast(0)
                // vAmount is truncated, so a fractional wheel step below 1 does not move the list;
                // a positive amount scrolls up, e.g. scroll 3 with vAmount 1.0 becomes 2.
                logListScroll = (logListScroll - vAmount.toInt()).coerceIn(0, maxScroll)
                return true
            }
            if (filterArea.mouseScrolled(field_22793, opt.filter.x, opt.filter.y, opt.filter.w, opt.filter.h, mouseX, mouseY, vAmount)) return true
        }
        if (inputArea.mouseScrolled(field_22793, layout.input.x, layout.input.y, layout.input.w, layout.input.h, mouseX, mouseY, vAmount)) return true
        if (outputArea.mouseScrolled(field_22793, layout.output.x, layout.output.y, layout.output.w, layout.output.h, mouseX, mouseY, vAmount)) return true
        return super.method_25401(mouseX, mouseY, hAmount, vAmount)
    }

    override fun keyPressed(kc: Int, sc: Int, mods: Int): Boolean {
        // Escape closes the options panel first, then the screen
        if (kc == 256) {
            if (showOptions) {
                showOptions = false
                filterArea.setFocused(false)
                return true
            }
            method_25419()
            return true
        }

        // Ctrl + Enter / keypad Enter runs the cleaner
        if ((mods and 2) != 0 && (kc == 257 || kc == 335)) {
            cleanLogs()
            return true
        }

        // The filter area only sees keys while the overlay is open; otherwise keys go to the input
        // area and then the output area.
        if (showOptions && filterArea.keyPressed(kc, sc, mods)) return true
        if (inputArea.keyPressed(kc, sc, mods)) return true
        if (outputArea.keyPressed(kc, sc, mods)) return true
        return super.keyPressed(kc, sc, mods)
    }

    override fun charTyped(chr: Char, modifiers: Int): Boolean {
        if (showOptions && filterArea.charTyped(chr, modifiers)) return true
        if (inputArea.charTyped(chr, modifiers)) return true
        if (outputArea.charTyped(chr, modifiers)) return true
        return super.charTyped(chr, modifiers)
    }

    /**
     * Closing switches the client back to the parent screen passed to the constructor, which may
     * be null.
     */
    override fun method_25419() {
        field_22787?.method_1507(parent)
    }

    override fun method_25421(): Boolean = false

    /**
     * Fills the panel and a 20-pixel header strip, then draws the title at the left and the credit
     * text right-aligned. The title is trimmed to the width left after the credit, its 8-pixel
     * margin and 24 more pixels, and never to less than 1 pixel.
     */
    private fun drawMainPanel(dc: class_332, layout: Layout) {
        dc.method_25294(layout.panel.x, layout.panel.y, layout.panel.x + layout.panel.w, layout.panel.y + layout.panel.h, withAlpha(0xFF1A1A0A.toInt(), 184))
        dc.method_73198(layout.panel.x, layout.panel.y, layout.panel.w, layout.panel.h, 0xFFB8B87A.toInt())
        dc.method_25294(layout.panel.x, layout.panel.y, layout.panel.x + layout.panel.w, layout.panel.y + 20, withAlpha(0xFF2A2A14.toInt(), 208))
        val credit = "Developed by QuietLantern"
        val creditWidth = field_22793.method_1727(credit)
        val titleMaxWidth = (layout.panel.w - 24 - creditWidth - 8).coerceAtLeast(1)
        val title = field_22793.method_27523("Captain's Log", titleMaxWidth)
        dc.method_27535(field_22793, class_2561.method_43470(title), layout.panel.x + 8, layout.panel.y + 8, 0xFFE8C84A.toInt())
        dc.method_27535(field_22793, class_2561.method_43470(credit), layout.panel.x + layout.panel.w - 8 - creditWidth, layout.panel.y + 8, 0xFF9A9A70.toInt())
    }

    /**
     * Draws the overlay background, stream toggles, import and refresh buttons, log list with
     * scrollbar, and filter area, using the rectangles from computeOptionsLayout.
     */
    private fun renderOptions(dc: class_332, mx: Int, my: Int, delta: Float, layout: OptionsLayout) {
        dc.method_25294(layout.panel.x, layout.panel.y, layout.panel.x + layout.panel.w, layout.panel.y + layout.panel.h, withAlpha(0xFF2A2A14.toInt(), 238))
        dc.method_73198(layout.panel.x, layout.panel.y, layout.panel.w, layout.panel.h, 0xFFB8B87A.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Captain's Log Options"), layout.panel.x + 8, layout.panel.y + 8, 0xFFE8C84A.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Enable / Disable Streams"), layout.panel.x + 8, layout.panel.y + 22, 0xFFC8C8A0.toInt())

        optionButtons(layout).forEach { button ->
            val (label, enabled) = optionLabelAndState(button.action)
            drawButton(dc, button.rect, label, button.rect.contains(mx.toDouble(), my.toDouble()), enabled)
        }

        optionPanelButtons(layout).forEach { button ->
            val label = when (button.action) {
                OptionPanelAction.IMPORT_CURRENT -> "Import Current"
                OptionPanelAction.IMPORT_SELECTED -> "Import Selected"
                OptionPanelAction.REFRESH_LOGS -> "Refresh"
            }
            drawButton(dc, button.rect, label, button.rect.contains(mx.toDouble(), my.toDouble()), isOn = true, showStatePrefix = false)
        }

        dc.method_27535(field_22793, class_2561.method_43470("Log Sources"), layout.logs.x + 2, layout.logs.y - 11, 0xFFC8C8A0.toInt())
        dc.method_25294(layout.logs.x, layout.logs.y, layout.logs.x + layout.logs.w, layout.logs.y + layout.logs.h, withAlpha(0xFF2E2E18.toInt(), 184))
        dc.method_73198(layout.logs.x, layout.logs.y, layout.logs.w, layout.logs.h, 0xFF6B6B35.toInt())

        val rowButtons = logRowButtons(layout)
        if (rowButtons.isEmpty()) {
            dc.method_27535(field_22793, class_2561.method_43470("No log files found in /logs."), layout.logs.x + 6, layout.logs.y + 6, 0xFF5A5A30.toInt())
        } else {
            rowButtons.forEach { row ->
                val entry = availableLogs.firstOrNull { it.path == row.action } ?: return@forEach
                val hovered = row.rect.contains(mx.toDouble(), my.toDouble())
                if (hovered) dc.method_25294(row.rect.x, row.rect.y, row.rect.x + row.rect.w, row.rect.y + row.rect.h, withAlpha(0x30B8B87A, 160))
                val selected = selectedLogs.contains(entry.path)
                val prefix = if (selected) "[x] " else "[ ] "
                // Ticked rows get an [x] prefix, and the label is trimmed to the row width minus 8
                // pixels.
                val label = field_22793.method_27523(prefix + entry.label, row.rect.w - 8)
                // latest.log is drawn in the highlight colour so it stands out from older files.
                val color = if (entry.isCurrent) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt()
                dc.method_27535(field_22793, class_2561.method_43470(label), row.rect.x + 4, row.rect.y + 4, color)
            }

            // Scrollbar for the log list when it overflows
            val rowH = 16
            val visibleRows = ((layout.logs.h - 4) / rowH).coerceAtLeast(1)
            val maxScroll = (availableLogs.size - visibleRows).coerceAtLeast(0)
            // Reclamps here as well, because the list can shrink between frames after a refresh.
            logListScroll = logListScroll.coerceIn(0, maxScroll)
            if (maxScroll > 0) {
                val trackX = layout.logs.x + layout.logs.w - 4
                val trackY = layout.logs.y + 2
                val trackH = layout.logs.h - 4
                // Thumb height is proportional to the visible share, with an 8-pixel minimum. With
                // an 88-pixel list, track 84, 5 visible of 12 logs: thumbH = max(8, 84 * 5 / 12) =
                // 35, and thumbY = trackY + 49 * scroll / 7, i.e. 7 pixels per step.
                val thumbH = max(8, trackH * visibleRows / availableLogs.size)
                val thumbY = trackY + (trackH - thumbH) * logListScroll / maxScroll
                dc.method_25294(trackX, trackY, trackX + 2, trackY + trackH, 0xFF4A4A28.toInt())
                dc.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFFB8B87A.toInt())
            }
        }

        dc.method_27535(field_22793, class_2561.method_43470("Filter out lines that start with:"), layout.filter.x + 2, layout.filter.y - 11, 0xFFC8C8A0.toInt())
        filterArea.render(dc, field_22793, layout.filter.x, layout.filter.y, layout.filter.w, layout.filter.h, mx, my, delta, areaSkin)
    }

    /**
     * Maps each stream toggle to its label and its on state, which is the inverse of the matching
     * hide flag in options.
     */
    private fun optionLabelAndState(action: OptionAction): Pair<String, Boolean> {
        return when (action) {
            OptionAction.LOOC -> "LOOC" to !options.hideLOOC
            OptionAction.QOOC -> "QOOC" to !options.hideQOOC
            OptionAction.SOOC -> "SOOC" to !options.hideSOOC
            OptionAction.OOC -> "OOC" to !options.hideOOC
            OptionAction.BROADCAST -> "Broadcasts" to !options.hideBroadcast
            OptionAction.MSG -> "Messages" to !options.hideMSG
            OptionAction.TIME -> "Timestamps" to !options.hideTime
        }
    }

    /**
     * Background depends on the on and hover states; the text is trimmed to the rect width minus 8
     * and centred horizontally. Stream toggles get an [ON] or [OFF] prefix unless showStatePrefix
     * is false.
     */
    private fun drawButton(
        dc: class_332,
        rect: Rect,
        label: String,
        hovered: Boolean,
        isOn: Boolean,
        showStatePrefix: Boolean = true
    ) {
        val bg = when {
            isOn && hovered -> withAlpha(0x60B8B87A, 204)
            isOn -> withAlpha(0x60B8B87A, 168)
            hovered -> withAlpha(0xFF2E2E18.toInt(), 208)
            else -> withAlpha(0xFF2E2E18.toInt(), 176)
        }
        val textColor = if (isOn) 0xFFC8C8A0.toInt() else 0xFF5A5A30.toInt()
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, bg)
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF6B6B35.toInt())

        val prefix = if (showStatePrefix) {
            if (isOn) "[ON] " else "[OFF] "
        } else {
            ""
        }
        val trimmed = field_22793.method_27523(prefix + label, rect.w - 8)
        // Centring uses the width of the trimmed text, so a label cut short still sits in the
        // middle.
        val tx = rect.x + (rect.w - field_22793.method_1727(trimmed)) / 2
        dc.method_27535(field_22793, class_2561.method_43470(trimmed), tx, rect.y + 4, textColor)
    }

    private fun handleMain(action: MainAction) {
        when (action) {
            MainAction.CLEAN -> cleanLogs()
            MainAction.EXPORT_CURRENT_LOG -> exportCurrentLog()
            // Clears the output too, so no cleaned text is left over from earlier input.
            MainAction.CLEAR_INPUT -> {
                inputArea.clear()
                outputArea.clear()
                setStatus("Input cleared.")
            }
            MainAction.COPY_OUTPUT -> {
                val output = outputArea.text
                // A blank output leaves the clipboard untouched and only sets a status message.
                if (output.isBlank()) {
                    setStatus("Nothing to copy yet.")
                } else {
                    context.clipboard.copy(output)
                    setStatus("Output copied.")
                }
            }
            MainAction.TOGGLE_OPTIONS -> {
                showOptions = !showOptions
                // Opening the overlay rescans the logs folder so files written since the last scan
                // appear, keeping ticks on paths that still exist.
                if (showOptions) refreshAvailableLogs(preserveSelection = true)
                if (!showOptions) filterArea.setFocused(false)
            }
        }
    }

    /**
     * Flips one hide flag and re-cleans right away, so the output always reflects the toggles
     * shown.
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
     * A tick only changes the selection; nothing is read until an import button is used.
     */
    private fun toggleSelectedLog(path: Path) {
        if (selectedLogs.contains(path)) selectedLogs.remove(path) else selectedLogs.add(path)
    }

    /**
     * Replaces the selection with latest.log alone and imports it. If the cached entry is missing
     * or its file is gone, it rescans once without keeping the old selection before reporting that
     * no latest.log exists.
     */
    private fun importCurrentLog() {
        val latest = availableLogs.firstOrNull { it.isCurrent }?.path
        if (latest == null || !Files.exists(latest)) {
            // The cached list may be stale; rescan once before giving up
            refreshAvailableLogs(preserveSelection = false)
            val refreshed = availableLogs.firstOrNull { it.isCurrent }?.path
            if (refreshed == null || !Files.exists(refreshed)) {
                setStatus("No latest.log found.")
                return
            }
            selectedLogs.clear()
            selectedLogs.add(refreshed)
            importSelectedLogs()
            return
        }
        selectedLogs.clear()
        selectedLogs.add(latest)
        importSelectedLogs()
    }

    /**
     * Reads every ticked file that is still listed, oldest modification time first, and joins the
     * texts with newlines into the input area before cleaning. Blank files are skipped without
     * counting as failures; files that throw while being read are named in failedFiles. The status
     * message lasts 3200 ms when some reads failed.
     */
    private fun importSelectedLogs() {
        if (selectedLogs.isEmpty()) {
            setStatus("Select at least one log file first.")
            return
        }

        // Sorting by modifiedAt puts older files first, so the joined input follows file age
        // whatever order the ticks were made in.
        val selectedEntries = availableLogs
            .filter { selectedLogs.contains(it.path) }
            .sortedBy { it.modifiedAt }
        if (selectedEntries.isEmpty()) {
            setStatus("Selected logs are no longer available.")
            return
        }

        val importedChunks = mutableListOf<String>()
        val failedFiles = mutableListOf<String>()
        selectedEntries.forEach { entry ->
            try {
                val text = readLogText(entry.path)
                if (text.isNotBlank()) {
                    // Trailing whitespace is trimmed from each chunk so the single newline joiner
                    // is the only separator between files.
                    importedChunks.add(text.trimEnd())
                }
            } catch (_: Exception) {
                // A path with no file name part is recorded as "unknown".
                failedFiles.add(entry.path.fileName?.toString() ?: "unknown")
            }
        }

        if (importedChunks.isEmpty()) {
            if (failedFiles.isNotEmpty()) setStatus("Couldn't read selected logs.")
            else setStatus("Selected logs are empty.")
            return
        }

        inputArea.text = importedChunks.joinToString("\n")
        cleanLogs()

        // Counts selected entries minus failures, so blank files that were skipped still count as
        // imported.
        val importedCount = selectedEntries.size - failedFiles.size
        if (failedFiles.isEmpty()) {
            setStatus("Imported ${importedCount} log file${if (importedCount == 1) "" else "s"} and cleaned.")
        } else {
            setStatus("Imported ${importedCount} file${if (importedCount == 1) "" else "s"} (${failedFiles.size} failed).", 3200L)
        }
    }

    /**
     * Rebuilds availableLogs from the logs folder under the directory held in field_1697. When
     * field_22787 is null the lists are left as they are. A missing folder empties the list, the
     * selection and the scroll offset. Otherwise ticks survive only for paths still listed, and an
     * empty selection falls back to latest.log.
     */
    private fun refreshAvailableLogs(preserveSelection: Boolean) {
        val mc = field_22787 ?: return
        val logsDir = mc.field_1697.toPath().resolve("logs")
        if (!Files.exists(logsDir)) {
            availableLogs.clear()
            selectedLogs.clear()
            logListScroll = 0
            return
        }

        // Copied before selectedLogs is cleared below, since the set is rebuilt from this copy.
        val priorSelection = if (preserveSelection) selectedLogs.toSet() else emptySet()
        val entries = mutableListOf<LogEntry>()

        val latestLog = logsDir.resolve("latest.log")
        // latest.log gets a fixed label and is marked current so it can be drawn highlighted and
        // chosen by importCurrentLog.
        if (Files.exists(latestLog) && Files.isRegularFile(latestLog)) {
            entries.add(
                LogEntry(
                    path = latestLog,
                    label = "latest.log (current)",
                    modifiedAt = lastModifiedMillis(latestLog),
                    isCurrent = true
                )
            )
        }

        // Older logs, newest first, capped at 80 entries
        val historical = try {
            // The stream is closed by use. Any failure while listing, such as an unreadable
            // folder, yields no older entries instead of an error; latest.log may still be listed.
            Files.list(logsDir).use { stream ->
                stream
                    .filter { Files.isRegularFile(it) && looksLikeLogFile(it) && it.fileName.toString() != "latest.log" }
                    .sorted { a, b -> lastModifiedMillis(b).compareTo(lastModifiedMillis(a)) }
                    .toList()
                    .take(80)
            }
        } catch (_: Exception) {
            emptyList<Path>()
        }

        historical.forEach { path ->
            val name = path.fileName?.toString() ?: path.toString()
            // Labels show the file name and its modification time in the system time zone, to the
            // minute.
            val time = DateTimeFormatter.ofPattern("MM-dd HH:mm").format(
                Instant.ofEpochMilli(lastModifiedMillis(path)).atZone(ZoneId.systemDefault())
            )
            entries.add(
                LogEntry(
                    path = path,
                    label = "$name  [$time]",
                    modifiedAt = lastModifiedMillis(path),
                    isCurrent = false
                )
            )
        }

        availableLogs.clear()
        availableLogs.addAll(entries)
        selectedLogs.clear()
        // Drops ticks for files that disappeared, so the selection only ever names listed paths.
        selectedLogs.addAll(priorSelection.filter { selected -> availableLogs.any { it.path == selected } })

        // Fall back to selecting the current log
        if (selectedLogs.isEmpty()) {
            availableLogs.firstOrNull { it.isCurrent }?.let { selectedLogs.add(it.path) }
        }

        // Clamps with a fixed six rows; the drawing and hit-test code clamps again against the
        // real row count of the list box.
        val visibleRows = 6
        val maxScroll = (availableLogs.size - visibleRows).coerceAtLeast(0)
        logListScroll = logListScroll.coerceIn(0, maxScroll)
    }

    /**
     * Accepts names ending in .log, .log.gz or .txt, case-insensitively; a path with no file name
     * is rejected.
     */
    private fun looksLikeLogFile(path: Path): Boolean {
        val lower = path.fileName?.toString()?.lowercase() ?: return false
        return lower.endsWith(".log") || lower.endsWith(".log.gz") || lower.endsWith(".txt")
    }

    /**
     * Names ending in .gz are decompressed through GZIPInputStream and read as UTF-8; other files
     * are read whole as UTF-8. Errors reach the caller, which counts them as failed files. The
     * nested use blocks close the reader, the gzip stream and the file stream.
     */
    private fun readLogText(path: Path): String {
        val lower = path.fileName?.toString()?.lowercase().orEmpty()
        return if (lower.endsWith(".gz")) {
            Files.newInputStream(path).use { raw ->
                GZIPInputStream(raw).use { stream ->
                    BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
                        reader.readText()
                    }
                }
            }
        } else {
            Files.readString(path, StandardCharsets.UTF_8)
        }
    }

    /**
     * A file whose time can't be read gets 0, which sorts it after every other file in the
     * newest-first list.
     */
    private fun lastModifiedMillis(path: Path): Long {
        return try {
            Files.getLastModifiedTime(path).toMillis()
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Re-cleans the whole input area with the current filter text and toggles, replaces the
     * output, and reports the line count. A blank result counts as 0 lines, otherwise the number
     * of newline-separated pieces, e.g. "a\nb" gives 2.
     */
    private fun cleanLogs() {
        val cleaned = CaptainsLogCleaner.clean(inputArea.text, filterArea.text, options)
        outputArea.text = cleaned
        val lineCount = if (cleaned.isBlank()) 0 else cleaned.split('\n').size
        setStatus("Cleaned $lineCount line${if (lineCount == 1) "" else "s"}.")
    }

    /**
     * Reads latest.log as UTF-8, loads it into the input area, cleans it into the output area, and
     * writes the result to a new file in a captains-log folder beside it. The areas are updated
     * before the write, so they keep the new text even when the export fails.
     */
    private fun exportCurrentLog() {
        val mc = field_22787
        if (mc == null) {
            setStatus("Client unavailable.")
            return
        }

        val latestLog = mc.field_1697.toPath().resolve("logs").resolve("latest.log")
        if (!Files.exists(latestLog)) {
            setStatus("No latest.log found.")
            return
        }

        val rawLog = try {
            Files.readString(latestLog, StandardCharsets.UTF_8)
        } catch (_: Exception) {
            setStatus("Couldn't read latest.log.")
            return
        }

        inputArea.text = rawLog
        val cleaned = CaptainsLogCleaner.clean(rawLog, filterArea.text, options)
        outputArea.text = cleaned

        // Export files go to a captains-log folder inside the logs folder, named with the local
        // time to the second.
        val outputDir = latestLog.parent.resolve("captains-log")
        val outputFileName = "captains-log-${DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").format(LocalDateTime.now())}.txt"
        val outputPath = outputDir.resolve(outputFileName)

        try {
            Files.createDirectories(outputDir)
            // CREATE_NEW makes the write fail rather than overwrite when a file of that name
            // already exists, as with two exports in the same second; that failure lands in the
            // catch below.
            Files.writeString(
                outputPath,
                cleaned,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
            )
        } catch (_: Exception) {
            setStatus("Couldn't export converted log.")
            return
        }

        val lineCount = if (cleaned.isBlank()) 0 else cleaned.split('\n').size
        setStatus("Exported $lineCount line${if (lineCount == 1) "" else "s"} to ${outputPath.fileName}.")
    }

    /**
     * Messages last 2200 ms unless a caller passes a longer time.
     */
    private fun setStatus(text: String, durationMs: Long = 2200L) {
        statusMessage = text
        statusUntilMs = System.currentTimeMillis() + durationMs
    }

    /**
     * The panel takes 90% of each screen extent, clamped to at least 760 by 420 and at most the
     * screen minus 8, then centred. For a 1000 by 600 screen: panel 900 by 540 at (50, 30),
     * buttons at y 62, input area at y 92. The budget is 552 - 92 - 24 = 436, the preferred input
     * height (540 - 120) * 0.42 = 176 is clamped to [56, 380], and the output area gets 552 - 292
     * = 260.
     */
    private fun computeLayout(): Layout {
        val maxPanelW = (field_22789 - 8).coerceAtLeast(1)
        val minPanelW = min(760, maxPanelW)
        val panelW = (field_22789 * 0.90f).toInt().coerceIn(minPanelW, maxPanelW)
        val maxPanelH = (field_22790 - 8).coerceAtLeast(1)
        val minPanelH = min(420, maxPanelH)
        val panelH = (field_22790 * 0.90f).toInt().coerceIn(minPanelH, maxPanelH)
        val panelX = (field_22789 - panelW) / 2
        val panelY = (field_22790 - panelH) / 2

        val innerX = panelX + 8
        val innerW = (panelW - 16).coerceAtLeast(1)
        val innerTop = panelY + 24
        val innerBottom = panelY + panelH - 18

        val contentTop = innerTop + 8
        val actionY = contentTop
        val inputY = actionY + 30

        // The 24 pixels kept back are the gap between the two areas where the output caption is
        // drawn.
        val contentBudget = (innerBottom - inputY - 24).coerceAtLeast(0)
        val minInputH = 56
        val minOutputH = 56
        val preferredInputH = ((panelH - 120) * 0.42f).toInt().coerceAtLeast(minInputH)
        // When the budget can't give both areas their 56-pixel minimum, it is split in half and
        // the minimum no longer holds.
        val inputH = when {
            contentBudget >= (minInputH + minOutputH) -> {
                preferredInputH.coerceIn(minInputH, contentBudget - minOutputH)
            }
            else -> (contentBudget * 0.50f).toInt().coerceAtLeast(0)
        }

        val input = Rect(innerX, inputY, innerW, inputH)
        val outputY = input.y + input.h + 24
        val outputH = (innerBottom - outputY).coerceAtLeast(0)
        val output = Rect(innerX, outputY, innerW, outputH)

        return Layout(
            panel = Rect(panelX, panelY, panelW, panelH),
            input = input,
            output = output,
            actionY = actionY
        )
    }

    /**
     * Lays out the five main buttons in one centred row at actionY, using the input area's width.
     * Each button is its label width plus 14, never narrower than minButtonW, which is 46 unless
     * the width per button is smaller.
     */
    private fun mainButtons(layout: Layout): List<ButtonRect<MainAction>> {
        val gap = 6
        val h = 16
        val compact = layout.input.w < 560
        val labels = listOf(
            MainAction.CLEAN to mainButtonLabel(MainAction.CLEAN, compact),
            MainAction.EXPORT_CURRENT_LOG to mainButtonLabel(MainAction.EXPORT_CURRENT_LOG, compact),
            MainAction.CLEAR_INPUT to mainButtonLabel(MainAction.CLEAR_INPUT, compact),
            MainAction.COPY_OUTPUT to mainButtonLabel(MainAction.COPY_OUTPUT, compact),
            MainAction.TOGGLE_OPTIONS to mainButtonLabel(MainAction.TOGGLE_OPTIONS, compact)
        )
        val totalGap = gap * (labels.size - 1)
        // Never below one pixel per button, so the per-button minimum below stays at least 1.
        val availableForButtons = (layout.input.w - totalGap).coerceAtLeast(labels.size)
        val minButtonW = min(46, (availableForButtons / labels.size).coerceAtLeast(1))

        val baseWidths = labels.map { (_, label) ->
            (field_22793.method_1727(label) + 14).coerceAtLeast(minButtonW)
        }.toMutableList()

        // When the labels don't fit, scale widths proportionally, then trim or pad
        // single pixels so the row fills exactly the available width
        val widths = if (baseWidths.sum() > availableForButtons) {
            // Example with 300 available and minimum 46: widths 90, 130, 60, 60, 60 (sum 400)
            // scale by 0.75 to 67, 97, 46, 46, 46 (sum 302). The loop below then trims the widest
            // button twice, 97 to 95, so the sum is exactly 300.
            val scaled = baseWidths.map { width ->
                ((width.toFloat() * availableForButtons) / baseWidths.sum().toFloat())
                    .toInt()
                    .coerceAtLeast(minButtonW)
            }.toMutableList()

            var overflow = scaled.sum() - availableForButtons
            while (overflow > 0) {
                // Always trims the currently widest button, and stops if even that one is at the
                // minimum, so the row can stay wider than the space.
                val idx = scaled.indices.maxByOrNull { scaled[it] } ?: break
                if (scaled[idx] <= minButtonW) break
                scaled[idx] -= 1
                overflow -= 1
            }

            var underflow = availableForButtons - scaled.sum()
            var idx = 0
            // Truncation can leave the sum short; the missing pixels go one at a time to buttons
            // from the left.
            while (underflow > 0 && scaled.isNotEmpty()) {
                scaled[idx % scaled.size] += 1
                idx += 1
                underflow -= 1
            }

            scaled
        } else {
            baseWidths
        }

        val total = widths.sum() + totalGap
        // A row narrower than the input area is centred; a row wider than it starts at the left
        // edge.
        var x = layout.input.x + max(0, (layout.input.w - total) / 2)
        val out = mutableListOf<ButtonRect<MainAction>>()
        labels.forEachIndexed { idx, (action, _) ->
            val w = widths[idx]
            out.add(ButtonRect(Rect(x, layout.actionY, w, h), action))
            x += w + gap
        }
        return out
    }

    /**
     * Short labels are used when the input area is under 560 pixels wide. The options label
     * follows showOptions, so it reads HIDE while the overlay is open.
     */
    private fun mainButtonLabel(action: MainAction, compact: Boolean): String {
        return when (action) {
            MainAction.CLEAN -> if (compact) "CLEAN" else "CLEAN LOGS"
            MainAction.EXPORT_CURRENT_LOG -> if (compact) "EXPORT" else "EXPORT CURRENT LOG"
            MainAction.CLEAR_INPUT -> if (compact) "CLEAR" else "CLEAR INPUT"
            MainAction.COPY_OUTPUT -> if (compact) "COPY" else "COPY OUTPUT"
            MainAction.TOGGLE_OPTIONS -> if (showOptions) {
                if (compact) "HIDE OPT." else "HIDE OPTIONS"
            } else {
                if (compact) "SHOW OPT." else "SHOW OPTIONS"
            }
        }
    }

    /**
     * The overlay takes 78% of the panel width and 82% of its height, at least 560 by 360 and at
     * most the panel minus 12, centred in the panel. For a 900 by 540 panel at (50, 30): 702 by
     * 442 at (149, 79), with the log list at y 191, 88 high, and the filter area at y 299, 210
     * high.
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

        val buttonGap = 6
        val panelInnerW = (w - 20).coerceAtLeast(1)
        // Space for the three action buttons once the two 6-pixel gaps are taken from the inner
        // width.
        val controlsAvailable = (panelInnerW - buttonGap * 2).coerceAtLeast(3)

        val baseCurrent = 122
        val baseSelected = 146
        val baseRefresh = 76
        val totalBase = baseCurrent + baseSelected + baseRefresh

        // Widths are shared in the ratio 122 : 146 : 76, each with its own minimum. With 670
        // available: 237, 284 and 148, which sum to 669.
        val importCurrentW = ((baseCurrent.toFloat() * controlsAvailable) / totalBase).toInt().coerceAtLeast(54)
        val importSelectedW = ((baseSelected.toFloat() * controlsAvailable) / totalBase).toInt().coerceAtLeast(64)
        val refreshW = ((baseRefresh.toFloat() * controlsAvailable) / totalBase).toInt().coerceAtLeast(48)
        val used = importCurrentW + importSelectedW + refreshW
        // Any rounding remainder goes to the middle button
        val diff = controlsAvailable - used
        val importCurrentFinalW = importCurrentW
        val importSelectedFinalW = importSelectedW + diff
        val refreshFinalW = refreshW

        // These rows must match the y positions optionButtons uses for the stream toggles, since
        // the action buttons are placed under them.
        val streamsRow1Y = y + 38
        val streamButtonH = 16
        val rowGap = 6
        val streamsRow2Y = streamsRow1Y + streamButtonH + rowGap
        val streamsBottom = streamsRow2Y + streamButtonH

        val controlsY = streamsBottom + 8
        val importCurrent = Rect(x + 10, controlsY, importCurrentFinalW, 16)
        val importSelected = Rect(importCurrent.x + importCurrent.w + buttonGap, controlsY, importSelectedFinalW, 16)
        val refreshLogs = Rect(importSelected.x + importSelected.w + buttonGap, controlsY, refreshFinalW, 16)

        val logsY = controlsY + 28
        // The log list is 20% of the overlay height, kept between 56 and 120 pixels.
        val logsH = (h * 0.20f).toInt().coerceIn(56, 120)
        val logs = Rect(x + 10, logsY, panelInnerW, logsH)

        val filterY = logs.y + logs.h + 20
        // The filter area takes the rest of the overlay height down to a 12-pixel bottom margin,
        // at least 1 pixel.
        val filter = Rect(x + 10, filterY, panelInnerW, (h - (filterY - y) - 12).coerceAtLeast(1))

        return OptionsLayout(Rect(x, y, w, h), importCurrent, importSelected, refreshLogs, logs, filter)
    }

    /**
     * Places the seven stream toggles in a 4 + 3 grid at the same offsets computeOptionsLayout
     * reserves. Each is a quarter of the inner width after three gaps, e.g. (702 - 20 - 18) / 4 =
     * 166.
     */
    private fun optionButtons(layout: OptionsLayout): List<ButtonRect<OptionAction>> {
        val h = 16
        val gap = 6
        val btnW = ((layout.panel.w - 20 - gap * 3) / 4).coerceAtLeast(1)
        val startX = layout.panel.x + 10
        val y1 = layout.panel.y + 38
        val y2 = y1 + h + 6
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

    private fun optionPanelButtons(layout: OptionsLayout): List<ButtonRect<OptionPanelAction>> {
        return listOf(
            ButtonRect(layout.importCurrent, OptionPanelAction.IMPORT_CURRENT),
            ButtonRect(layout.importSelected, OptionPanelAction.IMPORT_SELECTED),
            ButtonRect(layout.refreshLogs, OptionPanelAction.REFRESH_LOGS)
        )
    }

    /**
     * Builds one clickable row per visible log entry, starting at logListScroll, and reclamps the
     * scroll offset as a side effect. Rows are 16 pixels high and leave room on the right for the
     * scrollbar drawn at x + w - 4.
     */
    private fun logRowButtons(layout: OptionsLayout): List<ButtonRect<Path>> {
        if (availableLogs.isEmpty()) return emptyList()
        val rowH = 16
        val visibleRows = ((layout.logs.h - 4) / rowH).coerceAtLeast(1)
        val maxScroll = (availableLogs.size - visibleRows).coerceAtLeast(0)
        logListScroll = logListScroll.coerceIn(0, maxScroll)

        return availableLogs
            .drop(logListScroll)
            .take(visibleRows)
            .mapIndexed { idx, entry ->
                ButtonRect(
                    Rect(
                        layout.logs.x + 2,
                        layout.logs.y + 2 + idx * rowH,
                        (layout.logs.w - 6).coerceAtLeast(1),
                        rowH
                    ),
                    entry.path
                )
            }
    }

    /**
     * Keeps the RGB bits of color and replaces its top byte with alpha, e.g. alpha 184 (0xB8) on
     * 0xFF2E2E18 gives 0xB82E2E18.
     */
    private fun withAlpha(color: Int, alpha: Int): Int {
        val rgb = color and 0x00FFFFFF
        return ((alpha and 0xFF) shl 24) or rgb
    }

    /**
     * Integer rectangle; contains is half-open, so a rect at x 10 with w 5 covers 10 up to but not
     * including 15, and neighbouring rects never both match.
     */
    @Environment(EnvType.CLIENT)
    private data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        fun contains(mx: Double, my: Double): Boolean = mx >= x && mx < x + w && my >= y && my < y + h
    }

    /**
     * Pairs a hit rectangle with the value the click handler receives: an action enum or, for log
     * rows, the file path.
     */
    @Environment(EnvType.CLIENT)
    private data class ButtonRect<T>(val rect: Rect, val action: T)

    /**
     * Main layout computed by computeLayout; actionY is the top of the main button row.
     */
    @Environment(EnvType.CLIENT)
    private data class Layout(
        val panel: Rect,
        val input: Rect,
        val output: Rect,
        val actionY: Int
    )

    /**
     * Actions of the main button row; mainButtons fixes their left-to-right order, not the enum
     * order.
     */
    @Environment(EnvType.CLIENT)
    private enum class MainAction {
        CLEAN,
        EXPORT_CURRENT_LOG,
        CLEAR_INPUT,
        COPY_OUTPUT,
        TOGGLE_OPTIONS
    }

    /**
     * Stream toggles; each one maps to exactly one hide flag in CaptainsLogCleaner.Options.
     */
    @Environment(EnvType.CLIENT)
    private enum class OptionAction {
        LOOC,
        QOOC,
        SOOC,
        OOC,
        BROADCAST,
        MSG,
        TIME
    }

    /**
     * Action buttons in the overlay, laid out left to right in this order by optionPanelButtons.
     */
    @Environment(EnvType.CLIENT)
    private enum class OptionPanelAction {
        IMPORT_CURRENT,
        IMPORT_SELECTED,
        REFRESH_LOGS
    }

    /**
     * Overlay rectangles from computeOptionsLayout, shared by rendering and hit testing.
     */
    @Environment(EnvType.CLIENT)
    private data class OptionsLayout(
        val panel: Rect,
        val importCurrent: Rect,
        val importSelected: Rect,
        val refreshLogs: Rect,
        val logs: Rect,
        val filter: Rect
    )

    /**
     * One row of the log source list. modifiedAt orders imports, and isCurrent marks latest.log
     * for highlighting and for importCurrentLog.
     */
    @Environment(EnvType.CLIENT)
    private data class LogEntry(
        val path: Path,
        val label: String,
        val modifiedAt: Long,
        val isCurrent: Boolean
    )
}

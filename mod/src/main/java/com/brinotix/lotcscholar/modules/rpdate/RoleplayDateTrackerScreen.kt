/*
 * Implements an interactive screen that converts a real-world date, or a year typed in one chosen
 * calendar, into a scrollable list of in-world calendar values and month names, and can copy one
 * selected row to the clipboard. Every draw, click and scroll first rebuilds a Layout from the
 * current screen size, so hit-testing always uses the same rectangles that were just drawn.
 * Conversions go through RoleplayDateTrackerCore and are stored in currentResult; resultRows()
 * turns that into labelled rows on each call. Shared state covers the chosen calendar, the
 * selected row, the two scroll offsets with their fractional remainders, the dropdown flag,
 * marquee hover timing and a timed status line, and each recompute or calendar change resets the
 * row selection and the results scroll.
 */
package com.brinotix.lotcscholar.modules.rpdate

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.widgets.TabButton

import java.time.LocalDate

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4068
import net.minecraft.class_437

/**
 * Takes the screen to return to on close and a ClientContext, which supplies the config read for
 * reduced motion and the clipboard used by Copy.
 */
class RoleplayDateTrackerScreen(
    private val parent: class_437?,
    private val context: ClientContext
) : LegacyScreen(class_2561.method_43470("Roleplay Date Tracker")) {

    /**
     * Axis-aligned box in screen pixels; contains() is half-open, so for x=10 and w=20 the column
     * x=30 already falls outside.
     */
    private data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        fun contains(mx: Double, my: Double): Boolean =
            mx >= x && mx < x + w && my >= y && my < y + h
    }

    /**
     * Pixel positions for one layout pass, all derived in computeLayout from the screen size; the
     * label fields hold only the top-left corner where text is drawn.
     */
    private data class Layout(
        val panel: Rect,
        val topButtonsY: Int,
        val controls: Rect,
        val dateLabelX: Int,
        val dateLabelY: Int,
        val dateField: Rect,
        val dateCalcButton: Rect,
        val yearLabelX: Int,
        val yearLabelY: Int,
        val yearField: Rect,
        val calendarButton: Rect,
        val yearCalcButton: Rect,
        val hintY: Int,
        val localTimeY: Int,
        val dayMonthY: Int,
        val results: Rect,
        val statusY: Int
    )

    /**
     * The four top-row buttons; topButtons lists them left to right in this order, and render and
     * handleAction each map them with an exhaustive when.
     */
    private enum class Action {
        CURRENT,
        NATIVE_COMPOSER,
        CAPTAINS_LOG,
        COPY
    }

    /**
     * Pairs a top button's hit box with the action that a click on it runs.
     */
    private data class ButtonRect(val rect: Rect, val action: Action)
    /**
     * index points into the full resultRows() list, not the visible slot, so after scrolling by 5
     * the first visible row carries index 5.
     */
    private data class ResultRowRect(val rect: Rect, val index: Int)

    /**
     * Dropdown geometry: startY is the top of the first item inside the 4 px padding, and
     * visibleRows is how many items fit before scrolling.
     */
    private data class CalendarDropdownLayout(
        val dropdown: Rect,
        val itemH: Int,
        val startY: Int,
        val visibleRows: Int
    )

    private var dateField: class_342? = null
    private var yearField: class_342? = null
    /**
     * Position in RoleplayDateTrackerCore.calendarOptions of the calendar that the year field is
     * read and shown in; every list lookup assumes it stays in range.
     */
    private var selectedCalendarPos = 0
    /**
     * Filled once at construction and again in init, so resultRows() always has values to read,
     * even before the first draw.
     */
    private var currentResult: RoleplayDateTrackerCore.ConversionResult = RoleplayDateTrackerCore.fromCurrent()
    /**
     * Index into resultRows() of the row Copy acts on; null means nothing is selected, and every
     * recompute or calendar change sets it back to null.
     */
    private var selectedResultIndex: Int? = null
    /**
     * First visible result row; it is clamped again wherever rows are laid out because the row
     * count and panel height can change between calls.
     */
    private var resultsScroll = 0
    /**
     * Fractional wheel rows carried between scroll events so that small trackpad deltas add up
     * instead of being lost.
     */
    private var resultsScrollRemainder = 0.0
    private var showCalendarDropdown = false
    /**
     * First visible dropdown item, with its own fractional remainder on the next line, managed the
     * same way as the results scroll.
     */
    private var calendarDropdownScroll = 0
    private var calendarDropdownScrollRemainder = 0.0
    /**
     * Time the pointer started resting on an overflowing calendar label; the marquee phase is
     * measured from it.
     */
    private var calendarSelectorHoverStartMs = 0L
    /**
     * Lets drawCalendarSelector spot the first frame of a hover, so the marquee restarts from its
     * opening hold.
     */
    private var calendarSelectorHoveredLastFrame = false
    private var statusMessage = ""
    /**
     * Wall-clock millisecond until which statusMessage is drawn; setStatus sets both fields
     * together.
     */
    private var statusUntilMs = 0L

    /**
     * Builds the date and year text fields at the positions from a fresh layout, registers both as
     * children, picks the starting calendar and runs a first conversion from today.
     */
    override fun method_25426() {
        super.method_25426()
        val ui = computeLayout()

        val dateBox = class_342(
            field_22793,
            ui.dateField.x,
            ui.dateField.y,
            ui.dateField.w,
            ui.dateField.h,
            class_2561.method_43470("date")
        )
        // A limit of 10 matches the length of the YYYY-MM-DD placeholder.
        dateBox.method_1880(10)
        dateBox.method_1858(true)
        dateBox.method_47404(class_2561.method_43470("YYYY-MM-DD"))
        // Prefilled with today in ISO form, which is the same format parseIsoDate is given when
        // Convert is pressed.
        dateBox.method_1852(LocalDate.now().toString())
        method_37063(dateBox)
        dateField = dateBox

        val yearBox = class_342(
            field_22793,
            ui.yearField.x,
            ui.yearField.y,
            ui.yearField.w,
            ui.yearField.h,
            class_2561.method_43470("year")
        )
        yearBox.method_1880(8)
        yearBox.method_1858(true)
        yearBox.method_47404(class_2561.method_43470("Year"))
        method_37063(yearBox)
        yearField = yearBox

        // Starts on the first option whose operationIndex is 0; if no option has that value,
        // indexOfFirst returns -1 and the coercion falls back to position 0.
        selectedCalendarPos = RoleplayDateTrackerCore.calendarOptions.indexOfFirst { it.operationIndex == 0 }.coerceAtLeast(0)

        // Runs quietly so that opening the screen doesn't show a status line, and this also fills
        // the year field for the chosen calendar.
        calculateCurrent(showStatus = false)
    }

    /**
     * Draws the screen from a freshly computed layout. Order matters: panel fills come first, then
     * buttons, control texts and results, then the dropdown over the results, then the status
     * line, and the text field children last so they sit on top.
     */
    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        val ui = computeLayout()
        // Moves the text fields to this pass's rectangles so that they follow screen resizes,
        // since init placed them only once.
        syncFieldLayout(ui)

        drawPanelChrome(dc, ui)
        for (button in topButtons(ui)) {
            val label = when (button.action) {
                Action.CURRENT -> "Current Date"
                Action.NATIVE_COMPOSER -> "NativeComposer"
                Action.CAPTAINS_LOG -> "Captain's Log"
                Action.COPY -> "Copy Selected"
            }
            drawButton(dc, button.rect, label, button.rect.contains(mx.toDouble(), my.toDouble()))
        }
        drawControlsPanel(dc, ui)

        dc.method_51439(field_22793, class_2561.method_43470("Date"), ui.dateLabelX, ui.dateLabelY, 0xFFC8C8A0.toInt(), false)
        dc.method_51439(field_22793, class_2561.method_43470("Year"), ui.yearLabelX, ui.yearLabelY, 0xFFC8C8A0.toInt(), false)
        drawButton(dc, ui.dateCalcButton, "Convert", ui.dateCalcButton.contains(mx.toDouble(), my.toDouble()))
        drawButton(dc, ui.yearCalcButton, "Convert", ui.yearCalcButton.contains(mx.toDouble(), my.toDouble()))
        val calendarSelectorHovered = ui.calendarButton.contains(mx.toDouble(), my.toDouble())
        drawCalendarSelector(
            dc = dc,
            rect = ui.calendarButton,
            label = selectedCalendarLabel(),
            hovered = calendarSelectorHovered,
            dropdownOpen = showCalendarDropdown
        )
        // Text width runs from the label column to 8 px inside the controls panel's right edge,
        // and info lines stop 8 px above its bottom.
        val controlsContentWidth = (ui.controls.x + ui.controls.w - 8 - ui.dateLabelX).coerceAtLeast(1)
        val controlsBottomY = ui.controls.y + ui.controls.h - 8
        var infoY = ui.hintY
        // Each wrapped block returns the Y just below its last drawn line, so the hint, local time
        // and day/month lines stack by actual wrapped height rather than by fixed row offsets.
        infoY = drawWrappedTextBlock(
            dc = dc,
            text = "LMB: open calendar dropdown  |  RMB: cycle backward",
            x = ui.dateLabelX,
            y = infoY,
            maxWidth = controlsContentWidth,
            color = 0xFFE8C84A.toInt(),
            maxY = controlsBottomY
        )
        val localDayMonth = RoleplayDateTrackerCore.dayMonthContext()
        val selectedOption = RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos]
        val selectedMonthCulture = RoleplayDateTrackerCore.monthCultureForCalendar(selectedOption)
        val selectedMonth = RoleplayDateTrackerCore.monthForCalendar(selectedOption, localDayMonth)
        infoY = drawWrappedTextBlock(
            dc = dc,
            text = "Local Time: ${RoleplayDateTrackerCore.currentLocalDateTime()}",
            x = ui.dateLabelX,
            y = infoY,
            maxWidth = controlsContentWidth,
            color = 0xFF9A9A70.toInt(),
            maxY = controlsBottomY
        )
        drawWrappedTextBlock(
            dc = dc,
            text = "Day: ${localDayMonth.localDayName}  |  $selectedMonthCulture Month: $selectedMonth",
            x = ui.dateLabelX,
            y = infoY,
            maxWidth = controlsContentWidth,
            color = 0xFF9A9A70.toInt(),
            maxY = controlsBottomY
        )
        // Drawn before the dropdown because the dropdown is placed over the results area and must
        // cover it.
        drawResults(dc, ui, mx, my)
        if (showCalendarDropdown) {
            renderCalendarDropdown(dc, mx, my, ui)
        }

        // The status is shown only while the current time has not passed statusUntilMs, and it is
        // clipped to the panel width minus 16 px.
        val now = System.currentTimeMillis()
        if (statusMessage.isNotBlank() && now <= statusUntilMs) {
            val statusClipped = field_22793.method_27523(statusMessage, (ui.panel.w - 16).coerceAtLeast(1))
            dc.method_51439(field_22793, class_2561.method_43470(statusClipped), ui.panel.x + 8, ui.statusY, 0xFF9A9A70.toInt(), false)
        }

        // Children are drawn here by hand, after everything else, so the text fields render above
        // the panels.
        method_25396().forEach { child ->
            if (child is class_4068) {
                child.method_25394(dc, mx, my, delta)
            }
        }
        // The open fade is skipped when the reducedMotion option in the UI config is set.
        if (!context.config.current.ui.reducedMotion) {
            drawOpenFadeWash(dc)
        }
    }

    /**
     * Resolves a click against a fresh layout in priority order: an open dropdown first, then the
     * top buttons, the two Convert buttons, the calendar selector and finally the result rows. Any
     * click outside the dropdown closes it.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val ui = computeLayout()

        // Captured before handleCalendarDropdownClick, which closes the dropdown on any click
        // outside it; without this, a left click on the selector while the list is open would
        // close the list and then reopen it right away.
        val dropdownWasOpen = showCalendarDropdown
        if (showCalendarDropdown && handleCalendarDropdownClick(mouseX, mouseY, ui)) {
            return true
        }

        // A match closes the dropdown before running the action, and the return leaves
        // mouseClicked directly from inside the lambda.
        topButtons(ui).forEach { buttonRect ->
            if (buttonRect.rect.contains(mouseX, mouseY)) {
                showCalendarDropdown = false
                handleAction(buttonRect.action)
                return true
            }
        }

        if (ui.dateCalcButton.contains(mouseX, mouseY)) {
            showCalendarDropdown = false
            calculateFromDate()
            return true
        }

        if (ui.yearCalcButton.contains(mouseX, mouseY)) {
            showCalendarDropdown = false
            calculateFromYear()
            return true
        }

        // Uses the button numbers given in the hint text: 0 toggles the dropdown and 1 steps one
        // calendar back. Any other button on the selector is consumed and does nothing.
        if (ui.calendarButton.contains(mouseX, mouseY)) {
            when (button) {
                0 -> {
                    // Opening scrolls the list so that the current calendar sits near the middle.
                    showCalendarDropdown = !dropdownWasOpen
                    if (showCalendarDropdown) {
                        alignCalendarDropdownToSelection(ui)
                    }
                }
                1 -> {
                    showCalendarDropdown = false
                    cycleCalendar(reverse = true)
                }
            }
            return true
        }

        // Any click that gets past the controls closes the dropdown before the result rows are
        // hit-tested.
        showCalendarDropdown = false

        // The rows are built once and the same list is passed to resultRowRects, so a hit index
        // and its label come from the same snapshot.
        val rows = resultRows()
        resultRowRects(ui, rows).firstOrNull { it.rect.contains(mouseX, mouseY) }?.let { resultRow ->
            selectedResultIndex = resultRow.index
            val selectedRow = rows.getOrNull(resultRow.index)
            val selectedLabel = selectedRow?.first ?: "entry"
            setStatus("Selected $selectedLabel.")
            return true
        }

        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Key code 256 is handled in two stages: it first only closes an open dropdown, and only when
     * the dropdown is closed does the same key close the screen.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (showCalendarDropdown && keyCode == 256) {
            showCalendarDropdown = false
            return true
        }
        if (keyCode == 256) {
            method_25419()
            return true
        }

        // Either code 257 or 335 runs the conversion for the focused field, with the date field
        // checked first; if neither field has focus the key falls through to the base handler.
        when (keyCode) {
            257, 335 -> {
                if (dateField?.method_25370() == true) {
                    calculateFromDate()
                    return true
                }
                if (yearField?.method_25370() == true) {
                    calculateFromYear()
                    return true
                }
            }
        }

        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Switches the client back to parent, which may be null.
     */
    override fun method_25419() {
        field_22787?.method_1507(parent)
    }

    /**
     * Wheel handling: over an open dropdown it scrolls the dropdown and always consumes the event,
     * over the results panel it scrolls the rows, and elsewhere it is passed to the base class.
     */
    override fun method_25401(mouseX: Double, mouseY: Double, hAmount: Double, vAmount: Double): Boolean {
        val ui = computeLayout()
        if (showCalendarDropdown) {
            val dropdownLayout = calendarDropdownLayout(ui)
            if (dropdownLayout.dropdown.contains(mouseX, mouseY)) {
                val rowCount = RoleplayDateTrackerCore.calendarOptions.size
                val maxScroll = maxCalendarDropdownScroll(dropdownLayout, rowCount)
                // Consumes the event even when nothing can scroll, so the wheel never reaches the
                // results panel underneath the dropdown.
                if (maxScroll > 0 && vAmount != 0.0) {
                    calendarDropdownScrollRemainder += (vAmount * CALENDAR_DROPDOWN_SCROLL_ROWS_PER_TICK)
                    var steps = 0
                    while (calendarDropdownScrollRemainder >= 1.0) {
                        steps += 1
                        calendarDropdownScrollRemainder -= 1.0
                    }
                    while (calendarDropdownScrollRemainder <= -1.0) {
                        steps -= 1
                        calendarDropdownScrollRemainder += 1.0
                    }
                    // A tick too small to make a whole row still moves one row in its direction
                    // and drops the remainder. For example, vAmount 0.1 times 3 is 0.3, which
                    // becomes one row and a remainder of 0.
                    if (steps == 0) {
                        steps = if (vAmount > 0.0) 1 else -1
                        calendarDropdownScrollRemainder = 0.0
                    }
                    // Positive wheel deltas lower the offset, so scrolling up moves toward the
                    // first item. With vAmount 1.0, 3.0 rows build up, giving steps of 3 and a
                    // scroll 3 lower, clamped to 0..maxScroll.
                    calendarDropdownScroll = (calendarDropdownScroll - steps).coerceIn(0, maxScroll)
                    return true
                }
                return true
            }
        }
        // Only the results rectangle scrolls; a wheel anywhere else goes to the base handler.
        if (!ui.results.contains(mouseX, mouseY)) {
            return super.method_25401(mouseX, mouseY, hAmount, vAmount)
        }
        val rowCount = resultRows().size
        val maxScroll = maxResultsScroll(ui, rowCount)
        // Inside the results the event is consumed even when the list already fits or the delta is
        // zero.
        if (maxScroll <= 0 || vAmount == 0.0) {
            return true
        }
        // Four rows per unit of wheel: vAmount -0.5 adds -2.0, so rowDelta becomes -2 and the list
        // moves 2 rows down, clamped to maxScroll.
        resultsScrollRemainder += (vAmount * RESULTS_SCROLL_ROWS_PER_TICK)
        var rowDelta = 0
        while (resultsScrollRemainder >= 1.0) {
            rowDelta += 1
            resultsScrollRemainder -= 1.0
        }
        while (resultsScrollRemainder <= -1.0) {
            rowDelta -= 1
            resultsScrollRemainder += 1.0
        }
        if (rowDelta == 0) {
            rowDelta = if (vAmount > 0.0) 1 else -1
            resultsScrollRemainder = 0.0
        }
        resultsScroll = (resultsScroll - rowDelta).coerceIn(0, maxScroll)
        return true
    }

    override fun method_25421(): Boolean = false

    /**
     * Paints the title and the shared backing. An outer fill spans from the controls' left edge to
     * the results' right edge with a 2 px margin, then both panels are filled over it, so the
     * margin and the 6 px gap between the panels keep the outer colour as a frame.
     */
    private fun drawPanelChrome(dc: class_332, ui: Layout) {
        val titleClipped = field_22793.method_27523("Roleplay Date Tracker / Converter", (ui.panel.w - 16).coerceAtLeast(1))
        dc.method_51439(
            field_22793,
            class_2561.method_43470(titleClipped),
            ui.panel.x + 8,
            ui.panel.y + 4,
            0xFFE8C84A.toInt(),
            false
        )

        // Vertical extent comes from controls, which shares y and height with results.
        dc.method_25294(
            ui.controls.x - 2,
            ui.controls.y - 2,
            ui.results.x + ui.results.w + 2,
            ui.controls.y + ui.controls.h + 2,
            0xFFB8B87A.toInt()
        )
        dc.method_25294(
            ui.controls.x,
            ui.controls.y,
            ui.controls.x + ui.controls.w,
            ui.controls.y + ui.controls.h,
            0xFF2E2E18.toInt()
        )
        dc.method_25294(
            ui.results.x,
            ui.results.y,
            ui.results.x + ui.results.w,
            ui.results.y + ui.results.h,
            0xF0D4D4A0.toInt()
        )
    }

    /**
     * Paints a 14 px header strip across the top of the controls panel with its caption; the input
     * rows start 22 px down, below this strip.
     */
    private fun drawControlsPanel(dc: class_332, ui: Layout) {
        dc.method_25294(
            ui.controls.x,
            ui.controls.y,
            ui.controls.x + ui.controls.w,
            ui.controls.y + 14,
            0xFF3D3D1E.toInt()
        )
        dc.method_51439(
            field_22793,
            class_2561.method_43470("Conversion Controls"),
            ui.controls.x + 6,
            ui.controls.y + 3,
            0xFFE8C84A.toInt(),
            false
        )
    }

    /**
     * Draws the header, the visible rows with selection and hover tints and check marks, and a
     * scrollbar when the rows overflow.
     */
    private fun drawResults(dc: class_332, ui: Layout, mx: Int, my: Int) {
        dc.method_25294(
            ui.results.x,
            ui.results.y,
            ui.results.x + ui.results.w,
            ui.results.y + RESULTS_HEADER_H,
            0xFF3D3D1E.toInt()
        )
        dc.method_51439(
            field_22793,
            class_2561.method_43470("Converted Calendars"),
            ui.results.x + 6,
            ui.results.y + 5,
            0xFFC8C8A0.toInt(),
            false
        )
        val rows = resultRows()
        val rowRects = resultRowRects(ui, rows)
        val maxScroll = maxResultsScroll(ui, rows.size)
        // Clamped here as well as in resultRowRects so the scrollbar thumb below uses a valid
        // offset.
        resultsScroll = resultsScroll.coerceIn(0, maxScroll)
        rowRects.forEach { rowRect ->
            val row = rows.getOrNull(rowRect.index) ?: return@forEach
            val selected = selectedResultIndex == rowRect.index
            val hovered = rowRect.rect.contains(mx.toDouble(), my.toDouble())
            if (selected || hovered) {
                // The selected tint wins over the hover tint; both use the same RGB with a
                // different alpha.
                val fill = if (selected) 0x60B8B87A else 0x30B8B87A
                dc.method_25294(
                    rowRect.rect.x,
                    rowRect.rect.y,
                    rowRect.rect.x + rowRect.rect.w,
                    rowRect.rect.y + rowRect.rect.h,
                    fill
                )
            }

            val mark = if (selected) "[x] " else "[ ] "
            val line = "$mark${row.first}: ${row.second}"
            val clipped = field_22793.method_27523(line, (rowRect.rect.w - 6).coerceAtLeast(1))
            val textColor = if (selected) 0xFFE8C84A.toInt() else 0xFF2A2A10.toInt()
            dc.method_51439(field_22793, class_2561.method_43470(clipped), rowRect.rect.x + 3, rowRect.rect.y + 1, textColor, false)
        }

        // Scrollbar example: trackH 178, 14 visible of 29 rows, thumbH = max(8, 14*178/29) = 85;
        // at the maximum scroll of 15 the thumb sits 178-85 = 93 px down the track.
        if (maxScroll > 0) {
            val trackX = ui.results.x + ui.results.w - 5
            val trackY = ui.results.y + RESULTS_HEADER_H + 2
            val trackH = (ui.results.h - RESULTS_HEADER_H - 4).coerceAtLeast(1)
            val visibleRows = visibleResultRows(ui)
            // Dividing by rows.size is safe here because maxScroll > 0 means there is at least one
            // row.
            val thumbH = max(8, visibleRows * trackH / rows.size)
            val thumbY = trackY + resultsScroll * (trackH - thumbH) / maxScroll
            dc.method_25294(trackX, trackY, trackX + 2, trackY + trackH, 0xFF4A4A28.toInt())
            dc.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFFB8B87A.toInt())
        }
    }

    /**
     * Builds hit and draw boxes for the visible window [resultsScroll, resultsScroll+visibleRows),
     * stacked 12 px apart from just below the header. As a side effect it clamps resultsScroll.
     */
    private fun resultRowRects(ui: Layout, rows: List<Pair<String, String>>): List<ResultRowRect> {
        if (rows.isEmpty()) return emptyList()
        val visibleRows = visibleResultRows(ui)
        val maxScroll = maxResultsScroll(ui, rows.size)
        // The clamp happens here because this runs on every click and every draw, and it keeps the
        // window inside the list after the row count or panel height changes.
        resultsScroll = resultsScroll.coerceIn(0, maxScroll)

        val out = mutableListOf<ResultRowRect>()
        val inset = 6
        val scrollbarGap = 2
        // The width leaves a 6 px inset on both sides plus a 2 px gap, so rows don't reach the
        // scrollbar track drawn 5 px inside the right edge.
        val rowW = (ui.results.w - (inset * 2) - scrollbarGap).coerceAtLeast(1)
        val start = resultsScroll
        val end = min(rows.size, start + visibleRows)
        var rowY = ui.results.y + RESULTS_HEADER_H + 3

        for (idx in start until end) {
            out += ResultRowRect(
                rect = Rect(ui.results.x + inset, rowY, rowW, RESULTS_ROW_H),
                index = idx
            )
            rowY += RESULTS_ROW_H
        }
        return out
    }

    /**
     * Rows that fit below the header with 6 px of padding, at least 1. For example, a results
     * height of 200 gives (200-18-6)/12 = 14 rows.
     */
    private fun visibleResultRows(ui: Layout): Int {
        val bodyH = (ui.results.h - RESULTS_HEADER_H - 6).coerceAtLeast(1)
        return max(1, bodyH / RESULTS_ROW_H)
    }

    /**
     * The largest first-row offset that still fills the window: 29 rows with 14 visible gives 15,
     * and a list that fits gives 0.
     */
    private fun maxResultsScroll(ui: Layout, rowCount: Int): Int =
        (rowCount - visibleResultRows(ui)).coerceAtLeast(0)

    /**
     * Lays out the four top buttons at 20 px high with 8 px gaps, scaling their preferred widths
     * down when the panel is narrow and centring the row. At a panel width of 980, the widths
     * total 490, which fits within 940, so they stay as they are and the row starts (964-514)/2 =
     * 225 px in.
     */
    private fun topButtons(ui: Layout): List<ButtonRect> {
        val h = 20
        val gap = 8
        val specs = listOf(
            112 to Action.CURRENT,
            124 to Action.NATIVE_COMPOSER,
            132 to Action.CAPTAINS_LOG,
            122 to Action.COPY
        )
        // Both coercions keep at least 1 px per button, so scaledWidths never gets a total below
        // the button count.
        val innerWidth = (ui.panel.w - 16).coerceAtLeast(specs.size)
        val fitWidth = (innerWidth - gap * (specs.size - 1)).coerceAtLeast(specs.size)
        val adjustedWidths = scaledWidths(specs.map { it.first }, fitWidth, preferredMin = 72)
        val totalWidth = adjustedWidths.sum() + gap * (specs.size - 1)
        // Centres the row; when the scaled widths fill all the room, the offset is 0.
        var x = ui.panel.x + 8 + max(0, (innerWidth - totalWidth) / 2)
        return specs.indices.map { index ->
            val w = adjustedWidths[index]
            val rect = Rect(x, ui.topButtonsY, w, h)
            x += w + gap
            ButtonRect(rect = rect, action = specs[index].second)
        }
    }

    /**
     * Dispatches a top-button action. Copy re-reads the rows and checks that the selected index
     * still exists before copying one "label: value" line.
     */
    private fun handleAction(action: Action) {
        when (action) {
            Action.CURRENT -> calculateCurrent(showStatus = true)
            Action.NATIVE_COMPOSER -> openModuleScreen("nativecomposer", "NativeComposer module is not installed.")
            Action.CAPTAINS_LOG -> openModuleScreen("captainslog", "Captain's Log module is not installed.")
            Action.COPY -> {
                val selectedIndex = selectedResultIndex
                if (selectedIndex == null) {
                    setStatus("Select a converted calendar entry first.")
                } else {
                    // Rows are rebuilt at this moment, so the copied text reflects current values,
                    // including the live local time row.
                    val row = resultRows().getOrNull(selectedIndex)
                    if (row == null) {
                        selectedResultIndex = null
                        setStatus("Selected entry is no longer available. Select again.")
                    } else {
                        val line = "${row.first}: ${row.second}"
                        context.clipboard.copy(line)
                        setStatus("Copied ${row.first}.")
                    }
                }
            }
        }
    }

    /**
     * Looks up another module by id and opens its screen with this screen passed in; a missing
     * module, or one that isn't a HasScreen, only shows the given status text.
     */
    private fun openModuleScreen(moduleId: String, missingMessage: String) {
        val module = ModuleManager.byId(moduleId) as? HasScreen
        if (module == null) {
            setStatus(missingMessage)
            return
        }
        module.openScreen(this)
    }

    /**
     * Recomputes from the current date, resets the date field to today and shows the result in the
     * year field for the chosen calendar. The selection and the results scroll are cleared because
     * row contents change.
     */
    private fun calculateCurrent(showStatus: Boolean) {
        currentResult = RoleplayDateTrackerCore.fromCurrent()
        selectedResultIndex = null
        resultsScroll = 0
        resultsScrollRemainder = 0.0
        // The safe call lets this run during init and before the fields exist.
        dateField?.method_1852(LocalDate.now().toString())
        yearField?.method_1852(selectedCalendarValueText(currentResult.values))
        if (showStatus) {
            setStatus("Updated from current date.")
        }
    }

    /**
     * Parses the date field and converts that date. On a parse failure only a hint is shown, and
     * the previous result, selection and scroll stay as they were.
     */
    private fun calculateFromDate() {
        val parsed = RoleplayDateTrackerCore.parseIsoDate(dateField!!.method_1882())
        if (parsed == null) {
            setStatus("Enter date as YYYY-MM-DD.")
            return
        }
        currentResult = RoleplayDateTrackerCore.fromDate(parsed)
        selectedResultIndex = null
        resultsScroll = 0
        resultsScrollRemainder = 0.0
        yearField!!.method_1852(selectedCalendarValueText(currentResult.values))
        setStatus("Converted from $parsed.")
    }

    /**
     * Reads an integer year, normalises it for the chosen calendar option and converts using that
     * option's operationIndex. Input that isn't a number, after trimming, leaves everything
     * unchanged except the status line.
     */
    private fun calculateFromYear() {
        val typed = yearField!!.method_1882().trim().toIntOrNull()
        if (typed == null) {
            setStatus("Enter a numeric year first.")
            return
        }
        val calendarOption = RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos]
        // The normalised year feeds the conversion, while the status line below reports the year
        // exactly as typed.
        val normalizedTyped = RoleplayDateTrackerCore.normalizeInputYearForOption(typed, calendarOption)
        val sourceIndex = calendarOption.operationIndex
        currentResult = RoleplayDateTrackerCore.fromYear(normalizedTyped, sourceIndex)
        selectedResultIndex = null
        resultsScroll = 0
        resultsScrollRemainder = 0.0
        yearField!!.method_1852(selectedCalendarValueText(currentResult.values))
        // The year field was just rewritten from the new result, so it shows the core's display
        // form, which may differ from what was typed.
        setStatus("Converted from ${calendarOption.label} $typed.")
    }

    /**
     * Steps the chosen calendar one position with wrap-around, then rewrites the year field so the
     * same result is shown in the newly chosen calendar. With one option or none it does nothing.
     */
    private fun cycleCalendar(reverse: Boolean) {
        val total = RoleplayDateTrackerCore.calendarOptions.size
        if (total <= 1) return
        // Adding total before the modulo keeps the result non-negative: with 6 options, stepping
        // back from 0 gives (0-1+6)%6 = 5.
        selectedCalendarPos = if (reverse) {
            (selectedCalendarPos - 1 + total) % total
        } else {
            (selectedCalendarPos + 1) % total
        }
        selectedResultIndex = null
        resultsScroll = 0
        resultsScrollRemainder = 0.0
        yearField!!.method_1852(selectedCalendarValueText(currentResult.values))
        setStatus("Calendar: ${RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos].label}")
    }

    /**
     * Builds the 29 labelled rows shown in the results panel from currentResult.values and the
     * current day/month context. Row order is fixed, so selectedResultIndex stays meaningful until
     * the next recompute.
     */
    private fun resultRows(): List<Pair<String, String>> {
        val values = currentResult.values
        val secondAgeYear = values[3].toString()
        // The label for the value at index 6 depends on its sign: 0 and positive values take the
        // first text, negative values the second.
        val hypsiaSideLabel = if (values[6] >= 0) {
            "Despues de Restauracian"
        } else {
            "Antes de Restauracian"
        }

        val dayMonth = RoleplayDateTrackerCore.dayMonthContext()
        val selectedOption = RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos]
        val selectedMonthCulture = RoleplayDateTrackerCore.monthCultureForCalendar(selectedOption)
        val selectedMonth = RoleplayDateTrackerCore.monthForCalendar(selectedOption, dayMonth)
        // Several labels share one value index, such as indices 0, 3 and 7, so those rows always
        // show equal numbers.
        return listOf(
            "First Age" to values[0].toString(),
            "Age of Krug" to values[0].toString(),
            "\"Second Age\"" to secondAgeYear,
            "Age of Sands" to secondAgeYear,
            "Age of Mankind" to values[0].toString(),
            "Shire Reckoning" to values[1].toString(),
            "Tiberian" to values[11].toString(),
            "Ehr Sigmunda" to values[2].toString(),
            "Atstana de Regne Petrere (ARP)" to values[5].toString(),
            "Balian Anunm" to values[4].toString(),
            hypsiaSideLabel to values[6].toString(),
            "Ashen Year" to values[7].toString(),
            "Inn Askr Ar" to values[7].toString(),
            "Dwed'rum Kronol'krom" to values[8].toString(),
            "Age of the Dragon" to values[9].toString(),
            "Kamijikan" to values[10].toString(),
            "Local Day" to dayMonth.localDayName,
            "Selected Month ($selectedMonthCulture)" to selectedMonth,
            "Universal Month" to dayMonth.universalMonth,
            "Human Month" to dayMonth.humanMonth,
            "Elven Month" to dayMonth.elvenMonth,
            "Norlandic Month" to dayMonth.norlandicMonth,
            "Dwarven Month" to "${dayMonth.dwarvenCommonMonth} / ${dayMonth.dwarvenDwarvishMonth}",
            "Dwarven Slang Month" to dayMonth.dwarvenSlangMonth,
            "Orc Month (Ilzpaak)" to dayMonth.orcMonth,
            "Orc Spirit" to dayMonth.orcSpirit,
            "Orc Sand Path" to dayMonth.orcSandPath,
            "Current Local Time" to RoleplayDateTrackerCore.currentLocalDateTime(),
            "OOC Date" to currentResult.oocWeekOf
        )
    }

    /**
     * Returns the smallest column count in minColumns..maxColumns for which every row fits without
     * dropping lines. Because the truncating pass always returns a list, the fallback ends up as
     * the largest count, tried with truncation.
     */
    private fun chooseColumnsAndWrap(
        rows: List<String>,
        totalWidth: Int,
        minColumns: Int,
        maxColumns: Int,
        maxLinesPerColumn: Int
    ): Pair<Int, List<List<String>>> {
        val safeMaxColumns = max(1, maxColumns)
        val safeMinColumns = minColumns.coerceIn(1, safeMaxColumns)

        var bestColumns = safeMinColumns
        var bestWrapped: List<List<String>> = List(bestColumns) { emptyList() }

        // Each count is tried strictly first, so an exact fit at a smaller count returns before
        // any larger count is tried.
        for (columns in safeMinColumns..safeMaxColumns) {
            val strictWrapped = wrapRowsForColumns(
                rows = rows,
                totalWidth = totalWidth,
                columns = columns,
                maxLinesPerColumn = maxLinesPerColumn,
                truncateOverflow = false
            )
            if (strictWrapped != null) {
                return columns to strictWrapped
            }

            // The truncating pass keeps only each column's first maxLinesPerColumn lines once the
            // rows run past the last column.
            val truncatedWrapped = wrapRowsForColumns(
                rows = rows,
                totalWidth = totalWidth,
                columns = columns,
                maxLinesPerColumn = maxLinesPerColumn,
                truncateOverflow = true
            )
            if (truncatedWrapped != null) {
                bestColumns = columns
                bestWrapped = truncatedWrapped
            }
        }

        return bestColumns to bestWrapped
    }

    /**
     * Fills columns top to bottom with wrapped lines, up to maxLinesPerColumn each. It returns
     * null when the rows don't fit and truncateOverflow is false, and otherwise returns the
     * columns, cut short if needed.
     */
    private fun wrapRowsForColumns(
        rows: List<String>,
        totalWidth: Int,
        columns: Int,
        maxLinesPerColumn: Int,
        truncateOverflow: Boolean
    ): List<List<String>>? {
        if (rows.isEmpty()) {
            return List(columns) { emptyList() }
        }

        val contentSidePadding = 5
        val columnGap = 8
        // Subtracts 5 px of padding on each side and 8 px between columns; each column then wraps
        // text 12 px narrower than its share of the width.
        val contentWidth = (totalWidth - (contentSidePadding * 2) - (columnGap * (columns - 1)))
            .coerceAtLeast(columns)
        val columnWidth = (contentWidth / columns).coerceAtLeast(1)
        val wrapWidth = (columnWidth - 12).coerceAtLeast(1)
        val wrappedColumns = MutableList(columns) { mutableListOf<String>() }
        var columnIndex = 0

        for (row in rows) {
            val wrappedRow = wrapLineToWidth(row, wrapWidth)
            var lineIndex = 0
            while (lineIndex < wrappedRow.size) {
                // All columns are used up while lines remain, so the result depends on whether
                // truncation was allowed.
                if (columnIndex >= columns) {
                    return if (truncateOverflow) {
                        wrappedColumns.map { it.take(maxLinesPerColumn) }
                    } else {
                        null
                    }
                }

                val currentColumn = wrappedColumns[columnIndex]
                val remainingSlots = maxLinesPerColumn - currentColumn.size
                if (remainingSlots <= 0) {
                    columnIndex++
                    continue
                }

                val remainingRowLines = wrappedRow.size - lineIndex
                // A row that would fit whole in a fresh column is not split across columns.
                // Example: maxLines 5 with 3 lines used leaves 2 slots, and a 3-line row moves to
                // the next column. A row longer than 5 lines is split, because it can never fit
                // whole.
                val shouldKeepRowTogether = currentColumn.isNotEmpty() &&
                    remainingRowLines <= maxLinesPerColumn &&
                    remainingRowLines > remainingSlots
                if (shouldKeepRowTogether) {
                    columnIndex++
                    continue
                }

                val linesToTake = min(remainingSlots, remainingRowLines)
                repeat(linesToTake) {
                    currentColumn += wrappedRow[lineIndex + it]
                }
                lineIndex += linesToTake

                // Only a split row advances the column here; a row that fit whole leaves the
                // column open for the next row.
                if (lineIndex < wrappedRow.size) {
                    columnIndex++
                }
            }
        }

        return wrappedColumns.map { it.toList() }
    }

    /**
     * Wraps text into lines no wider than maxWidth px, breaking at the last space that fits. For
     * example, if "alpha beta g" fits, the line becomes "alpha beta" and "gamma" carries on. Empty
     * input gives a single empty line.
     */
    private fun wrapLineToWidth(text: String, maxWidth: Int): List<String> {
        val wrapWidth = maxWidth.coerceAtLeast(1)
        if (text.isEmpty()) {
            return listOf("")
        }

        val wrapped = mutableListOf<String>()
        var remaining = text.trim()
        while (remaining.isNotEmpty()) {
            val clipped = field_22793.method_27523(remaining, wrapWidth)
            // Nothing fits, not even one character, so one character is forced onto its own line
            // to ensure the loop always makes progress.
            if (clipped.isEmpty()) {
                wrapped += remaining.substring(0, 1)
                remaining = remaining.substring(1).trimStart()
                continue
            }

            if (clipped.length >= remaining.length) {
                wrapped += remaining
                break
            }

            // With no space after position 0, the line is cut exactly at the clipped length,
            // splitting the word.
            val breakIndex = clipped.lastIndexOf(' ').let { if (it > 0) it else clipped.length }
            val line = remaining.substring(0, breakIndex).trimEnd()
            wrapped += if (line.isNotEmpty()) line else clipped
            remaining = remaining.substring(breakIndex).trimStart()
        }

        return wrapped.ifEmpty { listOf("") }
    }

    /**
     * Draws the wrapped lines one per font height plus 2 px, stopping before any line whose bottom
     * would pass maxY. It returns the Y after the last line drawn, or y itself when nothing fit.
     */
    private fun drawWrappedTextBlock(
        dc: class_332,
        text: String,
        x: Int,
        y: Int,
        maxWidth: Int,
        color: Int,
        maxY: Int
    ): Int {
        val lines = wrapLineToWidth(text, maxWidth)
        var drawY = y
        val lineHeight = field_22793.field_2000 + 2
        for (line in lines) {
            if (drawY + field_22793.field_2000 > maxY) {
                break
            }
            dc.method_51439(field_22793, class_2561.method_43470(line), x, drawY, color, false)
            drawY += lineHeight
        }
        return drawY
    }

    /**
     * Joins all rows as "label: value" lines separated by newlines.
     */
    private fun summaryText(): String =
        resultRows().joinToString("\n") { row -> "${row.first}: ${row.second}" }

    /**
     * Formats the value for the chosen calendar from a result's values array, delegating the
     * choice and format to the core.
     */
    private fun selectedCalendarValueText(values: IntArray): String {
        val option = RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos]
        return RoleplayDateTrackerCore.displayYearForOption(values, option)
    }

    private fun selectedCalendarLabel(): String =
        RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos].label

    /**
     * Derives every rectangle from the screen size. The panel is centred and at most 980 px wide;
     * controls and results share the body height between the top buttons and the status line, and
     * the date row and year row are sized by scaledWidths.
     */
    private fun computeLayout(): Layout {
        val margin = 8
        // On a 1000 px wide screen: panelW = min(980, 984) = 980, panelX = 10, innerW = 964.
        val panelW = min(980, field_22789 - margin * 2)
        val panelH = field_22790 - 22
        val panelX = (field_22789 - panelW) / 2
        val panelY = 10

        val innerX = panelX + margin
        val innerW = (panelW - margin * 2).coerceAtLeast(1)

        val labelW = 40
        val gap = 6
        val rowH = 18
        val topButtonsY = panelY + 24
        val statusH = 12
        val statusGap = 4
        val statusY = panelY + panelH - statusH
        val contentTop = topButtonsY + 30
        val contentBottom = (statusY - statusGap).coerceAtLeast(contentTop + 1)
        val contentH = (contentBottom - contentTop).coerceAtLeast(1)
        val panelGap = 6
        val minResultsW = 220
        // Results keep at least 220 px whenever the controls can still get 180 px; on narrow
        // screens the 180 px floor can push results to their own 1 px floor.
        val maxControlsW = (innerW - panelGap - minResultsW).coerceAtLeast(180)
        val preferredControlsW = (innerW * 11 / 24).coerceAtLeast(210)
        // Controls take 11/24 of the inner width: at innerW 964 that is 441, inside 180..738,
        // which leaves 964-441-6 = 517 px for results.
        val controlsW = preferredControlsW.coerceIn(min(180, maxControlsW), maxControlsW)
        val resultsW = (innerW - controlsW - panelGap).coerceAtLeast(1)

        val controlsRect = Rect(
            x = innerX,
            y = contentTop,
            w = controlsW,
            h = contentH
        )
        val resultsRect = Rect(
            x = controlsRect.x + controlsRect.w + panelGap,
            y = contentTop,
            w = resultsW,
            h = contentH
        )

        val controlPad = 8
        val contentX = controlsRect.x + controlPad
        val contentW = (controlsRect.w - controlPad * 2).coerceAtLeast(1)

        // The rows start 22 px down, clearing the 14 px header strip that drawControlsPanel
        // paints.
        val dateRowY = controlsRect.y + 22
        // The date field and Convert button share the width left after the 40 px label and two 6
        // px gaps; a narrow panel scales them down from 150/112.
        val dateControlsMax = (contentW - labelW - gap * 2).coerceAtLeast(2)
        val dateWidths = scaledWidths(
            baseWidths = listOf(150, 112),
            totalAvailable = dateControlsMax,
            preferredMin = 70
        )
        val dateFieldX = contentX + labelW + gap
        val dateCalcX = dateFieldX + dateWidths[0] + gap

        val yearRowY = dateRowY + rowH + gap
        // The year row has three controls (year field, calendar selector, Convert), so three gaps
        // are subtracted; the selector has the largest base width.
        val yearControlsMax = (contentW - labelW - gap * 3).coerceAtLeast(3)
        val yearWidths = scaledWidths(
            baseWidths = listOf(68, 220, 76),
            totalAvailable = yearControlsMax,
            preferredMin = 48
        )
        val yearFieldX = contentX + labelW + gap
        val calendarX = yearFieldX + yearWidths[0] + gap
        val yearCalcX = calendarX + yearWidths[1] + gap

        // Starting Y for the hint text below the year row, with two more positions one line height
        // plus 2 px apart.
        val hintY = yearRowY + rowH + 8
        val localTimeY = hintY + field_22793.field_2000 + 2
        val dayMonthY = localTimeY + field_22793.field_2000 + 2

        return Layout(
            panel = Rect(panelX, panelY, panelW, panelH),
            topButtonsY = topButtonsY,
            controls = controlsRect,
            dateLabelX = contentX,
            dateLabelY = dateRowY + 6,
            dateField = Rect(dateFieldX, dateRowY, dateWidths[0], rowH),
            dateCalcButton = Rect(dateCalcX, dateRowY, dateWidths[1], rowH),
            yearLabelX = contentX,
            yearLabelY = yearRowY + 6,
            yearField = Rect(yearFieldX, yearRowY, yearWidths[0], rowH),
            calendarButton = Rect(calendarX, yearRowY, yearWidths[1], rowH),
            yearCalcButton = Rect(yearCalcX, yearRowY, yearWidths[2], rowH),
            hintY = hintY,
            localTimeY = localTimeY,
            dayMonthY = dayMonthY,
            results = resultsRect,
            statusY = statusY
        )
    }

    /**
     * Copies x, y and width from the layout onto the live text fields; height isn't updated here.
     */
    private fun syncFieldLayout(ui: Layout) {
        dateField?.let { field ->
            field.method_46421(ui.dateField.x)
            field.method_46419(ui.dateField.y)
            field.method_25358(ui.dateField.w)
        }
        yearField?.let { field ->
            field.method_46421(ui.yearField.x)
            field.method_46419(ui.yearField.y)
            field.method_25358(ui.yearField.w)
        }
    }

    /**
     * Draws the calendar selector as a button with no label, then draws the label itself. A label
     * that fits is centred; an overflowing label is clipped when idle and scrolls back and forth
     * while hovered. The label and text shift 1 px while the dropdown is open.
     */
    private fun drawCalendarSelector(
        dc: class_332,
        rect: Rect,
        label: String,
        hovered: Boolean,
        dropdownOpen: Boolean
    ) {
        drawButton(dc, rect, "", hovered, selected = dropdownOpen)

        val textColor = when {
            dropdownOpen -> 0xFFC8C8A0.toInt()
            hovered -> 0xFF2A2A10.toInt()
            else -> 0xFFC8C8A0.toInt()
        }
        // Centres the text vertically in the button and adds 1 px.
        val baseTextY = rect.y + ((rect.h - field_22793.field_2000).coerceAtLeast(0) / 2) + 1
        val pressOffset = if (dropdownOpen) 1 else 0
        val textX = rect.x + 4
        val textY = rect.y + 1
        val maxVisibleW = (rect.w - 8).coerceAtLeast(1)
        val maxVisibleH = (rect.h - 2).coerceAtLeast(1)

        // A label that fits resets the marquee state, so hovering a long label later starts from
        // the opening hold.
        val fullWidth = field_22793.method_1727(label)
        if (fullWidth <= maxVisibleW) {
            val centeredX = rect.x + ((rect.w - fullWidth) / 2)
            dc.method_51433(field_22793, label, centeredX + pressOffset, baseTextY + pressOffset, textColor, false)
            calendarSelectorHoveredLastFrame = hovered
            calendarSelectorHoverStartMs = if (hovered) System.currentTimeMillis() else 0L
            return
        }

        // When the pointer isn't over it, a long label is simply clipped, and clearing the hover
        // flag means the next hover restarts the animation.
        if (!hovered) {
            val staticClipped = field_22793.method_27523(label, maxVisibleW)
            dc.method_51433(field_22793, staticClipped, textX + pressOffset, baseTextY + pressOffset, textColor, false)
            calendarSelectorHoveredLastFrame = false
            calendarSelectorHoverStartMs = 0L
            return
        }

        val now = System.currentTimeMillis()
        // Only the first hovered frame stamps the start time, so later frames advance the phase
        // instead of restarting it.
        if (!calendarSelectorHoveredLastFrame) {
            calendarSelectorHoverStartMs = now
        }
        calendarSelectorHoveredLastFrame = true

        // Marquee: hold, scroll to the end, hold, scroll back.
        val overflowPx = fullWidth - maxVisibleW
        // Example: 56 px of overflow at 28 px/s gives a 2000 ms slide each way, making a cycle of
        // 450+2000+450+2000 = 4900 ms.
        val scrollDurationMs = (overflowPx * 1000.0 / CALENDAR_SELECTOR_SCROLL_SPEED_PX_PER_SEC).roundToInt().coerceAtLeast(1)
        val cycleMs = CALENDAR_SELECTOR_SCROLL_HOLD_MS + scrollDurationMs + CALENDAR_SELECTOR_SCROLL_HOLD_MS + scrollDurationMs
        // At phase 1450 ms the first hold is over and t = 1000, so scrollX = 56*1000/2000 = 28 px;
        // the fourth branch slides back from 56 to 0.
        val phase = ((now - calendarSelectorHoverStartMs) % cycleMs).toInt()
        val scrollX = when {
            phase < CALENDAR_SELECTOR_SCROLL_HOLD_MS -> 0.0
            phase < CALENDAR_SELECTOR_SCROLL_HOLD_MS + scrollDurationMs -> {
                val t = phase - CALENDAR_SELECTOR_SCROLL_HOLD_MS
                overflowPx * (t.toDouble() / scrollDurationMs.toDouble())
            }
            phase < CALENDAR_SELECTOR_SCROLL_HOLD_MS + scrollDurationMs + CALENDAR_SELECTOR_SCROLL_HOLD_MS -> overflowPx.toDouble()
            else -> {
                val t = phase - (CALENDAR_SELECTOR_SCROLL_HOLD_MS + scrollDurationMs + CALENDAR_SELECTOR_SCROLL_HOLD_MS)
                overflowPx * (1.0 - (t.toDouble() / scrollDurationMs.toDouble()))
            }
        }

        // The draw is bracketed by these calls so that the shifted full-width label shows only
        // inside the visible box.
        dc.method_44379(textX, textY, textX + maxVisibleW, textY + maxVisibleH)
        dc.method_51433(
            field_22793,
            label,
            textX - scrollX.roundToInt() + pressOffset,
            baseTextY + pressOffset,
            textColor,
            false
        )
        dc.method_44380()
    }

    /**
     * Draws the open dropdown over the results panel: background and outline, the visible slice of
     * options with hover or selected tints, and a scrollbar when not every option fits.
     */
    private fun renderCalendarDropdown(dc: class_332, mx: Int, my: Int, ui: Layout) {
        val layout = calendarDropdownLayout(ui)
        val options = RoleplayDateTrackerCore.calendarOptions
        val maxScroll = maxCalendarDropdownScroll(layout, options.size)
        // Clamped before drawing so the slice and thumb stay valid if the option count or the
        // panel height has shrunk.
        calendarDropdownScroll = calendarDropdownScroll.coerceIn(0, maxScroll)
        dc.method_25294(
            layout.dropdown.x,
            layout.dropdown.y,
            layout.dropdown.x + layout.dropdown.w,
            layout.dropdown.y + layout.dropdown.h,
            0xFF2A2A14.toInt()
        )
        dc.method_73198(
            layout.dropdown.x,
            layout.dropdown.y,
            layout.dropdown.w,
            layout.dropdown.h,
            0xFFB8B87A.toInt()
        )

        val start = calendarDropdownScroll
        val end = min(options.size, start + layout.visibleRows)
        var drawY = layout.startY
        // Hover is tested by hand against each item band, inset 3 px on both sides, instead of
        // through Rect.contains.
        for (index in start until end) {
            val option = options[index]
            val innerX = layout.dropdown.x + 3
            val hovered = mx >= innerX &&
                mx < layout.dropdown.x + layout.dropdown.w - 3 &&
                my >= drawY &&
                my < drawY + layout.itemH
            val selected = index == selectedCalendarPos
            // Hover wins over the selected tint; the selected option also keeps its "* " prefix.
            if (hovered) {
                dc.method_25294(
                    layout.dropdown.x + 2,
                    drawY,
                    layout.dropdown.x + layout.dropdown.w - 2,
                    drawY + layout.itemH,
                    0x30B8B87A
                )
            } else if (selected) {
                dc.method_25294(
                    layout.dropdown.x + 2,
                    drawY,
                    layout.dropdown.x + layout.dropdown.w - 2,
                    drawY + layout.itemH,
                    0x60B8B87A
                )
            }

            val prefix = if (selected) "* " else ""
            val itemColor = if (hovered) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt()
            val itemText = field_22793.method_27523("$prefix${option.label}", (layout.dropdown.w - 16).coerceAtLeast(1))
            dc.method_51439(
                field_22793,
                class_2561.method_43470(itemText),
                layout.dropdown.x + 6,
                drawY + 4,
                itemColor,
                false
            )
            drawY += layout.itemH
        }

        // Same thumb formula as the results scrollbar, with the track spanning exactly the visible
        // items.
        if (maxScroll > 0) {
            val trackX = layout.dropdown.x + layout.dropdown.w - 5
            val trackY = layout.startY
            val trackH = (layout.visibleRows * layout.itemH).coerceAtLeast(1)
            val thumbH = max(8, layout.visibleRows * trackH / options.size)
            val thumbY = trackY + calendarDropdownScroll * (trackH - thumbH) / maxScroll
            dc.method_25294(trackX, trackY, trackX + 2, trackY + trackH, 0xFF4A4A28.toInt())
            dc.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFFB8B87A.toInt())
        }
    }

    /**
     * Handles a click while the dropdown is open. Any click closes it; it returns true only when
     * an item was picked, so any other click carries on through mouseClicked.
     */
    private fun handleCalendarDropdownClick(mouseX: Double, mouseY: Double, ui: Layout): Boolean {
        val layout = calendarDropdownLayout(ui)
        val options = RoleplayDateTrackerCore.calendarOptions
        val maxScroll = maxCalendarDropdownScroll(layout, options.size)
        calendarDropdownScroll = calendarDropdownScroll.coerceIn(0, maxScroll)
        // Same half-open bounds as Rect.contains, written out against the dropdown box.
        if (mouseX < layout.dropdown.x || mouseX >= layout.dropdown.x + layout.dropdown.w ||
            mouseY < layout.dropdown.y || mouseY >= layout.dropdown.y + layout.dropdown.h
        ) {
            showCalendarDropdown = false
            return false
        }

        val clickableTop = layout.startY
        val clickableBottom = layout.startY + (layout.visibleRows * layout.itemH)

        // Maps the Y to an item: with startY at 100 and 16 px items, a click at 140 is row 2,
        // which is shifted by the current scroll offset.
        if (mouseY >= clickableTop && mouseY < clickableBottom) {
            val row = ((mouseY - clickableTop) / layout.itemH).toInt()
            val index = calendarDropdownScroll + row
            if (index in options.indices) {
                selectedCalendarPos = index
                selectedResultIndex = null
                resultsScroll = 0
                resultsScrollRemainder = 0.0
                // Rewrites the year field from the existing result in the new calendar, without
                // running a new conversion.
                yearField!!.method_1852(selectedCalendarValueText(currentResult.values))
                setStatus("Calendar: ${RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos].label}")
                showCalendarDropdown = false
                return true
            }
        }

        // Clicks on the dropdown's padding, or below the last option, close it and aren't
        // consumed.
        showCalendarDropdown = false
        return false
    }

    /**
     * Sizes the dropdown to hold at most 8 options, or fewer when the results body is short. Its
     * width is based on the widest "* label" plus 18 px, at least the selector width, and capped
     * to the results width minus 10. It is centred over the results just under their header and
     * clamped to 5 px inside them.
     */
    private fun calendarDropdownLayout(ui: Layout): CalendarDropdownLayout {
        val options = RoleplayDateTrackerCore.calendarOptions
        val itemH = CALENDAR_DROPDOWN_ITEM_H
        val innerResultsH = (ui.results.h - RESULTS_HEADER_H - 8).coerceAtLeast(1)
        val availableRows = (innerResultsH / itemH).coerceAtLeast(1)
        val visibleRows = min(CALENDAR_DROPDOWN_MAX_VISIBLE, min(options.size, availableRows))
        val dropdownH = visibleRows * itemH + 8
        // The width is measured with the "* " prefix so the selected item's marker fits too; with
        // no options at all the fallback is 120.
        val maxLabelW = options.maxOfOrNull { field_22793.method_1727("* ${it.label}") } ?: 120
        val desiredW = (maxLabelW + 18).coerceAtLeast(ui.calendarButton.w)
        // The cap never drops below the selector width, so the dropdown may be wider than the
        // results panel when that panel is narrow.
        val dropdownW = desiredW.coerceAtMost((ui.results.w - 10).coerceAtLeast(ui.calendarButton.w))
        val minDropdownX = ui.results.x + 5
        val maxDropdownX = (ui.results.x + ui.results.w - 5 - dropdownW).coerceAtLeast(minDropdownX)
        val centeredX = ui.results.x + ((ui.results.w - dropdownW) / 2)
        // When the dropdown is wider than the space, maxDropdownX falls back to minDropdownX and
        // the left edge is pinned 5 px inside the results.
        val dropdownX = centeredX.coerceIn(minDropdownX, maxDropdownX)
        val dropdownY = ui.results.y + RESULTS_HEADER_H + 2
        return CalendarDropdownLayout(
            dropdown = Rect(dropdownX, dropdownY, dropdownW, dropdownH),
            itemH = itemH,
            startY = dropdownY + 4,
            visibleRows = visibleRows
        )
    }

    /**
     * The largest first-item offset: with 20 options and 8 visible it is 12, and 0 when they all
     * fit.
     */
    private fun maxCalendarDropdownScroll(layout: CalendarDropdownLayout, itemCount: Int): Int =
        (itemCount - layout.visibleRows).coerceAtLeast(0)

    /**
     * Scrolls so the selected option sits about in the middle: position 10 with 8 visible rows
     * starts at 10-4 = 6, clamped to 0..maxScroll.
     */
    private fun alignCalendarDropdownToSelection(ui: Layout) {
        val layout = calendarDropdownLayout(ui)
        val maxScroll = maxCalendarDropdownScroll(layout, RoleplayDateTrackerCore.calendarOptions.size)
        calendarDropdownScroll = (selectedCalendarPos - (layout.visibleRows / 2)).coerceIn(0, maxScroll)
        calendarDropdownScrollRemainder = 0.0
    }

    /**
     * Draws every button on this screen with TabButton.render; selected is passed on as its active
     * flag.
     */
    private fun drawButton(dc: class_332, rect: Rect, label: String, hovered: Boolean, selected: Boolean = false) {
        TabButton.render(
            dc = dc,
            tr = field_22793,
            x = rect.x,
            y = rect.y,
            w = rect.w,
            h = rect.h,
            label = label,
            active = selected,
            hovered = hovered
        )
    }

    /**
     * Replaces any current message, and the new one is shown for durationMs, 2200 ms by default.
     */
    private fun setStatus(text: String, durationMs: Long = 2200L) {
        statusMessage = text
        statusUntilMs = System.currentTimeMillis() + durationMs
    }

    /**
     * Fits preferred widths into totalAvailable px. If they already fit, they are returned
     * unchanged (not stretched). Otherwise each is scaled in proportion, kept at least at
     * minWidth, trimmed from the widest while over budget, and topped up 1 px at a time from the
     * first while under.
     */
    private fun scaledWidths(
        baseWidths: List<Int>,
        totalAvailable: Int,
        preferredMin: Int
    ): List<Int> {
        if (baseWidths.isEmpty()) return emptyList()

        val count = baseWidths.size
        val safeTotal = totalAvailable.coerceAtLeast(count)
        // The floor shrinks when the total can't give every item preferredMin: 3 items sharing 120
        // px get a floor of 40, not 48.
        val minWidth = preferredMin.coerceAtMost(safeTotal / count).coerceAtLeast(1)

        val baseSum = baseWidths.sum()
        // Example: widths 150 and 112 sum to 262, which is over 200, so they scale to 114 and 85.
        // The sum of 199 gets one spare pixel added to the first, giving 115 and 85.
        if (baseSum <= safeTotal) {
            return baseWidths
        }

        val scaled = baseWidths.map { base ->
            ((base.toFloat() * safeTotal.toFloat()) / baseSum.toFloat()).toInt().coerceAtLeast(minWidth)
        }.toMutableList()

        // The minimum floor can push the sum over the total, so the widest entry is shaved 1 px at
        // a time until it fits or the widest reaches the floor.
        var overflow = scaled.sum() - safeTotal
        while (overflow > 0) {
            val index = scaled.indices.maxByOrNull { scaled[it] } ?: break
            if (scaled[index] <= minWidth) break
            scaled[index] -= 1
            overflow -= 1
        }

        // Truncation in the scaling can leave pixels unused; these are handed out round-robin from
        // index 0 so the widths add up to safeTotal exactly.
        var remainder = safeTotal - scaled.sum()
        var cursor = 0
        while (remainder > 0 && scaled.isNotEmpty()) {
            scaled[cursor % scaled.size] += 1
            remainder -= 1
            cursor += 1
        }

        return scaled
    }

    /**
     * Pixel sizes, scroll rates and marquee timing shared by layout, drawing and input handling.
     */
    companion object {
        private const val RESULTS_HEADER_H = 18
        private const val RESULTS_ROW_H = 12
        /**
         * Wheel rows per unit of scroll delta for the results list; the dropdown uses 3.0 per
         * unit.
         */
        private const val RESULTS_SCROLL_ROWS_PER_TICK = 4.0
        private const val CALENDAR_DROPDOWN_ITEM_H = 16
        private const val CALENDAR_DROPDOWN_MAX_VISIBLE = 8
        private const val CALENDAR_DROPDOWN_SCROLL_ROWS_PER_TICK = 3.0
        /**
         * How long the marquee pauses at each end, together with its slide speed in pixels per
         * second.
         */
        private const val CALENDAR_SELECTOR_SCROLL_HOLD_MS = 450L
        private const val CALENDAR_SELECTOR_SCROLL_SPEED_PX_PER_SEC = 28.0
    }
}

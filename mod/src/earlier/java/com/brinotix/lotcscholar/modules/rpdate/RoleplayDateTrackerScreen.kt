/*
 * Draws a client-side screen that turns a real date, or a year entered in one selected calendar,
 * into a grid of roleplay calendar years and month names, all computed by RoleplayDateTrackerCore.
 * The panel geometry is rebuilt from the current screen size by computeLayout on each render and
 * each click, so the drawn boxes and the hit-tested boxes come from the same numbers. The two text
 * fields are the only added widgets, and syncFieldLayout moves them into their boxes on each
 * frame. The conversion result sits in currentResult, and resultRows turns it into label/value
 * pairs that drive both the drawn rows and their click rectangles. The selected row, the calendar
 * position and a timed status message are shared state: the click, key and action handlers change
 * it, and render reads it.
 */
package com.brinotix.lotcscholar.modules.rpdate

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.captainslog.CaptainsLogScreen
import com.brinotix.lotcscholar.modules.messagemirror.MessageMirrorScreen
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import java.time.LocalDate
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW

/**
 * Closing this screen reopens parent, which may be null. context supplies the clipboard and is
 * handed on to the Mirror and Log screens.
 */
@Environment(EnvType.CLIENT)
class RoleplayDateTrackerScreen(
    private val parent: class_437?,
    private val context: ClientContext
) : LegacyScreen(class_2561.method_43470("Roleplay Date Tracker")) {

    /**
     * Actions of the four right-aligned header buttons; render maps each one to a label and
     * handleAction runs it.
     */
    private enum class Action {
        CURRENT,
        MIRROR,
        CAPTAINS_LOG,
        COPY
    }

    private data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        /**
         * Half-open bounds: Rect(10, 0, 5, 5) contains x = 14 but not x = 15, so adjacent rects
         * never both claim the same pixel.
         */
        fun contains(mx: Double, my: Double): Boolean = mx >= x && mx < x + w && my >= y && my < y + h
        /**
         * Int overload used by render, which gets integer mouse coordinates.
         */
        fun contains(mx: Int, my: Int): Boolean = contains(mx.toDouble(), my.toDouble())
    }

    private data class ButtonRect(val rect: Rect, val action: Action)
    /**
     * index is a position in the list returned by resultRows, and the same value is stored in
     * selectedResultIndex.
     */
    private data class ResultRowRect(val rect: Rect, val index: Int)

    /**
     * Absolute screen coordinates. computeLayout builds this afresh on every call and nothing
     * caches it, so a resize takes effect on the next frame or click.
     */
    private data class Layout(
        val panel: Rect,
        val topButtonsY: Int,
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

    private lateinit var dateField: class_342
    private lateinit var yearField: class_342
    /**
     * A position in calendarOptions, not an operationIndex. It picks the calendar used by the year
     * field, the calendar button label and the selected month row.
     */
    private var selectedCalendarPos = 0
    /**
     * Computed once at construction, then replaced in init and by each conversion.
     */
    private var currentResult = RoleplayDateTrackerCore.fromCurrent()
    /**
     * Null means that no row is selected. It is cleared whenever the rows are rebuilt from a new
     * result or a new calendar, so that Copy never reuses an index from earlier rows.
     */
    private var selectedResultIndex: Int? = null
    private var statusMessage = ""
    /**
     * Epoch milliseconds up to which render still shows statusMessage; only setStatus sets it.
     */
    private var statusUntilMs = 0L

    override fun method_25426() {
        super.method_25426()
        val ui = computeLayout()

        dateField = class_342(
            field_22793,
            fieldTextX(ui.dateField),
            fieldTextY(ui.dateField),
            fieldTextWidth(ui.dateField),
            ui.dateField.h,
            class_2561.method_43470("date")
        ).apply {
            // Ten characters is exactly the length of YYYY-MM-DD, so the field accepts one full
            // ISO date and nothing longer.
            method_1880(10)
            // Turns off the widget's own background so that the box painted by drawField is what
            // shows behind the text.
            method_1858(false)
            method_47404(class_2561.method_43470("YYYY-MM-DD"))
            // LocalDate.toString gives the yyyy-MM-dd form, which calculateFromDate parses back.
            method_1852(LocalDate.now().toString())
        }
        method_37063(dateField)

        yearField = class_342(
            field_22793,
            fieldTextX(ui.yearField),
            fieldTextY(ui.yearField),
            fieldTextWidth(ui.yearField),
            ui.yearField.h,
            class_2561.method_43470("year")
        ).apply {
            // Eight characters leaves room for a sign and a seven-digit year.
            method_1880(8)
            method_1858(false)
            method_47404(class_2561.method_43470("Year"))
        }
        method_37063(yearField)

        // Starts on the first option whose operationIndex is 0. coerceAtLeast turns the -1 that
        // indexOfFirst returns when nothing matches into position 0.
        selectedCalendarPos = RoleplayDateTrackerCore.calendarOptions.indexOfFirst { it.operationIndex == 0 }
            .coerceAtLeast(0)

        // Runs after both fields exist so that it can fill them. The status is suppressed so that
        // opening the screen does not flash a message.
        calculateCurrent(showStatus = false)
    }

    /**
     * Draw order matters: the backdrop, the panel, the buttons, the field boxes and the text come
     * first, and super runs last so that the text-field widgets paint on top of their drawField
     * boxes.
     */
    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        // Dims the whole screen behind the panel.
        dc.method_25294(0, 0, field_22789, field_22790, 0x88000000.toInt())
        val ui = computeLayout()
        // Moves the text widgets into the freshly computed field boxes, so they follow the panel
        // when the window size changes.
        syncFieldLayout(ui)

        drawPanelChrome(dc, ui)

        for (button in topButtons(ui)) {
            val label = when (button.action) {
                Action.CURRENT -> "Current"
                Action.MIRROR -> "Mirror"
                Action.CAPTAINS_LOG -> "Log"
                Action.COPY -> "Copy"
            }
            drawButton(dc, button.rect, label, button.rect.contains(mx, my))
        }

        dc.method_27535(field_22793, class_2561.method_43470("Date"), ui.dateLabelX, ui.dateLabelY, 0xFFC8C8A0.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Year"), ui.yearLabelX, ui.yearLabelY, 0xFFC8C8A0.toInt())
        // Only the box is painted here. The text inside belongs to the field widgets, which super
        // draws.
        drawField(dc, ui.dateField)
        drawField(dc, ui.yearField)

        drawButton(dc, ui.dateCalcButton, "From Date", ui.dateCalcButton.contains(mx, my))
        drawButton(dc, ui.yearCalcButton, "From Year", ui.yearCalcButton.contains(mx, my))
        val calendarLabel = RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos].label
        drawButton(dc, ui.calendarButton, "$calendarLabel  < >", ui.calendarButton.contains(mx, my))

        dc.method_27535(
            field_22793,
            class_2561.method_43470("Click calendar with LMB/RMB to cycle"),
            ui.dateLabelX,
            ui.hintY,
            0xFF9A9A70.toInt()
        )

        // Recomputed every frame, so the day and month lines follow the clock while the screen
        // stays open.
        val dayMonth = RoleplayDateTrackerCore.dayMonthContext()
        val selectedOption = RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos]
        val selectedMonthCulture = RoleplayDateTrackerCore.monthCultureForCalendar(selectedOption)
        val selectedMonthName = RoleplayDateTrackerCore.monthForCalendar(selectedOption, dayMonth)
        // Trimmed to the results width minus 6, floored at 1 so that a very narrow panel never
        // passes a zero or negative width.
        val localTime = field_22793.method_27523(
            "Local Time: ${RoleplayDateTrackerCore.currentLocalDateTime()}",
            (ui.results.w - 6).coerceAtLeast(1)
        )
        dc.method_27535(
            field_22793,
            class_2561.method_43470(localTime),
            ui.results.x + 2,
            ui.localTimeY,
            0xFF9A9A70.toInt()
        )
        val dayAndMonth = field_22793.method_27523(
            "Day: ${dayMonth.localDayName}  |  $selectedMonthCulture Month: $selectedMonthName",
            (ui.results.w - 6).coerceAtLeast(1)
        )
        dc.method_27535(
            field_22793,
            class_2561.method_43470(dayAndMonth),
            ui.results.x + 2,
            ui.dayMonthY,
            0xFF9A9A70.toInt()
        )

        drawResults(dc, ui, mx, my)

        val now = System.currentTimeMillis()
        // The message shows only while it is non-blank and the time has not yet passed
        // statusUntilMs. With the default duration, a status set at time t stays visible until t +
        // 2200 ms.
        if (statusMessage.isNotBlank() && now <= statusUntilMs) {
            val trimmed = field_22793.method_27523(statusMessage, (ui.panel.w - 16).coerceAtLeast(1))
            dc.method_27535(field_22793, class_2561.method_43470(trimmed), ui.panel.x + 8, ui.statusY, 0xFF9A9A70.toInt())
        }

        super.method_25394(dc, mx, my, delta)
    }

    /**
     * Hit-testing runs in this order: the header buttons, From Date, From Year, the calendar
     * button, then the result rows. Only a click that misses all of them reaches super, which is
     * where the text fields get focus.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val ui = computeLayout()
        for (btn in topButtons(ui)) {
            if (btn.rect.contains(mouseX, mouseY)) {
                handleAction(btn.action)
                return true
            }
        }

        if (ui.dateCalcButton.contains(mouseX, mouseY)) {
            calculateFromDate()
            return true
        }
        if (ui.yearCalcButton.contains(mouseX, mouseY)) {
            calculateFromYear()
            return true
        }
        if (ui.calendarButton.contains(mouseX, mouseY)) {
            // Button 1 (the right mouse button in GLFW numbering) steps backward; any other button
            // steps forward.
            cycleCalendar(reverse = button == 1)
            return true
        }

        // Uses the same rectangles that drawResults paints, so a row cut off below the results box
        // cannot be clicked.
        val row = resultRowRects(ui).firstOrNull { it.rect.contains(mouseX, mouseY) }
        if (row != null) {
            selectedResultIndex = row.index
            // Falls back to the word "entry" if the index no longer maps to a row.
            val label = resultRows().getOrNull(row.index)?.first ?: "entry"
            setStatus("Selected $label.")
            return true
        }

        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Escape closes the screen. Enter or keypad Enter runs the conversion that belongs to
     * whichever field has focus. Any other key goes to super, so typing still reaches the fields.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // The isInitialized checks keep this from touching the fields before init has created
            // them.
            if (::dateField.isInitialized && dateField.method_25370()) {
                calculateFromDate()
                return true
            }
            if (::yearField.isInitialized && yearField.method_25370()) {
                calculateFromYear()
                return true
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers)
    }
    /**
     * Reopens parent instead of leaving the client with no screen, so closing goes back one level.
     */
    override fun method_25419() {
        field_22787?.method_1507(parent)
    }

    /**
     * Reports that this screen does not pause the game while it is open.
     */
    override fun method_25421(): Boolean = false

    /**
     * Paints the panel, its border and a 20 px header bar. The title is trimmed so that it never
     * runs into the credit, which is right-aligned 8 px from the panel edge.
     */
    private fun drawPanelChrome(dc: class_332, ui: Layout) {
        dc.method_25294(
            ui.panel.x,
            ui.panel.y,
            ui.panel.x + ui.panel.w,
            ui.panel.y + ui.panel.h,
            withAlpha(0xFF1A1A0A.toInt(), 0xB8)
        )
        dc.method_73198(ui.panel.x, ui.panel.y, ui.panel.w, ui.panel.h, 0xFFB8B87A.toInt())
        dc.method_25294(ui.panel.x, ui.panel.y, ui.panel.x + ui.panel.w, ui.panel.y + 20, withAlpha(0xFF2A2A14.toInt(), 0xD0))
        val credit = "Developed by ExampleDev"
        val creditWidth = field_22793.method_1727(credit)
        // Example: a panel 600 px wide with a credit 100 px wide leaves 600 - 24 - 100 - 8 = 468
        // px for the title.
        val titleMaxWidth = (ui.panel.w - 24 - creditWidth - 8).coerceAtLeast(1)
        val title = field_22793.method_27523("Roleplay Date Tracker / Converter", titleMaxWidth)
        dc.method_27535(field_22793, class_2561.method_43470(title), ui.panel.x + 8, ui.panel.y + 6, 0xFFE8C84A.toInt())
        dc.method_27535(
            field_22793,
            class_2561.method_43470(credit),
            ui.panel.x + ui.panel.w - 8 - creditWidth,
            ui.panel.y + 6,
            0xFF9A9A70.toInt()
        )
    }

    private fun drawField(dc: class_332, rect: Rect) {
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, withAlpha(0xFF2E2E18.toInt(), 0xB8))
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF6B6B35.toInt())
    }

    /**
     * Paints the results box and its heading, then one line per rectangle from resultRowRects. A
     * selected row gets the stronger highlight and gold text, a merely hovered row gets a fainter
     * highlight, and selection wins when both apply.
     */
    private fun drawResults(dc: class_332, ui: Layout, mx: Int, my: Int) {
        dc.method_25294(ui.results.x, ui.results.y, ui.results.x + ui.results.w, ui.results.y + ui.results.h, withAlpha(0xFF2E2E18.toInt(), 0x92))
        dc.method_73198(ui.results.x, ui.results.y, ui.results.w, ui.results.h, 0xFFB8B87A.toInt())
        dc.method_27535(
            field_22793,
            class_2561.method_43470("Converted Calendars"),
            ui.results.x + 4,
            ui.results.y + 4,
            0xFFE8C84A.toInt()
        )

        val rows = resultRows()
        resultRowRects(ui).forEach { row ->
            val (label, value) = rows.getOrNull(row.index) ?: return@forEach
            val selected = (selectedResultIndex?.let { it == row.index }) ?: false
            val hovered = row.rect.contains(mx, my)

            if (selected || hovered) {
                val highlight = if (selected) {
                    withAlpha(0x60B8B87A.toInt(), 0xA8)
                } else {
                    withAlpha(0x30B8B87A, 0x90)
                }
                dc.method_25294(row.rect.x, row.rect.y, row.rect.x + row.rect.w, row.rect.y + row.rect.h, highlight)
            }

            // The [x] or [ ] prefix marks which row Copy will use.
            val rawLine = if (selected) "[x] $label: $value" else "[ ] $label: $value"
            val clipped = field_22793.method_27523(rawLine, (row.rect.w - 4).coerceAtLeast(1))
            val color = if (selected) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt()
            dc.method_27535(field_22793, class_2561.method_43470(clipped), row.rect.x + 2, row.rect.y, color)
        }
    }

    /**
     * Packs the rows into up to four columns of 10 px lines. Example with 28 rows in a 900 × 200
     * box: 182 usable px gives 18 lines per column, so 2 columns are needed, with 14 rows each and
     * 441 px per column. If the box is too short for the column count its width allows, the extra
     * rows are dropped rather than drawn outside the box.
     */
    private fun resultRowRects(ui: Layout): List<ResultRowRect> {
        val rows = resultRows()
        if (rows.isEmpty()) return emptyList()

        val lineHeight = 10
        val inner = ui.results
        val availableHeight = (inner.h - 18).coerceAtLeast(1)
        // The 18 px subtracted covers the heading; rows start 16 px below the top of the box.
        val maxLinesPerColumn = maxOf(1, availableHeight / lineHeight)

        // Allows one column per 220 px of width, capped at 4 and never fewer than 1.
        val maxColumnsByWidth = maxOf(1, minOf(4, inner.w / 220))
        val neededColumns = maxOf(1, (rows.size + maxLinesPerColumn - 1) / maxLinesPerColumn)
        val columns = neededColumns.coerceAtMost(maxColumnsByWidth)
        // Rounds up, so 28 rows in 3 columns become 10 per column, and the last column holds the 8
        // that remain.
        val rowsPerColumn = maxOf(1, (rows.size + columns - 1) / columns)
        val outerPadding = 5
        val columnGap = 8
        val contentWidth = (inner.w - (outerPadding * 2) - (columnGap * (columns - 1))).coerceAtLeast(columns)
        val columnWidth = (contentWidth / columns).coerceAtLeast(1)
        val rowWidth = (columnWidth - 2).coerceAtLeast(1)
        // The last y at which a full line still fits inside the box.
        val maxY = inner.y + inner.h - lineHeight

        return rows.indices.mapNotNull { index ->
            val column = index / rowsPerColumn
            val rowInColumn = index % rowsPerColumn
            val x = inner.x + outerPadding + (column * (columnWidth + columnGap))
            val y = inner.y + 16 + (rowInColumn * lineHeight)
            // Rows past the bottom get no rectangle, so they are neither drawn nor clickable.
            if (y > maxY) return@mapNotNull null
            ResultRowRect(Rect(x, y, rowWidth, lineHeight), index)
        }
    }

    /**
     * Gives the four header buttons their base widths when these fit; otherwise scaledWidths
     * shrinks them, with 34 px as the preferred floor. Example for a 600 px panel: 572 px are
     * available, so the base widths stay. Placed from panel.x + 592 leftward, Copy starts at +540,
     * Log at +498, Mirror at +434 and Current at +366.
     */
    private fun topButtons(ui: Layout): List<ButtonRect> {
        val h = 16
        val gap = 4
        val specs = listOf(
            Action.CURRENT to 64,
            Action.MIRROR to 60,
            Action.CAPTAINS_LOG to 38,
            Action.COPY to 52
        )
        val totalAvailable = (ui.panel.w - 16 - (gap * (specs.size - 1))).coerceAtLeast(specs.size)
        val widths = scaledWidths(
            baseWidths = specs.map { it.second },
            totalAvailable = totalAvailable,
            preferredMin = 34
        )

        // Buttons are laid out right-aligned, from the last one to the first
        val out = MutableList(specs.size) { ButtonRect(Rect(0, 0, 0, 0), specs[it].first) }
        // The right edge of the rightmost button is 8 px inside the panel border.
        var right = ui.panel.x + ui.panel.w - 8
        for (i in specs.indices.reversed()) {
            val w = widths[i]
            val x = right - w
            out[i] = ButtonRect(Rect(x, ui.topButtonsY, w, h), specs[i].first)
            right = x - gap
        }
        return out
    }

    /**
     * Mirror and Log pass this screen as their parent so that closing them returns here. Both do
     * nothing if there is no client.
     */
    private fun handleAction(action: Action) {
        when (action) {
            Action.CURRENT -> calculateCurrent(showStatus = true)
            Action.MIRROR -> {
                val mc = field_22787 ?: return
                mc.method_1507(MessageMirrorScreen(this, context))
            }
            Action.CAPTAINS_LOG -> {
                val mc = field_22787 ?: return
                mc.method_1507(CaptainsLogScreen(this, context))
            }
            Action.COPY -> {
                // Copied to a local so that the null check also smart-casts it.
                val selectedIndex = selectedResultIndex
                if (selectedIndex == null) {
                    setStatus("Select a converted calendar entry first.")
                    return
                }

                // getOrNull guards against a stored index that lies past the end of the rows.
                val row = resultRows().getOrNull(selectedIndex)
                if (row == null) {
                    selectedResultIndex = null
                    setStatus("Selected entry is no longer available. Select again.")
                    return
                }

                // Copies the row as "label: value" without the checkbox prefix.
                val text = "${row.first}: ${row.second}"

                context.clipboard.copy(text)

                setStatus("Copied ${row.first}.")
            }
        }
    }

    /**
     * Rebuilds the result from today. The date field gets today's ISO date and the year field gets
     * the year in the currently selected calendar.
     */
    private fun calculateCurrent(showStatus: Boolean) {
        currentResult = RoleplayDateTrackerCore.fromCurrent()
        selectedResultIndex = null
        // These checks allow calls made before the fields exist; init makes its call only after
        // creating them.
        if (::dateField.isInitialized) dateField.method_1852(LocalDate.now().toString())
        if (::yearField.isInitialized) yearField.method_1852(selectedCalendarValueText(currentResult.values))

        if (showStatus) {
            setStatus("Updated from current date.")
        }
    }

    /**
     * An unparseable date leaves currentResult and the selection unchanged and only shows a hint.
     */
    private fun calculateFromDate() {
        val input = dateField.method_1882()
        val date = RoleplayDateTrackerCore.parseIsoDate(input)
        if (date == null) {
            setStatus("Enter date as YYYY-MM-DD.")
            return
        }

        currentResult = RoleplayDateTrackerCore.fromDate(date)
        selectedResultIndex = null
        // The year field is rewritten to the new result's year in the selected calendar, so both
        // inputs describe the same moment.
        yearField.method_1852(selectedCalendarValueText(currentResult.values))
        setStatus("Converted from $date.")
    }

    /**
     * Reads the year as an integer in the selected calendar, lets RoleplayDateTrackerCore map it
     * to the source year for that option, and converts with the option's operationIndex. Text such
     * as "12a", an empty field, or a number outside the Int range is rejected by toIntOrNull.
     */
    private fun calculateFromYear() {
        val input = yearField.method_1882().trim()
        val entered = input.toIntOrNull()
        if (entered == null) {
            setStatus("Enter a numeric year first.")
            return
        }

        val option = RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos]
        val sourceYear = RoleplayDateTrackerCore.normalizeInputYearForOption(entered, option)
        currentResult = RoleplayDateTrackerCore.fromYear(sourceYear, option.operationIndex)
        selectedResultIndex = null
        yearField.method_1852(selectedCalendarValueText(currentResult.values))
        // The status repeats the year as typed, not the normalized source year.
        setStatus("Converted from ${option.label} $entered.")
    }

    /**
     * Wraps in both directions. With 5 options, stepping back from 0 gives (0 - 1 + 5) % 5 = 4,
     * and stepping forward from 4 gives 0. Nothing is recomputed: the year field only shows the
     * same result in the newly selected calendar.
     */
    private fun cycleCalendar(reverse: Boolean) {
        val size = RoleplayDateTrackerCore.calendarOptions.size
        // With one option or none, there is nothing to cycle to.
        if (size <= 1) return
        selectedCalendarPos = if (reverse) {
            (selectedCalendarPos - 1 + size) % size
        } else {
            (selectedCalendarPos + 1) % size
        }
        // Cleared because the Selected Month row depends on the calendar.
        selectedResultIndex = null

        yearField.method_1852(selectedCalendarValueText(currentResult.values))
        setStatus("Calendar: ${RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos].label}")
    }

    /**
     * Builds the fixed list of label/value pairs whose order defines the row indices. It reads
     * values by position up to index 11. Several labels share a slot: slot 0 twice, slot 3 twice
     * and slot 7 twice. Local time is read on each call, so a copied time row holds the time of
     * the copy.
     */
    private fun resultRows(): List<Pair<String, String>> {
        val values = currentResult.values
        val secondAge = values[3].toString()
        // The label for slot 6 is chosen by its sign: zero and above take the first string,
        // negatives the second.
        val hypsiaFlow = if (values[6] >= 0) "Despues de Restauracian" else "Antes de Restauracian"
        val dayMonth = RoleplayDateTrackerCore.dayMonthContext()
        val selectedOption = RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos]
        val selectedMonthCulture = RoleplayDateTrackerCore.monthCultureForCalendar(selectedOption)
        val selectedMonthName = RoleplayDateTrackerCore.monthForCalendar(selectedOption, dayMonth)

        return listOf(
            "Age of Krug" to values[0].toString(),
            "\"Second Age\"" to secondAge,
            "Age of Sands" to secondAge,
            "Age of Mankind" to values[0].toString(),
            "Shire Reckoning" to values[1].toString(),
            "Tiberian" to values[11].toString(),
            "Ehr Sigmunda" to values[2].toString(),
            "Atstana de Regne Petrere (ARP)" to values[5].toString(),
            "Balian Anunm" to values[4].toString(),
            hypsiaFlow to values[6].toString(),
            "Ashen Year" to values[7].toString(),
            "Inn Askr Ar" to values[7].toString(),
            "Dwed'rum Kronol'krom" to values[8].toString(),
            "Age of the Dragon" to values[9].toString(),
            "Kamijikan" to values[10].toString(),
            "Local Day" to dayMonth.localDayName,
            "Selected Month ($selectedMonthCulture)" to selectedMonthName,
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

    private fun chooseColumnsAndWrap(
        rows: List<String>,
        totalWidth: Int,
        minColumns: Int,
        maxColumns: Int,
        maxLinesPerColumn: Int
    ): Pair<Int, List<List<String>>> {
        val cappedMaxColumns = maxOf(1, maxColumns)
        val startColumns = minColumns.coerceIn(1, cappedMaxColumns)
        var fallbackColumns = startColumns
        var fallbackWrapped: List<List<String>> = List(startColumns) { emptyList() }
        // Use the fewest columns that fit everything; otherwise fall back to the last clipped layout
        for (columns in startColumns..cappedMaxColumns) {
            val wrapped = wrapRowsForColumns(rows, totalWidth, columns, maxLinesPerColumn, truncateOverflow = false)
            if (wrapped != null) return columns to wrapped
            val clipped = wrapRowsForColumns(rows, totalWidth, columns, maxLinesPerColumn, truncateOverflow = true)
            if (clipped != null) {
                fallbackColumns = columns
                fallbackWrapped = clipped
            }
        }
        return fallbackColumns to fallbackWrapped
    }

    // Returns null when the rows do not fit and overflow is not to be truncated
    private fun wrapRowsForColumns(
        rows: List<String>,
        totalWidth: Int,
        columns: Int,
        maxLinesPerColumn: Int,
        truncateOverflow: Boolean
    ): List<List<String>>? {
        if (rows.isEmpty()) return List(columns) { emptyList() }

        val contentPadding = 5
        val columnGap = 8
        val contentWidth = (totalWidth - contentPadding * 2 - columnGap * (columns - 1)).coerceAtLeast(columns)
        val columnWidth = (contentWidth / columns).coerceAtLeast(1)
        val wrapWidth = (columnWidth - 12).coerceAtLeast(1)
        val columnsOut = List(columns) { mutableListOf<String>() }
        var currentColumn = 0

        for (row in rows) {
            val wrappedRow = wrapLineToWidth(row, wrapWidth)
            var cursor = 0
            while (cursor < wrappedRow.size) {
                if (currentColumn >= columns) {
                    return if (truncateOverflow) columnsOut.map { it.take(maxLinesPerColumn) } else null
                }
                val target = columnsOut[currentColumn]
                val remainingSlots = maxLinesPerColumn - target.size
                if (remainingSlots <= 0) {
                    currentColumn++
                    continue
                }
                val remainingRowLines = wrappedRow.size - cursor
                // Move a row that would fit in a fresh column rather than splitting it
                if (target.isNotEmpty() && remainingRowLines <= maxLinesPerColumn && remainingRowLines > remainingSlots) {
                    currentColumn++
                    continue
                }
                val takeCount = minOf(remainingSlots, remainingRowLines)
                for (idx in 0 until takeCount) {
                    target.add(wrappedRow[cursor + idx])
                }
                cursor += takeCount
                if (cursor < wrappedRow.size) {
                    currentColumn++
                }
            }
        }
        return columnsOut.map { it.toList() }
    }

    private fun wrapLineToWidth(text: String, maxWidth: Int): List<String> {
        val width = maxWidth.coerceAtLeast(1)
        if (text.isEmpty()) return listOf("")

        val wrapped = mutableListOf<String>()
        var remaining = text.trim()
        while (remaining.isNotEmpty()) {
            val piece = field_22793.method_27523(remaining, width)
            if (piece.isEmpty()) {
                // Not even one character fits; emit it anyway to make progress
                wrapped.add(remaining.substring(0, 1))
                remaining = remaining.substring(1).trimStart()
                continue
            }
            if (piece.length >= remaining.length) {
                wrapped.add(remaining)
                break
            }
            var breakIndex = piece.lastIndexOf(' ')
            if (breakIndex <= 0) {
                breakIndex = piece.length
            }
            val line = remaining.substring(0, breakIndex).trimEnd()
            wrapped.add(if (line.isNotEmpty()) line else piece)
            remaining = remaining.substring(breakIndex).trimStart()
        }
        return if (wrapped.isEmpty()) listOf("") else wrapped
    }

    private fun summaryText(): String =
        resultRows().joinToString(separator = "\n") { (label, value) -> "$label: $value" }

    /**
     * Formats the year from a result for whichever calendar is selected at the time of the call.
     */
    private fun selectedCalendarValueText(values: IntArray): String {
        val option = RoleplayDateTrackerCore.calendarOptions[selectedCalendarPos]
        return RoleplayDateTrackerCore.displayYearForOption(values, option)

    }

    /**
     * The panel takes 86% of the width and 90% of the height, clamped between the smaller of 520 ×
     * 340 and the screen minus 8 px, and the screen minus 8 px, then centered. Example on 854 ×
     * 480: the panel is 734 × 432 at y 24. The stack below then gives buttons at 46, the date row
     * at 66, the year row at 88, the hint at 108, local time at 118, the day/month line at 128,
     * the results box from 140, 300 px tall, and the status line at 444.
     */
    private fun computeLayout(): Layout {
        val maxPanelW = (field_22789 - 8).coerceAtLeast(1)
        val panelW = (field_22789 * 0.86f).toInt().coerceIn(minOf(520, maxPanelW), maxPanelW)
        val maxPanelH = (field_22790 - 8).coerceAtLeast(1)
        val panelH = (field_22790 * 0.90f).toInt().coerceIn(minOf(340, maxPanelH), maxPanelH)
        val panelX = (field_22789 - panelW) / 2
        val panelY = (field_22790 - panelH) / 2

        val innerX = panelX + 8
        val innerW = (panelW - 16).coerceAtLeast(1)
        val labelW = 44
        val gap = 4
        val fieldH = 18

        val topButtonsY = panelY + 22

        val dateY = topButtonsY + 20
        val yearY = dateY + 22

        // The field and the From Date button share what is left after the 44 px label and two
        // gaps, starting from base widths of 170 and 78.
        val dateControlsAvailable = (innerW - labelW - gap * 2).coerceAtLeast(2)
        val dateWidths = scaledWidths(
            baseWidths = listOf(170, 78),
            totalAvailable = dateControlsAvailable,
            preferredMin = 52
        )
        val dateFieldX = innerX + labelW + gap
        val dateButtonX = dateFieldX + dateWidths[0] + gap

        // The year row has three controls and so three gaps: the field, the calendar button and
        // From Year.
        val yearControlsAvailable = (innerW - labelW - gap * 3).coerceAtLeast(3)
        val yearWidths = scaledWidths(
            baseWidths = listOf(82, 188, 78),
            totalAvailable = yearControlsAvailable,
            preferredMin = 52
        )
        val yearFieldX = innerX + labelW + gap
        val calendarX = yearFieldX + yearWidths[0] + gap
        val yearButtonX = calendarX + yearWidths[1] + gap

        val hintY = yearY + 20
        val localTimeY = hintY + 10
        val dayMonthY = localTimeY + 10
        val resultsY = dayMonthY + 12
        val statusY = panelY + panelH - 12

        val resultsH = (statusY - resultsY - 4).coerceAtLeast(1)

        return Layout(
            panel = Rect(panelX, panelY, panelW, panelH),
            topButtonsY = topButtonsY,
            dateLabelX = innerX,
            dateLabelY = dateY + 4,
            dateField = Rect(dateFieldX, dateY, dateWidths[0], fieldH),
            dateCalcButton = Rect(dateButtonX, dateY, dateWidths[1], fieldH),
            yearLabelX = innerX,
            yearLabelY = yearY + 4,
            yearField = Rect(yearFieldX, yearY, yearWidths[0], fieldH),
            calendarButton = Rect(calendarX, yearY, yearWidths[1], fieldH),
            yearCalcButton = Rect(yearButtonX, yearY, yearWidths[2], fieldH),
            hintY = hintY,
            localTimeY = localTimeY,
            dayMonthY = dayMonthY,
            results = Rect(innerX, resultsY, innerW, resultsH),
            statusY = statusY
        )
    }
    /**
     * Places each widget's text area inside its painted box. It returns without doing anything
     * until init has created both fields.
     */
    private fun syncFieldLayout(ui: Layout) {
        if (!::dateField.isInitialized || !::yearField.isInitialized) return
        dateField.method_46421(fieldTextX(ui.dateField))
        dateField.method_46419(fieldTextY(ui.dateField))
        dateField.method_25358(fieldTextWidth(ui.dateField))
        yearField.method_46421(fieldTextX(ui.yearField))
        yearField.method_46419(fieldTextY(ui.yearField))
        yearField.method_25358(fieldTextWidth(ui.yearField))
    }

    private fun fieldTextX(rect: Rect): Int {
        val pad = 4
        return rect.x + pad
    }

    private fun fieldTextY(rect: Rect): Int {
        // Centers one line of text vertically, then adds 1 px. Example: an 18 px box with a 9 px
        // font gives (18 - 9) / 2 = 4, so the text sits at y + 5. A font taller than the box gives
        // an offset of 0 instead of a negative one.
        val textOffset = ((rect.h - field_22793.field_2000).coerceAtLeast(0)) / 2
        return rect.y + textOffset + 1
    }

    /**
     * Leaves 4 px of padding on each side, floored at 1 px.
     */
    private fun fieldTextWidth(rect: Rect): Int {
        val pad = 4
        return (rect.w - pad * 2).coerceAtLeast(1)
    }

    /**
     * Trims the label to the box width minus 8 and centers it horizontally. Example: 30 px of text
     * in a 60 px button starts at x + 15.
     */
    private fun drawButton(dc: class_332, rect: Rect, label: String, hover: Boolean) {
        val bg = if (hover) {
            withAlpha(0x60B8B87A.toInt(), 0xC0)
        } else {
            withAlpha(0xFF3D3D1E.toInt(), 0xA8)
        }
        val fg = if (hover) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt()
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, bg)
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF6B6B35.toInt())
        val text = field_22793.method_27523(label, (rect.w - 8).coerceAtLeast(1))
        val textX = rect.x + (rect.w - field_22793.method_1727(text)) / 2
        dc.method_27535(field_22793, class_2561.method_43470(text), textX, rect.y + 4, fg)
    }

    /**
     * Returns the base widths unchanged when they fit. Otherwise it scales each one
     * proportionally, floors each at minWidth, trims the widest entry 1 px at a time while the
     * total is too large, then spreads any shortfall left to right. Example: 82/188/78 into 300 px
     * scales to 70/162/67, which totals 299, and the missing pixel goes to the first entry, giving
     * 71/162/67.
     */
    private fun scaledWidths(
        baseWidths: List<Int>,
        totalAvailable: Int,
        preferredMin: Int
    ): List<Int> {
        if (baseWidths.isEmpty()) return emptyList()

        val count = baseWidths.size
        val safeAvailable = totalAvailable.coerceAtLeast(count)
        // The floor is the preferred minimum or an equal share of the available width, whichever
        // is smaller. With 4 entries in 140 px, that is min(34, 35) = 34.
        val minWidth = minOf(preferredMin, safeAvailable / count).coerceAtLeast(1)
        val baseTotal = baseWidths.sum()
        // In this case the spare width stays unused, and the controls keep their natural sizes.
        if (baseTotal <= safeAvailable) return baseWidths

        val scaled = baseWidths
            .map { (it.toFloat() * safeAvailable.toFloat() / baseTotal.toFloat()).toInt().coerceAtLeast(minWidth) }
            .toMutableList()

        // Trim the widest entry one pixel at a time until the total fits
        var overflow = scaled.sum() - safeAvailable
        while (overflow > 0) {
            val idx = scaled.indices.maxByOrNull { scaled[it] } ?: break
            // Stops once the widest entry is down to minWidth, since trimming further would break
            // the floor.
            if (scaled[idx] <= minWidth) break
            scaled[idx]--
            overflow--
        }

        // Hand out leftover pixels round-robin
        var underflow = safeAvailable - scaled.sum()
        var idx = 0
        while (underflow > 0 && scaled.isNotEmpty()) {
            scaled[idx % scaled.size]++
            idx++
            underflow--
        }

        return scaled
    }

    /**
     * Each call replaces any message still showing and restarts its timer; the default is 2.2
     * seconds.
     */
    private fun setStatus(text: String, durationMs: Long = 2200L) {
        statusMessage = text
        statusUntilMs = System.currentTimeMillis() + durationMs
    }

    /**
     * Keeps the low 24 colour bits and puts alpha in the top byte, masked to 8 bits. Any alpha
     * already in color is discarded, so withAlpha(0x60B8B87A, 0xA8) ends with 0xA8 as its top
     * byte.
     */
    private fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or ((alpha and 0xFF) shl 24)
}

/*
 * Draws a pinned overlay window that lists a live snapshot of roleplay calendar values. The player
 * can select one row and copy it, or open the full tracker screen. createDescriptor hands render
 * and onMouseClick to the overlay system as callbacks, and both rebuild the same row list and
 * layout from the window's content area, so clicks line up with what was drawn. A clicked row
 * index is kept for the copy button. A status note stays visible until its deadline passes.
 */
package com.brinotix.lotcscholar.ui.modules.rpdate

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.rpdate.RoleplayDateTrackerCore
import com.brinotix.lotcscholar.modules.rpdate.RoleplayDateTrackerScreen
import com.brinotix.lotcscholar.ui.overlay.WindowDescriptor
import com.brinotix.lotcscholar.ui.overlay.WindowId
import com.brinotix.lotcscholar.ui.overlay.WindowState

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_437

@Environment(EnvType.CLIENT)
class RoleplayDateOverlayWindow(
    private val ctx: ClientContext
) {
    companion object {
        val WINDOW_ID = WindowId("roleplay-date-tracker")
    }

    fun createDescriptor(): WindowDescriptor {
        return WindowDescriptor(
            id = WINDOW_ID,
            title = "RP Date Tracker",
            defaultWidth = 300,
            defaultHeight = 220,
            defaultPinned = true,
            iconChar = "D",
            onRender = ::render,
            onMouseClick = ::onMouseClick
        )
    }

    private var statusMessage: String = ""
    private var statusUntilMs: Long = 0L
    /**
     * Holds the position of the selected row among the shown rows, not its label; null means
     * nothing is selected.
     */
    private var selectedSnapshotIndex: Int? = null

    private fun render(
        dc: class_332,
        tr: class_327,
        ws: WindowState,
        mx: Int,
        my: Int,
        delta: Float
    ) {
        val cx = ws.contentX
        val cy = ws.contentY
        val cw = ws.contentW
        val ch = ws.contentH

        // Rows are rebuilt on every frame, so values such as the local time follow the clock.
        val result = RoleplayDateTrackerCore.fromCurrent()
        val dayMonth = RoleplayDateTrackerCore.dayMonthContext()
        val rows = snapshotRows(result, dayMonth)
        dc.method_25303(tr, "Current Snapshot (Select to Copy)", cx + 2, cy + 2, 0xFFE8C84A.toInt())

        val rowsY = cy + 14
        // Leaves 52 px for the header, status line and buttons, with a floor of 20. With ch=220,
        // rowsH=168 and visibleRows=16, so all 15 rows show; with ch=100, rowsH=48 and only 4 rows
        // show.
        val rowsH = maxOf(20, ch - 52)
        val lineH = 10
        val visibleRows = maxOf(1, rowsH / lineH)
        val shownRows = minOf(rows.size, visibleRows)
        // Clears a selection that now falls past the shown rows, such as after the window shrinks.
        if (selectedSnapshotIndex != null && (selectedSnapshotIndex!! < 0 || selectedSnapshotIndex!! >= shownRows)) {
            selectedSnapshotIndex = null
        }
        for (i in 0 until shownRows) {
            val yy = rowsY + i * lineH
            if (selectedSnapshotIndex == i) {
                dc.method_25294(cx + 1, yy - 1, cx + cw - 1, yy + lineH - 1, 0x60B8B87A)
            }
            val line = "${rows[i].first}: ${rows[i].second}"
            // Trims the line to the content width minus an 8 px margin, never below 1.
            val fitted = tr.method_27523(line, (cw - 8).coerceAtLeast(1))
            dc.method_25303(tr, fitted, cx + 2, yy, 0xFFC8C8A0.toInt())
        }

        for (button in buttons(cx, cy, cw, ch)) {
            val label = when (button.action) {
                Action.OPEN_MENU -> "Open Menu"
                Action.COPY_SUMMARY -> "Copy Row"
            }
            renderButton(dc, tr, button.rect, label, button.rect.contains(mx, my))
        }

        val now = System.currentTimeMillis()
        // An expired message is not erased, only hidden once now passes statusUntilMs.
        if (statusMessage.isNotBlank() && now <= statusUntilMs) {
            val statusFitted = tr.method_27523(statusMessage, (cw - 6).coerceAtLeast(1))
            dc.method_25303(tr, statusFitted, cx + 2, cy + ch - 26, 0xFF9A9B70.toInt())
        }
    }

    private fun onMouseClick(ws: WindowState, mx: Int, my: Int, button: Int): Boolean {
        // Returning false for any other mouse button leaves the click for other handlers.
        if (button != 0) {
            return false
        }

        val cx = ws.contentX
        val cy = ws.contentY
        val cw = ws.contentW
        val ch = ws.contentH

        // Repeats render's layout so the hit area matches the drawn rows; change both places
        // together.
        val rows = snapshotRows(RoleplayDateTrackerCore.fromCurrent(), RoleplayDateTrackerCore.dayMonthContext())
        val rowsY = cy + 14
        val rowsH = maxOf(20, ch - 52)
        val lineH = 10
        val visibleRows = maxOf(1, rowsH / lineH)
        val shownRows = minOf(rows.size, visibleRows)
        // The x test is inclusive on both edges, and y stops after the last shown row. With
        // rowsY=cy+14 and my=cy+37, idx=23/10=2.
        if (mx >= cx + 1 && mx <= cx + cw - 1 && my >= rowsY && my < rowsY + shownRows * lineH) {
            val idx = (my - rowsY) / lineH
            if (idx in 0 until shownRows) {
                selectedSnapshotIndex = idx
                setStatus("Selected: ${rows[idx].first}")
                return true
            }
        }

        // Rows are tested first, so in a very short window where rows and buttons overlap, the row
        // wins.
        for (button in buttons(cx, cy, cw, ch)) {
            if (button.rect.contains(mx, my)) {
                when (button.action) {
                    Action.OPEN_MENU -> openMenu()
                    Action.COPY_SUMMARY -> copySelectedRow()
                }
                return true
            }
        }
        return false
    }

    private fun openMenu() {
        val client = class_310.method_1551()
        // Passes the currently open screen, which may be null, to the tracker screen along with
        // ctx.
        val previous: class_437? = client.field_1755
        client.method_1507(RoleplayDateTrackerScreen(previous, ctx))
    }

    private fun copySelectedRow() {
        val result = RoleplayDateTrackerCore.fromCurrent()
        val dayMonth = RoleplayDateTrackerCore.dayMonthContext()
        val rows = snapshotRows(result, dayMonth)
        val idx = selectedSnapshotIndex
        // The index is checked against a freshly built row list, because the selection stores only
        // a position.
        if (idx == null || idx !in rows.indices) {
            setStatus("Select a snapshot entry first.")
            return
        }

        val selected = rows[idx]
        // The copied text uses the same "label: value" form as the drawn line, but without the
        // width trimming.
        ctx.clipboard.copy("${selected.first}: ${selected.second}")
        setStatus("Copied: ${selected.first}")
    }

    private fun snapshotRows(
        result: RoleplayDateTrackerCore.ConversionResult,
        dayMonth: RoleplayDateTrackerCore.DayMonthContext
    ): List<Pair<String, String>> {
        return listOf(
            "Age of Krug" to result.values[0].toString(),
            "Age of Mankind" to result.values[0].toString(),
            "\"Second Age\"" to result.values[3].toString(),
            "Age of Sands" to result.values[3].toString(),
            "Ash Year" to result.values[7].toString(),
            "Dwed'rum Kronol'krom" to result.values[8].toString(),
            "Shire Reckoning" to result.values[1].toString(),
            "Tiberian" to result.values[11].toString(),
            "Local Day" to dayMonth.localDayName,
            "Human Month" to dayMonth.humanMonth,
            "Norlandic Month" to dayMonth.norlandicMonth,
            "Dwarven Month" to "${dayMonth.dwarvenCommonMonth} (${dayMonth.dwarvenDwarvishMonth})",
            "Orc Month" to "${dayMonth.orcMonth} (${dayMonth.orcSpirit})",
            "Current Local Time" to RoleplayDateTrackerCore.currentLocalDateTime(),
            "OOC Date" to result.oocWeekOf
        )
    }

    private enum class Action {
        OPEN_MENU,
        COPY_SUMMARY
    }

    private data class ButtonRect(val rect: Rect, val action: Action)
    private data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        fun contains(mx: Int, my: Int): Boolean =
            mx in x until (x + w) && my in y until (y + h)
    }

    /**
     * Right-aligns both buttons along the bottom edge. With w=300, available is 292, and the base
     * widths 92+56 fit unchanged. That gives copyX=x+242, openX=x+146 and yy=y+h-20.
     */
    private fun buttons(x: Int, y: Int, w: Int, h: Int): List<ButtonRect> {
        val btnH = 16
        val gap = 4
        val widths = scaledWidths(listOf(92, 56), (w - 4 - gap).coerceAtLeast(2), 38)
        val openW = widths[0]
        val copyW = widths[1]
        val rightX = x + w - 2
        val copyX = rightX - copyW
        val openX = copyX - gap - openW
        val yy = y + h - btnH - 4

        return listOf(
            ButtonRect(Rect(openX, yy, openW, btnH), Action.OPEN_MENU),
            ButtonRect(Rect(copyX, yy, copyW, btnH), Action.COPY_SUMMARY)
        )
    }

    private fun renderButton(
        dc: class_332,
        tr: class_327,
        rect: Rect,
        label: String,
        hovered: Boolean
    ) {
        // Hovering changes both the fill and the text colour.
        val bg = if (hovered) 0xFF3D3D1E else 0xFF2E2E18
        val text = if (hovered) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt()
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, bg.toInt())
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF6B6B35.toInt())
        val trimmed = tr.method_27523(label, (rect.w - 8).coerceAtLeast(1))
        // Centres the trimmed label horizontally; the fixed 4 px offset places the text inside the
        // 16 px height.
        val tx = rect.x + (rect.w - tr.method_1727(trimmed)) / 2
        dc.method_25303(tr, trimmed, tx, rect.y + 4, text)
    }

    /**
     * Each call replaces the previous message and restarts its timer.
     */
    private fun setStatus(message: String, durationMs: Long = 2000L) {
        statusMessage = message
        statusUntilMs = System.currentTimeMillis() + durationMs
    }

    // Scales widths proportionally to fit, then trims or pads one pixel at a time to hit the exact total.
    private fun scaledWidths(baseWidths: List<Int>, totalAvailable: Int, preferredMin: Int): List<Int> {
        if (baseWidths.isEmpty()) {
            return emptyList()
        }

        val count = baseWidths.size
        val available = totalAvailable.coerceAtLeast(count)
        // Caps preferredMin at an even share of the space, and never lets it fall below 1.
        val minWidth = preferredMin.coerceAtMost(available / count).coerceAtLeast(1)

        // When the widths already fit they are returned unchanged and unpadded, so their sum can
        // be less than available.
        if (baseWidths.sum() <= available) {
            return baseWidths
        }

        // With widths 92 and 56 and 90 px available, minWidth is 38. The ideal widths truncate to
        // 55 and 34, and 34 is raised to 38. That leaves 93, an overflow of 3.
        val scaled = baseWidths.map { width ->
            val ideal = width.toFloat() * available / baseWidths.sum().toFloat()
            ideal.toInt().coerceAtLeast(minWidth)
        }.toMutableList()

        var overflow = scaled.sum() - available
        while (overflow > 0) {
            // The widest entry shrinks one pixel at a time, so 55 drops to 52 in the example
            // above. The loop stops at minWidth, so the sum can still exceed available.
            val maxIndex = scaled.indices.maxByOrNull { scaled[it] } ?: break
            if (scaled[maxIndex] <= minWidth) {
                break
            }
            scaled[maxIndex] -= 1
            overflow -= 1
        }

        var underflow = available - scaled.sum()
        var idx = 0
        // Pixels lost to truncation are handed out round-robin, starting from the first width.
        while (underflow > 0 && scaled.isNotEmpty()) {
            scaled[idx % scaled.size] += 1
            idx += 1
            underflow -= 1
        }

        return scaled
    }
}

/*
 * Tests the roleplay date tracker by pressing keys and clicking at fixed positions through
 * `TestHost`, then reading the rendered frame. Each frame line ends in the drawn text after ": ".
 * `eraRows` cuts the calendar rows out of such a frame. `aomAndWeekOf` recomputes the expected Age
 * of Mankind year and OOC week for a real date, so the Current Date and dock tests do not depend
 * on the day they run. Every test reopens the tracker itself instead of relying on what an earlier
 * test left on screen.
 */
package com.brinotix.lotcscholar.rpdate

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.modules.rpdate.RoleplayDateTrackerCore
import com.brinotix.lotcscholar.modules.rpdate.RoleplayDateTrackerScreen
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The roleplay date tracker (F9) and its overlay window, driven through the stand-in host. */
class RoleplayDateTrackerTest {
    private companion object {
        init {
            // A companion init block runs when the test class is initialised, before any test, so
            // all tests share one host started with no directory argument.
            TestHost.start()
        }

        const val ENTER = 257
        const val F9 = 298
        const val RIGHT_ALT = 346
    }

    private fun openTracker(): List<String> {
        TestHost.client.method_1507(null)
        TestHost.key(F9)
        TestHost.tick()
        assertTrue(TestHost.client.field_1755 is RoleplayDateTrackerScreen, "F9 did not open the tracker")
        return TestHost.render()
    }

    /** Replaces the date field's text with [text] and presses Enter; returns the next frame. */
    private fun enterDate(text: String): List<String> {
        // These are fixed coordinates of the date field in the tracker layout. Every test that
        // enters a date clicks there.
        TestHost.click(100, 95)
        TestHost.key(65, 2) // Ctrl+A
        TestHost.key(259) // Backspace
        TestHost.type(text)
        TestHost.key(ENTER)
        return TestHost.render()
    }

    /** The year rows (from "First Age" to "Kamijikan") and the OOC date, as drawn. */
    private fun eraRows(lines: List<String>): List<String> {
        // The position prefix is dropped and only bracketed rows are kept. The slice assumes
        // "First Age" is drawn before "Kamijikan". If either is missing, `indexOfFirst` gives -1
        // and `subList` fails.
        val rows = lines.map { it.substringAfter(": ") }.filter { it.startsWith("[") }
        val first = rows.indexOfFirst { it.contains("First Age:") }
        val last = rows.indexOfFirst { it.contains("Kamijikan:") }
        return rows.subList(first, last + 1) + rows.filter { it.contains("OOC Date:") }
    }

    /** The rule in the core's comments: one AoM year a week, the week holding Jan 30, 2019 being AoM 1701. */
    private fun aomAndWeekOf(date: LocalDate): Pair<Int, String> {
        // `floorDiv` keeps a date before the anchor in the week that holds it. For 2019-01-29 the
        // difference is -1 day, which gives week -1 and AoM 1700, where truncating division would
        // give week 0.
        val weeks = Math.floorDiv(ChronoUnit.DAYS.between(LocalDate.of(2019, 1, 30), date), 7L)
        val weekOf = LocalDate.of(2019, 1, 30).plusWeeks(weeks)
        // Example: 2019-02-13 is 14 days on, which is two weeks, giving AoM 1703 and "Week of Feb
        // 13, 2019". `Locale.US` keeps the month abbreviation in English whatever the machine's
        // locale is.
        return (1701 + weeks.toInt()) to "Week of " + weekOf.format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US))
    }

    @Test
    fun `F9 opens the tracker, a date gives its era rows and Copy Selected copies a row`() {
        openTracker()
        val rows = eraRows(enterDate("2019-01-30"))
        // Each expected row is matched by suffix, because every kept row begins with a bracketed
        // part before the label.
        for (row in listOf("Age of Mankind: 1701", "\"Second Age\": -95", "Kamijikan: 1174", "OOC Date: Week of Jan 30, 2019")) {
            assertTrue(rows.any { it.endsWith(row) }, "no '$row' in\n" + rows.joinToString("\n"))
        }
        // A row is selected by clicking its label. Copy Selected must then leave exactly that
        // row's text where `field_1774.method_1460` reads it back.
        TestHost.clickText("Age of Mankind:")
        TestHost.clickText("Copy Selected")
        assertEquals("Age of Mankind: 1701", TestHost.client.field_1774.method_1460())
    }

    @Test
    fun `the year shown for a date in each calendar converts back to the same date`() {
        openTracker()
        val expected = eraRows(enterDate("2019-01-30"))
        // There is one iteration per calendar option, and each right click steps the selector back
        // one calendar. Each iteration therefore converts from the calendar it has just reached.
        val converted = (RoleplayDateTrackerCore.calendarOptions.indices).map {
            TestHost.click(260, 118, 1) // right click on the calendar selector: the previous calendar
            TestHost.click(100, 119) // the year field, holding the year shown for that calendar
            // Enter on the year field converts the shown year back to a date. The rows drawn
            // afterwards must equal the ones drawn for 2019-01-30.
            TestHost.key(ENTER)
            val frame = TestHost.render()
            val status = TestHost.find(frame, "Converted from")?.substringAfter(": ")
            assertEquals(expected, eraRows(frame), "after $status")
            status
        }
        // All status texts must be distinct, which shows that no calendar was converted from
        // twice.
        assertEquals(RoleplayDateTrackerCore.calendarOptions.size, converted.toSet().size, converted.joinToString("\n"))
    }

    @Test
    fun `a click on the calendar selector opens its dropdown and a second one closes it`() {
        openTracker()
        // The dropdown counts as open when any drawn line starts with "* ". The lambda renders a
        // fresh frame on each call.
        val marked = { TestHost.render().firstOrNull { it.substringAfter(": ").startsWith("* ") } }
        TestHost.click(260, 118)
        assertNotNull(marked(), "the dropdown did not open")
        TestHost.click(260, 118)
        assertNull(marked())
    }

    @Test
    fun `Current Date shows today's rows`() {
        openTracker()
        enterDate("2019-01-30")
        TestHost.clickText("Current Date")
        val frame = TestHost.render()
        // The expected values come from the same weekly rule applied to today's date, so the check
        // holds on whatever day the test runs.
        val (aom, weekOf) = aomAndWeekOf(LocalDate.now())
        val rows = eraRows(frame)
        assertTrue(rows.any { it.endsWith("Age of Mankind: $aom") } && rows.any { it.endsWith("OOC Date: $weekOf") }, rows.joinToString("\n"))
        assertNotNull(TestHost.find(frame, LocalDate.now().toString()), "the date field does not show today")
    }

    @Test
    fun `in interaction mode the dock opens the date window with today's rows, Copy Row and Open Menu`() {
        TestHost.client.method_1507(null)
        TestHost.key(RIGHT_ALT)
        TestHost.tick()
        // The dock icon is the line whose text is just "D". Its "x,y" prefix gives the position
        // for the click.
        val dock = TestHost.render().first { it.endsWith(": D") }
        val (x, y) = dock.substringBefore(":").split(",").map { it.toInt() }
        TestHost.click(x + 3, y + 3)
        val window = TestHost.render()
        val (aom, _) = aomAndWeekOf(LocalDate.now())
        assertNotNull(TestHost.find(window, "Age of Mankind: $aom"), window.joinToString("\n"))

        TestHost.clickText("Age of Mankind:")
        TestHost.clickText("Copy Row")
        assertEquals("Age of Mankind: $aom", TestHost.client.field_1774.method_1460())
        TestHost.clickText("Open Menu")
        assertTrue(TestHost.client.field_1755 is RoleplayDateTrackerScreen)
    }
}

/*
 * Drives the Character Creator, opened after joining through F4 and Personas, and checks the exact
 * commands recorded in sent. Fields are reached by clicking their drawn placeholder or label. The
 * below argument of clickExact picks the Apply or Clear that belongs to one section. Name, age and
 * birth year, card colours and custom tags are covered, along with the checks that block bad
 * input.
 */
package com.brinotix.lotcscholar.persona

import com.brinotix.lotcscholar.TestHost
import com.brinotix.lotcscholar.modules.nativecomposer.PersonaScreen
import com.brinotix.lotcscholar.modules.rpdate.RoleplayDateTrackerCore
import standin.Host
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Character Creator's tabs: each command they send, the age and birth-year maths, the checks before sending. */
class PersonaCommandsTest {
    /**
     * This is set only by openCreator from the joined connection, so each test calls openCreator
     * before it touches sent.
     */
    private lateinit var sent: MutableList<String>

    /** Starts the mod, joins, opens the composer with F4 and its "Personas" button, and draws a frame (fields take their places). */
    private fun openCreator(): List<String> {
        TestHost.start()
        sent = Host.join("localhost").field_3944.standinSent
        TestHost.key(293) // F4
        TestHost.tick()
        TestHost.clickText("Personas")
        assertTrue(TestHost.client.field_1755 is PersonaScreen)
        return TestHost.render()
    }

    /** Clicks the first drawn text that is exactly [text], lying at or below the drawn [below] if given. */
    private fun clickExact(text: String, below: String? = null) {
        val drawn = TestHost.render()
        fun y(line: String) = line.substringBefore(":").substringAfter(",").toInt()
        // The y of the exact text in below is the lowest y allowed; without below, every line
        // counts from y 0.
        val minY = below?.let { b -> y(drawn.first { it.substringAfter(": ") == b }) } ?: 0
        // Only the whole text after "x,y: " is compared, so "Apply" cannot hit a longer label that
        // contains it.
        val line = drawn.firstOrNull { it.substringAfter(": ") == text && y(it) >= minY }
            ?: error("'$text' is not drawn:\n" + drawn.joinToString("\n"))
        val (x, yy) = line.substringBefore(":").split(",").map { it.toInt() }
        TestHost.click(x + 3, yy + 3)
    }

    /**
     * Sends arrive tagged "[command] "; removing the tag leaves the slash command as typed.
     */
    private fun commands() = sent.map { it.removePrefix("[command] ") }

    @Test
    fun `Personas opens the Character Creator with its three tabs, and Apply sends the persona name`() {
        val drawn = openCreator()
        listOf("Character Creator", "Profile", "Custom Tags", "-- Persona --").forEach {
            assertNotNull(TestHost.find(drawn, it), "'$it' not drawn:\n" + drawn.joinToString("\n"))
        }
        clickExact("Name")
        TestHost.type("Aldric Vane")
        clickExact("Apply", below = "Persona name")
        TestHost.tick()
        assertEquals(listOf("/persona name Aldric Vane"), commands())
    }

    @Test
    fun `a birth year is sent with the age recomputed from the current roleplay year, unsaved only between typing and Apply`() {
        assertNull(TestHost.find(openCreator(), "unsaved"))
        clickExact("1487") // the birth year field's placeholder
        TestHost.type("1690")
        assertNotNull(TestHost.find(TestHost.render(), "unsaved"))
        clickExact("Apply", below = "Birth year")
        TestHost.tick()
        assertNull(TestHost.find(TestHost.render(), "unsaved"))
        val currentYear = RoleplayDateTrackerCore.fromCurrent().values[0] // Age of Mankind = First Age
        // The age is the current year of the first era minus the birth year. For example, a
        // current year of 1700 and 1690 typed give "/persona age 10", sent after the birth year.
        assertEquals(listOf("/persona birthyear 1690", "/persona age ${currentYear - 1690}"), commands())
        assertNotNull(TestHost.find(TestHost.render(), "Age auto-set to ${currentYear - 1690}."))
    }

    @Test
    fun `age and birth year convert through the era's calendar, a future birth year gives age 0`() {
        openCreator()
        // SA switches the era, so age 0 turns into a birth year equal to that era's current year,
        // values[3].
        clickExact("SA")
        clickExact("27") // the age field's placeholder
        TestHost.type("0")
        clickExact("Apply", below = "Character age")
        TestHost.tick()
        val today = RoleplayDateTrackerCore.fromCurrent()
        val secondAge = today.values[3] // 2nd Age of the Elves
        // The field that was typed is sent first and the derived value follows it; the birth-year
        // case below keeps the same order.
        assertEquals(listOf("/persona age 0", "/persona birthyear $secondAge"), commands())
        // Born this year: the real week of birth is this week.
        assertNotNull(TestHost.find(TestHost.render(), "Birth year $secondAge (\"Second Age\", ${today.oocWeekOf})"))

        sent.clear()
        // After Apply the field holds the derived year in place of its placeholder, so it is found
        // by that number.
        clickExact("$secondAge") // the birth year field, now filled
        TestHost.key(65, 2) // Ctrl+A
        TestHost.type("${secondAge + 5}")
        clickExact("Apply", below = "Birth year")
        TestHost.tick()
        // Five years after the current year would give a negative age, which is sent as 0.
        assertEquals(listOf("/persona birthyear ${secondAge + 5}", "/persona age 0"), commands())
    }

    @Test
    fun `a card colour swatch sends cex cardcolor with its id, Clear sends cex clearcolor`() {
        openCreator()
        clickExact("Profile")
        clickExact("Blue")
        clickExact("Clear", below = "Card color")
        TestHost.tick()
        assertEquals(listOf("/cex cardcolor blue", "/cex clearcolor"), commands())
    }

    @Test
    fun `a custom tag is saved with both entries quoted and escaped, Delete removes the slot`() {
        openCreator()
        clickExact("Custom Tags")
        clickExact("Entry 1")
        TestHost.type("Oath \"Sworn\"")
        clickExact("Entry 2")
        TestHost.type("Iron\\Crown")
        clickExact("Save")
        // Delete clears slot 1, the slot just saved.
        clickExact("Delete")
        TestHost.tick()
        // Each entry is wrapped in quotes, with " escaped as \" and \ as \\; the Kotlin string
        // escapes these once more.
        assertEquals(listOf("/cex customtag set 1 \"Oath \\\"Sworn\\\"\" \"Iron\\\\Crown\"", "/cex customtag delete 1"), commands())
    }

    @Test
    fun `nothing is sent for a blank name, a year that is no number or a custom tag missing an entry`() {
        openCreator()
        clickExact("Apply", below = "Persona name")
        assertNotNull(TestHost.find(TestHost.render(), "Persona name is required."))
        clickExact("1487")
        TestHost.type("1-2") // the field lets '-' through
        clickExact("Apply", below = "Birth year")
        assertNotNull(TestHost.find(TestHost.render(), "Year must be a number."))
        clickExact("Custom Tags")
        clickExact("Entry 1")
        TestHost.type("Oath")
        clickExact("Save")
        assertNotNull(TestHost.find(TestHost.render(), "Both entries required."))
        TestHost.tick()
        // Each blocked action only shows its message, so even after the tick no command has
        // reached sent.
        assertEquals(emptyList(), sent)
    }
}

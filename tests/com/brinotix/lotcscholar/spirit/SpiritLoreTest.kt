/*
 * Pins the rules that the realm map and Ilzpaak views rely on in the lore repository. These are
 * the local calendar conversion and the divination of a birth chart. They also cover how a remote
 * payload is merged over the local constellation index, and the fallback to local data when no
 * feed, or an empty one, is given. The calendar and divination tests build fixed UTC instants
 * through `at`. The divination and fallback tests also read the real current date, so their
 * expected values move with the day they run.
 */
package com.brinotix.lotcscholar.spirit

import com.brinotix.lotcscholar.modules.spiritrealm.IlzpaakSandPath
import com.brinotix.lotcscholar.modules.spiritrealm.SpiritRealmLoreRepository
import com.brinotix.lotcscholar.services.SpiritRealmClock
import com.brinotix.lotcscholar.services.SpiritRealmConstellation
import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.services.SpiritRealmSign
import com.brinotix.lotcscholar.services.SpiritRealmStar
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The local lore index and Ilzpaak data (the shipped JSON) and the rules the views rest on. */
class SpiritLoreTest {
    private val repo = SpiritRealmLoreRepository

    /**
     * Builds a UTC instant with zero seconds, so the hour alone picks the day of the month.
     */
    private fun at(y: Int, m: Int, d: Int, h: Int, min: Int = 0) = ZonedDateTime.of(y, m, d, h, min, 0, 0, ZoneId.of("UTC"))

    /** SA year, FA year, orcish month and day of an instant on the local clock. */
    private fun local(now: ZonedDateTime) = repo.currentTimeConversion(now).let { listOf(it.saYear, it.faYear, it.monthOrcish, it.dayOfMonth) }

    @Test
    fun `the local clock counts a week as an SA year from the week of 2026-03-09, a weekday as a month from Wednesday and an hour as a day`() {
        // SA 275 is the week of Monday 2026-03-09, and FA is always SA + 1796. Monday is month 5
        // counting from Wednesday, and hour 0 is day 1.
        assertEquals(listOf(275, 2071, "Agongraz", 1), local(at(2026, 3, 9, 0, 30)))   // the anchor Monday
        assertEquals(listOf(275, 2071, "Daumanlob", 14), local(at(2026, 3, 11, 13, 5)))  // Wednesday is month 0
        // 2026-03-22 falls in the week starting 03-16, so the year is 276. Sunday is month 4, and
        // hour 23 is day 24.
        assertEquals(listOf(276, 2072, "Aanzrii", 24), local(at(2026, 3, 22, 23, 59)))   // the next week's Sunday
        assertEquals(listOf(274, 2070, "Aanzrii", 13), local(at(2026, 3, 8, 12)))        // the Sunday before the anchor
        // 52 weeks after the anchor gives 275 + 52 = 327. A Wednesday lands back on month 0.
        assertEquals(listOf(327, 2123, "Daumanlob", 1), local(at(2027, 3, 10, 0)))       // 52 weeks on
    }

    @Test
    fun `divination reads the sign of the birth month and the chosen sand and dates the birth in SA and FA`() {
        val currentSa = repo.currentTimeConversion().saYear
        // Month 3 is The Grand Harvest (Durnorksru) and day 2 prints as "2nd". SA 300 dates to FA
        // 2096.
        val grom = repo.divine("Grom", "SA", 300, 3, 2, IlzpaakSandPath.RED)
        assertEquals("Grom", grom.name)
        assertEquals("Durnorksru", grom.sign.orcish)
        assertEquals("Born on the 2nd of The Grand Harvest, SA 300 (FA 2096)", grom.dateLabel)
        // The age counts back from the SA year of the real current date, so the text is built from
        // it rather than fixed.
        assertEquals("Chart cast ${currentSa - 300} year(s) ago - current SA $currentSa", grom.ageNote)
        assertEquals(grom.sign.redReading, grom.reading)
        assertEquals(grom.sign.redTraits, grom.traits)

        // An FA year after 1795 has its SA year; one before has none and is a First Age chart.
        assertEquals("Born on The Deep Cold, FA 2080 (SA 284)", repo.divine("Grom", "FA", 2080, 6, null, IlzpaakSandPath.BOTH).dateLabel)
        // A blank name becomes "Unknown Kub", and day 40 is shown as the 24th, one day per hour.
        // FA 1700 is before 1796, so there is no SA year.
        val old = repo.divine("  ", "FA", 1700, 0, 40, IlzpaakSandPath.YELLOW)
        assertEquals("Unknown Kub", old.name)
        assertEquals("Born on the 24th of Snow's Maiden, FA 1700", old.dateLabel)
        assertNull(old.saYear)
        // The current FA is the current SA + 1796, and the age is that minus 1700.
        assertEquals("First Age chart - FA 1700 - ${currentSa + 1796 - 1700} year(s) from current FA ${currentSa + 1796}", old.ageNote)
    }

    @Test
    fun `a remote payload keeps its clock, sign and zodiac and merges its constellations into the local index by id`() {
        val clock = SpiritRealmClock("Second Age", 280, 2076, 99, 2, 0, "Sun's Smile (Aanzrii) - Day 3, SA 280", "UTC", "2026-04-12 02:00")
        val remote = SpiritRealmPayload(
            fetchedAtEpochMs = 0L,
            clock = clock,
            currentSign = SpiritRealmSign("Sun's Smile", "Paxahru"),
            zodiac = listOf(SpiritRealmSign("Sun's Smile", "Paxahru")),
            constellations = listOf(
                SpiritRealmConstellation("Immortal Realm Urin", "Urin's Gale", "Lesser", "#112233", listOf(
                    SpiritRealmStar("URIN", "weather", "greater", "Told by the server."),
                    SpiritRealmStar("Gust", "Wind", "dishonoured", ""),
                )),
                SpiritRealmConstellation("", "The Watchers", "", "", listOf(SpiritRealmStar("Watcher", "Sight", "", ""))),
            ),
        )
        val merged = repo.enrichPayload(remote)
        assertEquals(clock, merged.clock)
        assertEquals(remote.currentSign, merged.currentSign)
        assertEquals(remote.zodiac, merged.zodiac)

        val local = repo.constellations()
        // Local ids keep their order and new ids are appended. A blank id is derived from the
        // name, so "The Watchers" becomes the_watchers.
        assertEquals(local.map { it.id } + "the_watchers", merged.constellations.map { it.id })
        // The remote entry with a local id replaces its name, tier and colour, its star of the same name and domain
        // (case aside) and adds its new star.
        assertEquals(
            SpiritRealmConstellation("immortal_realm_urin", "Urin's Gale", "lesser", "#112233", listOf(
                SpiritRealmStar("URIN", "weather", "greater", "Told by the server."),
                SpiritRealmStar("Gust", "Wind", "dishonored", ""),
            )),
            merged.constellations.first { it.id == "immortal_realm_urin" },
        )
        // The blank tier and colour of a new entry fall back to "greater" and "#ffffff", and so
        // does a blank star tier.
        assertEquals(SpiritRealmConstellation("the_watchers", "The Watchers", "greater", "#ffffff", listOf(SpiritRealmStar("Watcher", "Sight", "greater", ""))), merged.constellations.last())
        // Local constellations that no remote entry matches pass through unchanged.
        assertEquals(local.filter { it.id != "immortal_realm_urin" }, merged.constellations.filter { it.id != "immortal_realm_urin" && it.id != "the_watchers" })
    }

    @Test
    fun `without a feed, or with one that knows no clock or sign, the current sign is the one under today's month`() {
        // Lists the sign under each weekday's month, with Wednesday as month 0, matching the
        // calendar test above.
        val underToday = when (LocalDate.now().dayOfWeek) {
            DayOfWeek.WEDNESDAY -> SpiritRealmSign("Snow's Maiden", "Urin")
            DayOfWeek.THURSDAY -> SpiritRealmSign("Malin's Welcome", "Akezo")
            DayOfWeek.FRIDAY -> SpiritRealmSign("The First Seed", "Ublulhar")
            DayOfWeek.SATURDAY -> SpiritRealmSign("The Grand Harvest", "Arwa")
            DayOfWeek.SUNDAY -> SpiritRealmSign("Sun's Smile", "Paxahru")
            DayOfWeek.MONDAY -> SpiritRealmSign("The Amber Cold", "Ghorza")
            DayOfWeek.TUESDAY -> SpiritRealmSign("The Deep Cold", "Ixli")
        }
        // With no payload, the clock, sign and seven-sign zodiac all come from the local calendar.
        val alone = repo.enrichPayload(null)
        assertEquals(underToday, alone.currentSign)
        assertEquals(7, alone.zodiac.size)
        assertTrue(alone.clock.display.startsWith("${underToday.name} ("), alone.clock.display)
        assertEquals(repo.constellations(), alone.constellations)

        // A payload with a blank clock and an "Unknown" sign counts as knowing nothing. It yields
        // the same display and zodiac as no payload at all.
        val unknown = SpiritRealmClock("", 0, 0, 0, 0, 0, "Unknown", "", "")
        val blind = repo.enrichPayload(SpiritRealmPayload(0L, unknown, SpiritRealmSign("Unknown", ""), emptyList(), emptyList()))
        assertEquals(underToday, blind.currentSign)
        assertEquals(alone.clock.display, blind.clock.display)
        assertEquals(alone.zodiac, blind.zodiac)
    }
}

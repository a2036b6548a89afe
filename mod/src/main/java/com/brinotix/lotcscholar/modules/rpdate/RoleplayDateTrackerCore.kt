/*
 * Converts real dates, or a year typed in any supported reckoning, into years for all of them, and
 * maps the real weekday and hour to month names and a sand path. fromDate counts whole real weeks
 * since REFERENCE_DATE as years and adds each calendar's offset in operations. fromYear shifts a
 * year given in one calendar by the difference of offsets. Both return a ConversionResult whose
 * values are indexed like operations. A CalendarOption picks one of those values by
 * operationIndex, and its month profile selects a month from the DayMonthContext that
 * dayMonthContext builds. No state changes after initialization.
 */
package com.brinotix.lotcscholar.modules.rpdate

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
object RoleplayDateTrackerCore {

    /**
     * values has one entry per element of operations, in the same order. oocWeekOf is the real
     * week text from realDateForAoM. As a data class with an IntArray, equality compares the array
     * by reference, not by content.
     */
    @Environment(EnvType.CLIENT)
    data class ConversionResult(
        val values: IntArray,
        val oocWeekOf: String
    )

    /**
     * Each month field holds the entry at the same weekday index in its own table.
     */
    @Environment(EnvType.CLIENT)
    data class DayMonthContext(
        val localDayName: String,
        val universalMonth: String,
        val humanMonth: String,
        val elvenMonth: String,
        val norlandicMonth: String,
        val dwarvenCommonMonth: String,
        val dwarvenDwarvishMonth: String,
        val dwarvenSlangMonth: String,
        val orcMonth: String,
        val orcSpirit: String,
        val orcSandPath: String
    )
    @Environment(EnvType.CLIENT)
    enum class EraMode {
        STANDARD,
        SECOND_AGE,
        FIRST_AGE
    }
    @Environment(EnvType.CLIENT)
    enum class MonthProfile {
        HUMAN,
        ELVEN,
        DWARVEN,
        NORLANDIC,
        ORC
    }
    /**
     * operationIndex selects an entry of ConversionResult.values. Several options share an index:
     * 0, 3 and 7 each appear twice. Those options show the same year and differ only in label, era
     * mode or month profile.
     */
    @Environment(EnvType.CLIENT)
    data class CalendarOption(
        val operationIndex: Int,
        val label: String,
        val eraMode: EraMode = EraMode.STANDARD,
        val monthProfile: MonthProfile = MonthProfile.HUMAN
    )


    private const val REFERENCE_AOM_YEAR = 1700
    private const val KAMIJIKAN_TARGET = 2875
    private val REFERENCE_DATE = LocalDate.of(2019, 1, 30)

    /**
     * Locale.US keeps month abbreviations and the zone name in English whatever the default locale
     * is.
     */
    private val OOC_FORMAT = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US)
    private val LOCAL_TIME_FORMAT = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm:ss z", Locale.US)


    private val universalMonths = arrayOf(
        "Sun's Smile",
        "The Amber Cold",
        "The Deep Cold",
        "Snow's Maiden",
        "Malin's Welcome",
        "The First Seed",
        "The Grand Harvest"
    )


    private val humanMonths = arrayOf(
        "Sun's Smile",
        "Harren's Folley",
        "Sigismund's End",
        "Horen's Calling",
        "Owyn's Light",
        "Godfrey's Triumph",
        "Tobias' Bounty"
    )

    /**
     * This is the same array instance as universalMonths, so elven and universal month names
     * always match.
     */
    private val elvenMonths = universalMonths

    private val dwarvenCommonMonths = arrayOf(
        "Yemekar's Balance",
        "Ogradhad's Study",
        "Grimdugan's Shroud",
        "Dungrimm's Call",
        "Belka's Embrace",
        "Anbella's Grace",
        "Armakak's Labour"
    )

    private val dwarvenDwarvishMonths = arrayOf(
        "Khor'unn",
        "Arkon'Geron",
        "Dharguthr",
        "Kyrr'Bjotha",
        "Kaldithrhun",
        "Thorok'Aindar",
        "Azsol"
    )

    private val dwarvenSlangMonths = arrayOf(
        "Khun",
        "Arger",
        "Daruth",
        "Kyrtha",
        "Kalun",
        "Thodar",
        "Azsol"
    )

    private val norlandicMonths = arrayOf(
        "Edvard's Ire",
        "Sun's Month",
        "Donovan's Stand",
        "Thoromir's Plight",
        "The Father's Month",
        "Eirik's Defiance",
        "Sven's Month"
    )


    private val orcIlzpaakMonths = arrayOf(
        "Aanzrii",
        "Agongraz",
        "Burzgraz",
        "Daumanlob",
        "Krugbroshan",
        "Ashblug",
        "Durnorksru"
    )

    private val orcIlzpaakSpirits = arrayOf(
        "Paxahru",
        "Ghorza",
        "Ixli",
        "Urin",
        "Akezo",
        "Ublulhar",
        "Arwa"
    )

    /**
     * Offsets are added to the week count in fromDate, and differences between them convert years
     * in fromYear. Index 1 evaluates to 500. The index 10 entry is always overwritten afterwards,
     * so its stored value never reaches a result.
     */
    private val operations = intArrayOf(
        REFERENCE_AOM_YEAR,          // Age of Mankind
        REFERENCE_AOM_YEAR - 1200,   // Shire Reckoning
        253,                         // Ehr Sigmunda
        -96,                         // 2nd Age of the Elves
        -167,                        // Balian Calendar
        -155,                        // Atstana de Regne Petrere
        -174,                        // Despues de Restoracion
        230,                         // Age of Ashes
        -96,                         // Dwarven Year
        -280,                        // Age of the Dragon
        1700,                        // Kamijikan (replaced by the countdown to KAMIJIKAN_TARGET)
        273                          // Age of Tiber
    )

    /**
     * The list order differs from operationIndex order. The Balian entry (4) comes after index 5.
     */
    val calendarOptions = listOf(
        CalendarOption(0, "Mankind"),            // AoM
        CalendarOption(1, "Shire Reckoning"),
        CalendarOption(2, "Ehr Sigmunda"),
        CalendarOption(3, "\"Second Age\"", EraMode.SECOND_AGE, MonthProfile.ELVEN),
        CalendarOption(5, "Atstana de Regne Petrere"),
        CalendarOption(4, "Balian Calendar"),
        CalendarOption(6, "Despues de Restoracion"),
        CalendarOption(7, "Ashen Year", EraMode.STANDARD, MonthProfile.NORLANDIC),
        CalendarOption(7, "Inn Askr Ar", EraMode.STANDARD, MonthProfile.NORLANDIC),
        CalendarOption(8, "Dwarven Year", EraMode.STANDARD, MonthProfile.DWARVEN),
        CalendarOption(9, "Dragon Age"),
        CalendarOption(10, "Kamijikan"),         // Counts down to 2875
        CalendarOption(11, "Tiberian"),
        CalendarOption(3, "Age of Sands", EraMode.SECOND_AGE, MonthProfile.ORC),
        CalendarOption(0, "Age of Krug", EraMode.STANDARD, MonthProfile.ORC)
    )

    fun fromCurrent(date: LocalDate = LocalDate.now()): ConversionResult {
        return fromDate(date)
    }

    fun fromDate(date: LocalDate): ConversionResult {
        val daysSinceReference = ChronoUnit.DAYS.between(REFERENCE_DATE, date).toInt()
        // floorDiv rounds toward negative infinity, so dates before the reference stay in the
        // correct week. Day 0 gives 1, and AoM year 1701. Day -1 gives floorDiv -1, so 0, and AoM
        // year 1700. Day 6 still gives 1.
        val yearsSinceReference = Math.floorDiv(daysSinceReference, 7) + 1
        val values = IntArray(operations.size)
        for (i in operations.indices) {
            values[i] = yearsSinceReference + operations[i]
        }

        // This replaces the sum computed in the loop with a countdown from KAMIJIKAN_TARGET. The
        // countdown falls as AoM rises.
        values[10] = KAMIJIKAN_TARGET - values[0]
        return ConversionResult(values, realDateForAoM(values[0]))
    }

    fun fromYear(sourceYear: Int, sourceOperationIndex: Int): ConversionResult {
        // An out-of-range index is clamped rather than rejected. For example, -3 is treated as
        // index 0 and 99 as index 11.
        val clampedSourceIndex = sourceOperationIndex.coerceIn(0, operations.lastIndex)
        // Kamijikan (index 10) counts down to KAMIJIKAN_TARGET, so its year is first turned into
        // the AoM year (2875 - y) and converted from AoM: Kamijikan 1174 gives AoM 1701.
        val normalizedSourceIndex = if (clampedSourceIndex == 10) 0 else clampedSourceIndex
        val normalizedSourceYear = if (clampedSourceIndex == 10) KAMIJIKAN_TARGET - sourceYear else sourceYear
        val values = IntArray(operations.size)
        for (i in operations.indices) {
            // Each calendar differs from the source by the gap between their offsets. Shire
            // Reckoning (index 1, offset 500) year 501 gives AoM 501 + 1700 - 500 = 1201.
            values[i] = normalizedSourceYear + operations[i] - operations[normalizedSourceIndex]
        }

        // The Kamijikan value is recomputed from the new AoM value, so a Kamijikan input comes
        // back unchanged.
        values[10] = KAMIJIKAN_TARGET - values[0]
        return ConversionResult(values, realDateForAoM(values[0]))
    }

    fun parseIsoDate(input: String): LocalDate? {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) {
            return null
        }

        return try {
            // LocalDate.parse accepts only ISO yyyy-MM-dd text, such as 2019-01-30. Any parse
            // failure yields null, just as blank input does.
            LocalDate.parse(trimmed)
        } catch (e: Exception) {
            null
        }
    }

    fun realDateForAoM(ageOfMankindYear: Int): String {
        // One AoM year corresponds to one real week. fromDate gives AoM 1701 for the reference
        // date, so AoM 1701 gives "Week of Jan 30, 2019" and 1700 the week before.
        val weeksFromFirstYear = ageOfMankindYear - (REFERENCE_AOM_YEAR + 1)
        // Both branches move by the same signed number of weeks. AoM 1698 gives -3 and the week of
        // Jan 09, 2019.
        val baseDate = if (weeksFromFirstYear >= 0) {
            REFERENCE_DATE.plusWeeks(weeksFromFirstYear.toLong())
        } else {
            REFERENCE_DATE.minusWeeks(kotlin.math.abs(weeksFromFirstYear).toLong())
        }

        return "Week of ${baseDate.format(OOC_FORMAT)}"
    }

    fun currentLocalDateTime(now: ZonedDateTime = ZonedDateTime.now()): String {
        // The z pattern prints the short zone name of the ZonedDateTime passed in.
        return now.format(LOCAL_TIME_FORMAT)
    }

    fun dayMonthContext(
        date: LocalDate = LocalDate.now(),
        time: LocalTime = LocalTime.now(),
        locale: Locale = Locale.US
    ): DayMonthContext {
        // DayOfWeek values run from Monday 1 to Sunday 7, so Sunday maps to index 0 and Monday to
        // 1. Sunday gives "Sun's Smile" and Saturday gives index 6. Every month table must
        // therefore hold at least seven entries.
        val index = date.dayOfWeek.value % universalMonths.size
        val localDayName = date.dayOfWeek.getDisplayName(TextStyle.FULL, locale)
        val hour = time.hour
        // Hours 6 and 18 give both sands, 7 through 17 give yellow, and 0–5 and 19–23 give red.
        val sandPath = when {
            hour == 6 || hour == 18 -> "Both Sands (Sunrise/Sunset)"
            hour in 7..17 -> "Yellow Sand (Sun)"
            else -> "Red Sand (Moon)"
        }

        return DayMonthContext(
            localDayName = localDayName,
            universalMonth = universalMonths[index],
            humanMonth = humanMonths[index],
            elvenMonth = elvenMonths[index],
            norlandicMonth = norlandicMonths[index],
            dwarvenCommonMonth = dwarvenCommonMonths[index],
            dwarvenDwarvishMonth = dwarvenDwarvishMonths[index],
            dwarvenSlangMonth = dwarvenSlangMonths[index],
            orcMonth = orcIlzpaakMonths[index],
            orcSpirit = orcIlzpaakSpirits[index],
            orcSandPath = sandPath
        )
    }

    fun monthCultureForCalendar(option: CalendarOption): String {
        return when (option.monthProfile) {
            MonthProfile.HUMAN -> "Human"
            MonthProfile.ELVEN -> "Elven"
            MonthProfile.DWARVEN -> "Dwarven"
            MonthProfile.NORLANDIC -> "Norlandic"
            MonthProfile.ORC -> "Orc"
        }
    }

    /**
     * Dwarven combines the common name with the Dwarvish one in parentheses, and Orc adds the
     * spirit. dwarvenSlangMonth and orcSandPath are never used here.
     */
    fun monthForCalendar(option: CalendarOption, context: DayMonthContext): String {
        return when (option.monthProfile) {
            MonthProfile.HUMAN -> context.humanMonth
            MonthProfile.ELVEN -> context.elvenMonth
            MonthProfile.DWARVEN -> "${context.dwarvenCommonMonth} (${context.dwarvenDwarvishMonth})"
            MonthProfile.NORLANDIC -> context.norlandicMonth
            MonthProfile.ORC -> "${context.orcMonth} (${context.orcSpirit})"
        }
    }

    fun normalizeInputYearForOption(inputYear: Int, option: CalendarOption): Int {
        // Every era mode returns the year unchanged, so an entered year always matches the year
        // displayOptionYear shows for the same option.
        return when (option.eraMode) {
            // Second-age years keep their sign, as displayYearForOption shows them, so a displayed
            // -95 converts back to the same date.
            EraMode.SECOND_AGE -> inputYear
            EraMode.FIRST_AGE -> inputYear
            EraMode.STANDARD -> inputYear
        }
    }

    fun displayYearForOption(values: IntArray, option: CalendarOption): String {
        // operationIndex must be within values. Arrays from fromDate or fromYear have
        // operations.size entries, which covers every index in calendarOptions.
        val value = values[option.operationIndex]
        // All three era modes format the year as a plain signed integer, for example -95.
        return when (option.eraMode) {
            EraMode.SECOND_AGE -> {
                value.toString()
            }

            EraMode.FIRST_AGE -> {
                value.toString()
            }

            EraMode.STANDARD -> {
                value.toString()
            }
        }
    }
}

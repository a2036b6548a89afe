/*
 * Loads two bundled JSON resources once, on first use, into an immutable snapshot of spirit
 * constellations, ancestral stars, Ilzpaak months, signs and sand-path texts, and substitutes
 * built-in defaults where data is absent. Every public method reads that snapshot, so no setup
 * call is needed and the first access pays the parse cost. Time conversion treats each real week
 * as one SA year: the weekday picks the month and the hour picks the day, giving 7×24 = 168 days.
 * enrichPayload overlays a remote payload on these local values and merges constellations by
 * normalized id, and divine builds a reading from a sign chosen by month and a sand path.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.services.SpiritRealmClock
import com.brinotix.lotcscholar.services.SpiritRealmConstellation
import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.services.SpiritRealmSign
import com.brinotix.lotcscholar.services.SpiritRealmStar
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import kotlin.text.Charsets

/**
 * Local spirit-lore + Ilzpaak data loader.
 *
 * @remarks
 * Provides local fallback data and helpers when remote spirit data is missing.
 */
object SpiritRealmLoreRepository {
    /**
     * The leading slash makes Class.getResourceAsStream resolve these from the classpath root
     * rather than relative to this package.
     */
    private const val SPIRIT_INDEX_PATH = "/assets/lotcscholar/data/spirit_index.json"
    private const val ILZPAAK_SIGNS_PATH = "/assets/lotcscholar/data/ilzpaak_signs.json"

    /**
     * Built only by loadData, where constellations, months and signs are replaced by one-element
     * defaults when empty, so first() on them cannot throw; ancestrals may still be empty, and
     * sandNature values may be empty strings.
     */
    private data class LoadedData(
        val constellations: List<SpiritRealmConstellation>,
        val ancestrals: List<SpiritRealmStar>,
        val ilzpaakMonths: List<IlzpaakMonthInfo>,
        val ilzpaakSigns: List<IlzpaakSignProfile>,
        val sandNature: Map<IlzpaakSandPath, String>,
        val anchorSaYear: Int,
        val anchorDate: LocalDate,
    )

    /**
     * Read once when the object initializes, so a later change to the JVM default zone is not
     * picked up here.
     */
    private val localZoneId: ZoneId = ZoneId.systemDefault()

    private val stampFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * With PUBLICATION, concurrent first callers may each run loadData, but only one result is
     * kept; loadData only reads resources, so duplicate runs cost time but change nothing.
     */
    private val loadedData: LoadedData by lazy(LazyThreadSafetyMode.PUBLICATION) { loadData() }

    /** Returns the local Ilzpaak sign profiles. */
    fun ilzpaakSigns(): List<IlzpaakSignProfile> = loadedData.ilzpaakSigns

    /** Returns the Ilzpaak months with their names and weekdays. */
    fun ilzpaakMonths(): List<IlzpaakMonthInfo> = loadedData.ilzpaakMonths

    /** Returns ancestral spirit star definitions. */
    fun ancestralStars(): List<SpiritRealmStar> = loadedData.ancestrals

    /** Returns local constellation definitions. */
    fun constellations(): List<SpiritRealmConstellation> = loadedData.constellations

    /**
     * Overlays remote spirit payload fields on top of local defaults.
     *
     * @remarks
     * Clock/current sign/zodiac fall back to local values when remote data is missing;
     * constellations are merged with the local ones.
     */
    fun enrichPayload(remote: SpiritRealmPayload?): SpiritRealmPayload {
        // Computed even when the remote payload is complete, because both fallbackClock and the
        // fallback current sign derive from it.
        val conversion = currentTimeConversion()
        val fallbackClock = fallbackClock(conversion)
        // A remote clock whose display is blank or reads "Unknown" in any letter case counts as
        // missing.
        val clock = remote?.clock?.takeIf { it.display.isNotBlank() && !it.display.equals("Unknown", ignoreCase = true) }
            ?: fallbackClock
        val localSigns = loadedData.ilzpaakSigns.sortedBy { it.month }
        // Indexes the month-sorted list by position rather than by the month field; with the
        // single built-in fallback sign, only month index 0 finds an entry and every other day
        // yields an "Unknown" sign with an empty spirit.
        val fallbackCurrent = localSigns.getOrNull(conversion.monthIdx)?.let { sign ->
            SpiritRealmSign(sign.elven, sign.spirit)
        } ?: SpiritRealmSign("Unknown", "")
        val currentSign = remote?.currentSign?.takeIf {
            it.name.isNotBlank() && !it.name.equals("Unknown", ignoreCase = true)
        } ?: fallbackCurrent
        val localZodiac = localSigns.map { sign ->
            SpiritRealmSign(sign.elven, sign.spirit)
        }
        // An empty remote zodiac is treated the same as a missing one, so the local seven-sign
        // list fills it.
        val zodiac = remote?.zodiac?.takeIf { it.isNotEmpty() } ?: localZodiac
        val localConstellations = loadedData.constellations
        val remoteConstellations = remote?.constellations.orEmpty()
        val mergedConstellations = mergeConstellations(localConstellations, remoteConstellations)
        // The timestamp is taken now, so it reflects when enrichment ran, not when the remote data
        // was fetched.
        return SpiritRealmPayload(
            fetchedAtEpochMs = System.currentTimeMillis(),
            clock = clock,
            currentSign = currentSign,
            zodiac = zodiac,
            constellations = mergedConstellations,
        )
    }

    /**
     * Resolves current local time into SA/FA and Ilzpaak month/day/hour.
     */
    fun currentTimeConversion(now: ZonedDateTime = ZonedDateTime.now(localZoneId)): IlzpaakTimeConversion {
        // Both dates are snapped to the Monday of their week so the difference counts calendar
        // weeks. With anchor 2026-03-09 (a Monday) and year 275, Wednesday 2026-03-18 falls in the
        // week of 03-16, one week later, giving SA 276 and FA 2072; dates before the anchor give
        // lower years.
        val anchorWeek = weekStart(loadedData.anchorDate)
        val currentWeek = weekStart(now.toLocalDate())
        val weeksDiff = ChronoUnit.WEEKS.between(anchorWeek, currentWeek).toInt()
        val saYear = loadedData.anchorSaYear + weeksDiff
        // The FA offset of 1796 recurs in conversionFromClock and divine; changing it in one place
        // makes those disagree.
        val faYear = saYear + 1796
        // The weekday cycle starts on Wednesday, so the month index changes at local midnight;
        // hour 0 becomes day 1 and hour 23 becomes day 24.
        val monthIdx = weekdayToMonth(now.dayOfWeek)
        // getOrNull covers a months list shorter than seven, such as the one-entry fallback, by
        // reusing the first month.
        val month = loadedData.ilzpaakMonths.getOrNull(monthIdx) ?: loadedData.ilzpaakMonths.first()
        val dayOfMonth = (now.hour + 1).coerceIn(1, 24)

        return IlzpaakTimeConversion(
            saYear = saYear,
            faYear = faYear,
            monthIdx = monthIdx,
            dayOfMonth = dayOfMonth,
            hour = now.hour,
            minute = now.minute,
            zoneId = now.zone.id,
            monthElven = month.elven,
            monthOrcish = month.orcish,
        )
    }

    /**
     * Converts a spirit realm clock into local Ilzpaak terms.
     *
     * @remarks
     * Uses day-of-year mapping (168-day cycle) and falls back to the local year and zone
     * if the clock's year or timezone is missing.
     */
    fun conversionFromClock(clock: SpiritRealmClock?): IlzpaakTimeConversion {
        // Computed before the null check because its year and zone serve as fallbacks for a clock
        // that lacks them.
        val fallback = currentTimeConversion()
        if (clock == null) {
            return fallback
        }
        // Day of year maps to 24-day months: day 50 gives month index 49/24 = 2 and day 49%24+1 =
        // 2. Days above 168 clamp the month to 6 but still wrap the day, so day 200 gives month 6,
        // day 8.
        val doy = clock.dayOfYear.coerceAtLeast(1)
        val monthIdx = (((doy - 1) / 24).coerceIn(0, 6))
        val dom = (((doy - 1) % 24) + 1)
        val month = loadedData.ilzpaakMonths.getOrNull(monthIdx) ?: loadedData.ilzpaakMonths.first()
        // An age year of zero or below is replaced by the current SA year from the weekly count.
        val saYear = clock.ageYear.takeIf { it > 0 } ?: fallback.saYear
        val faYear = saYear + 1796
        return IlzpaakTimeConversion(
            saYear = saYear,
            faYear = faYear,
            monthIdx = monthIdx,
            dayOfMonth = dom,
            hour = clock.hour.coerceIn(0, 23),
            minute = clock.minute.coerceIn(0, 59),
            zoneId = clock.timezone.takeIf { it.isNotBlank() } ?: fallback.zoneId,
            monthElven = month.elven,
            monthOrcish = month.orcish,
        )
    }

    /** Maps the conversion hour to a default sand path. */
    fun guessSandPath(conversion: IlzpaakTimeConversion): IlzpaakSandPath {
        // Hours 6 and 18 give both sands, 7 through 17 give yellow, and 0–5 and 19–23 give red.
        return when (conversion.hour) {
            6, 18 -> IlzpaakSandPath.BOTH
            in 7..17 -> IlzpaakSandPath.YELLOW
            else -> IlzpaakSandPath.RED
        }
    }

    /**
     * Builds structured Ilzpaak divination output from local profile data.
     *
     * @remarks
     * Supports both SA/FA year entry modes and returns labels,
     * readings, and path-specific metadata.
     */
    fun divine(
        name: String,
        calendarSystem: String,
        yearInput: Int?,
        monthIdx: Int,
        dayInput: Int?,
        sand: IlzpaakSandPath,
    ): IlzpaakDivinationResult {
        // Unlike enrichPayload, this looks the sign up by its month field, falling back to the
        // first sign when none matches.
        val safeMonth = monthIdx.coerceIn(0, 6)
        val sign = loadedData.ilzpaakSigns.firstOrNull { it.month == safeMonth } ?: loadedData.ilzpaakSigns.first()
        val conversion = currentTimeConversion()
        val currentSa = conversion.saYear
        val safeName = name.trim().ifBlank { "Unknown Kub" }
        val safeDay = dayInput?.coerceIn(1, 24)
        // Only "FA" in any case selects First Age entry; every other value, including blank, is
        // handled as SA.
        val calendar = calendarSystem.uppercase(Locale.ROOT)

        // FA years up to 1795 have no SA equivalent, so FA 1700 yields (null, 1700) while FA 2000
        // yields (204, 2000). SA input is converted for any value, so SA 0 becomes FA 1796.
        val (saBirth, faBirth) = when {
            calendar == "FA" -> when {
                yearInput == null -> null to null
                yearInput <= 1795 -> null to yearInput
                else -> (yearInput - 1796) to yearInput
            }
            yearInput == null -> null to null
            else -> yearInput to (yearInput + 1796)
        }

        val dayLabel = if (safeDay != null) "the ${ordinal(safeDay)} of " else ""
        val dateLabel = when {
            yearInput == null -> "Born on $dayLabel${sign.elven}"
            // In this branch yearInput is non-null in FA mode, so faBirth is set and the zero
            // default does not apply.
            calendar == "FA" && (faBirth ?: 0) <= 1795 -> "Born on $dayLabel${sign.elven}, FA $faBirth"
            calendar == "FA" -> "Born on $dayLabel${sign.elven}, FA $faBirth (SA $saBirth)"
            else -> "Born on $dayLabel${sign.elven}, SA $saBirth (FA $faBirth)"
        }

        // For a pre-SA FA chart the distance is absolute: with current SA 276, FA 1700 gives faNow
        // 2072 and a gap of 372. For an SA birth in 270 the note says 6 years ago; a birth year
        // after the current one gets the other wording.
        val ageNote = when {
            yearInput == null -> "Current year: SA $currentSa (FA ${currentSa + 1796})"
            calendar == "FA" && (faBirth ?: 0) <= 1795 -> {
                val faNow = currentSa + 1796
                val diff = kotlin.math.abs(faNow - (faBirth ?: faNow))
                "First Age chart - FA $faBirth - $diff year(s) from current FA $faNow"
            }
            saBirth != null -> {
                val diff = currentSa - saBirth
                if (diff >= 0) {
                    "Chart cast $diff year(s) ago - current SA $currentSa"
                } else {
                    "Chart cast for SA $saBirth - current SA $currentSa"
                }
            }
            else -> "Current year: SA $currentSa (FA ${currentSa + 1796})"
        }

        // Reading, nature and traits come from the same sand path, so the three result fields
        // always match one another.
        val pathTexts = when (sand) {
            IlzpaakSandPath.YELLOW -> Triple(sign.yellowReading, sign.yellowNature, sign.yellowTraits)
            IlzpaakSandPath.RED -> Triple(sign.redReading, sign.redNature, sign.redTraits)
            IlzpaakSandPath.BOTH -> Triple(sign.bothReading, sign.bothNature, sign.bothTraits)
        }

        // sandNature is looked up by path and becomes an empty string if the calendar JSON lacked
        // that key.
        return IlzpaakDivinationResult(
            name = safeName,
            sign = sign,
            sand = sand,
            dateLabel = dateLabel,
            ageNote = ageNote,
            reading = pathTexts.first,
            sandNature = loadedData.sandNature[sand].orEmpty(),
            signNature = pathTexts.second,
            traits = pathTexts.third,
            saYear = saBirth,
            faYear = faBirth,
        )
    }

    /**
     * Results are keyed by normalized id in insertion order: local constellations keep their
     * positions and remote-only ones are appended. On a matching id, stars merge by a
     * case-insensitive name and domain key. A remote star replaces the local one with that key but
     * keeps the local position, because reassigning a LinkedHashMap key does not move it.
     */
    private fun mergeConstellations(
        local: List<SpiritRealmConstellation>,
        remote: List<SpiritRealmConstellation>,
    ): List<SpiritRealmConstellation> {
        val byId = linkedMapOf<String, SpiritRealmConstellation>()
        // Local ids are normalized too, so "Raven's Claw" locally and "raven_s_claw" remotely
        // resolve to the same entry.
        local.forEach { c ->
            byId[normalizeId(c.id, c.name)] = normalizeConstellation(c)
        }
        remote.forEach { remoteConst ->
            val id = normalizeId(remoteConst.id, remoteConst.name)
            val normalizedRemote = normalizeConstellation(remoteConst, fallbackId = id)
            val existing = byId[id]
            if (existing == null) {
                byId[id] = normalizedRemote
                // A labelled return from forEach skips to the next remote constellation, acting as
                // continue.
                return@forEach
            }

            val starsMap = linkedMapOf<String, SpiritRealmStar>()
            existing.stars.forEach { star ->
                starsMap[starKey(star)] = normalizeStar(star)
            }
            normalizedRemote.stars.forEach { star ->
                starsMap[starKey(star)] = normalizeStar(star)
            }
            // normalizeConstellation fills a blank name and color, and normalizeTier never returns
            // blank, so the remote name, tier and color take effect whenever a remote entry
            // matches.
            byId[id] = existing.copy(
                name = normalizedRemote.name.ifBlank { existing.name },
                tier = normalizeTier(normalizedRemote.tier).ifBlank { existing.tier },
                color = normalizedRemote.color.ifBlank { existing.color },
                stars = starsMap.values.toList(),
            )
        }
        return byId.values.toList()
    }

    /**
     * Inverse of the mapping in conversionFromClock: month index 2, day 5 gives 2×24+5 = 53, and
     * 53 converts back to month 2, day 5.
     */
    private fun fallbackClock(conversion: IlzpaakTimeConversion): SpiritRealmClock {
        val dayOfYear = (conversion.monthIdx * 24 + conversion.dayOfMonth).coerceIn(1, 168)
        return SpiritRealmClock(
            ageLabel = "Second Age of Warfare",
            ageYear = conversion.saYear,
            absoluteYear = conversion.faYear,
            dayOfYear = dayOfYear,
            hour = conversion.hour,
            minute = conversion.minute,
            display = "${conversion.monthElven} (${conversion.monthOrcish}) - Day ${conversion.dayOfMonth}, SA ${conversion.saYear}",
            timezone = conversion.zoneId,
            serverNowLocal = LocalDateTime.now(localZoneId).format(stampFormatter),
        )
    }

    /**
     * The default id derives from the constellation itself; a blank name is rebuilt from the id
     * with underscores turned into spaces.
     */
    private fun normalizeConstellation(
        c: SpiritRealmConstellation,
        fallbackId: String = normalizeId(c.id, c.name),
    ): SpiritRealmConstellation {
        val safeTier = normalizeTier(c.tier)
        return SpiritRealmConstellation(
            id = fallbackId,
            name = c.name.ifBlank { fallbackId.replace('_', ' ') },
            tier = safeTier,
            color = c.color.ifBlank { "#ffffff" },
            stars = c.stars.map { normalizeStar(it) },
        )
    }

    /**
     * Only a blank name is replaced; domain and description pass through unchanged, and the tier
     * is canonicalized.
     */
    private fun normalizeStar(star: SpiritRealmStar): SpiritRealmStar {
        return SpiritRealmStar(
            name = star.name.ifBlank { "Unknown" },
            domain = star.domain,
            tier = normalizeTier(star.tier),
            description = star.description,
        )
    }

    /**
     * Lowercasing with Locale.ROOT makes "Krug|First Shaman" and "krug|first shaman" one key,
     * independent of the device locale.
     */
    private fun starKey(star: SpiritRealmStar): String {
        return "${star.name.lowercase(Locale.ROOT)}|${star.domain.lowercase(Locale.ROOT)}"
    }

    /**
     * Each run of characters outside a–z and 0–9, non-ASCII letters included, becomes one
     * underscore, with edge underscores trimmed, so "The Claw of a Raven!" becomes
     * "the_claw_of_a_raven". Input that reduces to nothing maps to one shared id, so such
     * constellations merge together.
     */
    private fun normalizeId(id: String, name: String): String {
        val source = id.ifBlank { name }
        val base = source
            .lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]+"), "_")
            .trim('_')
        return base.ifBlank { "spirit_constellation" }
    }

    /**
     * Blank and unrecognized tiers become "greater", and both spellings of dishonoured collapse to
     * "dishonored".
     */
    private fun normalizeTier(tier: String): String {
        return when (tier.lowercase(Locale.ROOT)) {
            "greater" -> "greater"
            "lesser" -> "lesser"
            "dishonoured", "dishonored" -> "dishonored"
            else -> "greater"
        }
    }

    /**
     * The when is exhaustive over the enum, so no else branch is needed; Wednesday starts month 0
     * and Tuesday ends with month 6.
     */
    private fun weekdayToMonth(dayOfWeek: DayOfWeek): Int {
        return when (dayOfWeek) {
            DayOfWeek.WEDNESDAY -> 0
            DayOfWeek.THURSDAY -> 1
            DayOfWeek.FRIDAY -> 2
            DayOfWeek.SATURDAY -> 3
            DayOfWeek.SUNDAY -> 4
            DayOfWeek.MONDAY -> 5
            DayOfWeek.TUESDAY -> 6
        }
    }

    /**
     * Returns the Monday of the ISO week: Sunday 2026-03-15 moves back six days to 2026-03-09, and
     * Monday stays put.
     */
    private fun weekStart(date: LocalDate): LocalDate {
        val dayOffset = if (date.dayOfWeek == DayOfWeek.SUNDAY) 6L else (date.dayOfWeek.value - 1).toLong()
        return date.minusDays(dayOffset)
    }

    /**
     * Checking 11–13 first keeps 11, 12 and 13 as "th", while 21, 22 and 23 become "21st", "22nd"
     * and "23rd".
     */
    private fun ordinal(value: Int): String {
        val mod100 = value % 100
        if (mod100 in 11..13) return "${value}th"
        return when (value % 10) {
            1 -> "${value}st"
            2 -> "${value}nd"
            3 -> "${value}rd"
            else -> "${value}th"
        }
    }

    /**
     * A missing resource gives a null root, which flows through the safe calls as empty lists and
     * then into the built-in defaults below. Constellations without stars and ancestrals with a
     * blank name are dropped; months have their idx clamped to 0–6 and are sorted by it.
     */
    private fun loadData(): LoadedData {
        val spiritRoot = readResourceJson(SPIRIT_INDEX_PATH)
        val ilzRoot = readResourceJson(ILZPAAK_SIGNS_PATH)

        val constellations = spiritRoot?.getAsJsonArray("constellations")
            ?.mapNotNull { element -> element.asJsonObjectOrNull() }
            ?.map { obj -> parseConstellation(obj) }
            ?.filter { it.stars.isNotEmpty() }
            ?: emptyList()

        val ancestrals = spiritRoot?.getAsJsonArray("ancestrals")
            ?.mapNotNull { element -> element.asJsonObjectOrNull() }
            ?.map { parseStar(it) }
            ?.filter { it.name.isNotBlank() }
            ?: emptyList()

        val calendar = ilzRoot?.getAsJsonObject("calendar")
        val months = calendar?.getAsJsonArray("months")
            ?.mapNotNull { element -> element.asJsonObjectOrNull() }
            ?.map {
                IlzpaakMonthInfo(
                    idx = it.optInt("idx", 0).coerceIn(0, 6),
                    elven = it.optString("elven", "Unknown"),
                    orcish = it.optString("orcish", "Unknown"),
                    weekday = it.optString("weekday", ""),
                )
            }
            ?.sortedBy { it.idx }
            ?: emptyList()

        val signs = ilzRoot?.getAsJsonArray("signs")
            ?.mapNotNull { element -> element.asJsonObjectOrNull() }
            ?.map { parseSign(it) }
            ?.sortedBy { it.month }
            ?: emptyList()

        // Absent keys become empty strings, so the map always has all three sand paths.
        val sandNatureObj = calendar?.getAsJsonObject("sand_nature")
        val sandNature = mapOf(
            IlzpaakSandPath.YELLOW to (sandNatureObj?.optString("yellow").orEmpty()),
            IlzpaakSandPath.BOTH to (sandNatureObj?.optString("both").orEmpty()),
            IlzpaakSandPath.RED to (sandNatureObj?.optString("red").orEmpty()),
        )

        // When the calendar object is missing, LocalDate.parse receives null and throws;
        // runCatching turns that, like any bad date text, into the default anchor date.
        val anchorYear = calendar?.optInt("sa_anchor_year", 275) ?: 275
        val anchorDate = runCatching { LocalDate.parse(calendar?.optString("anchor_date", "2026-03-09")) }
            .getOrNull() ?: LocalDate.of(2026, 3, 9)

        return LoadedData(
            constellations = constellations.ifEmpty {
                listOf(
                    SpiritRealmConstellation(
                        id = "fallback_spirit_lore",
                        name = "Spirit Lore",
                        tier = "greater",
                        color = "#88ccaa",
                        stars = listOf(
                            SpiritRealmStar("Krug", "First Shaman", "greater", "Fallback spirit lore loaded from client resources."),
                        ),
                    ),
                )
            },
            ancestrals = ancestrals,
            ilzpaakMonths = months.ifEmpty {
                listOf(IlzpaakMonthInfo(0, "Snow's Maiden", "Daumanlob", "Wednesday"))
            },
            ilzpaakSigns = signs.ifEmpty {
                listOf(
                    IlzpaakSignProfile(
                        month = 0,
                        elven = "Snow's Maiden",
                        orcish = "Daumanlob",
                        spirit = "Urin",
                        spiritDomain = "Weather",
                        constellationShape = "The Claw of a Raven",
                        symbol = "claw",
                        general = "Fallback Ilzpaak data.",
                        yellowReading = "Fallback Yellow path reading.",
                        redReading = "Fallback Red path reading.",
                        bothReading = "Fallback Twin Sands reading.",
                        yellowNature = "Fallback nature.",
                        redNature = "Fallback nature.",
                        bothNature = "Fallback nature.",
                        yellowTraits = listOf("Fallback"),
                        redTraits = listOf("Fallback"),
                        bothTraits = listOf("Fallback"),
                        constellationNodes = listOf(IlzpaakConstellationNode(50f, 50f)),
                        constellationEdges = emptyList(),
                    ),
                )
            },
            sandNature = sandNature,
            anchorSaYear = anchorYear,
            anchorDate = anchorDate,
        )
    }

    /**
     * The id may stay blank here; it is normalized only when mergeConstellations runs, so
     * constellations() returns these raw parsed values.
     */
    private fun parseConstellation(obj: JsonObject): SpiritRealmConstellation {
        val stars = obj.getAsJsonArray("stars")
            ?.mapNotNull { it.asJsonObjectOrNull() }
            ?.map { parseStar(it) }
            ?: emptyList()
        return SpiritRealmConstellation(
            id = obj.optString("id"),
            name = obj.optString("name", "Unknown"),
            tier = normalizeTier(obj.optString("tier", "greater")),
            color = obj.optString("color", "#ffffff"),
            stars = stars,
        )
    }

    private fun parseStar(obj: JsonObject): SpiritRealmStar {
        return SpiritRealmStar(
            name = obj.optString("name", "Unknown"),
            domain = obj.optString("domain"),
            tier = normalizeTier(obj.optString("tier", "greater")),
            description = obj.optString("description"),
        )
    }

    /**
     * Node coordinates default to 50 when absent or non-numeric, and the month is clamped to 0–6
     * so divine's month lookup can match it.
     */
    private fun parseSign(obj: JsonObject): IlzpaakSignProfile {
        val constellation = obj.getAsJsonObject("constellation")
        val nodes = constellation?.getAsJsonArray("stars")
            ?.mapNotNull { it.asJsonObjectOrNull() }
            ?.map { star ->
                IlzpaakConstellationNode(
                    x = star.optFloat("x", 50f),
                    y = star.optFloat("y", 50f),
                )
            }
            ?: emptyList()
        // Line entries that are not arrays or hold fewer than two elements are skipped, and
        // anything after the first two elements is ignored.
        val edges = constellation?.getAsJsonArray("lines")
            ?.mapNotNull { line ->
                if (!line.isJsonArray) return@mapNotNull null
                val arr = line.asJsonArray
                if (arr.size() < 2) return@mapNotNull null
                IlzpaakConstellationEdge(arr[0].asInt, arr[1].asInt)
            }
            ?: emptyList()

        return IlzpaakSignProfile(
            month = obj.optInt("month", 0).coerceIn(0, 6),
            elven = obj.optString("elven", "Unknown"),
            orcish = obj.optString("orcish", "Unknown"),
            spirit = obj.optString("spirit", "Unknown"),
            spiritDomain = obj.optString("spirit_domain"),
            constellationShape = obj.optString("constellation_shape"),
            symbol = obj.optString("symbol"),
            general = obj.optString("general"),
            yellowReading = obj.optString("yellow"),
            redReading = obj.optString("red"),
            bothReading = obj.optString("both"),
            yellowNature = obj.optString("yellow_nature"),
            redNature = obj.optString("red_nature"),
            bothNature = obj.optString("both_nature"),
            yellowTraits = obj.optStringArray("yellow_traits"),
            redTraits = obj.optStringArray("red_traits"),
            bothTraits = obj.optStringArray("both_traits"),
            constellationNodes = nodes,
            constellationEdges = edges,
        )
    }

    /**
     * Returns null when the resource is absent or its root is not a JSON object; parser exceptions
     * from malformed JSON reach the caller, and use closes the reader either way.
     */
    private fun readResourceJson(path: String): JsonObject? {
        val input = SpiritRealmLoreRepository::class.java.getResourceAsStream(path) ?: return null
        return input.bufferedReader(Charsets.UTF_8).use { reader ->
            JsonParser.parseReader(reader).takeIf { it.isJsonObject }?.asJsonObject
        }
    }

    /**
     * Elements whose asString fails, such as nested objects, are dropped, while numbers and
     * booleans are kept as their text.
     */
    private fun JsonObject.optStringArray(key: String): List<String> {
        return getAsJsonArray(key)
            ?.mapNotNull { element -> element.asStringOrNull() }
            ?: emptyList()
    }

    /**
     * A missing key, JSON null, or a value with no string form all yield the fallback, so parsing
     * never fails on one bad field.
     */
    private fun JsonObject.optString(key: String, fallback: String = ""): String {
        val value = get(key) ?: return fallback
        if (value.isJsonNull) return fallback
        return runCatching { value.asString }.getOrDefault(fallback)
    }

    /**
     * Gson's asInt also accepts numeric strings such as "3"; any other text falls back.
     */
    private fun JsonObject.optInt(key: String, fallback: Int = 0): Int {
        val value = get(key) ?: return fallback
        if (value.isJsonNull) return fallback
        return runCatching { value.asInt }.getOrDefault(fallback)
    }

    private fun JsonObject.optFloat(key: String, fallback: Float = 0f): Float {
        val value = get(key) ?: return fallback
        if (value.isJsonNull) return fallback
        return runCatching { value.asFloat }.getOrDefault(fallback)
    }

    private fun JsonObject.getAsJsonArray(key: String): JsonArray? {
        val value = get(key) ?: return null
        return if (value.isJsonArray) value.asJsonArray else null
    }

    private fun JsonObject.getAsJsonObject(key: String): JsonObject? {
        val value = get(key) ?: return null
        return if (value.isJsonObject) value.asJsonObject else null
    }

    /**
     * Lets array parsing skip non-object elements through mapNotNull instead of throwing.
     */
    private fun JsonElement.asJsonObjectOrNull(): JsonObject? {
        return if (isJsonObject) this.asJsonObject else null
    }

    /**
     * Returns null where Gson's asString throws, which optStringArray uses to filter elements out.
     */
    private fun JsonElement.asStringOrNull(): String? {
        return runCatching { asString }.getOrNull()
    }
}

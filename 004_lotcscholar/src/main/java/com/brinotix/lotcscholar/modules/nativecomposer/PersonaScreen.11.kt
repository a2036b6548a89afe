package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import net.minecraft.class_342
import net.minecraft.class_8685

/**
 * Labels and colours are fixed per tone so every toast of one kind looks the same; ERROR and INFO
 * share an icon and differ only by colour.
 */
class PersonaScreen : LegacyScreen() {
    private enum class ToastTone(val icon: String, val color: Int) {
        SUCCESS("OK", 0xFF66BB55.toInt()),
        ERROR("\u24d8", 0xFFCC4444.toInt()),
        INFO("\u24d8", 0xFF9A9A70.toInt())
    }

    private enum class YearEraMode(val key: String, val label: String) {
        FIRST_AGE("FA", "FA"),
        SECOND_AGE("SA", "SA")
    }

    private class CellFrame(
        val labelX: Int, val labelY: Int,
        val fieldX: Int, val fieldY: Int, val fieldW: Int, val fieldH: Int,
        val selectorLeftRect: Rect? = null,
        val selectorRightRect: Rect? = null,
        val unitYearToggleRect: Rect? = null
    )

    private class BirthDropdownRows(
        val calendarRows: List<Pair<CalendarSystemOption, Rect>>,
        val monthRows: List<Pair<BirthMonthOption, Rect>>
    )

    private class BirthYearComputation(
        val calendar: CalendarSystemOption,
        val year: Int,
        val realDateText: String
    )

    private data class SavedPersonaSnapshot(
        val id: String,
        val name: String,
        val savedAtMs: Long,
        val fields: Map<String, String>,
        val selectedCardHex: String?,
        val skinTextureId: String?
    )

    private class CalendarSystemOption(
        val label: String,
        val operationIndex: Int,
        val profile: CalendarYearProfile
    )

    /**
     * Edges count as inside: a point exactly on x + w or y + h still hits.
     */
    private class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        fun contains(mx: Double, my: Double): Boolean =
            mx >= x.toDouble() && mx <= (x + w).toDouble() &&
                my >= y.toDouble() && my <= (y + h).toDouble()
    }

    private var formScrollPx = 0
    private lateinit var fields: MutableMap<String, class_342>
    private lateinit var lastDispatched: MutableMap<String, String>
    private lateinit var savedPersonas: MutableList<SavedPersonaSnapshot>
    private lateinit var savedSkinCache: MutableMap<String, class_8685>
    private var selectedCardHex: String? = null
    private var activeSavedPersonaId: String? = null
    private var birthCalendarDropdownOpen = false
    private var birthMonthDropdownOpen = false
    private lateinit var rpReferenceDate: LocalDate
    private var rpReferenceAoMYear: Int = 0
    private lateinit var rpOocFormat: DateTimeFormatter
    private lateinit var rpOperations: IntArray
    private lateinit var calendarSystemOptions: List<CalendarSystemOption>

    /**
     * Rows stack 16 px apart, starting 2 px below the anchor. For example, an anchor at y = 100
     * with h = 20 puts rows at 122, 138, 154 and so on. A closed dropdown or a null anchor yields
     * no rows for that side.
     */
    private fun buildBirthDropdownRows(frame: CellFrame, system: CalendarSystemOption): BirthDropdownRows {
        val calendarRows = mutableListOf<Pair<CalendarSystemOption, Rect>>()
        val monthRows = mutableListOf<Pair<BirthMonthOption, Rect>>()
        val rowH = 16

        if (birthCalendarDropdownOpen) {
            val anchor = frame.selectorLeftRect
            if (anchor != null) {
                var yy = anchor.y + anchor.h + 2
                for (option in calendarSystemOptions) {
                    calendarRows.add(option to Rect(anchor.x, yy, anchor.w, rowH))
                    yy += rowH
                }
            }
        }

        if (birthMonthDropdownOpen) {
            val anchor = frame.selectorRightRect
            if (anchor != null) {
                var yy = anchor.y + anchor.h + 2
                for (option in monthOptionsForCalendar(system)) {
                    monthRows.add(option to Rect(anchor.x, yy, anchor.w, rowH))
                    yy += rowH
                }
            }
        }

        return BirthDropdownRows(calendarRows, monthRows)
    }

    /**
     * The era mode replaces the label and the operation index, but the profile of the selected
     * system is always kept.
     */
    private fun selectedCalendarSystemForYear(): CalendarSystemOption {
        val selected = selectedCalendarSystem()
        return when (selectedYearEraMode()) {
            YearEraMode.FIRST_AGE -> CalendarSystemOption("First Age", 0, selected.profile)
            YearEraMode.SECOND_AGE -> CalendarSystemOption("\"Second Age\"", 3, selected.profile)
        }
    }

    // Each real-world week since the reference date advances the roleplay calendar by one year.
    private fun currentRoleplayYear(system: CalendarSystemOption, date: LocalDate = LocalDate.now()): Int {
        val days = ChronoUnit.DAYS.between(rpReferenceDate, date).toInt()
        // floorDiv rounds toward negative infinity, so dates before the reference land in earlier
        // years. With the +1, the reference week itself counts as year 1. For example, 10 days
        // gives 1 + 1 = 2, and -1 day gives -1 + 1 = 0.
        val age = Math.floorDiv(days, 7) + 1
        // An index outside rpOperations is clamped to the nearest end instead of throwing, so
        // SECOND_AGE's index 3 falls back to the last offset when there are fewer than four.
        return age + rpOperations[system.operationIndex.coerceIn(0, rpOperations.lastIndex)]
    }

    /**
     * This is not clamped, so a negative age gives a birth year after the current year.
     */
    private fun computeBirthYear(age: Int, system: CalendarSystemOption): Int {
        val current = currentRoleplayYear(system)
        return current - age
    }

    private fun computeAgeFromBirthYear(birthYear: Int, system: CalendarSystemOption): Int {
        val current = currentRoleplayYear(system)
        // A birth year after the current year gives age 0, never a negative age.
        return (current - birthYear).coerceAtLeast(0)
    }

    private fun realDateForCalendarYear(year: Int, system: CalendarSystemOption): String {
        // This undoes the offset in currentRoleplayYear. The year is shifted from the source
        // system into the index-0 system, and each year maps to one week away from
        // rpReferenceDate, in either direction.
        val sourceOp = rpOperations[system.operationIndex.coerceIn(0, rpOperations.lastIndex)]
        val aomYear = year + rpOperations[0] - sourceOp
        val weeksPassed = aomYear - rpReferenceAoMYear
        val date = rpReferenceDate.plusWeeks(weeksPassed.toLong())
        return "Week of ${date.format(rpOocFormat)}"
    }

    private fun recalculateBirthYearFromAge(sendToServer: Boolean): BirthYearComputation? {
        // A blank or non-numeric age returns null and leaves the year field unchanged.
        val ageValue = fieldValue("persona_age").toIntOrNull() ?: return null
        val calendar = selectedCalendarSystemForYear()
        val birthYear = computeBirthYear(ageValue, calendar)
        val birthYearText = birthYear.toString()
        fields["persona_year"]?.method_1852(birthYearText)
        if (sendToServer) {
            field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona birthyear $birthYearText") }
            // The value is recorded only when it is actually sent, so it stays marked as already
            // dispatched.
            lastDispatched["persona_year"] = birthYearText
        }
        return BirthYearComputation(
            calendar = calendar,
            year = birthYear,
            realDateText = realDateForCalendarYear(birthYear, calendar)
        )
    }

    private fun recalculateAgeFromBirthYear(sendToServer: Boolean): Int? {
        val birthYear = fieldValue("persona_year").toIntOrNull() ?: return null
        val calendar = selectedCalendarSystemForYear()
        val age = computeAgeFromBirthYear(birthYear, calendar)
        val ageText = age.toString()
        fields["persona_age"]?.method_1852(ageText)
        if (sendToServer) {
            field_22787?.let { NativeComposerCore.sendChannelCommand(it, "/persona age $ageText") }
            lastDispatched["persona_age"] = ageText
        }
        return age
    }

    private fun saveCurrentPersonaSnapshot() {
        val fieldsSnapshot = fields.mapValues { (_, field) -> field.method_1882() }
        val displayName = resolveDisplayName(
            snapshotFields = fieldsSnapshot,
            fallback = "Persona ${savedPersonas.size + 1}"
        )
        val snapshot = SavedPersonaSnapshot(
            id = UUID.randomUUID().toString(),
            name = displayName,
            savedAtMs = System.currentTimeMillis(),
            fields = fieldsSnapshot,
            selectedCardHex = selectedCardHex,
            skinTextureId = extractSkinTextureId(currentPlayerSkin())
        )
        // Capped at 40 entries: the oldest entry, at index 0, is dropped along with its cached
        // skin.
        if (savedPersonas.size >= 40) {
            val removed = savedPersonas.removeAt(0)
            savedSkinCache.remove(removed.id)
        }
        savedPersonas.add(snapshot)
        currentPlayerSkin()?.let { skin ->
            savedSkinCache[snapshot.id] = skin
        }
        activeSavedPersonaId = snapshot.id
        persistSavedPersonas()
        pushToast("Saved ${snapshot.name}.", ToastTone.SUCCESS)
    }

    private fun saveActivePersonaSnapshot() {
        // With no active id, or an id no longer in the list, this falls back to creating a new
        // entry.
        val activeId = activeSavedPersonaId
        if (activeId == null) {
            saveCurrentPersonaSnapshot()
            return
        }
        val idx = savedPersonas.indexOfFirst { snapshot -> snapshot.id == activeId }
        if (idx < 0) {
            saveCurrentPersonaSnapshot()
            return
        }
        val fieldsSnapshot = fields.mapValues { (_, field) -> field.method_1882() }
        val current = savedPersonas[idx]
        // The id and skinTextureId are kept; only the name, time, fields and card change.
        val updated = current.copy(
            name = resolveDisplayName(snapshotFields = fieldsSnapshot, fallback = current.name),
            savedAtMs = System.currentTimeMillis(),
            fields = fieldsSnapshot,
            selectedCardHex = selectedCardHex
        )
        savedPersonas[idx] = updated
        persistSavedPersonas()
        pushToast("Saved ${snapshotDisplayName(updated)}.", ToastTone.SUCCESS)
    }

    private fun saveSkinForActivePersona() {
        val activeId = activeSavedPersonaId
        if (activeId == null) {
            pushToast("Select a persona slot first.", ToastTone.ERROR)
            return
        }
        val idx = savedPersonas.indexOfFirst { snapshot -> snapshot.id == activeId }
        if (idx < 0) {
            pushToast("Select a persona slot first.", ToastTone.ERROR)
            return
        }
        val skin = currentPlayerSkin()
        val skinId = extractSkinTextureId(skin)
        // Both the skin and its texture id are required so that the persisted id and the cached
        // skin always match.
        if (skin == null || skinId == null) {
            pushToast("Could not capture current skin.", ToastTone.ERROR)
            return
        }
        val current = savedPersonas[idx]
        val updated = current.copy(
            savedAtMs = System.currentTimeMillis(),
            skinTextureId = skinId
        )
        savedPersonas[idx] = updated
        savedSkinCache[updated.id] = skin
        persistSavedPersonas()
        pushToast("Skin saved for ${snapshotDisplayName(updated)}.", ToastTone.SUCCESS)
    }

    private fun loadPersonaSnapshot(snapshotId: String) {
        val snapshot = savedPersonas.firstOrNull { it.id == snapshotId } ?: return
        // Keys missing from the snapshot leave their current field text as is. Each loaded value
        // is also recorded as dispatched.
        snapshot.fields.forEach { (key, value) ->
            fields[key]?.method_1852(value)
            lastDispatched[key] = value
        }
        selectedCardHex = snapshot.selectedCardHex
        activeSavedPersonaId = snapshot.id
        formScrollPx = 0
        clearFieldFocus()
        pushToast("Loaded ${snapshotDisplayName(snapshot)}.", ToastTone.SUCCESS)
    }

    private fun snapshotDisplayName(snapshot: SavedPersonaSnapshot): String =
        resolveDisplayName(snapshotFields = snapshot.fields, fallback = snapshot.name)

    private fun resolveDisplayName(snapshotFields: Map<String, String>, fallback: String): String {
        // A trimmed, non-blank persona_name always wins over the stored name. Both paths are cut
        // to 40 characters, and a blank fallback becomes "Persona".
        val fromNameField = snapshotFields["persona_name"]?.trim().orEmpty()
        if (fromNameField.isNotBlank()) {
            return truncateText(fromNameField, 40)
        }
        val source = fallback.ifBlank { "Persona" }
        return truncateText(source, 40)
    }

    private fun loadSavedPersonas() {
        val path = personaStorePath() ?: return
        if (!Files.exists(path)) return
        try {
            val json = Files.readString(path, StandardCharsets.UTF_8)
            if (json.isBlank()) return
            val root = JsonParser.parseString(json).asJsonObject
            val list = root.getAsJsonArray("personas") ?: JsonArray()
            // The list is cleared only after the file has parsed as an object. An exception
            // partway through the entries leaves only the entries added so far.
            savedPersonas.clear()
            list.forEach { element ->
                val obj = element.asJsonObject
                // Entries without an id are skipped. A missing name becomes "Persona" and a
                // missing time becomes 0.
                val id = obj.get("id")?.asString ?: return@forEach
                val rawName = obj.get("name")?.asString ?: "Persona"
                val savedAtMs = obj.get("savedAtMs")?.asLong ?: 0L
                // Explicit JSON nulls are read as Kotlin null rather than converted to strings.
                val selectedHex = obj.get("selectedCardHex")?.takeIf { !it.isJsonNull }?.asString
                val skinTextureId = obj.get("skinTextureId")?.takeIf { !it.isJsonNull }?.asString
                val fieldMap = linkedMapOf<String, String>()
                val fieldObj = obj.getAsJsonObject("fields")
                fieldObj?.entrySet()?.forEach { (key, value) ->
                    fieldMap[key] = value?.asString ?: ""
                }
                savedPersonas.add(
                    SavedPersonaSnapshot(
                        id = id,
                        name = resolveDisplayName(snapshotFields = fieldMap, fallback = rawName),
                        savedAtMs = savedAtMs,
                        fields = fieldMap,
                        selectedCardHex = selectedHex,
                        skinTextureId = skinTextureId
                    )
                )
            }
        } catch (e: Exception) {
            pushToast("Could not load saved personas.", ToastTone.ERROR)
        }
    }
}

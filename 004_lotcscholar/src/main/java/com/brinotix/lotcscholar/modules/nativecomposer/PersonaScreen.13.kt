package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import java.util.Locale
import net.minecraft.class_332
import net.minecraft.class_342

/**
 * Character creation screen for the native composer.
 */
class PersonaScreen(private val state: UiState) : LegacyScreen() {
    companion object {
        private const val CARD_WIDTH = 1200
        private const val ROW_HEIGHT = 20
        private const val ROW_GAP = 16

        private const val MARGIN = 20
        private const val COL_GAP = 20
        private const val LEFT_W = 560
        private const val RIGHT_W = 580

        private const val BIRTH_DROPDOWN_OPTION_HEIGHT = 20
        private const val BIRTH_DROPDOWN_OPTION_GAP = 4
        private const val SPECIES_TOOLTIP_LINE_HEIGHT = 11
        private const val SPECIES_TOOLTIP_TEXT_WIDTH = 430
    }

    private val fields = mutableMapOf<String, class_342>()

    private fun buildCustomTagSummary(): String {
        val slots = (1..3).mapNotNull { slot ->
            val key1 = "custom_tag_${slot}_entry1"
            val key2 = "custom_tag_${slot}_entry2"
            val v1 = fields[key1]?.method_1882()?.trim().orEmpty()
            val v2 = fields[key2]?.method_1882()?.trim().orEmpty()
            // Empty slots are dropped entirely, so no stray separators appear. A slot with one
            // entry shows just that entry, e.g. "a / b | c".
            when {
                v1.isBlank() && v2.isBlank() -> null
                v1.isNotBlank() && v2.isNotBlank() -> "$v1 / $v2"
                else -> v1.ifBlank { v2 }
            }
        }
        return slots.joinToString(" | ")
    }

    private fun wrapStringToWidth(text: String, maxWidth: Int): List<String> {
        // Blank input still yields one empty line, so callers always get at least one row.
        if (text.isBlank()) {
            return listOf("")
        }
        val lines = mutableListOf<String>()
        var remaining = text.trim()
        while (remaining.isNotEmpty()) {
            var chunk = field_22793.method_27523(remaining, maxWidth).trimEnd()
            if (chunk.isEmpty()) {
                // Always consume at least one character so the loop makes progress
                chunk = remaining.take(1)
            }
            lines += chunk
            // Drops the whitespace at the break so the next line doesn't start with a space.
            remaining = remaining.substring(chunk.length).trimStart()
        }
        return lines
    }

    private fun fillPanel(dc: class_332, rect: Rect, fill: Int, border: Int) {
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, fill)
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, border)
    }

    private fun drawOutline(dc: class_332, rect: Rect, color: Int, thickness: Int) {
        if (thickness <= 0) return
        for (i in 0 until thickness) {
            // Each pass grows the box by one pixel on every side, so the outline sits outside the
            // rect.
            dc.method_73198(rect.x - i, rect.y - i, rect.w + (i * 2), rect.h + (i * 2), color)
        }
    }

    private fun withAlpha(color: Int, alpha: Int): Int {
        val a = alpha.coerceIn(0, 255)
        // Replaces only the alpha byte, e.g. (0xFF112233, 128) gives 0x80112233.
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    private data class BirthDropdownRows(
        val calendarRows: List<Pair<CalendarSystemOption, Rect>>,
        val monthRows: List<Pair<BirthMonthOption, Rect>>,
    )

    private data class BirthMonthOption(
        val profile: BirthMonthProfile,
        val monthName: String,
    ) {
        /**
         * Uses the enum name, so the same month name under different profiles stays distinct.
         */
        val key: String = "${profile.name}|$monthName"
        val displayLabel: String = "${profile.label}: $monthName"
    }

    private enum class BirthMonthProfile(val label: String) {
        UNIVERSAL("Universal"),
        HUMAN("Human"),
        ELVEN("Elven"),
        DWARVEN("Dwarven"),
        NORLANDIC("Norlandic"),
        ORC("Orc"),
    }

    private data class BirthYearComputation(
        val calendarSystem: CalendarSystemOption,
        val birthYear: Int,
        val oocWeekOfBirth: String,
    )

    private data class CalendarSystemOption(
        val label: String,
        val operationIndex: Int,
        val profile: BirthMonthProfile,
    ) {
        /**
         * A fixed locale keeps keys the same whatever the default locale's case rules are.
         */
        val key: String = label.lowercase(Locale.US)
    }

}

package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.compat.LegacyScreen

class PersonaScreen : LegacyScreen() {
    private data class ViewLayout(
        val panel: Rect,
        val leftNav: Rect,
        val formArea: Rect,
        val rightRail: Rect,
        val viewport: Rect,
        val modelControls: Rect,
        val rpCard: Rect,
        val titleRuleY: Int,
    )

    private data class SwatchFrame(val color: NativeComposerCore.EmoteColor, val rect: Rect)

    private data class ScrollbarMetrics(
        val track: Rect,
        val thumb: Rect,
        val maxThumbTravel: Int,
        val scrollMax: Int,
    )

    private data class SectionSpec(val title: String, val cells: List<CellSpec>)

    private data class Toast(
        val text: String,
        val tone: ToastTone,
        val startedAtMs: Long,
    )

    // Colors are packed ARGB ints.
    private enum class ToastTone(val icon: String, val color: Int) {
        /**
         * These are negative because each alpha byte has its high bit set, which puts the ARGB
         * value beyond Int's positive range.
         */
        SUCCESS("OK", -10044587),
        ERROR("ⓘ", -3390396),
        INFO("ⓘ", -6645136),
    }
    private enum class YearEraMode(val key: String, val label: String) { FIRST_AGE("FA", "FA"), SECOND_AGE("SA", "SA") }
    private enum class CellKind {
        STACKED_FIELDS,
        BIRTH_YEAR_ERA,
        CREATURE_VISIBILITY,
        INLINE_COLOR_PICKER,
        MONTH_SELECTOR,
        CUSTOM_TAG_SLOT,
    }
}

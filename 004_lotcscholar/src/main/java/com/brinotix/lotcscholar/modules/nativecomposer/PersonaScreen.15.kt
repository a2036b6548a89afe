package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.compat.LegacyScreen

// Private nested data holders used for form, header, model control and typewriter layout state.
class PersonaScreen : LegacyScreen() {

    /**
     * Both input flags default to false, so a field takes free text unless one of them is set.
     */
    private data class FieldDef(
        val key: String,
        val label: String,
        val placeholder: String,
        val maxLen: Int,
        val linkOnly: Boolean = false,
        val numericOnly: Boolean = false,
    )

    private data class HeaderPersonaLayout(
        val tabs: List<Pair<SavedPersonaSnapshot, Rect>>,
    )

    private data class HeadingFrame(
        val title: String,
        val textX: Int,
        val y: Int,
        val ruleStartX: Int,
        val ruleEndX: Int,
    )

    private data class FormLayout(
        val headings: List<HeadingFrame>,
        val cells: List<CellFrame>,
        val contentHeight: Int,
        val innerRect: Rect,
        val scrollMax: Int,
    )

    private data class ModelControlLayout(
        val trackRect: Rect,
        val leftRect: Rect,
        val pauseRect: Rect,
        val rightRect: Rect,
    )

    /**
     * The only holder with var fields, so one instance can be updated in place rather than copied;
     * it starts inactive with startedAtMs at zero.
     */
    private data class OneShotTypewriterState(
        var startedAtMs: Long = 0L,
        var active: Boolean = false,
    )
}

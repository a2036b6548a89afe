package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import net.minecraft.class_342

class PersonaScreen(state: NativeComposerState) : LegacyScreen(txt("ui.screen.persona.title")) {
    // Text widgets of the screen, keyed by field id
    private val fields: MutableMap<String, class_342> = mutableMapOf()

    /**
     * showApply defaults to true and clearLabel and slotIndex to null, so a spec only needs these
     * set when it departs from the defaults.
     */
    private data class CellSpec(
        val id: String,
        val label: String,
        val commandHint: String,
        val fields: List<FieldDef>,
        val kind: CellKind,
        val applyLabel: String,
        val showApply: Boolean = true,
        val clearLabel: String? = null,
        val slotIndex: Int? = null
    )

    /**
     * Computed layout for one spec. The trailing members default to empty or null, so a frame sets
     * swatches, label position and selector rects only when it has them.
     */
    private data class CellFrame(
        val spec: CellSpec,
        val rect: Rect,
        val infoRect: Rect,
        val applyRect: Rect?,
        val clearRect: Rect?,
        val fieldRects: List<Pair<String, Rect>>,
        val swatches: List<SwatchFrame> = emptyList(),
        val currentLabelY: Int? = null,
        val selectorLeftRect: Rect? = null,
        val selectorRightRect: Rect? = null
    )

    private enum class CellKind {
        STACKED_FIELDS,
        BIRTH_YEAR_ERA,
        CREATURE_VISIBILITY,
        INLINE_COLOR_PICKER,
        MONTH_SELECTOR,
        CUSTOM_TAG_SLOT
    }

    private data class ColorGridMetrics(
        val cols: Int,
        val swatchW: Int,
        val swatchH: Int,
        val rows: Int
    )

}

package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.compat.LegacyScreen

/**
 * Three-tab form for persona, public profile and custom tag slots. Each tab is a list of sections,
 * and each section is a list of cells whose kind decides how buildCellFrame lays it out.
 */
class PersonaScreen : LegacyScreen() {
    private enum class CellKind {
        STACKED_FIELDS,
        BIRTH_YEAR_ERA,
        CREATURE_VISIBILITY,
        INLINE_COLOR_PICKER,
        MONTH_SELECTOR,
        CUSTOM_TAG_SLOT
    }

    private enum class PersonaTab(val label: String) {
        PERSONA("Persona"),
        PROFILE("Profile"),
        CUSTOM_TAGS("Custom Tags")
    }

    private val tabSections = mutableMapOf<PersonaTab, List<SectionSpec>>()

    /**
     * Fills tabSections for every tab. A tab left without an entry still lays out, as an empty
     * form with zero scroll.
     */
    private fun buildTabSections() {
        val personaName = FieldDef("persona_name", "Persona name", "Name", 48)
        val personaBio = FieldDef("persona_bio", "Bio", "Write a short persona bio...", 256)
        val personaYear = FieldDef("persona_year", "Birth year", "1487", 5, isNumeric = true)
        val personaYearEra = FieldDef("persona_year_era", "Era", "FA", 2)
        val personaAge = FieldDef("persona_age", "Character age", "27", 5, isNumeric = true)
        val personaBirthMonth = FieldDef("persona_birth_month", "Birth month", "Human: Sun's Smile", 96)
        val personaCalendarSystem = FieldDef("persona_calendar_system", "Calendar system", "Mankind", 64)
        val personaGender = FieldDef("persona_gender", "Gender", "Gender", 32)
        val personaCreatureUrl = FieldDef("persona_creature_url", "Creature URL", "https://example.com/creature", 256, isUrl = true)
        val personaCultureText = FieldDef("persona_culture_text", "Culture", "Culture", 64)

        val profileBioLink = FieldDef("profile_biolink", "Bio link", "https://example.com/bio", 256, isUrl = true)
        val profileArtLink = FieldDef("profile_artlink", "Art link", "https://example.com/art", 256, isUrl = true)
        val custom1Entry1 = FieldDef("custom_tag_1_entry1", "Entry 1", "Entry 1", 32)
        val custom1Entry2 = FieldDef("custom_tag_1_entry2", "Entry 2", "Entry 2", 32)
        val custom2Entry1 = FieldDef("custom_tag_2_entry1", "Entry 1", "Entry 1", 32)
        val custom2Entry2 = FieldDef("custom_tag_2_entry2", "Entry 2", "Entry 2", 32)
        val custom3Entry1 = FieldDef("custom_tag_3_entry1", "Entry 1", "Entry 1", 32)
        val custom3Entry2 = FieldDef("custom_tag_3_entry2", "Entry 2", "Entry 2", 32)

        tabSections[PersonaTab.PERSONA] = listOf(
            SectionSpec(
                "-- Persona --",
                listOf(
                    CellSpec("persona_name", "Persona name", "/persona name <name>", listOf(personaName), CellKind.STACKED_FIELDS),
                    CellSpec("persona_bio", "Bio", "/persona addbio <bio>", listOf(personaBio), CellKind.STACKED_FIELDS, clearLabel = "Clear"),
                    CellSpec("persona_year", "Birth year", "/persona birthyear <year>", listOf(personaYear, personaYearEra), CellKind.BIRTH_YEAR_ERA, clearLabel = "Clear"),
                    CellSpec("persona_age", "Character age", "/persona age <age>", listOf(personaAge), CellKind.STACKED_FIELDS),
                    CellSpec("persona_birth_month", "Birth month", "Select a month; this sets the calendar used for age/birth-year math.", listOf(personaBirthMonth, personaCalendarSystem), CellKind.MONTH_SELECTOR, clearLabel = "Clear"),
                    CellSpec("persona_gender", "Gender", "No command (local profile field).", listOf(personaGender), CellKind.STACKED_FIELDS, showApply = false),
                    CellSpec("persona_creature", "Creature", "/cex creature <url>", listOf(personaCreatureUrl), CellKind.STACKED_FIELDS, clearLabel = "Clear"),
                    CellSpec("persona_culture", "Culture", "/cex culture <text>", listOf(personaCultureText), CellKind.STACKED_FIELDS, clearLabel = "Clear")
                )
            )
        )

        tabSections[PersonaTab.PROFILE] = listOf(
            SectionSpec(
                "-- Public Profile --",
                listOf(
                    CellSpec("profile_biolink", "Bio link", "/cexbio <biolink>", listOf(profileBioLink), CellKind.STACKED_FIELDS, clearLabel = "Clear"),
                    CellSpec("profile_artlink", "Art link", "/cex art <artlink>", listOf(profileArtLink), CellKind.STACKED_FIELDS, clearLabel = "Clear")
                )
            ),
            SectionSpec(
                "-- Appearance --",
                listOf(
                    CellSpec(
                        "profile_card_color",
                        "Card color",
                        "/cex cardcolor <color_id>",
                        emptyList(),
                        CellKind.INLINE_COLOR_PICKER,
                        clearLabel = "Clear"
                    )
                )
            ),
            SectionSpec(
                "-- Visibility --",
                listOf(
                    CellSpec(
                        "profile_creature_visibility",
                        "Creature visibility",
                        "/cex hidecreature | /cex listca",
                        emptyList(),
                        CellKind.CREATURE_VISIBILITY,
                        applyLabel = "Hide"
                    )
                )
            )
        )

        tabSections[PersonaTab.CUSTOM_TAGS] = listOf(
            SectionSpec("Slot 1", listOf(CellSpec("custom_slot_1", "Slot 1", "/cex customtag set 1 <entry1> <entry2>", listOf(custom1Entry1, custom1Entry2), CellKind.CUSTOM_TAG_SLOT, applyLabel = "Save", clearLabel = "Delete", slotIndex = 1))),
            SectionSpec("Slot 2", listOf(CellSpec("custom_slot_2", "Slot 2", "/cex customtag set 2 <entry1> <entry2>", listOf(custom2Entry1, custom2Entry2), CellKind.CUSTOM_TAG_SLOT, applyLabel = "Save", clearLabel = "Delete", slotIndex = 2))),
            SectionSpec("Slot 3", listOf(CellSpec("custom_slot_3", "Slot 3", "/cex customtag set 3 <entry1> <entry2>", listOf(custom3Entry1, custom3Entry2), CellKind.CUSTOM_TAG_SLOT, applyLabel = "Save", clearLabel = "Delete", slotIndex = 3)))
        )
    }

    private var activeTab = PersonaTab.PERSONA
    private var formScrollPx = 0

    private fun computeViewLayout(): ViewLayout {
        // The panel is capped at 1000 px wide and keeps at least 8 px of margin on each side,
        // centred horizontally.
        val panelW = minOf(1000, field_22789 - 16)
        val panelH = field_22790 - 22
        val panelX = (field_22789 - panelW) / 2
        val panelY = 10

        val innerX = panelX + 8
        val innerW = panelW - 16
        val titleBarH = 22
        val contentTop = panelY + titleBarH + 8
        val contentH = panelH - titleBarH - 16

        val compact = panelW < 720
        var leftNavW = if (compact) 90 else 110
        var rightRailW = if (compact) 200 else 240
        val gap = 8
        val minFormW = if (compact) 300 else 360
        var formW = innerW - leftNavW - rightRailW - gap * 2

        // Make room for the form: shrink the right rail first, then the left nav.
        if (formW < minFormW) {
            var deficit = minFormW - formW
            val railFloor = if (compact) 170 else 190
            val railShrink = (rightRailW - railFloor).coerceAtLeast(0)
            val useRail = deficit.coerceAtMost(railShrink)
            rightRailW -= useRail
            deficit -= useRail

            val navFloor = if (compact) 80 else 80
            val navShrink = (leftNavW - navFloor).coerceAtLeast(0)
            val useNav = deficit.coerceAtMost(navShrink)
            leftNavW -= useNav
            deficit -= useNav

            formW = innerW - leftNavW - rightRailW - gap * 2
            if (deficit > 0) {
                rightRailW = (rightRailW - deficit).coerceAtLeast(150)
                formW = innerW - leftNavW - rightRailW - gap * 2
            }
        }

        // This 220 px floor applies even when the columns no longer fit in innerW.
        formW = formW.coerceAtLeast(220)

        val formX = innerX + leftNavW + gap
        val rightX = formX + formW + gap

        val swatchGridH = 26
        val previewY = contentTop
        val gridGapH = 8
        val rightRailAvailable = (contentH - swatchGridH - gridGapH).coerceAtLeast(120)

        val minPreviewH = 88
        val minReplyH = 72
        val previewMax = (rightRailAvailable - minReplyH).coerceAtLeast(minPreviewH)
        // coerceIn cannot throw because previewMax is never below minPreviewH. Example: contentH
        // 400 gives 366 available, so previewH is 204 and replyH is 162.
        val previewH = (rightRailAvailable * 0.56f).toInt().coerceIn(minPreviewH, previewMax)
        // Preview, a 4 px gap, the swatch row, another 4 px gap, then the reply. The two 4 px gaps
        // equal gridGapH, so with no clamping the stack fills contentH exactly.
        val replyY = previewY + previewH + 4 + swatchGridH + 4
        val replyH = (rightRailAvailable - previewH).coerceAtLeast(minReplyH)

        return ViewLayout(
            panel = Rect(panelX, panelY, panelW, panelH),
            leftNav = Rect(innerX, contentTop, leftNavW, contentH),
            formArea = Rect(formX, contentTop, formW, contentH),
            rightRail = Rect(rightX, contentTop, rightRailW, contentH),
            preview = Rect(rightX, previewY, rightRailW, previewH),
            swatchRegion = Rect(rightX, previewY + previewH + 4, rightRailW, swatchGridH),
            reply = Rect(rightX, replyY, rightRailW, replyH),
            titleBarY = panelY + 22
        )
    }

    private fun computeFormLayout(ui: ViewLayout): FormLayout {
        val tabs = tabSections[activeTab] ?: emptyList()
        val viewport = Rect(ui.formArea.x + 8, ui.formArea.y + 8, ui.formArea.w - 16, ui.formArea.h - 16)

        val contentTotal = computeContentHeight(tabs, viewport.w)
        val maxScroll = (contentTotal - viewport.h).coerceAtLeast(0)
        // Re-clamped on every layout so a shrunk window or a shorter tab never leaves the form
        // scrolled past its end. maxScroll is at least 0, so coerceIn is valid.
        formScrollPx = formScrollPx.coerceIn(0, maxScroll)

        val headings = mutableListOf<HeadingFrame>()
        val cells = mutableListOf<CellFrame>()
        var cursor = 0
        // The spacing here (22 per heading, 6 between cells, 12 between sections) must stay
        // identical to computeContentHeight, or maxScroll will not match the real content height.
        tabs.forEachIndexed { sectionIndex, section ->
            val headingY = viewport.y + cursor - formScrollPx
            val headingTextX = viewport.x
            val headingRuleStart = headingTextX + field_22793.method_1727(section.title) + 8
            val headingRuleEnd = viewport.x + viewport.w - 2
            headings.add(
                HeadingFrame(
                    title = section.title,
                    x = headingTextX,
                    y = headingY,
                    ruleX1 = headingRuleStart.coerceAtMost(headingRuleEnd),
                    ruleX2 = headingRuleEnd
                )
            )
            cursor += 22

            section.cells.forEachIndexed { cellIndex, spec ->
                val h = cellHeight(spec, viewport.w)
                // Every cell gets a frame, including those scrolled outside the viewport.
                val cellRect = Rect(viewport.x, viewport.y + cursor - formScrollPx, viewport.w, h)
                cells.add(buildCellFrame(spec, cellRect, viewport.w))
                cursor += h
                if (cellIndex != section.cells.lastIndex) cursor += 6
            }

            if (sectionIndex != tabs.lastIndex) cursor += 12
        }

        return FormLayout(headings, cells, contentTotal, viewport, maxScroll)
    }

    private fun computeContentHeight(sections: List<SectionSpec>, contentWidth: Int): Int {
        if (sections.isEmpty()) return 0
        var out = 0
        sections.forEachIndexed { sectionIndex, section ->
            out += 22
            section.cells.forEachIndexed { cellIndex, spec ->
                out += cellHeight(spec, contentWidth)
                if (cellIndex != section.cells.lastIndex) out += 6
            }
            if (sectionIndex != sections.lastIndex) out += 12
        }
        return out
    }

    private fun buildCellFrame(spec: CellSpec, rect: Rect, contentWidth: Int): CellFrame {
        // An 8x8 info marker inset 7 px from the cell's top-right corner.
        val infoRect = Rect(rect.x + rect.w - 15, rect.y + 8, 8, 8)
        val applyW = 56
        val clearW = if (spec.clearLabel != null) 56 else 0
        // The action buttons sit on a row 24 px above the cell bottom.
        val actionY = rect.y + rect.h - 24
        // The color picker has no apply button; its clear button sits at the right edge.
        val applyRect = if (spec.kind == CellKind.INLINE_COLOR_PICKER) {
            null
        } else {
            if (spec.showApply) Rect(rect.x + 8, actionY, applyW, 16) else null
        }
        val clearRect = when (spec.kind) {
            CellKind.INLINE_COLOR_PICKER -> Rect(rect.x + rect.w - 64, actionY, 56, 16)
            else -> if (clearW > 0) Rect(rect.x + 8 + applyW + 6, actionY, clearW, 16) else null
        }

        val fieldRects = mutableListOf<Pair<String, Rect>>()
        val colorSwatches = mutableListOf<SwatchFrame>()
        var colorReadoutY: Int? = null
        var selectorLeftRect: Rect? = null
        var selectorRightRect: Rect? = null
        when (spec.kind) {
            CellKind.STACKED_FIELDS -> {
                // Fields start 24 px down, below the cell label, and stack on a 20 px pitch (16 px
                // field plus 4 px gap).
                var yy = rect.y + 24
                spec.fields.forEach { def ->
                    fieldRects.add(def.key to Rect(rect.x + 8, yy, rect.w - 16, 16))
                    yy += 20
                }
            }

            CellKind.BIRTH_YEAR_ERA -> {
                // Only the year gets a text box. The remaining 88 px on the right hold the two 30
                // px era toggles, placed 74 px and 40 px in from the right edge.
                val fieldRect = Rect(rect.x + 8, rect.y + 24, (rect.w - 88).coerceAtLeast(70), 16)
                if (spec.fields.isNotEmpty()) {
                    fieldRects.add(spec.fields[0].key to fieldRect)
                }
                val toggleY = rect.y + 24
                selectorLeftRect = Rect(rect.x + rect.w - 74, toggleY, 30, 16)
                selectorRightRect = Rect(rect.x + rect.w - 40, toggleY, 30, 16)
            }

            CellKind.CUSTOM_TAG_SLOT -> {
                val fieldY = rect.y + 48
                val gap = 6
                // The right field takes whatever width remains, so the pair always ends 8 px from
                // the right edge. Example: rect.w 401 gives fw 189 on the left and 190 on the
                // right.
                val fw = ((rect.w - 16 - gap) / 2).coerceAtLeast(50)
                val leftRect = Rect(rect.x + 8, fieldY, fw, 16)
                val rightRect = Rect(leftRect.x + fw + gap, fieldY, rect.x + rect.w - 8 - (leftRect.x + fw + gap), 16)
                // With fewer than two field definitions, the slot gets no input boxes at all.
                if (spec.fields.size >= 2) {
                    fieldRects.add(spec.fields[0].key to leftRect)
                    fieldRects.add(spec.fields[1].key to rightRect)
                }
            }

            CellKind.INLINE_COLOR_PICKER -> {
                val grid = colorGridMetrics(contentWidth)
                val cols = grid.cols
                val sw = grid.swatchW
                val sh = grid.swatchH
                val startX = rect.x + 8
                val startY = rect.y + 24
                // Swatches are laid out row-major. cols must be non-zero, or the Int % and / below
                // throw.
                NativeComposerCore.emoteColors.forEachIndexed { idx, color ->
                    val col = idx % cols
                    val row = idx / cols
                    val x = startX + col * sw
                    val y = startY + row * sh
                    colorSwatches.add(SwatchFrame(color = color, rect = Rect(x, y, sw, sh)))
                }
                colorReadoutY = rect.y + rect.h - 20
            }

            CellKind.MONTH_SELECTOR -> {
                // In a month selector the two selector rects are stacked full-width rows at +24
                // and +44, not a left/right pair.
                selectorLeftRect = Rect(rect.x + 8, rect.y + 24, rect.w - 16, 16)
                selectorRightRect = Rect(rect.x + 8, rect.y + 44, rect.w - 16, 16)
            }

            // This cell has no fields. It shows only its apply button, labelled "Hide".
            CellKind.CREATURE_VISIBILITY -> Unit
        }

        return CellFrame(
            spec = spec,
            rect = rect,
            infoRect = infoRect,
            applyRect = applyRect,
            clearRect = clearRect,
            fieldRects = fieldRects,
            colorSwatches = colorSwatches,
            colorReadoutY = colorReadoutY,
            selectorLeftRect = selectorLeftRect,
            selectorRightRect = selectorRightRect
        )
    }

}

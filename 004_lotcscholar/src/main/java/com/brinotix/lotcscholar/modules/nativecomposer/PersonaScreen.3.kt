package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.ui.anim.Easing
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.widgets.TabButton
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_4068
import net.minecraft.class_7532

class PersonaScreen(private val context: ClientContext) : LegacyScreen() {

    private enum class PersonaTab(val label: String) {
        PERSONA("Persona"),
        PROFILE("Profile"),
        CUSTOM_TAGS("Custom Tags")
    }

    private enum class CellKind {
        STACKED_FIELDS,
        BIRTH_YEAR_ERA,
        CREATURE_VISIBILITY,
        INLINE_COLOR_PICKER,
        MONTH_SELECTOR,
        CUSTOM_TAG_SLOT
    }

    private var activeTab = PersonaTab.PERSONA
    private var rpPopupOpen = false
    private var deleteConfirmOpen = false
    private var deleteConfirmPersonaId: String? = null
    private var creatureHidden = false
    private val tabHoverStartedAt: MutableMap<PersonaTab, Long> = mutableMapOf()

    private fun renderDeletePersonaConfirm(dc: class_332, ui: ViewLayout, mouseX: Double, mouseY: Double) {
        val layout = computeDeleteConfirmLayout(ui) ?: return
        // The dim overlay covers the whole panel and is drawn before the modal so the modal sits
        // on top of it.
        dc.method_25294(ui.panel.x, ui.panel.y, ui.panel.x + ui.panel.w, ui.panel.y + ui.panel.h, withAlpha(0xFF000000.toInt(), 110))
        fillPanel(dc, layout.first, 0xFF2E2E18.toInt(), 0xFFB8B87A.toInt())
        val title = "Delete Persona"
        val text = "Are you sure you want to delete this character?"
        val textX = layout.first.x + 10
        val textY = layout.first.y + 8
        dc.method_51439(field_22793, class_2561.method_43470(title), textX, textY, 0xFFE8C84A.toInt(), false)
        // The width passed here keeps the text within the modal minus the 10-pixel padding on each
        // side.
        dc.method_51439(field_22793, class_2561.method_43470(field_22793.method_27523(text, layout.first.w - 20)), textX, textY + 12, 0xFFC8C8A0.toInt(), false)
        val noHovered = layout.second.contains(mouseX, mouseY)
        val yesHovered = layout.third.contains(mouseX, mouseY)
        TabButton.render(dc, field_22793, layout.second.x, layout.second.y, layout.second.w, layout.second.h, "No", false, noHovered)
        TabButton.render(dc, field_22793, layout.third.x, layout.third.y, layout.third.w, layout.third.h, "Yes", false, yesHovered)
    }

    // Modal, "No" button and "Yes" button rectangles; null while the dialog is closed.
    private fun computeDeleteConfirmLayout(ui: ViewLayout): Triple<Rect, Rect, Rect>? {
        if (!deleteConfirmOpen) return null
        // The 200 floor is applied after the panel-minus-24 cap, so it wins on narrow panels. A
        // 300-wide panel gives 276. A 180-wide panel still gives 200, which is 10 pixels wider
        // than the panel on each side.
        val modalW = 320.coerceAtMost(ui.panel.w - 24).coerceAtLeast(200)
        val modalH = 84
        val modalX = ui.panel.x + (ui.panel.w - modalW) / 2
        val modalY = ui.panel.y + (ui.panel.h - modalH) / 2
        val modal = Rect(modalX, modalY, modalW, modalH)
        val buttonW = 72
        val buttonH = 16
        val buttonGap = 10
        // The buttons sit 10 pixels above the modal's bottom edge. With a height of 84 that is
        // modal.y + 58.
        val buttonY = modal.y + modal.h - buttonH - 10
        // The two buttons sit symmetrically around the modal's centre, 10 pixels apart. For a
        // modal 320 wide at x, No starts at x+83 and Yes at x+165.
        val noRect = Rect(modal.x + modal.w / 2 - buttonGap / 2 - buttonW, buttonY, buttonW, buttonH)
        val yesRect = Rect(modal.x + modal.w / 2 + buttonGap / 2, buttonY, buttonW, buttonH)
        return Triple(modal, noRect, yesRect)
    }

    // While the dialog is open every click is consumed; clicks outside the modal dismiss it.
    private fun handleDeletePersonaConfirmClick(mouseX: Double, mouseY: Double, ui: ViewLayout): Boolean {
        // Returns false only while the dialog is closed, so the caller can route the click
        // elsewhere.
        val layout = computeDeleteConfirmLayout(ui) ?: return false
        val modal = layout.first
        val noRect = layout.second
        val yesRect = layout.third
        return when {
            noRect.contains(mouseX, mouseY) -> {
                closeDeletePersonaConfirm()
                true
            }
            yesRect.contains(mouseX, mouseY) -> {
                val personaId = deleteConfirmPersonaId
                // With no pending persona id, Yes behaves like No.
                if (personaId != null) {
                    deletePersonaSnapshot(personaId)
                } else {
                    closeDeletePersonaConfirm()
                }
                true
            }
            // Clicks inside the modal that miss both buttons are swallowed without closing it.
            modal.contains(mouseX, mouseY) -> true
            else -> {
                closeDeletePersonaConfirm()
                true
            }
        }
    }

    private fun drawSavedHeadTexture(dc: class_332, texturePath: String, x: Int, y: Int, size: Int): Boolean {
        // Returns false without drawing when the path is blank or is not parsed into an
        // identifier, so the caller can fall back.
        val sprite = parseIdentifier(texturePath) ?: return false
        class_7532.method_44445(dc, sprite, x, y, size, true, false, -1)
        return true
    }

    private fun parseIdentifier(raw: String?): class_2960? {
        // Null and whitespace-only input both end up blank here and yield null.
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        return class_2960.method_12829(value)
    }

    private fun renderLeftNav(dc: class_332, mx: Int, my: Int, ui: ViewLayout) {
        val tabH = 26
        val gap = 4
        // Tabs keep at least 64 pixels of width even when the nav is narrower.
        val tabW = (ui.leftNav.w - 10).coerceAtLeast(64)
        var yy = ui.leftNav.y + 8
        val reducedMotion = context.config.current.ui.reducedMotion
        val now = System.currentTimeMillis()
        for (tab in PersonaTab.entries) {
            val rect = Rect(ui.leftNav.x + 6, yy, tabW, tabH)
            val hovered = rect.contains(mx.toDouble(), my.toDouble())
            val selected = tab == activeTab

            // putIfAbsent keeps the time the hover began, so the ease is measured from hover
            // entry. Leaving the tab removes the entry, so the next hover restarts the ease.
            if (hovered && !selected) tabHoverStartedAt.putIfAbsent(tab, now) else if (!selected) tabHoverStartedAt.remove(tab)

            if (selected) {
                dc.method_25294(rect.x, rect.y, rect.x + 3, rect.y + rect.h, 0xFFB8B87A.toInt())
                dc.method_25294(rect.x + 3, rect.y, rect.x + rect.w, rect.y + rect.h, 0xFF2E2E18.toInt())
                dc.method_73198(rect.x + 3, rect.y, rect.w - 3, rect.h, 0xFF6B6B35.toInt())
            } else if (hovered) {
                dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0x30B8B87A)
                dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF4A4A28.toInt())
            } else {
                dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0xFF1A1A0A.toInt())
                dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF4A4A28.toInt())
            }

            // The label slides up to 3 pixels. A selected tab always gets 3. With reduced motion a
            // hovered tab jumps straight to 3; otherwise it eases there over 120 ms.
            val labelShift = if (selected) 3 else if (hovered) {
                // With no recorded start, progress is measured from now, which starts the slide at
                // its beginning.
                val start = tabHoverStartedAt[tab] ?: now
                if (reducedMotion) 3 else (Easing.easeOutCubic(Easing.progress(start, 120L)) * 3f).toInt()
            } else {
                0
            }
            val labelColor = when {
                selected -> 0xFFE8C84A.toInt()
                hovered -> 0xFFC8C8A0.toInt()
                else -> 0xFF9A9A70.toInt()
            }
            val animatedLabel = TabButton.resolveLabel(
                textRenderer = field_22793,
                label = tab.label,
                maxWidth = (rect.w - 10).coerceAtLeast(1),
                hovered = hovered || selected,
                active = true,
                cycleKey = "persona-nav-${tab.name}",
                reducedMotion = reducedMotion
            )
            val drawX = rect.x + 6 + labelShift
            val drawY = rect.y + ((rect.h - field_22793.field_2000) / 2) + 1
            dc.method_51439(field_22793, class_2561.method_43470(animatedLabel), drawX, drawY, labelColor, false)

            // Each tab steps down by 30 pixels, so tab i starts at leftNav.y + 8 + 30 * i.
            yy += tabH + gap
        }
        renderPersonaActionControls(dc, ui, mx.toDouble(), my.toDouble())
    }

    private fun renderFormArea(dc: class_332, mx: Int, my: Int, ui: ViewLayout, formLayout: FormLayout) {
        dc.method_44379(formLayout.innerRect.x, formLayout.innerRect.y, formLayout.innerRect.x + formLayout.innerRect.w, formLayout.innerRect.y + formLayout.innerRect.h)

        for (heading in formLayout.headings) {
            // A heading is skipped when its 14-pixel band ends at or above the inner top, or
            // starts at or below the inner bottom.
            if (heading.y + 14 <= formLayout.innerRect.y || heading.y >= formLayout.innerRect.y + formLayout.innerRect.h) continue
            dc.method_51439(field_22793, class_2561.method_43470(heading.title), heading.textX, heading.y, 0xFFE8C84A.toInt(), false)
            if (heading.ruleEndX > heading.ruleStartX) {
                dc.method_25294(heading.ruleStartX, heading.y + (field_22793.field_2000 / 2) + 1, heading.ruleEndX, heading.y + (field_22793.field_2000 / 2) + 2, 0xFF4A4A28.toInt())
            }
        }

        val animatedMx = mx.toDouble()
        val animatedMy = my.toDouble()
        for (cell in formLayout.cells) {
            // Cells that do not overlap the inner rect are not drawn at all.
            if (!cell.rect.intersects(formLayout.innerRect)) continue
            renderCell(dc, cell, animatedMx, animatedMy)
        }

        dc.method_44380()
        // The scrollbar is drawn after the method_44380 call, outside the region opened at the top
        // of this method.
        renderFormScrollbar(dc, formLayout)
    }

    private fun renderFormFields(dc: class_332, mx: Int, my: Int, delta: Float, formLayout: FormLayout) {
        dc.method_44379(formLayout.innerRect.x, formLayout.innerRect.y, formLayout.innerRect.x + formLayout.innerRect.w, formLayout.innerRect.y + formLayout.innerRect.h)
        // Only children that are class_4068 are drawn; any other child is ignored here.
        for (child in method_25396()) {
            if (child is class_4068) {
                child.method_25394(dc, mx, my, delta)
            }
        }
        dc.method_44380()
    }

    private fun renderCell(dc: class_332, cell: CellFrame, mouseX: Double, mouseY: Double) {
        val rect = cell.rect
        val hovered = rect.contains(mouseX, mouseY)
        fillPanel(dc, rect, 0xFF2E2E18.toInt(), if (hovered) 0xFF6B6B35.toInt() else 0xFF4A4A28.toInt())

        val labelX = rect.x + 8
        val labelY = rect.y + 8
        dc.method_51439(field_22793, class_2561.method_43470(cell.spec.label), labelX, labelY, 0xFFC8C8A0.toInt(), false)
        val infoLabel = "\u24D8"
        // The info glyph is centred in infoRect. The offset is clamped at 0, so a glyph wider than
        // the rect starts at its left edge.
        val infoX = cell.infoRect.x + ((cell.infoRect.w - field_22793.method_1727(infoLabel)) / 2).coerceAtLeast(0)
        val infoY = cell.infoRect.y + ((cell.infoRect.h - field_22793.field_2000) / 2).coerceAtLeast(0)
        dc.method_51439(field_22793, class_2561.method_43470(infoLabel), infoX, infoY, 0xFF5A5A30.toInt(), false)

        when (cell.spec.kind) {
            CellKind.CREATURE_VISIBILITY -> {
                val status = if (creatureHidden) "Currently hidden" else "Currently visible"
                dc.method_51439(field_22793, class_2561.method_43470(status), rect.x + 8, rect.y + 28, 0xFF9A9A70.toInt(), false)
            }
            CellKind.STACKED_FIELDS -> {
                // Sub-labels appear only when the cell stacks more than one field. Each is drawn
                // 10 pixels above its field, and keys missing from the spec are skipped.
                if (cell.spec.fields.size > 1) {
                    for ((key, fieldRect) in cell.fieldRects) {
                        val field = cell.spec.fields.firstOrNull { it.key == key } ?: continue
                        dc.method_51439(field_22793, class_2561.method_43470(field.label), fieldRect.x, fieldRect.y - 10, 0xFF5A5A30.toInt(), false)
                    }
                }
            }
            CellKind.MONTH_SELECTOR -> renderBirthMonthSelector(dc, cell, mouseX, mouseY)
            CellKind.BIRTH_YEAR_ERA -> renderBirthYearEraControls(dc, cell, mouseX, mouseY)
            CellKind.INLINE_COLOR_PICKER -> renderInlineColorPicker(dc, cell, mouseX, mouseY)
            CellKind.CUSTOM_TAG_SLOT -> renderCustomTagPreview(dc, cell)
        }

        // The bio overflow preview is suppressed while the RP popup is open.
        if (cell.spec.id == "persona_bio" && !rpPopupOpen) {
            renderBioFieldOverflowPreview(dc, cell, mouseX, mouseY)
        }

        cell.applyRect?.let {
            TabButton.render(
                dc = dc,
                textRenderer = field_22793,
                x = it.x,
                y = it.y,
                w = it.w,
                h = it.h,
                label = applyLabelFor(cell.spec),
                active = false,
                hovered = it.contains(mouseX, mouseY)
            )
        }

        cell.clearRect?.let {
            // A clear button is drawn only when clearLabelFor returns a label, even if clearRect
            // is set.
            val clearLabel = clearLabelFor(cell.spec) ?: return@let
            TabButton.render(
                dc = dc,
                textRenderer = field_22793,
                x = it.x,
                y = it.y,
                w = it.w,
                h = it.h,
                label = clearLabel,
                active = false,
                hovered = it.contains(mouseX, mouseY)
            )
        }

        // The unsaved marker applies only to cells that have fields and show Apply.
        if (cell.spec.fields.isNotEmpty() && cell.spec.showApply && isUnsaved(cell.spec)) {
            val unsavedLabel = "unsaved"
            val unsavedWidth = field_22793.method_1727(unsavedLabel)
            // The 5-pixel swatch plus a 3-pixel gap precede the text. The text therefore ends 10
            // pixels left of the cell's inner 8-pixel right padding.
            val unsavedX = rect.x + rect.w - 8 - unsavedWidth - 10
            // The marker aligns with the apply button when present, otherwise 24 pixels above the
            // cell bottom.
            val unsavedY = (cell.applyRect?.y ?: (rect.y + rect.h - 24)) + 5
            dc.method_25294(unsavedX, unsavedY, unsavedX + 5, unsavedY + 5, 0xFFE8C84A.toInt())
            dc.method_51439(field_22793, class_2561.method_43470(unsavedLabel), unsavedX + 8, unsavedY - 2, 0xFF9A9A70.toInt(), false)
        }
    }

}

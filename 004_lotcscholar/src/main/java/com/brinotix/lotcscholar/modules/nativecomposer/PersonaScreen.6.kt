package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import net.minecraft.class_10799
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_332
import net.minecraft.class_342

class PersonaScreen : LegacyScreen() {
    private val fields: MutableMap<String, class_342>
    private val rpScrollTexture: class_2960
    private val rpScrollTextureWidth: Int
    private val rpScrollTextureHeight: Int

    private var rpPopupOpen = false
    private var rpPopupPageIndex = 0
    private val rpPopupPrevTexture: class_2960
    private val rpPopupPrevHoverTexture: class_2960
    private val rpPopupPrevDisabledTexture: class_2960
    private val rpPopupNextTexture: class_2960
    private val rpPopupNextHoverTexture: class_2960
    private val rpPopupNextDisabledTexture: class_2960
    private val rpPopupNavTextureW: Int
    private val rpPopupNavTextureH: Int
    private val rpPopupNavHitW: Int
    private val rpPopupNavHitH: Int

    private fun buildRpPopupLines(maxWidth: Int): List<RpPopupLine> {
        // The name falls back to the player's profile name, or to "Unknown" when there is no
        // player.
        val playerName = field_22787?.field_1724?.method_7334()?.name() ?: "Unknown"
        val name = fields["persona_name"]?.method_1882()?.trim().orEmpty().ifBlank { playerName }
        val bio = fields["persona_bio"]?.method_1882()?.trim().orEmpty().ifBlank { "(none)" }
        val age = fields["persona_age"]?.method_1882()?.trim().orEmpty().ifBlank { "-" }
        val year = fields["persona_year"]?.method_1882()?.trim().orEmpty().ifBlank { "-" }
        val gender = fields["persona_gender"]?.method_1882()?.trim().orEmpty().ifBlank { "-" }
        val creature = fields["persona_creature_url"]?.method_1882()?.trim().orEmpty()
        val culture = fields["persona_culture_text"]?.method_1882()?.trim().orEmpty().ifBlank { "-" }
        val system = selectedCalendarSystem()
        val month = selectedBirthMonthOption(system)?.monthName ?: "-"
        val tags = buildCustomTagSummary().trim()

        val lines = mutableListOf<RpPopupLine>()
        appendLabelValuePopupLines(lines, "Name", name, maxWidth)
        appendLabelValuePopupLines(lines, "Age", age, maxWidth)
        appendLabelValuePopupLines(lines, "Birth year", year, maxWidth)
        appendLabelValuePopupLines(lines, "Birth month", month, maxWidth)
        appendLabelValuePopupLines(lines, "Gender", gender, maxWidth)
        appendLabelValuePopupLines(lines, "Culture", culture, maxWidth)
        if (tags.isNotBlank()) {
            appendLabelValuePopupLines(lines, "Tags", tags, maxWidth)
        }
        lines.add(RpPopupLine())
        // This header has a page break, so the bio always starts a new page. The blank line before
        // it ends the previous page.
        lines.add(RpPopupLine("Bio: ", "", true))
        wrapStringToWidth(bio, maxWidth).forEach { lines.add(RpPopupLine(value = it)) }
        if (creature.isNotBlank()) {
            // The creature entry is forced onto its own page.
            appendLabelValuePopupLines(lines, "Creature", creature, maxWidth, true)
        }
        return lines
    }

    // Splits a label/value pair into width-limited lines; only the first line carries the label.
    private fun appendLabelValuePopupLines(
        lines: MutableList<RpPopupLine>,
        label: String,
        value: String,
        maxWidth: Int,
        pageBreakBeforeFirstLine: Boolean = false
    ) {
        val safeValue = value.ifBlank { "-" }.trim()
        val labelPrefix = "$label: "
        val labelWidth = field_22793.method_1727(labelPrefix)
        // The first line shares its row with the label, so it gets less room. For example, with a
        // width of 176 and a label width of 40, the first line gets 136. It is kept at least 1 so
        // the split still advances.
        val firstMax = (maxWidth - labelWidth).coerceAtLeast(1)
        var remaining = safeValue
        var isFirst = true
        while (remaining.isNotEmpty()) {
            val width = if (isFirst) firstMax else maxWidth
            var piece = field_22793.method_27523(remaining, width).trimEnd()
            // When the width cannot fit even one character, take one anyway so `remaining` always
            // shrinks; without this the loop would never end.
            if (piece.isEmpty()) piece = remaining.take(1)
            if (isFirst) {
                lines.add(RpPopupLine(labelPrefix, piece, pageBreakBeforeFirstLine))
                isFirst = false
            } else {
                lines.add(RpPopupLine(value = piece))
            }
            // `piece` was only end-trimmed, so its length is a prefix of `remaining`; trimming the
            // start drops the space left at the break.
            remaining = remaining.substring(piece.length).trimStart()
        }
        if (isFirst) {
            lines.add(RpPopupLine(labelPrefix, "-"))
        }
    }

    private fun computeRpPopupPages(layout: RpPopupLayout): List<List<RpPopupLine>> {
        // This must equal `bodyMaxW` in `renderRpPopup`, or lines wrapped here would be cut off
        // there. For example, a text rect 200 wide gives 176.
        val textMaxWidth = (layout.textRect.w - 24).coerceAtLeast(1)
        val rawLines = buildRpPopupLines(textMaxWidth)
        val wrappedLines = mutableListOf<RpPopupLine>()
        rawLines.forEach { line ->
            if (line.label == null && line.value.isNotBlank() && field_22793.method_1727(line.value) > textMaxWidth) {
                val wrapped = wrapStringToWidth(line.value, textMaxWidth)
                // Only the first piece keeps the page break, so a wrapped line starts one new
                // page, not one per piece.
                wrapped.forEachIndexed { idx, piece ->
                    wrappedLines.add(RpPopupLine(value = piece, pageBreakBefore = line.pageBreakBefore && idx == 0))
                }
            } else {
                wrappedLines.add(line)
            }
        }
        // This must match the line step used when drawing, or pages would hold more lines than
        // fit.
        val lineHeight = field_22793.field_2000 + 1
        val visibleLines = (layout.textRect.h / lineHeight).coerceAtLeast(1)
        val pages = mutableListOf<List<RpPopupLine>>()
        var currentPage = mutableListOf<RpPopupLine>()
        wrappedLines.forEach { line ->
            if (line.pageBreakBefore && currentPage.isNotEmpty()) {
                pages.add(currentPage)
                currentPage = mutableListOf()
            }
            // The flag is cleared once it has been acted on, so it never affects later paging.
            currentPage.add(line.copy(pageBreakBefore = false))
            if (currentPage.size >= visibleLines) {
                pages.add(currentPage)
                currentPage = mutableListOf()
            }
        }
        if (currentPage.isNotEmpty()) {
            pages.add(currentPage)
        }
        // There is always at least one page, so `pages[rpPopupPageIndex]` is valid once the index
        // is clamped.
        return pages.ifEmpty { listOf(listOf(RpPopupLine(value = ""))) }
    }

    private fun computeRpPopupPaginationLayout(popup: RpPopupLayout): RpPopupPaginationLayout {
        val prevCenterX = 20
        val nextCenterX = 112
        val rowBottomGap = 33
        // The nav row sits one hit height plus a 33-pixel gap above the popup's bottom edge.
        val navRowY = popup.rect.y + popup.rect.h - rpPopupNavHitH - rowBottomGap
        val prevRect = Rect(popup.rect.x + prevCenterX, navRowY, rpPopupNavHitW, rpPopupNavHitH)
        // `nextCenterX` is measured from the popup's right edge to the button's right side,
        // mirroring the previous button.
        val nextRect = Rect(popup.rect.x + popup.rect.w - nextCenterX - rpPopupNavHitW, navRowY, rpPopupNavHitW, rpPopupNavHitH)
        val indicatorY = popup.rect.y + 10
        return RpPopupPaginationLayout(prevRect, nextRect, indicatorY)
    }

    private fun renderRpPopupNavTexture(
        graphics: class_332,
        rect: Rect,
        texture: class_2960,
        hoverTexture: class_2960,
        disabledTexture: class_2960,
        hovered: Boolean,
        enabled: Boolean
    ) {
        val renderTexture = if (!enabled) disabledTexture else if (hovered) hoverTexture else texture
        // Centers the texture in the hit rect. The offset goes negative if the texture is larger
        // than the rect.
        val drawX = rect.x + ((rect.w - rpPopupNavTextureW) / 2)
        val drawY = rect.y + ((rect.h - rpPopupNavTextureH) / 2)
        graphics.method_25290(
            class_10799.field_56883,
            renderTexture,
            drawX,
            drawY,
            0f,
            0f,
            rpPopupNavTextureW,
            rpPopupNavTextureH,
            rpPopupNavTextureW,
            rpPopupNavTextureH
        )
    }

    /**
     * Pages are recomputed here so the buttons follow the current page count. Every click returns
     * true, so the popup takes all input while open, and a click outside it closes it.
     */
    private fun handleRpPopupClick(mouseX: Double, mouseY: Double, ui: ViewLayout): Boolean {
        val popup = computeRpPopupLayout(ui)
        val pages = computeRpPopupPages(popup)
        val maxPageIndex = (pages.size - 1).coerceAtLeast(0)
        val nav = computeRpPopupPaginationLayout(popup)
        val canGoPrev = rpPopupPageIndex > 0
        val canGoNext = rpPopupPageIndex < maxPageIndex
        // A disabled button does not catch the click. The click falls through to the
        // outside-the-popup check.
        if (canGoPrev && nav.prevHitRect.contains(mouseX, mouseY)) {
            rpPopupPageIndex = (rpPopupPageIndex - 1).coerceAtLeast(0)
            return true
        }
        if (canGoNext && nav.nextHitRect.contains(mouseX, mouseY)) {
            rpPopupPageIndex = (rpPopupPageIndex + 1).coerceAtMost(maxPageIndex)
            return true
        }
        if (!popup.rect.contains(mouseX, mouseY)) {
            rpPopupOpen = false
            return true
        }
        return true
    }

    private fun renderRpPopup(graphics: class_332, ui: ViewLayout, mouseX: Double, mouseY: Double) {
        val popup = computeRpPopupLayout(ui)
        graphics.method_25294(ui.panel.x, ui.panel.y, ui.panel.x + ui.panel.w, ui.panel.y + ui.panel.h, withAlpha(0x000000, 0x88))
        graphics.method_25290(
            class_10799.field_56883,
            rpScrollTexture,
            popup.rect.x,
            popup.rect.y,
            0f,
            0f,
            popup.rect.w,
            popup.rect.h,
            rpScrollTextureWidth,
            rpScrollTextureHeight
        )
        val pages = computeRpPopupPages(popup)
        val maxPageIndex = (pages.size - 1).coerceAtLeast(0)
        // The page count is rebuilt from the current fields and layout on every frame and can
        // shrink, so the stored index is clamped first.
        rpPopupPageIndex = rpPopupPageIndex.coerceIn(0, maxPageIndex)
        val currentLines = pages[rpPopupPageIndex]
        val lineHeight = field_22793.field_2000 + 1
        val nav = computeRpPopupPaginationLayout(popup)
        val title = "Persona Details"
        val titleX = popup.textRect.x + 6
        val titleMaxW = (popup.textRect.w - 18).coerceAtLeast(1)
        val titleText = field_22793.method_27523(title, titleMaxW)
        // The title is drawn at the indicator row near the popup top, above `textRect`.
        graphics.method_51439(field_22793, class_2561.method_43470(titleText), titleX, nav.indicatorY, 0xFF2A2A10.toInt(), false)

        val bodyX = popup.textRect.x + 2
        val bodyMaxW = (popup.textRect.w - 24).coerceAtLeast(1)
        // The right edge uses `bodyMaxW`, so this region matches the width the lines were wrapped
        // to.
        graphics.method_44379(
            popup.textRect.x + 2,
            popup.textRect.y,
            popup.textRect.x + 2 + bodyMaxW,
            popup.textRect.y + popup.textRect.h
        )
        var y = popup.textRect.y + 5
        currentLines.forEach { line ->
            if (line.label != null) {
                val labelText = field_22793.method_27523(line.label, bodyMaxW)
                graphics.method_51439(field_22793, class_2561.method_43470(labelText), bodyX, y, 0xFF2A2A10.toInt(), false)
                val labelWidth = field_22793.method_1727(labelText)
                val valueX = bodyX + labelWidth
                val valueMaxW = (bodyMaxW - labelWidth).coerceAtLeast(1)
                val valueText = field_22793.method_27523(line.value, valueMaxW)
                graphics.method_51439(field_22793, class_2561.method_43470(valueText), valueX, y, 0xFF2A2A10.toInt(), false)
            } else {
                val valueText = field_22793.method_27523(line.value, bodyMaxW)
                graphics.method_51439(field_22793, class_2561.method_43470(valueText), bodyX, y, 0xFF2A2A10.toInt(), false)
            }
            y += lineHeight
        }
        graphics.method_44380()

        val canGoPrev = rpPopupPageIndex > 0
        val canGoNext = rpPopupPageIndex < maxPageIndex
        val prevHovered = nav.prevHitRect.contains(mouseX, mouseY)
        val nextHovered = nav.nextHitRect.contains(mouseX, mouseY)
        renderRpPopupNavTexture(
            graphics,
            nav.prevHitRect,
            rpPopupPrevTexture,
            rpPopupPrevHoverTexture,
            rpPopupPrevDisabledTexture,
            prevHovered,
            canGoPrev
        )
        renderRpPopupNavTexture(
            graphics,
            nav.nextHitRect,
            rpPopupNextTexture,
            rpPopupNextHoverTexture,
            rpPopupNextDisabledTexture,
            nextHovered,
            canGoNext
        )
    }

}

package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.widgets.TabButton
import kotlin.math.max
import kotlin.math.sin
import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_8765

class PersonaScreen(private val context: ClientContext) : LegacyScreen(
    class_2561.method_43471("screen.lotcscholar.persona")
) {

    private var formScrollPx = 0
    private val fields: MutableMap<String, class_342> = linkedMapOf()
    private var selectedCardHex: String? = null
    /**
     * Maps a swatch hex to the time in milliseconds when its pop animation began.
     */
    private val swatchPopStartedAt: MutableMap<String, Long> = mutableMapOf()
    private var modelPitch = 0f
    private var mouseTrackingEnabled = false
    /**
     * A negative value highlights "<<", a positive value highlights ">>", and zero highlights
     * neither.
     */
    private var spinDirection = 0
    private var spinPaused = false
    private var skinWidget: class_8765? = null
    private var birthCalendarDropdownOpen = false
    private var birthMonthDropdownOpen = false

    private enum class YearEraMode(val key: String, val label: String) {
        FIRST_AGE("FA", "FA"),
        SECOND_AGE("SA", "SA")
    }

    private fun renderInlineColorPicker(dc: class_332, frame: CellFrame, mouseX: Double, mouseY: Double) {
        val font: class_327 = field_22793
        val now = System.currentTimeMillis()
        for (swatch in frame.swatches) {
            // Pop start times are keyed by the hex string exactly as stored, so this lookup is
            // case-sensitive, unlike the selection check below.
            val popStart = swatchPopStartedAt[swatch.color.hex]
            val scale = swatchScale(popStart, now, context.config.current.ui.reducedMotion)
            val rect = scaledRect(swatch.rect, scale)
            val fillColor = NativeComposerCore.parseColor(swatch.color.hex, 0xF0E8E8C8.toInt())
            dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, fillColor)
            val hovered = rect.contains(mouseX, mouseY)
            val labelBase = trimColorName(swatch.color.displayName, 6)
            val textColor = contrastTextForHex(swatch.color.hex)
            // This centres the label in the scaled rect. For example, a 40 px swatch with a 24 px
            // label starts the text 8 px in.
            val lx = rect.x + (rect.w - font.method_1727(labelBase)) / 2
            val ly = rect.y + (rect.h - font.field_2000) / 2 + 1
            dc.method_51439(
                font,
                class_2561.method_43470(labelBase),
                lx,
                ly,
                textColor,
                false
            )
            if (hovered) {
                // The hover outline is drawn after the label so it sits on top of the text.
                dc.method_73198(rect.x, rect.y, rect.w, rect.h, withAlpha(0xFFB8B87A.toInt(), 170))
            }
            // A null selection makes equals yield null, which fails the == true test, so no swatch
            // is outlined. Hex matching ignores case.
            if (selectedCardHex?.equals(swatch.color.hex, ignoreCase = true) == true) {
                // Outline alpha pulses over a 1.6 s cycle.
                val pulse = 0.6f + ((sin((now % 1600L) / 1600.0 * Math.PI * 2.0) + 1.0) * 0.2f).toFloat()
                // sin spans -1..1, so pulse runs 0.6 to 1.0 and alpha runs 153 to 255. The
                // coerceIn only guards float rounding at the top end.
                val color = withAlpha(0xFFB8B87A.toInt(), (pulse * 255.0f).toInt().coerceIn(0, 255))
                drawOutline(dc, rect, color, 2)
            }
        }
        // With no selection or no matching colour, the label falls back to "-".
        val color = NativeComposerCore.emoteColors.firstOrNull { it.hex.equals(selectedCardHex, ignoreCase = true) }
        val selectedName = color?.displayName ?: "-"
        frame.currentLabelY?.let { yy ->
            dc.method_51439(
                font,
                class_2561.method_43470("Current: * $selectedName"),
                frame.rect.x + 8,
                yy,
                0xFF9A9A70.toInt(),
                false
            )
        }
    }

    private fun renderBirthYearEraControls(dc: class_332, frame: CellFrame, mouseX: Double, mouseY: Double) {
        val font: class_327 = field_22793
        val currentEra = selectedYearEraMode()
        val faRect = frame.selectorLeftRect
        val saRect = frame.selectorRightRect
        // Both selector rects are needed; if either is missing, neither era button is drawn. The
        // era hint below is still shown.
        if (faRect != null && saRect != null) {
            TabButton.render(
                dc,
                font,
                faRect.x,
                faRect.y,
                faRect.w,
                faRect.h,
                "FA",
                currentEra == YearEraMode.FIRST_AGE,
                faRect.contains(mouseX, mouseY)
            )
            TabButton.render(
                dc,
                font,
                saRect.x,
                saRect.y,
                saRect.w,
                saRect.h,
                "SA",
                currentEra == YearEraMode.SECOND_AGE,
                saRect.contains(mouseX, mouseY)
            )
        }
        val hint = "Era: ${currentEra.label}"
        dc.method_51439(
            font,
            class_2561.method_43470(hint),
            frame.rect.x + 8,
            frame.rect.y + 45,
            0xFF9A9A70.toInt(),
            false
        )
    }

    private fun renderBirthMonthSelector(dc: class_332, frame: CellFrame, mouseX: Double, mouseY: Double) {
        val font: class_327 = field_22793
        val calendar = selectedCalendarSystem()
        val selectedMonth = selectedBirthMonthOption(calendar)

        val calendarButtonRect = frame.selectorLeftRect
        val monthButtonRect = frame.selectorRightRect

        if (calendarButtonRect != null) {
            // Ten pixels are reserved for button padding. The minimum of 1 keeps the trim width
            // positive when the button is narrower than that.
            val label = font.method_27523("Calendar: ${calendar.label}", (calendarButtonRect.w - 10).coerceAtLeast(1))
            TabButton.render(
                dc,
                font,
                calendarButtonRect.x,
                calendarButtonRect.y,
                calendarButtonRect.w,
                calendarButtonRect.h,
                label,
                birthCalendarDropdownOpen,
                calendarButtonRect.contains(mouseX, mouseY)
            )
        }
        if (monthButtonRect != null) {
            val monthLabel = selectedMonth?.monthName ?: "-"
            val label =
                font.method_27523("Month: $monthLabel", (monthButtonRect.w - 10).coerceAtLeast(1))
            TabButton.render(
                dc,
                font,
                monthButtonRect.x,
                monthButtonRect.y,
                monthButtonRect.w,
                monthButtonRect.h,
                label,
                birthMonthDropdownOpen,
                monthButtonRect.contains(mouseX, mouseY)
            )
        }

        // The dropdown rows are drawn after both buttons so their lists paint over whatever lies
        // beneath.
        val rows = buildBirthDropdownRows(frame, calendar)
        for ((option, rect) in rows.calendarRows) {
            val hovered = rect.contains(mouseX, mouseY)
            dc.method_25294(
                rect.x,
                rect.y,
                rect.x + rect.w,
                rect.y + rect.h,
                if (hovered) 0x30B8B87A else 0xF0E8E8C8.toInt()
            )
            dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF4A4A28.toInt())
            val text = font.method_27523(option.label, (rect.w - 8).coerceAtLeast(1))
            dc.method_51439(
                font,
                class_2561.method_43470(text),
                rect.x + 4,
                rect.y + 3,
                0xFFC8C8A0.toInt(),
                false
            )
        }
        for ((option, rect) in rows.monthRows) {
            val hovered = rect.contains(mouseX, mouseY)
            dc.method_25294(
                rect.x,
                rect.y,
                rect.x + rect.w,
                rect.y + rect.h,
                if (hovered) 0x30B8B87A else 0xF0E8E8C8.toInt()
            )
            dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF4A4A28.toInt())
            val text = font.method_27523(option.monthName, (rect.w - 8).coerceAtLeast(1))
            dc.method_51439(
                font,
                class_2561.method_43470(text),
                rect.x + 4,
                rect.y + 3,
                0xFFC8C8A0.toInt(),
                false
            )
        }
    }

    private fun renderCustomTagPreview(dc: class_332, frame: CellFrame) {
        val font: class_327 = field_22793
        // Cells without a slot index draw no preview.
        val slotIndex = frame.spec.slotIndex ?: return
        val entry1 = fields["custom_tag_${slotIndex}_entry1"]?.method_1882()?.trim().orEmpty()
        val entry2 = fields["custom_tag_${slotIndex}_entry2"]?.method_1882()?.trim().orEmpty()
        val y = frame.rect.y + 24
        dc.method_51439(
            font,
            class_2561.method_43470("Preview:"),
            frame.rect.x + 8,
            y + 2,
            0xFF9A9A70.toInt(),
            false
        )
        // A placeholder appears only when both entries are blank. If just one is blank, its pill
        // shows "-".
        if (entry1.isBlank() && entry2.isBlank()) {
            dc.method_51439(
                font,
                class_2561.method_43470("No tags set"),
                frame.rect.x + 56,
                y + 2,
                0xFF5A5A30.toInt(),
                false
            )
            return
        }
        val firstX = frame.rect.x + 56
        val firstW = drawPreviewPill(dc, firstX, y, entry1.ifBlank { "-" })
        // The second pill starts after the first pill's returned width plus a 6 px gap.
        drawPreviewPill(dc, firstX + firstW + 6, y, entry2.ifBlank { "-" })
    }

    private fun drawPreviewPill(dc: class_332, x: Int, y: Int, text: String): Int {
        val font: class_327 = field_22793
        // A pill is at least 34 px wide. A 10 px label gives 34, and a 40 px label gives 48.
        val width = (font.method_1727(text) + 8).coerceAtLeast(34)
        dc.method_25294(x, y, x + width, y + 14, 0xF0E8E8C8.toInt())
        dc.method_73198(x, y, width, 14, 0xFFB8B87A.toInt())
        // Any pill whose text is exactly "-" gets the dim placeholder colour, including a tag
        // typed as "-".
        val color = if (text == "-") 0xFF5A5A30.toInt() else 0xFF2A2A10.toInt()
        dc.method_51439(font, class_2561.method_43470(text), x + 4, y + 3, color, false)
        return width
    }

    private fun renderFormScrollbar(dc: class_332, formLayout: FormLayout) {
        val metrics = computeScrollbarMetrics(formLayout) ?: return
        dc.method_25294(
            metrics.track.x,
            metrics.track.y,
            metrics.track.x + metrics.track.w,
            metrics.track.y + metrics.track.h,
            0xFF4A4A28.toInt()
        )
        dc.method_25294(
            metrics.thumb.x,
            metrics.thumb.y,
            metrics.thumb.x + metrics.thumb.w,
            metrics.thumb.y + metrics.thumb.h,
            0xFFB8B87A.toInt()
        )
    }

    private fun computeScrollbarMetrics(formLayout: FormLayout): ScrollbarMetrics? {
        // When the content fits, scrollMax is zero or less, so no scrollbar is drawn and callers
        // get null.
        if (formLayout.scrollMax <= 0) {
            return null
        }
        val trackW = 6
        val trackX = formLayout.innerRect.x + formLayout.innerRect.w + 2
        val trackY = formLayout.innerRect.y
        val trackH = formLayout.innerRect.h.coerceAtLeast(1)
        // The thumb is sized to the visible fraction of the content, but never under 14 px. For
        // example, innerRect.h 200, track 200 and contentHeight 400 give a 100 px thumb.
        val thumbH = max(
            14,
            (formLayout.innerRect.h * trackH) / formLayout.contentHeight.coerceAtLeast(1)
        )
        val travel = (trackH - thumbH).coerceAtLeast(0)
        val thumbY = trackY + if (formLayout.scrollMax == 0) {
            0
        } else {
            (formScrollPx * travel) / formLayout.scrollMax
        }
        return ScrollbarMetrics(
            Rect(trackX, trackY, trackW, trackH),
            Rect(trackX, thumbY, trackW, thumbH),
            travel,
            formLayout.scrollMax
        )
    }

    /**
     * Draw order sets layering: panels first, then the backdrop, the skin model, the controls and
     * the card, each painting over the last.
     */
    private fun renderRightRail(dc: class_332, ui: ViewLayout, mouseX: Int, mouseY: Int) {
        fillPanel(dc, ui.viewport, 0xF0D4D4A0.toInt(), 0xFF4A4A28.toInt())
        fillPanel(dc, ui.modelControls, 0xFF2E2E18.toInt(), 0xFF4A4A28.toInt())
        fillPanel(dc, ui.rpCard, 0xFF2E2E18.toInt(), 0xFF4A4A28.toInt())
        drawViewportBackdrop(dc, ui.viewport)
        renderSkinViewport(dc, ui.viewport, mouseX, mouseY)
        renderModelControls(dc, ui, mouseX.toDouble(), mouseY.toDouble())
        renderRpCard(dc, ui.rpCard, mouseX, mouseY)
    }

    /**
     * The four fills nest inward and each one adds alpha (46, 36, 24, 18). The centre is the most
     * opaque because all four overlap there.
     */
    private fun drawViewportBackdrop(dc: class_332, viewport: Rect) {
        val inset1 = 8
        val inset2 = 14
        val inset3 = 20
        val inset4 = 26
        dc.method_25294(
            viewport.x + inset1,
            viewport.y + inset1,
            viewport.x + viewport.w - inset1,
            viewport.y + viewport.h - inset1,
            withAlpha(0xF0E8E8C8.toInt(), 46)
        )
        dc.method_25294(
            viewport.x + inset2,
            viewport.y + inset2,
            viewport.x + viewport.w - inset2,
            viewport.y + viewport.h - inset2,
            withAlpha(0xF0E8E8C8.toInt(), 36)
        )
        dc.method_25294(
            viewport.x + inset3,
            viewport.y + inset3,
            viewport.x + viewport.w - inset3,
            viewport.y + viewport.h - inset3,
            withAlpha(0xF0E8E8C8.toInt(), 24)
        )
        dc.method_25294(
            viewport.x + inset4,
            viewport.y + inset4,
            viewport.x + viewport.w - inset4,
            viewport.y + viewport.h - inset4,
            withAlpha(0xF0E8E8C8.toInt(), 18)
        )
    }

    private fun renderSkinViewport(dc: class_332, viewport: Rect, mouseX: Int, mouseY: Int) {
        ensureSkinWidget()
        // If ensureSkinWidget leaves no widget, the viewport is left as just the backdrop.
        val widget = skinWidget ?: return
        val innerX = viewport.x + 10
        val innerY = viewport.y + 12
        // The minimum of 60 px keeps the model visible in a cramped viewport, even if it then
        // spills past the viewport's edge.
        val innerW = (viewport.w - 20).coerceAtLeast(60)
        val innerH = (viewport.h - 24).coerceAtLeast(60)
        // The widget is resized and moved every frame, so it follows layout changes.
        widget.method_55444(innerW, innerH, innerX, innerY)
        val effectiveYaw = updateModelRotation(innerX, innerY, innerW, innerH, mouseX, mouseY)
        // Rotation is applied before rendering, so this frame shows the updated angle.
        applySkinWidgetRotation(widget, modelPitch, effectiveYaw)
        widget.method_25394(dc, mouseX, mouseY, 0f)
    }

    private fun renderModelControls(dc: class_332, ui: ViewLayout, mouseX: Double, mouseY: Double) {
        val font: class_327 = field_22793
        val controls = computeModelControlLayout(ui.modelControls)
        TabButton.render(
            dc,
            font,
            controls.trackRect.x,
            controls.trackRect.y,
            controls.trackRect.w,
            controls.trackRect.h,
            if (mouseTrackingEnabled) "T+" else "T-",
            mouseTrackingEnabled,
            controls.trackRect.contains(mouseX, mouseY)
        )
        TabButton.render(
            dc,
            font,
            controls.leftRect.x,
            controls.leftRect.y,
            controls.leftRect.w,
            controls.leftRect.h,
            "<<",
            spinDirection < 0,
            controls.leftRect.contains(mouseX, mouseY)
        )
        TabButton.render(
            dc,
            font,
            controls.pauseRect.x,
            controls.pauseRect.y,
            controls.pauseRect.w,
            controls.pauseRect.h,
            if (spinPaused) ">" else "||",
            spinPaused,
            controls.pauseRect.contains(mouseX, mouseY)
        )
        TabButton.render(
            dc,
            font,
            controls.rightRect.x,
            controls.rightRect.y,
            controls.rightRect.w,
            controls.rightRect.h,
            ">>",
            spinDirection > 0,
            controls.rightRect.contains(mouseX, mouseY)
        )
    }
}

package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.ui.anim.Easing
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import java.util.ArrayDeque
import java.util.Locale
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342

class PersonaScreen(
    private val context: ClientContext,
) : LegacyScreen(class_2561.method_43470("L.O.T.C Scholar Persona")) {
    private enum class CellKind {
        STACKED_FIELDS,
        BIRTH_YEAR_ERA,
        CREATURE_VISIBILITY,
        INLINE_COLOR_PICKER,
        MONTH_SELECTOR,
        CUSTOM_TAG_SLOT,
    }

    private enum class ToastTone(val icon: String, val color: Int) {
        SUCCESS("OK", -10044587),
        ERROR("\u24d8", -3390396),
        INFO("\u24d8", -6645136),
    }

    private enum class YearEraMode(val key: String, val label: String) {
        FIRST_AGE("FA", "FA"),
        SECOND_AGE("SA", "SA"),
    }

    private var tabSwitchedAtMs = 0L
    private val fields = mutableMapOf<String, class_342>()
    private val toasts = ArrayDeque<Toast>()
    private var selectedCardHex: String? = null
    private val swatchPopStartedAt = mutableMapOf<String, Long>()
    private var infoHoverCellId: String? = null
    private var infoHoverStartedAt = 0L
    private var birthCalendarDropdownOpen = false
    private var birthMonthDropdownOpen = false

    private fun renderBioFieldOverflowPreview(
        dc: class_332,
        frame: CellFrame,
        mouseX: Double,
        mouseY: Double,
    ) {
        val bioFieldRect = frame.fieldRects.firstOrNull { it.first == "persona_bio" }?.second ?: return
        val widget = fields["persona_bio"] ?: return
        val raw = widget.method_1882().trim()
        if (raw.isBlank()) return
        // The 6 px reserve is the field's inner padding. The width is kept at least 1 so wrapping
        // never gets a zero or negative width.
        val maxTextW = (bioFieldRect.w - 6).coerceAtLeast(1)
        // The preview is shown only when the text does not fit on one line.
        if (field_22793.method_1727(raw) <= maxTextW) return

        val active = bioFieldRect.contains(mouseX, mouseY) || widget.method_25370()
        val animated = resolveOneShotTypewriter(
            key = "persona-bio-field-overflow",
            text = raw,
            active = active,
            reducedMotion = context.config.current.ui.reducedMotion,
        )
        val wrapped = wrapStringToWidth(animated, maxTextW)
        val previewLines = wrapped.take(2)
        var yy = bioFieldRect.y + bioFieldRect.h + 2
        previewLines.forEachIndexed { i, line ->
            val isLast = i == previewLines.lastIndex
            // Only the second line gets the ellipsis, and only when the text wraps to more than
            // two lines.
            val hasOverflow = wrapped.size > previewLines.size && isLast
            val content = if (hasOverflow) {
                field_22793.method_27523(line + "...", maxTextW)
            } else {
                field_22793.method_27523(line, maxTextW)
            }
            dc.method_51439(field_22793, class_2561.method_43470(content).method_27694 { style -> style.method_10978(true) }, bioFieldRect.x + 2, yy, -6645136, false)
            yy += field_22793.field_2000 + 1
        }
    }

    private fun renderToasts(
        dc: class_332,
        ui: ViewLayout,
    ) {
        // Toasts live 2200 ms: they slide in over the first 220 ms and fade out over the last 280 ms.
        val now = System.currentTimeMillis()
        // Toasts are queued oldest first, so expiry stops at the first toast that is still young.
        while (toasts.isNotEmpty() && now - toasts.first().startedAtMs >= 2200L) {
            toasts.removeFirst()
        }
        if (toasts.isEmpty()) return

        // The newest toast is drawn at the top and older ones stack below it, 28 px apart.
        val newestFirst = toasts.toList().asReversed()
        var yy = ui.formArea.y + 8
        for (toast in newestFirst) {
            val age = now - toast.startedAtMs
            val animOffset = if (age < 220L && !context.config.current.ui.reducedMotion) {
                val p = (age.toFloat() / 220f).coerceIn(0f, 1f)
                val eased = Easing.easeOutCubic(p)
                ((1f - eased) * 40f).toInt()
            } else {
                0
            }
            val alpha = if (age > 1920L) {
                // Example: at age 2060 ms, out is 0.5 and alpha is 127. At 2200 ms the toast is
                // removed.
                val out = ((age - 1920L).toFloat() / 280f).coerceIn(0f, 1f)
                (255f * (1f - out)).toInt().coerceIn(0, 255)
            } else {
                255
            }
            val text = "${toast.tone.icon} ${toast.text}"
            // The upper bound is held at 120 or more so that coerceIn never gets a range whose
            // maximum is below its minimum, which would throw on a narrow form.
            val width = (field_22793.method_1727(text) + 16).coerceIn(120, (ui.formArea.w - 12).coerceAtLeast(120))
            val x = ui.formArea.x + ui.formArea.w - 8 - width + animOffset
            val h = 24
            dc.method_25294(x, yy, x + width, yy + h, withAlpha(-14013932, alpha))
            dc.method_73198(x, yy, width, h, withAlpha(-4671366, alpha))
            dc.method_51439(field_22793, class_2561.method_43470(text), x + 8, yy + 8, withAlpha(toast.tone.color, alpha), false)
            yy += h + 4
        }
    }

    private fun renderCommandTooltip(
        dc: class_332,
        mx: Int,
        my: Int,
        formLayout: FormLayout,
    ) {
        val hoveredInfo = formLayout.cells.firstOrNull { it.infoRect.contains(mx.toDouble(), my.toDouble()) }?.spec
        val now = System.currentTimeMillis()
        if (hoveredInfo == null) {
            infoHoverCellId = null
            infoHoverStartedAt = 0L
            return
        }
        // The first frame on a new icon only records when hovering started. Leaving all icons
        // resets the timer.
        if (infoHoverCellId != hoveredInfo.id) {
            infoHoverCellId = hoveredInfo.id
            infoHoverStartedAt = now
            return
        }
        // The hint appears only after the info icon has been hovered for 400 ms.
        if (now - infoHoverStartedAt < 400L) return

        val text = hoveredInfo.commandHint
        val pad = 5
        val width = field_22793.method_1727(text) + pad * 2
        val height = field_22793.field_2000 + pad * 2
        var x = mx + 10
        var y = my + 10
        // The tooltip is kept at least 8 px inside the right and bottom edges of the screen.
        if (x + width > field_22789 - 8) x = field_22789 - 8 - width
        if (y + height > field_22790 - 8) y = field_22790 - 8 - height

        dc.method_25294(x, y, x + width, y + height, -14013932)
        dc.method_73198(x, y, width, height, -4671366)
        dc.method_51439(field_22793, class_2561.method_43470(text), x + pad, y + pad, -3618656, false)
    }

    private fun renderTabTransitionOverlay(
        dc: class_332,
        ui: ViewLayout,
    ) {
        if (context.config.current.ui.reducedMotion) return
        val t = Easing.progress(tabSwitchedAtMs, 160L)
        val eased = Easing.easeOutCubic(t)
        if (eased >= 1f) return
        // Over 160 ms the black veil fades from alpha 200 to 0. Example: alpha 200 gives
        // 0xC8000000.
        val alpha = ((1f - eased) * 200f).toInt().coerceIn(0, 255)
        dc.method_25294(ui.formArea.x + 1, ui.formArea.y + 1, ui.formArea.x + ui.formArea.w - 1, ui.formArea.y + ui.formArea.h - 1, (alpha shl 24))
    }

    private fun handleFormClick(
        mouseX: Double,
        mouseY: Double,
        formLayout: FormLayout,
    ): Boolean {
        for (frame in formLayout.cells) {
            if (!frame.rect.contains(mouseX, mouseY)) continue
            // The colour picker's own clear area is checked here, before the generic clearRect
            // below, so it clears the card colour and never reaches handleClear.
            if (frame.spec.kind == CellKind.INLINE_COLOR_PICKER) {
                val swatch = frame.swatches.firstOrNull { it.rect.contains(mouseX, mouseY) }
                if (swatch != null) {
                    selectCardColorSwatch(swatch.color)
                    return true
                }
                frame.clearRect?.let {
                    if (it.contains(mouseX, mouseY)) {
                        selectedCardHex = null
                        field_22787?.let { client ->
                            NativeComposerCore.sendChannelCommand(client, "/cex clearcolor")
                        }
                        pushToast("Card color cleared.", ToastTone.SUCCESS)
                        return true
                    }
                }
            }
            if (frame.spec.kind == CellKind.BIRTH_YEAR_ERA) {
                frame.selectorLeftRect?.let {
                    if (it.contains(mouseX, mouseY)) {
                        setYearEraMode(YearEraMode.FIRST_AGE)
                        return true
                    }
                }
                frame.selectorRightRect?.let {
                    if (it.contains(mouseX, mouseY)) {
                        setYearEraMode(YearEraMode.SECOND_AGE)
                        return true
                    }
                }
            }
            if (frame.spec.kind == CellKind.MONTH_SELECTOR) {
                val calendar = selectedCalendarSystem()
                // Rows are built from the dropdown state before this click toggles anything, so
                // they match what was on screen.
                val dropdownRows = buildBirthDropdownRows(frame, calendar)
                frame.selectorLeftRect?.let {
                    if (it.contains(mouseX, mouseY)) {
                        birthCalendarDropdownOpen = !birthCalendarDropdownOpen
                        // Only one of the two dropdowns is open at a time.
                        if (birthCalendarDropdownOpen) birthMonthDropdownOpen = false
                        return true
                    }
                }
                frame.selectorRightRect?.let {
                    if (it.contains(mouseX, mouseY)) {
                        birthMonthDropdownOpen = !birthMonthDropdownOpen
                        if (birthMonthDropdownOpen) birthCalendarDropdownOpen = false
                        return true
                    }
                }
                dropdownRows.calendarRows.firstOrNull { it.second.contains(mouseX, mouseY) }?.let { (option, _) ->
                    setCalendarSystem(option)
                    birthCalendarDropdownOpen = false
                    birthMonthDropdownOpen = false
                    return true
                }
                dropdownRows.monthRows.firstOrNull { it.second.contains(mouseX, mouseY) }?.let { (option, _) ->
                    setBirthMonth(option)
                    birthMonthDropdownOpen = false
                    return true
                }
                // A click inside this cell that hits no control closes any open dropdown and then
                // falls through to the apply and clear checks.
                if (birthCalendarDropdownOpen || birthMonthDropdownOpen) {
                    birthCalendarDropdownOpen = false
                    birthMonthDropdownOpen = false
                }
            }
            frame.applyRect?.let {
                if (it.contains(mouseX, mouseY)) {
                    handleApply(frame.spec)
                    return true
                }
            }
            frame.clearRect?.let {
                if (it.contains(mouseX, mouseY)) {
                    handleClear(frame.spec)
                    return true
                }
            }
        }
        // False when no cell consumed the click. A cell that contains the point but handles
        // nothing lets later cells be checked.
        return false
    }

    private fun selectCardColorSwatch(color: NativeComposerCore.EmoteColor) {
        selectedCardHex = color.hex
        // The time is keyed by hex so that each swatch's pop animation runs on its own.
        swatchPopStartedAt[color.hex] = System.currentTimeMillis()
        val command = cexCardColorCommand(color)
        // The toast is shown even when no client is available to send the command.
        field_22787?.let { client ->
            NativeComposerCore.sendChannelCommand(client, command)
        }
        pushToast("Card color set to ${color.displayName}.", ToastTone.SUCCESS)
    }

    private fun cexCardColorCommand(color: NativeComposerCore.EmoteColor): String {
        // Locale.ROOT keeps lowercasing independent of the user's locale. A blank id falls back to
        // dark_gray.
        val colorId = color.id.trim().lowercase(Locale.ROOT).ifBlank { "dark_gray" }
        return "/cex cardcolor $colorId"
    }

    private fun cexCustomTagSetCommand(slot: Int, entry1: String, entry2: String): String {
        return "/cex customtag set $slot ${quoteCommandArg(entry1)} ${quoteCommandArg(entry2)}"
    }

    private fun cexCustomTagDeleteCommand(slot: Int): String {
        return "/cex customtag delete $slot"
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of each
     * quote is not doubled again. Example: a"b\ becomes "a\"b\\".
     */
    private fun quoteCommandArg(raw: String): String {
        val escaped = raw
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
        return "\"$escaped\""
    }

}

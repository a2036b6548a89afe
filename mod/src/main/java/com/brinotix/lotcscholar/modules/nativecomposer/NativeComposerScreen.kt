/*
 * Implements a full-screen chat composer: a multi-line editor on the left, a word-wrapped preview
 * on the right, a toolbar of five buttons above, Clear/Copy/Send below, a custom-name field and a
 * join-message toggle, plus channel, language and emote-color dropdowns. Every frame and every
 * input event recomputes all geometry from the screen size through computeViewLayout and the
 * per-dropdown layout helpers, so drawing and hit testing always agree. Settings are read from and
 * written to context.config.current.nativeComposer, so edits survive reopening the screen. The
 * draft goes through translatedDraftText, which caches its result, and from there into
 * NativeComposerCore for the preview and for sending. method_25426 must run before rendering or
 * input because it creates the lateinit text fields, and handleAction keeps at most one of the
 * three dropdown flags set.
 */
package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.messagemirror.MessageMirrorTextArea
import com.brinotix.lotcscholar.modules.rpdate.RoleplayDateTrackerCore
import com.brinotix.lotcscholar.services.MessageMirrorConfigFile
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.brinotix.lotcscholar.ui.widgets.TabButton
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_4068
import net.minecraft.class_437
import net.minecraft.class_5481
import org.lwjgl.glfw.GLFW
import java.time.LocalDate

/**
 * parent is the screen shown again on close and may be null; context supplies config, clipboard
 * and translation access.
 */
class NativeComposerScreen(
    private val parent: class_437?,
    private val context: ClientContext,
) : LegacyScreen(class_2561.method_43470(TITLE_TEXT)) {
    /**
     * Covers every clickable control. topButtons uses the first five, actionButtons uses SEND,
     * CLEAR and COPY, and the join toggle maps to JOIN_TOGGLE, all dispatched through
     * handleAction.
     */
    private enum class Action {
        ITEMS,
        PERSONAS,
        CHANNELS,
        LANGUAGES,
        COLOR,
        SEND,
        CLEAR,
        COPY,
        JOIN_TOGGLE,
    }

    /**
     * The hit test is half-open. With x = 10 and w = 20, a pointer at 29.9 is inside and one at 30
     * is not, so two rects sharing an edge never both claim the same point.
     */
    private data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        fun contains(mx: Double, my: Double): Boolean = mx >= x && mx < x + w && my >= y && my < y + h
    }

    /**
     * Frame geometry derived only from the screen size. compose and preview sit side by side at
     * the same height, and nameField and joinToggle sit below the action buttons.
     */
    private data class ViewLayout(
        val panel: Rect,
        val compose: Rect,
        val preview: Rect,
        val topButtonsY: Int,
        val actionButtonsY: Int,
        val nameLabelY: Int,
        val nameField: Rect,
        val joinToggle: Rect
    )

    /**
     * Pairs a button's hit/draw rect with the action handleAction runs when it is clicked.
     */
    private data class ButtonRect(
        val rect: Rect,
        val action: Action
    )

    /**
     * The color grid is cols by rows cells of itemW by itemH starting at startX/startY, followed
     * by the name/hex input row and the Add button. statusY is the text y of the validation
     * message drawn right of Add.
     */
    private data class ColorDropdownLayout(
        val dropdown: Rect,
        val itemW: Int,
        val itemH: Int,
        val cols: Int,
        val rows: Int,
        val startX: Int,
        val startY: Int,
        val nameField: Rect,
        val hexField: Rect,
        val addButton: Rect,
        val statusY: Int,
    )

    /**
     * normalizedHex is set both when adding is allowed and when the color is a duplicate, and
     * message is null only when canAdd is true.
     */
    private data class CustomColorValidation(
        val canAdd: Boolean,
        val normalizedHex: String?,
        val message: String?,
    )

    /**
     * settingsLanguage and settingsDropdown are either both null or both set; when they are null,
     * settingsRows is empty.
     */
    private data class LanguageDropdownLayout(
        val dropdown: Rect,
        val autoToggle: Rect,
        val languageRows: List<Pair<NativeComposerCore.TranslationLanguage, Rect>>,
        val settingsLanguage: NativeComposerCore.TranslationLanguage?,
        val settingsDropdown: Rect?,
        val settingsRows: List<Pair<NativeComposerCore.TranslationSetting, Rect>>,
    )

    /**
     * prefix is null on wrapped continuation lines, so only the first visual line of a preview
     * line shows the prefix.
     */
    private data class PreviewRenderLine(
        val prefix: String?,
        val prefixColor: Int,
        val body: class_5481,
    )

    /**
     * Created in method_25426. syncFieldLayout and keyPressed check isInitialized before touching
     * these fields.
     */
    private lateinit var nameField: class_342
    private lateinit var customNameField: class_342
    private lateinit var customHexField: class_342
    /**
     * Each edit mirrors the text into draftMessage, resets the preview to the top, empties the
     * translation cache key and saves the draft. That saved draft is what method_25426 restores
     * the next time the screen opens.
     */
    private val messageEditor = NativeComposerTextArea(
        maxLength = NativeComposerCore.MAX_MESSAGE_LENGTH,
        placeholder = "Enter your message here..."
    ) { value ->
        draftMessage = value
        previewScroll = 0
        translatedDraftCacheKey = ""
        persistDraft(value)
    }

    /**
     * This is an index into the combined list, built-ins first then customs. It is always
     * re-derived from the stored hex through colorIndexForHex and is never stored itself.
     */
    private var selectedColorIndex = 0
    /**
     * Replaced in method_25426 by the stored default channel after channelIndexOrDefault
     * normalizes it.
     */
    private var selectedChannelIndex = 4
    private var previewScroll = 0
    private var draftMessage = ""
    /**
     * The status line is drawn while the current time is at or before statusUntilMs; setStatus
     * sets all three of these fields together.
     */
    private var statusMessage = ""
    private var statusColor = 0xFF9A9A70.toInt()
    private var statusUntilMs = 0L
    /**
     * The open/closed flags for the three dropdowns. handleAction opens one and closes the other
     * two.
     */
    private var showColorDropdown = false
    private var showChannelDropdown = false
    private var showLanguageDropdown = false
    /**
     * Only clamped below zero on load. currentRoleplayDateLabel clamps it into range, and the
     * date-label click wraps it with a modulo.
     */
    private var dateCalendarIndex = 0
    /**
     * Key and value of the one-entry translation cache used by translatedDraftText. Any writer
     * that empties the key forces the next call to re-translate.
     */
    private var translatedDraftCacheKey = ""
    private var translatedDraftCacheValue = ""

    private val editorSkin = MessageMirrorTextArea.Skin(
        background = 0xFF2E2E18.toInt(),
        border = 0xFF6B6B35.toInt(),
        borderFocused = 0xFFB8B87A.toInt(),
        textColor = 0xFFC8C8A0.toInt(),
        placeholderColor = 0xFF5A5A30.toInt(),
        cursorColor = 0xFFC8C8A0.toInt(),
        scrollbarTrack = 0xFF4A4A28.toInt(),
        scrollbarThumb = 0xFFB8B87A.toInt()
    )

    /**
     * Reloads persisted composer state and creates the three text fields at the current layout.
     * Because init can run again, for example after a resize, the fields are rebuilt each time
     * while messageEditor keeps its instance.
     */
    override fun method_25426() {
        super.method_25426()
        // Runs before cfg is read so that the translation language and flag seen by later code
        // already point at an available language.
        sanitizeUnavailableTranslationLanguage()
        val cfg = context.config.current.nativeComposer
        selectedColorIndex = NativeComposerCore.colorIndexForHex(cfg.selectedEmoteColor, cfg.customEmoteColors)
        selectedChannelIndex = NativeComposerCore.channelIndexOrDefault(cfg.defaultChannelIndex)
        draftMessage = cfg.draftMessage
        // A stored negative index becomes 0 here; indexes that are too large are handled by the
        // readers.
        dateCalendarIndex = cfg.dateCalendarIndex.coerceAtLeast(0)

        val layout = computeViewLayout()
        nameField = class_342(
            field_22793,
            layout.nameField.x,
            layout.nameField.y,
            layout.nameField.w,
            layout.nameField.h,
            class_2561.method_43470("name")
        ).apply {
            // Caps the custom name at 36 characters. The change callback saves the trimmed value
            // on every edit, and render saves it again when focus leaves the field.
            method_1880(36)
            method_47404(class_2561.method_43470("Custom Name"))
            method_1858(true)
            method_1852(cfg.customPlayerName)
            method_1863 { value ->
                context.config.update { nativeComposer.customPlayerName = value.trim() }
            }
        }
        method_37063(nameField)

        // The custom color fields start at the color dropdown's input row. That row moves as the
        // number of custom colors changes, which is why syncFieldLayout repositions the fields on
        // every frame.
        val colorLayout = colorDropdownLayout(layout)
        customNameField = class_342(
            field_22793,
            colorLayout.nameField.x,
            colorLayout.nameField.y,
            colorLayout.nameField.w,
            colorLayout.nameField.h,
            class_2561.method_43470("custom color name")
        ).apply {
            method_1880(NativeComposerCore.MAX_CUSTOM_EMOTE_COLOR_NAME_LENGTH)
            method_47404(class_2561.method_43470("Name"))
            method_1858(true)
        }
        method_37063(customNameField)

        customHexField = class_342(
            field_22793,
            colorLayout.hexField.x,
            colorLayout.hexField.y,
            colorLayout.hexField.w,
            colorLayout.hexField.h,
            class_2561.method_43470("custom color hex")
        ).apply {
            // Seven characters fit "#RRGGBB". The filter refuses any edit that is longer than 7 or
            // contains anything other than '#' and hex digits, so "#1a2B3c" is accepted and
            // "#12345g" is refused. '#' may appear anywhere, so validateCustomColorInput still
            // checks the format through normalizeHexInput.
            method_1880(7)
            method_47404(class_2561.method_43470("#RRGGBB"))
            method_1858(true)
            method_1890 { value ->
                if (value.length > 7) false else value.all { it == '#' || it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
            }
        }
        method_37063(customHexField)

        // The restored draft goes into the editor only after every field exists, so the editor
        // shows the saved draft text when the screen opens.
        messageEditor.text = draftMessage
    }

    /**
     * Draw order matters. The base UI comes first, then the dropdowns so they paint over it, then
     * the child widgets so the custom color fields appear on top of the color dropdown's
     * background, and finally the fade wash over everything.
     */
    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        // Recomputed every frame so a window resize takes effect at once. syncFieldLayout then
        // moves the vanilla text fields to match.
        val layout = computeViewLayout()
        syncFieldLayout(layout)
        drawPanelChrome(dc, layout)

        // A toolbar button is drawn as selected while its own dropdown is open; Items and Personas
        // never show as selected.
        topButtons(layout).forEach { button ->
            val selected = (button.action == Action.CHANNELS && showChannelDropdown) ||
                (button.action == Action.LANGUAGES && showLanguageDropdown) ||
                (button.action == Action.COLOR && showColorDropdown)
            drawActionButton(dc, button.rect, when (button.action) {
                Action.ITEMS -> "Items"
                Action.PERSONAS -> "Personas"
                Action.CHANNELS -> "Channels"
                Action.LANGUAGES -> "Languages"
                Action.COLOR -> "Emote Color"
                else -> ""
            }, button.rect.contains(mx.toDouble(), my.toDouble()), selected)
        }

        // The character counter is right-aligned 12px above the editor, opposite the "Compose"
        // label, and compares the editor's length with the message limit.
        val counterText = "${messageEditor.text.length}/${NativeComposerCore.MAX_MESSAGE_LENGTH}"
        dc.method_51439(field_22793, class_2561.method_43470(counterText), layout.compose.x + layout.compose.w - field_22793.method_1727(counterText) - 2, layout.compose.y - 12, 0xFF5A5A30.toInt(), false)
        dc.method_51439(field_22793, class_2561.method_43470("Compose"), layout.compose.x + 2, layout.compose.y - 12, 0xFFE8C84A.toInt(), false)
        messageEditor.render(
            dc = dc,
            tr = field_22793,
            x = layout.compose.x,
            y = layout.compose.y,
            w = layout.compose.w,
            h = layout.compose.h,
            mx = mx,
            my = my,
            delta = delta,
            skin = editorSkin
        )

        actionButtons(layout).forEach { button ->
            drawActionButton(dc, button.rect, when (button.action) {
                Action.SEND -> "Send"
                Action.CLEAR -> "Clear"
                Action.COPY -> "Copy"
                else -> ""
            }, button.rect.contains(mx.toDouble(), my.toDouble()))
        }

        renderPreviewPanel(dc, layout)
        // The "Name" label hides together with the name field, which syncFieldLayout makes
        // invisible while the color dropdown is open.
        if (!showColorDropdown) {
            dc.method_51439(field_22793, class_2561.method_43470("Name"), layout.panel.x + 8, layout.nameLabelY, 0xFFC8C8A0.toInt(), false)
        }

        val joinEnabled = context.config.current.nativeComposer.sendJoinMessage
        drawActionButton(
            dc,
            layout.joinToggle,
            if (joinEnabled) "Join Msg: ON" else "Join Msg: OFF",
            layout.joinToggle.contains(mx.toDouble(), my.toDouble()),
            selected = joinEnabled
        )

        // For example, a status set at time t with the default 2200ms stays on screen until t +
        // 2200 and then stops drawing without being cleared.
        val now = System.currentTimeMillis()
        if (statusMessage.isNotBlank() && now <= statusUntilMs) {
            val preferredStatusY = layout.joinToggle.y + layout.joinToggle.h + 4
            // The status sits 4px below the join toggle but never lower than 12px above the
            // panel's bottom edge.
            val statusY = preferredStatusY.coerceAtMost(layout.panel.y + layout.panel.h - 12)
            dc.method_51439(field_22793, class_2561.method_43470(statusMessage), layout.panel.x + 8, statusY, statusColor, false)
        }

        // The dropdowns are drawn after the panel contents so that they overlay the buttons and
        // preview beneath them.
        if (showChannelDropdown) {
            renderChannelDropdown(dc, mx, my, layout)
        }
        if (showLanguageDropdown) {
            renderLanguageDropdown(dc, mx, my, layout)
        }
        if (showColorDropdown) {
            renderColorDropdown(dc, mx, my, layout)
        }

        // Persist the typed name once the field loses focus.
        if (!nameField.method_25370()) {
            // The name is compared with the stored value first, so an unfocused field does not
            // trigger a config update on every frame.
            val currentName = nameField.method_1882().trim()
            if (currentName != context.config.current.nativeComposer.customPlayerName) {
                context.config.update { nativeComposer.customPlayerName = currentName }
            }
        }

        // Draws the registered text fields. Invisible ones are expected to skip drawing according
        // to the visibility flags set in syncFieldLayout.
        method_25396().forEach { child ->
            if (child is class_4068) child.method_25394(dc, mx, my, delta)
        }
        // The opening fade is skipped when the reduced-motion UI setting is on.
        if (!context.config.current.ui.reducedMotion) drawOpenFadeWash(dc)
    }

    /**
     * Only the left button (0) is handled here; any other button goes straight to the superclass.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button)
        val layout = computeViewLayout()

        // The open flags are snapshotted before the handlers run, because each handler clears its
        // own flag when a click lands outside its dropdown.
        val channelWasOpen = showChannelDropdown
        val languageWasOpen = showLanguageDropdown
        val colorWasOpen = showColorDropdown
        // Dropdowns are checked in the order color, language, channel. A true result means the
        // dropdown used the click. A false result means it closed itself and the click continues
        // to the controls beneath.
        if (showColorDropdown && handleColorDropdownClick(mouseX, mouseY, layout)) return true
        if (showLanguageDropdown && handleLanguageDropdownClick(mouseX, mouseY, layout)) return true
        if (showChannelDropdown && handleChannelDropdownClick(mouseX, mouseY, layout)) return true

        // Clicking the date label steps to the next calendar with wraparound. With three options,
        // index 2 becomes 0, and an oversized stored index such as 7 becomes 8 % 3 = 2.
        if (dateTextRect(layout).contains(mouseX, mouseY)) {
            dateCalendarIndex = (dateCalendarIndex + 1) % RoleplayDateTrackerCore.calendarOptions.size
            persistDateCalendarIndex(dateCalendarIndex)
            val option = RoleplayDateTrackerCore.calendarOptions[dateCalendarIndex]
            setStatus("Calendar: ${option.label}")
            showColorDropdown = false
            showChannelDropdown = false
            showLanguageDropdown = false
            clearCustomFieldFocus()
            return true
        }

        for (btn in topButtons(layout)) {
            if (btn.rect.contains(mouseX, mouseY)) {
                // A dropdown's own button leaves it closed: its handler above has just closed it.
                val closedByItsButton = (btn.action == Action.CHANNELS && channelWasOpen) ||
                    (btn.action == Action.LANGUAGES && languageWasOpen) || (btn.action == Action.COLOR && colorWasOpen)
                if (!closedByItsButton) handleAction(btn.action)
                return true
            }
        }
        // The bottom buttons are checked after the toolbar, and the two rows never overlap
        // vertically.
        for (btn in actionButtons(layout)) {
            if (btn.rect.contains(mouseX, mouseY)) {
                handleAction(btn.action)
                return true
            }
        }
        if (layout.joinToggle.contains(mouseX, mouseY)) {
            handleAction(Action.JOIN_TOGGLE)
            return true
        }

        // When the editor accepts the click, the name field and custom fields lose focus so that
        // typed keys reach the editor rather than a vanilla field.
        if (messageEditor.mouseClicked(field_22793, layout.compose.x, layout.compose.y, layout.compose.w, layout.compose.h, mouseX, mouseY, button)) {
            showColorDropdown = false
            showChannelDropdown = false
            showLanguageDropdown = false
            clearCustomFieldFocus()
            nameField.method_25365(false)
            if (method_25399() == nameField) method_25395(null)
            return true
        }

        // A click outside the editor area blurs the editor and closes every dropdown, then the
        // superclass routes the click to the vanilla fields. A click inside the editor area that
        // the editor declined changes nothing here.
        if (!layout.compose.contains(mouseX, mouseY)) {
            messageEditor.focused = false
            showColorDropdown = false
            showChannelDropdown = false
            showLanguageDropdown = false
            clearCustomFieldFocus()
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * The preview gets the wheel first. A positive vAmount, scrolling up, lowers previewScroll
     * toward 0. Fractional amounts truncate, so 0.5 moves nothing and 2.0 moves two lines. The
     * upper bound is applied in renderPreviewPanel.
     */
    override fun method_25401(mouseX: Double, mouseY: Double, hAmount: Double, vAmount: Double): Boolean {
        val layout = computeViewLayout()
        if (layout.preview.contains(mouseX, mouseY)) {
            previewScroll = (previewScroll - vAmount.toInt()).coerceAtLeast(0)
            return true
        }
        if (messageEditor.mouseScrolled(
                tr = field_22793,
                x = layout.compose.x,
                y = layout.compose.y,
                w = layout.compose.w,
                h = layout.compose.h,
                mx = mouseX,
                my = mouseY,
                dy = vAmount
            )
        ) {
            return true
        }
        return super.method_25401(mouseX, mouseY, hAmount, vAmount)
    }

    /**
     * Key codes follow GLFW: 256 is Escape, 257 is Enter and 335 is keypad Enter. The
     * isInitialized checks guard against keys arriving before method_25426 has created the fields.
     */
    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val customFieldFocused = (::customNameField.isInitialized && customNameField.method_25370()) ||
            (::customHexField.isInitialized && customHexField.method_25370())
        // Escape is handled here only while a dropdown is open, and it closes all of them at once.
        if (keyCode == 256 && (showColorDropdown || showChannelDropdown || showLanguageDropdown)) {
            showColorDropdown = false
            showChannelDropdown = false
            showLanguageDropdown = false
            if (customFieldFocused) clearCustomFieldFocus()
            return true
        }
        // Enter inside either custom color field submits the color instead of sending the message.
        if ((keyCode == 257 || keyCode == 335) && customFieldFocused) {
            tryAddCustomColorFromFields()
            return true
        }
        // While a custom field is focused, every other key goes to the superclass and therefore to
        // that field, never to the editor.
        if (customFieldFocused) return super.keyPressed(keyCode, scanCode, modifiers)

        // Ctrl+Enter always sends; plain Enter sends while the editor has focus.
        if (((keyCode == 257 || keyCode == 335) && (modifiers and GLFW.GLFW_MOD_CONTROL) != 0) ||
            ((keyCode == 257 || keyCode == 335) && messageEditor.focused && !nameField.method_25370() && !customFieldFocused)
        ) {
            sendCurrentMessage()
            return true
        }

        // The editor gets any key not handled above; keys it declines fall through to the
        // superclass.
        if (messageEditor.keyPressed(keyCode, scanCode, modifiers)) return true
        return super.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Uses the same routing as keyPressed: characters reach the editor only when neither custom
     * color field has focus.
     */
    override fun charTyped(chr: Char, modifiers: Int): Boolean {
        val customFieldFocused = (::customNameField.isInitialized && customNameField.method_25370()) ||
            (::customHexField.isInitialized && customHexField.method_25370())
        if (customFieldFocused) return super.charTyped(chr, modifiers)
        if (messageEditor.charTyped(chr, modifiers)) return true
        return super.charTyped(chr, modifiers)
    }

    /**
     * Closing always switches to parent, which may be null.
     */
    override fun method_25419() {
        field_22787?.method_1507(parent)
    }

    override fun method_25421(): Boolean = false

    /**
     * The title is trimmed to the panel width. The date is right-aligned in whatever width remains
     * after the title and a 12px gap, but never less than 120px. For example, with a 384px panel
     * and an 80px title the date may use 384 - 16 - 80 - 12 = 276px.
     */
    private fun drawPanelChrome(dc: class_332, layout: ViewLayout) {
        val header = field_22793.method_27523(TITLE_TEXT, (layout.panel.w - 16).coerceAtLeast(1))
        dc.method_51439(field_22793, class_2561.method_43470(header), layout.panel.x + 8, layout.panel.y + 4, 0xFFE8C84A.toInt(), false)
        val dateMaxWidth = (layout.panel.w - 16 - field_22793.method_1727(header) - 12).coerceAtLeast(120)
        val dateLabel = field_22793.method_27523(currentRoleplayDateLabel(), dateMaxWidth)
        dc.method_51439(
            field_22793,
            class_2561.method_43470(dateLabel),
            layout.panel.x + layout.panel.w - 8 - field_22793.method_1727(dateLabel),
            layout.panel.y + 4,
            0xFFE8C84A.toInt(),
            false
        )
        // One outlined rectangle spans both panes. Filling compose and preview over it leaves a
        // 2px frame and the 6px split gap in the border color.
        dc.method_25294(layout.compose.x - 2, layout.compose.y - 2, layout.preview.x + layout.preview.w + 2, layout.compose.y + layout.compose.h + 2, 0xFFB8B87A.toInt())
        dc.method_25294(layout.compose.x, layout.compose.y, layout.compose.x + layout.compose.w, layout.compose.y + layout.compose.h, 0xFF2E2E18.toInt())
        dc.method_25294(layout.preview.x, layout.preview.y, layout.preview.x + layout.preview.w, layout.preview.y + layout.preview.h, 0xF0D4D4A0.toInt())
    }

    /**
     * The preview shows the translated draft, wrapped and prefixed the way NativeComposerCore
     * formats it, scrolled by previewScroll with a thin scrollbar.
     */
    private fun renderPreviewPanel(dc: class_332, layout: ViewLayout) {
        dc.method_51439(field_22793, class_2561.method_43470("Preview"), layout.preview.x + 4, layout.preview.y + 4, 0xFF5A5A30.toInt(), false)

        val allColors = currentCombinedColors()
        // If the stored index is out of range, the first color is used; if there are no colors at
        // all, a fixed dark gray entry is used.
        val selectedColor = allColors.getOrNull(selectedColorIndex) ?: allColors.firstOrNull() ?: NativeComposerCore.EmoteColor("fallback", "Dark Gray", "#555555")
        // The name comes from the live field text, then the stored name, then "Player", so the
        // preview reflects typing before it is saved.
        val customPlayerName = nameField.method_1882().trim().ifBlank { context.config.current.nativeComposer.customPlayerName }.ifBlank { "Player" }
        val previewLines = NativeComposerCore.buildPreviewLines(translatedDraftText(), selectedColor.hex)
        val flattened = buildPreviewRenderLines(previewLines, customPlayerName, selectedColor.hex, layout.preview.w)

        // Lines are 10px apart, starting 16px below the preview's top. For example, with preview.h
        // = 156 the body is 138px, which gives 13 visible lines. With 20 wrapped lines, maxScroll
        // is 7.
        val lineHeight = 10
        val previewBodyHeight = (layout.preview.h - 18).coerceAtLeast(lineHeight)
        val maxLines = (previewBodyHeight / lineHeight).coerceAtLeast(1)
        val maxScroll = (flattened.size - maxLines).coerceAtLeast(0)
        // This is where the scroll offset gains its upper bound, so any overshoot from
        // method_25401 is corrected on the next frame.
        previewScroll = previewScroll.coerceIn(0, maxScroll)
        val visibleLines = flattened.drop(previewScroll).take(maxLines)

        visibleLines.forEachIndexed { index, previewLine ->
            val yy = layout.preview.y + 16 + index * lineHeight
            var xx = layout.preview.x + 5
            val prefix = previewLine.prefix
            if (prefix != null) {
                dc.method_51433(field_22793, prefix, xx, yy, previewLine.prefixColor, false)
                xx += field_22793.method_1727(prefix)
            }
            dc.method_51430(field_22793, previewLine.body, xx, yy, 0xFF2A2A10.toInt(), false)
        }

        // Continuing the example above: trackH = 136, thumbH = 13 * 136 / 20 = 88, and at scroll 7
        // the thumb starts 7 * (136 - 88) / 7 = 48px down, so its bottom meets the track's bottom.
        if (maxScroll > 0 && layout.preview.h > 22) {
            val trackX = layout.preview.x + layout.preview.w - 5
            val trackY = layout.preview.y + 16
            val trackH = (layout.preview.h - 20).coerceAtLeast(1)
            val thumbH = (maxLines * trackH / flattened.size).coerceAtLeast(8)
            val thumbY = trackY + previewScroll * (trackH - thumbH) / maxScroll
            dc.method_25294(trackX, trackY, trackX + 2, trackY + trackH, 0xFF4A4A28.toInt())
            dc.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFFB8B87A.toInt())
        }
    }

    /**
     * Expands each preview line into one or more visual lines. Only the first visual line carries
     * the prefix, and each visual line consumes one row of the line budget in renderPreviewPanel.
     */
    private fun buildPreviewRenderLines(
        lines: List<NativeComposerCore.PreviewLine>,
        playerName: String,
        emoteHex: String,
        previewWidth: Int
    ): List<PreviewRenderLine> {
        val out = ArrayList<PreviewRenderLine>()
        lines.forEach { line ->
            val prefix = NativeComposerCore.previewPrefix(line, playerName, emoteHex)
            val prefixWidth = field_22793.method_1727(prefix.text)
            // The wrap width leaves 12px of margin plus the prefix width, but never drops below
            // 48px, so a very long prefix can push text past the pane on narrow screens.
            val wrapWidth = (previewWidth - 12 - prefixWidth).coerceAtLeast(48)
            val wrapped = field_22793.method_1728(line.text, wrapWidth)
            // An empty line still produces one row with its prefix and an empty body, so blank
            // lines keep their place in the preview.
            if (wrapped.isEmpty()) {
                out += PreviewRenderLine(prefix.text, prefix.color, class_2561.method_43473().method_30937())
            } else {
                // Continuation rows start at the pane's left edge rather than under the first
                // row's body, because xx advances only when a prefix is present.
                wrapped.forEachIndexed { index, ordered ->
                    out += PreviewRenderLine(
                        prefix = if (index == 0) prefix.text else null,
                        prefixColor = prefix.color,
                        body = ordered
                    )
                }
            }
        }
        return out
    }

    /**
     * The geometry here, 5px padding, 16px rows and 120px width right-aligned under the Channels
     * button, is repeated in handleChannelDropdownClick. Both must change together or clicks will
     * land on the wrong row.
     */
    private fun renderChannelDropdown(dc: class_332, mx: Int, my: Int, layout: ViewLayout) {
        val buttons = topButtons(layout)
        val btn = buttons.first { it.action == Action.CHANNELS }.rect
        val pad = 5
        val itemH = 16
        val dropdownW = 120
        val dropdownH = NativeComposerCore.channels.size * itemH + pad * 2
        // The dropdown's right edge lines up with the button's right edge, but it is pushed right
        // so it never starts left of the panel's inner margin.
        val dropdownX = (btn.x + btn.w - dropdownW).coerceAtLeast(layout.panel.x + 8)
        val dropdownY = btn.y + btn.h

        dc.method_25294(dropdownX, dropdownY, dropdownX + dropdownW, dropdownY + dropdownH, 0xFF2A2A14.toInt())
        dc.method_73198(dropdownX, dropdownY, dropdownW, dropdownH, 0xFFB8B87A.toInt())

        NativeComposerCore.channels.forEachIndexed { idx, channel ->
            val itemY = dropdownY + pad + idx * itemH
            val hovered = mx in (dropdownX + 3) until (dropdownX + dropdownW - 3) && my in itemY until (itemY + itemH)
            val selected = idx == selectedChannelIndex
            // The hover highlight takes precedence over the selected highlight; each is drawn 2px
            // inside the border.
            if (hovered) dc.method_25294(dropdownX + 2, itemY, dropdownX + dropdownW - 2, itemY + itemH, 0x30B8B87A)
            else if (selected) dc.method_25294(dropdownX + 2, itemY, dropdownX + dropdownW - 2, itemY + itemH, 0x60B8B87A)

            val color = when {
                hovered -> 0xFFE8C84A.toInt()
                selected -> 0xFFC8C8A0.toInt()
                else -> NativeComposerCore.channelLabelColors.getOrElse(idx) { 0xFFC8C8A0.toInt() }
            }
            // The label drops the command's leading '#', and the selected channel is marked with
            // "* ".
            val label = if (selected) "* ${channel.command.removePrefix("#")}" else channel.command.removePrefix("#")
            val labelFit = field_22793.method_27523(label, (dropdownW - 16).coerceAtLeast(1))
            dc.method_51433(field_22793, labelFit, dropdownX + 8, itemY + 4, color, false)
        }
    }

    /**
     * Draws the main list, an auto-translate toggle row followed by one row per visible language,
     * and optionally a settings flyout for one language, all from languageDropdownLayout using the
     * current pointer position.
     */
    private fun renderLanguageDropdown(dc: class_332, mx: Int, my: Int, layout: ViewLayout) {
        val dropdownLayout = languageDropdownLayout(layout, mx.toDouble(), my.toDouble())
        val cfg = context.config.current.nativeComposer
        val selectedLanguage = NativeComposerCore.translationLanguageOrDefault(cfg.translationLanguageId)
        dc.method_25294(
            dropdownLayout.dropdown.x,
            dropdownLayout.dropdown.y,
            dropdownLayout.dropdown.x + dropdownLayout.dropdown.w,
            dropdownLayout.dropdown.y + dropdownLayout.dropdown.h,
            0xFF2A2A14.toInt()
        )
        dc.method_73198(
            dropdownLayout.dropdown.x,
            dropdownLayout.dropdown.y,
            dropdownLayout.dropdown.w,
            dropdownLayout.dropdown.h,
            0xFFB8B87A.toInt()
        )

        val autoHovered = dropdownLayout.autoToggle.contains(mx.toDouble(), my.toDouble())
        if (autoHovered) {
            dc.method_25294(
                dropdownLayout.autoToggle.x,
                dropdownLayout.autoToggle.y,
                dropdownLayout.autoToggle.x + dropdownLayout.autoToggle.w,
                dropdownLayout.autoToggle.y + dropdownLayout.autoToggle.h,
                0x30B8B87A
            )
        }
        val autoLabel = "Auto-translate: ${if (cfg.translationEnabled) "ON" else "OFF"}"
        dc.method_51433(
            field_22793,
            field_22793.method_27523(autoLabel, (dropdownLayout.autoToggle.w - 8).coerceAtLeast(1)),
            dropdownLayout.autoToggle.x + 4,
            dropdownLayout.autoToggle.y + 4,
            if (cfg.translationEnabled) 0xFF66BB55.toInt() else 0xFF5A5A30.toInt(),
            false
        )

        dropdownLayout.languageRows.forEach { (language, rect) ->
            val hovered = rect.contains(mx.toDouble(), my.toDouble())
            val selected = selectedLanguage.id == language.id
            // Unavailable languages are still listed but drawn dimmed and tagged " (Unavailable)";
            // clicking them only reports the reason.
            val available = NativeComposerCore.isTranslationLanguageAvailable(language.id)
            if (hovered) {
                dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0x30B8B87A)
            } else if (selected) {
                dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0x60B8B87A)
            }
            val color = when {
                !available -> 0xFF5A5A30.toInt()
                hovered -> 0xFFE8C84A.toInt()
                else -> 0xFFC8C8A0.toInt()
            }
            val prefix = if (selected) "* " else ""
            val marker = buildString {
                // " >" marks languages that have settings, which is when the flyout can appear for
                // that language.
                if (language.settings.isNotEmpty()) append(" >")
                if (!available) append(" (Unavailable)")
            }
            val label = "$prefix${language.displayName}$marker"
            dc.method_51433(field_22793, field_22793.method_27523(label, (rect.w - 8).coerceAtLeast(1)), rect.x + 4, rect.y + 4, color, false)
        }

        // The flyout has a header row showing the language name, then one checkbox row per setting
        // reflecting the stored flags.
        val settingsDropdown = dropdownLayout.settingsDropdown
        val settingsLanguage = dropdownLayout.settingsLanguage
        if (settingsDropdown != null && settingsLanguage != null) {
            dc.method_25294(settingsDropdown.x, settingsDropdown.y, settingsDropdown.x + settingsDropdown.w, settingsDropdown.y + settingsDropdown.h, 0xFF2A2A14.toInt())
            dc.method_73198(settingsDropdown.x, settingsDropdown.y, settingsDropdown.w, settingsDropdown.h, 0xFFB8B87A.toInt())
            dc.method_51433(
                field_22793,
                field_22793.method_27523(settingsLanguage.displayName, (settingsDropdown.w - 8).coerceAtLeast(1)),
                settingsDropdown.x + 4,
                settingsDropdown.y + 4,
                0xFFE8C84A.toInt(),
                false
            )
            dropdownLayout.settingsRows.forEach { (setting, rect) ->
                val hovered = rect.contains(mx.toDouble(), my.toDouble())
                if (hovered) dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0x30B8B87A)
                val enabled = languageSettingEnabled(setting.id)
                val text = "[${if (enabled) "x" else " "}] ${setting.label}"
                dc.method_51433(
                    field_22793,
                    field_22793.method_27523(text, (rect.w - 8).coerceAtLeast(1)),
                    rect.x + 4,
                    rect.y + 4,
                    if (enabled) 0xFF66BB55.toInt() else 0xFFC8C8A0.toInt(),
                    false
                )
            }
        }
    }

    /**
     * Validation runs every frame on the live field contents, so the Add button's enabled look and
     * the message beside it track typing without any explicit event.
     */
    private fun renderColorDropdown(dc: class_332, mx: Int, my: Int, layout: ViewLayout) {
        val dropdown = colorDropdownLayout(layout)
        val dropdownX = dropdown.dropdown.x
        val dropdownY = dropdown.dropdown.y
        val dropdownW = dropdown.dropdown.w
        val dropdownH = dropdown.dropdown.h
        val customs = context.config.current.nativeComposer.customEmoteColors
        val allColors = NativeComposerCore.combinedEmoteColors(customs)
        val builtInCount = NativeComposerCore.emoteColors.size
        val namePreview = customNameField.method_1882()
        val hexPreview = customHexField.method_1882()
        val validation = validateCustomColorInput(namePreview, hexPreview, customs)

        dc.method_25294(dropdownX, dropdownY, dropdownX + dropdownW, dropdownY + dropdownH, 0xFF2A2A14.toInt())
        dc.method_73198(dropdownX, dropdownY, dropdownW, dropdownH, 0xFFB8B87A.toInt())

        // Colors fill the grid row by row. With 4 columns, index 9 lands at column 1, row 2.
        allColors.forEachIndexed { idx, colorEntry ->
            val col = idx % dropdown.cols
            val row = idx / dropdown.cols
            val itemX = dropdown.startX + col * dropdown.itemW
            val itemY = dropdown.startY + row * dropdown.itemH

            // Divider between built-in and custom colors.
            if (idx == builtInCount && customs.isNotEmpty()) {
                // The divider is drawn across the full grid width at the top of the row holding
                // the first custom color. For example, with 10 built-ins and 4 columns it runs
                // above row 2, even though custom colors start mid-row there.
                dc.method_25294(dropdown.startX, itemY - 1, dropdown.startX + dropdown.cols * dropdown.itemW, itemY, 0xFF4A4A28.toInt())
            }

            val inBounds = mx in itemX until (itemX + dropdown.itemW) && my in itemY until (itemY + dropdown.itemH)
            if (inBounds) dc.method_25294(itemX, itemY, itemX + dropdown.itemW, itemY + dropdown.itemH, 0x30B8B87A)

            val prefix = if (idx == selectedColorIndex) "* " else ""
            val isCustom = idx >= builtInCount
            val deleteLabel = if (isCustom) "x" else ""
            // Custom entries reserve room for the "x" so that the trimmed name never runs under
            // the delete mark.
            val deleteWidth = if (isCustom) field_22793.method_1727(deleteLabel) + 6 else 0
            val label = "$prefix${colorEntry.displayName}"
            val labelFit = field_22793.method_27523(label, (dropdown.itemW - 8 - deleteWidth).coerceAtLeast(1))
            // Each name is drawn in its own color, so the grid doubles as a swatch.
            dc.method_51433(field_22793, labelFit, itemX + 4, itemY + 4, NativeComposerCore.parseColor(colorEntry.hex), false)
            if (isCustom) {
                val xColor = if (inBounds) 0xFFCC4444.toInt() else 0xFF9A9A70.toInt()
                dc.method_51433(field_22793, deleteLabel, itemX + dropdown.itemW - field_22793.method_1727(deleteLabel) - 4, itemY + 4, xColor, false)
            }
        }

        val addHover = dropdown.addButton.contains(mx.toDouble(), my.toDouble())
        // When adding is not allowed, Add is drawn as a flat pale box with dim text instead of a
        // TabButton.
        if (validation.canAdd) {
            drawActionButton(dc, dropdown.addButton, "Add", addHover)
        } else {
            dc.method_25294(dropdown.addButton.x, dropdown.addButton.y, dropdown.addButton.x + dropdown.addButton.w, dropdown.addButton.y + dropdown.addButton.h, 0xF0E8E8C8.toInt())
            dc.method_73198(dropdown.addButton.x, dropdown.addButton.y, dropdown.addButton.w, dropdown.addButton.h, 0xFF6B6B35.toInt())
            dc.method_51433(field_22793, "Add", dropdown.addButton.x + (dropdown.addButton.w - field_22793.method_1727("Add")) / 2, dropdown.addButton.y + 4, 0xFF5A5A30.toInt(), false)
        }

        // The message is green only when canAdd is true; the current validation rules only produce
        // a message when adding is refused.
        validation.message?.let { msg ->
            dc.method_51433(
                field_22793,
                field_22793.method_27523(msg, (dropdown.dropdown.w - 72).coerceAtLeast(1)),
                dropdown.addButton.x + dropdown.addButton.w + 6,
                dropdown.statusY,
                if (validation.canAdd) 0xFF66BB55.toInt() else 0xFF5A5A30.toInt(),
                false
            )
        }
    }

    /**
     * Used both by rendering and by the click handler. The pointer position chooses which
     * language's settings flyout is shown; with null coordinates the flyout follows the selected
     * language.
     */
    private fun languageDropdownLayout(layout: ViewLayout, mouseX: Double?, mouseY: Double?): LanguageDropdownLayout {
        val btn = topButtons(layout).first { it.action == Action.LANGUAGES }.rect
        val pad = 5
        val itemH = 16
        val dropdownW = 172
        val languages = NativeComposerCore.visibleTranslationLanguages()
        // The auto-translate toggle takes one extra row. For example, 5 languages give 6 rows and
        // a height of 6 * 16 + 10 = 106.
        val rowCount = 1 + languages.size
        val dropdownH = rowCount * itemH + pad * 2
        val dropdownX = (btn.x + btn.w - dropdownW).coerceAtLeast(layout.panel.x + 8)
        val dropdownY = btn.y + btn.h
        val rowsStartY = dropdownY + pad
        // The toggle fills the first row, and language rows start one itemH lower, all inset 3px
        // from the dropdown edges.
        val autoToggle = Rect(dropdownX + 3, rowsStartY, dropdownW - 6, itemH)
        val languageRows = languages.mapIndexed { index, language ->
            language to Rect(dropdownX + 3, rowsStartY + itemH + index * itemH, dropdownW - 6, itemH)
        }

        val cfg = context.config.current.nativeComposer
        val selectedLanguage = NativeComposerCore.translationLanguageOrDefault(cfg.translationLanguageId)
        val hovered = if (mouseX != null && mouseY != null) {
            languageRows.firstOrNull { (_, rect) -> rect.contains(mouseX, mouseY) }?.first
        } else {
            null
        }
        // The settings flyout follows the hovered language, falling back to the selected one.
        val settingsLanguage = when {
            hovered != null && hovered.settings.isNotEmpty() -> hovered
            selectedLanguage.settings.isNotEmpty() -> selectedLanguage
            else -> null
        } ?: return LanguageDropdownLayout(
            dropdown = Rect(dropdownX, dropdownY, dropdownW, dropdownH),
            autoToggle = autoToggle,
            languageRows = languageRows,
            settingsLanguage = null,
            settingsDropdown = null,
            settingsRows = emptyList()
        )

        val settingsW = 190
        // The flyout is 5px padding, a 12px header, one 16px row per setting and 5px padding. For
        // example, 2 settings give 5 + 12 + 32 + 5 = 54.
        val settingsH = pad + 12 + settingsLanguage.settings.size * itemH + pad
        // If the language is not among the visible rows, the flyout anchors at the first language
        // row.
        val anchorRow = languageRows.firstOrNull { it.first.id == settingsLanguage.id }?.second
            ?: Rect(dropdownX + 3, rowsStartY + itemH, dropdownW - 6, itemH)
        val preferredX = dropdownX + dropdownW + 4
        val maxX = layout.panel.x + layout.panel.w - 8
        // The flyout goes to the right of the dropdown when it fits inside the panel's inner right
        // edge. Otherwise it goes to the left, but never starts before the panel's inner left
        // edge.
        val settingsX = if (preferredX + settingsW <= maxX) preferredX else (dropdownX - settingsW - 4).coerceAtLeast(layout.panel.x + 8)
        val settingsY = anchorRow.y
        val settingsDropdown = Rect(settingsX, settingsY, settingsW, settingsH)
        var rowY = settingsDropdown.y + pad + 12
        val settingsRows = settingsLanguage.settings.map { setting ->
            val row = Rect(settingsDropdown.x + 3, rowY, settingsDropdown.w - 6, itemH)
            rowY += itemH
            setting to row
        }
        return LanguageDropdownLayout(
            dropdown = Rect(dropdownX, dropdownY, dropdownW, dropdownH),
            autoToggle = autoToggle,
            languageRows = languageRows,
            settingsLanguage = settingsLanguage,
            settingsDropdown = settingsDropdown,
            settingsRows = settingsRows
        )
    }

    /**
     * Only the two known setting ids map to stored flags; any other id always reads as disabled.
     */
    private fun languageSettingEnabled(settingId: String): Boolean {
        val cfg = context.config.current.nativeComposer
        return when (settingId) {
            "strict_mode" -> cfg.translationStrictMode
            "old_blah_grammar" -> cfg.translationOldBlahExperimentalGrammar
            else -> false
        }
    }

    /**
     * Flips the stored flag for a known id. An unknown id changes nothing, though the cache is
     * still emptied.
     */
    private fun toggleLanguageSetting(settingId: String) {
        context.config.update {
            when (settingId) {
                "strict_mode" ->
                    nativeComposer.translationStrictMode = !nativeComposer.translationStrictMode
                "old_blah_grammar" ->
                    nativeComposer.translationOldBlahExperimentalGrammar = !nativeComposer.translationOldBlahExperimentalGrammar
            }
        }
        translatedDraftCacheKey = ""
    }

    private fun currentCombinedColors(): List<NativeComposerCore.EmoteColor> =
        NativeComposerCore.combinedEmoteColors(context.config.current.nativeComposer.customEmoteColors)

    /**
     * Checks run in a fixed order and the first failure wins: color limit, then name, then hex
     * format, then duplicate. For example, a blank name with "#zz" reports "Name required.".
     */
    private fun validateCustomColorInput(
        rawName: String,
        rawHex: String,
        customs: List<MessageMirrorConfigFile.CustomEmoteColor>
    ): CustomColorValidation {
        if (customs.size >= NativeComposerCore.MAX_CUSTOM_EMOTE_COLORS) {
            return CustomColorValidation(
                canAdd = false,
                normalizedHex = null,
                message = "Custom color limit reached (32)."
            )
        }

        // The name is judged after trimming and truncation, the same way
        // tryAddCustomColorFromFields stores it, so "  Rose  " counts as "Rose".
        val name = rawName.trim().take(NativeComposerCore.MAX_CUSTOM_EMOTE_COLOR_NAME_LENGTH)
        if (name.isBlank()) {
            return CustomColorValidation(
                canAdd = false,
                normalizedHex = null,
                message = "Name required."
            )
        }

        val normalizedHex = NativeComposerCore.normalizeHexInput(rawHex)
            ?: return CustomColorValidation(
                canAdd = false,
                normalizedHex = null,
                message = "Hex must be #RRGGBB."
            )

        // The duplicate check uses the normalized hex, so different spellings of the same color,
        // as normalized by NativeComposerCore, count as one color.
        if (NativeComposerCore.isHexInUse(normalizedHex, customs)) {
            return CustomColorValidation(
                canAdd = false,
                normalizedHex = normalizedHex,
                message = "That color is already in your list."
            )
        }

        return CustomColorValidation(
            canAdd = true,
            normalizedHex = normalizedHex,
            message = null
        )
    }

    /**
     * Revalidates the field contents against the current custom list, then appends the color. The
     * status shows success in green or the validation message in red.
     */
    private fun tryAddCustomColorFromFields() {
        val customs = context.config.current.nativeComposer.customEmoteColors
        val validation = validateCustomColorInput(customNameField.method_1882(), customHexField.method_1882(), customs)
        val normalizedHex = validation.normalizedHex
        if (validation.canAdd && normalizedHex != null) {
            val name = customNameField.method_1882().trim().take(NativeComposerCore.MAX_CUSTOM_EMOTE_COLOR_NAME_LENGTH)
            context.config.update {
                nativeComposer.customEmoteColors.add(
                    MessageMirrorConfigFile.CustomEmoteColor(
                        name = name,
                        hex = normalizedHex
                    )
                )
            }
            // Both fields are emptied after adding, so a second Enter immediately reports "Name
            // required." instead of re-adding the color.
            customNameField.method_1852("")
            customHexField.method_1852("")
            // The selection is looked up again by the stored hex, so it keeps pointing at the same
            // color after the list grows.
            selectedColorIndex = NativeComposerCore.colorIndexForHex(
                context.config.current.nativeComposer.selectedEmoteColor,
                context.config.current.nativeComposer.customEmoteColors
            )
            setStatus("Added $name.", 0xFF66BB55.toInt())
        } else {
            setStatus(validation.message ?: "Cannot add color.", 0xFFCC4444.toInt())
        }
    }

    /**
     * This rect matches where renderColorDropdown draws the "x" at itemX + itemW - labelWidth - 4.
     * Starting 2px earlier and being labelWidth + 4 wide, it extends 2px on either side of the
     * glyph, and it is 12px tall from itemY + 2.
     */
    private fun customDeleteRect(itemX: Int, itemY: Int, itemW: Int): Rect {
        val deleteLabel = "x"
        val labelWidth = field_22793.method_1727(deleteLabel)
        return Rect(itemX + itemW - labelWidth - 6, itemY + 2, labelWidth + 4, 12)
    }

    /**
     * customIndex counts only custom colors, and an out-of-range index is ignored. With 10
     * built-ins, grid index 12 arrives here as 2.
     */
    private fun removeCustomColor(customIndex: Int) {
        val cfg = context.config.current.nativeComposer
        if (customIndex !in cfg.customEmoteColors.indices) return
        val removed = cfg.customEmoteColors[customIndex]
        val removedHex = NativeComposerCore.normalizeHex(removed.hex)
        val selectedHex = NativeComposerCore.normalizeHex(cfg.selectedEmoteColor)
        context.config.update {
            nativeComposer.customEmoteColors.removeAt(customIndex)
            // If the removed color was the selected one, the selection falls back to "#555555",
            // the same hex as the fallback entry used by the preview and by sending.
            if (selectedHex.equals(removedHex, ignoreCase = true)) {
                nativeComposer.selectedEmoteColor = "#555555"
            }
        }
        // Later custom colors shift down by one, so the selection index is re-derived from the
        // stored hex rather than kept.
        selectedColorIndex = NativeComposerCore.colorIndexForHex(
            context.config.current.nativeComposer.selectedEmoteColor,
            context.config.current.nativeComposer.customEmoteColors
        )
        setStatus("Removed ${removed.name}.", 0xFF9A9A70.toInt())
    }

    /**
     * A true result means the click was used inside the main list or the flyout. A click outside
     * both closes the dropdown and returns false so mouseClicked keeps routing it.
     */
    private fun handleLanguageDropdownClick(mouseX: Double, mouseY: Double, layout: ViewLayout): Boolean {
        val dropdownLayout = languageDropdownLayout(layout, mouseX, mouseY)
        val insideMainDropdown = dropdownLayout.dropdown.contains(mouseX, mouseY)
        // The flyout lies outside the main list's bounds, so it has to be tested separately for
        // the click to count as inside.
        val insideSettingsDropdown = dropdownLayout.settingsDropdown?.contains(mouseX, mouseY) == true
        if (!insideMainDropdown && !insideSettingsDropdown) {
            showLanguageDropdown = false
            return false
        }

        // Flipping auto-translate empties the cache key and keeps the dropdown open.
        if (dropdownLayout.autoToggle.contains(mouseX, mouseY)) {
            context.config.update {
                nativeComposer.translationEnabled = !nativeComposer.translationEnabled
            }
            translatedDraftCacheKey = ""
            val enabled = context.config.current.nativeComposer.translationEnabled
            setStatus(if (enabled) "Auto-translate enabled." else "Auto-translate disabled.")
            return true
        }

        dropdownLayout.languageRows.forEach { (language, rect) ->
            if (rect.contains(mouseX, mouseY)) {
                // Unavailable languages only report a reason, falling back to a generic message,
                // and keep the dropdown open.
                if (!NativeComposerCore.isTranslationLanguageAvailable(language.id)) {
                    setStatus(
                        NativeComposerCore.translationLanguageUnavailableReason(language.id)
                            ?: "${language.displayName} is unavailable.",
                        0xFF5A5A30.toInt()
                    )
                    showLanguageDropdown = true
                    return true
                }
                // Choosing the "off" entry turns translation off; choosing any other language
                // turns it on if it was off.
                context.config.update {
                    nativeComposer.translationLanguageId = language.id
                    if (language.id == "off") {
                        nativeComposer.translationEnabled = false
                    } else if (!nativeComposer.translationEnabled) {
                        nativeComposer.translationEnabled = true
                    }
                }
                translatedDraftCacheKey = ""
                setStatus("Language set to ${language.displayName}.")
                // The dropdown stays open only for a language with settings, so the user can go on
                // to change those settings.
                showLanguageDropdown = language.settings.isNotEmpty()
                return true
            }
        }

        // The layout was built from this same click position. A pointer on the flyout is not on
        // any language row, so these rows are the selected language's settings unless that
        // language has none.
        dropdownLayout.settingsRows.forEach { (setting, rect) ->
            if (rect.contains(mouseX, mouseY)) {
                toggleLanguageSetting(setting.id)
                val enabled = languageSettingEnabled(setting.id)
                setStatus("${setting.label} ${if (enabled) "enabled" else "disabled"}.")
                showLanguageDropdown = true
                return true
            }
        }

        // Clicks on padding or the flyout header are used up and leave the dropdown open.
        return true
    }

    private fun handleChannelDropdownClick(mouseX: Double, mouseY: Double, layout: ViewLayout): Boolean {
        val btn = topButtons(layout).first { it.action == Action.CHANNELS }.rect
        val pad = 5
        val itemH = 16
        val dropdownW = 120
        val dropdownH = NativeComposerCore.channels.size * itemH + pad * 2
        val dropdownX = (btn.x + btn.w - dropdownW).coerceAtLeast(layout.panel.x + 8)
        val dropdownY = btn.y + btn.h

        // This is the same bounds test as Rect.contains, written out with the geometry shared with
        // renderChannelDropdown.
        if (mouseX < dropdownX || mouseX >= dropdownX + dropdownW || mouseY < dropdownY || mouseY >= dropdownY + dropdownH) {
            showChannelDropdown = false
            return false
        }

        NativeComposerCore.channels.forEachIndexed { idx, channel ->
            val itemY = dropdownY + pad + idx * itemH
            // Picking a row stores it as the default channel, sends the channel command right away
            // when a client exists, and closes the dropdown.
            if (mouseX >= dropdownX + 3 && mouseX < dropdownX + dropdownW - 3 && mouseY >= itemY && mouseY < itemY + itemH) {
                selectedChannelIndex = idx
                context.config.update { nativeComposer.defaultChannelIndex = idx }
                field_22787?.let { NativeComposerCore.sendChannelCommand(it, channel.command) }
                setStatus("Sent ${channel.command}")
                showChannelDropdown = false
                return true
            }
        }
        // A click on the dropdown's padding closes it and returns false, so the click can still
        // reach a control beneath it.
        showChannelDropdown = false
        return false
    }

    /**
     * Inside the dropdown, clicks are tested in this order: the input fields, the grid cells
     * (including delete marks), then the Add button; anything else is used up without change. A
     * click outside closes the dropdown and returns false.
     */
    private fun handleColorDropdownClick(mouseX: Double, mouseY: Double, layout: ViewLayout): Boolean {
        val dropdown = colorDropdownLayout(layout)
        val inDropdown = mouseX >= dropdown.dropdown.x && mouseX < dropdown.dropdown.x + dropdown.dropdown.w &&
            mouseY >= dropdown.dropdown.y && mouseY < dropdown.dropdown.y + dropdown.dropdown.h
        if (!inDropdown) {
            showColorDropdown = false
            clearCustomFieldFocus()
            return false
        }

        if (dropdown.nameField.contains(mouseX, mouseY)) {
            focusCustomField(customNameField)
            return true
        }
        if (dropdown.hexField.contains(mouseX, mouseY)) {
            focusCustomField(customHexField)
            return true
        }
        // Any click past the two fields removes their focus, so typing afterwards goes back to
        // normal routing.
        clearCustomFieldFocus()

        val customs = context.config.current.nativeComposer.customEmoteColors
        val allColors = NativeComposerCore.combinedEmoteColors(customs)
        val builtInCount = NativeComposerCore.emoteColors.size
        // The hit test repeats renderColorDropdown's grid math, so a cell's drawn area and its
        // clickable area coincide.
        for (idx in allColors.indices) {
            val col = idx % dropdown.cols
            val row = idx / dropdown.cols
            val itemX = dropdown.startX + col * dropdown.itemW
            val itemY = dropdown.startY + row * dropdown.itemH
            if (mouseX >= itemX && mouseX < itemX + dropdown.itemW && mouseY >= itemY && mouseY < itemY + dropdown.itemH) {
                val isCustom = idx >= builtInCount
                // The delete mark is checked before selection, so clicking the "x" removes the
                // color without selecting it first.
                if (isCustom) {
                    val rect = customDeleteRect(itemX, itemY, dropdown.itemW)
                    if (rect.contains(mouseX, mouseY)) {
                        removeCustomColor(idx - builtInCount)
                        return true
                    }
                }
                val color = allColors[idx]
                selectedColorIndex = idx
                // The hex is stored rather than the index, which is why the selection survives
                // changes to the list.
                context.config.update { nativeComposer.selectedEmoteColor = color.hex }
                // The status reports whether a selection command actually went to the server or
                // the choice stays local to this composer.
                val sentSelectionCommand = applySelectedEmoteColorToServer(color)
                if (sentSelectionCommand) {
                    setStatus("Emote color ${color.displayName} applied.")
                } else {
                    setStatus("Emote color ${color.displayName} selected (local only).")
                }
                showColorDropdown = false
                return true
            }
        }

        if (dropdown.addButton.contains(mouseX, mouseY)) {
            tryAddCustomColorFromFields()
            return true
        }

        return true
    }

    /**
     * The three dropdown actions toggle their own flag and clear the other two, which keeps at
     * most one dropdown open.
     */
    private fun handleAction(action: Action) {
        when (action) {
            Action.ITEMS -> setStatus("Items menu coming soon.")
            // The persona screen receives this screen as its parent.
            Action.PERSONAS -> field_22787?.method_1507(PersonaScreen(this, context))
            Action.CHANNELS -> {
                showChannelDropdown = !showChannelDropdown
                showLanguageDropdown = false
                showColorDropdown = false
                clearCustomFieldFocus()
            }
            Action.LANGUAGES -> {
                showLanguageDropdown = !showLanguageDropdown
                showChannelDropdown = false
                showColorDropdown = false
                clearCustomFieldFocus()
            }
            Action.COLOR -> {
                showColorDropdown = !showColorDropdown
                showChannelDropdown = false
                showLanguageDropdown = false
                // Opening the color dropdown does not focus any field; closing it drops focus from
                // both custom fields.
                if (!showColorDropdown) clearCustomFieldFocus()
            }
            Action.SEND -> sendCurrentMessage()
            Action.CLEAR -> {
                // Clearing goes through the editor, which by the editor callback also resets the
                // saved draft.
                messageEditor.clear()
                previewScroll = 0
                setStatus("Cleared.")
            }
            // Copy uses the raw editor text, not the translated text the preview shows.
            Action.COPY -> {
                val text = messageEditor.text
                if (text.isBlank()) setStatus("Nothing to copy.")
                else {
                    context.clipboard.copy(text)
                    setStatus("Copied message.")
                }
            }
            Action.JOIN_TOGGLE -> {
                val next = !context.config.current.nativeComposer.sendJoinMessage
                context.config.update { nativeComposer.sendJoinMessage = next }
                setStatus(if (next) "Join command enabled." else "Join command disabled.")
            }
        }
    }

    /**
     * Pipeline: translated draft, then processOutgoingMessage with the emote hex, then
     * chunkForChat. The channel command goes out first, then the chunks in order.
     */
    private fun sendCurrentMessage() {
        val mc = field_22787 ?: return
        // Normalized so that a stale index still resolves to a valid channel, or to null when the
        // list has no such entry.
        val channelIndex = NativeComposerCore.channelIndexOrDefault(selectedChannelIndex)
        val channelCommand = NativeComposerCore.channels.getOrNull(channelIndex)?.command
        val allColors = currentCombinedColors()
        val selectedColor = allColors.getOrNull(selectedColorIndex) ?: allColors.firstOrNull() ?: NativeComposerCore.EmoteColor("fallback", "Dark Gray", "#555555")
        val translatedMessage = translatedDraftText()
        val outgoing = NativeComposerCore.processOutgoingMessage(translatedMessage, selectedColor.hex)
        val chunks = NativeComposerCore.chunkForChat(outgoing)
        // Nothing is sent and the editor keeps its text when processing leaves no chunks.
        if (chunks.isEmpty()) {
            setStatus("Type a message first.")
            return
        }
        // Sending the channel command before the chunks places the message in the chosen channel.
        if (!channelCommand.isNullOrBlank()) {
            NativeComposerCore.sendChannelCommand(mc, channelCommand)
        }
        NativeComposerCore.sendChunks(mc, chunks)
        messageEditor.clear()
        previewScroll = 0
        // For example, three chunks with a channel command set show "Sent 3 chunks in <command>.";
        // a single chunk uses the singular "chunk".
        setStatus(
            if (!channelCommand.isNullOrBlank()) {
                "Sent ${chunks.size} chunk${if (chunks.size == 1) "" else "s"} in $channelCommand."
            } else {
                "Sent ${chunks.size} chunk${if (chunks.size == 1) "" else "s"}."
            }
        )
    }

    /**
     * Returns false, sending nothing, when there is no client, when the color has no selection
     * command, or when field_1724?.field_3944 is null.
     */
    private fun applySelectedEmoteColorToServer(color: NativeComposerCore.EmoteColor): Boolean {
        val mc = field_22787 ?: return false
        val command = NativeComposerCore.emoteColorSelectionCommand(color) ?: return false
        if (mc.field_1724?.field_3944 == null) return false
        NativeComposerCore.sendChannelCommand(mc, command)
        return true
    }

    /**
     * By default the status uses the neutral color for 2200ms; errors and successes pass their own
     * color.
     */
    private fun setStatus(text: String, color: Int = 0xFF9A9A70.toInt(), durationMs: Long = 2200L) {
        statusMessage = text
        statusColor = color
        statusUntilMs = System.currentTimeMillis() + durationMs
    }

    /**
     * Skips the config update when the value already matches, which avoids a write on edits that
     * leave the text unchanged.
     */
    private fun persistDraft(value: String) {
        if (context.config.current.nativeComposer.draftMessage == value) return
        context.config.update { nativeComposer.draftMessage = value }
    }

    /**
     * Same skip-if-equal rule; the stored index is also clamped at 0.
     */
    private fun persistDateCalendarIndex(index: Int) {
        if (context.config.current.nativeComposer.dateCalendarIndex == index) return
        context.config.update { nativeComposer.dateCalendarIndex = index.coerceAtLeast(0) }
    }

    private fun translatedDraftText(): String {
        val cfg = context.config.current.nativeComposer
        // Re-translate only when the text or any translation setting changed.
        val cacheKey = buildString {
            append(messageEditor.text)
            // NUL separators keep the fields apart, so a draft ending in "true" cannot be confused
            // with the enabled flag.
            append('\u0000')
            append(cfg.translationEnabled)
            append('\u0000')
            append(cfg.translationLanguageId)
            append('\u0000')
            append(cfg.translationStrictMode)
            append('\u0000')
            append(cfg.translationOldBlahExperimentalGrammar)
        }
        // A built key always contains four separators, so a key emptied elsewhere never matches
        // and the next call re-translates.
        if (cacheKey == translatedDraftCacheKey) {
            return translatedDraftCacheValue
        }

        val translated = NativeComposerCore.translateComposerText(
            rawText = messageEditor.text,
            context = context,
            translationEnabled = cfg.translationEnabled,
            languageId = cfg.translationLanguageId,
            strictMode = cfg.translationStrictMode,
            oldBlahExperimentalGrammar = cfg.translationOldBlahExperimentalGrammar
        )
        translatedDraftCacheKey = cacheKey
        translatedDraftCacheValue = translated
        return translated
    }

    /**
     * When the stored language is unavailable, it switches to "off" with translation disabled, so
     * the preview never translates with an unusable language.
     */
    private fun sanitizeUnavailableTranslationLanguage() {
        val cfg = context.config.current.nativeComposer
        if (NativeComposerCore.isTranslationLanguageAvailable(cfg.translationLanguageId)) return
        context.config.update {
            nativeComposer.translationLanguageId = "off"
            nativeComposer.translationEnabled = false
        }
        translatedDraftCacheKey = ""
    }

    /**
     * Builds "<month>, <year> <calendar label>" for the given date, today by default, using the
     * calendar chosen by dateCalendarIndex. An index past the end reads the last option.
     */
    private fun currentRoleplayDateLabel(date: LocalDate = LocalDate.now()): String {
        val selectedCalendar = RoleplayDateTrackerCore.calendarOptions[
            dateCalendarIndex.coerceIn(0, RoleplayDateTrackerCore.calendarOptions.lastIndex)
        ]
        val conversion = RoleplayDateTrackerCore.fromDate(date)
        val dayContext = RoleplayDateTrackerCore.dayMonthContext(date)
        val month = RoleplayDateTrackerCore.monthForCalendar(selectedCalendar, dayContext)
        val year = RoleplayDateTrackerCore.displayYearForOption(
            values = conversion.values,
            option = selectedCalendar
        )
        return "$month, $year ${selectedCalendar.label}"
    }

    /**
     * Recomputes the date label the way drawPanelChrome does, but measures the untrimmed title, so
     * the click area matches the drawn date whenever the title fits in the panel.
     */
    private fun dateTextRect(layout: ViewLayout): Rect {
        val titleWidth = field_22793.method_1727(TITLE_TEXT)
        val dateMaxWidth = (layout.panel.w - 16 - titleWidth - 12).coerceAtLeast(120)
        val dateLabel = field_22793.method_27523(currentRoleplayDateLabel(), dateMaxWidth)
        val width = field_22793.method_1727(dateLabel)
        return Rect(layout.panel.x + layout.panel.w - 8 - width, layout.panel.y + 4, width, field_22793.field_2000)
    }

    /**
     * Buttons are laid out left to right from the panel's inner left edge with 4px gaps, using
     * scaledWidths when their base widths exceed the row.
     */
    private fun topButtons(layout: ViewLayout): List<ButtonRect> {
        val h = 16
        val gap = 4
        val itemSpecs = listOf(
            Action.ITEMS to 70,
            Action.PERSONAS to 86,
            Action.CHANNELS to 74,
            Action.LANGUAGES to 88,
            Action.COLOR to 90
        )
        // For example, with panel.w = 300 the row has 300 - 16 - 16 = 268px. Base widths summing
        // to 408 scale to 45, 56, 48, 57, 59 (sum 265), and the 3 leftover pixels go to the first
        // three buttons.
        val widths = scaledWidths(
            baseWidths = itemSpecs.map { it.second },
            totalAvailable = (layout.panel.w - 16 - gap * (itemSpecs.size - 1)).coerceAtLeast(itemSpecs.size),
            preferredMin = 42
        )
        var x = layout.panel.x + 8
        return itemSpecs.mapIndexed { index, (action, _) ->
            val bw = widths[index]
            ButtonRect(Rect(x, layout.topButtonsY, bw, h), action).also {
                x += bw + gap
            }
        }
    }

    private fun actionButtons(layout: ViewLayout): List<ButtonRect> {
        val h = 16
        val gap = 4
        val itemSpecs = listOf(
            Action.CLEAR to 58,
            Action.COPY to 58,
            Action.SEND to 58
        )
        val widths = scaledWidths(
            baseWidths = itemSpecs.map { it.second },
            totalAvailable = (layout.panel.w - 16 - gap * (itemSpecs.size - 1)).coerceAtLeast(itemSpecs.size),
            preferredMin = 34
        )
        // The right edge of the rightmost button, placed 8px inside the panel. Send ends here and
        // Copy and Clear follow to its left.
        var right = layout.panel.x + layout.panel.w - 8

        // Laid out right-to-left, returned in spec order.
        return itemSpecs.indices.reversed().map { index ->
            val (action, _) = itemSpecs[index]
            val bw = widths[index]
            val x = right - bw
            ButtonRect(Rect(x, layout.actionButtonsY, bw, h), action).also {
                right = x - gap
            }
        }.reversed()
    }

    /**
     * selected maps to TabButton's active look, and hovered is computed by the caller from the
     * pointer position.
     */
    private fun drawActionButton(dc: class_332, rect: Rect, label: String, hovered: Boolean, selected: Boolean = false) {
        TabButton.render(
            dc = dc,
            tr = field_22793,
            x = rect.x,
            y = rect.y,
            w = rect.w,
            h = rect.h,
            label = label,
            active = selected,
            hovered = hovered
        )
    }

    /**
     * Fills the rect and outlines it, using the brighter border when focused.
     */
    private fun drawField(dc: class_332, rect: Rect, focused: Boolean) {
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0xF0E8E8C8.toInt())
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, if (focused) 0xFFB8B87A.toInt() else 0xFF6B6B35.toInt())
    }

    /**
     * For a 1000px-wide screen: panelW = 980 and innerW = 964, compose takes 2/5 (385px), and
     * preview takes 964 - 385 - 6 = 573px. For a 400px screen: innerW = 368, compose is held at
     * 220px and preview gets 142px, below its preferred 240px.
     */
    private fun computeViewLayout(): ViewLayout {
        val panelW = minOf(980, field_22789 - 16)
        val panelH = field_22790 - 22
        val panelX = (field_22789 - panelW) / 2
        val panelY = 10

        val innerX = panelX + 8
        val innerW = panelW - 16
        val splitTop = panelY + 52
        val splitBottom = panelY + panelH - 70

        val splitH = (splitBottom - splitTop).coerceAtLeast(1)
        val splitGap = 6
        val minPreviewW = 240
        val minComposeW = 220
        val maxComposeW = (innerW - splitGap - minPreviewW).coerceAtLeast(220)
        val preferredComposeW = (innerW * 2 / 5).coerceAtLeast(minComposeW)
        // minOf keeps the coerceIn range valid even if maxComposeW were lower; as computed,
        // maxComposeW is at least 220, so compose is never narrower than 220.
        val composeW = preferredComposeW.coerceIn(minOf(minComposeW, maxComposeW), maxComposeW)
        val previewW = (innerW - composeW - splitGap).coerceAtLeast(1)

        val compose = Rect(innerX, splitTop, composeW, splitH)
        val preview = Rect(compose.x + compose.w + splitGap, splitTop, previewW, splitH)

        val actionButtonsY = splitBottom + 6
        val nameLabelY = actionButtonsY + 21
        // The name box starts after the "Name" label, but at least 36px in, and is 120 to 620px
        // wide; the 120px floor wins when the two bounds conflict.
        val nameBoxX = innerX + field_22793.method_1727("Name").coerceAtLeast(36)
        val nameBoxY = nameLabelY - 1
        val nameBoxW = (innerX + innerW - nameBoxX).coerceAtMost(620).coerceAtLeast(120)

        // The join toggle is right-aligned 112px wide, but never starts left of the name box, and
        // sits 18px below the name row.
        val joinToggle = Rect(
            x = (innerX + innerW - 112).coerceAtLeast(nameBoxX),
            y = nameLabelY + 18,
            w = 112,
            h = 16
        )

        return ViewLayout(
            panel = Rect(panelX, panelY, panelW, panelH),
            compose = compose,
            preview = preview,
            topButtonsY = panelY + 23,
            actionButtonsY = actionButtonsY,
            nameLabelY = nameLabelY,
            nameField = Rect(nameBoxX, nameBoxY, nameBoxW, 16),
            joinToggle = joinToggle
        )
    }

    /**
     * For example, with panel.w = 384: inner width 368, up to 6 columns fit but cols caps at 4,
     * itemW = 358 / 4 = 89 capped to 80, and dropdownW = 330. With 18 colors there are 5 rows and
     * an 80px grid.
     */
    private fun colorDropdownLayout(layout: ViewLayout): ColorDropdownLayout {
        val btn = topButtons(layout).first { it.action == Action.COLOR }.rect
        val pad = 5
        val itemH = 16
        val allColors = currentCombinedColors()
        val panelInnerW = (layout.panel.w - 16).coerceAtLeast(1)
        val minItemW = 56
        val maxColsByWidth = ((panelInnerW - pad * 2) / minItemW).coerceAtLeast(1)
        val cols = 4.coerceAtMost(maxColsByWidth)
        val rows = ((allColors.size + cols - 1) / cols).coerceAtLeast(1)
        val itemW = (((panelInnerW - pad * 2).coerceAtLeast(cols)) / cols).coerceAtMost(80).coerceAtLeast(1)
        val dropdownW = (cols * itemW + pad * 2).coerceAtMost(panelInnerW)
        val inputH = 16
        val addBtnH = 16
        val inputRowH = inputH
        val gridH = rows * itemH
        // The height stacks padding, the grid, a 6px gap, the input row, 4px, the Add button, 4px,
        // one font line and padding.
        val dropdownH = pad + gridH + 6 + inputRowH + 4 + addBtnH + 4 + field_22793.field_2000 + pad

        val minX = layout.panel.x + 8
        val maxX = (layout.panel.x + layout.panel.w - 8 - dropdownW).coerceAtLeast(minX)
        // The dropdown is right-aligned under the Emote Color button and clamped so it stays
        // inside the panel's inner margins.
        val dropdownX = (btn.x + btn.w - dropdownW).coerceIn(minX, maxX)
        val dropdownY = btn.y + btn.h
        val startX = dropdownX + pad
        val startY = dropdownY + pad
        val fieldGap = 4
        val totalFieldW = dropdownW - pad * 2
        // The fields split the row 2:1 after a 4px gap, with the name field at least 48px and the
        // hex field at least 40px. For example, splitW 316 gives 210 and 106, while splitW 80
        // first gives 53 and 27, then the hex minimum turns that into 40 and 40.
        val splitW = (totalFieldW - fieldGap).coerceAtLeast(2)
        var nameW = (splitW * 2 / 3).coerceAtLeast(1)
        var hexW = (splitW - nameW).coerceAtLeast(1)
        if (nameW < 48 && splitW > 1) {
            nameW = 48.coerceAtMost(splitW - 1)
            hexW = splitW - nameW
        }
        if (hexW < 40 && splitW > 1) {
            hexW = 40.coerceAtMost(splitW - 1)
            nameW = splitW - hexW
        }

        val inputRowY = startY + gridH + 6
        val nameField = Rect(startX, inputRowY, nameW, inputH)
        val hexField = Rect(nameField.x + nameField.w + fieldGap, inputRowY, hexW, inputH)
        val addButtonY = inputRowY + inputH + 4
        // Add has a fixed 56px width, and the validation message starts 6px to its right on
        // statusY.
        val addButton = Rect(startX, addButtonY, 56, addBtnH)
        val statusY = addButton.y + 4

        return ColorDropdownLayout(
            dropdown = Rect(dropdownX, dropdownY, dropdownW, dropdownH),
            itemW = itemW,
            itemH = itemH,
            cols = cols,
            rows = rows,
            startX = startX,
            startY = startY,
            nameField = nameField,
            hexField = hexField,
            addButton = addButton,
            statusY = statusY
        )
    }

    /**
     * Vanilla fields keep the position they were given, so this moves them to the current layout
     * every frame. It does nothing until all three fields exist.
     */
    private fun syncFieldLayout(layout: ViewLayout) {
        if (!::nameField.isInitialized || !::customNameField.isInitialized || !::customHexField.isInitialized) return

        nameField.method_46421(layout.nameField.x)
        nameField.method_46419(layout.nameField.y)
        nameField.method_25358(layout.nameField.w)
        // The name field is hidden while the color dropdown is open and loses focus then, so keys
        // cannot reach a hidden field.
        nameField.field_22764 = !showColorDropdown
        if (showColorDropdown) {
            if (nameField.method_25370()) {
                nameField.method_25365(false)
                if (method_25399() == nameField) method_25395(null)
            }
        }

        val colorLayout = colorDropdownLayout(layout)
        customNameField.method_46421(colorLayout.nameField.x)
        customNameField.method_46419(colorLayout.nameField.y)
        customNameField.method_25358(colorLayout.nameField.w)

        customHexField.method_46421(colorLayout.hexField.x)
        customHexField.method_46419(colorLayout.hexField.y)
        customHexField.method_25358(colorLayout.hexField.w)

        // The custom fields are visible only while the color dropdown is open; closing it also
        // clears their focus.
        customNameField.field_22764 = showColorDropdown
        customHexField.field_22764 = showColorDropdown
        if (!showColorDropdown) {
            clearCustomFieldFocus()
        }
    }

    /**
     * Focuses exactly one custom field and makes it the screen's focused child. A null argument
     * unfocuses both without touching the editor.
     */
    private fun focusCustomField(field: class_342?) {
        val focusName = field == customNameField
        val focusHex = field == customHexField
        customNameField.method_25365(focusName)
        customHexField.method_25365(focusHex)
        method_25395(field)
        if (field != null) messageEditor.focused = false
    }

    /**
     * Screen focus is cleared only when it rests on a custom field, so focus on another widget is
     * left alone.
     */
    private fun clearCustomFieldFocus() {
        customNameField.method_25365(false)
        customHexField.method_25365(false)
        if (method_25399() == customNameField || method_25399() == customHexField) method_25395(null)
    }

    /**
     * Base widths are returned unchanged when they fit. Otherwise they are scaled proportionally,
     * rounded down and raised to minWidth, trimmed if over the total, then topped up if under.
     */
    private fun scaledWidths(
        baseWidths: List<Int>,
        totalAvailable: Int,
        preferredMin: Int
    ): List<Int> {
        if (baseWidths.isEmpty()) return emptyList()
        val count = baseWidths.size
        val safeTotal = totalAvailable.coerceAtLeast(count)
        val fairShare = (safeTotal / count).coerceAtLeast(1)
        // minWidth is the smaller of an equal share and preferredMin. For example, a total of 100
        // for 5 buttons with preferredMin 42 gives 20.
        val minWidth = fairShare.coerceAtMost(preferredMin).coerceAtLeast(1)
        if (baseWidths.sum() <= safeTotal) return baseWidths

        // With a total of 100, base widths 70, 86, 74, 88 and 90 scale to 17, 21, 18, 21, 22,
        // which the 20px minimum turns into 20, 21, 20, 21, 22 (sum 104).
        val scaled = baseWidths.map { width ->
            ((width.toFloat() * safeTotal / baseWidths.sum()).toInt()).coerceAtLeast(minWidth)
        }.toMutableList()

        // Shave the widest buttons first until the row fits.
        var overflow = scaled.sum() - safeTotal
        // Continuing the example: 4px over, so the widest loses a pixel each pass, with the first
        // maximum chosen on ties, ending at 20 each.
        while (overflow > 0) {
            val index = scaled.indices.maxByOrNull { scaled[it] } ?: break
            // The loop stops once the widest is at minWidth, so the result can exceed the total
            // when the minimums alone do not fit.
            if (scaled[index] <= minWidth) break
            scaled[index] -= 1
            overflow -= 1
        }

        // Hand leftover pixels out round-robin.
        var underflow = safeTotal - scaled.sum()
        var rotation = 0
        // Leftover pixels go one at a time starting with the first entry, so earlier buttons end
        // up at most 1px wider than their scaled size.
        while (underflow > 0 && scaled.isNotEmpty()) {
            val index = rotation % scaled.size
            scaled[index] += 1
            rotation++
            underflow -= 1
        }
        return scaled
    }

    companion object {
        /**
         * Serves as the screen title, the header text drawn in the panel, and the width that
         * dateTextRect measures.
         */
        private const val TITLE_TEXT = "NativeComposer"
    }
}

/*
 * Builds a client screen for composing a chat message, previewing how it will look, and sending it
 * in chunks through MessageMirrorCore, with pickers for the chat channel and the emote color.
 * computeViewLayout derives every rectangle from the current screen size, and it is called again
 * on each render, click and scroll. Button and dropdown geometry is rebuilt from that layout each
 * time, so what is drawn and what is hit-tested match. Selections, the draft text, the preview
 * scroll, the status text and the dropdown flags live in fields. Persistent choices go through
 * context.config. method_25426 must run before rendering, because it creates the two lateinit text
 * fields that render reads.
 */
package com.brinotix.lotcscholar.modules.messagemirror

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.captainslog.CaptainsLogScreen
import com.brinotix.lotcscholar.modules.rpdate.RoleplayDateTrackerScreen
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_437
import net.minecraft.class_5481

/**
 * The screen that opened this one is kept in parent and restored on close; it may be null. context
 * supplies the config, the clipboard and what the sibling screens need.
 */
@Environment(EnvType.CLIENT)
class MessageMirrorScreen(
    private val parent: class_437?,
    private val context: ClientContext,
) : LegacyScreen(class_2561.method_43470("LotC Message Mirror")) {
    /**
     * Each clickable control maps to one action. topButtons uses the first four, actionButtons
     * uses SEND, CLEAR and COPY, and JOIN_TOGGLE has its own rectangle in ViewLayout.
     */
    private enum class Action {
        CAPTAINS_LOG,
        ROLEPLAY_DATE,
        CHANNELS,
        COLOR,
        SEND,
        CLEAR,
        COPY,
        JOIN_TOGGLE,
    }

    /**
     * Screen-space rectangle whose containment is half-open: Rect(10, 10, 20, 16) contains x = 10
     * but not x = 30, so rectangles that touch never both claim a point.
     */
    private data class Rect(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
    ) {
        fun contains(mx: Double, my: Double): Boolean =
            mx >= x && mx < x + w && my >= y && my < y + h
    }

    /**
     * A hit-test rectangle paired with the action a click inside it triggers.
     */
    private data class ButtonRect(
        val rect: Rect,
        val action: Action,
    )

    /**
     * Absolute screen positions for one frame, as computed by computeViewLayout. The label Y
     * values are text baselines, and each field rectangle starts one pixel above its label.
     */
    private data class ViewLayout(
        val panel: Rect,
        val compose: Rect,
        val preview: Rect,
        val topButtonsY: Int,
        val actionButtonsY: Int,
        val nameLabelY: Int,
        val nameField: Rect,
        val joinLabelY: Int,
        val joinField: Rect,
        val joinToggle: Rect,
    )

    /**
     * Geometry of the emote color grid. startX and startY are the top-left of the first cell,
     * inset 5 pixels from the dropdown edge, and cells run left to right over cols columns.
     */
    private data class ColorDropdownLayout(
        val dropdown: Rect,
        val itemW: Int,
        val itemH: Int,
        val cols: Int,
        val startX: Int,
        val startY: Int,
    )

    /**
     * One visual row of the preview. Only the first wrapped row of a logical line carries the
     * prefix; continuation rows have a null prefix and start at the same left edge.
     */
    private data class PreviewRenderLine(
        val prefix: String?,
        val prefixColor: Int,
        val body: class_5481,
    )

    /**
     * Created in method_25426; render, the key handler and renderPreviewPanel read it without
     * checking, so they rely on init having run.
     */
    private lateinit var nameField: class_342
    private lateinit var joinField: class_342
    /**
     * Every edit stores the text in draftMessage and scrolls the preview back to the top. Because
     * method_25426 writes draftMessage back into the editor, the text survives a re-init of the
     * screen.
     */
    private val messageEditor = MessageMirrorTextArea(
        maxLength = MessageMirrorCore.MAX_MESSAGE_LENGTH,
        placeholder = "Enter your message here...",
    ) { value ->
        draftMessage = value
        previewScroll = 0
    }

    /**
     * Colors for the text area. Only the background takes PANEL_ALPHA, so the box is translucent
     * like the panel while its border and text stay opaque.
     */
    private val editorSkin = MessageMirrorTextArea.Skin(
        background = withAlpha(0xFF2E2E18.toInt(), PANEL_ALPHA),
        border = 0xFF6B6B35.toInt(),
        borderFocused = 0xFFB8B87A.toInt(),
        textColor = 0xFFC8C8A0.toInt(),
        placeholderColor = 0xFF5A5A30.toInt(),
        cursorColor = 0xFFE8C84A.toInt(),
        scrollbarTrack = 0xFF4A4A28.toInt(),
        scrollbarThumb = 0xFFB8B87A.toInt(),
    )

    /**
     * Index into MessageMirrorCore.emoteColors. Init overwrites it from the saved hex, and it is
     * not range-checked here, so readers fall back when it is out of bounds.
     */
    private var selectedColorIndex = 0
    /**
     * Replaced in method_25426 by MessageMirrorCore.channelIndexOrDefault applied to the saved
     * index.
     */
    private var selectedChannelIndex = 4
    /**
     * First preview row shown. The scroll handler only keeps it at zero or above;
     * renderPreviewPanel clamps its upper end against the current line count.
     */
    private var previewScroll = 0
    private var draftMessage = ""

    /**
     * The status text is drawn while the current time is at or before statusUntilMs. It is never
     * cleared; it simply stops showing once it expires.
     */
    private var statusMessage = ""
    private var statusUntilMs = 0L

    /**
     * handleAction closes the other dropdown whenever one is toggled, so at most one is open at a
     * time.
     */
    private var showColorDropdown = false
    private var showChannelDropdown = false

    /**
     * Reads the config once, resolves saved color and channel choices into indices, and builds
     * both text fields at their layout positions. method_37063 registers each field as a child so
     * the base screen routes input to it and draws it.
     */
    override fun method_25426() {
        super.method_25426()
        val cfg = context.config.current.messageMirror
        selectedColorIndex = MessageMirrorCore.colorIndexForHex(cfg.selectedEmoteColor)
        selectedChannelIndex = MessageMirrorCore.channelIndexOrDefault(cfg.defaultChannelIndex)
        val ui = computeViewLayout()

        nameField = class_342(
            field_22793,
            ui.nameField.x,
            ui.nameField.y,
            ui.nameField.w,
            ui.nameField.h,
            class_2561.method_43470("name"),
        ).apply {
            // The name field accepts at most 36 characters.
            method_1880(36)
            method_47404(class_2561.method_43470("Custom Name"))
            method_1858(false)
            method_1852(cfg.customPlayerName)
            // Each change writes the trimmed name to the config right away.
            method_1863 { value ->
                context.config.update { messageMirror.customPlayerName = value.trim() }
            }
        }
        method_37063(nameField)

        joinField = class_342(
            field_22793,
            ui.joinField.x,
            ui.joinField.y,
            ui.joinField.w,
            ui.joinField.h,
            class_2561.method_43470("join"),
        ).apply {
            // The join command field accepts at most 40 characters.
            method_1880(40)
            method_47404(class_2561.method_43470("#rp"))
            method_1858(false)
            method_1852(cfg.joinChannelCommand)
            method_1863 { value ->
                context.config.update {
                    // A blank command is stored as "#rp", so the saved join command is never empty
                    // or whitespace.
                    val trimmed = value.trim()
                    messageMirror.joinChannelCommand = if (trimmed.isBlank()) "#rp" else trimmed
                }
            }
        }
        method_37063(joinField)
        // Puts back any draft kept from before a re-init; the change callback then resets the
        // preview scroll.
        messageEditor.text = draftMessage
    }

    /**
     * Draws a dimmed backdrop and then the panel contents. The dropdowns come after the panel
     * content so they cover it. super draws the registered text fields last.
     */
    override fun method_25394(dc: class_332, mx: Int, my: Int, delta: Float) {
        dc.method_25294(0, 0, field_22789, field_22790, 0x88000000.toInt())
        val ui = computeViewLayout()
        // The fields are widgets that hold their own position, so they are moved to this frame's
        // layout before anything is drawn.
        syncFieldLayout(ui)

        drawPanelChrome(dc, ui)

        topButtons(ui).forEach { button ->
            val label = when (button.action) {
                Action.CAPTAINS_LOG -> "Captain's Log"
                Action.ROLEPLAY_DATE -> "Date Tracker"
                Action.CHANNELS -> "Channels"
                Action.COLOR -> "Emote Color"
                else -> ""
            }
            drawActionButton(dc, button.rect, label, button.rect.contains(mx.toDouble(), my.toDouble()))
        }

        // Character counter, right-aligned 2 pixels inside the compose box: x is the box's right
        // edge minus the text width minus 2. It sits 12 pixels above the box, on the same line as
        // the "Compose" label.
        val remaining = messageEditor.text.length.toString() + "/" + MessageMirrorCore.MAX_MESSAGE_LENGTH
        dc.method_27535(
            field_22793,
            class_2561.method_43470(remaining),
            ui.compose.x + ui.compose.w - field_22793.method_1727(remaining) - 2,
            ui.compose.y - 12,
            0xFF5A5A30.toInt(),
        )
        dc.method_27535(field_22793, class_2561.method_43470("Compose"), ui.compose.x + 2, ui.compose.y - 12, 0xFFE8C84A.toInt())
        messageEditor.render(
            dc,
            field_22793,
            ui.compose.x,
            ui.compose.y,
            ui.compose.w,
            ui.compose.h,
            mx,
            my,
            delta,
            editorSkin,
        )

        actionButtons(ui).forEach { button ->
            val label = when (button.action) {
                Action.SEND -> "Send"
                Action.CLEAR -> "Clear"
                Action.COPY -> "Copy"
                else -> ""
            }
            drawActionButton(dc, button.rect, label, button.rect.contains(mx.toDouble(), my.toDouble()))
        }

        renderPreviewPanel(dc, ui)

        dc.method_27535(field_22793, class_2561.method_43470("Name"), ui.panel.x + 8, ui.nameLabelY, 0xFFC8C8A0.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Join command"), ui.panel.x + 8, ui.joinLabelY, 0xFFC8C8A0.toInt())

        val joinEnabled = context.config.current.messageMirror.sendJoinMessage
        drawActionButton(dc, ui.joinToggle, if (joinEnabled) "Join Msg: ON" else "Join Msg: OFF", ui.joinToggle.contains(mx.toDouble(), my.toDouble()))

        // Status text sits just under the join field. It is clamped to at most 12 pixels above the
        // panel bottom so it stays inside the panel on short screens.
        val now = System.currentTimeMillis()
        if (statusMessage.isNotBlank() && now <= statusUntilMs) {
            val preferredStatusY = ui.joinField.y + ui.joinField.h + 4
            val statusY = preferredStatusY.coerceAtMost(ui.panel.y + ui.panel.h - 12)
            dc.method_27535(
                field_22793,
                class_2561.method_43470(statusMessage),
                ui.panel.x + 8,
                statusY,
                0xFF9A9A70.toInt(),
            )
        }

        if (showChannelDropdown) {
            renderChannelDropdown(dc, mx, my, ui)
        }
        if (showColorDropdown) {
            renderColorDropdown(dc, mx, my, ui)
        }

        // While the name field is unfocused, its trimmed text is compared with the config each
        // frame and written back if they differ, keeping the stored name in step with the field.
        if (!nameField.method_25370()) {
            val currentName = nameField.method_1882().trim()
            if (currentName != context.config.current.messageMirror.customPlayerName) {
                context.config.update { messageMirror.customPlayerName = currentName }
            }
        }

        super.method_25394(dc, mx, my, delta)
    }

    /**
     * Open dropdowns are checked first because they overlap the buttons and the editor. A click
     * that misses a dropdown closes it and falls through. The open flags are captured beforehand
     * so the button that opened a dropdown closes it instead of reopening it.
     */
    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val ui = computeViewLayout()

        val channelWasOpen = showChannelDropdown
        val colorWasOpen = showColorDropdown
        if (showColorDropdown && handleColorDropdownClick(mouseX, mouseY, ui)) {
            return true
        }
        if (showChannelDropdown && handleChannelDropdownClick(mouseX, mouseY, ui)) {
            return true
        }

        topButtons(ui).forEach { btn ->
            if (btn.rect.contains(mouseX, mouseY)) {
                // A dropdown's own button leaves it closed: its handler above has just closed it.
                val closedByItsButton = (btn.action == Action.CHANNELS && channelWasOpen) || (btn.action == Action.COLOR && colorWasOpen)
                if (!closedByItsButton) handleAction(btn.action)
                return true
            }
        }
        // Each loop returns from mouseClicked on the first hit, so a click triggers at most one
        // button.
        actionButtons(ui).forEach { btn ->
            if (btn.rect.contains(mouseX, mouseY)) {
                handleAction(btn.action)
                return true
            }
        }
        if (ui.joinToggle.contains(mouseX, mouseY)) {
            handleAction(Action.JOIN_TOGGLE)
            return true
        }

        // A click taken by the editor closes both dropdowns and removes focus from both fields.
        // The screen's focused element is also cleared if it is one of them, so typed keys go only
        // to the editor.
        if (messageEditor.mouseClicked(field_22793, ui.compose.x, ui.compose.y, ui.compose.w, ui.compose.h, mouseX, mouseY, button)) {
            showColorDropdown = false
            showChannelDropdown = false
            nameField.method_25365(false)
            joinField.method_25365(false)
            if (method_25399() == nameField || method_25399() == joinField) method_25395(null)
            return true
        }

        // A click outside the compose box drops editor focus and closes the dropdowns before the
        // base screen handles it, which lets the text fields take focus.
        if (!ui.compose.contains(mouseX, mouseY)) {
            messageEditor.focused = false
            showColorDropdown = false
            showChannelDropdown = false
        }

        return super.mouseClicked(mouseX, mouseY, button)
    }

    /**
     * Wheel over the preview scrolls it first. Wheel up gives a positive vAmount, so previewScroll
     * 3 with vAmount 1 becomes 2. Only the lower bound is applied here; the upper bound is applied
     * on the next render.
     */
    override fun method_25401(mouseX: Double, mouseY: Double, hAmount: Double, vAmount: Double): Boolean {
        val ui = computeViewLayout()
        if (ui.preview.contains(mouseX, mouseY)) {
            previewScroll = (previewScroll - vAmount.toInt()).coerceAtLeast(0)
            return true
        }
        if (messageEditor.mouseScrolled(field_22793, ui.compose.x, ui.compose.y, ui.compose.w, ui.compose.h, mouseX, mouseY, vAmount)) {
            return true
        }
        return super.method_25401(mouseX, mouseY, hAmount, vAmount)
    }

    override fun keyPressed(kc: Int, sc: Int, mods: Int): Boolean {
        // 257 / 335: Enter and keypad Enter; modifier bit 2 is Ctrl
        val ctrlEnter = (kc == 257 || kc == 335) && (mods and 2) != 0
        // Plain Enter sends only while the editor has focus and neither text field does. Otherwise
        // Enter goes to the editor and then to the base screen.
        val sendOnEnter =
            (kc == 257 || kc == 335) &&
                messageEditor.focused &&
                !nameField.method_25370() &&
                !joinField.method_25370()
        if (ctrlEnter || sendOnEnter) {
            sendCurrentMessage()
            return true
        }
        if (messageEditor.keyPressed(kc, sc, mods)) {
            return true
        }
        return super.keyPressed(kc, sc, mods)
    }

    /**
     * Typed characters reach the editor before the base screen's focused field.
     */
    override fun charTyped(chr: Char, modifiers: Int): Boolean {
        if (messageEditor.charTyped(chr, modifiers)) {
            return true
        }
        return super.charTyped(chr, modifiers)
    }

    /**
     * Returns to the screen that opened this one. A null parent is passed straight to method_1507.
     */
    override fun method_25419() {
        field_22787?.method_1507(parent)
    }

    override fun method_25421(): Boolean = false

    /**
     * Draws the panel, its border, and a 42-pixel header band. The credit is trimmed first, so
     * that the header can still hold at least the width of "LotC". The title is then trimmed into
     * what is left, and the credit's x is kept at least 8 pixels inside the panel's left edge.
     */
    private fun drawPanelChrome(dc: class_332, ui: ViewLayout) {
        dc.method_25294(ui.panel.x, ui.panel.y, ui.panel.x + ui.panel.w, ui.panel.y + ui.panel.h, withAlpha(0xFF1A1A0A.toInt(), PANEL_ALPHA))
        dc.method_73198(ui.panel.x, ui.panel.y, ui.panel.w, ui.panel.h, 0xFFB8B87A.toInt())
        dc.method_25294(ui.panel.x, ui.panel.y, ui.panel.x + ui.panel.w, ui.panel.y + 42, withAlpha(0xFF2A2A14.toInt(), 208))
        val creditRaw = "Developed by Wren Hollow (1.21.1), forked by Moss Quill (1.21.11)"
        val minTitleWidth = field_22793.method_1727("LotC")
        val maxCreditWidth = (ui.panel.w - 16 - minTitleWidth - 8).coerceAtLeast(1)
        val credit = field_22793.method_27523(creditRaw, maxCreditWidth)
        val creditWidth = field_22793.method_1727(credit)
        val titleMaxWidth = (ui.panel.w - 24 - creditWidth - 8).coerceAtLeast(1)
        val title = field_22793.method_27523("LotC Chat Formatter", titleMaxWidth)
        val creditX = (ui.panel.x + ui.panel.w - 8 - creditWidth).coerceAtLeast(ui.panel.x + 8)
        dc.method_27535(field_22793, class_2561.method_43470(title), ui.panel.x + 8, ui.panel.y + 8, 0xFFE8C84A.toInt())
        dc.method_27535(field_22793, class_2561.method_43470(credit), creditX, ui.panel.y + 8, 0xFF9A9A70.toInt())
    }

    /**
     * Draws the preview box and its wrapped lines with a scrollbar. The color comes from
     * selectedColorIndex, else the first entry, else a fixed gray if the list is empty. The name
     * comes from the field text, else the saved name, else "Player".
     */
    private fun renderPreviewPanel(dc: class_332, ui: ViewLayout) {
        dc.method_25294(ui.preview.x, ui.preview.y, ui.preview.x + ui.preview.w, ui.preview.y + ui.preview.h, withAlpha(0xFF2E2E18.toInt(), PREVIEW_BG_ALPHA))
        dc.method_73198(ui.preview.x, ui.preview.y, ui.preview.w, ui.preview.h, 0xFFB8B87A.toInt())
        dc.method_27535(field_22793, class_2561.method_43470("Preview"), ui.preview.x + 4, ui.preview.y + 4, 0xFFE8C84A.toInt())

        val selectedColor = MessageMirrorCore.emoteColors.getOrNull(selectedColorIndex)
            ?: MessageMirrorCore.emoteColors.firstOrNull()
            ?: MessageMirrorCore.EmoteColor("fallback", "Dark Gray", "#555555")
        val typedName = nameField.method_1882().trim()
        val customPlayerName = if (typedName.isBlank()) context.config.current.messageMirror.customPlayerName else typedName
        val playerName = customPlayerName.ifBlank { "Player" }

        val lines = MessageMirrorCore.buildPreviewLines(messageEditor.text, selectedColor.hex)
        val renderLines = buildPreviewRenderLines(lines, playerName, selectedColor.hex, ui.preview.w)

        val lineHeight = 10
        // With a height of 100 there are (100 - 18) / 10 = 8 rows, and 12 wrapped lines give
        // maxScroll 4. This clamp is what bounds the wheel handler's upward scrolling.
        val rows = (ui.preview.h - 18).div(lineHeight).coerceAtLeast(1)
        val maxScroll = (renderLines.size - rows).coerceAtLeast(0)
        previewScroll = previewScroll.coerceIn(0, maxScroll)

        val visible = renderLines.drop(previewScroll).take(rows)
        // Rows start 16 pixels below the box top, under the "Preview" label. The body is drawn
        // right after the prefix, offset by the prefix's pixel width.
        visible.forEachIndexed { row, line ->
            val yy = ui.preview.y + 16 + row * lineHeight
            var drawX = ui.preview.x + 5
            if (line.prefix != null) {
                dc.method_25303(field_22793, line.prefix, drawX, yy, line.prefixColor)
                drawX += field_22793.method_1727(line.prefix)
            }
            dc.method_51430(field_22793, line.body, drawX, yy, -1, false)
        }

        // The scrollbar appears only when the content overflows and the box is tall enough for a
        // track. For example, with trackH 80, 8 rows and 12 lines, the thumb is 53 pixels (never
        // under 8); at scroll 2 of 4 it sits (80 - 53) * 2 / 4 = 13 pixels down the track.
        if (maxScroll > 0 && ui.preview.h > 22) {
            val trackX = ui.preview.x + ui.preview.w - 5
            val trackY = ui.preview.y + 16
            val trackH = (ui.preview.h - 20).coerceAtLeast(1)
            val thumbH = maxOf(8, (trackH * rows / renderLines.size))
            val thumbY = trackY + ((trackH - thumbH) * previewScroll / maxScroll)
            dc.method_25294(trackX, trackY, trackX + 2, trackY + trackH, 0xFF4A4A28.toInt())
            dc.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFFB8B87A.toInt())
        }
    }

    /**
     * Expands each logical preview line into rows wrapped to the width left after its prefix. That
     * width is previewWidth minus 12 minus the prefix width, and never below 48.
     */
    private fun buildPreviewRenderLines(
        lines: List<MessageMirrorCore.PreviewLine>,
        playerName: String,
        emoteHex: String,
        previewWidth: Int,
    ): List<PreviewRenderLine> {
        val out = ArrayList<PreviewRenderLine>()
        lines.forEach { line ->
            val prefix = MessageMirrorCore.previewPrefix(line, playerName, emoteHex)
            val prefixWidth = field_22793.method_1727(prefix.text)
            val wrapWidth = (previewWidth - 12 - prefixWidth).coerceAtLeast(48)
            val wrapped = field_22793.method_1728(line.text, wrapWidth)
            // An empty wrap result still produces one row with an empty body, so blank lines keep
            // their prefix in the preview.
            if (wrapped.isEmpty()) {
                out += PreviewRenderLine(prefix = prefix.text, prefixColor = prefix.color, body = class_2561.method_43473().method_30937())
            } else {
                wrapped.forEachIndexed { idx, body ->
                    out += PreviewRenderLine(
                        prefix = if (idx == 0) prefix.text else null,
                        prefixColor = prefix.color,
                        body = body,
                    )
                }
            }
        }
        return out
    }

    /**
     * The channel list is 120 pixels wide and right-aligned to the Channels button. It never
     * starts left of the panel's inner edge, and it is channels.size * 16 + 10 tall.
     * handleChannelDropdownClick repeats this geometry, so the two must change together.
     */
    private fun renderChannelDropdown(dc: class_332, mx: Int, my: Int, ui: ViewLayout) {
        val btn = topButtons(ui).first { it.action == Action.CHANNELS }.rect
        val itemH = 16
        val dropdownW = 120
        val dropdownH = MessageMirrorCore.channels.size * itemH + 10
        val dropdownX = (btn.x + btn.w - dropdownW).coerceAtLeast(ui.panel.x + 8)
        val dropdownY = btn.y + btn.h
        dc.method_25294(dropdownX, dropdownY, dropdownX + dropdownW, dropdownY + dropdownH, withAlpha(0xFF1A1A0A.toInt(), 234))
        dc.method_73198(dropdownX, dropdownY, dropdownW, dropdownH, 0xFF6B6B35.toInt())

        var yy = dropdownY + 5
        MessageMirrorCore.channels.forEachIndexed { idx, channel ->
            val hovered = mx in (dropdownX + 3) until (dropdownX + dropdownW - 3) && my in yy until (yy + itemH)
            if (hovered) {
                dc.method_25294(dropdownX + 2, yy, dropdownX + dropdownW - 2, yy + itemH, 0x30B8B87A)
            }
            // Channels without a configured label color use the default text color. The label is
            // shown without its leading '#'.
            val color = MessageMirrorCore.channelLabelColors.getOrElse(idx) { 0xFFC8C8A0.toInt() }
            dc.method_25303(field_22793, channel.command.removePrefix("#"), dropdownX + 8, yy + 4, color)
            yy += itemH
        }
    }

    /**
     * Draws the color grid from colorDropdownLayout, which the click handler shares. Item idx goes
     * to column idx % cols and row idx / cols, so with 4 columns item 6 lands at column 2, row 1.
     */
    private fun renderColorDropdown(dc: class_332, mx: Int, my: Int, ui: ViewLayout) {
        val layout = colorDropdownLayout(ui)
        dc.method_25294(layout.dropdown.x, layout.dropdown.y, layout.dropdown.x + layout.dropdown.w, layout.dropdown.y + layout.dropdown.h, withAlpha(0xFF1A1A0A.toInt(), 234))
        dc.method_73198(layout.dropdown.x, layout.dropdown.y, layout.dropdown.w, layout.dropdown.h, 0xFF6B6B35.toInt())

        MessageMirrorCore.emoteColors.forEachIndexed { idx, color ->
            val col = idx % layout.cols
            val row = idx / layout.cols
            val itemX = layout.startX + col * layout.itemW
            val itemY = layout.startY + row * layout.itemH
            val hovered = mx in itemX until (itemX + layout.itemW) && my in itemY until (itemY + layout.itemH)
            if (hovered) {
                dc.method_25294(itemX, itemY, itemX + layout.itemW, itemY + layout.itemH, 0x30B8B87A)
            }
            val selected = idx == selectedColorIndex
            // The current choice is marked with "* ". The label is trimmed to the cell width minus
            // 8 and drawn in its own color.
            val label = if (selected) "* ${color.displayName}" else color.displayName
            val trimmed = field_22793.method_27523(label, layout.itemW - 8)
            dc.method_25303(field_22793, trimmed, itemX + 4, itemY + 4, MessageMirrorCore.parseColor(color.hex))
        }
    }

    /**
     * Returns false when the click is outside the dropdown, so the click continues to the other
     * controls. A hit on a row selects the channel, saves it as the default, sends the channel
     * command at once and shows a status. A click in the padding only closes the list.
     */
    private fun handleChannelDropdownClick(mouseX: Double, mouseY: Double, ui: ViewLayout): Boolean {
        val btn = topButtons(ui).first { it.action == Action.CHANNELS }.rect
        val itemH = 16
        val dropdownW = 120
        val dropdownH = MessageMirrorCore.channels.size * itemH + 10
        val dropdownX = (btn.x + btn.w - dropdownW).coerceAtLeast(ui.panel.x + 8)
        val dropdownY = btn.y + btn.h

        if (mouseX < dropdownX || mouseX >= dropdownX + dropdownW || mouseY < dropdownY || mouseY >= dropdownY + dropdownH) {
            showChannelDropdown = false
            return false
        }

        var yy = dropdownY + 5
        MessageMirrorCore.channels.forEachIndexed { idx, channel ->
            if (mouseX >= dropdownX + 3 && mouseX < dropdownX + dropdownW - 3 && mouseY >= yy && mouseY < yy + itemH) {
                selectedChannelIndex = idx
                context.config.update { messageMirror.defaultChannelIndex = idx }
                field_22787?.let { mc -> MessageMirrorCore.sendChannelCommand(mc, channel.command) }
                setStatus("Sent ${channel.command}")
                showChannelDropdown = false
                return true
            }
            yy += itemH
        }
        showChannelDropdown = false
        return false
    }

    /**
     * Same flow for the color grid, except that the hex is saved rather than the index; init maps
     * it back through colorIndexForHex. A click in empty grid cells or padding closes the dropdown
     * and returns false.
     */
    private fun handleColorDropdownClick(mouseX: Double, mouseY: Double, ui: ViewLayout): Boolean {
        val layout = colorDropdownLayout(ui)
        if (mouseX < layout.dropdown.x || mouseX >= layout.dropdown.x + layout.dropdown.w || mouseY < layout.dropdown.y || mouseY >= layout.dropdown.y + layout.dropdown.h) {
            showColorDropdown = false
            return false
        }

        MessageMirrorCore.emoteColors.forEachIndexed { idx, color ->
            val col = idx % layout.cols
            val row = idx / layout.cols
            val itemX = layout.startX + col * layout.itemW
            val itemY = layout.startY + row * layout.itemH
            if (mouseX >= itemX && mouseX < itemX + layout.itemW && mouseY >= itemY && mouseY < itemY + layout.itemH) {
                selectedColorIndex = idx
                context.config.update { messageMirror.selectedEmoteColor = color.hex }
                setStatus("Emote color ${color.displayName}")
                showColorDropdown = false
                return true
            }
        }

        showColorDropdown = false
        return false
    }

    /**
     * Both sibling screens get this screen as their parent, so closing them returns here. They are
     * not opened if there is no client instance.
     */
    private fun handleAction(action: Action) {
        when (action) {
            Action.CAPTAINS_LOG -> {
                val mc = field_22787 ?: return
                mc.method_1507(CaptainsLogScreen(this, context))
            }
            Action.ROLEPLAY_DATE -> {
                val mc = field_22787 ?: return
                mc.method_1507(RoleplayDateTrackerScreen(this, context))
            }
            Action.CHANNELS -> {
                // Toggling one dropdown always closes the other.
                showChannelDropdown = !showChannelDropdown
                showColorDropdown = false
            }
            Action.COLOR -> {
                showColorDropdown = !showColorDropdown
                showChannelDropdown = false
            }
            Action.SEND -> {
                sendCurrentMessage()
            }
            Action.CLEAR -> {
                // The editor's change callback may fire here too; previewScroll is reset
                // explicitly either way.
                messageEditor.clear()
                previewScroll = 0
                setStatus("Cleared.")
            }
            Action.COPY -> {
                val text = messageEditor.text
                // Blank text is not copied and only reports a status.
                if (text.isBlank()) {
                    setStatus("Nothing to copy.")
                    return
                }
                context.clipboard.copy(text)
                setStatus("Copied message.")
            }
            Action.JOIN_TOGGLE -> {
                // The new value is read from config and flipped there, not cached on the screen,
                // so the toggle label drawn from config matches right away.
                val next = !context.config.current.messageMirror.sendJoinMessage
                context.config.update { messageMirror.sendJoinMessage = next }
                setStatus(if (next) "Join command enabled." else "Join command disabled.")
            }
        }
    }

    /**
     * Processes the editor text with the chosen color's hex and splits it into chat-sized chunks.
     * If no chunks result, the text is kept and a hint is shown. Otherwise every chunk is sent and
     * the editor is cleared. The status is pluralized: 1 chunk gives "Sent 1 chunk.", 3 give "Sent
     * 3 chunks.".
     */
    private fun sendCurrentMessage() {
        val mc = field_22787 ?: return
        val selectedColor = MessageMirrorCore.emoteColors.getOrNull(selectedColorIndex)
            ?: MessageMirrorCore.emoteColors.firstOrNull()
            ?: MessageMirrorCore.EmoteColor("fallback", "Dark Gray", "#555555")
        val processedMessage = MessageMirrorCore.processOutgoingMessage(messageEditor.text, selectedColor.hex)
        val chunks = MessageMirrorCore.chunkForChat(processedMessage)
        if (chunks.isEmpty()) {
            setStatus("Type a message first.")
            return
        }

        MessageMirrorCore.sendChunks(mc, chunks)
        messageEditor.clear()
        previewScroll = 0
        setStatus("Sent ${chunks.size} chunk${if (chunks.size == 1) "" else "s"}.")
    }

    /**
     * Replaces any current status and shows it for 2200 ms by default.
     */
    private fun setStatus(text: String, durationMs: Long = 2200L) {
        statusMessage = text
        statusUntilMs = System.currentTimeMillis() + durationMs
    }

    /**
     * Top row of buttons, scaled to fit the panel's inner width minus the gaps. At a panel width
     * of 540 the inner width is 524 and the base widths plus gaps total 378, so the buttons keep
     * their base sizes.
     */
    private fun topButtons(ui: ViewLayout): List<ButtonRect> {
        val h = 16
        val gap = 4
        val specs = listOf(
            Action.CAPTAINS_LOG to 106,
            Action.ROLEPLAY_DATE to 96,
            Action.CHANNELS to 74,
            Action.COLOR to 90,
        )
        val widths = scaledWidths(
            baseWidths = specs.map { it.second },
            totalAvailable = (ui.panel.w - 16 - gap * (specs.size - 1)).coerceAtLeast(specs.size),
            preferredMin = 42,
        )

        val out = ArrayList<ButtonRect>(specs.size)
        var x = ui.panel.x + 8
        specs.forEachIndexed { idx, (action, _) ->
            out += ButtonRect(
                rect = Rect(x, ui.topButtonsY, widths[idx], h),
                action = action,
            )
            x += widths[idx] + gap
        }

        // Right-align the row, placing buttons from the last one backwards
        var right = ui.panel.x + ui.panel.w - 8
        // The final rectangles come from this backwards pass: each button ends 4 pixels left of
        // the one after it, and the last ends 8 pixels inside the panel's right edge.
        for (idx in specs.indices.reversed()) {
            val bw = widths[idx]
            val bx = right - bw
            out[idx] = ButtonRect(
                rect = Rect(bx, ui.topButtonsY, bw, h),
                action = specs[idx].first,
            )
            right = bx - gap
        }

        return out
    }

    /**
     * Send, Clear and Copy row, under the compose box, with the same scaling and right alignment
     * as topButtons and a smaller preferred minimum width of 34.
     */
    private fun actionButtons(ui: ViewLayout): List<ButtonRect> {
        val h = 16
        val gap = 4
        val specs = listOf(
            Action.SEND to 58,
            Action.CLEAR to 58,
            Action.COPY to 58,
        )
        val widths = scaledWidths(
            baseWidths = specs.map { it.second },
            totalAvailable = (ui.panel.w - 16 - gap * (specs.size - 1)).coerceAtLeast(specs.size),
            preferredMin = 34,
        )

        val out = ArrayList<ButtonRect>(specs.size)
        var x = ui.panel.x + 8
        specs.forEachIndexed { idx, (action, _) ->
            out += ButtonRect(
                rect = Rect(x, ui.actionButtonsY, widths[idx], h),
                action = action,
            )
            x += widths[idx] + gap
        }

        var right = ui.panel.x + ui.panel.w - 8
        for (idx in specs.indices.reversed()) {
            val bw = widths[idx]
            val bx = right - bw
            out[idx] = ButtonRect(
                rect = Rect(bx, ui.actionButtonsY, bw, h),
                action = specs[idx].first,
            )
            right = bx - gap
        }

        return out
    }

    /**
     * The label is trimmed to the button width minus 8 and centered horizontally. The hovered
     * state changes both the fill and the text color.
     */
    private fun drawActionButton(dc: class_332, rect: Rect, label: String, hovered: Boolean) {
        val bg = if (hovered) withAlpha(0x60B8B87A, BUTTON_BG_HOVER_ALPHA) else withAlpha(0xFF3D3D1E.toInt(), BUTTON_BG_ALPHA)
        val textColor = if (hovered) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt()
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, bg)
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF6B6B35.toInt())
        val trimmed = field_22793.method_27523(label, rect.w - 8)
        val tx = rect.x + (rect.w - field_22793.method_1727(trimmed)) / 2
        dc.method_27535(field_22793, class_2561.method_43470(trimmed), tx, rect.y + 4, textColor)
    }

    /**
     * Panel width is 78% of the screen width, clamped between min(540, w - 8) and w - 8; height is
     * 90%, clamped between min(320, h - 8) and h - 8. A 1000x600 screen gives a 780x540 panel at
     * (110, 30). Content starts 52 pixels below the panel top, under the header and the top
     * buttons at +23.
     */
    private fun computeViewLayout(): ViewLayout {
        val cX = 0
        val cY = 0
        val cW = field_22789
        val cH = field_22790

        val maxPanelW = (cW - 8).coerceAtLeast(1)
        val minPanelW = minOf(540, maxPanelW)
        val panelW = (cW * 0.78f).toInt().coerceIn(minPanelW, maxPanelW)

        val maxPanelH = (cH - 8).coerceAtLeast(1)
        val minPanelH = minOf(320, maxPanelH)
        val panelH = (cH * 0.90f).toInt().coerceIn(minPanelH, maxPanelH)

        val panelX = cX + ((cW - panelW) / 2)
        val panelY = cY + (((cH - panelH) / 2).coerceAtLeast(0))

        val innerX = panelX + 8
        val innerW = panelW - 16
        val innerTop = panelY + 52
        val innerBottom = panelY + panelH - 8

        // 26 is the 6-pixel gap down to the action buttons plus the 20 more to the preview. 42 is
        // the height of the name and join rows: 8 + 18 + 16.
        val composeToPreviewGap = 26
        val rowsBelowPreviewH = 42
        val splitBudget = (innerBottom - innerTop - composeToPreviewGap - rowsBelowPreviewH).coerceAtLeast(0)
        val minComposeH = 32
        val minPreviewH = 24
        val preferredComposeH = (panelH * 0.30f).toInt().coerceIn(minComposeH, 132)
        // For the 780x540 panel the budget is 480 - 68 = 412. The compose box wants 30% of 540 =
        // 162, which is capped to 132, leaving 280 for the preview. If the budget is under 56,
        // compose simply gets 55% of it.
        val composeH = if (splitBudget >= minComposeH + minPreviewH) {
            preferredComposeH.coerceAtMost(splitBudget - minPreviewH)
        } else {
            (splitBudget * 0.55f).toInt().coerceAtLeast(0)
        }
        val previewH = (splitBudget - composeH).coerceAtLeast(0)

        val compose = Rect(innerX, innerTop, innerW, composeH)
        val actionButtonsY = compose.y + compose.h + 6
        val previewY = actionButtonsY + 20
        val preview = Rect(innerX, previewY, innerW, previewH)

        val nameLabelY = preview.y + preview.h + 8
        // The name field is kept at least 120 wide and the join field at least 80, even if that
        // runs past the panel on very narrow screens.
        val nameField = Rect(innerX + 50, nameLabelY - 1, (innerW - 50).coerceAtLeast(120), 16)

        val joinLabelY = nameLabelY + 19
        val joinToggleW = 112
        val joinFieldX = innerX + 74
        val joinFieldW = (innerW - 74 - joinToggleW - 6).coerceAtLeast(80)
        val joinField = Rect(joinFieldX, joinLabelY - 1, joinFieldW, 16)
        // The join toggle sits 6 pixels to the right of the join field, on the same row.
        val joinToggle = Rect(joinField.x + joinField.w + 6, joinField.y, joinToggleW, 16)

        return ViewLayout(
            panel = Rect(panelX, panelY, panelW, panelH),
            compose = compose,
            preview = preview,
            topButtonsY = panelY + 23,
            actionButtonsY = actionButtonsY,
            nameLabelY = nameLabelY,
            nameField = nameField,
            joinLabelY = joinLabelY,
            joinField = joinField,
            joinToggle = joinToggle,
        )
    }

    /**
     * Moves and resizes both fields to the current layout; heights are left alone. The guard skips
     * this if init has not built the fields yet.
     */
    private fun syncFieldLayout(ui: ViewLayout) {
        if (::nameField.isInitialized && ::joinField.isInitialized) {
            nameField.method_46421(ui.nameField.x)
            nameField.method_46419(ui.nameField.y)
            nameField.method_25358(ui.nameField.w)
            joinField.method_46421(ui.joinField.x)
            joinField.method_46419(ui.joinField.y)
            joinField.method_25358(ui.joinField.w)
        }
    }

    /**
     * Up to 4 columns, fewer if the inner width minus 10 cannot fit 56 pixels per column. Cells
     * are capped at 80 wide. For a 780 panel the inner width is 764, giving 4 columns of 80 and a
     * 330-wide dropdown. The dropdown is right-aligned to the Emote Color button and clamped
     * within the panel's 8-pixel insets.
     */
    private fun colorDropdownLayout(ui: ViewLayout): ColorDropdownLayout {
        val btn = topButtons(ui).first { it.action == Action.COLOR }.rect
        val itemH = 16
        val panelInnerW = (ui.panel.w - 16).coerceAtLeast(1)
        val maxColsByWidth = ((panelInnerW - 10) / 56).coerceAtLeast(1)
        val cols = 4.coerceAtMost(maxColsByWidth)
        val rows = (MessageMirrorCore.emoteColors.size + cols - 1) / cols
        val itemW = ((panelInnerW - 10).coerceAtLeast(cols) / cols).coerceAtMost(80).coerceAtLeast(1)
        val dropdownW = ((cols * itemW) + 10).coerceAtMost(panelInnerW)
        val dropdownH = rows * itemH + 10
        val minX = ui.panel.x + 8
        val maxX = (ui.panel.x + ui.panel.w - 8 - dropdownW).coerceAtLeast(minX)
        val dropdownX = (btn.x + btn.w - dropdownW).coerceIn(minX, maxX)
        val dropdownY = btn.y + btn.h
        return ColorDropdownLayout(
            dropdown = Rect(dropdownX, dropdownY, dropdownW, dropdownH),
            itemW = itemW,
            itemH = itemH,
            cols = cols,
            startX = dropdownX + 5,
            startY = dropdownY + 5,
        )
    }

    /**
     * Returns the base widths unchanged if they fit. Otherwise each is scaled by available / sum,
     * floored at minWidth. The widest is then shaved one pixel at a time until the total fits or
     * all are at the minimum, and leftover pixels go one at a time from the first.
     */
    private fun scaledWidths(baseWidths: List<Int>, totalAvailable: Int, preferredMin: Int): List<Int> {
        if (baseWidths.isEmpty()) return emptyList()
        val count = baseWidths.size
        val available = totalAvailable.coerceAtLeast(count)
        val minWidth = preferredMin.coerceAtMost(available / count).coerceAtLeast(1)
        if (baseWidths.sum() <= available) {
            return baseWidths
        }

        // For example, bases 106, 96, 74 and 90 with 300 available scale down to 86, 78, 60 and
        // 73, totalling 297. The underflow loop then adds 1 to each of the first three, giving 87,
        // 79, 61 and 73.
        val scaled = baseWidths.map { width ->
            (width.toFloat() * available / baseWidths.sum()).toInt().coerceAtLeast(minWidth)
        }.toMutableList()

        var overflow = scaled.sum() - available
        while (overflow > 0) {
            val idx = scaled.indices.maxByOrNull { scaled[it] } ?: break
            if (scaled[idx] <= minWidth) break
            scaled[idx] -= 1
            overflow -= 1
        }

        var underflow = available - scaled.sum()
        var idx = 0
        while (underflow > 0 && scaled.isNotEmpty()) {
            scaled[idx % scaled.size] += 1
            idx++
            underflow--
        }

        return scaled
    }

    /**
     * Keeps the color's RGB and replaces its top byte with alpha masked to 0..255, so any alpha
     * already in color is discarded.
     */
    private fun withAlpha(color: Int, alpha: Int): Int {
        val a = alpha and 0xFF
        val rgb = color and 0x00FFFFFF
        return (a shl 24) or rgb
    }

    /**
     * Alpha bytes from 0 to 255 passed to withAlpha for the panel, preview and button fills.
     */
    companion object {
        private const val PANEL_ALPHA = 184
        private const val PREVIEW_BG_ALPHA = 132
        private const val BUTTON_BG_ALPHA = 168
        private const val BUTTON_BG_HOVER_ALPHA = 192
    }
}

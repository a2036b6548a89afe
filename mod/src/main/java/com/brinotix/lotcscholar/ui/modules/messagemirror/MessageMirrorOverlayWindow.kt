/*
 * Builds a resizable overlay window for composing a chat message, showing a wrapped preview of it,
 * and sending it in chunks or copying it to the clipboard. createDescriptor hands render and the
 * four input handlers to the overlay system. render, onMouseClick and onMouseScroll each recompute
 * the same layout from the WindowState, so drawn rectangles and hit areas line up. The chosen
 * emote color and channel are kept in ctx.config: dropdown clicks write to it, and syncConfigState
 * copies it back into fields before each render and click. Status text carries an expiry time and
 * is drawn only until that time passes.
 */
package com.brinotix.lotcscholar.ui.modules.messagemirror

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.modules.captainslog.CaptainsLogScreen
import com.brinotix.lotcscholar.modules.messagemirror.MessageMirrorCore
import com.brinotix.lotcscholar.modules.messagemirror.MessageMirrorScreen
import com.brinotix.lotcscholar.modules.messagemirror.MessageMirrorTextArea
import com.brinotix.lotcscholar.modules.rpdate.RoleplayDateTrackerScreen
import com.brinotix.lotcscholar.ui.hud.hitTest
import com.brinotix.lotcscholar.ui.overlay.WindowDescriptor
import com.brinotix.lotcscholar.ui.overlay.WindowId
import com.brinotix.lotcscholar.ui.overlay.WindowState

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_5481
import org.lwjgl.glfw.GLFW

@Environment(EnvType.CLIENT)
class MessageMirrorOverlayWindow(private val ctx: ClientContext) {
    companion object {
        /**
         * Identity passed to WindowDescriptor; the overlay system receives it from
         * createDescriptor.
         */
        val WINDOW_ID: WindowId = WindowId("message-mirror")
    }

    /**
     * Holds the message being composed, capped at 750, which must match the hardcoded 750 in
     * render's character counter. The lambda resets previewScroll to 0 when the editor invokes it,
     * returning the preview to its first row.
     */
    private val messageEditor = MessageMirrorTextArea(
        750,
        "Enter your message here...",
        { previewScroll = 0 },
    )
    /**
     * Colors are positional, so their order must follow the Skin constructor's parameters.
     */
    private val editorSkin = MessageMirrorTextArea.Skin(
        0xFF1A1A0A.toInt(),
        0xFF6B6B35.toInt(),
        0xFFB8B87A.toInt(),
        0xFFC8C8A0.toInt(),
        0xFF5A5A30.toInt(),
        0xFFE8C84A.toInt(),
        0xFF4A4A28.toInt(),
        0xFFB8B87A.toInt(),
    )

    /**
     * Overwritten from config by syncConfigState at the start of every render and click, so config
     * is what actually decides the selection.
     */
    private var selectedColorIndex = 0
    /**
     * Also replaced by syncConfigState from the configured default channel index.
     */
    private var selectedChannelIndex = 4
    /**
     * Index of the first wrapped preview row shown. The scroll handler only keeps it at or above
     * 0; renderPreview clamps the upper bound on the next frame.
     */
    private var previewScroll = 0
    /**
     * The top-button toggles clear the other flag, so clicking Channels or Emote Color leaves at
     * most one dropdown open.
     */
    private var showColorDropdown = false
    private var showChannelDropdown = false
    private var statusMessage = ""
    /**
     * Wall-clock millisecond deadline set by setStatus; the message is hidden once the current
     * time passes it.
     */
    private var statusUntilMs = 0L

    /**
     * Top buttons use the first five values and the action row uses the last three; each row's
     * when treats the rest as no-ops.
     */
    private enum class Action {
        CAPTAINS_LOG,
        ROLEPLAY_DATE,
        CHANNELS,
        COLOR,
        OPEN,
        SEND,
        CLEAR,
        COPY,
    }

    private data class Rect(val x: Int, val y: Int, val w: Int, val h: Int) {
        /**
         * Half-open bounds: with x = 10 and w = 5, columns 10 through 14 hit and 15 does not.
         */
        fun contains(mx: Int, my: Int): Boolean = mx in x until (x + w) && my in y until (y + h)
    }

    private data class ButtonRect(val rect: Rect, val action: Action)
    /**
     * prefix is null on continuation rows of a wrapped line, so only a line's first row shows the
     * speaker prefix.
     */
    private data class PreviewRenderLine(val prefix: String?, val prefixColor: Int, val body: class_5481)

    /**
     * Computed by one function and used by both drawing and click handling, so the color grid on
     * screen matches the grid that is hit-tested.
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
     * The overlay system calls these callbacks; the window starts at 560 by 360 and is not pinned
     * by default.
     */
    fun createDescriptor(): WindowDescriptor = WindowDescriptor(
        WINDOW_ID,
        "LotC Chat Formatter",
        560,
        360,
        resizable = true,
        defaultPinned = false,
        iconChar = "M",
        onRender = ::render,
        onMouseClick = ::onMouseClick,
        onMouseScroll = ::onMouseScroll,
        onKeyPress = ::onKeyPress,
        onCharTyped = ::onCharTyped,
    )

    private fun render(
        dc: class_332,
        tr: class_327,
        ws: WindowState,
        mx: Int,
        my: Int,
        delta: Float,
    ) {
        /**
         * Syncing before layout makes the color marker reflect config changes made by other
         * screens.
         */
        syncConfigState()

        val cx = ws.contentX
        val cy = ws.contentY
        val cw = ws.contentW
        val ch = ws.contentH

        val topButtonsY = cy + 2
        val composeY = cy + 30
        /**
         * Compose height is 32% of the content height, clamped to 70..130: ch = 300 gives 96,
         * while ch = 500 gives 160, clamped to 130.
         */
        val composeH = (ch * 0.32f).toInt().coerceIn(70, 130)
        val compose = Rect(cx, composeY, cw, composeH)

        val actionButtonsY = compose.y + compose.h + 6
        val previewY = actionButtonsY + 18
        /**
         * The 72-pixel floor can push the preview past the content bottom: with ch = 200, composeH
         * is 70, previewY is cy + 124, and 200 - 124 - 8 = 68 is raised to 72.
         */
        val previewH = (cy + ch - previewY - 8).coerceAtLeast(72)
        val preview = Rect(cx, previewY, cw, previewH)

        val composeLabel = "Compose"
        val charCount = "${messageEditor.text.length}/750"

        for (button in topButtons(cx, cw, topButtonsY)) {
            val label = when (button.action) {
                Action.CAPTAINS_LOG -> "Log"
                Action.ROLEPLAY_DATE -> "Date"
                Action.CHANNELS -> "Channels"
                Action.COLOR -> "Emote Color"
                Action.OPEN -> "Open"
                else -> ""
            }
            renderButton(dc, tr, button.rect, label, button.rect.contains(mx, my))
        }

        /**
         * The counter is right-aligned 2 pixels from the edge and sits 11 pixels above the compose
         * box, on the same row as the Compose label.
         */
        dc.method_25303(tr, charCount, cx + cw - tr.method_1727(charCount) - 2, compose.y - 11, 0xFF5A5A30.toInt())

        dc.method_25303(tr, composeLabel, compose.x + 2, compose.y - 11, 0xFFE8C84A.toInt())
        messageEditor.render(dc, tr, compose.x, compose.y, compose.w, compose.h, mx, my, delta, editorSkin)

        for (button in actionButtons(cx, cw, actionButtonsY)) {
            val label = when (button.action) {
                Action.SEND -> "Send"
                Action.CLEAR -> "Clear"
                Action.COPY -> "Copy"
                else -> ""
            }
            renderButton(dc, tr, button.rect, label, button.rect.contains(mx, my))
        }

        renderPreview(dc, tr, preview)

        /**
         * Dropdowns are drawn after the preview and buttons so they appear on top of them.
         */
        if (showChannelDropdown) {
            renderChannelDropdown(dc, tr, mx, my, cx, cw, topButtonsY)
        }
        if (showColorDropdown) {
            renderColorDropdown(dc, tr, mx, my, cx, cw, topButtonsY)
        }

        val now = System.currentTimeMillis()
        if (statusMessage.isNotBlank() && now <= statusUntilMs) {
            dc.method_25303(tr, statusMessage, cx + 2, ws.bottom - 16, 0xFF9A9A70.toInt())
        }
    }

    private fun renderPreview(dc: class_332, tr: class_327, rect: Rect) {
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 0xFF1A1A0A.toInt())
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, 0xFF6B6B35.toInt())
        dc.method_25303(tr, "Preview", rect.x + 4, rect.y + 4, 0xFFE8C84A.toInt())

        val cfg = ctx.config.current.messageMirror
        // Name order: the configured custom name if it is not blank, then the client player's
        // name, then the literal "Player".
        val playerName = cfg.customPlayerName.ifBlank {
            class_310.method_1551().field_1724?.method_5477()?.string ?: "Player"
        }
        // Falls back to the first configured color, then to a built-in entry, so the preview still
        // renders when the index is out of range or the list is empty.
        val selectedColor = MessageMirrorCore.emoteColors.getOrNull(selectedColorIndex)
            ?: MessageMirrorCore.emoteColors.firstOrNull()
            ?: MessageMirrorCore.EmoteColor("fallback", "Dark Gray", "#555555")

        val previewLines = MessageMirrorCore.buildPreviewLines(messageEditor.text, selectedColor.hex)
        val renderLines = buildPreviewRenderLines(previewLines, playerName, selectedColor.hex, rect.w, tr)

        val lineH = 10
        // The header takes 18 pixels and rows are 10 pixels tall: rect.h = 100 gives 8 visible
        // rows, and 20 wrapped rows give maxScroll = 12.
        val visibleRows = maxOf(1, (rect.h - 18) / lineH)
        val maxScroll = maxOf(0, renderLines.size - visibleRows)
        previewScroll = previewScroll.coerceIn(0, maxScroll)

        // Only the slice starting at previewScroll is drawn; rows above and below it are skipped.
        val visible = renderLines.drop(previewScroll).take(visibleRows)
        visible.forEachIndexed { index, line ->
            val yy = rect.y + 16 + index * lineH
            // The body is drawn after the prefix, offset by the prefix's measured width, so a
            // first row's text follows the speaker prefix.
            var drawX = rect.x + 5
            if (line.prefix != null) {
                dc.method_25303(tr, line.prefix, drawX, yy, line.prefixColor)
                drawX += tr.method_1727(line.prefix)
            }
            dc.method_51430(tr, line.body, drawX, yy, 0xFFFFFFFF.toInt(), false)
        }

        // The scrollbar appears only when the content overflows, which also keeps maxScroll
        // nonzero in the thumbY division.
        if (maxScroll > 0) {
            val trackX = rect.x + rect.w - 4
            val trackY = rect.y + 16
            val trackH = rect.h - 20
            // Thumb height is proportional to the visible fraction, with a minimum of 8: trackH =
            // 80, 8 of 20 rows gives 32, and at scroll 6 of 12 thumbY is trackY + 48 * 6 / 12 =
            // trackY + 24.
            val thumbH = maxOf(8, trackH * visibleRows / renderLines.size)
            val thumbY = trackY + (trackH - thumbH) * previewScroll / maxScroll
            dc.method_25294(trackX, trackY, trackX + 2, trackY + trackH, 0xFF4A4A28.toInt())
            dc.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFFB8B87A.toInt())
        }
    }

    private fun buildPreviewRenderLines(
        lines: List<MessageMirrorCore.PreviewLine>,
        playerName: String,
        emoteHex: String,
        width: Int,
        tr: class_327,
    ): List<PreviewRenderLine> {
        val out = ArrayList<PreviewRenderLine>()
        for (line in lines) {
            // Each preview line gets its own prefix and color, depending on the line, the player
            // name and the emote hex.
            val prefix = MessageMirrorCore.previewPrefix(line, playerName, emoteHex)
            val prefixW = tr.method_1727(prefix.text)
            // The wrap width leaves room for the prefix and a 12-pixel margin, but never drops
            // below 48 pixels, even with a long prefix.
            val wrapWidth = (width - 12 - prefixW).coerceAtLeast(48)
            val wrapped = tr.method_1728(line.text, wrapWidth)
            // A line that wraps to nothing still adds one row with its prefix and an empty body,
            // so blank lines stay visible in the preview.
            if (wrapped.isEmpty()) {
                out.add(PreviewRenderLine(prefix.text, prefix.color, class_2561.method_43473().method_30937()))
                continue
            }
            // Only segment 0 carries the prefix; later segments keep the color but have a null
            // prefix.
            wrapped.forEachIndexed { idx, segment ->
                out.add(
                    PreviewRenderLine(
                        prefix = if (idx == 0) prefix.text else null,
                        prefixColor = prefix.color,
                        body = segment,
                    ),
                )
            }
        }
        return out
    }

    private fun onMouseClick(ws: WindowState, mx: Int, my: Int, button: Int): Boolean {
        syncConfigState()

        val cx = ws.contentX
        val cy = ws.contentY
        val cw = ws.contentW
        val ch = ws.contentH

        val topButtonsY = cy + 2
        val composeY = cy + 30
        val composeH = (ch * 0.32f).toInt().coerceIn(70, 130)
        val compose = Rect(cx, composeY, cw, composeH)

        val actionButtonsY = compose.y + compose.h + 6
        val previewY = actionButtonsY + 18
        val previewH = (cy + ch - previewY - 8).coerceAtLeast(72)
        val preview = Rect(cx, previewY, cw, previewH)

        // Records the open state before the dropdown handlers run, because a click outside a
        // dropdown closes it. Clicking the Channels button while its list is open closes the list
        // in handleChannelDropdownClick, then sets showChannelDropdown = !true, so the list stays
        // closed instead of reopening.
        val channelWasOpen = showChannelDropdown
        val colorWasOpen = showColorDropdown
        // A click consumed by an open dropdown goes no further; the color dropdown is checked
        // before the channel one.
        if (showColorDropdown && handleColorDropdownClick(mx, my, cx, cw, topButtonsY)) {
            return true
        }
        if (showChannelDropdown && handleChannelDropdownClick(mx, my, cx, cw, topButtonsY)) {
            return true
        }

        // Any click on a top button is consumed, including one whose action falls into the no-op
        // branch.
        for (btn in topButtons(cx, cw, topButtonsY)) {
            if (!btn.rect.contains(mx, my)) continue
            when (btn.action) {
                Action.CAPTAINS_LOG -> openCaptainsLog()
                Action.ROLEPLAY_DATE -> openRoleplayDateTracker()
                Action.CHANNELS -> {
                    showChannelDropdown = !channelWasOpen
                    showColorDropdown = false
                }
                Action.COLOR -> {
                    showColorDropdown = !colorWasOpen
                    showChannelDropdown = false
                }
                Action.OPEN -> openFullScreen()
                else -> {}
            }
            return true
        }

        for (btn in actionButtons(cx, cw, actionButtonsY)) {
            if (!btn.rect.contains(mx, my)) continue
            when (btn.action) {
                Action.SEND -> sendCurrentMessage()
                Action.CLEAR -> {
                    messageEditor.clear()
                    previewScroll = 0
                    setStatus("Cleared.")
                }
                Action.COPY -> {
                    val text = messageEditor.text
                    if (text.isBlank()) {
                        setStatus("Nothing to copy.")
                    } else {
                        ctx.clipboard.copy(text)
                        setStatus("Copied message.")
                    }
                }
                else -> {}
            }
            return true
        }

        // The editor sees a click only after no button has taken it, and a click it accepts closes
        // both dropdowns.
        val textRenderer = class_310.method_1551().field_1772
        if (messageEditor.mouseClicked(textRenderer, compose.x, compose.y, compose.w, compose.h, mx.toDouble(), my.toDouble(), button)) {
            showColorDropdown = false
            showChannelDropdown = false
            return true
        }

        // Clicks on the preview are consumed without any effect, so they neither unfocus the
        // editor nor pass to the overlay.
        if (preview.contains(mx, my)) {
            return true
        }

        // For a click on empty space, everything closes and the editor loses focus; returning
        // false lets the overlay handle the event.
        showColorDropdown = false
        showChannelDropdown = false
        messageEditor.focused = false
        return false
    }

    /**
     * Repeats the layout math from render without syncConfigState; any change to the compose or
     * preview geometry has to be made in all three places.
     */
    private fun onMouseScroll(ws: WindowState, mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        val cx = ws.contentX
        val cy = ws.contentY
        val cw = ws.contentW
        val ch = ws.contentH
        val composeY = cy + 30
        val composeH = (ch * 0.32f).toInt().coerceIn(70, 130)
        val compose = Rect(cx, composeY, cw, composeH)

        val actionButtonsY = compose.y + compose.h + 6
        val previewY = actionButtonsY + 18
        val previewH = (cy + ch - previewY - 8).coerceAtLeast(72)
        val preview = Rect(cx, previewY, cw, previewH)

        if (hitTest(preview.x, preview.y, preview.w, preview.h, mx, my)) {
            // A positive dy moves toward earlier rows. toInt truncates, so scroll steps smaller
            // than 1 do nothing.
            previewScroll = (previewScroll - dy.toInt()).coerceAtLeast(0)
            return true
        }

        val textRenderer = class_310.method_1551().field_1772
        if (messageEditor.mouseScrolled(textRenderer, compose.x, compose.y, compose.w, compose.h, mx.toDouble(), my.toDouble(), dy)) {
            return true
        }

        return false
    }

    private fun onKeyPress(ws: WindowState, keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Ctrl+Enter sends whether or not the editor has focus. Plain Enter sends only while the
        // editor is focused, so Enter never reaches the editor's keyPressed while it is focused.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && (modifiers and GLFW.GLFW_MOD_CONTROL) != 0) {
            sendCurrentMessage()
            return true
        }
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && messageEditor.focused) {
            sendCurrentMessage()
            return true
        }
        // All other keys go to the editor, whose return value tells the overlay whether the key
        // was consumed.
        return messageEditor.keyPressed(keyCode, scanCode, modifiers)
    }

    private fun onCharTyped(ws: WindowState, c: Char, modifiers: Int): Boolean {
        return messageEditor.charTyped(c, modifiers)
    }

    /**
     * Widths are first scaled to the space left after the 4-pixel gaps and a 2-pixel edge margin.
     * With w = 300 that space is 282, which gives 38, 42, 70, 84 and 48.
     */
    private fun topButtons(x: Int, w: Int, y: Int): List<ButtonRect> {
        val h = 16
        val gap = 4

        val specs = listOf(
            Action.CAPTAINS_LOG to 40,
            Action.ROLEPLAY_DATE to 44,
            Action.CHANNELS to 74,
            Action.COLOR to 90,
            Action.OPEN to 52,
        )
        val widths = scaledWidths(
            baseWidths = specs.map { it.second },
            totalAvailable = (w - 2 - gap * (specs.size - 1)).coerceAtLeast(specs.size),
            preferredMin = 26,
        )
        // The first pass only fills the list to full size so the right-to-left pass can assign by
        // index.
        val out = ArrayList<ButtonRect>(specs.size)
        for (i in specs.indices) {
            out.add(ButtonRect(Rect(x, y, widths[i], h), specs[i].first))
        }

        // Buttons are right-aligned: place them from the right edge leftwards.
        var right = x + w - 2
        for (i in specs.indices.reversed()) {
            val bw = widths[i]
            val bx = right - bw
            out[i] = ButtonRect(Rect(bx, y, bw, h), specs[i].first)
            right = bx - gap
        }

        return out
    }

    /**
     * The base total is 168 plus 8 for gaps, so in windows where w - 10 is at least 168 the three
     * buttons keep 56 pixels each and are packed against the right edge.
     */
    private fun actionButtons(x: Int, w: Int, y: Int): List<ButtonRect> {
        val h = 16
        val gap = 4

        val specs = listOf(
            Action.SEND to 56,
            Action.CLEAR to 56,
            Action.COPY to 56,
        )
        val widths = scaledWidths(
            baseWidths = specs.map { it.second },
            totalAvailable = (w - 2 - gap * (specs.size - 1)).coerceAtLeast(specs.size),
            preferredMin = 30,
        )
        val out = ArrayList<ButtonRect>(specs.size)
        for (i in specs.indices) {
            out.add(ButtonRect(Rect(x, y, widths[i], h), specs[i].first))
        }

        var right = x + w - 2
        for (i in specs.indices.reversed()) {
            val bw = widths[i]
            val bx = right - bw
            out[i] = ButtonRect(Rect(bx, y, bw, h), specs[i].first)
            right = bx - gap
        }

        return out
    }

    private fun renderButton(dc: class_332, tr: class_327, rect: Rect, label: String, hovered: Boolean) {
        val bg = if (hovered) 0xFF3D3D1E.toInt() else 0xFF2E2E18.toInt()
        val border = 0xFF6B6B35.toInt()
        val fg = if (hovered) 0xFFE8C84A.toInt() else 0xFFC8C8A0.toInt()

        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, bg)
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, border)

        // The label is passed through method_27523 with a limit 8 pixels narrower than the button,
        // then centered using the measured width of the result.
        val maxTextW = rect.w - 8
        val trimmed = tr.method_27523(label, maxTextW)
        val tx = rect.x + (rect.w - tr.method_1727(trimmed)) / 2
        dc.method_25303(tr, trimmed, tx, rect.y + 4, fg)
    }

    private fun renderChannelDropdown(dc: class_332, tr: class_327, mx: Int, my: Int, x: Int, w: Int, topY: Int) {
        // Geometry is 118 wide, 16 pixels per channel plus 10 of padding. It is right-aligned to
        // the Channels button but kept from starting left of x. handleChannelDropdownClick repeats
        // it, and the two must stay in step.
        val button = topButtons(x, w, topY).first { it.action == Action.CHANNELS }.rect
        val ew = 118
        val ih = 16
        val ehInner = MessageMirrorCore.channels.size * ih + 10
        val ex = (button.x + button.w - ew).coerceAtLeast(x)
        val ey = button.y + button.h

        dc.method_25294(ex, ey, ex + ew, ey + ehInner, 0xE61E1E0E.toInt())
        dc.method_73198(ex, ey, ew, ehInner, 0xFF6B6B35.toInt())

        var yy = ey + 5
        MessageMirrorCore.channels.forEachIndexed { idx, channel ->
            val hovered = mx in (ex + 3) until (ex + ew - 3) && my in yy until (yy + ih)
            if (hovered) {
                dc.method_25294(ex + 2, yy, ex + ew - 2, yy + ih, 0x30B8B87A)
            }
            // Label color follows the channel index, with a default for channels that have no
            // color entry.
            val labelColor = MessageMirrorCore.channelLabelColors.getOrElse(idx) { 0xFFC8C8A0.toInt() }
            dc.method_25303(tr, channel.command.removePrefix("#"), ex + 8, yy + 4, labelColor)
            yy += ih
        }
    }

    private fun renderColorDropdown(dc: class_332, tr: class_327, mx: Int, my: Int, x: Int, w: Int, topY: Int) {
        val layout = colorDropdownLayout(x, w, topY)
        dc.method_25294(layout.dropdown.x, layout.dropdown.y, layout.dropdown.x + layout.dropdown.w, layout.dropdown.y + layout.dropdown.h, 0xE61E1E0E.toInt())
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
            // Marks the entry matching selectedColorIndex, which syncConfigState derived from the
            // configured hex.
            val marker = if (idx == selectedColorIndex) "* " else ""
            val label = tr.method_27523("$marker${color.displayName}", layout.itemW - 8)
            dc.method_25303(tr, label, itemX + 4, itemY + 4, MessageMirrorCore.parseColor(color.hex))
        }
    }

    /**
     * A click outside the list closes it and returns false, so a top button under the pointer
     * still handles it. A click on a row stores that channel as the default in config, sends its
     * command immediately, and returns true. A click inside the list but on its padding closes it
     * and returns false.
     */
    private fun handleChannelDropdownClick(mx: Int, my: Int, x: Int, w: Int, topY: Int): Boolean {
        val button = topButtons(x, w, topY).first { it.action == Action.CHANNELS }.rect
        val ew = 118
        val ih = 16
        val ehInner = MessageMirrorCore.channels.size * ih + 10
        val ex = (button.x + button.w - ew).coerceAtLeast(x)
        val ey = button.y + button.h

        if (mx !in ex until (ex + ew) || my !in ey until (ey + ehInner)) {
            showChannelDropdown = false
            return false
        }

        var yy = ey + 5
        MessageMirrorCore.channels.forEachIndexed { idx, channel ->
            if (mx in (ex + 3) until (ex + ew - 3) && my in yy until (yy + ih)) {
                selectedChannelIndex = idx
                ctx.config.update { messageMirror.defaultChannelIndex = idx }
                val client = class_310.method_1551()
                MessageMirrorCore.sendChannelCommand(client, channel.command)
                setStatus("Sent ${channel.command}")
                showChannelDropdown = false
                return true
            }
            yy += ih
        }

        showChannelDropdown = false
        return false
    }

    private fun handleColorDropdownClick(mx: Int, my: Int, x: Int, w: Int, topY: Int): Boolean {
        val layout = colorDropdownLayout(x, w, topY)
        // Checks the whole dropdown box first; a click outside closes the grid and returns false,
        // so the top buttons can still react to it.
        if (mx !in layout.dropdown.x until (layout.dropdown.x + layout.dropdown.w) ||
            my !in layout.dropdown.y until (layout.dropdown.y + layout.dropdown.h)
        ) {
            showColorDropdown = false
            return false
        }

        MessageMirrorCore.emoteColors.forEachIndexed { idx, color ->
            val col = idx % layout.cols
            val row = idx / layout.cols
            val itemX = layout.startX + col * layout.itemW
            val itemY = layout.startY + row * layout.itemH
            if (mx in itemX until (itemX + layout.itemW) && my in itemY until (itemY + layout.itemH)) {
                selectedColorIndex = idx
                // Config stores the color's hex, not its index; syncConfigState maps it back to an
                // index with colorIndexForHex.
                ctx.config.update { messageMirror.selectedEmoteColor = color.hex }
                setStatus("Emote color ${color.displayName}")
                showColorDropdown = false
                return true
            }
        }

        showColorDropdown = false
        return false
    }

    /**
     * Uses the emote hex from config rather than selectedColorIndex. If chunking yields nothing,
     * it shows a status and leaves the editor text alone. Otherwise it sends every chunk, clears
     * the editor and resets scrolling. One chunk reports "Sent 1 chunk."; three report "Sent 3
     * chunks.".
     */
    private fun sendCurrentMessage() {
        val client = class_310.method_1551()
        val emoteHex = ctx.config.current.messageMirror.selectedEmoteColor
        val outbound = MessageMirrorCore.processOutgoingMessage(messageEditor.text, emoteHex)
        val chunks = MessageMirrorCore.chunkForChat(outbound)
        if (chunks.isEmpty()) {
            setStatus("Type a message first.")
            return
        }

        MessageMirrorCore.sendChunks(client, chunks)
        messageEditor.clear()
        previewScroll = 0
        setStatus("Sent ${chunks.size} chunk${if (chunks.size == 1) "" else "s"}.")
    }

    /**
     * Each of these openers passes client.field_1755 and ctx to a screen constructor and hands the
     * new screen to method_1507.
     */
    private fun openFullScreen() {
        val client = class_310.method_1551()
        client.method_1507(MessageMirrorScreen(client.field_1755, ctx))
    }

    private fun openCaptainsLog() {
        val client = class_310.method_1551()
        client.method_1507(CaptainsLogScreen(client.field_1755, ctx))
    }

    private fun openRoleplayDateTracker() {
        val client = class_310.method_1551()
        client.method_1507(RoleplayDateTrackerScreen(client.field_1755, ctx))
    }

    /**
     * A later call replaces the message and restarts the timer; the default lifetime is 2 seconds.
     */
    private fun setStatus(message: String, durationMs: Long = 2_000L) {
        statusMessage = message
        statusUntilMs = System.currentTimeMillis() + durationMs
    }

    private fun syncConfigState() {
        val cfg = ctx.config.current.messageMirror
        // The upper bound is size - 1, raised to at least 0, so an empty color list gives index 0;
        // any index colorIndexForHex returns is pulled into range.
        selectedColorIndex = MessageMirrorCore.colorIndexForHex(cfg.selectedEmoteColor)
            .coerceIn(0, (MessageMirrorCore.emoteColors.size - 1).coerceAtLeast(0))
        selectedChannelIndex = MessageMirrorCore.channelIndexOrDefault(cfg.defaultChannelIndex)
    }

    /**
     * Columns are min(4, (w - 10) / 56), at least 1. With w = 200 that is 3 columns of 63 pixels
     * and a 199-pixel box; with w = 560 it is 4 columns capped at 80, for a 330-pixel box. Rows
     * are the color count divided by columns, rounded up.
     */
    private fun colorDropdownLayout(x: Int, w: Int, topY: Int): ColorDropdownLayout {
        val button = topButtons(x, w, topY).first { it.action == Action.COLOR }.rect
        val itemH = 16

        val minItemW = 56
        val maxColsByWidth = ((w - 10) / minItemW).coerceAtLeast(1)
        val preferredCols = 4
        val cols = preferredCols.coerceAtMost(maxColsByWidth)
        val rows = (MessageMirrorCore.emoteColors.size + cols - 1) / cols

        val availableW = (w - 10).coerceAtLeast(cols)
        val itemW = (availableW / cols).coerceAtMost(80).coerceAtLeast(1)
        val dropdownW = (cols * itemW + 10).coerceAtMost(w.coerceAtLeast(1))
        val dropdownH = rows * itemH + 10

        val dropdownMinX = x
        val dropdownMaxX = (x + w - dropdownW).coerceAtLeast(dropdownMinX)
        // The box is right-aligned to the Emote Color button, then clamped so it starts no further
        // left than x and, when it fits, ends by x + w.
        val dropdownX = (button.x + button.w - dropdownW).coerceIn(dropdownMinX, dropdownMaxX)
        val dropdownY = button.y + button.h
        return ColorDropdownLayout(
            dropdown = Rect(dropdownX, dropdownY, dropdownW, dropdownH),
            itemW = itemW,
            itemH = itemH,
            cols = cols,
            startX = dropdownX + 5,
            startY = dropdownY + 5,
        )
    }

    // Shrinks widths proportionally to fit the available space, then trims or pads one pixel at a time.
    private fun scaledWidths(baseWidths: List<Int>, totalAvailable: Int, preferredMin: Int): List<Int> {
        if (baseWidths.isEmpty()) return emptyList()

        val count = baseWidths.size
        // minWidth is at most available / count, so count * minWidth never exceeds the space, and
        // the trimming loop can always finish.
        val available = totalAvailable.coerceAtLeast(count)
        val minWidth = preferredMin.coerceAtMost(available / count).coerceAtLeast(1)

        // When the base widths already fit, they are returned as is, with no padding to fill the
        // extra space.
        if (baseWidths.sum() <= available) return baseWidths

        val out = MutableList(count) { i ->
            ((baseWidths[i].toFloat() * available) / baseWidths.sum().toFloat()).toInt().coerceAtLeast(minWidth)
        }

        var overflow = out.sum() - available
        while (overflow > 0) {
            // The first of the widest entries loses one pixel per step, and trimming stops once
            // that entry is at minWidth.
            val idx = out.indices.maxByOrNull { out[it] } ?: break
            if (out[idx] <= minWidth) break
            out[idx] = out[idx] - 1
            overflow--
        }

        // Pixels lost to truncation are handed back one at a time from the first entry onward. In
        // the w = 300 example the sum is 279 of 282, so the first three entries each gain 1.
        var underflow = available - out.sum()
        var idx = 0
        while (underflow > 0 && out.isNotEmpty()) {
            out[idx % out.size] = out[idx % out.size] + 1
            idx++
            underflow--
        }

        return out
    }
}

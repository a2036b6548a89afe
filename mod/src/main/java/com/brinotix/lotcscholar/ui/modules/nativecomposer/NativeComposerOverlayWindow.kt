/*
 * Draws and handles input for an overlay window that composes chat messages. It has a top row of
 * buttons that open channel, language and emote-color dropdowns, an editor whose length is shown
 * against 750, Send/Clear/Copy buttons, and a scrollable preview of the translated and wrapped
 * draft. Each render and click first re-reads configuration and then recomputes every rectangle
 * from the WindowState through layoutFor, so drawing and hit-testing use the same geometry rather
 * than stored positions. The draft, the selections, the custom colors and the translation options
 * live in ctx.config and are written through ctx.config.update. The window itself keeps only
 * transient state: which dropdown is open, the preview scroll, the status line and a one-entry
 * translation cache.
 */
package com.brinotix.lotcscholar.ui.modules.nativecomposer

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.modules.messagemirror.MessageMirrorTextArea
import com.brinotix.lotcscholar.modules.nativecomposer.NativeComposerCore
import com.brinotix.lotcscholar.modules.nativecomposer.NativeComposerScreen
import com.brinotix.lotcscholar.modules.nativecomposer.NativeComposerTextArea
import com.brinotix.lotcscholar.modules.nativecomposer.nativeComposer
import com.brinotix.lotcscholar.services.MessageMirrorConfigFile
import com.brinotix.lotcscholar.ui.hud.hitTest
import com.brinotix.lotcscholar.ui.overlay.WindowDescriptor
import com.brinotix.lotcscholar.ui.overlay.WindowId
import com.brinotix.lotcscholar.ui.overlay.WindowState

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_5481

import org.lwjgl.glfw.GLFW

/**
 * Interactive overlay window for Native Composer.
 *
 * Layout:
 *   - Top button row
 *   - Text input
 *   - Action buttons
 *   - Preview (bottom, fills remaining height)
 */
class NativeComposerOverlayWindow(private val ctx: ClientContext) {

    /**
     * Holds the window id shared by createDescriptor and any code that refers to this window by
     * id.
     */
    companion object {
        val WINDOW_ID: WindowId = WindowId("native-composer")
    }

    // ─── Sub-widgets ───────────────────────────────────────────────────
    private val messageEditor = NativeComposerTextArea(
        750,
        "Enter your message here...",
        { value ->
            previewScroll = 0
            // Runs on every edit of the editor's text. It resets the preview scroll to the top and
            // empties the translation cache key so the next preview recomputes. It then persists
            // the new text as the draft, and persistDraft skips the write when the text is
            // unchanged.
            translatedDraftCacheKey = ""
            // Because the edit is written straight to the config, syncDraftFromConfig sees the
            // config and the editor agree on the next render and does not overwrite the text.
            persistDraft(value)
        },
    )
    /**
     * Holds the eight colors passed to the editor on every render call. Hover and border colors
     * used elsewhere in this window reuse several of the same values.
     */
    private val editorSkin = MessageMirrorTextArea.Skin(
        -15066614,
        -9737419,
        -4671366,
        -3618656,
        -10855888,
        -1521590,
        -11908568,
        -4671366,
    )

    // ─── State ─────────────────────────────────────────────────────────
    private var selectedColorIndex = 0
    /**
     * Starts at 4 but is overwritten on every render and click by syncConfigState, which reads
     * defaultChannelIndex from the config.
     */
    private var selectedChannelIndex = 4

    /**
     * Index of the first wrapped preview row shown. Scrolling can push it past the end, and
     * renderPreview clamps it against the real row count before drawing.
     */
    private var previewScroll = 0

    /**
     * The three dropdowns are opened through their top buttons, and opening one through its button
     * closes the other two.
     */
    private var showColorDropdown = false
    private var showChannelDropdown = false
    private var showLanguageDropdown = false

    /**
     * Text drawn at the bottom of the window until statusUntilMs passes. It is set only through
     * setStatus.
     */
    private var statusMessage = ""
    private var statusColor = -6645136
    private var statusUntilMs = 0L

    /**
     * Key and value form a one-entry cache for translatedDraftText. Any code that changes a
     * translation input outside the key resets the key to force a recompute.
     */
    private var translatedDraftCacheKey: String = ""
    private var translatedDraftCacheValue: String = ""

    /**
     * Both custom color fields are created together, lazily, by ensureCustomFields the first time
     * the color dropdown is drawn or clicked. Code that runs before that uses ?. or checks for
     * null.
     */
    private var customNameField: class_342? = null
    private var customHexField: class_342? = null

    /**
     * Restores the persisted draft into the editor when the window object is built.
     */
    init {
        messageEditor.text = ctx.config.current.nativeComposer.draftMessage
    }

    // ─── Descriptor ────────────────────────────────────────────────────

    fun createDescriptor(): WindowDescriptor = WindowDescriptor(
        WINDOW_ID,
        "NativeComposer",
        360,
        240,
        240,
        170,
        true,
        false,
        "\u2709",
        RenderReference(this),
        MouseClickReference(this),
        MouseScrollReference(this),
        KeyPressReference(this),
        CharTypedReference(this),
    )

    // ═════════════════════════════════════════════════════════════════════
    // Layout calculations
    // ═════════════════════════════════════════════════════════════════════

    private fun layoutFor(ws: WindowState, ): OverlayLayout {
        // Builds the layout top-down. The compose box starts 30 px below the content top. The
        // action row and a preview of at least 32 px must fit below it. For example, with cy=0 and
        // ch=200: preferred compose is 64, clamped to 42..110, and the cap is
        // 200-30-16-4-4-32-8=106, so composeH=64. The action row lands at 98, the preview at 118,
        // and previewH is 200-118-8=74.
        val cx = ws.contentX
        val cy = ws.contentY
        val cw = ws.contentW
        val ch = ws.contentH

        val topButtonsY = cy + 2
        val composeY = cy + 30
        val actionButtonH = 16
        val previewMinH = 32
        val composeMinH = 42
        val gapAfterCompose = 4
        val gapAfterActions = 4
        val bottomPad = 8

        // Targets about a third of the content height for the editor, bounded between 42 and 110
        // px.
        val preferredCompose = (ch * 0.32f).toInt().coerceIn(composeMinH, 110)
        // Caps the editor so the preview still gets its 32 px minimum. It never goes below 42, so
        // in a very short window the preview can extend past the content bottom.
        val maxComposeH = (
            cy + ch - composeY - actionButtonH - gapAfterCompose - gapAfterActions - previewMinH - bottomPad
            ).coerceAtLeast(composeMinH)
        val composeH = preferredCompose.coerceAtMost(maxComposeH)

        val composeRect = Rect(cx, composeY, cw, composeH)
        val actionButtonsY = composeRect.y + composeRect.h + gapAfterCompose
        val previewY = actionButtonsY + actionButtonH + gapAfterActions
        // Lets the preview take whatever height remains above the bottom padding, with the 32 px
        // minimum taking precedence.
        val previewH = (cy + ch - previewY - bottomPad).coerceAtLeast(previewMinH)
        val previewRect = Rect(cx, previewY, cw, previewH)

        return OverlayLayout(cx, cw, topButtonsY, composeRect, actionButtonsY, previewRect)
    }

    /**
     * Pixel rectangle used for both drawing and hit-testing.
     */
    private data class Rect(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
    ) {
        /**
         * Half-open test: the right and bottom edges are excluded, so two rectangles that touch
         * never both claim one pixel.
         */
        fun contains(mx: Int, my: Int): Boolean = mx in x until (x + w) && my in y until (y + h)
    }

    /**
     * Geometry for one frame or one click, recomputed each time from the WindowState and never
     * cached.
     */
    private data class OverlayLayout(
        val cx: Int,
        val cw: Int,
        val topButtonsY: Int,
        val composeRect: Rect,
        val actionButtonsY: Int,
        val previewRect: Rect,
    )

    /**
     * Pairs a button's rectangle with the action it triggers. The same list drives both labels and
     * clicks.
     */
    private data class ButtonRect(val rect: Rect, val action: Action)

    /**
     * CAPTAINS_LOG through OPEN belong to the top row, and SEND, CLEAR and COPY belong to the
     * action row.
     */
    private enum class Action {
        CAPTAINS_LOG,
        ROLEPLAY_DATE,
        CHANNELS,
        LANGUAGES,
        COLOR,
        OPEN,
        SEND,
        CLEAR,
        COPY,
    }

    // ═════════════════════════════════════════════════════════════════════
    // Render
    // ═════════════════════════════════════════════════════════════════════

    internal fun render(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int, partialTicks: Float) {
        // Config is synced before layout so that the color index, the channel index and any reset
        // translation language are current for this frame.
        syncConfigState()
        // Pulls a draft changed elsewhere into the editor, but only while the editor is not
        // focused.
        syncDraftFromConfig()
        val layout = layoutFor(ws)
        val cx = layout.cx
        val cw = layout.cw
        val topButtonsY = layout.topButtonsY
        val composeRect = layout.composeRect
        val previewRect = layout.previewRect

        // Only the three dropdown toggles can appear selected; they are highlighted while their
        // dropdown is open.
        for (button in topButtons(cx, cw, topButtonsY)) {
            val hovered = button.rect.contains(mx, my)
            val selected = when (button.action) {
                Action.CHANNELS -> showChannelDropdown
                Action.LANGUAGES -> showLanguageDropdown
                Action.COLOR -> showColorDropdown
                else -> false
            }
            renderButton(dc, tr, button.rect, when (button.action) {
                Action.CAPTAINS_LOG -> "Log"
                Action.ROLEPLAY_DATE -> "Date"
                Action.CHANNELS -> "Channels"
                Action.LANGUAGES -> "Languages"
                Action.COLOR -> "Emote Color"
                Action.OPEN -> "Open"
                else -> ""
            }, hovered, selected)
        }

        // Shows the raw editor length against 750, drawn right-aligned 11 px above the compose
        // box.
        val countText = "${messageEditor.text.length}/750"
        dc.method_25303(tr, countText, cx + cw - tr.method_1727(countText) - 2, composeRect.y - 11, -10855888)
        dc.method_25303(tr, "Compose", composeRect.x + 2, composeRect.y - 11, -1521590)
        // The editor draws itself inside composeRect with the shared skin. Clicks and scrolls are
        // routed to it with the same rectangle.
        messageEditor.render(dc, tr, composeRect.x, composeRect.y, composeRect.w, composeRect.h, mx, my, partialTicks, editorSkin)

        val actionButtonsY = layout.actionButtonsY
        // Labels come from the same when-mapping style as the top row. Actions outside SEND, CLEAR
        // and COPY would get an empty label.
        for (button in actionButtons(cx, cw, actionButtonsY)) {
            val hovered = button.rect.contains(mx, my)
            renderButton(dc, tr, button.rect, when (button.action) {
                Action.SEND -> "Send"
                Action.CLEAR -> "Clear"
                Action.COPY -> "Copy"
                else -> ""
            }, hovered)
        }

        // The preview is drawn before the dropdowns so that an open dropdown paints over it.
        renderPreview(dc, tr, previewRect)

        // Dropdowns are drawn last among the widgets so they overlay the editor, the action
        // buttons and the preview.
        if (showChannelDropdown) {
            renderChannelDropdown(dc, tr, mx, my, cx, cw, topButtonsY)
        }
        if (showLanguageDropdown) {
            renderLanguageDropdown(dc, tr, mx, my, cx, cw, topButtonsY)
        }
        if (showColorDropdown) {
            renderColorDropdown(dc, tr, mx, my, partialTicks, cx, cw, topButtonsY)
        }

        // The status line stays visible up to and including the millisecond stored by setStatus,
        // which is two seconds after the call by default.
        val now = System.currentTimeMillis()
        if (statusMessage.isNotBlank() && now <= statusUntilMs) {
            dc.method_25303(tr, statusMessage, cx + 2, ws.bottom - 16, statusColor)
        }
    }

    /**
     * Produces the preview by running the translated draft through
     * NativeComposerCore.buildPreviewLines with the current emote hex. It then wraps each line to
     * the panel width, draws the visible slice starting at previewScroll, and adds a scrollbar
     * when the rows overflow.
     */
    private fun renderPreview(dc: class_332, tr: class_327, rect: Rect) {
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, -15066614)
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, -9737419)
        dc.method_51433(tr, "Preview", rect.x + 4, rect.y + 4, -10855888, false)

        val cfg = ctx.config.current.nativeComposer
        // A blank customPlayerName falls back to the name returned by the client's field_1724, and
        // then to "Player" when that is null.
        val playerName = cfg.customPlayerName.ifBlank {
            class_310.method_1551().field_1724?.method_5477()?.string ?: "Player"
        }
        val allColors = currentCombinedColors()
        // If the stored index is out of range, the preview uses the first combined color. If the
        // list is empty, it uses a built-in dark gray entry whose hex matches the reset value used
        // by removeCustomColor.
        val emote = allColors.getOrNull(selectedColorIndex)
            ?: allColors.firstOrNull()
            ?: NativeComposerCore.EmoteColor("fallback", "Dark Gray", "#555555")
        val previewLines = NativeComposerCore.buildPreviewLines(translatedDraftText(), emote.hex)
        val renderedLines = buildPreviewRenderLines(previewLines, playerName, emote.hex, rect.w, tr)

        // Rows are 10 px tall, and 18 px of the panel is reserved for the "Preview" header. For
        // example, rect.h=74 gives 56 px, which is 5 visible rows. With 12 wrapped rows, maxScroll
        // is 7.
        val lineH = 10
        val availH = (rect.h - 18)
        val visibleRows = maxOf(1, availH / lineH)
        val maxScroll = maxOf(0, renderedLines.size - visibleRows)
        // Clamps scroll state written by onMouseScroll, which bounds it only from below.
        previewScroll = previewScroll.coerceIn(0, maxScroll)

        val visibleLines = renderedLines.drop(previewScroll).take(visibleRows)
        visibleLines.forEachIndexed { index, line ->
            val yy = rect.y + 16 + index * lineH
            // The body starts after the prefix width, so a wrapped continuation row without a
            // prefix starts at the left edge.
            var drawX = rect.x + 5
            if (line.prefix != null) {
                dc.method_25303(tr, line.prefix, drawX, yy, line.prefixColor)
                drawX += tr.method_1727(line.prefix)
            }
            dc.method_51430(tr, line.body, drawX, yy, -1, false)
        }

        // Draws the thumb in proportion to the share of rows visible. Continuing the example:
        // scrollH=54 and thumbH=max(8, 5*54/12)=22. At scroll 7 the thumb sits (54-22)*7/7=32 px
        // down the track.
        if (maxScroll > 0) {
            val scrollX = rect.x + rect.w - 4
            val scrollY = rect.y + 16
            val scrollH = rect.h - 20
            val thumbH = maxOf(8, (visibleRows * scrollH) / renderedLines.size)
            val thumbY = scrollY + ((scrollH - thumbH) * previewScroll / maxScroll)
            dc.method_25294(scrollX, scrollY, scrollX + 2, scrollY + scrollH, -11908568)
            dc.method_25294(scrollX, thumbY, scrollX + 2, thumbY + thumbH, -4671366)
        }
    }

    /**
     * A null prefix marks a continuation row of a wrapped preview line. The prefix color is still
     * carried but not drawn for such rows.
     */
    private data class PreviewRenderLine(
        val prefix: String?,
        val prefixColor: Int,
        val body: class_5481,
    )

    /**
     * Wraps each preview line separately, leaving room for its own prefix. A line always yields at
     * least one row, so empty lines keep their prefix.
     */
    private fun buildPreviewRenderLines(
        previewLines: List<NativeComposerCore.PreviewLine>,
        playerName: String,
        emoteHex: String,
        width: Int,
        tr: class_327,
    ): List<PreviewRenderLine> {
        val rendered = ArrayList<PreviewRenderLine>()
        for (line in previewLines) {
            val prefix = NativeComposerCore.previewPrefix(line, playerName, emoteHex)
            val prefixWidth = tr.method_1727(prefix.text)
            // Wrap width is the panel width minus 12 px padding and the prefix width, and never
            // less than 48 px, so a long player name cannot squeeze the body to nothing.
            val wrapWidth = (width - 12 - prefixWidth).coerceAtLeast(48)
            val wrapped = tr.method_1728(line.text, wrapWidth)

            // When wrapping returns no rows, an empty body is emitted so the prefix still shows on
            // its own row.
            if (wrapped.isEmpty()) {
                rendered += PreviewRenderLine(prefix.text, prefix.color, class_2561.method_43473().method_30937())
            } else {
                wrapped.forEachIndexed { index, lineComponent ->
                    rendered += PreviewRenderLine(
                        if (index == 0) prefix.text else null,
                        prefix.color,
                        lineComponent,
                    )
                }
            }
        }
        return rendered
    }

    // ═════════════════════════════════════════════════════════════════════
    // Input
    // ═════════════════════════════════════════════════════════════════════

    internal fun onMouseClick(ws: WindowState, mx: Int, my: Int, button: Int): Boolean {
        // Only button 0 is handled; any other button returns false without touching state.
        if (button != 0) return false
        syncConfigState()
        val layout = layoutFor(ws)
        val cx = layout.cx
        val cw = layout.cw
        val topButtonsY = layout.topButtonsY
        val composeRect = layout.composeRect
        val previewRect = layout.previewRect

        // Open states are captured before the dropdown handlers run, because those handlers close
        // their dropdown when a click lands outside it. A click on the Channels button while its
        // list is open first closes the list, then reads channelWasOpen=true and keeps it closed
        // instead of reopening it.
        val channelWasOpen = showChannelDropdown
        val languageWasOpen = showLanguageDropdown
        val colorWasOpen = showColorDropdown
        // Open dropdowns get the first chance at the click, since they overlay the buttons and the
        // editor. A handler that returns false has closed itself and lets the click fall through.
        if (showColorDropdown && handleColorDropdownClick(mx, my, cx, cw, topButtonsY)) return true
        if (showLanguageDropdown && handleLanguageDropdownClick(mx, my, cx, cw, topButtonsY)) return true
        if (showChannelDropdown && handleChannelDropdownClick(mx, my, cx, cw, topButtonsY)) return true

        // A hit on any top button consumes the click, including buttons whose action has no case
        // here.
        for (b in topButtons(cx, cw, topButtonsY)) {
            if (b.rect.contains(mx, my)) {
                when (b.action) {
                    Action.CAPTAINS_LOG -> openCaptainsLog()
                    Action.ROLEPLAY_DATE -> openRoleplayDateTracker()
                    Action.CHANNELS -> {
                        showChannelDropdown = !channelWasOpen
                        showLanguageDropdown = false
                        showColorDropdown = false
                        // Switching to another dropdown resets both custom color fields with
                        // method_25365(false), so no keystrokes stay routed to them.
                        customNameField?.method_25365(false)
                        customHexField?.method_25365(false)
                    }
                    Action.LANGUAGES -> {
                        showLanguageDropdown = !languageWasOpen
                        showChannelDropdown = false
                        showColorDropdown = false
                        customNameField?.method_25365(false)
                        customHexField?.method_25365(false)
                    }
                    // Opening the color dropdown leaves the custom fields as they were. Closing it
                    // resets them the same way the other toggles do.
                    Action.COLOR -> {
                        showColorDropdown = !colorWasOpen
                        showChannelDropdown = false
                        showLanguageDropdown = false
                        if (!showColorDropdown) {
                            customNameField?.method_25365(false)
                            customHexField?.method_25365(false)
                        }
                    }
                    Action.OPEN -> openFullScreen()
                    else -> Unit
                }
                return true
            }
        }

        // Action buttons are hit-tested after the top row, against the same geometry the render
        // pass used.
        val actionButtonsY = layout.actionButtonsY
        for (b in actionButtons(cx, cw, actionButtonsY)) {
            if (b.rect.contains(mx, my)) {
                when (b.action) {
                    Action.SEND -> sendCurrentMessage()
                    Action.CLEAR -> {
                        messageEditor.clear()
                        previewScroll = 0
                        setStatus("Cleared.")
                    }
                    // Copies the untranslated editor text, not the translated preview. Blank text
                    // only sets a status.
                    Action.COPY -> {
                        val text = messageEditor.text
                        if (text.isBlank()) {
                            setStatus("Nothing to copy.")
                        } else {
                            ctx.clipboard.copy(text)
                            setStatus("Copied message.")
                        }
                    }
                    else -> Unit
                }
                return true
            }
        }

        // The editor sees the click only after every button has missed. Taking it closes all
        // dropdowns and resets the custom fields so typing goes to the editor.
        val tr = class_310.method_1551().field_1772
        if (messageEditor.mouseClicked(tr, composeRect.x, composeRect.y, composeRect.w, composeRect.h, mx.toDouble(), my.toDouble(), button)) {
            showColorDropdown = false
            showChannelDropdown = false
            showLanguageDropdown = false
            customNameField?.method_25365(false)
            customHexField?.method_25365(false)
            return true
        }

        // Clicks on the preview are consumed, which keeps the editor focused and the dropdown
        // state unchanged.
        if (previewRect.contains(mx, my)) {
            return true
        }

        // A click that misses every part closes the dropdowns, unfocuses the editor and returns
        // false so the overlay can handle it.
        showColorDropdown = false
        showChannelDropdown = false
        showLanguageDropdown = false
        customNameField?.method_25365(false)
        customHexField?.method_25365(false)
        messageEditor.focused = false
        return false
    }

    /**
     * Gives the preview priority over the editor for wheel events. A positive dy lowers
     * previewScroll, so scrolling from 3 with dy=1 shows row 2 first.
     */
    internal fun onMouseScroll(ws: WindowState, mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        val layout = layoutFor(ws)
        val composeRect = layout.composeRect
        val previewRect = layout.previewRect

        if (hitTest(previewRect.x, previewRect.y, previewRect.w, previewRect.h, mx, my)) {
            // Only the lower bound is applied here. The upper bound depends on wrapped rows and is
            // applied in renderPreview.
            previewScroll = (previewScroll - dy.toInt()).coerceAtLeast(0)
            return true
        }

        val tr = class_310.method_1551().field_1772
        if (messageEditor.mouseScrolled(tr, composeRect.x, composeRect.y, composeRect.w, composeRect.h, mx.toDouble(), my.toDouble(), dy)) {
            return true
        }

        return false
    }

    /**
     * Handles key presses in this order: Escape for open dropdowns, Enter and other keys for the
     * custom color fields, sending with Enter, and finally the editor.
     */
    internal fun onKeyPress(ws: WindowState, keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val customNameActive = customNameField?.method_25370() == true
        val customHexActive = customHexField?.method_25370() == true
        val customInputActive = customNameActive || customHexActive

        // Escape is consumed only while a dropdown is open. Otherwise it falls through to the
        // editor.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && (showColorDropdown || showChannelDropdown || showLanguageDropdown)) {
            showColorDropdown = false
            showChannelDropdown = false
            showLanguageDropdown = false
            customNameField?.method_25365(false)
            customHexField?.method_25365(false)
            return true
        }
        // Enter inside either custom color field submits the new color instead of sending the
        // message.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && customInputActive) {
            tryAddCustomColorFromFields()
            return true
        }
        // While a custom field is active, keys are handled by handleCustomFieldKeyPressed, which
        // returns true whenever a field is found, so they never reach the editor.
        if (customInputActive) {
            return handleCustomFieldKeyPressed(keyCode, modifiers)
        }

        // Ctrl+Enter sends even when the editor is not focused.
        val shouldSendFromCtrlEnter = (
            (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && (modifiers and GLFW.GLFW_MOD_CONTROL) != 0
            )
        val shouldSendFromPlainEnter = (
            (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && messageEditor.focused
                && !customInputActive
            )
        // A send consumes the key, so the editor never receives the Enter.
        if (shouldSendFromCtrlEnter || shouldSendFromPlainEnter) {
            sendCurrentMessage()
            return true
        }

        // Pass everything else to the message editor
        return messageEditor.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * Typed characters go to whichever custom color field is active and otherwise to the editor.
     */
    internal fun onCharTyped(ws: WindowState, c: Char, modifiers: Int): Boolean {
        val customInputActive = customNameField?.method_25370() == true || customHexField?.method_25370() == true
        if (customInputActive) {
            return appendToFocusedCustomField(c)
        }
        return messageEditor.charTyped(c, modifiers)
    }

    // ═════════════════════════════════════════════════════════════════════
    // Button layout
    // ═════════════════════════════════════════════════════════════════════

    private fun topButtons(x: Int, w: Int, y: Int): List<ButtonRect> {
        // All top buttons share one 16 px row, with 4 px gaps between them.
        val h = 16
        val gap = 4
        val labels = listOf(
            Action.CAPTAINS_LOG to 40,
            Action.ROLEPLAY_DATE to 44,
            Action.CHANNELS to 74,
            Action.LANGUAGES to 86,
            Action.COLOR to 90,
            Action.OPEN to 52,
        )

        // Shrinks the preferred widths only when they exceed the row. For example, w=240 leaves
        // 240-2-20=218 px against a preferred 386. The scaled widths 26,26,41,48,50,29 sum to 220,
        // and trimming the widest twice gives 26,26,41,48,48,29.
        val widths = scaledWidths(labels.map { it.second }, (w - 2 - gap * (labels.size - 1)).coerceAtLeast(labels.size), 26)
        // This list is filled with placeholder positions only to size it; the loop below replaces
        // every entry.
        val result = MutableList(labels.size) { ButtonRect(Rect(x, y, widths[it], h), labels[it].first) }
        // Buttons are laid out right to left from 2 px inside the right edge, so the row is
        // right-aligned and any spare width stays on the left.
        var bx = x + w - 2
        for (i in labels.indices.reversed()) {
            val bw = widths[i]
            bx -= bw
            result[i] = ButtonRect(Rect(bx, y, bw, h), labels[i].first)
            bx -= gap
        }
        return result
    }

    /**
     * Uses the same right-aligned packing as the top row. For w=240 the three 56 px buttons fit in
     * 230 px unchanged and start at x+62, x+122 and x+182.
     */
    private fun actionButtons(x: Int, w: Int, y: Int): List<ButtonRect> {
        val h = 16
        val gap = 4
        val labels = listOf(Action.SEND to 56, Action.CLEAR to 56, Action.COPY to 56)
        val widths = scaledWidths(labels.map { it.second }, (w - 2 - gap * (labels.size - 1)).coerceAtLeast(labels.size), 30)
        val result = MutableList(labels.size) { ButtonRect(Rect(x, y, widths[it], h), labels[it].first) }
        var bx = x + w - 2
        for (i in labels.indices.reversed()) {
            val bw = widths[i]
            bx -= bw
            result[i] = ButtonRect(Rect(bx, y, bw, h), labels[i].first)
            bx -= gap
        }
        return result
    }

    /**
     * A selected button takes the selected background even while hovered. The label takes the
     * hover color when hovered and otherwise one fixed color.
     */
    private fun renderButton(dc: class_332, tr: class_327, rect: Rect, label: String, hovered: Boolean, selected: Boolean = false) {
        val bg = if (selected) 1622718586 else if (hovered) -12763874 else -13750760
        val fg = if (hovered) -1521590 else if (selected) -3618656 else -3618656
        dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, bg)
        dc.method_73198(rect.x, rect.y, rect.w, rect.h, -9737419)
        // Labels are cut to the button width minus 8 px, with at least 1 px, then centred on what
        // remains.
        val trimmed = tr.method_27523(label, (rect.w - 8).coerceAtLeast(1))
        val tx = rect.x + (rect.w - tr.method_1727(trimmed)) / 2
        dc.method_25303(tr, trimmed, tx, rect.y + 4, fg)
    }

    // ═════════════════════════════════════════════════════════════════════
    // Dropdowns
    // ═════════════════════════════════════════════════════════════════════

    private fun renderChannelDropdown(dc: class_332, tr: class_327, mx: Int, my: Int, x: Int, w: Int, topY: Int) {
        // The channel list is placed right-aligned under the Channels button and clamped to the
        // content's left edge. handleChannelDropdownClick repeats this exact geometry, so the two
        // must change together.
        val button = topButtons(x, w, topY).first { it.action == Action.CHANNELS }.rect
        val itemH = 16
        val dropdownW = 118
        val dropdownH = NativeComposerCore.channels.size * itemH + 10
        val dropdownX = (button.x + button.w - dropdownW).coerceAtLeast(x)
        val dropdownY = button.y + button.h

        dc.method_25294(dropdownX, dropdownY, dropdownX + dropdownW, dropdownY + dropdownH, -434233842)
        dc.method_73198(dropdownX, dropdownY, dropdownW, dropdownH, -9737419)

        var yy = dropdownY + 5
        // Rows are 16 px tall, starting 5 px into the list. The hover test excludes a 3 px margin
        // on each side, matching the click test.
        NativeComposerCore.channels.forEachIndexed { index, channel ->
            val hovered = mx in dropdownX + 3 until dropdownX + dropdownW - 3 && my in yy until yy + itemH
            val selected = index == selectedChannelIndex
            if (hovered) {
                dc.method_25294(dropdownX + 2, yy, dropdownX + dropdownW - 2, yy + itemH, 817412218)
            } else if (selected) {
                dc.method_25294(dropdownX + 2, yy, dropdownX + dropdownW - 2, yy + itemH, 1622718586)
            }
            val textColor = when {
                hovered -> -1521590
                selected -> -3618656
                else -> NativeComposerCore.channelLabelColors.getOrElse(index) { -3618656 }
            }
            // The selected channel is marked with "* ", and a leading "#" is removed from each
            // command before display.
            val label = if (selected) {
                "* ${channel.command.removePrefix("#")}"
            } else {
                channel.command.removePrefix("#")
            }
            val shown = tr.method_27523(label, (dropdownW - 16).coerceAtLeast(1))
            dc.method_25303(tr, shown, dropdownX + 8, yy + 4, textColor)
            yy += itemH
        }
    }

    /**
     * Draws the color grid with a delete mark on custom tiles. It also places and draws the two
     * custom fields and shows the Add button, enabled only when the current field text passes
     * validation.
     */
    private fun renderColorDropdown(
        dc: class_332,
        tr: class_327,
        mx: Int,
        my: Int,
        partialTicks: Float,
        x: Int,
        w: Int,
        topY: Int,
    ) {
        // The fields must exist before they are positioned and read below.
        ensureCustomFields(tr)
        val layout = colorDropdownLayout(x, w, topY)
        val customs = ctx.config.current.nativeComposer.customEmoteColors
        val allColors = NativeComposerCore.combinedEmoteColors(customs)
        val builtInCount = NativeComposerCore.emoteColors.size
        val nameValue = customNameField!!.method_1882()
        val hexValue = customHexField!!.method_1882()
        val validation = validateCustomColorInput(nameValue, hexValue, customs)

        // Fields are repositioned every frame from the layout, since the dropdown moves with the
        // window and the button row.
        customNameField!!.method_46421(layout.nameField.x)
        customNameField!!.method_46419(layout.nameField.y)
        customNameField!!.method_25358(layout.nameField.w)
        customHexField!!.method_46421(layout.hexField.x)
        customHexField!!.method_46419(layout.hexField.y)
        customHexField!!.method_25358(layout.hexField.w)
        dc.method_25294(layout.dropdown.x, layout.dropdown.y, layout.dropdown.x + layout.dropdown.w, layout.dropdown.y + layout.dropdown.h, -434233842)
        dc.method_73198(layout.dropdown.x, layout.dropdown.y, layout.dropdown.w, layout.dropdown.h, -9737419)

        // Tiles fill row by row across layout.cols columns: index 5 with 4 columns lands in column
        // 1 of row 1.
        allColors.forEachIndexed { index, color ->
            val col = index % layout.cols
            val row = index / layout.cols
            val itemX = layout.startX + col * layout.itemW
            val itemY = layout.startY + row * layout.itemH

            // A 1 px line is drawn above the first custom tile to separate custom colors from
            // built-in ones. It is skipped when there are no custom colors.
            if (index == builtInCount && customs.isNotEmpty()) {
                dc.method_25294(layout.startX, itemY - 1, layout.startX + layout.cols * layout.itemW, itemY, -11908568)
            }

            val hovered = mx in itemX until (itemX + layout.itemW) && my in itemY until (itemY + layout.itemH)
            if (hovered) dc.method_25294(itemX, itemY, itemX + layout.itemW, itemY + layout.itemH, 817412218)

            val prefix = if (index == selectedColorIndex) "* " else ""
            val isCustom = index >= builtInCount
            val deleteLabel = if (isCustom) "x" else ""
            // Custom tiles reserve the width of the "x" plus 6 px, so long names are cut before
            // reaching the delete mark.
            val deleteWidth = if (isCustom) tr.method_1727(deleteLabel) + 6 else 0
            val textW = (layout.itemW - 8 - deleteWidth).coerceAtLeast(1)
            val shown = tr.method_27523("$prefix${color.displayName}", textW)
            dc.method_25303(tr, shown, itemX + 4, itemY + 4, NativeComposerCore.parseColor(color.hex))

            if (isCustom) {
                val del = "x"
                val delW = tr.method_1727(del)
                val deleteColor = if (hovered) -3390396 else -6645136
                dc.method_25303(tr, del, itemX + layout.itemW - delW - 4, itemY + 4, deleteColor)
            }
        }

        val addHovered = layout.addButton.contains(mx, my)
        // A disabled Add is drawn by hand, with its own background and a dim label, instead of
        // through renderButton.
        if (validation.canAdd) {
            renderButton(dc, tr, layout.addButton, "Add", addHovered, selected = false)
        } else {
            dc.method_25294(layout.addButton.x, layout.addButton.y, layout.addButton.x + layout.addButton.w, layout.addButton.y + layout.addButton.h, -15066610)
            dc.method_73198(layout.addButton.x, layout.addButton.y, layout.addButton.w, layout.addButton.h, -9737419)
            dc.method_25303(tr, "Add", layout.addButton.x + (layout.addButton.w - tr.method_1727("Add")) / 2, layout.addButton.y + 4, -10855888)
        }
        // Validation text sits to the right of the Add button. It uses the success color when
        // adding is allowed and the dim color otherwise.
        validation.message?.let {
            dc.method_25303(
                tr,
                tr.method_27523(it, (layout.dropdown.w - 72).coerceAtLeast(1)),
                layout.addButton.x + layout.addButton.w + 6,
                layout.statusY,
                if (validation.canAdd) -10044587 else -10855888,
            )
        }

        customNameField!!.method_25394(dc, mx, my, partialTicks)
        customHexField!!.method_25394(dc, mx, my, partialTicks)
    }

    /**
     * Creates both custom fields on first use. The name field is 120 px wide with a 24-character
     * limit, and the hex field is 72 px wide with a 7-character limit. Later calls return at once.
     */
    private fun ensureCustomFields(tr: class_327) {
        if (customNameField != null && customHexField != null) return

        customNameField = class_342(tr, 0, 0, 120, 16, class_2561.method_43470("custom color name")).apply {
            method_1880(24)
            method_47404(class_2561.method_43470("Name"))
            method_1858(true)
        }

        customHexField = class_342(tr, 0, 0, 72, 16, class_2561.method_43470("custom color hex")).apply {
            method_1880(7)
            method_47404(class_2561.method_43470("#RRGGBB"))
            method_1858(true)
            // Passes a predicate that accepts at most 7 characters made of '#' and hex digits in
            // either case. appendToFocusedCustomField applies the same checks before setting text.
            method_1890 { text ->
                text.length <= 7 && text.all { it == '#' || it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
            }
        }
    }

    /**
     * One computed set of dropdown geometry, shared by the render pass and the click handler so
     * their rectangles agree.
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
     * Sizes a grid of up to 4 columns with tiles of at least 56 px and at most 80 px. Below the
     * grid it places a name field and a hex field side by side, an Add button, and a status line.
     */
    private fun colorDropdownLayout(x: Int, w: Int, topY: Int): ColorDropdownLayout {
        val button = topButtons(x, w, topY).first { it.action == Action.COLOR }.rect
        val itemH = 16
        val colors = currentCombinedColors()
        val minTileW = 56
        /**
         * Fits as many 56 px tiles as the content width allows, with a minimum of one. For w=240
         * that is 230/56=4, and for w=120 it is 1.
         */
        val maxCols = ((w - 10) / minTileW).coerceAtLeast(1)
        val cols = 4.coerceAtMost(maxCols)
        val rows = ((colors.size + cols - 1) / cols).coerceAtLeast(1)
        /**
         * Splits the width evenly among the columns, capped at 80. For w=240 that gives 230/4=57
         * px tiles and a 238 px dropdown. For w=120 it gives one 80 px tile and a 90 px dropdown.
         */
        val itemW = ((w - 10).coerceAtLeast(cols) / cols).coerceAtMost(80).coerceAtLeast(1)
        val dropdownW = (cols * itemW + 10).coerceAtMost(w.coerceAtLeast(1))
        val fieldH = 16
        val addH = 16
        val gridH = rows * itemH
        /**
         * The height adds up 5 px top padding, the grid, a gap, the fields row, a gap, the Add
         * row, a gap, a status line sized by field_2000, and 5 px bottom padding.
         */
        val dropdownH = 5 + gridH + 6 + fieldH + 4 + addH + 4 + class_310.method_1551().field_1772.field_2000 + 5
        val minX = x
        val maxX = (x + w - dropdownW).coerceAtLeast(minX)
        /**
         * Keeps the dropdown right-aligned under the Color button where possible, clamped so it
         * stays within the content width.
         */
        val dropdownX = (button.x + button.w - dropdownW).coerceIn(minX, maxX)
        val dropdownY = button.y + button.h
        val startX = dropdownX + 5
        val startY = dropdownY + 5

        /**
         * The field row gives two-thirds of the inner width to the name and the rest to the hex.
         * The name gets at least 48 px and the hex at least 40 px when possible. With a 238 px
         * dropdown the split is 149 and 75. With a 90 px dropdown, innerW is 76 and the hex is
         * raised to 40, leaving 36 for the name.
         */
        val fieldGap = 4
        val fieldTotal = dropdownW - 10
        val innerW = (fieldTotal - fieldGap).coerceAtLeast(2)
        val preferredNameW = (innerW * 2) / 3
        val nameW = preferredNameW.coerceAtLeast(1)
        val nameW2 = if (nameW < 48 && innerW > 1) 48.coerceAtMost(innerW - 1) else nameW
        val hexW2 = innerW - nameW2
        val hexW3 = if (hexW2 < 40 && innerW > 1) 40.coerceAtMost(innerW - 1) else hexW2
        val nameW3 = innerW - hexW3

        val nameField = Rect(startX, startY + gridH + 6, nameW3, fieldH)
        val hexField = Rect(nameField.x + nameField.w + fieldGap, nameField.y, hexW3, fieldH)
        val addButton = Rect(startX, startY + gridH + 6 + fieldH + 4, 56, addH)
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
            statusY = statusY,
        )
    }

    /**
     * Geometry of the language list plus an optional settings panel for one language. The panel is
     * null when the language to show has no settings.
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
     * Lays out an Auto-translate row followed by one row per visible language. The settings panel
     * opens for the hovered language if it has settings, and otherwise for the configured
     * language. Passing null mouse coordinates therefore always gives the panel of the configured
     * language.
     */
    private fun languageDropdownLayout(
        x: Int,
        w: Int,
        topY: Int,
        mouseX: Int?,
        mouseY: Int?,
    ): LanguageDropdownLayout {
        val button = topButtons(x, w, topY).first { it.action == Action.LANGUAGES }.rect
        val itemH = 16
        val dropdownW = 170
        /**
         * The language list is queried each time, so its rows follow whatever
         * visibleTranslationLanguages currently returns.
         */
        val languages = NativeComposerCore.visibleTranslationLanguages()
        val rows = 1 + languages.size
        val dropdownH = rows * itemH + 10
        val dropdownX = (button.x + button.w - dropdownW).coerceAtLeast(x)
        val dropdownY = button.y + button.h
        val startX = dropdownX + 3
        val startY = dropdownY + 5

        val autoToggle = Rect(startX, startY, dropdownW - 6, itemH)
        val languageRows = mutableListOf<Pair<NativeComposerCore.TranslationLanguage, Rect>>()
        var yy = startY + itemH
        languages.forEach { language ->
            languageRows += language to Rect(startX, yy, dropdownW - 6, itemH)
            yy += itemH
        }

        /**
         * The configured id is resolved with translationLanguageOrDefault, so an unknown id still
         * yields a language.
         */
        val selectedLanguage = NativeComposerCore.translationLanguageOrDefault(
            ctx.config.current.nativeComposer.translationLanguageId,
        )
        val hoveredLanguage = if (mouseX != null && mouseY != null) {
            languageRows.firstOrNull { it.second.contains(mouseX, mouseY) }?.first
        } else {
            null
        }
        val hoveringSettingsLanguage = if (hoveredLanguage != null && hoveredLanguage.settings.isNotEmpty()) {
            hoveredLanguage
        } else {
            null
        }
        /**
         * Hovering a language without settings leaves the configured language's panel open, if it
         * has one.
         */
        val openLanguage = hoveringSettingsLanguage ?: if (selectedLanguage.settings.isNotEmpty()) {
            selectedLanguage
        } else {
            null
        }

        if (openLanguage == null) {
            return LanguageDropdownLayout(
                dropdown = Rect(dropdownX, dropdownY, dropdownW, dropdownH),
                autoToggle = autoToggle,
                languageRows = languageRows,
                settingsLanguage = null,
                settingsDropdown = null,
                settingsRows = emptyList(),
            )
        }

        val settingsW = 190
        val settingsH = 16 + openLanguage.settings.size * itemH + 6
        val preferredSettingsX = dropdownX + dropdownW + 4
        /**
         * The panel opens 4 px to the right of the list when it fits within the content width.
         * Otherwise it opens to the left, clamped at the content's left edge. Because the list is
         * right-aligned under its button, the left side is the usual result.
         */
        val settingsX = if (preferredSettingsX + settingsW <= x + w) {
            preferredSettingsX
        } else {
            (dropdownX - settingsW - 4).coerceAtLeast(x)
        }
        /**
         * Lines the panel up with the row of the language it describes. If that row is not in the
         * visible list, the panel starts at the first language row.
         */
        val settingsY = languageRows.firstOrNull { it.first.id == openLanguage.id }?.second?.y ?: (startY + itemH)
        val settingsDropdown = Rect(settingsX, settingsY, settingsW, settingsH)
        val settingsRows = mutableListOf<Pair<NativeComposerCore.TranslationSetting, Rect>>()
        /**
         * Setting rows start 17 px into the panel, below the language-name header drawn by
         * renderLanguageDropdown.
         */
        var settingsYY = settingsY + 17
        openLanguage.settings.forEach { setting ->
            settingsRows += setting to Rect(settingsX + 3, settingsYY, settingsW - 6, itemH)
            settingsYY += itemH
        }

        return LanguageDropdownLayout(
            dropdown = Rect(dropdownX, dropdownY, dropdownW, dropdownH),
            autoToggle = autoToggle,
            languageRows = languageRows,
            settingsLanguage = openLanguage,
            settingsDropdown = settingsDropdown,
            settingsRows = settingsRows,
        )
    }

    /**
     * Draws the list and settings panel from the same layout that handleLanguageDropdownClick
     * computes. The current mouse position is passed, so the panel follows the hover.
     */
    private fun renderLanguageDropdown(dc: class_332, tr: class_327, mx: Int, my: Int, x: Int, w: Int, topY: Int) {
        val layout = languageDropdownLayout(x, w, topY, mouseX = mx, mouseY = my)
        val cfg = ctx.config.current.nativeComposer
        val selectedLanguage = NativeComposerCore.translationLanguageOrDefault(cfg.translationLanguageId)

        dc.method_25294(layout.dropdown.x, layout.dropdown.y, layout.dropdown.x + layout.dropdown.w, layout.dropdown.y + layout.dropdown.h, -434233842)
        dc.method_73198(layout.dropdown.x, layout.dropdown.y, layout.dropdown.w, layout.dropdown.h, -9737419)

        val autoHovered = layout.autoToggle.contains(mx, my)
        if (autoHovered) {
            dc.method_25294(layout.autoToggle.x, layout.autoToggle.y, layout.autoToggle.x + layout.autoToggle.w, layout.autoToggle.y + layout.autoToggle.h, 817412218)
        }
        // The toggle row shows the current translationEnabled state and uses the success color
        // when it is on.
        val autoLabel = "Auto-translate: ${if (cfg.translationEnabled) "ON" else "OFF"}"
        dc.method_25303(
            tr,
            tr.method_27523(autoLabel, (layout.autoToggle.w - 8).coerceAtLeast(1)),
            layout.autoToggle.x + 4,
            layout.autoToggle.y + 4,
            if (cfg.translationEnabled) -10044587 else -10855888,
        )

        // Each language row marks the selection with "* ", adds " >" when the language has
        // settings, and adds " (Unavailable)" when isTranslationLanguageAvailable is false.
        // Unavailable rows are drawn dim.
        layout.languageRows.forEach { (language, rect) ->
            val hovered = rect.contains(mx, my)
            val selected = selectedLanguage.id == language.id
            val available = NativeComposerCore.isTranslationLanguageAvailable(language.id)
            if (hovered) {
                dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 817412218)
            } else if (selected) {
                dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 1622718586)
            }
            val color = when {
                !available -> -10855888
                hovered -> -1521590
                selected -> -1521590
                else -> -1521590
            }
            val prefix = if (selected) "* " else ""
            val hasSettings = language.settings.isNotEmpty()
            val suffix = buildString {
                if (hasSettings) append(" >")
                if (!available) append(" (Unavailable)")
            }
            val label = "$prefix${language.displayName}$suffix"
            dc.method_25303(tr, tr.method_27523(label, (rect.w - 8).coerceAtLeast(1)), rect.x + 4, rect.y + 4, color)
        }

        // The panel is drawn only when the layout produced both a panel rectangle and a language
        // for it.
        val settingsDropdown = layout.settingsDropdown
        val settingsLanguage = layout.settingsLanguage
        if (settingsDropdown != null && settingsLanguage != null) {
            dc.method_25294(settingsDropdown.x, settingsDropdown.y, settingsDropdown.x + settingsDropdown.w, settingsDropdown.y + settingsDropdown.h, -434233842)
            dc.method_73198(settingsDropdown.x, settingsDropdown.y, settingsDropdown.w, settingsDropdown.h, -9737419)

            val header = tr.method_27523(settingsLanguage.displayName, (settingsDropdown.w - 8).coerceAtLeast(1))
            dc.method_25303(tr, header, settingsDropdown.x + 4, settingsDropdown.y + 4, -1521590)

            // Each setting is drawn as a checkbox line. Its state is read by
            // languageSettingEnabled, so unknown setting ids show as unchecked.
            layout.settingsRows.forEach { (setting, rect) ->
                val hovered = rect.contains(mx, my)
                if (hovered) {
                    dc.method_25294(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, 817412218)
                }
                val enabled = languageSettingEnabled(setting.id)
                val line = "[${if (enabled) "x" else " "}] ${setting.label}"
                dc.method_25303(
                    tr,
                    tr.method_27523(line, (rect.w - 8).coerceAtLeast(1)),
                    rect.x + 4,
                    rect.y + 4,
                    if (enabled) -10044587 else -1521590,
                )
            }
        }
    }

    /**
     * Result of checking the custom color inputs. normalizedHex is set once the hex has parsed,
     * even when adding is refused because the color is a duplicate.
     */
    private data class CustomColorValidation(
        val canAdd: Boolean,
        val normalizedHex: String?,
        val message: String?,
    )

    /**
     * Built-in plus custom colors, as combined by NativeComposerCore. Tile indexes and
     * selectedColorIndex refer to positions in this list.
     */
    private fun currentCombinedColors(): List<NativeComposerCore.EmoteColor> {
        val customs = ctx.config.current.nativeComposer.customEmoteColors
        return NativeComposerCore.combinedEmoteColors(customs)
    }

    /**
     * Checks run in a fixed order and the first failure wins. The 32-color limit is checked before
     * the name, the name before the hex, and the hex before the duplicate check. A full list
     * therefore reports the limit even when both fields are empty.
     */
    private fun validateCustomColorInput(
        rawName: String,
        rawHex: String,
        customs: List<MessageMirrorConfigFile.CustomEmoteColor>,
    ): CustomColorValidation {
        if (customs.size >= 32) {
            return CustomColorValidation(
                canAdd = false,
                normalizedHex = null,
                message = "Custom color limit reached (32).",
            )
        }

        // The name is trimmed and cut to 24 characters, matching the field limit. For example, "
        // Sky  " becomes "Sky".
        val name = rawName.trim().take(24)
        if (name.isBlank()) {
            return CustomColorValidation(false, null, "Name required.")
        }

        // Any input that normalizeHexInput rejects returns null and produces the "#RRGGBB"
        // message.
        val hex = NativeComposerCore.normalizeHexInput(rawHex)
            ?: return CustomColorValidation(false, null, "Hex must be #RRGGBB.")
        // The duplicate check uses the normalized hex, so two spellings of one color count as the
        // same.
        if (NativeComposerCore.isHexInUse(hex, customs)) {
            return CustomColorValidation(false, hex, "That color is already in your list.")
        }

        return CustomColorValidation(true, hex, null)
    }

    /**
     * Validates again at submit time, using the live field text, rather than trusting what the
     * last render showed. It reports failures through the status line.
     */
    private fun tryAddCustomColorFromFields() {
        // The fields exist only after the color dropdown has been drawn or clicked.
        if (customNameField == null) return
        val customs = ctx.config.current.nativeComposer.customEmoteColors
        val nameRaw = customNameField!!.method_1882()
        val hexRaw = customHexField!!.method_1882()
        val validation = validateCustomColorInput(nameRaw, hexRaw, customs)
        // Both conditions are checked so the normalized hex can be used below without a null
        // assertion.
        if (!validation.canAdd || validation.normalizedHex == null) {
            setStatus(validation.message ?: "Cannot add color.", color = -3390396)
            return
        }

        // Uses the same trim and 24-character cut as validation, so the stored name matches the
        // name that was checked.
        val normalizedName = customNameField!!.method_1882().trim().take(24)
        // Appends the new color after the existing customs. It therefore appears after the
        // separator in the grid, and existing indexes stay valid.
        ctx.config.update {
            nativeComposer.customEmoteColors.add(
                MessageMirrorConfigFile.CustomEmoteColor(
                    name = normalizedName,
                    hex = validation.normalizedHex,
                ),
            )
        }
        // Both fields are emptied after a successful add, ready for the next color.
        customNameField!!.method_1852("")
        customHexField!!.method_1852("")
        setStatus("Added $normalizedName.", color = -10044587)
    }

    /**
     * Hit area of the delete mark on a custom tile: the width of "x" plus 4 px and 12 px tall, set
     * 2 px below the tile top against its right edge.
     */
    private fun customDeleteRect(itemX: Int, itemY: Int, itemW: Int): Rect {
        val tr = class_310.method_1551().field_1772
        val hitW = tr.method_1727("x")
        return Rect(itemX + itemW - hitW - 6, itemY + 2, hitW + 4, 12)
    }

    /**
     * Takes an index into the custom list only, not the combined list. The caller subtracts the
     * built-in count first. Out-of-range indexes are ignored.
     */
    private fun removeCustomColor(customIndex: Int) {
        val cfg = ctx.config.current.nativeComposer
        // Reading the removed entry before updating the config keeps its name and hex for the
        // status line and the selection check.
        if (customIndex !in cfg.customEmoteColors.indices) return
        val removed = cfg.customEmoteColors[customIndex]
        val removedHex = NativeComposerCore.normalizeHex(removed.hex)
        val selectedHex = NativeComposerCore.normalizeHex(cfg.selectedEmoteColor)

        ctx.config.update {
            nativeComposer.customEmoteColors.removeAt(customIndex)
            // If the deleted color was the selected one, compared as normalized hex and ignoring
            // case, the selection falls back to "#555555".
            if (selectedHex.equals(removedHex, ignoreCase = true)) {
                nativeComposer.selectedEmoteColor = "#555555"
            }
        }

        // Removing a tile shifts every later index, so the selection index is recomputed from the
        // stored hex rather than kept.
        selectedColorIndex = NativeComposerCore.colorIndexForHex(
            ctx.config.current.nativeComposer.selectedEmoteColor,
            ctx.config.current.nativeComposer.customEmoteColors,
        )
        setStatus("Removed ${removed.name}.", color = -6645136)
    }

    /**
     * The name field is checked first, so it wins if both fields report method_25370 as true.
     */
    private fun focusedCustomField(): class_342? {
        return when {
            customNameField?.method_25370() == true -> customNameField
            customHexField?.method_25370() == true -> customHexField
            else -> null
        }
    }

    /**
     * Handles editing keys for the active custom field. Every key is consumed while a field is
     * found, so keys with no case here are dropped rather than passed to the editor.
     */
    private fun handleCustomFieldKeyPressed(keyCode: Int, modifiers: Int): Boolean {
        val field = focusedCustomField() ?: return false
        when (keyCode) {
            // Backspace removes the last character of the field's text.
            GLFW.GLFW_KEY_BACKSPACE -> {
                if (field.method_1882().isNotEmpty()) {
                    field.method_1852(field.method_1882().dropLast(1))
                }
                return true
            }
            // Delete clears the whole field.
            GLFW.GLFW_KEY_DELETE -> {
                field.method_1852("")
                return true
            }
            // Tab switches between the two fields. From the hex field it goes to the name field,
            // and from the name field (or any other state) to the hex field.
            GLFW.GLFW_KEY_TAB -> {
                val nextNameFocused = field === customHexField
                customNameField?.method_25365(nextNameFocused)
                customHexField?.method_25365(!nextNameFocused)
                return true
            }
            // With Ctrl held, takes the text from field_1774.method_1460(), or an empty string
            // when that is null. Each character goes through appendToFocusedCustomField, so the
            // length and hex checks still apply.
            GLFW.GLFW_KEY_V -> {
                if ((modifiers and GLFW.GLFW_MOD_CONTROL) != 0) {
                    val clip = class_310.method_1551().field_1774.method_1460().orEmpty()
                    clip.forEach { appendToFocusedCustomField(it) }
                }
                return true
            }
        }
        return true
    }

    /**
     * Appends one typed character to the active field. Control characters are consumed and
     * ignored.
     */
    private fun appendToFocusedCustomField(c: Char): Boolean {
        if (c.code < 32) return true
        val field = focusedCustomField() ?: return false
        // Uses the same limits that ensureCustomFields set for the two fields: 7 for the hex and
        // 24 for the name.
        val maxLength = if (field === customHexField) 7 else 24
        if (field.method_1882().length >= maxLength) return true
        if (field === customHexField) {
            if (c != '#' && c !in '0'..'9' && c !in 'a'..'f' && c !in 'A'..'F') return true
            // Accepts '#' only as the first character of the hex field, so "#1a2b3c" can be typed
            // but "1a#" cannot.
            if (c == '#' && field.method_1882().isNotEmpty()) return true
            if (c == '#' && field.method_1882().contains('#')) return true
        }
        field.method_1852(field.method_1882() + c)
        return true
    }

    /**
     * Handles a click while the language list is open. Any click inside the list or its settings
     * panel is consumed, even on padding. A click outside both closes the list and returns false,
     * so the click falls through.
     */
    private fun handleLanguageDropdownClick(mx: Int, my: Int, x: Int, w: Int, topY: Int): Boolean {
        val layout = languageDropdownLayout(x, w, topY, mouseX = mx, mouseY = my)
        val isInsideMainDropdown = layout.dropdown.contains(mx, my)
        val isInsideSettingsDropdown = layout.settingsDropdown?.contains(mx, my) == true
        // The layout uses the click position, so the settings panel tested here is the same one
        // drawn under the cursor.
        if (!isInsideMainDropdown && !isInsideSettingsDropdown) {
            showLanguageDropdown = false
            return false
        }

        // Flips auto-translate and resets the cache key so the preview picks up the change.
        if (layout.autoToggle.contains(mx, my)) {
            ctx.config.update {
                nativeComposer.translationEnabled = !nativeComposer.translationEnabled
            }
            translatedDraftCacheKey = ""
            val enabled = ctx.config.current.nativeComposer.translationEnabled
            setStatus(if (enabled) "Auto-translate enabled." else "Auto-translate disabled.")
            return true
        }

        // Unavailable languages are refused with the reason given by
        // translationLanguageUnavailableReason, or a generic message, and the list stays open.
        layout.languageRows.forEach { (language, rect) ->
            if (rect.contains(mx, my)) {
                if (!NativeComposerCore.isTranslationLanguageAvailable(language.id)) {
                    setStatus(NativeComposerCore.translationLanguageUnavailableReason(language.id) ?: "${language.displayName} is unavailable.", color = -10855888)
                    showLanguageDropdown = true
                    return true
                }
                ctx.config.update {
                    nativeComposer.translationLanguageId = language.id
                    // Choosing the "off" language turns translation off. Choosing any other
                    // language turns it on if it was off.
                    if (language.id == "off") {
                        nativeComposer.translationEnabled = false
                    } else if (!nativeComposer.translationEnabled) {
                        nativeComposer.translationEnabled = true
                    }
                }
                translatedDraftCacheKey = ""
                setStatus("Language set to ${language.displayName}.")
                // The list stays open when the chosen language has settings, so they can be
                // toggled next, and closes otherwise.
                showLanguageDropdown = language.settings.isNotEmpty()
                return true
            }
        }

        // Toggles a setting and reports its new state. The list stays open for further changes.
        layout.settingsRows.forEach { (setting, rect) ->
            if (rect.contains(mx, my)) {
                toggleLanguageSetting(setting.id)
                setStatus("${setting.label} ${if (languageSettingEnabled(setting.id)) "enabled" else "disabled"}.")
                showLanguageDropdown = true
                return true
            }
        }

        // Clicks on empty space inside the frame are consumed without changing anything.
        return true
    }

    /**
     * Rebuilds the geometry of renderChannelDropdown to hit-test the list. Choosing a row stores
     * it as the default channel and immediately sends that channel's command.
     */
    private fun handleChannelDropdownClick(mx: Int, my: Int, x: Int, w: Int, topY: Int): Boolean {
        val button = topButtons(x, w, topY).first { it.action == Action.CHANNELS }.rect
        val itemH = 16
        val dropdownW = 118
        val dropdownH = NativeComposerCore.channels.size * itemH + 10
        val dropdownX = (button.x + button.w - dropdownW).coerceAtLeast(x)
        val dropdownY = button.y + button.h
        // A click outside the frame closes the list and falls through to the buttons or the
        // editor.
        if (mx !in dropdownX until dropdownX + dropdownW || my !in dropdownY until dropdownY + dropdownH) {
            showChannelDropdown = false
            return false
        }

        var y = dropdownY + 5
        // Rows use the same 5 px top offset, 16 px height and 3 px side margins as in rendering.
        NativeComposerCore.channels.forEachIndexed { index, channel ->
            if (mx in dropdownX + 3 until dropdownX + dropdownW - 3 && my in y until y + itemH) {
                selectedChannelIndex = index
                ctx.config.update {
                    nativeComposer.defaultChannelIndex = index
                }
                // The command is sent right away, not only at the next send.
                NativeComposerCore.sendChannelCommand(class_310.method_1551(), channel.command)
                setStatus("Sent ${channel.command}")
                showChannelDropdown = false
                return true
            }
            y += itemH
        }
        // A click inside the frame but on its padding also closes the list and returns false, so
        // it reaches the handlers below.
        showChannelDropdown = false
        return false
    }

    /**
     * Handles a click while the color dropdown is open. The field rectangles are focused by hand,
     * tiles select or delete colors, and Add submits the fields. Any other click inside the frame
     * is consumed.
     */
    private fun handleColorDropdownClick(mx: Int, my: Int, x: Int, w: Int, topY: Int): Boolean {
        val tr = class_310.method_1551().field_1772
        ensureCustomFields(tr)
        val layout = colorDropdownLayout(x, w, topY)
        // Fields are repositioned here as in render, so they match the layout even if this click
        // comes before the next frame.
        customNameField!!.method_46421(layout.nameField.x)
        customNameField!!.method_46419(layout.nameField.y)
        customNameField!!.method_25358(layout.nameField.w)
        customHexField!!.method_46421(layout.hexField.x)
        customHexField!!.method_46419(layout.hexField.y)
        customHexField!!.method_25358(layout.hexField.w)

        // A click outside the frame closes the dropdown and resets both fields.
        if (mx !in layout.dropdown.x until (layout.dropdown.x + layout.dropdown.w)
            || my !in layout.dropdown.y until (layout.dropdown.y + layout.dropdown.h)
        ) {
            showColorDropdown = false
            customNameField?.method_25365(false)
            customHexField?.method_25365(false)
            return false
        }

        // Each custom field gets its state set by hand here, because clicks are not forwarded to
        // the fields themselves.
        if (layout.nameField.contains(mx, my)) {
            customNameField?.method_25365(true)
            customHexField?.method_25365(false)
            return true
        }
        if (layout.hexField.contains(mx, my)) {
            customHexField?.method_25365(true)
            customNameField?.method_25365(false)
            return true
        }

        // A click elsewhere inside the dropdown resets both fields before tiles and Add are
        // tested.
        customNameField?.method_25365(false)
        customHexField?.method_25365(false)

        val customs = ctx.config.current.nativeComposer.customEmoteColors
        val allColors = NativeComposerCore.combinedEmoteColors(customs)
        val builtInCount = NativeComposerCore.emoteColors.size
        // Walks the tiles in the same row-major order as renderColorDropdown, so index i is the
        // same tile in both passes.
        allColors.forEachIndexed { index, color ->
            val col = index % layout.cols
            val row = index / layout.cols
            val itemX = layout.startX + col * layout.itemW
            val itemY = layout.startY + row * layout.itemH
            if (mx in itemX until (itemX + layout.itemW) && my in itemY until (itemY + layout.itemH)) {
                val isCustom = index >= builtInCount
                // On custom tiles the delete area is checked before selection. A hit there removes
                // the color and does not select it.
                if (isCustom) {
                    val del = customDeleteRect(itemX, itemY, layout.itemW)
                    if (del.contains(mx, my)) {
                        removeCustomColor(index - builtInCount)
                        return true
                    }
                }
                // Selecting a tile stores the color's hex in the config. syncConfigState
                // recomputes the index from that hex on the next pass.
                selectedColorIndex = index
                ctx.config.update { nativeComposer.selectedEmoteColor = color.hex }
                val selectionSent = applySelectedEmoteColorToServer(color)
                if (selectionSent) {
                    setStatus("Emote color ${color.displayName} applied.")
                } else {
                    setStatus("Emote color ${color.displayName} selected (local only).")
                }
                showColorDropdown = false
                return true
            }
        }

        // Add is tested after the tiles. It submits the same way Enter does in a field.
        if (layout.addButton.contains(mx, my)) {
            tryAddCustomColorFromFields()
            return true
        }

        // Clicks on the frame's background are consumed so they do not close the dropdown.
        return true
    }

    // ═════════════════════════════════════════════════════════════════════
    // Actions
    // ═════════════════════════════════════════════════════════════════════

    private fun sendCurrentMessage() {
        // Sends the translated draft, not the raw editor text. It is first processed with the
        // selected emote color and split into chat-sized chunks.
        val mc = class_310.method_1551()
        val cfg = ctx.config.current.nativeComposer
        val emoteHex = cfg.selectedEmoteColor
        val body = NativeComposerCore.processOutgoingMessage(translatedDraftText(), emoteHex)
        val chunks = NativeComposerCore.chunkForChat(body)
        // A draft that yields no chunks only sets a status. The editor is left untouched.
        if (chunks.isEmpty()) {
            setStatus("Type a message first.")
            return
        }

        // The stored channel index is normalized by channelIndexOrDefault before it selects a
        // command.
        val channelIndex = NativeComposerCore.channelIndexOrDefault(cfg.defaultChannelIndex)
        val channelCommand = NativeComposerCore.channels.getOrNull(channelIndex)?.command
        // The channel command goes out before the message chunks, so the message is sent in that
        // channel. A missing or blank command is skipped.
        if (!channelCommand.isNullOrBlank()) {
            NativeComposerCore.sendChannelCommand(mc, channelCommand)
        }
        // After sending, the editor is cleared and the preview scrolled back to the top.
        NativeComposerCore.sendChunks(mc, chunks)
        messageEditor.clear()
        previewScroll = 0
        // The status counts chunks and uses the singular for exactly one: "Sent 1 chunk." or "Sent
        // 3 chunks in #x.".
        setStatus(
            when {
                !channelCommand.isNullOrBlank() -> "Sent ${chunks.size} chunk${if (chunks.size == 1) "" else "s"} in $channelCommand."
                else -> "Sent ${chunks.size} chunk${if (chunks.size == 1) "" else "s"}."
            },
        )
    }

    /**
     * Opens NativeComposerScreen with the current screen from field_1755 as its parent.
     */
    private fun openFullScreen() {
        val client = class_310.method_1551()
        val parent = client.field_1755
        client.method_1507(NativeComposerScreen(parent, ctx))
    }

    /**
     * The top-row Log and Date buttons open other modules' screens by id.
     */
    private fun openCaptainsLog() {
        openModuleScreen(moduleId = "captainslog", missingMessage = "Captain's Log module is not installed.")
    }

    private fun openRoleplayDateTracker() {
        openModuleScreen(moduleId = "rpdate", missingMessage = "Roleplay Date module is not installed.")
    }

    /**
     * Looks up the module by id and requires it to implement HasScreen. A missing module and a
     * module without a screen both show the missing message.
     */
    private fun openModuleScreen(moduleId: String, missingMessage: String) {
        // The safe cast turns a module that exists but has no screen into null, so that case
        // follows the missing path.
        val screenModule = ModuleManager.byId(moduleId) as? HasScreen
        if (screenModule == null) {
            setStatus(missingMessage, color = -10855888)
            return
        }
        screenModule.openScreen(class_310.method_1551().field_1755)
    }

    /**
     * Returns whether a selection command was actually sent, which decides between the "applied"
     * and "local only" status texts.
     */
    private fun applySelectedEmoteColorToServer(color: NativeComposerCore.EmoteColor): Boolean {
        val mc = class_310.method_1551()
        // Colors for which emoteColorSelectionCommand gives no command stay local.
        val command = NativeComposerCore.emoteColorSelectionCommand(color) ?: return false
        // The command is skipped when field_3944 of field_1724 is unavailable.
        if (mc.field_1724?.field_3944 == null) return false
        NativeComposerCore.sendChannelCommand(mc, command)
        return true
    }

    /**
     * Overwrites any earlier status. Messages last two seconds unless durationMs is given.
     */
    private fun setStatus(message: String, color: Int = -6645136, durationMs: Long = 2_000L) {
        statusMessage = message
        statusColor = color
        statusUntilMs = System.currentTimeMillis() + durationMs
    }

    // ═════════════════════════════════════════════════════════════════════
    // Helpers
    // ═════════════════════════════════════════════════════════════════════

    private fun syncConfigState() {
        // The language fallback runs first, so the indexes below read the config after any reset.
        sanitizeUnavailableTranslationLanguage()
        val cfg = ctx.config.current.nativeComposer
        val allColors = NativeComposerCore.combinedEmoteColors(cfg.customEmoteColors)
        // The color index is recomputed from the stored hex and clamped to the combined list. With
        // an empty list the range is 0..0, so the index stays 0.
        selectedColorIndex = NativeComposerCore.colorIndexForHex(
            cfg.selectedEmoteColor,
            cfg.customEmoteColors,
        ).coerceIn(0, (allColors.size - 1).coerceAtLeast(0))
        selectedChannelIndex = NativeComposerCore.channelIndexOrDefault(cfg.defaultChannelIndex)
    }

    /**
     * If the configured language is no longer available, switches to "off" with translation
     * disabled, and empties the cache key.
     */
    private fun sanitizeUnavailableTranslationLanguage() {
        val cfg = ctx.config.current.nativeComposer
        // Returns without writing when the language is still available, so the config is not
        // updated on every frame.
        if (NativeComposerCore.isTranslationLanguageAvailable(cfg.translationLanguageId)) return
        ctx.config.update {
            nativeComposer.translationLanguageId = "off"
            nativeComposer.translationEnabled = false
        }
        translatedDraftCacheKey = ""
    }

    /**
     * Maps setting ids to config flags. Unknown ids read as disabled.
     */
    private fun languageSettingEnabled(settingId: String): Boolean {
        val cfg = ctx.config.current.nativeComposer
        return when (settingId) {
            "strict_mode" -> cfg.translationStrictMode
            "old_blah_grammar" -> cfg.translationOldBlahExperimentalGrammar
            else -> false
        }
    }

    /**
     * Flips the flag for a known setting id; unknown ids change nothing. The cache key is reset
     * either way.
     */
    private fun toggleLanguageSetting(settingId: String) {
        ctx.config.update {
            when (settingId) {
                "strict_mode" -> {
                    nativeComposer.translationStrictMode = !nativeComposer.translationStrictMode
                }
                "old_blah_grammar" -> {
                    nativeComposer.translationOldBlahExperimentalGrammar =
                        !nativeComposer.translationOldBlahExperimentalGrammar
                }
            }
        }
        translatedDraftCacheKey = ""
    }

    /**
     * Returns the translated draft, calling translateComposerText only when the text or a
     * translation flag has changed since the last call. This matters because render calls it every
     * frame through renderPreview.
     */
    private fun translatedDraftText(): String {
        val cfg = ctx.config.current.nativeComposer
        // The key joins the text with every translation input, separated by NUL characters so
        // adjacent values do not run together.
        val cacheKey = buildString {
            append(messageEditor.text)
            append('\u0000')
            append(cfg.translationEnabled)
            append('\u0000')
            append(cfg.translationLanguageId)
            append('\u0000')
            append(cfg.translationStrictMode)
            append('\u0000')
            append(cfg.translationOldBlahExperimentalGrammar)
        }
        // A reset key always differs from the built one, which is how the other methods force a
        // fresh translation.
        if (cacheKey == translatedDraftCacheKey) {
            return translatedDraftCacheValue
        }

        val translated = NativeComposerCore.translateComposerText(
            messageEditor.text,
            ctx,
            cfg.translationEnabled,
            cfg.translationLanguageId,
            cfg.translationStrictMode,
            cfg.translationOldBlahExperimentalGrammar,
        )
        // Only the latest input is cached; returning to an earlier text recomputes.
        translatedDraftCacheKey = cacheKey
        translatedDraftCacheValue = translated
        return translated
    }

    /**
     * Writes the draft to the config only when it differs, so repeated identical edits cause no
     * config updates.
     */
    private fun persistDraft(value: String) {
        if (ctx.config.current.nativeComposer.draftMessage == value) return
        ctx.config.update {
            nativeComposer.draftMessage = value
        }
    }

    /**
     * While the editor is focused, local typing wins. Otherwise a draft changed in the config
     * replaces the editor text and resets the cache key.
     */
    private fun syncDraftFromConfig() {
        if (messageEditor.focused) return
        val configured = ctx.config.current.nativeComposer.draftMessage
        if (messageEditor.text != configured) {
            messageEditor.text = configured
            translatedDraftCacheKey = ""
        }
    }

    /**
     * Fits preferred widths into totalAvailable. If they already fit they are returned as given.
     * Otherwise each is scaled proportionally with a floor of minWidth, then 1 px is taken from
     * the widest until the sum fits, then any shortfall is added 1 px at a time from the first
     * entry.
     */
    private fun scaledWidths(baseWidths: List<Int>, totalAvailable: Int, preferredMin: Int): List<Int> {
        if (baseWidths.isEmpty()) return emptyList()
        val count = baseWidths.size
        // The total is at least one pixel per entry, so minWidth below is at least 1.
        val total = totalAvailable.coerceAtLeast(count)
        // The floor is the even share or preferredMin, whichever is smaller. For 218 px across 6
        // buttons with a preferred minimum of 26, that is min(36, 26)=26.
        val minWidth = (total / count).coerceAtMost(preferredMin).coerceAtLeast(1)
        val baseline = baseWidths.sum()
        // Widths that fit are never stretched, which leaves spare space on the left of the
        // right-aligned rows.
        if (baseline <= total) return baseWidths

        // Scaling truncates, and the floor can push narrow entries up, so the sum can land above
        // or below the total. The two loops below correct it.
        val widths = baseWidths.map { value ->
            (value.toFloat() * total / baseline).toInt().coerceAtLeast(minWidth)
        }.toMutableList()

        // When the widest entry reaches the floor, shaving stops and the sum can stay above the
        // total.
        var overflow = widths.sum() - total
        while (overflow > 0) {
            val widestIndex = widths.indices.maxByOrNull { widths[it] } ?: break
            if (widths[widestIndex] <= minWidth) break
            widths[widestIndex] -= 1
            overflow -= 1
        }

        // Any shortfall left after truncation goes round-robin from index 0, one pixel per entry.
        var underflow = total - widths.sum()
        var idx = 0
        while (underflow > 0 && widths.isNotEmpty()) {
            widths[idx % widths.size] += 1
            underflow -= 1
            idx += 1
        }
        return widths
    }
}

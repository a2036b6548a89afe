package com.brinotix.lotcscholar.ui.overlay

import com.brinotix.lotcscholar.modules.nativecomposer.NativeComposerCore
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Chat-screen panel listing the chat channels. A click on a channel switches to it the same way
 * the native composer does (its channel command is sent at once). The header drags the panel.
 * Action-bar text naming a channel marks that channel as the active one.
 */
class QuickChannelOverlay(private val chatBridge: ChatInputBridge) {
    private var visible = true
    private var activeIndex = -1

    // Null until the first render places the panel above the chat field.
    private var panelX: Int? = null
    private var panelY: Int? = null
    private var panelW = 0
    private var panelH = 0

    private var dragging = false
    private var dragOffsetX = 0
    private var dragOffsetY = 0

    fun isVisible(): Boolean = visible

    fun toggleVisible() {
        visible = !visible
        if (!visible) dragging = false
    }

    fun render(dc: class_332, tr: class_327, mx: Int, my: Int) {
        if (!visible) return
        val client = class_310.method_1551()
        val sw = client.method_22683().method_4486()
        val sh = client.method_22683().method_4502()
        val channels = NativeComposerCore.channels

        panelW = maxOf(tr.method_1727(TITLE), channels.maxOf { tr.method_1727(it.displayName) }) + PAD * 2 + 8
        panelH = HEADER_H + channels.size * ROW_H + PAD

        if (panelX == null || panelY == null) {
            // First placement: right side of the screen, just above the chat field.
            val fieldTop = chatBridge.bounds()?.y ?: (sh - 14)
            panelX = sw - panelW - 2
            panelY = fieldTop - panelH - 4
        }
        // The drag moves here, once per frame, as the dock's does.
        if (dragging) {
            panelX = mx - dragOffsetX
            panelY = my - dragOffsetY
        }
        val x = panelX!!.coerceIn(0, (sw - panelW).coerceAtLeast(0))
        val y = panelY!!.coerceIn(0, (sh - panelH).coerceAtLeast(0))
        panelX = x
        panelY = y

        dc.method_25294(x, y, x + panelW, y + panelH, 0xE61E1E0E.toInt())
        dc.method_73198(x, y, panelW, panelH, 0xFF6B6B35.toInt())
        val headerHover = mx in x until x + panelW && my in y until y + HEADER_H
        dc.method_25294(x + 1, y + 1, x + panelW - 1, y + HEADER_H, if (headerHover || dragging) 0xFF3A3A1E.toInt() else 0xFF2A2A14.toInt())
        dc.method_25303(tr, TITLE, x + PAD, y + 2, 0xFFE8C84A.toInt())

        channels.forEachIndexed { i, channel ->
            val rowY = y + HEADER_H + i * ROW_H
            val hovered = mx in x until x + panelW && my in rowY until rowY + ROW_H
            if (i == activeIndex) {
                dc.method_25294(x + 1, rowY, x + panelW - 1, rowY + ROW_H, 0x60B8B87A)
            } else if (hovered) {
                dc.method_25294(x + 1, rowY, x + panelW - 1, rowY + ROW_H, 0x30B8B87A)
            }
            val color = NativeComposerCore.channelLabelColors.getOrElse(i) { 0xFFC8C8A0.toInt() }
            dc.method_25303(tr, channel.displayName, x + PAD, rowY + 2, color)
        }
    }

    /** Left click on the panel: the header starts a drag, a row switches channel. True = consumed. */
    fun onMouseClick(mx: Int, my: Int, button: Int): Boolean {
        if (!visible || button != 0) return false
        val x = panelX ?: return false
        val y = panelY ?: return false
        if (mx !in x until x + panelW || my !in y until y + panelH) return false

        if (my < y + HEADER_H) {
            dragging = true
            dragOffsetX = mx - x
            dragOffsetY = my - y
            return true
        }
        val idx = (my - y - HEADER_H) / ROW_H
        val channel = NativeComposerCore.channels.getOrNull(idx) ?: return true
        activeIndex = idx
        NativeComposerCore.sendChannelCommand(class_310.method_1551(), channel.command)
        return true
    }

    fun endDrag() {
        dragging = false
    }

    /** Action-bar text: a channel named in it (by name or command, as a whole word) becomes the active one. */
    fun handleOverlayMessage(text: String) {
        val idx = NativeComposerCore.channels.indexOfFirst { ch ->
            Regex("(?i)(?<![\\w#])(" + Regex.escape(ch.displayName) + "|" + Regex.escape(ch.command) + ")(?!\\w)").containsMatchIn(text)
        }
        if (idx >= 0) activeIndex = idx
    }

    private companion object {
        const val TITLE = "Channels"
        const val PAD = 4
        const val HEADER_H = 12
        const val ROW_H = 11
    }
}

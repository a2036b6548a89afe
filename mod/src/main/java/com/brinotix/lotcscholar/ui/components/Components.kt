/*
 * Extension helpers on the text renderer (class_327) and the draw context (class_332) that draw
 * the parchment-style pieces: search bar backgrounds, list and sidebar rows, scrollbars, section
 * cards and notice banners, all coloured from ParchmentTheme. The text helpers measure with
 * method_1727 in pixels, remove § formatting codes, cut text to a width with "..." and wrap it
 * into lines. The two row-height constants set how tall a row's fill is in the row helpers.
 */
package com.brinotix.lotcscholar.ui.components

import kotlin.math.max
import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/* Shared parchment UI components */

const val LIST_ROW_H = 22
const val SIDEBAR_ROW_H = 26

/**
 * The result never contains § codes, even when no cut is needed. Characters are dropped from the
 * end until the text plus "..." fits. If even "..." is too wide, the loop empties the text and
 * "..." alone is returned.
 */
fun class_327.truncateToWidth(text: String, maxPx: Int): String {
    val clean = text.replace(Regex("§[0-9a-fk-orA-FK-OR]"), "")
    if (method_1727(clean) <= maxPx) return clean
    var out = clean
    while (out.isNotEmpty() && method_1727("$out...") > maxPx) {
        out = out.dropLast(1)
    }
    return "$out..."
}

fun String.stripFormatting(): String {
    return this.replace(Regex("§[0-9a-fk-orA-FK-OR]"), "")
}

fun class_332.drawSearchBarBackground(x: Int, y: Int, w: Int, h: Int) {
    method_25294(x, y, x + w, y + h, ParchmentTheme.BG_INSET)
    method_73198(x, y, w, h, ParchmentTheme.BORDER_GOLD)
}

fun class_332.drawListRow(
    tr: class_327, listLeft: Int, rowY: Int, listW: Int, title: String, subtitle: String,
    selected: Boolean, hovered: Boolean
) {
    // 0 stands for "no fill", so a plain row draws only its text.
    val bg = when {
        selected -> ParchmentTheme.BG_ROW_SEL
        hovered -> ParchmentTheme.BG_ROW_HOVER
        else -> 0
    }
    if (bg != 0) method_25294(listLeft + 1, rowY, listLeft + listW - 1, rowY + LIST_ROW_H, bg)

    method_27535(tr, net.minecraft.class_2561.method_43470(tr.truncateToWidth(title, listW - 16)), listLeft + 4, rowY + 4, ParchmentTheme.TEXT_ACCENT)
    method_27535(tr, net.minecraft.class_2561.method_43470("- ${tr.truncateToWidth(subtitle, listW - 20)}"), listLeft + 4, rowY + 13, ParchmentTheme.TEXT_TITLE)
}

/**
 * The thumb height follows visibleItems/totalItems, with a floor of 8 px, and it slides over the
 * rest of the track with integer division. Example: panelH 102, total 20, visible 5 gives trackH
 * 100, thumbH 25 and maxS 15. At scrollOffset 15 the thumb sits at panelTop + 1 + 75.
 */
fun class_332.drawScrollbar(panelLeft: Int, panelTop: Int, panelW: Int, panelH: Int, totalItems: Int, visibleItems: Int, scrollOffset: Int) {
    // When everything fits, no bar is drawn. This also stops the division below when totalItems is
    // 0.
    if (totalItems <= visibleItems) return
    val trackH = panelH - 2
    val thumbH = max(8, trackH * visibleItems / totalItems)
    val maxS = totalItems - visibleItems
    val thumbY = if (maxS > 0) panelTop + 1 + (trackH - thumbH) * scrollOffset / maxS else panelTop + 1
    val sx = panelLeft + panelW - 5
    method_25294(sx, panelTop + 1, sx + 3, panelTop + 1 + trackH, ParchmentTheme.BORDER_FAINT)
    method_25294(sx, thumbY, sx + 3, thumbY + thumbH, ParchmentTheme.BORDER_GOLD)
}

/**
 * Widths under 20 px are raised to 20. Blank source lines stay as "" entries. Runs of whitespace
 * become one space, and words are packed greedily. An empty result becomes a single "".
 */
fun class_327.wrapPlain(text: String, maxWidthPx: Int): List<String> {
    val width = maxWidthPx.coerceAtLeast(20)
    val lines = mutableListOf<String>()
    text.lines().forEach { rawLine ->
        if (rawLine.isBlank()) { lines.add(""); return@forEach }
        var line = ""
        rawLine.trim().split(Regex("\\s+")).forEach { word ->
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (method_1727(candidate) <= width) { line = candidate; return@forEach }
            if (line.isNotEmpty()) lines.add(line)
            if (method_1727(word) <= width) { line = word; return@forEach }
            // An over-wide word is broken by character. Each of its pieces becomes its own list
            // entry.
            lines.addAll(splitLong(word, width).split("\n")); line = ""
        }
        if (line.isNotEmpty()) lines.add(line)
    }
    return lines.ifEmpty { listOf("") }
}

/**
 * Each piece gets at least one character, even if that character alone is wider than maxPx. This
 * way the loop always makes progress.
 */
private fun class_327.splitLong(word: String, maxPx: Int): String {
    val parts = mutableListOf<String>()
    var cur = StringBuilder()
    word.forEach { ch ->
        val cand = cur.toString() + ch
        if (cur.isNotEmpty() && method_1727(cand) > maxPx) { parts.add(cur.toString()); cur = StringBuilder() }
        cur.append(ch)
    }
    if (cur.isNotEmpty()) parts.add(cur.toString())
    return parts.joinToString("\n")
}

/**
 * A blank message draws nothing. The text is centred on screenWidth / 2.
 */
fun class_332.drawNoticeBanner(tr: class_327, message: String, isError: Boolean, screenWidth: Int, y: Int) {
    if (message.isBlank()) return
    val color = if (isError) ParchmentTheme.TEXT_ERROR else ParchmentTheme.TEXT_SUCCESS
    method_27534(tr, net.minecraft.class_2561.method_43470(message), screenWidth / 2, y, color)
}

/**
 * Returns y + 20, the first free y under the title and the divider at y + 16.
 */
fun class_332.drawSectionCard(tr: class_327, x: Int, y: Int, w: Int, h: Int, title: String): Int {
    method_25294(x, y, x + w, y + h, ParchmentTheme.BG_PANEL)
    method_73198(x, y, w, h, ParchmentTheme.BORDER_GOLD)
    method_27534(tr, net.minecraft.class_2561.method_43470(title), x + w / 2, y + 5, ParchmentTheme.TEXT_ACCENT)
    method_25294(x + 8, y + 16, x + w - 8, y + 17, ParchmentTheme.BORDER_MUTED)
    return y + 20
}

fun class_332.drawSidebarRow(tr: class_327, x: Int, y: Int, w: Int, label: String, selected: Boolean, hovered: Boolean) {
    val bg = when {
        selected -> ParchmentTheme.BG_ROW_SEL
        hovered -> ParchmentTheme.BG_ROW_HOVER
        else -> 0
    }
    if (bg != 0) method_25294(x + 1, y, x + w - 1, y + SIDEBAR_ROW_H, bg)
    // A selected row also gets a 3 px gold strip on its left edge.
    if (selected) method_25294(x, y, x + 3, y + SIDEBAR_ROW_H, ParchmentTheme.BORDER_GOLD)
    val col = if (selected) ParchmentTheme.TEXT_ACCENT else ParchmentTheme.TEXT_LIGHT
    method_27535(tr, net.minecraft.class_2561.method_43470(tr.truncateToWidth(label, w - 14)), x + 8, y + 9, col)
}

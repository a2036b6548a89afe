/*
 * Extension helpers on class_332 that draw a bordered panel and a thin scrollbar, with the thumb
 * sized and placed from a ScrollState.
 */
package com.brinotix.lotcscholar.ui.widgets

import net.minecraft.class_332

/** Draws a themed panel background with a 1px border. */
fun class_332.drawPanelBackground(
    x: Int, y: Int, w: Int, h: Int,
    bgColor: Int = -13750760,
    borderColor: Int = -4671366
) {
    method_25294(x, y, x + w, y + h, bgColor)
    method_73198(x, y, w, h, borderColor)
}

/** Draws a themed thin scrollbar. */
fun class_332.drawThemedScrollbar(bounds: WidgetBounds, scroll: ScrollState) {
    // Returning here also keeps maxOffset positive for the division below.
    if (!scroll.canScroll) return
    val sbX = bounds.right - 5
    val sbY = bounds.y + 1
    val sbH = bounds.h - 2
    // Thumb height follows the viewport-to-content ratio, with a floor of 8; for example, sbH 98,
    // viewport 100 and content 400 give 24.
    val thumbH = maxOf(8, sbH * scroll.viewportSize / scroll.totalContent)
    val thumbY = sbY + (sbH - thumbH) * scroll.offset / scroll.maxOffset

    method_25294(sbX, sbY, sbX + 3, sbY + sbH, -11908568)
    method_25294(sbX, thumbY, sbX + 3, thumbY + thumbH, -4671366)
}

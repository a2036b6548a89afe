/*
 * Shortens text to a pixel width by dropping one character at a time until the text plus "..."
 * fits.
 */
package com.brinotix.lotcscholar.ui.hud

import net.minecraft.class_327

internal fun class_327.truncateForWidth(text: String, maxPx: Int): String {
    if (this.method_1727(text) <= maxPx) return text
    var out = text
    while (out.isNotEmpty() && this.method_1727("$out...") > maxPx) {
        out = out.dropLast(1)
    }
    return "$out..."
}

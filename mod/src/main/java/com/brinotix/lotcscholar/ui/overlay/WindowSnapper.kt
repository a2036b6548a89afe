package com.brinotix.lotcscholar.ui.overlay

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.minecraft.class_310

/**
 * Snap-to-edge / snap-to-neighbor logic for windows.
 * All pixel values are in GUI-scaled coordinates (same space as MC's render scale).
 */
@Environment(EnvType.CLIENT)
object WindowSnapper {

    /** Snap a window's requested position to nearby screen edges and open neighbors. */
    fun snapPosition(
        ws: WindowState,
        others: List<WindowState>,
        dist: Int = 8,
        dockH: Int = 0,
        animate: Boolean = false
    ) {
        val client = class_310.method_1551()
        val sw = client.method_22683().method_4486()
        val sh = client.method_22683().method_4502()

        var x = ws.x
        var y = ws.y
        val w = ws.width
        val h = ws.height

        // Left edge
        if (x in (-dist)..dist) x = 0
        // Right edge
        if (sw - (x + w) in (-dist)..dist) x = sw - w
        // Top edge (respect dock height)
        val topSnap = if (dockH > 0) dockH + 2 else 0
        // Runs before the very-top check, which can override it: dockH=4 gives topSnap 6, so y=5
        // becomes 6, then 0.
        if (y in topSnap - dist..topSnap + dist) y = topSnap
        // Very top of the screen
        if (y in (-dist)..dist) y = 0
        // Bottom edge
        if (sh - (y + h) in (-dist)..dist) y = sh - h

        // Neighbors
        for (other in others) {
            // Only other open windows attract, in list order, so a later neighbor can override an
            // earlier snap.
            if (other.id == ws.id || other.mode !is WindowMode.Open) continue
            val ox = other.x; val oy = other.y
            val ow = other.width; val oh = other.height

            // My right edge near other's left edge
            if (ox - (x + w) in (-dist)..dist && verticalOverlap(y, h, oy, oh))
                x = ox - w
            // My left edge near other's right edge
            if (x - (ox + ow) in (-dist)..dist && verticalOverlap(y, h, oy, oh))
                x = ox + ow
            // My bottom edge near other's top edge
            if (oy - (y + h) in (-dist)..dist && horizontalOverlap(x, w, ox, ow))
                y = oy - h
            // My top edge near other's bottom edge
            if (y - (oy + oh) in (-dist)..dist && horizontalOverlap(x, w, ox, ow))
                y = oy + oh
            // Align tops
            if (y - oy in (-dist)..dist && (y - oy) != 0) y = oy
            // Align lefts
            if (x - ox in (-dist)..dist && (x - ox) != 0) x = ox
        }

        // Clamp so title bar is always accessible
        val minVisible = 40
        // Keeps at least 40 px on screen horizontally, e.g. w=200, sw=480 allows x in -160..440.
        // coerceIn throws if sw + w < 80, or below if sh < 18.
        val fromX = ws.x
        val fromY = ws.y
        ws.x = x.coerceIn(minVisible - w, sw - minVisible)
        ws.y = y.coerceIn(0, sh - WindowState.TITLE_BAR_H)
        // The stored position is final at once; the settle only eases the drawn position.
        if (animate && (ws.x != fromX || ws.y != fromY)) ws.beginSettle(fromX, fromY, ws.x, ws.y)
    }

    /**
     * Strict comparison: spans that only touch at an edge do not count as overlapping.
     */
    private fun verticalOverlap(y1: Int, h1: Int, y2: Int, h2: Int): Boolean {
        val top = maxOf(y1, y2)
        val bot = minOf(y1 + h1, y2 + h2)
        return bot > top
    }

    private fun horizontalOverlap(x1: Int, w1: Int, x2: Int, w2: Int): Boolean {
        val left = maxOf(x1, x2)
        val right = minOf(x1 + w1, x2 + w2)
        return right > left
    }
}

package com.brinotix.lotcscholar.ui.overlay

/**
 * Mutable per-window runtime data. Move/resize/focus mutate these fields directly.
 * Kept mutable on purpose — layout code holds direct references to [x]/[y]/[width]/[height].
 */
class WindowState(
    val id: WindowId,
    val descriptor: WindowDescriptor,
    snapshot: WindowSnapshot,
) {
    /**
     * Position and size start from the snapshot; move, resize and focus code then edits these
     * fields in place.
     */
    var x: Int = snapshot.x
    var y: Int = snapshot.y
    var width: Int = snapshot.width
    var height: Int = snapshot.height
    var mode: WindowMode = snapshot.mode
    var flags: WindowFlags = snapshot.flags.copy()
    var zIndex: Int = snapshot.zIndex

    val titleBarBottom: Int get() = y + TITLE_BAR_H
    val right: Int get() = x + width
    val bottom: Int get() = y + height
    val contentX: Int get() = x + CONTENT_PAD
    val contentY: Int get() = y + TITLE_BAR_H
    /**
     * Padding comes off both sides. Width 120 (MIN_WIDTH) gives contentW 112, and a width below 8
     * goes negative because nothing here clamps it.
     */
    val contentW: Int get() = width - CONTENT_PAD * 2
    /**
     * The title bar takes the top and only the bottom padding is subtracted. Height 60
     * (MIN_HEIGHT) gives 60 - 18 - 4 = 38.
     */
    val contentH: Int get() = height - TITLE_BAR_H - CONTENT_PAD

    var isDragging: Boolean = false
    var dragOffsetX: Int = 0
    var dragOffsetY: Int = 0
    /** True while an edge/corner resize drag is active (mirrors [isDragging] for moves). */
    var isResizing: Boolean = false

    // Settle animation: [beginSettle] records the start and target position so the move
    // can be animated over SETTLE_MS. [settleStartedAt] is 0 when no settle was started.
    var settleStartedAt: Long = 0L
    var settleFromX: Int = 0
    var settleFromY: Int = 0
    var settleToX: Int = 0
    var settleToY: Int = 0

    /**
     * This is false when no settle was started (0) and becomes false again once 250 ms of
     * wall-clock time pass.
     */
    val isSettling: Boolean
        get() = settleStartedAt != 0L && (System.currentTimeMillis() - settleStartedAt) < SETTLE_MS

    fun beginSettle(fromX: Int, fromY: Int, toX: Int, toY: Int) {
        settleFromX = fromX
        settleFromY = fromY
        settleToX = toX
        settleToY = toY
        // The timestamp is written last because 0 is the "never started" marker read by
        // isSettling.
        settleStartedAt = System.currentTimeMillis()
    }

    /**
     * Open-animation start time: set on creation when the window starts in [WindowMode.Open],
     * 0 otherwise.
     */
    var openedAt: Long = if (mode is WindowMode.Open) System.currentTimeMillis() else 0L

    /** Call sites flip to [WindowMode.Open] then call this so the open-fade has a start time. */
    fun markOpened() { openedAt = System.currentTimeMillis() }

    /**
     * Ranges are half-open, so right and bottom are outside. With x = 10 and width = 120, columns
     * 10..129 hit.
     */
    fun containsPoint(mx: Int, my: Int): Boolean = mx in x until right && my in y until bottom
    /**
     * Only the top 18 px strip counts, which matches where contentY begins.
     */
    fun titleBarContains(mx: Int, my: Int): Boolean = mx in x until right && my in y until titleBarBottom

    /** Snapshot for persistence (drops runtime drag flags). */
    fun toSnapshot(): WindowSnapshot = WindowSnapshot(id, x, y, width, height, mode, flags.copy(), zIndex)

    companion object {
        const val TITLE_BAR_H: Int = 18
        const val CONTENT_PAD: Int = 4
        const val MIN_WIDTH: Int = 120
        const val MIN_HEIGHT: Int = 60
        /** Duration of the settle interpolation, milliseconds. */
        const val SETTLE_MS: Long = 250L
        /** Duration of the open-fade, milliseconds. */
        const val OPEN_FADE_MS: Long = 180L
    }
}

/*
 * Manages a set of overlay windows: it keeps each registered window's state in a map keyed by id,
 * and changes each window's mode, focus, z-order and pin and lock flags. It also runs mouse drag
 * and resize gestures, hit-tests clicks, and draws every window. register must run before any
 * other call for an id; the id-based methods return without effect for an unknown id. Z-order
 * comes from a counter that only rises: bringToFront gives a window the next value and the focus,
 * and renderAll draws in ascending z so the top window paints last. A gesture starts with
 * beginDrag, beginResize or handleMinimizedClick, which store an offset and set a flag; updateDrag
 * or updateResize then moves or sizes every flagged window, and endDrag clears the flags, snaps
 * dragged windows and saves the layout.
 */
package com.brinotix.lotcscholar.ui.overlay

import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.core.ScholarLogger
import com.brinotix.lotcscholar.ui.anim.Easing
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * The layout store is written only through persistNow, which sends it a snapshot of every
 * registered window.
 */
class WindowManager(private val layoutStore: WindowLayoutStore) {
    /**
     * Keyed by WindowId; registering the same id again replaces the earlier state.
     */
    private val windows = mutableMapOf<WindowId, WindowState>()
    /**
     * Only ever increases, so a window fronted most recently holds the highest zIndex.
     */
    private var nextZ = 0
    /**
     * The window that receives key and char events, or null. It is cleared when that window closes
     * or minimizes.
     */
    private var _focusedId: WindowId? = null

    /**
     * Access control hook: called before a window opens. Return true to allow,
     * false to deny. Denied windows stay closed.
     */
    var canOpenWindow: ((WindowId) -> Boolean)? = null

    /** Optional callback fired when an open request is denied by [canOpenWindow]. */
    var onOpenDenied: ((WindowId) -> Unit)? = null

    /** Window snapping settings applied when a drag ends. */
    var snapEnabled: Boolean = true
    /**
     * snapDistance and dockHeight are passed unchanged to WindowSnapper.snapPosition when a drag
     * ends.
     */
    var snapDistance: Int = 8
    var dockHeight: Int = 0

    val focusedId: WindowId? get() = _focusedId

    fun register(descriptor: WindowDescriptor, savedSnapshots: Map<WindowId, WindowSnapshot>) {
        // Without a saved snapshot the window starts Closed at the descriptor's default size,
        // pinned per defaultPinned; position and z come from WindowSnapshot's defaults.
        val snapshot = savedSnapshots[descriptor.id] ?: WindowSnapshot(
            id = descriptor.id,
            width = descriptor.defaultWidth, height = descriptor.defaultHeight,
            mode = WindowMode.Closed,
            flags = WindowFlags(pinned = descriptor.defaultPinned),
        )
        // Example: snapshots with zIndex 3 and 7 leave nextZ at 8, so the next bringToFront
        // assigns 8.
        val ws = WindowState(descriptor.id, descriptor, snapshot)
        // Keeps bringToFront above every restored zIndex.
        nextZ = maxOf(nextZ, snapshot.zIndex + 1)
        // Saved geometry may come from a larger screen, so it is clamped before the window is
        // stored.
        fitWindowToViewport(ws)
        windows[descriptor.id] = ws
        ScholarLogger.debug("Window registered: ${descriptor.id}")
    }

    fun get(id: WindowId): WindowState? = windows[id]

    /**
     * Ascending zIndex, so the first element is the bottom-most window; renderAll relies on this
     * order to draw the top window last.
     */
    fun allByZ(): List<WindowState> = windows.values.sortedBy { it.zIndex }
    /**
     * visible includes minimized windows, while open leaves them out.
     */
    fun visible(): List<WindowState> = allByZ().filter { it.mode != WindowMode.Closed }
    fun open(): List<WindowState> = allByZ().filter { it.mode is WindowMode.Open }
    fun pinned(): List<WindowState> = visible().filter { it.flags.pinned }
    fun isFocused(id: WindowId): Boolean = _focusedId == id

    /**
     * A denied request returns before any state changes. Otherwise the mode is set to Open first,
     * then the window is fitted, fronted (which also focuses it) and saved.
     */
    fun openWindow(id: WindowId) {
        val ws = windows[id] ?: return
        if (!mayOpen(id)) return
        ws.mode = WindowMode.Open
        ws.markOpened()
        fitWindowToViewport(ws)
        bringToFront(id)
        persistLazy()
    }

    /**
     * Only the mode, drag flag and focus change, so position, size, flags and z survive a later
     * reopen.
     */
    fun closeWindow(id: WindowId) {
        val ws = windows[id] ?: return
        ws.mode = WindowMode.Closed
        ws.isDragging = false
        if (_focusedId == id) _focusedId = null
        persistLazy()
    }

    fun minimizeWindow(id: WindowId) {
        val ws = windows[id] ?: return
        ws.mode = WindowMode.Minimized
        ws.isDragging = false
        if (_focusedId == id) _focusedId = null
        persistLazy()
    }

    /**
     * Acts only on a minimized window; Open or Closed windows are left alone and nothing is saved.
     */
    fun restoreWindow(id: WindowId) {
        val ws = windows[id] ?: return
        if (ws.mode is WindowMode.Minimized) {
            if (!mayOpen(id)) return
            ws.mode = WindowMode.Open
            ws.markOpened()
            fitWindowToViewport(ws)
            bringToFront(id)
            persistLazy()
        }
    }

    /**
     * Closed opens, Open closes, Minimized restores. Each branch goes through the normal method,
     * so canOpenWindow still guards the opening cases.
     */
    fun toggleWindow(id: WindowId) {
        val ws = windows[id] ?: return
        when (ws.mode) {
            WindowMode.Closed -> openWindow(id)
            WindowMode.Open -> closeWindow(id)
            WindowMode.Minimized -> restoreWindow(id)
        }
    }

    fun togglePin(id: WindowId) {
        val ws = windows[id] ?: return
        ws.flags.pinned = !ws.flags.pinned
        persistLazy()
    }

    fun toggleLock(id: WindowId) {
        val ws = windows[id] ?: return
        ws.flags.locked = !ws.flags.locked
        persistLazy()
    }

    /**
     * Also moves focus, so fronting a window routes keyboard input to it. Nothing is saved here;
     * the new zIndex is written by the next call that persists.
     */
    fun bringToFront(id: WindowId) {
        val ws = windows[id] ?: return
        ws.zIndex = nextZ++
        _focusedId = id
    }

    fun clearFocus() {
        _focusedId = null
    }

    /**
     * The WindowState overloads forward to the id versions, so both entry points share the same
     * checks and saving.
     */
    @JvmName("closeWindowState")
    fun closeWindow(ws: WindowState) {
        closeWindow(ws.id)
    }

    @JvmName("minimizeWindowState")
    fun minimizeWindow(ws: WindowState) {
        minimizeWindow(ws.id)
    }

    @JvmName("togglePinState")
    fun togglePin(ws: WindowState) {
        togglePin(ws.id)
    }

    @JvmName("toggleLockState")
    fun toggleLock(ws: WindowState) {
        toggleLock(ws.id)
    }

    @JvmName("bringToFrontState")
    fun bringToFront(ws: WindowState) {
        bringToFront(ws.id)
    }

    @JvmName("beginDragState")
    fun beginDrag(ws: WindowState, mx: Int, my: Int) {
        beginDrag(ws.id, mx, my)
    }

    /**
     * Locked windows ignore the drag. The offset is the grab point inside the window: x=100 and
     * mx=130 give 30, so updateDrag keeps the cursor 30 px from the left edge.
     */
    fun beginDrag(id: WindowId, mx: Int, my: Int) {
        val ws = windows[id] ?: return
        if (ws.flags.locked) return
        ws.isDragging = true
        ws.dragOffsetX = mx - ws.x
        ws.dragOffsetY = my - ws.y
        bringToFront(id)
    }

    /**
     * Moves every window whose isDragging flag is set, not only the focused one; this includes
     * minimized pills started by handleMinimizedClick.
     */
    fun updateDrag(mx: Int, my: Int) {
        for (ws in windows.values) {
            if (ws.isDragging) {
                ws.x = mx - ws.dragOffsetX
                ws.y = my - ws.dragOffsetY
                // Clamp so the window never leaves the screen entirely: keep at least
                // 40px visible on horizontal edges and 18px above the bottom edge
                // so the user can always grab and recover the window.
                val client = class_310.method_1551()
                val sw = client.method_22683().method_4486()
                val sh = client.method_22683().method_4502()
                val minVisible = 40
                val grabW = if (ws.mode is WindowMode.Minimized) minimizedPillWidth(ws, client.field_1772) else ws.width
                // Example: sw=400 and grabW=200 allow x from -160 to 360, so at least 40 px stays
                // on screen at either side. Minimized windows use the pill width because only the
                // pill is drawn.
                ws.x = ws.x.coerceIn(minVisible - grabW, sw - minVisible)
                // y stays between the top edge and TITLE_BAR_H above the bottom edge, so the title
                // strip can always be reached.
                ws.y = ws.y.coerceIn(0, sh - WindowState.TITLE_BAR_H)
            }
        }
    }

    /**
     * Ends both drag and resize gestures, and saves once if either kind was active.
     */
    fun endDrag() {
        var anyGestureEnded = false
        for (ws in windows.values) {
            if (ws.isDragging) {
                ws.isDragging = false
                anyGestureEnded = true
                // Only dragged windows snap; resized windows keep the size left by updateResize.
                if (snapEnabled) {
                    val ui = LotcScholarClient.context?.config?.current?.ui
                    // With no config loaded, ui is null and animate stays true; only reducedMotion
                    // set to true turns the animation off.
                    val animate = ui?.reducedMotion != true
                    WindowSnapper.snapPosition(ws, open(), snapDistance, dockHeight, animate)
                }
            }
            if (ws.isResizing) {
                ws.isResizing = false
                anyGestureEnded = true
            }
        }
        if (anyGestureEnded) persistLazy()
    }

    fun isDragging(): Boolean = windows.values.any { it.isDragging || it.isResizing }

    // ── Keyboard input dispatch ───────────────────────────────────────────

    /** Forward a key press to the focused window's [WindowDescriptor.onKeyPress].
     *  Returns true if the event was consumed.
     */
    fun dispatchKeyPress(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // Events reach only the focused window and only while it is Open. A missing handler counts
        // as not consumed.
        val focusId = _focusedId ?: return false
        val ws = windows[focusId] ?: return false
        if (ws.mode !is WindowMode.Open) return false
        return ws.descriptor.onKeyPress?.invoke(ws, keyCode, scanCode, modifiers) ?: false
    }

    /** Forward a character typed event to the focused window's [WindowDescriptor.onCharTyped].
     *  Returns true if the event was consumed.
     */
    fun dispatchCharTyped(c: Char, modifiers: Int): Boolean {
        val focusId = _focusedId ?: return false
        val ws = windows[focusId] ?: return false
        if (ws.mode !is WindowMode.Open) return false
        return ws.descriptor.onCharTyped?.invoke(ws, c, modifiers) ?: false
    }

    /** True when the focused window is open and takes typed characters. */
    fun focusedTakesChars(): Boolean {
        // A null focus returns false before the map lookup.
        val ws = windows[_focusedId ?: return false] ?: return false
        return ws.mode is WindowMode.Open && ws.descriptor.onCharTyped != null
    }

    // ── Resize ────────────────────────────────────────────────────────────

    fun resizeHandleAt(mx: Int, my: Int): WindowState? {
        // Only open, resizable, unlocked windows are candidates. They are tried from the top down,
        // so a lower window that overlaps the corner never takes the grip.
        return visible()
            .filter { it.mode is WindowMode.Open && it.descriptor.resizable && !it.flags.locked }
            .sortedByDescending { it.zIndex }
            .firstOrNull { ws ->
                val handleX = ws.right - RESIZE_HANDLE
                val handleY = ws.bottom - RESIZE_HANDLE
                // until excludes right and bottom, so the handle is a RESIZE_HANDLE-square ending
                // just inside the corner.
                mx in handleX until ws.right && my in handleY until ws.bottom
            }
    }

    fun beginResize(id: WindowId, mx: Int, my: Int) {
        val ws = windows[id] ?: return
        if (ws.flags.locked || !ws.descriptor.resizable) return
        ws.isResizing = true
        // Stores the cursor's distance to the bottom-right corner in the drag offset fields.
        // Example: right=300 and mx=295 give 5.
        ws.dragOffsetX = ws.right - mx
        ws.dragOffsetY = ws.bottom - my
        bringToFront(id)
    }

    @JvmName("beginResizeState")
    fun beginResize(ws: WindowState, mx: Int, my: Int) {
        beginResize(ws.id, mx, my)
    }

    fun updateResize(mx: Int, my: Int) {
        val client = class_310.method_1551()
        val window = client.method_22683() ?: return
        for (ws in windows.values) {
            if (ws.isResizing) {
                // The maximum keeps the right and bottom edges VIEWPORT_MARGIN from the screen
                // edge, and never drops below 1.
                val maxW = (window.method_4486() - ws.x - VIEWPORT_MARGIN).coerceAtLeast(1)
                val maxH = (window.method_4502() - ws.y - VIEWPORT_MARGIN).coerceAtLeast(1)
                // The minimum is capped at the maximum, so coerceIn never gets a lower bound above
                // its upper bound on a small screen.
                val minW = minWidthFor(ws).coerceAtMost(maxW)
                val minH = minHeightFor(ws).coerceAtMost(maxH)
                // Continuing the example: with x=100 and the cursor now at 345, newW = 345 + 5 -
                // 100 = 250, a growth of 50 px.
                val newW = mx + ws.dragOffsetX - ws.x
                val newH = my + ws.dragOffsetY - ws.y
                ws.width = newW.coerceIn(minW, maxW)
                ws.height = newH.coerceIn(minH, maxH)
            }
        }
    }

    /**
     * The descriptor's minimum can raise the WindowState floor but not lower it.
     */
    private fun minWidthFor(ws: WindowState): Int = ws.descriptor.minWidth.coerceAtLeast(WindowState.MIN_WIDTH)
    private fun minHeightFor(ws: WindowState): Int = ws.descriptor.minHeight.coerceAtLeast(WindowState.MIN_HEIGHT)

    /**
     * Returns true when anything changed, so callers save only then. Size is clamped first because
     * the largest allowed position depends on the final width and height.
     */
    private fun fitWindowToViewport(ws: WindowState): Boolean {
        val client = class_310.method_1551()
        val window = client.method_22683() ?: return false
        val screenWidth = window.method_4486()
        val screenHeight = window.method_4502()
        // A zero or negative screen size leaves the window untouched and reports no change.
        if (screenWidth <= 0 || screenHeight <= 0) return false

        val maxW = (screenWidth - (VIEWPORT_MARGIN * 2)).coerceAtLeast(1)
        val maxH = (screenHeight - (VIEWPORT_MARGIN * 2)).coerceAtLeast(1)
        val minW = minWidthFor(ws).coerceAtMost(maxW)
        val minH = minHeightFor(ws).coerceAtMost(maxH)

        var changed = false
        val newW = ws.width.coerceIn(minW, maxW)
        if (newW != ws.width) {
            ws.width = newW
            changed = true
        }
        val newH = ws.height.coerceIn(minH, maxH)
        if (newH != ws.height) {
            ws.height = newH
            changed = true
        }

        // Example: on a 320x240 screen, a 400x100 window at x=50 gets width 304; maxX = 320 - 8 -
        // 304 = 8, so x becomes 8.
        val maxX = (screenWidth - VIEWPORT_MARGIN - ws.width).coerceAtLeast(VIEWPORT_MARGIN)
        val maxY = (screenHeight - VIEWPORT_MARGIN - ws.height).coerceAtLeast(VIEWPORT_MARGIN)
        val newX = ws.x.coerceIn(VIEWPORT_MARGIN, maxX)
        val newY = ws.y.coerceIn(VIEWPORT_MARGIN, maxY)
        if (newX != ws.x) {
            ws.x = newX
            changed = true
        }
        if (newY != ws.y) {
            ws.y = newY
            changed = true
        }
        return changed
    }

    /**
     * A value of 0 means no baseline yet; handleGuiScaleChange treats that as its first call.
     */
    private var lastScaledWidth: Int = 0
    private var lastScaledHeight: Int = 0

    fun handleGuiScaleChange() {
        val client = class_310.method_1551()
        val window = client.method_22683() ?: return
        val sw = window.method_4486()
        val sh = window.method_4502()
        // An unchanged size returns at once, so this can be called every frame.
        if (sw == lastScaledWidth && sh == lastScaledHeight) return

        // First call (lastScaled = 0): record the baseline and fit the windows
        // without logging a scale change.
        if (lastScaledWidth == 0) {
            lastScaledWidth = sw
            lastScaledHeight = sh
            var changed = false
            // The fit call sits left of ||, so it runs for every window; written the other way,
            // short-circuiting would skip the windows after the first change.
            for (ws in windows.values) changed = fitWindowToViewport(ws) || changed
            if (changed) persistLazy()
            return
        }

        lastScaledWidth = sw
        lastScaledHeight = sh

        var changed = false
        for (ws in windows.values) changed = fitWindowToViewport(ws) || changed
        if (changed) {
            ScholarLogger.debug("GUI scale changed to ${sw}x${sh}, clamped window geometry")
            persistLazy()
        }
    }

    // ── Hit testing ───────────────────────────────────────────────────────

    fun windowAt(mx: Int, my: Int): WindowState? {
        // Only open windows are hit here, since pills are tested by handleMinimizedClick; the
        // topmost window containing the point wins.
        return visible()
            .filter { it.mode is WindowMode.Open }
            .sortedByDescending { it.zIndex }
            .firstOrNull { it.containsPoint(mx, my) }
    }

    fun titleBarAt(mx: Int, my: Int): WindowState? {
        return visible()
            .filter { it.mode is WindowMode.Open }
            .sortedByDescending { it.zIndex }
            .firstOrNull { it.titleBarContains(mx, my) }
    }

    /**
     * Returns true whenever the point lands on a pill, so the caller can stop handling the click.
     * Pills are tried from the top down, and the restore zone is the rightmost restoreW pixels.
     */
    fun handleMinimizedClick(mx: Int, my: Int): Boolean {
        val tr = class_310.method_1551().field_1772
        val candidates = visible()
            .filter { it.mode is WindowMode.Minimized }
            .sortedByDescending { it.zIndex }
        for (ws in candidates) {
            val iconW = tr.method_1727(ws.descriptor.iconChar) + 2
            val titleW = tr.method_1727(ws.descriptor.title)
            val pinW = if (ws.flags.pinned) tr.method_1727("⊙") + 4 else 0
            val restoreW = tr.method_1727("△") + 4
            val pillW = iconW + titleW + pinW + restoreW + 12
            val pillH = 18
            if (mx in ws.x until (ws.x + pillW) && my in ws.y until (ws.y + pillH)) {
                val restoreBtnX = ws.x + pillW - restoreW
                // A click elsewhere on the pill starts a drag at once, with the same offset rule
                // as beginDrag.
                if (mx >= restoreBtnX) {
                    restoreWindow(ws.id)
                } else {
                    ws.isDragging = true
                    ws.dragOffsetX = mx - ws.x
                    ws.dragOffsetY = my - ws.y
                    bringToFront(ws.id)
                }
                return true
            }
        }
        return false
    }

    // ── Rendering ─────────────────────────────────────────────────────────
    fun renderAll(dc: class_332, tr: class_327, mx: Int, my: Int, delta: Float, showInteractionHints: Boolean) {
        // Ascending z, so higher windows paint over lower ones.
        for (ws in allByZ()) {
            when (ws.mode) {
                WindowMode.Closed -> continue
                WindowMode.Minimized -> {
                    withSettleOffset(ws) { renderMinimized(dc, tr, ws, mx, my) }
                }
                WindowMode.Open -> {
                    withSettleOffset(ws) {
                        renderOpen(dc, tr, ws, mx, my, delta, showInteractionHints)
                    }
                }
            }
        }
    }

    /**
     * While settling, drawing uses the eased position. The stored x and y are restored in finally,
     * so hit tests and saving still see the real position even if the block throws.
     */
    private inline fun withSettleOffset(ws: WindowState, block: () -> Unit) {
        if (!ws.isSettling) {
            block()
            return
        }
        // Progress runs from settleStartedAt over SETTLE_MS. The eased value interpolates each
        // axis between its settle-from and settle-to coordinates.
        val t = Easing.progress(ws.settleStartedAt, WindowState.SETTLE_MS)
        val eased = Easing.easeOutBack(t)
        val vx = Easing.lerp(ws.settleFromX, ws.settleToX, eased)
        val vy = Easing.lerp(ws.settleFromY, ws.settleToY, eased)
        val savedX = ws.x
        val savedY = ws.y
        ws.x = vx
        ws.y = vy
        try {
            block()
        } finally {
            ws.x = savedX
            ws.y = savedY
        }
    }

    private fun renderOpen(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int, delta: Float, interactive: Boolean) {
        val focused = _focusedId == ws.id
        val reducedMotion = LotcScholarClient.context?.config?.current?.ui?.reducedMotion ?: false
        val openT = if (reducedMotion) 1f else Easing.easeOutCubic(Easing.progress(ws.openedAt, WindowState.OPEN_FADE_MS))
        // The focused window gets a more opaque background and a brighter border.
        val bgColor = if (focused) 0xF0242414.toInt() else 0xE61E1E0E.toInt()
        val borderColor = if (focused) 0xFFD4C864.toInt() else 0xFFB8B87A.toInt()
        dc.method_25294(ws.x, ws.y, ws.right, ws.bottom, bgColor)
        dc.method_73198(ws.x, ws.y, ws.width, ws.height, borderColor)
        val tbHover = interactive && ws.titleBarContains(mx, my)
        val tbBg = if (tbHover) 0xFF3A3A1E.toInt() else 0xFF2A2A14.toInt()
        dc.method_25294(ws.x + 1, ws.y + 1, ws.right - 1, ws.titleBarBottom, tbBg)
        dc.method_25294(ws.x + 1, ws.titleBarBottom - 1, ws.right - 1, ws.titleBarBottom, 0xFF6B6B35.toInt())
        val titleX = ws.x + 5
        val titleY = ws.y + 5
        dc.method_25303(tr, ws.descriptor.title, titleX, titleY, 0xFFE8C84A.toInt())
        // Buttons are 14 px squares laid out right to left with 1 px gaps. titleButtonAt repeats
        // this geometry, so both must change together.
        val btnY = ws.y + 2
        val btnW = 14
        var btnX = ws.right - btnW - 2
        val closeHover = interactive && mx in btnX until (btnX + btnW) && my in btnY until (btnY + btnW)
        if (closeHover) {
            dc.method_25294(btnX, btnY, btnX + btnW, btnY + btnW, 0xFF3D3D1E.toInt())
        }
        dc.method_27534(tr, class_2561.method_43470("✕"), btnX + btnW / 2, btnY + 3, if (closeHover) 0xFFCC4444.toInt() else 0xFF9A9A70.toInt())
        btnX -= btnW + 1
        val minHover = interactive && mx in btnX until (btnX + btnW) && my in btnY until (btnY + btnW)
        if (minHover) {
            dc.method_25294(btnX, btnY, btnX + btnW, btnY + btnW, 0xFF3D3D1E.toInt())
        }
        dc.method_27534(tr, class_2561.method_43470("▽"), btnX + btnW / 2, btnY + 3, if (minHover) 0xFFC8C8A0.toInt() else 0xFF9A9A70.toInt())
        btnX -= btnW + 1
        val pinHover = interactive && mx in btnX until (btnX + btnW) && my in btnY until (btnY + btnW)
        if (pinHover) dc.method_25294(btnX, btnY, btnX + btnW, btnY + btnW, 0xFF3D3D1E.toInt())
        val pinIcon = if (ws.flags.pinned) "⊙" else "◌"
        val pinColor = if (ws.flags.pinned) 0xFFE8C84A.toInt() else 0xFF9A9A70.toInt()
        dc.method_27534(tr, class_2561.method_43470(pinIcon), btnX + btnW / 2, btnY + 3,
            if (pinHover) 0xFFC8C8A0.toInt() else pinColor)
        btnX -= btnW + 1
        val lockHover = interactive && mx in btnX until (btnX + btnW) && my in btnY until (btnY + btnW)
        if (lockHover) dc.method_25294(btnX, btnY, btnX + btnW, btnY + btnW, 0xFF3D3D1E.toInt())
        val lockIcon = if (ws.flags.locked) "⊞" else "⊟"
        val lockColor = if (ws.flags.locked) 0xFFE8C84A.toInt() else 0xFF9A9A70.toInt()
        dc.method_27534(tr, class_2561.method_43470(lockIcon), btnX + btnW / 2, btnY + 3,
            if (lockHover) 0xFFC8C8A0.toInt() else lockColor)
        // The content rectangle goes to method_44379 before onRender, and method_44380 follows it;
        // the two calls stay paired around the window's own drawing.
        dc.method_44379(ws.contentX, ws.contentY, ws.contentX + ws.contentW, ws.contentY + ws.contentH)
        ws.descriptor.onRender?.invoke(dc, tr, ws, mx, my, delta)
        dc.method_44380()
        if (ws.descriptor.resizable && interactive && !ws.flags.locked) {
            val rx = ws.right - RESIZE_HANDLE
            val ry = ws.bottom - RESIZE_HANDLE
            val hovered = mx in rx until ws.right && my in ry until ws.bottom
            val gripColor = if (hovered) 0xFFC8C8A0.toInt() else 0xFF5A5A30.toInt()
            // off takes the values 1, 4 and 7, giving three 1 px dots along the bottom edge and
            // three along the right edge near the corner.
            for (i in 0..2) {
                val off = i * 3 + 1
                dc.method_25294(ws.right - off - 1, ws.bottom - 2, ws.right - off, ws.bottom - 1, gripColor)
                dc.method_25294(ws.right - 2, ws.bottom - off - 1, ws.right - 1, ws.bottom - off, gripColor)
            }
        }
        if (!reducedMotion && openT < 1f) {
            // Example: openT 0.25 gives alpha (0.75 * 255) = 191. The wash has zero RGB and fades
            // out as the open animation advances.
            val washAlpha = ((1f - openT) * 255).toInt().coerceIn(0, 255)
            if (washAlpha > 0) {
                dc.method_25294(ws.x, ws.y, ws.right, ws.bottom, washAlpha shl 24)
            }
        }
    }

    /**
     * The pill width as renderMinimized and handleMinimizedClick compute it; the three must match.
     */
    private fun minimizedPillWidth(ws: WindowState, tr: class_327): Int {
        val iconW = tr.method_1727(ws.descriptor.iconChar) + 2
        val titleW = tr.method_1727(ws.descriptor.title)
        val pinW = if (ws.flags.pinned) tr.method_1727("⊙") + 4 else 0
        val restoreW = tr.method_1727("△") + 4
        return iconW + titleW + pinW + restoreW + 12
    }

    /**
     * Layout from the left: the icon at x+4, the title iconW+2 later, the pin titleW+4 after that,
     * and the restore glyph right-aligned at pillW - restoreW.
     */
    private fun renderMinimized(dc: class_332, tr: class_327, ws: WindowState, mx: Int, my: Int) {
        val iconW = tr.method_1727(ws.descriptor.iconChar) + 2
        val titleW = tr.method_1727(ws.descriptor.title)
        val pinW = if (ws.flags.pinned) tr.method_1727("⊙") + 4 else 0
        val restoreW = tr.method_1727("△") + 4
        val pillW = iconW + titleW + pinW + restoreW + 12
        val pillH = 18
        val hovered = mx in ws.x until (ws.x + pillW) && my in ws.y until (ws.y + pillH)
        val bg = if (hovered) 0xFF3A3A1E.toInt() else 0xFF2A2A14.toInt()
        dc.method_25294(ws.x, ws.y, ws.x + pillW, ws.y + pillH, bg)
        dc.method_73198(ws.x, ws.y, pillW, pillH, 0xFF6B6B35.toInt())
        var px = ws.x + 4
        dc.method_25303(tr, ws.descriptor.iconChar, px, ws.y + 5, 0xFF9A9A70.toInt())
        px += iconW + 2
        dc.method_25303(tr, ws.descriptor.title, px, ws.y + 5, 0xFFE8C84A.toInt())
        px += titleW + 4
        if (ws.flags.pinned) {
            dc.method_25303(tr, "⊙", px, ws.y + 5, 0xFFE8C84A.toInt())
            px += pinW
        }
        dc.method_25303(tr, "△", ws.x + pillW - restoreW, ws.y + 5, 0xFF9A9A70.toInt())
    }

    /**
     * The vertical band is checked first. Example: right=300 gives close 284–297, minimize
     * 269–282, pin 254–267 and lock 239–252; the 1 px gaps and anything left of lock return NONE.
     */
    fun titleButtonAt(ws: WindowState, mx: Int, my: Int): TitleButton {
        val btnW = 14
        val btnY = ws.y + 2
        if (my !in btnY until (btnY + btnW)) return TitleButton.NONE
        var btnX = ws.right - btnW - 2
        if (mx in btnX until (btnX + btnW)) return TitleButton.CLOSE
        btnX -= btnW + 1
        if (mx in btnX until (btnX + btnW)) return TitleButton.MINIMIZE
        btnX -= btnW + 1
        if (mx in btnX until (btnX + btnW)) return TitleButton.PIN
        btnX -= btnW + 1
        if (mx in btnX until (btnX + btnW)) return TitleButton.LOCK
        return TitleButton.NONE
    }

    enum class TitleButton { CLOSE, MINIMIZE, PIN, LOCK, NONE }

    /**
     * Saves every registered window, closed ones included, so their geometry survives.
     */
    fun persistNow() {
        layoutStore.save(windows.values.map { it.toSnapshot() })
    }

    /**
     * Calls persistNow directly, so each change that saves writes the whole layout at once.
     */
    private fun persistLazy() {
        persistNow()
    }

    /**
     * Changes only mode, the drag flag and focus; nothing is saved here.
     */
    fun closeAll() {
        windows.values.forEach { it.mode = WindowMode.Closed; it.isDragging = false }
        _focusedId = null
    }

    fun registeredIds(): Set<WindowId> = windows.keys.toSet()

    fun descriptorOf(id: WindowId): WindowDescriptor? = windows[id]?.descriptor

    /**
     * With no guard set, every open is allowed. A denial fires onOpenDenied once per request and
     * leaves the window untouched.
     */
    private fun mayOpen(id: WindowId): Boolean {
        val guard = canOpenWindow ?: return true
        val ok = guard(id)
        if (!ok) onOpenDenied?.invoke(id)
        return ok
    }

    private companion object {
        /**
         * RESIZE_HANDLE sizes the bottom-right grip square. VIEWPORT_MARGIN is the gap that
         * fitting and resizing keep between windows and the screen edges.
         */
        const val RESIZE_HANDLE = 8
        const val VIEWPORT_MARGIN = 8
    }
}

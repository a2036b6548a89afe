/*
 * Draws the mod's windows, the dock and a mode hint on the HUD each frame, and routes mouse
 * presses, releases and scrolls to the dock and windows. onHudRender skips frames while any screen
 * is open. Otherwise it converts the mouse to scaled coordinates, advances a dock drag, passes the
 * dock's top inset to the window manager and draws windows before the dock.
 * UiInteractionModeController.isUiMode decides whether windows are interactive and the dock is
 * shown.
 */
package com.brinotix.lotcscholar.ui.overlay

import com.brinotix.lotcscholar.core.LotcScholarClient
import com.brinotix.lotcscholar.core.ScholarLogger
import com.brinotix.lotcscholar.modules.sharedcodex.RuneCircleHudRenderer
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_9779

class HudOverlayController(
    private val windowManager: WindowManager,
    private val interactionMode: UiInteractionModeController,
    private val dock: HudDock,
) {
    private var registered = false
    private var mouseX = 0
    private var mouseY = 0

    fun register() {
        // Guards against adding the render callback twice, which would draw everything twice per
        // frame.
        if (registered) return
        registered = true
        HudRenderCallback.EVENT.register { dc, tickCounter -> onHudRender(dc, tickCounter) }
        ScholarLogger.debug("HUD overlay controller registered")
    }

    private fun pollMousePosition() {
        val client = class_310.method_1551()
        // The host's mouse holds the cursor in window pixels, as GLFW reports it.
        val mouse = client.field_1729
        val scale = client.method_22683().method_4495()
        // Window pixels are divided by the GUI scale and truncated: with scale 2.0, a raw x of
        // 301.0 gives 150.
        mouseX = (mouse.method_1603() / scale).toInt()
        mouseY = (mouse.method_1604() / scale).toInt()
    }

    private fun onHudRender(dc: class_332, tickCounter: class_9779) {
        val client = class_310.method_1551()
        // Any open screen, chat included, hides this overlay for the frame.
        if (client.field_1755 != null) {
            return
        }
        pollMousePosition()
        val tr = client.field_1772
        val delta = 0f
        val interactive = interactionMode.isUiMode

        // Leaving UI mode mid-drag ends the dock drag, so the dock does not follow the cursor
        // afterwards.
        if (!interactive) {
            dock.endDrag()
        }

        dock.tickDrag(mouseX, mouseY, client.method_22683().method_4486(), client.method_22683().method_4502())
        // Set before renderAll so the window manager uses this frame's dock inset.
        windowManager.dockHeight = dock.topInsetForSnapping()

        // Rune circle HUD renders regardless of the interaction mode.
        LotcScholarClient.context?.let { RuneCircleHudRenderer.render(dc, it) }

        windowManager.renderAll(dc, tr, mouseX, mouseY, delta, interactive)

        if (interactive) {
            dock.render(dc, tr, mouseX, mouseY)
        }

        if (interactive) {
            dock.renderTooltip(dc, tr, mouseX, mouseY)
        }

        // Drawn 12 scaled pixels above the bottom edge; outside UI mode it appears only when some
        // window is pinned.
        if (interactive) {
            val hint = "\u00a7e? UI Mode \u00a77(Right Alt to exit)"
            dc.method_27535(tr, class_2561.method_43470(hint), 4, client.method_22683().method_4502() - 12, 0xFF9A9A70.toInt())
        } else if (windowManager.pinned().isNotEmpty()) {
            val hint = "\u00a77Right Alt: interact"
            dc.method_27535(tr, class_2561.method_43470(hint), 4, client.method_22683().method_4502() - 12, 0xFF5A5A30.toInt())
        }
    }

    /**
     * Targets are tried in order, and the first one that takes the press stops the search: dock
     * drag, dock click, title bar, minimized entries, resize handle, then content. A title-bar
     * press off every button starts a window drag.
     */
    fun handleMousePress(mx: Int, my: Int): Boolean {
        if (dock.beginDrag(mx, my)) return true
        if (dock.onClick(mx, my)) return true

        val titleWs = windowManager.titleBarAt(mx, my)
        if (titleWs != null) {
            val btn = windowManager.titleButtonAt(titleWs, mx, my)
            return when (btn) {
                WindowManager.TitleButton.CLOSE -> {
                    windowManager.closeWindow(titleWs.id)
                    true
                }
                WindowManager.TitleButton.MINIMIZE -> {
                    windowManager.minimizeWindow(titleWs.id)
                    true
                }
                WindowManager.TitleButton.PIN -> {
                    windowManager.togglePin(titleWs.id)
                    true
                }
                WindowManager.TitleButton.LOCK -> {
                    windowManager.toggleLock(titleWs.id)
                    true
                }
                WindowManager.TitleButton.NONE -> {
                    windowManager.beginDrag(titleWs.id, mx, my)
                    true
                }
            }
        }

        if (windowManager.handleMinimizedClick(mx, my)) return true

        val resizeWs = windowManager.resizeHandleAt(mx, my)
        if (resizeWs != null) {
            windowManager.beginResize(resizeWs.id, mx, my)
            return true
        }

        val contentWs = windowManager.windowAt(mx, my)
        if (contentWs != null) {
            windowManager.bringToFront(contentWs.id)
            // Raises the window, then passes the press as button 0 to its optional click handler;
            // the press counts as handled even without a handler.
            contentWs.descriptor.onMouseClick?.invoke(contentWs, mx, my, 0)
            return true
        }

        // A press on empty space drops window focus and reports the event as unhandled.
        windowManager.clearFocus()
        return false
    }

    fun handleMouseRelease() {
        dock.endDrag()
        windowManager.endDrag()
    }

    fun handleMouseScroll(mx: Int, my: Int, dx: Double, dy: Double): Boolean {
        val ws = windowManager.windowAt(mx, my) ?: return false
        // False when no window is under the cursor or the window has no scroll handler; otherwise
        // the handler's own result.
        return ws.descriptor.onMouseScroll?.invoke(ws, mx, my, dx, dy) ?: false
    }
}

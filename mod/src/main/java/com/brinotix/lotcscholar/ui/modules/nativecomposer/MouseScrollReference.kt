/*
 * Exposes a NativeComposerOverlayWindow's onMouseScroll as a function value taking a WindowState,
 * Int coordinates and Double scroll amounts.
 */
package com.brinotix.lotcscholar.ui.modules.nativecomposer

import com.brinotix.lotcscholar.ui.overlay.WindowState

internal class MouseScrollReference(
    private val receiver: NativeComposerOverlayWindow
) : (
    WindowState,
    Int,
    Int,
    Double,
    Double
) -> Boolean {
    /**
     * Horizontal comes before vertical, matching onMouseScroll's parameter order.
     */
    override fun invoke(windowState: WindowState, mouseX: Int, mouseY: Int, horizontal: Double, vertical: Double): Boolean {
        return receiver.onMouseScroll(windowState, mouseX, mouseY, horizontal, vertical)
    }
}

/*
 * Exposes a NativeComposerOverlayWindow's onMouseClick as a (WindowState, Int, Int, Int) ->
 * Boolean function value.
 */
package com.brinotix.lotcscholar.ui.modules.nativecomposer

import com.brinotix.lotcscholar.ui.overlay.WindowState

internal class MouseClickReference(
    private val receiver: NativeComposerOverlayWindow
) : (
    WindowState,
    Int,
    Int,
    Int
) -> Boolean {
    /**
     * Has the same Int signature as KeyPressReference, so only the receiver method tells them
     * apart.
     */
    override fun invoke(windowState: WindowState, mouseX: Int, mouseY: Int, button: Int): Boolean {
        return receiver.onMouseClick(windowState, mouseX, mouseY, button)
    }
}

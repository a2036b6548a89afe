/*
 * Exposes a NativeComposerOverlayWindow's onKeyPress as a (WindowState, Int, Int, Int) -> Boolean
 * function value.
 */
package com.brinotix.lotcscholar.ui.modules.nativecomposer

import com.brinotix.lotcscholar.ui.overlay.WindowState

internal class KeyPressReference(
    private val receiver: NativeComposerOverlayWindow
) : (
    WindowState,
    Int,
    Int,
    Int
) -> Boolean {
    /**
     * Argument order must match onKeyPress: key code, scan code, then modifiers.
     */
    override fun invoke(windowState: WindowState, keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        return receiver.onKeyPress(windowState, keyCode, scanCode, modifiers)
    }
}

/*
 * Wraps a NativeComposerOverlayWindow as a (WindowState, Char, Int) -> Boolean function value for
 * handler slots.
 */
package com.brinotix.lotcscholar.ui.modules.nativecomposer

import com.brinotix.lotcscholar.ui.overlay.WindowState

internal class CharTypedReference(
    private val receiver: NativeComposerOverlayWindow
) : (
    WindowState,
    Char,
    Int
) -> Boolean {
    /**
     * Passes the arguments on unchanged and returns the receiver's Boolean as is.
     */
    override fun invoke(windowState: WindowState, chr: Char, modifiers: Int): Boolean {
        return receiver.onCharTyped(windowState, chr, modifiers)
    }
}

/*
 * Exposes a NativeComposerOverlayWindow's render method as a Unit-returning function value over
 * class_332, class_327, WindowState, mouse coordinates and a Float delta.
 */
package com.brinotix.lotcscholar.ui.modules.nativecomposer

import com.brinotix.lotcscholar.ui.overlay.WindowState
import net.minecraft.class_327
import net.minecraft.class_332

internal class RenderReference(
    private val receiver: NativeComposerOverlayWindow
) : (
    class_332,
    class_327,
    WindowState,
    Int,
    Int,
    Float
) -> Unit {
    override fun invoke(
        drawContext: class_332,
        textRenderer: class_327,
        windowState: WindowState,
        mouseX: Int,
        mouseY: Int,
        delta: Float
    ) {
        // Unlike the input references, this passes no result back.
        receiver.render(drawContext, textRenderer, windowState, mouseX, mouseY, delta)
    }
}

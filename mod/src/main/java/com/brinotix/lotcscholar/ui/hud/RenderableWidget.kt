/*
 * Widgets drawn into a caller-given rectangle, with mouse position and frame delta.
 */
package com.brinotix.lotcscholar.ui.hud

import net.minecraft.class_327
import net.minecraft.class_332

/** Widget that can be rendered. */
interface RenderableWidget : Widget {
    fun render(dc: class_332, tr: class_327,
        x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, delta: Float)
}

package com.brinotix.lotcscholar.ui.hud

/** Widget that can receive user input. */
interface InputWidget : RenderableWidget {
    /** Mouse button clicked. Returns true if consumed. */
    fun onClick(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, button: Int): Boolean
    /** Mouse scroll. Default does nothing and returns false. */
    fun onScroll(x: Int, y: Int, w: Int, h: Int, mx: Int, my: Int, dx: Double, dy: Double): Boolean = false
}

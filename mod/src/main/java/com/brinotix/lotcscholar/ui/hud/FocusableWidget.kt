package com.brinotix.lotcscholar.ui.hud

/** Input widget that can hold keyboard focus and receive key presses and typed characters. */
interface FocusableWidget : InputWidget {
    /** Leaf-widget ID used as the focus target. */
    val focusId: String
    var focused: Boolean
    /** Key pressed while focused. Returns true if consumed. */
    fun onKeyPress(keyCode: Int, scanCode: Int, modifiers: Int): Boolean
    /** Character typed while focused. Returns true if consumed. */
    fun onCharTyped(c: Char, modifiers: Int): Boolean
}

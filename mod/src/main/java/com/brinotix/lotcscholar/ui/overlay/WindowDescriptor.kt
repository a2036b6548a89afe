package com.brinotix.lotcscholar.ui.overlay

import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Immutable descriptor of a window type.
 */
data class WindowDescriptor(
    val id: WindowId,
    val title: String,
    val defaultWidth: Int = 200,
    val defaultHeight: Int = 160,
    val minWidth: Int = WindowState.MIN_WIDTH,
    val minHeight: Int = WindowState.MIN_HEIGHT,
    val resizable: Boolean = false,
    val defaultPinned: Boolean = false,
    val iconChar: String = "◈",
    val onRender: ((class_332, class_327, WindowState, Int, Int, Float) -> Unit)? = null,
    val onMouseClick: ((WindowState, mouseX: Int, mouseY: Int, button: Int) -> Boolean)? = null,
    val onMouseScroll: ((WindowState, mouseX: Int, mouseY: Int, hDelta: Double, vDelta: Double) -> Boolean)? = null,
    val onKeyPress: ((WindowState, keyCode: Int, scanCode: Int, modifiers: Int) -> Boolean)? = null,
    val onCharTyped: ((WindowState, chr: Char, modifiers: Int) -> Boolean)? = null
)

package com.brinotix.lotcscholar.ui.widgets

/**
 * Tracks which widget ID currently holds focus.
 */
class FocusState {
    /**
     * null means no widget has focus. requestFocus replaces the previous holder without telling
     * it.
     */
    private var focusedId: String? = null

    /** @return `true` if widget [id] currently holds focus. */
    fun isFocused(id: String): Boolean = focusedId == id

    /** Grant focus to widget [id], stealing it from any previous holder. */
    fun requestFocus(id: String) { focusedId = id }

    /** Return focus to "no widget". */
    fun clearFocus() { focusedId = null }

    /** Clear focus only if widget [id] currently holds it. */
    fun clearFocusIf(id: String) { if (focusedId == id) focusedId = null }

    /** Read the current focused widget ID. */
    fun currentFocus(): String? = focusedId
}

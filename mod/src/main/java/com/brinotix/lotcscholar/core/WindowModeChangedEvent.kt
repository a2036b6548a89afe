package com.brinotix.lotcscholar.core

/** 
 * Event triggered when a window changes its mode. 
 */
data class WindowModeChangedEvent(
    val windowId: String,
    val newMode: String
)

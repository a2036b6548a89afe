package com.brinotix.lotcscholar.ui.overlay

import kotlinx.serialization.Serializable

/**
 * Serializable boolean flags of a window.
 */
@Serializable
data class WindowFlags(
    var pinned: Boolean = false,
    var locked: Boolean = false,
    var chatEnhanced: Boolean = false
)

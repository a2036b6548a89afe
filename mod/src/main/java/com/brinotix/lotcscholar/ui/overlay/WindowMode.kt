/*
 * Three visibility states of a window; sealed so `when` over them is exhaustive, and serializable
 * so a window's mode can be saved and restored.
 */
package com.brinotix.lotcscholar.ui.overlay

import kotlinx.serialization.Serializable

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

/** Visibility mode for any registered window. */
@Serializable
@Environment(EnvType.CLIENT)
sealed interface WindowMode {
    @Serializable
    @Environment(EnvType.CLIENT)
    data object Closed    : WindowMode
    @Serializable
    @Environment(EnvType.CLIENT)
    data object Open      : WindowMode
    @Serializable
    @Environment(EnvType.CLIENT)
    data object Minimized : WindowMode
}

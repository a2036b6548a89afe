/*
 * Wraps a string identifier as a serializable inline value for client-side overlay windows.
 */
package com.brinotix.lotcscholar.ui.overlay

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@JvmInline
@Serializable
@Environment(EnvType.CLIENT)
value class WindowId(val value: String)

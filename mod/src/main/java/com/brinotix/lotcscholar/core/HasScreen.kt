/*
 * Implemented by modules that can open their own screen over an optional parent.
 */
package com.brinotix.lotcscholar.core

import net.minecraft.class_437

interface HasScreen {
    fun openScreen(parent: class_437? = null)
}

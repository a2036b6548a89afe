package com.brinotix.lotcscholar.core

/**
 * Implemented by modules that own KeyBindings.
 */
interface HasKeybinds {
    /**
     * Separate from ClientModule.register and takes the same context type.
     */
    fun registerKeybinds(context: ClientContext)
}

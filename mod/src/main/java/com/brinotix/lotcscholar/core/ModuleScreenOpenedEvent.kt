package com.brinotix.lotcscholar.core

/** Fired when a [HasScreen] module has its in-game screen opened. */
data class ModuleScreenOpenedEvent(val moduleId: String)

package com.brinotix.lotcscholar.core

/**
 * Marker for modules provided to the Glade hub.
 */
interface GladeModuleProvider : ClientModule

package com.brinotix.lotcscholar.core

/** Requests navigation to the module with [moduleId]. */
data class HubNavigationEvent(val moduleId: String)

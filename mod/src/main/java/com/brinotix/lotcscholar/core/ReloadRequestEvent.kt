package com.brinotix.lotcscholar.core

/** Any module can publish this to request a reload. */
object ReloadRequestEvent

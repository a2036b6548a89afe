package com.brinotix.lotcscholar.ui.hud

/** Base type for all HUD widgets. */
interface Widget { val widgetType: String }

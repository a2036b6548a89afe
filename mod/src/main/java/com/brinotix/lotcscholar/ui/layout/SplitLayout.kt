/*
 * Bundles a screen layout with the two pane rectangles from splitPaneLayout.
 */
package com.brinotix.lotcscholar.ui.layout

import com.brinotix.lotcscholar.ui.widgets.WidgetBounds

data class SplitLayout(
    val screen: ScreenLayout,
    val left: WidgetBounds,
    val right: WidgetBounds
)

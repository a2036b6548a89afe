/*
 * Computes fixed pixel rectangles for a screen's header, optional sidebar, content area and footer
 * from the screen size, using the companion's default dimensions and MARGIN. Three factories cover
 * a sidebar beside content, content alone, and content split into two side-by-side panes. All
 * three take the content height as what remains between the header and the footer, less one
 * MARGIN. The split variant returns a SplitLayout that also carries the two pane rectangles.
 */
package com.brinotix.lotcscholar.ui.layout

import com.brinotix.lotcscholar.ui.widgets.WidgetBounds

data class ScreenLayout(
    val screenW: Int,
    val screenH: Int,
    val header: WidgetBounds,
    val sidebar: WidgetBounds?,
    val content: WidgetBounds,
    val footer: WidgetBounds
) {
    companion object {
        const val DEFAULT_HEADER_H = 28
        const val DEFAULT_SIDEBAR_W = 148
        const val DEFAULT_FOOTER_H = 14
        const val MARGIN = 6

        fun twoPaneLayout(
            screenW: Int,
            screenH: Int,
            headerH: Int = DEFAULT_HEADER_H,
            sidebarW: Int = DEFAULT_SIDEBAR_W,
            footerH: Int = DEFAULT_FOOTER_H
        ): ScreenLayout {
            val contentTop = headerH
            // With a 240 high screen and the defaults, 240 - 28 - 6 - 14 = 192, so content stops
            // at 220 and a MARGIN gap is left above the footer at 226.
            val contentH = screenH - headerH - MARGIN - footerH
            val sidebarLeft = MARGIN
            // The content starts after the left margin, the sidebar and a fixed 4 gap; with the
            // defaults that is 6 + 148 + 4 = 158.
            val contentLeft = sidebarLeft + sidebarW + 4
            val contentW = screenW - contentLeft - MARGIN

            return ScreenLayout(
                screenW = screenW,
                screenH = screenH,
                header = WidgetBounds(0, 0, screenW, headerH),
                sidebar = WidgetBounds(sidebarLeft, contentTop, sidebarW, contentH),
                content = WidgetBounds(contentLeft, contentTop, contentW, contentH),
                footer = WidgetBounds(0, screenH - footerH, screenW, footerH)
            )
        }

        fun fullPaneLayout(
            screenW: Int,
            screenH: Int,
            headerH: Int = DEFAULT_HEADER_H,
            footerH: Int = DEFAULT_FOOTER_H
        ): ScreenLayout {
            val contentTop = headerH
            val contentH = screenH - headerH - MARGIN - footerH
            val contentLeft = MARGIN
            // A MARGIN is taken off both sides, so the content area is centred horizontally.
            val contentW = screenW - contentLeft * 2

            return ScreenLayout(
                screenW = screenW,
                screenH = screenH,
                header = WidgetBounds(0, 0, screenW, headerH),
                sidebar = null,
                content = WidgetBounds(contentLeft, contentTop, contentW, contentH),
                footer = WidgetBounds(0, screenH - footerH, screenW, footerH)
            )
        }

        /**
         * The default header height here is 68, not DEFAULT_HEADER_H.
         */
        fun splitPaneLayout(
            screenW: Int,
            screenH: Int,
            headerH: Int = 68,
            leftRatio: Float = 0.35f,
            footerH: Int = DEFAULT_FOOTER_H
        ): SplitLayout {
            val contentTop = headerH
            val contentH = screenH - headerH - MARGIN - footerH
            val gap = 4
            val totalW = screenW - MARGIN * 2 - gap
            // Converting to Int truncates, so the right pane gets the remainder: a totalW of 384
            // at 0.35 gives leftW 134 and rightW 250.
            val leftW = (totalW * leftRatio).toInt()
            val rightW = totalW - leftW

            return SplitLayout(
                screen = ScreenLayout(
                    screenW = screenW,
                    screenH = screenH,
                    header = WidgetBounds(0, 0, screenW, headerH),
                    sidebar = null,
                    content = WidgetBounds(MARGIN, contentTop, totalW + gap, contentH),
                    footer = WidgetBounds(0, screenH - footerH, screenW, footerH)
                ),
                left = WidgetBounds(MARGIN, contentTop, leftW, contentH),
                right = WidgetBounds(MARGIN + leftW + gap, contentTop, rightW, contentH)
            )
        }
    }
}

package com.brinotix.lotcscholar.ui.widgets

import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * A decorative header card that frames a section of content.
 * Draws a translucent background, 1px border, and a centered title.
 */
object SectionCardWidget : ScholarWidget {

    override val widgetType = "SectionCard"

    /**
     * Renders a section-card frame and returns the content-area bounds.
     *
     * @param x      left edge
     * @param y      top edge
     * @param w      total width
     * @param h      total height
     * @param title  centered header text
     * @return WidgetBounds for the interior content area (inset by 4px, below header)
     */
    fun render(
        dc: class_332,
        tr: class_327,
        x: Int, y: Int, w: Int, h: Int,
        title: String
    ): WidgetBounds {
        // Card background
        dc.method_25294(x, y, x + w, y + h, -254487392)
        // The border is drawn after the fill so it stays visible. The returned content area starts
        // at y + 20, under the separator at y + 16, and keeps a 4px inset on the sides and bottom.
        // For example, y 0 and h 100 give content y 20 and h 76.
        dc.method_73198(x, y, w, h, -4671366)

        // Centered title
        dc.method_27534(tr, class_2561.method_43470(title), x + w / 2, y + 5, -1521590)

        // Separator line below header
        dc.method_25294(x + 8, y + 16, x + w - 8, y + 17, -9737419)

        // Return content bounds (4px inset)
        return WidgetBounds(x + 4, y + 20, w - 8, h - 24)
    }
}

package com.brinotix.lotcscholar.ui.widgets

import com.brinotix.lotcscholar.ui.theme.UiTheme
import net.minecraft.class_2561
import net.minecraft.class_327
import net.minecraft.class_332

/**
 * Header bar widget — renders a filled header strip with title text
 * and an ornamental rule (`- * -`).
 */
object HeaderBarWidget : ScholarWidget {
    override val widgetType = "HeaderBar"

    /**
     * Render the header bar.
     *
     * Canvas:
     * ```
     * ┌──────────────────────────────┐
     * │      TITLE TEXT              │   ← centered, with shadow
     * │         - * -                │   ← ornamental rule, centered
     * └──────────────────────────────┘
     * ```
     *
     * @param dc        Draw context.
     * @param tr        Text renderer.
     * @param bounds    Bounds of the header bar.
     * @param title     Title string.
     * @param showOrnament If true, draw `- * -` beneath the title.
     */
    fun render(
        dc: class_332, tr: class_327,
        bounds: WidgetBounds,
        title: String,
        showOrnament: Boolean = true,
    ) {
        // Background fill
        dc.method_25294(bounds.x, bounds.y, bounds.right, bounds.bottom, UiTheme.Palette.BTN_BG)

        // Bottom edge
        dc.method_25294(bounds.x, bounds.bottom - 1, bounds.right, bounds.bottom, UiTheme.Palette.BORDER)

        // Title
        dc.method_27534(tr, class_2561.method_43470(title),
            bounds.x + bounds.w / 2, bounds.y + 8, UiTheme.Palette.TEXT_TITLE)

        // Ornament
        if (showOrnament) {
            // The title is drawn at y + 8 and this line at y + 18, whether or not bounds are tall
            // enough to hold it. The text equals UiTheme.Icons.ORNAMENT but is written out, so the
            // two can drift apart.
            dc.method_27534(tr, class_2561.method_43470("- * -"),
                bounds.x + bounds.w / 2, bounds.y + 18, UiTheme.Palette.TEXT_SECONDARY)
        }
    }
}

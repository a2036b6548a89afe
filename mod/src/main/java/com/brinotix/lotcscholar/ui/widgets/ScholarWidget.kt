package com.brinotix.lotcscholar.ui.widgets

/**
 * `ScholarWidget` — a reusable UI primitive for the scholar screens.
 *
 * Each widget exposes:
 *  - a discriminated [widgetType] tag for diagnostics / documentation
 *  - a companion `render(...)` signature the caller drives directly
 *
 * Widgets are render + hit-test helpers; the caller threads positions and
 * click coordinates.
 */
interface ScholarWidget {
    /**
     * Fixed per widget type.
     */
    val widgetType: String
}

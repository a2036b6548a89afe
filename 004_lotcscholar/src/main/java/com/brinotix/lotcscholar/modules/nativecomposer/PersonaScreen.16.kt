package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import net.minecraft.class_342

class PersonaScreen : LegacyScreen() {
    /**
     * A linked map keeps fields in insertion order, so iteration follows the order they were
     * added.
     */
    private val fields: MutableMap<String, class_342> = linkedMapOf()

    private data class PersonaActionLayout(
        val saveRect: Rect,
        val saveNewRect: Rect,
        val saveSkinRect: Rect,
        val deleteRect: Rect,
        val titleX: Int,
        val titleY: Int,
    )

    private enum class PersonaTab(
        val label: String,
    ) {
        PERSONA("Persona"),
        PROFILE("Profile"),
        CUSTOM_TAGS("Custom Tags"),
    }

    private data class Rect(
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int,
    ) {
        /**
         * Half-open bounds: a rect at x=10 with w=5 holds mx from 10 up to but not including 15,
         * so rects that share an edge never both claim a point.
         */
        fun contains(
            mx: Double,
            my: Double,
        ): Boolean = mx >= x && mx < x + w && my >= y && my < y + h

        // Rects with no area never intersect anything.
        fun intersects(other: Rect): Boolean {
            if (w <= 0 || h <= 0 || other.w <= 0 || other.h <= 0) return false
            // Strict comparisons mean rects that only touch along an edge do not intersect.
            return x < other.x + other.w && x + w > other.x && y < other.y + other.h && y + h > other.y
        }
    }

    private data class RpPopupLayout(
        val rect: Rect,
        val textRect: Rect,
        val footerY: Int,
    )

    private data class RpPopupLine(
        val label: String? = null,
        val value: String = "",
        val pageBreakBefore: Boolean = false,
    )

    private data class RpPopupPaginationLayout(
        val prevHitRect: Rect,
        val nextHitRect: Rect,
        val indicatorY: Int,
    )

    private data class SavedPersonaSnapshot(
        val id: String,
        val name: String,
        val savedAtMs: Long,
        val fields: Map<String, String>,
        val selectedCardHex: String?,
        val skinTextureId: String?,
    )

    private var selectedCardHex: String? = null

}

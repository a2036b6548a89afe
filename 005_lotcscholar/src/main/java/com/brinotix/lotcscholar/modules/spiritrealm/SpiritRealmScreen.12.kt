package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.services.SpiritRealmConstellation
import com.brinotix.lotcscholar.services.SpiritRealmStar
import com.brinotix.lotcscholar.ui.compat.LegacyScreen

// Small private value types that describe rectangles, sector shapes and clickable hitboxes.
class SpiritRealmScreen : LegacyScreen() {
    private data class PlotRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        /**
         * Plain differences with no ordering check, so this turns negative if right is less than
         * left; left 10 and right 50 give width 40.
         */
        val width: Int get() = right - left
        val height: Int get() = bottom - top
    }

    private data class RealmSector(
        val cx: Float,
        val cy: Float,
        val rx: Float,
        val ry: Float
    )

    private data class StarPoint(
        val key: String,
        val constellation: SpiritRealmConstellation,
        val star: SpiritRealmStar,
        val x: Int,
        val y: Int,
        val radius: Int,
        val color: Int
    )

    private data class SkyNodeHitbox(
        val x: Int,
        val y: Int,
        val signIndex: Int,
        val nodeIndex: Int,
        val star: SpiritRealmStar
    )

    private data class SkySignHitbox(
        val x: Int,
        val y: Int,
        val signIndex: Int
    )

    private data class UiRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        /**
         * Both edges are inclusive, so a point exactly on right or bottom counts as inside; a span
         * from 0 to 10 accepts 11 pixel positions.
         */
        fun contains(x: Int, y: Int): Boolean = x in left..right && y in top..bottom
    }

    private data class StarListHitbox(
        val key: String,
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int
    )

    private data class TierPill(
        val id: String,
        val x: Int,
        val y: Int,
        val w: Int,
        val h: Int
    )
}

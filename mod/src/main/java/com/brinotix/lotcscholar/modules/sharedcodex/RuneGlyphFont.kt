/*
 * Maps rune texture file names to private-use characters and wraps them in text styled with the
 * rune font. A rune name is resolved through CodexScreen.RUNE_TEXTURES to a texture path. That
 * path is cut down to its bare file name and looked up in a table built once from a fixed ordered
 * list, and each step yields null when nothing matches.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

import net.minecraft.class_11719
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960

/**
 * Rune icon glyphs rendered through the custom rune font.
 *
 * Glyph characters are assigned in order from U+E000 and looked up by rune texture file name.
 */
object RuneGlyphFont {
    val FONT_ID: class_2960 = class_2960.method_60655("lotcscholar", "runes")
    val STYLE: class_2583 = class_2583.field_24360.method_27704(
        class_11719.class_11721(FONT_ID)
    )

    /**
     * Glyphs follow list position, so inserting or reordering a name changes the glyph of every
     * name after it: "aether" at index 0 gets U+E000, and "air" at index 2 gets U+E002.
     */
    private val glyphByTextureKey = buildMap {
        val runesInOrder = listOf(
            "aether", "agility", "air", "aqua_vitae", "astral", "aurum", "balance", "binding",
            "blindness", "blood", "burning", "chaos", "clarity", "coldness", "connection",
            "courage", "creation", "curtailment", "dark", "death", "destruction",
            "distilled_water", "divinity", "draining", "earth", "endurance", "ethereal",
            "fauna", "fear", "fire", "flesh", "flora", "freezing", "grace", "growth",
            "heat", "impediment", "instability", "lard", "lethargy", "life", "light",
            "lightning", "lunar", "mana", "matter", "metal", "mortality", "order", "peace",
            "poison", "power", "pull_draining", "pull_take", "purity", "push_give", "push_giving",
            "rage", "reduction", "rigidity", "sacrosanctum", "separation", "silence", "slowness",
            "solar", "sound", "space", "strength", "swiftness", "time", "transcendence",
            "vigour", "water", "weakness"
        )

        runesInOrder.forEachIndexed { index, runeKey ->
            put(runeKey, ('\uE000' + index).toString())
        }
    }

    fun glyphForTexturePath(texturePath: String?): String? {
        if (texturePath == null) return null
        // Drops the directories and the last extension, so "textures/rune/fire.png" becomes
        // "fire"; a path with no slash or no dot keeps that part whole.
        val key = texturePath.substringAfterLast('/').substringBeforeLast('.')
        return glyphByTextureKey[key]
    }

    fun glyphForRuneName(runeName: String): String? {
        val texture = CodexScreen.RUNE_TEXTURES[runeName]
        return glyphForTexturePath(texture?.method_12832())
    }

    /**
     * Returns null when the rune has no texture entry or no glyph; otherwise returns a single
     * glyph character styled with STYLE.
     */
    fun textForRuneName(runeName: String): class_2561? {
        val glyph = glyphForRuneName(runeName) ?: return null
        return class_2561.method_43470(glyph).method_10862(STYLE)
    }
}

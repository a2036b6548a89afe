package com.brinotix.lotcscholar.modules.sharedcodex

import com.brinotix.lotcscholar.data.schemas.CodexSchema
import com.brinotix.lotcscholar.data.schemas.ExtractionSchema
import com.brinotix.lotcscholar.data.schemas.ReagentSchema
import com.brinotix.lotcscholar.data.schemas.RecipeSchema
import com.brinotix.lotcscholar.data.schemas.RuneSchema
import com.brinotix.lotcscholar.data.schemas.SymbolSchema

// CodexData holds the shared codex lists, their conversion to the schema form,
// and three nested data types for rites.
// Members declared elsewhere in the class that this part uses:
// class Extraction: sign: String, desc: String
// class R: name: String, item: String, noded: Boolean, signs: List<String>, symbols: List<Sym>
// class Sym: sign: String, name: String, count: Int
// class Rec: name: String, cat: String, tier: Int, st: Boolean, base: String, desc: String, reqs: List<Req>
// class Req: sign: String, name: String, count: Int
// class Rune: name: String, category: String, symbolic: String, desc: String
object CodexData {
    data class PallidRite(
        val name: String,
        val tier: String,
        val minMages: Int,
        val genusCost: Int,
        val emotes: Int,
        val cooldown: String,
        val desc: String,
        val requiredRunes: String,
        val stRequired: Boolean,
        val notes: String,
        val thresholds: List<RollThreshold>,
        val subtypes: List<RiteSubtype>
    )

    /**
     * Entries are pairs in a List rather than a map, so they keep their order and a key may
     * repeat.
     */
    data class RollThreshold(
        val label: String,
        val entries: List<Pair<String, String>>
    )

    data class RiteSubtype(
        val name: String,
        val runes: String,
        val desc: String
    )

    /**
     * Passed into the schema as is, without the per-item mapping the typed lists below get.
     */
    val SIGNS: List<String>
    val RECIPE_CATEGORIES: List<String>
    val EXTRACTIONS: List<Extraction>
    val REAGENTS: List<R>
    /**
     * In the schema, each recipe's reqs become SymbolSchema entries, the same form used for
     * reagent symbols, and cat becomes category.
     */
    val RECIPES: List<Rec>
    val RUNES: List<Rune>

    /**
     * Builds a new schema on every call, always stamped version 1. Each list is mapped in order,
     * so order carries over and an empty list stays empty.
     */
    fun toSchema(): CodexSchema = CodexSchema(
        version = 1,
        signs = SIGNS,
        recipeCategories = RECIPE_CATEGORIES,
        extractions = EXTRACTIONS.map { ExtractionSchema(it.sign, it.desc) },
        reagents = REAGENTS.map { r ->
            ReagentSchema(r.name, r.item, r.noded, r.signs, r.symbols.map { SymbolSchema(it.sign, it.name, it.count) })
        },
        recipes = RECIPES.map { rec ->
            RecipeSchema(
                name = rec.name, category = rec.cat, tier = rec.tier, st = rec.st, base = rec.base, desc = rec.desc,
                requirements = rec.reqs.map { SymbolSchema(it.sign, it.name, it.count) }
            )
        },
        runes = RUNES.map { RuneSchema(it.name, it.category, it.symbolic, it.desc) }
    )
}

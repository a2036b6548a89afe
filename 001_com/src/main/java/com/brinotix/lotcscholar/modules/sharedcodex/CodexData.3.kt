package com.brinotix.lotcscholar.modules.sharedcodex

import com.brinotix.lotcscholar.data.schemas.CodexSchema

object CodexData {

    private val REAGENTS: List<R>
    private val RECIPES: List<Rec>
    private val RUNES: List<Rune>

    data class Bloodbend(
        val name: String,
        val tier: String,
        val combat: Boolean,
        val genusCost: String,
        val desc: String,
        val notes: String
    )

    data class MetaRite(
        val name: String,
        val type: String,
        val tier: String,
        val desc: String
    )

    data class GenusUnit(val type: String, val units: Int)
    data class GenusEffect(val threshold: String, val effect: String)

    val PALLID_RITES: List<PallidRite>
    val BLOODBENDING: List<Bloodbend>
    val META_RITES: List<MetaRite>
    val GENUS_UNITS: List<GenusUnit>
    val GENUS_EFFECTS: List<GenusEffect>
    val RECOVERY_INFO: List<Pair<String, String>>
    val ROLL_MODIFIERS: List<Pair<String, String>>
    val RITUAL_SUBTABS: List<String>

    /**
     * Computed once on first access; distinct keeps the first-seen order of categories.
     */
    val RUNE_CATEGORIES by kotlin.lazy { RUNES.map { it.category }.distinct() }
    /**
     * Each symbol name appears once, sorted alphabetically.
     */
    val ALL_SYMBOLS by kotlin.lazy { REAGENTS.flatMap { it.symbols }.map { it.name }.distinct().sorted() }

    fun exportToJson(): String {
        // encodeDefaults writes fields still at their default values, so the export lists every
        // field.
        val json = kotlinx.serialization.json.Json { prettyPrint = true; encodeDefaults = true }
        return json.encodeToString(CodexSchema.serializer(), toSchema())
    }

    /**
     * The symbol name must match exactly, including case.
     */
    fun reagentsForSymbol(symbolName: String): List<Triple<R, Sym, String>> {
        val results = mutableListOf<Triple<R, Sym, String>>()
        for (r in REAGENTS) {
            for (s in r.symbols) {
                if (s.name == symbolName) results.add(Triple(r, s, s.sign))
            }
        }
        // Ordered Z to A by reagent name, then Z to A by symbol name; an unknown symbol yields an
        // empty list.
        return results.sortedWith(
            compareByDescending<Triple<R, Sym, String>> { it.first.name }.thenByDescending { it.second.name }
        )
    }

    /**
     * The query is matched case-insensitively against reagent and symbol names; a blank query
     * matches every reagent.
     */
    fun filterReagents(sign: String, query: String = "", nodedOnly: Boolean = false): List<R> {
        val q = query.lowercase()
        return REAGENTS.filter { r ->
            (sign == "All" || sign == "Mundane" || sign in r.signs) &&
            (q.isBlank() || r.name.lowercase().contains(q) || r.symbols.any { s -> s.name.lowercase().contains(q) }) &&
            (!nodedOnly || r.noded)
        }
    }

    /**
     * The category must match exactly; the query is case-insensitive.
     */
    fun recipesInCategory(cat: String, query: String = ""): List<Rec> {
        val q = query.lowercase()
        return RECIPES.filter { it.cat == cat &&
            (q.isBlank() || it.name.lowercase().contains(q) || it.desc.lowercase().contains(q))
        }
    }

    fun runesInCategory(cat: String, query: String = ""): List<Rune> {
        val q = query.lowercase()
        return RUNES.filter { it.category == cat &&
            (q.isBlank() || it.name.lowercase().contains(q) || it.symbolic.lowercase().contains(q))
        }
    }
}

/*
 * Holds the Codex module's reference data as fixed in-memory lists and answers lookups over them.
 * The reagent, recipe, rune and extraction lists feed toSchema, which maps each one into the
 * schema types in order, and exportToJson turns that schema into text. The rite, bloodbending,
 * meta-rite, genus and modifier lists are never passed to toSchema and are read directly. The
 * lookup functions only read these lists and return new filtered or sorted lists. Object
 * properties initialize top to bottom, so RUNE_CATEGORIES, declared above RUNES, reads it through
 * lazy; an eager initializer at that spot would find RUNES still null.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

import com.brinotix.lotcscholar.data.schemas.CodexSchema
import com.brinotix.lotcscholar.data.schemas.ExtractionSchema
import com.brinotix.lotcscholar.data.schemas.ReagentSchema
import com.brinotix.lotcscholar.data.schemas.RecipeSchema
import com.brinotix.lotcscholar.data.schemas.RuneSchema
import com.brinotix.lotcscholar.data.schemas.SymbolSchema

/**
 * All static data for the Codex module.
 * No runtime API calls.
 */
object CodexData {
    /**
     * One ritual entry, built only from named arguments in PALLID_RITES. In all four entries
     * minGenus never exceeds recommendedGenus: 1/1, 2/6, 3/8 and 4/12. maxSymbols rises with them,
     * from 3 to 6. The anointed flag is true for Anoint and Warping only. The roll ranges inside
     * rollTable are display strings written with an en dash, such as "1–10" or "18+", not numbers,
     * so a caller cannot compare a die result against them without parsing the text. tier is free
     * text; only "Lesser" and "Greater" appear.
     */
    data class PallidRite(
        val name: String,
        val tier: String,
        val minGenus: Int,
        val recommendedGenus: Int,
        val maxSymbols: Int,
        val duration: String,
        val description: String,
        val baseRune: String,
        val anointed: Boolean,
        val notes: String,
        val rollTable: List<RollThreshold>,
        val subtabs: List<RiteSubtype>
    )

    /**
     * Entries are pairs in a List rather than a map, so they keep their order and a key may
     * repeat.
     */
    data class RollThreshold(
        val label: String,
        val entries: List<Pair<String, String>>
    )

    /**
     * A named variant shown under a rite. It is used by Invent (Gild, Engorge, Blaspheme) and
     * Warping (Hail, Embark); the other two rites pass emptyList. runes is one comma-joined string
     * such as "Draining, Any Elemental", or the single word "Freeform". It is not a list of rune
     * names, so matching it against RUNES entries would first need splitting on ", ". desc holds
     * the full rules text for that variant, separate from the parent rite's notes.
     */
    data class RiteSubtype(
        val name: String,
        val runes: String,
        val desc: String
    )

    /**
     * One bloodbending art for BLOODBENDING. tier is free text, with "Lesser" or "Greater" in the
     * data. isAbility is false only for Haemostasis, whose description and notes bundle three
     * sub-arts (Scabbing, Sealing, Siphoning) into one entry rather than separate records. cost is
     * display text, not a number. The four values are "Free (…)", "Varies by subtype", "1 unit"
     * and "0 (uses target's blood)", so any arithmetic on genus cost has to work from the notes,
     * not from this field.
     */
    data class Bloodbend(
        val name: String,
        val tier: String,
        val isAbility: Boolean,
        val cost: String,
        val description: String,
        val notes: String
    )

    /**
     * One entry for META_RITES. rite holds a one-word label, such as "Connection", "Progression"
     * or "Disconnection", and is not the name of a PallidRite. leadRequirement is short free text
     * ("TA-only", "Self only", "Greater leads + 1 assistant"); the full conditions are in
     * description. None of the three entries is linked to the roll tables or ROLL_MODIFIERS by any
     * code here.
     */
    data class MetaRite(
        val name: String,
        val rite: String,
        val leadRequirement: String,
        val description: String
    )

    /**
     * One row of GENUS_UNITS. type joins several races into one display string, so a race name
     * appears only as a substring. Demi-Djinn appears twice: at 5 units for Phase 2 and at 7 for
     * Phase 3, so a substring search for it hits two rows. Across the list, units take each value
     * once, in ascending order: 1 through 7, then 16.
     */
    data class GenusUnit(val type: String, val units: Int)
    /**
     * One row of GENUS_EFFECTS; both fields are display text, and threshold names a unit count
     * only in words.
     */
    data class GenusEffect(val threshold: String, val effect: String)

    // ════════════════════════════════════════════════════════════════════════
    // RUNES
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Computed once on first access; distinct keeps the first-seen order of categories.
     */
    val RUNE_CATEGORIES by lazy { RUNES.map { it.category }.distinct() }

    // ════════════════════════════════════════════════════════════════════════
    // ALCHEMY DATA
    // ════════════════════════════════════════════════════════════════════════

    /**
     * Passed into the schema as is, without the per-item mapping the typed lists below get.
     */
    val SIGNS = listOf("Mundane", "Fire", "Water", "Earth", "Air", "Aether")

    /**
     * The six category names, in a fixed order. Every recipe in RECIPES uses one of these exact
     * strings as its second argument, so a new category has to be added here with the same
     * spelling. A recipe's category comes from that argument, not from the "// ── … ──" heading it
     * sits under. For example, Sprog's Elixir and Fogey's Elixir sit in the Medical block but are
     * "Infernal", and Gunpowder sits above Medical as "Utility". Two recipes, Gunpowder and
     * Witchtallow, carry an empty requirement list.
     */
    val RECIPE_CATEGORIES = listOf("Combative", "Medical", "Utility", "Aesthetic", "Mutation", "Infernal")

    /**
     * One extraction method for each of the six SIGNS, each exactly once, though not in SIGNS
     * order: Aether comes second here and last there. Every sign a recipe requirement names
     * ("Mundane", "Fire", "Earth", "Water", "Air", "Aether") has an entry. A reagent with several
     * signs lists them separately and also joins them with "&" in its symbols, in the same order.
     * For example, listOf("Earth","Aether") goes with "Earth&Aether". Joined names such as
     * "Water&Earth" have no extraction entry of their own.
     */
    val EXTRACTIONS = listOf(
        Extraction("Mundane", "Shred & grind with mortar and pestle, saturate with aqua vitae, filter and boil until only powder remains."),
        Extraction("Aether",  "Shred & grind with an aurum pestle (liquid: aurum ladle), saturate with aqua vitae, filter and boil."),
        Extraction("Fire",    "Dehydrate the reagent, shred to sawdust consistency, set alight until ash."),
        Extraction("Earth",   "Cut and grind with a half-ratio of salt in a mortar. Sieve out the salt to leave remnant symbols."),
        Extraction("Water",   "Soak in distilled water, crush to heavy mush, pour thinly over dish and evaporate over a narrative day."),
        Extraction("Air",     "Dehydrate the reagent, crush to thick powder, then compress, decompress, and blow through bellows.")
    )

    // ── Reagents ─────────────────────────────────────────────────────────────

    val REAGENTS = listOf(
        R("Amberiddle", "Large Fern", true, listOf("Earth"),
            listOf(Sym("Earth","Rigidity",3), Sym("Earth","Slowness",2), Sym("Earth","Connection",2))),
        R("Aqua Nymph", "Sea Pickle", true, listOf("Water"),
            listOf(Sym("Water","Grace",2), Sym("Water","Endurance",2), Sym("Water","Freezing",2), Sym("Water","Order",1))),
        R("Athin", "Cyan Dye", true, listOf("Water"),
            listOf(Sym("Water","Coldness",3), Sym("Water","Purity",2), Sym("Water","Weakness",1))),
        R("Barrier Bush", "Dead Brain Coral", true, listOf("Water"),
            listOf(Sym("Water","Weakness",3), Sym("Water","Separation",2), Sym("Water","Freezing",2))),
        R("Beardweed", "Green Dye", true, listOf("Earth"),
            listOf(Sym("Earth","Growth",3), Sym("Earth","Life",1), Sym("Earth","Swiftness",2))),
        R("Bitter Reed", "Sugar Cane", true, listOf("Earth"),
            listOf(Sym("Earth","Reduction",2), Sym("Earth","Purity",2), Sym("Earth","Impediment",1))),
        R("Blissfoil", "Blue Orchid", true, listOf("Water"),
            listOf(Sym("Water","Peace",3), Sym("Water","Coldness",2), Sym("Water","Silence",1), Sym("Water","Balance",1))),
        R("Blisterthorn", "Beetroot", true, listOf("Aether"),
            listOf(Sym("Aether","Reduction",3), Sym("Aether","Rigidity",2), Sym("Aether","Purity",2), Sym("Aether","Life",2))),
        R("Blood Lotus", "Rose Bush", true, listOf("Fire"),
            listOf(Sym("Fire","Strength",3), Sym("Fire","Vigour",2), Sym("Fire","Rigidity",2))),
        R("Corrospore", "Leaf Litter", true, listOf("Earth"),
            listOf(Sym("Earth","Reduction",3), Sym("Earth","Vigour",3), Sym("Earth","Courage",2), Sym("Earth","Connection",2))),
        R("Diddyfunkle", "Peony", true, listOf("Earth"),
            listOf(Sym("Earth","Dark",3), Sym("Earth","Poison",2), Sym("Earth","Fear",2), Sym("Earth","Lethargy",1))),
        R("Drake's Tail", "Fire Coral", true, listOf("Fire"),
            listOf(Sym("Fire","Heat",3), Sym("Fire","Burning",3), Sym("Fire","Rage",3), Sym("Fire","Balance",2))),
        R("Elf's Hair Vine", "White Tulip", true, listOf("Air"),
            listOf(Sym("Air","Grace",3), Sym("Air","Peace",1), Sym("Air","Balance",2), Sym("Air","Clarity",2))),
        R("Faerie Truffles", "Nautilus Shell", true, listOf("Aether"),
            listOf(Sym("Aether","Clarity",3), Sym("Aether","Endurance",2), Sym("Aether","Life",2))),
        R("Frost Vine", "Glow Lichen", true, listOf("Water"),
            listOf(Sym("Water","Freezing",4), Sym("Water","Weakness",2), Sym("Water","Order",2))),
        R("Gelunite", "Light-Blue Dye", true, listOf("Water","Earth"),
            listOf(Sym("Water&Earth","Coldness",3), Sym("Water&Earth","Death",2), Sym("Water&Earth","Order",2), Sym("Water&Earth","Light",1))),
        R("Gislocinovi", "Oxeye Daisy", true, listOf("Water"),
            listOf(Sym("Water","Reduction",3), Sym("Water","Purity",2), Sym("Water","Silence",2), Sym("Water","Separation",2))),
        R("Helviiryn Mushroom", "Phantom Membrane", true, listOf("Aether"),
            listOf(Sym("Aether","Endurance",3), Sym("Aether","Curtailment",2), Sym("Aether","Blindness",2), Sym("Aether","Lethargy",1))),
        R("Kindlefen", "Torchflower", true, listOf("Fire"),
            listOf(Sym("Fire","Death",3), Sym("Fire","Blindness",2), Sym("Fire","Heat",2), Sym("Fire","Burning",2))),
        R("Jailor's Moss", "Horn Coral", true, listOf("Air"),
            listOf(Sym("Air","Chaos",2), Sym("Air","Instability",3), Sym("Air","Agility",3), Sym("Air","Slowness",2))),
        R("Javens", "Acacia Sapling", true, listOf("Water"),
            listOf(Sym("Water","Slowness",1), Sym("Water","Lethargy",2), Sym("Water","Peace",2))),
        R("King's Ivy", "Dandelion", true, listOf("Fire","Air"),
            listOf(Sym("Fire&Air","Strength",3), Sym("Fire&Air","Sound",3), Sym("Fire&Air","Courage",1), Sym("Fire&Air","Agility",2))),
        R("Mandragora", "Orange Tulip", true, listOf("Water"),
            listOf(Sym("Water","Separation",1), Sym("Water","Impediment",3), Sym("Water","Fear",2), Sym("Water","Lethargy",1))),
        R("Nightglow", "Cornflower", true, listOf("Air"),
            listOf(Sym("Air","Light",3), Sym("Air","Swiftness",2), Sym("Air","Peace",2))),
        R("Nightsap", "Honeycomb", true, listOf("Earth","Aether"),
            listOf(Sym("Earth&Aether","Blindness",3), Sym("Earth&Aether","Lethargy",3), Sym("Earth&Aether","Dark",2), Sym("Earth&Aether","Instability",2))),
        R("Paddfoot", "Warped Roots", true, listOf("Air"),
            listOf(Sym("Air","Silence",2), Sym("Air","Agility",2), Sym("Air","Curtailment",2), Sym("Air","Grace",1))),
        R("Ponderlot", "Lily of the Valley", true, listOf("Aether"),
            listOf(Sym("Aether","Clarity",3), Sym("Aether","Chaos",2), Sym("Aether","Rage",2), Sym("Aether","Sound",1))),
        R("Serpent's Stalk", "Tall Grass", true, listOf("Water"),
            listOf(Sym("Water","Growth",3), Sym("Water","Coldness",2), Sym("Water","Swiftness",3), Sym("Water","Death",1))),
        R("Silvershade", "Pitcher Plant", true, listOf("Water"),
            listOf(Sym("Water","Lethargy",3), Sym("Water","Poison",2), Sym("Water","Fear",2), Sym("Water","Dark",2))),
        R("Tippen's Root", "Lilac", true, listOf("Earth"),
            listOf(Sym("Earth","Impediment",3), Sym("Earth","Curtailment",1), Sym("Earth","Connection",2), Sym("Earth","Order",1))),
        R("Blood", "Descendant blood", false, listOf("Air"),
            listOf(Sym("Air","Life",3), Sym("Air","Growth",2), Sym("Air","Agility",1))),
        R("Yellow Bile", "Stomach acid", false, listOf("Fire"),
            listOf(Sym("Fire","Life",3), Sym("Fire","Swiftness",2), Sym("Fire","Rage",1))),
        R("Black Bile", "Gall/kidney stones", false, listOf("Earth"),
            listOf(Sym("Earth","Death",3), Sym("Earth","Reduction",2), Sym("Earth","Impediment",1))),
        R("Phlegm", "Mucus/saliva", false, listOf("Water"),
            listOf(Sym("Water","Death",3), Sym("Water","Slowness",2), Sym("Water","Peace",1))),
        R("Mana", "Liquid essence", false, listOf("Aether","Air"),
            listOf(Sym("Aether&Air","Purity",3), Sym("Aether&Air","Balance",3), Sym("Aether&Air","Peace",2))),
        R("Lifeforce", "Liquid lifeforce", false, listOf("Aether","Fire"),
            listOf(Sym("Aether&Fire","Life",4), Sym("Aether&Fire","Dark",3), Sym("Aether&Fire","Blindness",3), Sym("Aether&Fire","Separation",2))),
        R("Redstone", "Redstone dust", false, listOf("Aether","Earth"),
            listOf(Sym("Aether&Earth","Vigour",3), Sym("Aether&Earth","Instability",3), Sym("Aether&Earth","Rage",2))),
        R("Ectoplasm", "Ghost matter", false, listOf("Aether","Water"),
            listOf(Sym("Aether&Water","Death",4), Sym("Aether&Water","Light",3), Sym("Aether&Water","Clarity",3), Sym("Aether&Water","Connection",2))),
        R("Frozen Stomach", "The frozen stomach of a descendant", false, listOf("Aether","Water"),
            listOf(Sym("Aether&Water","Coldness",5), Sym("Aether&Water","Freezing",4), Sym("Aether&Water","Lethargy",2), Sym("Aether&Water","Dark",2))),
        R("Epiphyte Peels", "Epiphyte skin (CA)", false, listOf("Aether","Earth","Water"),
            listOf(Sym("Aether&Earth&Water","Balance",4), Sym("Aether&Earth&Water","Life",4), Sym("Aether&Earth&Water","Peace",2), Sym("Aether&Earth&Water","Poison",1))),
        R("Tusk of Orc", "Orc tusk", false, listOf("Fire"),
            listOf(Sym("Fire","Strength",4), Sym("Fire","Rage",3), Sym("Fire","Vigour",3), Sym("Fire","Poison",2))),
        R("Old Man's Fingers", "Elderly fingers", false, listOf("Water"),
            listOf(Sym("Water","Peace",4), Sym("Water","Grace",3), Sym("Water","Reduction",3), Sym("Water","Agility",1))),
        R("Dwarfhorn", "Dwarf nose", false, listOf("Earth"),
            listOf(Sym("Earth","Endurance",5), Sym("Earth","Rigidity",4), Sym("Earth","Strength",3))),
        R("Elf Ears", "Elf ears", false, listOf("Air"),
            listOf(Sym("Air","Purity",5), Sym("Air","Grace",4), Sym("Air","Clarity",2), Sym("Air","Sound",2))),
        R("Halfling Toes", "Halfling toes", false, listOf("Earth"),
            listOf(Sym("Earth","Peace",3), Sym("Earth","Life",2), Sym("Earth","Connection",2), Sym("Earth","Vigour",2))),
        R("Azdrazi Scales", "Azdrazi scales (CA)", false, listOf("Aether","Fire"),
            listOf(Sym("Aether&Fire","Burning",5), Sym("Aether&Fire","Heat",5), Sym("Aether&Fire","Vigour",4), Sym("Aether&Fire","Chaos",3))),
        R("Treant Bark", "Treant bark (CA)", false, listOf("Earth","Aether"),
            listOf(Sym("Earth&Aether","Growth",4), Sym("Earth&Aether","Life",5), Sym("Earth&Aether","Connection",4), Sym("Earth&Aether","Balance",3))),
        R("Musin Whiskers", "Musin whiskers (CA)", false, listOf("Earth","Air"),
            listOf(Sym("Earth&Air","Weakness",3), Sym("Earth&Air","Silence",3), Sym("Earth&Air","Connection",2))),
        R("Gunpowder", "Black powder", false, listOf("Fire","Earth"),
            listOf(Sym("Fire&Earth","Chaos",1), Sym("Fire&Earth","Heat",2), Sym("Fire&Earth","Burning",2))),
        R("Rakir", "Inky infernal ichor", false, listOf("Aether","Water"),
            listOf(Sym("Aether&Water","Chaos",4), Sym("Aether&Water","Death",3), Sym("Aether&Water","Burning",2), Sym("Aether&Water","Separation",2))),
        R("Brimstone", "Sulfur mineral", false, listOf("Fire"),
            listOf(Sym("Fire","Burning",3), Sym("Fire","Slowness",2), Sym("Fire","Impediment",2), Sym("Fire","Weakness",1), Sym("Fire","Blindness",1))),
        R("Eye of Newt", "Salamander eyeball", false, listOf("Air"),
            listOf(Sym("Air","Light",3), Sym("Air","Clarity",3))),
        R("Tongue of Wonk", "Wonk tongue (CA or toad/frog)", false, listOf("Water"),
            listOf(Sym("Water","Growth",3), Sym("Water","Connection",2), Sym("Water","Silence",2))),
        R("Tail of Kha", "Kharajyr tail (CA or cat/dog)", false, listOf("Earth"),
            listOf(Sym("Earth","Agility",3), Sym("Earth","Grace",2), Sym("Earth","Swiftness",2))),
        R("Fist of Hou", "Hou-zi hand (CA or ape/monkey)", false, listOf("Earth"),
            listOf(Sym("Earth","Rage",3), Sym("Earth","Courage",2), Sym("Earth","Strength",2)))
    )

    // ── Recipes ──────────────────────────────────────────────────────────────

    /**
     * In the schema, each recipe's reqs become SymbolSchema entries, the same form used for
     * reagent symbols, and cat becomes category.
     */
    val RECIPES = listOf(
        // ── Combative ──
        Rec("Flash Powder", "Combative", 1, false, "N/A", "A combustible powder releasing a blinding flash on impact within 1m. Blinds for [1] emote, blurry for [1] more.", listOf(Req("Mundane","Light",2),Req("Mundane","Chaos",1),Req("Mundane","Death",1))),
        Rec("Auric Oil", "Combative", 2, true, "Lard + Liquid Essence", "Applied to an object, acts as abjuration to casted spells T3 or lower. Damages constructs and voidal entities.", listOf(Req("Mundane","Instability",2),Req("Mundane","Impediment",1),Req("Mundane","Death",1))),
        Rec("Flaming Salve", "Combative", 2, false, "Bee's Wax", "Causes friction to ignite object for [4] emotes. First-degree burns, spreads like a torch.", listOf(Req("Fire","Heat",3),Req("Fire","Burning",3),Req("Fire","Rage",2),Req("Mundane","Instability",1))),
        Rec("Will'O Bottle", "Combative", 2, false, "Aqua Vitae", "Sparks into flame on release in 1m area. First-degree burns escalating to third after 3 emotes.", listOf(Req("Fire","Heat",3),Req("Mundane","Chaos",2),Req("Mundane","Growth",1),Req("Mundane","Instability",1))),
        Rec("Smoke Whispers", "Combative", 2, false, "Distilled Water", "Thick haze 3x3x3 expanding to 6x6x6. Obscures vision to 2m. Lasts 5 emotes.", listOf(Req("Earth","Blindness",3),Req("Mundane","Dark",2),Req("Mundane","Growth",2),Req("Mundane","Endurance",1))),
        Rec("Tanglefoot", "Combative", 2, true, "Distilled Water", "Sticky goo in 3x3 area. Slows to jogging pace, hardens over 3 emotes to calcify, inhibiting movement.", listOf(Req("Earth","Connection",2),Req("Mundane","Curtailment",3),Req("Mundane","Growth",2),Req("Mundane","Rigidity",1))),
        Rec("Thornskin Salve", "Combative", 2, true, "Aqua Vitae", "Transforms skin to spike-like texture (1-2cm thorns). Lasts half a narrative day.", listOf(Req("Mundane","Rigidity",2),Req("Mundane","Strength",3),Req("Earth","Growth",1),Req("Mundane","Rage",2))),
        Rec("Mind's Temperament", "Combative", 2, false, "Liquid Mana + associated item", "Purple mist cloud 3m -> 6m. Causes illusions for those who inhale for 4 emotes.", listOf(Req("Mundane","Blindness",3),Req("Mundane","Instability",2),Req("Mundane","Fear",3),Req("Mundane","Chaos",2))),
        Rec("Arctic Mists", "Combative", 3, true, "Distilled Water", "Cloud of icy mist 3x3x3. Freezes exposed liquids, second-degree frostbite on skin. Lasts 2 emotes.", listOf(Req("Mundane","Freezing",3),Req("Mundane","Coldness",2),Req("Mundane","Swiftness",2),Req("Mundane","Life",1))),
        Rec("Blasting Potion", "Combative", 3, true, "Drake's Tail Oil", "Concussive blast in 3m radius equivalent to a heavy blunt hit. Compromises footing.", listOf(Req("Fire","Burning",2),Req("Mundane","Rage",3),Req("Mundane","Strength",2),Req("Mundane","Instability",1))),
        Rec("Cockatrice Breath", "Combative", 3, true, "Aqua Vitae or Lard", "Gaseous or liquid; slowly calcifies targets over 6 (gas) or 4 (liquid) emotes. Breakable after 3.", listOf(Req("Air","Any",1),Req("Water","Any",1),Req("Mundane","Rigidity",3),Req("Mundane","Impediment",2),Req("Mundane","Poison",1),Req("Mundane","Curtailment",1))),
        Rec("Fire Breath", "Combative", 3, true, "Liquid Mana", "Consumed; user exhales jets of flame causing third-degree burns. 6 emote usage with tells.", listOf(Req("Mundane","Heat",3),Req("Mundane","Endurance",3),Req("Mundane","Growth",2),Req("Mundane","Connection",2),Req("Mundane","Swiftness",2))),
        Rec("Ice Breath", "Combative", 3, true, "Liquid Mana", "Consumed; user exhales arctic vapor causing second-stage frostbite. 6 emote usage.", listOf(Req("Mundane","Coldness",3),Req("Mundane","Endurance",3),Req("Mundane","Growth",2),Req("Mundane","Swiftness",2),Req("Mundane","Connection",2))),
        Rec("Flame Oil", "Combative", 3, true, "Lard", "Rapidly heats applied object. Second-degree burns if metal touches skin; ignites flammables.", listOf(Req("Mundane","Burning",3),Req("Mundane","Rage",2),Req("Mundane","Heat",2),Req("Mundane","Peace",1),Req("Mundane","Balance",1))),
        Rec("Frost Oil", "Combative", 3, true, "Lard", "Cools whatever it touches. Frostbite wounds, prevents bleeding. May lead to amputation if untreated.", listOf(Req("Mundane","Coldness",3),Req("Mundane","Freezing",2),Req("Mundane","Endurance",2),Req("Mundane","Swiftness",1))),
        Rec("Rosencrantz's Pride", "Combative", 3, true, "Melted Butter", "Applied surface becomes extremely greasy. Slippery in 3x3 for 3 emotes when thrown.", listOf(Req("Water","Growth",2),Req("Mundane","Instability",3),Req("Mundane","Agility",3),Req("Mundane","Chaos",2))),
        Rec("Solidary Unction", "Combative", 3, false, "N/A", "Crystallizes and hardens to a solid state when exposed to air. Used as glue, sealant, or quick weapon.", listOf(Req("Mundane","Grace",2),Req("Air","Any",1),Req("Mundane","Connection",2),Req("Mundane","Endurance",1),Req("Mundane","Swiftness",1))),
        Rec("Hound's Howl", "Combative", 3, true, "Aqua Vitae", "Black gaseous flask. Ear-piercing howl in 3x3x3 for 1 emote. Disorients, disrupts focus-based spell connection.", listOf(Req("Air","Sound",3),Req("Mundane","Fear",2),Req("Mundane","Chaos",2),Req("Mundane","Curtailment",2))),
        Rec("Babbling Brew", "Combative", 3, true, "Tree Sap", "Orange spore cloud 3x3x3. Prevents communication and comprehension for [4] emotes.", listOf(Req("Mundane","Impediment",2),Req("Air","Silence",3),Req("Earth","Growth",1),Req("Mundane","Death",1),Req("Mundane","Blindness",1),Req("Mundane","Weakness",2))),
        Rec("Hunter's Venom", "Combative", 3, true, "Basilisk Venom + Antlion Acid", "Applied to blade/arrow. Causes nausea then flesh rot and temporary paralysis on non-descendants.", listOf(Req("Mundane","Weakness",4),Req("Mundane","Agility",2),Req("Mundane","Death",2),Req("Mundane","Blindness",2),Req("Mundane","Fear",2))),
        Rec("Epistle Smog", "Combative", 3, true, "Onion Juice", "Yellow gas cloud 5x5x5. Wild coughing, vision obscured by tears, disrupts aiming and spellcasting for 3 emotes.", listOf(Req("Air","Chaos",2),Req("Mundane","Death",2),Req("Mundane","Poison",2),Req("Mundane","Rage",3))),
        Rec("Dryad's Skin", "Combative", 3, false, "Fae Ichor", "Deep green fog 2m. Weakens natural armor to ordinary skin level for 4 emotes.", listOf(Req("Aether","Poison",1),Req("Mundane","Instability",1),Req("Mundane","Impediment",3),Req("Mundane","Reduction",4),Req("Mundane","Weakness",1))),
        Rec("Abyssal Blight", "Combative", 3, false, "Liquid Lifeforce + Aqua Vitae", "Black fumes 10x10 over 3 emotes. Withers plants, obscures vision, causes 2-day flu in descendants.", listOf(Req("Mundane","Death",5),Req("Mundane","Peace",1),Req("Mundane","Swiftness",3))),
        Rec("Anti-Cockatrice Breath Treatment", "Combative", 3, false, "Lard", "Treat clothing/armor to grant immunity to both gaseous and liquid Cockatrice Breath.", listOf(Req("Mundane","Purity",1),Req("Mundane","Endurance",1),Req("Mundane","Balance",2),Req("Mundane","Agility",2),Req("Mundane","Grace",3))),
        // ── Utility ──
        Rec("Gunpowder", "Utility", 1, false, "Charcoal, Sulfur & Saltpeter (non-alchemical craft)", "Highly reactive black powder. When ignited sparks and briefly catches fire before dying. Used in fireworks and other applications. Cannot be weaponised unless specific lore states otherwise. Black powder alone cannot create explosions of any destructive scale. Non-alchemists can make it, but only alchemists can extract its symbols as a reagent.", emptyList()),
        // ── Medical ──
        Rec("Bone-Setter", "Medical", 1, false, "N/A", "Injected near bone break to act as internal cast, helping the bone seal and mend to prior strength.", listOf(Req("Mundane","Rigidity",3),Req("Mundane","Life",2),Req("Mundane","Connection",1),Req("Mundane","Impediment",1))),
        Rec("Contact Purifier", "Medical", 1, false, "Distilled Water", "Cleans surfaces of mundane contaminants. No effect against magical/unnatural substances.", listOf(Req("Mundane","Purity",2),Req("Mundane","Grace",1),Req("Mundane","Death",1))),
        Rec("Cough Syrup", "Medical", 1, false, "Distilled Water", "Treats throat irritation and mouth sores. Lasts 2 narrative hours.", listOf(Req("Mundane","Peace",2),Req("Mundane","Order",1),Req("Mundane","Sound",1))),
        Rec("Smelling Salts", "Medical", 1, false, "N/A", "Sharp odor revives an unconscious individual after [1] emote. Cannot revive comas or magical effects.", listOf(Req("Earth","Curtailment",1),Req("Mundane","Chaos",2),Req("Mundane","Rage",1))),
        Rec("Burn Relief", "Medical", 1, false, "Lard/Oil", "Soothes burns, irritations, and rashes with cooling effect. Lasts 1-3 narrative hours.", listOf(Req("Mundane","Coldness",2),Req("Mundane","Peace",2),Req("Mundane","Silence",1))),
        Rec("Tum Somnun", "Medical", 1, false, "N/A", "Beige powder sleeping agent. Creates drowsiness for 1 IRP night. 4 doses. Addictive.", listOf(Req("Mundane","Lethargy",2),Req("Mundane","Silence",1))),
        Rec("Lumine Mentis", "Medical", 1, false, "Distilled Water", "Suppresses all intense emotion. Drowsiness/grumpiness. Mild drunkenness. Lasts 6 IRL hours.", listOf(Req("Mundane","Reduction",2),Req("Mundane","Endurance",1),Req("Mundane","Separation",1))),
        Rec("Hangover Cure", "Medical", 1, false, "Maple Syrup", "Mixed with water, alleviates hangover symptoms for 20 narrative minutes.", listOf(Req("Mundane","Clarity",2),Req("Mundane","Heat",1),Req("Mundane","Grace",1))),
        Rec("Ichor of Life", "Medical", 1, false, "Liquid Lifeforce", "Extends natural life by 10 years. Highly addictive. After effect wears off, body ages at double rate.", listOf(Req("Mundane","Life",3),Req("Mundane","Vigour",2),Req("Mundane","Balance",3),Req("Mundane","Endurance",3))),
        Rec("Breath of Life", "Medical", 2, true, "King's Ivy Oil", "Injected into torso; opens airways for breathing. Lasts 1 narrative hour.", listOf(Req("Air","Any",2),Req("Mundane","Curtailment",2),Req("Mundane","Purity",2),Req("Mundane","Order",1))),
        Rec("Tranquil Draught", "Medical", 2, false, "Distilled Water", "Calms mind and body for 2-3 narrative hours. Mildly lethargic. Highly addictive.", listOf(Req("Mundane","Peace",2),Req("Mundane","Lethargy",1),Req("Mundane","Impediment",1))),
        Rec("Coagulator", "Medical", 2, false, "N/A", "Powder cauterizes wounds and absorbs pooling blood on external application. DO NOT INGEST.", listOf(Req("Fire","Burning",1),Req("Mundane","Impediment",2),Req("Mundane","Slowness",1))),
        Rec("Pain Reducer", "Medical", 2, false, "Distilled Water", "Near-completely reduces faint to severe pain. Makes body very loose and difficult to control.", listOf(Req("Mundane","Vigour",1),Req("Mundane","Endurance",2),Req("Mundane","Peace",1))),
        Rec("St. Amaya's Draught", "Medical", 2, true, "Gislocinovi Juice", "Curbs Azhl Anemia infection after 5 emotes/30 min. Effectiveness depends on wound severity.", listOf(Req("Mundane","Reduction",3),Req("Mundane","Purity",2),Req("Mundane","Life",2),Req("Mundane","Impediment",2))),
        Rec("Hemo-Flow", "Medical", 2, false, "Distilled Water", "Speeds blood flow, halves time for other potions/drugs to take effect. Lasts 30 min. Small wounds become dangerous.", listOf(Req("Mundane","Life",2),Req("Mundane","Swiftness",1),Req("Mundane","Vigour",1))),
        Rec("Cartilage Bracer", "Medical", 2, false, "Bone Broth", "Grants iron-like durability to cartilage areas for 2 narrative hours.", listOf(Req("Mundane","Rigidity",3),Req("Mundane","Endurance",2),Req("Mundane","Connection",2),Req("Mundane","Order",1))),
        Rec("Sprog's Elixir", "Infernal", 2, true, "Lard or Undistilled Water + baby teeth x2 + rabbit/hare bones x2", "Anti-aging paste/lotion (aesthetic only). Lard base: thicker, covers head/hands/neck, up to 150 years. Water base: double volume at half potency. Effects persist until reversed with Fogey's Elixir. No effect on lifespan, health, or physical ability - aesthetic changes only. All IC teaching required. Requires Alchemy Feat.", listOf(Req("Mundane","Life",1),Req("Mundane","Vigour",1),Req("Mundane","Heat",2),Req("Mundane","Swiftness",2))),
        Rec("Fogey's Elixir", "Infernal", 2, true, "Lard or Undistilled Water + elder grey hair x2 + tortoise/turtle shell x2", "Aging paste/lotion (aesthetic only). Lard base: thicker, covers head/hands/neck, up to 150 years. Water base: double volume at half potency. Effects persist until reversed with Sprog's Elixir or subject naturally ages past the appearance. No effect on lifespan, health, or physical ability - aesthetic changes only. All IC teaching required. Requires Alchemy Feat.", listOf(Req("Mundane","Death",1),Req("Mundane","Curtailment",1),Req("Mundane","Coldness",2),Req("Mundane","Swiftness",2))),
        Rec("Draught of Incite", "Medical", 2, false, "Liquid Lifeforce + Salt Water", "Undead temporarily look and feel alive. Highly addictive. Lasts 1 day, 1 week cooldown.", listOf(Req("Mundane","Growth",3),Req("Mundane","Rigidity",2),Req("Mundane","Death",2),Req("Mundane","Courage",1),Req("Mundane","Connection",1))),
        Rec("Deadman's Cure", "Medical", 2, false, "Liquid Lifeforce + Oil", "Burned in censer; green fumes cause day-long coughing that clears magical maladies and necromantic plagues.", listOf(Req("Mundane","Rage",1),Req("Mundane","Grace",1),Req("Mundane","Heat",3),Req("Mundane","Death",1))),
        Rec("Waters of Life", "Medical", 3, false, "Distilled Water", "Applied to wounds; stimulates healing at double normal rate. Numbs wounds. Cannot heal fatal or internal injuries.", listOf(Req("Mundane","Life",3),Req("Mundane","Connection",2),Req("Mundane","Order",1),Req("Mundane","Grace",1),Req("Mundane","Vigour",3))),
        Rec("Muritor Elixir", "Medical", 3, true, "Saltwater + matching race blood", "Administered to Vampyr who lost 1/4 blood. Purges curse over 6 narrative hours if kept from feeding.", listOf(Req("Aether","Purity",3),Req("Aether","Clarity",4))),
        Rec("Organ Mender", "Medical", 3, false, "Mandragora Oil", "Mends minor internal damage over 1 emote post-consumption. Unconscious for 1 OOC day if internal injuries.", listOf(Req("Mundane","Life",2),Req("Mundane","Impediment",3),Req("Mundane","Swiftness",2),Req("Mundane","Order",2))),
        Rec("Fervor Concentrate", "Medical", 3, true, "Distilled Water", "Concoction: flushes impurities violently over 10-60 min. Salve: sterilizes infected wounds painfully.", listOf(Req("Earth","Growth",2),Req("Earth","Purity",1),Req("Fire","Burning",2),Req("Fire","Heat",1))),
        // ── Utility Lesser ──
        Rec("Air Purifier / Respirator", "Utility", 1, false, "Distilled Water", "Nullifies harmful toxins and inhalants in a 3x3x3 area over 2 emotes. Respirator version protects wearer for 20 min.", listOf(Req("Mundane","Separation",2),Req("Water","Purity",1),Req("Mundane","Death",1))),
        Rec("Glib Tongue", "Utility", 1, false, "Brook Water", "Tightens throat for 8 narrative hours; removes stutters, filler words, cracks. Confident tone of voice.", listOf(Req("Air","Agility",2),Req("Mundane","Grace",1),Req("Mundane","Sound",1))),
        Rec("Luminosity Potion", "Utility", 1, false, "Distilled Water", "Clear liquid emits torch-level artificial glow for 1 OOC day when aggravated.", listOf(Req("Mundane","Light",1),Req("Mundane","Endurance",1),Req("Mundane","Swiftness",1))),
        Rec("Boom Paste", "Utility", 1, false, "Bat Blood", "Applied to inner ear; amplifies hearing tenfold. Loud noises cause excruciating pain. Lasts 4 emotes.", listOf(Req("Mundane","Sound",2),Req("Mundane","Clarity",1),Req("Mundane","Fear",1))),
        Rec("Manic Brew", "Utility", 1, false, "Distilled Water + Rabid Blood", "Consumer loses reason for 7 emotes. Prone to physical outburst and biting. Cannot perceive speech.", listOf(Req("Mundane","Chaos",2),Req("Mundane","Instability",2))),
        Rec("Insulating Decoction", "Utility", 1, false, "Distilled Water + Camel Gut or Snow Rabbit Stomach", "Amplified resistance to heat or cold for 2 narrative hours. Pain perception suppressed.", listOf(Req("Mundane","Balance",2),Req("Mundane","Strength",1),Req("Mundane","Blindness",1))),
        Rec("Philter of Heith-Hedran", "Utility", 1, false, "Liquid Lifeforce", "Body enters suspended animation appearing dead. Soul journeys through Heith-Hedran. Lasts 1 hour or combat.", listOf(Req("Mundane","Peace",2),Req("Mundane","Death",2),Req("Mundane","Rigidity",2),Req("Mundane","Growth",1))),
        Rec("Witchtallow", "Infernal", 1, false, "Lard + Rakir x1 + 1/4 descendant blood", "A firm dark beige wax. Preserves genus in fresh blood - 5 uses. Can be dried to powder for faux blood in Blood Magic. Genus decays after 1 narrative day/3 OOC hours once blood is removed from host. All IC teaching required. Requires Alchemy Feat.", emptyList()),
        // ── Utility Higher ──
        Rec("Fortitude Oil", "Utility", 2, true, "Lard", "Applied to armor/clothing/tools; doubles normal endurance against slashes and stabs.", listOf(Req("Earth","Any",1),Req("Fire","Any",1),Req("Mundane","Strength",3),Req("Mundane","Endurance",2))),
        Rec("Scent Mask", "Utility", 2, false, "Lard", "Dissipates scent to neutral aroma of surroundings. Washes off with water.", listOf(Req("Mundane","Blindness",2),Req("Mundane","Endurance",2),Req("Mundane","Impediment",1),Req("Mundane","Dark",1))),
        Rec("Eventide Lure", "Utility", 2, false, "Brook Water", "Opalescent potion emitting a hum that lures animals and Fae within shout range for 10 emotes.", listOf(Req("Aether","Sound",2),Req("Aether","Vigour",3),Req("Mundane","Grace",2))),
        Rec("Warmth Potion", "Utility", 2, false, "Water 1:2", "Keeps user warm in cold conditions like blizzards for 1 narrative hour. Does not stop physical cold damage.", listOf(Req("Mundane","Vigour",2),Req("Mundane","Endurance",2),Req("Mundane","Heat",2))),
        Rec("Mermaid Skin Potion", "Utility", 2, false, "Water 1:2", "Treats cloth or silk to stay dry for 1 narrative day. Works on cloth/silk only.", listOf(Req("Mundane","Balance",4),Req("Mundane","Purity",4))),
        Rec("Gelatinous Salve", "Utility", 2, false, "Gelatinous Horror Jelly + 1 Jailor's Moss", "On contact with salt or fire, hardens to stone-like material. Cannot apply to soft surfaces.", listOf(Req("Mundane","Connection",3),Req("Mundane","Rigidity",2),Req("Mundane","Slowness",2))),
        Rec("Bowie Camouflage", "Utility", 2, false, "Lard", "Applied to light armor/clothing. Blends wearer into environment while standing still (color only).", listOf(Req("Air","Silence",4),Req("Mundane","Connection",2),Req("Mundane","Peace",2),Req("Mundane","Balance",2))),
        Rec("Persistence Philter", "Utility", 2, false, "Liquid Mana + Ground Focus Crystal", "Converts mana to arcane stamina. Expands stamina pool for long treks. Mana pool severely reduced.", listOf(Req("Mundane","Instability",3),Req("Aether","Vigour",2),Req("Mundane","Connection",2),Req("Mundane","Endurance",1))),
        Rec("Smoldering Light", "Utility", 2, false, "Tree Sap", "Glowing smoke resin applied to weapon; marks targets for 5 emotes even in darkness.", listOf(Req("Earth","Connection",1),Req("Mundane","Growth",3),Req("Mundane","Endurance",3),Req("Mundane","Light",2))),
        Rec("Acuity Potion", "Utility", 3, false, "Cow's Milk", "Enhances hearing, eyesight precision, and reflex perception for 10 combat emotes. Pupils slit to dots.", listOf(Req("Air","Grace",1),Req("Mundane","Clarity",2),Req("Mundane","Sound",2),Req("Mundane","Agility",2),Req("Mundane","Connection",1))),
        Rec("Arcana Flow", "Utility", 3, false, "Aqua Vitae + Liquid Mana", "See ebbs and flow of mana for 1 narrative hour. Magical entities glow. Can be treated onto a lens.", listOf(Req("Mundane","Clarity",2),Req("Mundane","Connection",2),Req("Mundane","Purity",1),Req("Mundane","Grace",1),Req("Mundane","Endurance",1))),
        Rec("Cat's Eye Potion", "Utility", 3, false, "Distilled Water", "Simulates redstone torch visibility in the dark for 2 narrative hours. Can be treated onto lens.", listOf(Req("Mundane","Dark",2),Req("Mundane","Endurance",2),Req("Mundane","Clarity",2),Req("Mundane","Connection",1))),
        Rec("Heat-Sight Potion", "Utility", 3, false, "Distilled Water", "Thermal vision for 2 narrative hours. Warm = red/orange; cold = blue/purple. Cannot see through walls.", listOf(Req("Mundane","Clarity",2),Req("Mundane","Heat",2),Req("Mundane","Connection",1),Req("Mundane","Endurance",1))),
        Rec("Water Breathing", "Utility", 3, false, "Briny Water", "Allows breathing underwater for 1 narrative hour (up to 1 day with Endurance).", listOf(Req("Water","Grace",2),Req("Mundane","Life",2),Req("Mundane","Connection",2),Req("Mundane","Death",1))),
        Rec("St. Felder's Vitality", "Utility", 3, true, "Blood Lotus Broth", "Consumer becomes highly hostile with red hue for 10 emotes. Nullifies fear; removes strategy. Cardiac risk with overuse.", listOf(Req("Mundane","Rage",3),Req("Mundane","Strength",3),Req("Mundane","Courage",2),Req("Mundane","Endurance",2))),
        Rec("Bottled Charm", "Utility", 3, false, "1 Kelpie Liver", "Mixed with a creature's excrement; attracts same species for 1 narrative hour.", listOf(Req("Mundane","Peace",2),Req("Mundane","Strength",2),Req("Mundane","Life",3))),
        Rec("Wyvern's Protection", "Utility", 3, true, "Adult Wyvern Scale", "Stone-like scales over torso for 1 narrative day. Equivalent to scale mail. Overuse causes petrification.", listOf(Req("Mundane","Strength",3),Req("Mundane","Growth",2),Req("Mundane","Agility",2),Req("Mundane","Balance",2))),
        Rec("Arkenlyte Lantern", "Utility", 3, false, "Liquid Mana", "Crystal lantern glowing at lantern level permanently. Shatters into harmless starlight display.", listOf(Req("Aether","Any",3),Req("Mundane","Endurance",2),Req("Mundane","Rigidity",2),Req("Mundane","Connection",3),Req("Mundane","Purity",3),Req("Mundane","Light",2))),
        Rec("Stag's Stamina", "Utility", 3, false, "Aqua Vitae + King's Ivy + Deer Heart", "False stamina boost for 1 narrative hour. Less fatigue and more energy. 2 emote onset in combat.", listOf(Req("Mundane","Growth",3),Req("Mundane","Vigour",3))),
        Rec("Lucid Waters", "Utility", 3, false, "Fish Oil", "Poured on eyes; see through murky water 8m from surface, 4m underwater for 2 narrative hours.", listOf(Req("Mundane","Clarity",4),Req("Mundane","Light",2),Req("Water","Endurance",3))),
        Rec("Nature's Barrier", "Utility", 3, false, "Ocean Water", "Applied to skin; adopts sandpaper consistency. Lasts 2 IRL hours.", listOf(Req("Mundane","Rigidity",2),Req("Mundane","Strength",2),Req("Mundane","Endurance",1))),
        Rec("Nymph's Dust", "Utility", 3, false, "N/A", "Scattered on dead organic material; drastically reduces weight for 10 emotes. Optional permanent infusion version.", listOf(Req("Air","Reduction",2),Req("Air","Swiftness",1),Req("Mundane","Balance",5),Req("Mundane","Agility",2))),
        Rec("Siegsmund's Candle", "Infernal", 3, true, "Lard + freshly cremated descendant ashes (within 3 OOC days)", "When burned: forces nearby ectoplasm to gleam and reveals phantoms. Mystics feel physically repelled. 5-block radius, [3] emotes to ignite, burns for the scenario. Gleam persists 3 emotes after leaving range. Physical contact with wax causes instant gleam. Requires aurum/marble tools for preparation, must be kept from sunlight mid-process. All IC teaching required. Requires Alchemy Feat.", listOf(Req("Mundane","Rigidity",2),Req("Mundane","Death",3),Req("Mundane","Connection",2),Req("Mundane","Light",2))),
        // ── Aesthetic ──
        Rec("Fume of Songs", "Aesthetic", 1, false, "Distilled Water", "Releases vapor playing a graceful, otherworldly song no descendant would know.", listOf(Req("Mundane","Sound",4),Req("Mundane","Balance",1),Req("Mundane","Grace",1))),
        Rec("Daydreaming Powder", "Aesthetic", 1, false, "Aqua Vitae", "Snorted; vivid lucid dream for 1 Saint's Hour. Full control. Disorientation on wake.", listOf(Req("Mundane","Peace",2),Req("Mundane","Order",2),Req("Mundane","Clarity",2))),
        Rec("Colored Candlelight", "Aesthetic", 1, false, "Distilled Water", "Wick burns with color-shifting flame through specified hues on loop.", listOf(Req("Mundane","Burning",2),Req("Mundane","Light",2),Req("Mundane","Agility",2),Req("Mundane","Growth",1))),
        Rec("Land's Nurture", "Aesthetic", 1, false, "Compost", "Applied to soil; helps reagents survive in foreign climates. Mild energy boost if ingested by descendants.", listOf(Req("Mundane","Life",3),Req("Mundane","Connection",2),Req("Mundane","Growth",2))),
        Rec("Contrabass Concoction", "Aesthetic", 1, false, "Lard", "Lowers voice to Basso Profondo range for 4 emotes while coating throat.", listOf(Req("Mundane","Sound",1),Req("Mundane","Connection",1),Req("Mundane","Order",1),Req("Mundane","Strength",1),Req("Mundane","Slowness",1))),
        Rec("Hair Rejuvenation Oil", "Aesthetic", 1, false, "Lard", "Causes hair to grow from bald spots. Amount of oil determines hair length.", listOf(Req("Mundane","Grace",2),Req("Mundane","Swiftness",2),Req("Mundane","Growth",4))),
        Rec("Glue Oil", "Aesthetic", 1, false, "Lard", "Powerful adhesive oil for repairs and construction.", listOf(Req("Mundane","Swiftness",1),Req("Mundane","Connection",2),Req("Mundane","Endurance",2))),
        Rec("Spring's Touch", "Aesthetic", 1, false, "Ground seeds + salt water", "Paint applied to floral material permanently altering its aesthetics based on infused material.", listOf(Req("Earth","Rigidity",1),Req("Mundane","Endurance",1),Req("Mundane","Peace",1))),
        Rec("Forge Dust", "Aesthetic", 1, false, "Volcanic Sand", "Red powder applied to metal object; heats it to forging point of ferrum when set in a forge.", listOf(Req("Mundane","Heat",2),Req("Mundane","Instability",1),Req("Mundane","Swiftness",3),Req("Mundane","Vigour",1))),
        Rec("Minute Meats", "Aesthetic", 1, false, "N/A", "Salt-like compound sprinkled on meat cooks it over [2] emotes without fire.", listOf(Req("Mundane","Swiftness",1),Req("Mundane","Heat",2),Req("Earth","Connection",1),Req("Fire","Balance",2))),
        Rec("St. Robert's Stomach", "Aesthetic", 2, false, "Distilled Water + Ground Charcoal", "Consumer can stomach practically anything for 1 narrative hour. Organs still damageable by inedibles.", listOf(Req("Mundane","Impediment",3),Req("Mundane","Peace",3),Req("Mundane","Endurance",2))),
        Rec("Eye Potion", "Aesthetic", 2, false, "Distilled Water + 25ml natural dye", "Changes eye color permanently until Reversion Potion used.", listOf(Req("Mundane","Connection",1),Req("Mundane","Grace",1),Req("Mundane","Clarity",1))),
        Rec("Skin Potion", "Aesthetic", 2, false, "Distilled Water + skin sample", "Changes skin color and texture to match sample. Permanent until Reversion Potion.", listOf(Req("Mundane","Connection",1),Req("Mundane","Growth",1),Req("Mundane","Swiftness",1))),
        Rec("Ear Potion", "Aesthetic", 2, false, "Distilled Water", "Grows or shrinks ears up to 4cm from original. Permanent until Reversion Potion.", listOf(Req("Mundane","Sound",1),Req("Mundane","Growth",2),Req("Mundane","Swiftness",1))),
        Rec("Hair Potion", "Aesthetic", 2, false, "Distilled Water + hair sample", "Changes hair color, length, and texture to match sample. Permanent until Reversion Potion.", listOf(Req("Mundane","Growth",1),Req("Mundane","Swiftness",1),Req("Mundane","Life",1),Req("Mundane","Grace",1))),
        Rec("Mason's Malleable", "Aesthetic", 2, false, "Aqua Vitae", "Soaking stone/gem in vat makes it malleable as clay for 1 narrative day. Returns to rigid after 6h drying.", listOf(Req("Water","Grace",1),Req("Water","Lethargy",2),Req("Mundane","Strength",3))),
        Rec("Alchemist Sugar", "Aesthetic", 2, false, "Aqua Vitae + Liquid Mana + Raw Sugar", "Addictive sweet powder. Large quantities cause euphoria, hypersensitivity, and distrust. Lasts 1 narrative hour.", listOf(Req("Mundane","Swiftness",1))),
        Rec("Revertion Potion", "Aesthetic", 2, false, "Distilled Water", "Reverts all Alteration potion effects over 5 minutes.", listOf(Req("Mundane","Reduction",1),Req("Mundane","Curtailment",2),Req("Mundane","Separation",1))),
        Rec("Korkoss'Varekan", "Aesthetic", 2, false, "Liquid Mana + Anorum dust", "Paint makes text only readable under moonlight on the specific day and hour it was written.", listOf(Req("Aether","Any",3),Req("Mundane","Endurance",2),Req("Mundane","Connection",2),Req("Mundane","Purity",3),Req("Mundane","Light",1))),
        Rec("Fisher's Lure", "Aesthetic", 2, false, "Chum / Ground Fish", "Fish within 5m calmly swim to bait and ignore each other. Lasts until bait depleted.", listOf(Req("Mundane","Strength",2),Req("Mundane","Courage",1),Req("Mundane","Peace",1),Req("Mundane","Endurance",1))),
        Rec("Lavaforging Oil", "Aesthetic", 2, false, "Oil", "Applied to metal; gives the appearance of freshly forged steel with flowing lava veins on second application.", listOf(Req("Mundane","Impediment",4),Req("Mundane","Lethargy",1),Req("Fire","Heat",4),Req("Mundane","Balance",2))),
        Rec("Starforging Oil", "Aesthetic", 2, false, "Oil", "Applied to metal; makes it appear as a shifting night sky with moving stars.", listOf(Req("Mundane","Swiftness",1),Req("Mundane","Endurance",2),Req("Mundane","Light",4),Req("Mundane","Clarity",2))),
        Rec("Stormforging Oil", "Aesthetic", 2, false, "Oil", "Applied to metal; short arcs of lightning dance across the surface with cloud-like fog.", listOf(Req("Mundane","Life",2),Req("Air","Swiftness",1),Req("Mundane","Strength",2),Req("Water","Peace",4))),
        Rec("Iceforging Oil", "Aesthetic", 2, false, "Oil", "Applied to metal; appears thickly iced over with gentle haze and cool touch.", listOf(Req("Mundane","Slowness",3),Req("Mundane","Strength",2),Req("Mundane","Connection",1),Req("Mundane","Freezing",2))),
        Rec("Lightforging Oil", "Aesthetic", 2, false, "Oil", "Applied to metal; glowing effect brightest at edges as if gems woven within.", listOf(Req("Mundane","Light",3),Req("Mundane","Purity",2),Req("Mundane","Vigour",1),Req("Mundane","Endurance",4))),
        Rec("Gemforging Oil", "Aesthetic", 2, false, "Warforging Oil + Lard", "Modifies warforging oil to apply its effect to gemstones.", listOf(Req("Mundane","Connection",4),Req("Mundane","Balance",2),Req("Mundane","Clarity",1))),
        Rec("Shadowforging Oil", "Aesthetic", 2, false, "Oil", "Applied to metal; inverse light-forging. Dark center with trapped glow at edges.", listOf(Req("Aether","Dark",3),Req("Mundane","Purity",2),Req("Mundane","Vigour",1),Req("Mundane","Endurance",4))),
        Rec("Warforger's Paint", "Aesthetic", 2, false, "Warforging Oil", "Injected into skin as tattoo giving the visual effect of chosen warforging oil. Optional Life symbols for permanence.", listOf(Req("Water","Impediment",2),Req("Mundane","Slowness",2),Req("Mundane","Growth",1),Req("Mundane","Life",3))),
        Rec("Beguiling Brew", "Infernal", 2, true, "Red Wine + Witchtallow x1", "Looks and tastes like red wine (no alcohol). When drunk in full, causes chronic fixation with the first subject noticed - spiraling into obsessive control or paranoid delusion. OOC consent required. All IC teaching required. Requires Alchemy Feat.", listOf(Req("Mundane","Connection",6),Req("Mundane","Instability",3),Req("Fire","Burning",2))),
        Rec("Humming In a Bottle", "Aesthetic", 2, false, "Distilled Water", "Stores up to 3 sentences of sound. Replays for 10 emotes when broken or opened.", listOf(Req("Mundane","Life",2),Req("Mundane","Endurance",1),Req("Mundane","Vigour",2),Req("Mundane","Sound",3))),
        Rec("Constraint Concoction", "Aesthetic", 2, false, "Liquid Mana + Focus Crystal", "Consumed; limits spells to non-lethal versions, doubling effective mana pool.", listOf(Req("Mundane","Impediment",3),Req("Aether","Curtailment",2),Req("Mundane","Weakness",2))),
        Rec("Lady Bean's Legumes", "Aesthetic", 3, false, "Pea or Legume", "Within 3m of sleep-deprived individual; triggers a harsh rib-jolt to prevent sleep. Cannot overpower magic sleep.", listOf(Req("Mundane","Vigour",3),Req("Mundane","Rage",3),Req("Mundane","Poison",2))),
        Rec("St. Tobias' Boone", "Aesthetic", 3, false, "1 ingot Molten Aurum", "Metal quenched in oil gains a perfect luster golden hue. Aesthetic only.", listOf(Req("Water","Any",6),Req("Mundane","Heat",3),Req("Earth","Connection",4),Req("Mundane","Purity",2))),
        Rec("Inheritance Tonic", "Aesthetic", 3, false, "Aqua Vitae", "Consumer's alchemical mutations pass to children and grandchildren within 10 OOC weeks.", listOf(Req("Aether","Any",1),Req("Water","Any",1),Req("Mundane","Life",1),Req("Mundane","Endurance",2),Req("Mundane","Growth",2),Req("Mundane","Rigidity",2),Req("Mundane","Balance",1),Req("Mundane","Connection",4))),
        Rec("Essence of Freefall", "Aesthetic", 3, false, "Aqua Vitae or Liquid Mana + Alchemist Sugar", "Consumed outside combat; buoyant, float 1 foot off ground. Ends if threatened; 4-emote stun.", listOf(Req("Mundane","Balance",3),Req("Mundane","Separation",2))),
        Rec("Wonksrot", "Infernal", 3, true, "1/4 descendant blood + Tongue of Wonk", "Black liquid. Progressive amphibious mutation over 3 narrative hours - slick skin, warts, webbed digits. Permanent if untreated. Cure: leeches before hour 3, or leeches + 3 Liquid Purifiers after. All IC teaching required. Requires Alchemy Feat.", listOf(Req("Mundane","Poison",2),Req("Mundane","Fear",2),Req("Mundane","Growth",1))),
        // ── Mutation ──
        Rec("Transmutation Elixir (Base)", "Mutation", 2, false, "Recipient's Blood", "Base for all Lesser Mutations. Add additional symbols for the specific mutation desired.", listOf(Req("Water","Any",2),Req("Mundane","Connection",7),Req("Mundane","Life",5),Req("Mundane","Growth",4),Req("Mundane","Endurance",3))),
        Rec("Augmented Senses", "Mutation", 2, false, "Recipient's Blood", "Slightly above-average smell, hearing, or sight. Susceptible to sensory overload causing seizure.", listOf(Req("Water","Any",2),Req("Mundane","Connection",7),Req("Mundane","Life",5),Req("Mundane","Growth",4),Req("Mundane","Endurance",3),Req("Mundane","Order",2),Req("Mundane","Sound",2),Req("Mundane","Courage",2),Req("Mundane","Clarity",2))),
        Rec("Heightened Dexterity", "Mutation", 2, false, "Recipient's Blood", "Superior dexterity and hand-eye coordination. Can dodge single arrow with [2] emote focus. Weakened constitution.", listOf(Req("Water","Any",2),Req("Mundane","Connection",7),Req("Mundane","Life",5),Req("Mundane","Growth",4),Req("Mundane","Endurance",3),Req("Mundane","Agility",2),Req("Mundane","Swiftness",2),Req("Mundane","Vigour",2))),
        Rec("Natural Armament", "Mutation", 2, false, "Recipient's Blood", "Natural weapons (up to 2m) OR natural armor (up to 3 body segments). Not both from one dose.", listOf(Req("Water","Any",2),Req("Mundane","Connection",7),Req("Mundane","Life",5),Req("Mundane","Growth",4),Req("Mundane","Endurance",3),Req("Mundane","Rigidity",2),Req("Mundane","Impediment",2),Req("Mundane","Grace",2))),
        Rec("Bolstered Strength", "Mutation", 2, false, "Recipient's Blood", "Passively exceeds racial max strength. 4-emote exertion boosts to next tier. Causes continuous wheezing.", listOf(Req("Water","Any",2),Req("Mundane","Connection",7),Req("Mundane","Life",5),Req("Mundane","Growth",4),Req("Mundane","Endurance",3),Req("Mundane","Strength",2),Req("Mundane","Rigidity",2),Req("Mundane","Courage",2))),
        Rec("Hypermetabolism", "Mutation", 2, false, "Recipient's Blood", "Heals at double rate. Lesser injuries: 1 OOC day. Greater: 1 OOC week. Cannot clot blood from mundane sources.", listOf(Req("Water","Any",2),Req("Mundane","Connection",7),Req("Mundane","Life",5),Req("Mundane","Growth",4),Req("Mundane","Endurance",3),Req("Mundane","Swiftness",2),Req("Mundane","Vigour",2),Req("Mundane","Peace",2))),
        Rec("Healthy Body", "Mutation", 2, false, "Recipient's Blood", "Lungs act as air purifier. Resistant to mundane diseases and necromantic pestilences. Causes hypochondria and migraines.", listOf(Req("Water","Any",2),Req("Mundane","Connection",7),Req("Mundane","Life",5),Req("Mundane","Growth",4),Req("Mundane","Endurance",3),Req("Mundane","Purity",2),Req("Mundane","Order",2),Req("Mundane","Peace",2))),
        Rec("Moulder's Tincture", "Mutation", 2, false, "N/A", "Applied to living organisms to make flesh as malleable as clay. Via syringe or vat.", listOf(Req("Water","Any",3),Req("Mundane","Grace",5),Req("Mundane","Reduction",4),Req("Mundane","Purity",3),Req("Mundane","Clarity",3),Req("Mundane","Balance",2),Req("Mundane","Peace",2))),
        Rec("Bogodan's Clay", "Mutation", 2, false, "Lard", "Malleable flesh/bone substitute. Repairs, maintains, and modifies biological structures.", listOf(Req("Earth","Any",2),Req("Mundane","Connection",5),Req("Mundane","Life",4),Req("Mundane","Growth",4),Req("Mundane","Endurance",3),Req("Mundane","Grace",1))),
        Rec("Homunculi Solution", "Mutation", 3, false, "Black Bile + Yellow Bile + Blood + Phlegm", "Creates a Homunculi body. Requires all four humours as base.", listOf(Req("Mundane","Life",8),Req("Mundane","Vigour",5),Req("Mundane","Connection",5),Req("Mundane","Peace",4),Req("Mundane","Rage",4),Req("Mundane","Courage",4),Req("Mundane","Balance",4),Req("Mundane","Sound",3),Req("Mundane","Heat",3),Req("Mundane","Order",2))),
        Rec("Vitae of Rebirth", "Mutation", 3, false, "Black Bile + Yellow Bile + Blood + Phlegm of the Individual", "Rebirth elixir. All four humours must come from the specific individual.", listOf(Req("Fire","Any",5),Req("Mundane","Life",7),Req("Mundane","Connection",5),Req("Mundane","Vigour",5),Req("Mundane","Peace",4),Req("Mundane","Rage",4),Req("Mundane","Balance",4),Req("Mundane","Fear",4),Req("Mundane","Heat",3),Req("Mundane","Sound",3),Req("Mundane","Rigidity",3),Req("Mundane","Order",2),Req("Mundane","Death",2)))
    )

    // ── Runes ─────────────────────────────────────────────────────────────────

    val RUNES = listOf(
        Rune("Water","Primary Matter","Rivers, seas, oceans, fluidity","Fleeting and calm. Mother to steam when bound to fire, fog when bound to air, and filth when bound to earth."),
        Rune("Earth","Primary Matter","Sturdiness, patience, steadiness, knowledge","Wise, obedient, malleable and stalwart. Father to cinder when bound to fire, dust when bound to air, and filth when bound to water."),
        Rune("Air","Primary Matter","Speed, chaos, quick-willed emotion","Sporadic and swift. Mother to smoke when bound to fire, dust when bound to earth, and fog when bound to water."),
        Rune("Fire","Primary Matter","Fury, anger, pain, raw chaos","Hot and furious. Father to steam when bound to water, cinder when bound to earth, and smoke when bound to air."),
        Rune("Flora","Secondary Matter","Plants, growth, nature","The life which makes up the natural world; binding the earth to the natural cycle."),
        Rune("Ice","Secondary Matter","Stasis, preservation, cold","The frozen form of water, representing stasis and preservation in crystalline form."),
        Rune("Lightning","Secondary Matter","Justice, swiftness, unexpected force","Both orderly and chaotic; swift and strong, dissipating with the whip of wind."),
        Rune("Smoke","Secondary Matter","Obscurity, suffocation, transience","The ethereal offspring of fire and air, obscuring and choking."),
        Rune("Fauna","Secondary Matter","Beasts, instinct, the wild","The rune of animal life, the beasts and creatures that roam the mortal plane."),
        Rune("Ferrum","Secondary Matter","Industry, mortality, base metal","Iron in its purest conceptual form, the metal of mortals and industry."),
        Rune("Metal","Secondary Matter","Certainty, stubbornness, conductivity","Firm and orderly. Certainty and stubbornness; product of fire, water and earth combined."),
        Rune("Aurum","Secondary Matter","Nobility, permanence, divine metal","Gold in its conceptual form, the noble metal associated with divinity and permanence."),
        Rune("Stone","Secondary Matter","Endurance, foundation, antiquity","The bones of the earth, unyielding and ancient."),
        Rune("Dirt","Secondary Matter","Fertility, humility, burial","The loose and fertile skin of the earth, from which life springs."),
        Rune("Mud","Secondary Matter","Filth, mixture, primordial","The union of water and earth in its most base form."),
        Rune("Steam","Secondary Matter","Transformation, ascension, heat","The heated breath of water ascending toward the sky."),
        Rune("Lava","Secondary Matter","Destruction, renewal, primal force","The molten blood of the earth, fire and stone made one."),
        Rune("Distilled Water","Secondary Matter","Purity of substance, cleansing","Water purified to its essence, devoid of impurity."),
        Rune("Aqua Vitae","Secondary Matter","Alchemy, life-giving, transformation","The water of life, an alchemical base of great importance."),
        Rune("Mana","Secondary Matter","Magic, potential, arcane fuel","The raw essence of magical energy in liquid or conceptual form."),
        Rune("Blood","Secondary Matter","Vitality, sacrifice, lineage","The vital fluid of mortal life, carrier of genus and essence."),
        Rune("Lard","Secondary Matter","Sustenance, stored energy, excess","Rendered fat, the stored energy of living things."),
        Rune("Death","Primary Concepts","Crypts, undead, endings, loss","The cessation of life, the final silence. Not evil in itself but the natural terminus."),
        Rune("Dark","Primary Concepts","Shadow, void, the unknown","Abyssal and eternal. Shadow and shade; suffocation and cold, but also spaciousness and warmth."),
        Rune("Balance","Primary Concepts","Harmony, neutrality, equilibrium","The equilibrium between all forces, the fulcrum upon which creation rests."),
        Rune("Light","Primary Concepts","Clarity, truth, illumination","Clarity and constant. Understanding and true perception; warmth and the foreseeable."),
        Rune("Life","Primary Concepts","Birth, growth, sentience","Sentience, animation, consciousness and spirit. A physical and ethereal heartbeat."),
        // Secondary Concepts
        Rune("Destruction","Secondary Concepts","Ruin, entropy, annihilation","The unmaking of things, the dissolution of form and order."),
        Rune("Silence","Secondary Concepts","Emptiness, absence, muting","Emptiness, absence, the antithesis of power. Also interpreted as nothingness or void."),
        Rune("Chaos","Secondary Concepts","Disorder, unpredictability, potential","The primal disorder from which all patterns emerge and to which they return."),
        Rune("Power","Secondary Concepts","Strength, dominion, authority","Raw force and strength; bloodbound muscles, a king's reign, the fury of flame, the grip of Gods."),
        Rune("Order","Secondary Concepts","Law, structure, predictability","Structure, law, the binding of chaos into pattern and meaning."),
        Rune("Sound","Secondary Concepts","Communication, resonance, music","Vibration and resonance, the carrier of meaning through the air."),
        Rune("Creation","Secondary Concepts","Making, birth, genesis","The act of bringing into being, the opposite of destruction."),
        Rune("Pull/Draining","Secondary Concepts","Extraction, gravity, magnetism","The force of claiming, taking from others. Primal action to take away."),
        Rune("Lunar","Secondary Concepts","Cycles, tides, unease, reflection","The influence of the moon, tides and cycles. Also interpreted as unease."),
        Rune("Astral","Secondary Concepts","Stars, cosmos, the beyond","Of the stars and celestial bodies, the cosmic and otherworldly."),
        Rune("Solar","Secondary Concepts","Warmth, comfort, constancy","The influence of the sun, warmth and constancy. Also interpreted as comfort."),
        Rune("Push/Giving","Secondary Concepts","Generosity, projection, force","The force of bestowing, granting to others what is yours."),
        Rune("Connection","Secondary Concepts","Bond, attachment, unity","The binding of one thing to another, relationships and links."),
        Rune("Up/Lifting","Secondary Concepts","Ascension, elevation, hope","Ascension, elevation, the act of rising above."),
        Rune("Growth","Secondary Concepts","Expansion, maturation, flourishing","The increase and expansion of living things and ideas."),
        Rune("Reduction","Secondary Concepts","Diminishment, concentration, distillation","The diminishing and shrinking of things to their essence."),
        Rune("Down/Falling","Secondary Concepts","Descent, gravity, humility","Descent, the pull of gravity, the act of lowering."),
        Rune("Separation","Secondary Concepts","Division, isolation, severance","The sundering of bonds, the division of unified things."),
        Rune("Reinforce","Secondary Concepts","Fortification, support, hardening","The strengthening and bolstering of existing structures or bonds."),
        Rune("Close","Secondary Concepts","Sealing, ending, protection","The sealing and shutting of passages, both physical and metaphysical."),
        Rune("Open","Secondary Concepts","Revelation, beginning, access","The unsealing and revealing of passages and hidden things."),
        Rune("Weaken","Secondary Concepts","Erosion, vulnerability, softening","The undermining and eroding of strength and structure."),
        // Primary States
        Rune("Hardiness","Primary States","Toughness, resilience, durability","The quality of being tough and resilient, resistant to damage."),
        Rune("Coarse","Primary States","Roughness, rawness, unrefined","Rough, unrefined texture and quality."),
        Rune("Blunt","Primary States","Force, broadness, imprecision","Without edge or point, broad and forceful rather than precise."),
        Rune("Sharp","Primary States","Precision, cutting, clarity","Keen-edged and precise, cutting and piercing."),
        Rune("Smooth","Primary States","Refinement, frictionless, polish","Even and refined in texture, without friction."),
        Rune("Fragility","Primary States","Delicacy, brittleness, vulnerability","The quality of being easily broken, delicate and brittle."),
        Rune("Freezing","Primary States","Stasis, crystallization, preservation","The state of extreme cold, the transformation of liquid to solid."),
        Rune("Coldness","Primary States","Numbness, withdrawal, stillness","Below the warmth of life, the chill of absence."),
        Rune("Heat","Primary States","Energy, activity, passion","Above the baseline, the warmth of activity and energy."),
        Rune("Burning","Primary States","Consumption, agony, transformation","Extreme heat, the state of active consumption by fire."),
        Rune("Weak","Primary States","Low dose, gentle, minimal","Low potency or strength, the minimum viable force."),
        Rune("Moderate","Primary States","Medium dose, balanced, steady","Middle potency, balanced force neither too much nor too little."),
        Rune("Strong/Strength","Primary States","High dose, intense, powerful","High potency, great force and intensity."),
        // Secondary States
        Rune("Fear","Secondary States","Terror, anxiety, caution","The primal response to threat, the instinct to flee or freeze."),
        Rune("Hate","Secondary States","Loathing, enmity, rejection","Intense aversion and hostility toward another."),
        Rune("Confusion","Secondary States","Bewilderment, fog, disorientation","The state of disordered thought, inability to comprehend."),
        Rune("Clarity","Secondary States","Understanding, lucidity, focus","The state of clear understanding and perception."),
        Rune("Love","Secondary States","Affection, devotion, bond","Deep affection and connection, the binding of hearts."),
        Rune("Courage","Secondary States","Bravery, resolve, defiance","The will to act despite fear, the strength of spirit."),
        Rune("Impediment","Secondary States","Obstruction, resistance, blocking","Obstruction and hindrance, that which slows or blocks."),
        Rune("Fluidity","Secondary States","Adaptability, grace, flow","The quality of flowing freely, adaptability and grace."),
        Rune("Continuity","Secondary States","Persistence, endurance, unbroken","Unbroken persistence, the quality of enduring without interruption."),
        Rune("Agility","Secondary States","Nimbleness, dexterity, quickness","Quick and nimble movement, dexterity of body or mind."),
        Rune("Rebirth","Secondary States","Renewal, cycles, phoenix","The cyclical return from ending to beginning, renewal after death."),
        Rune("Swiftness","Secondary States","Speed, haste, rapidity","Great speed and rapidity of movement or thought."),
        Rune("Endurance","Secondary States","Stamina, perseverance, marathon","The capacity to withstand hardship over long duration."),
        Rune("Curtailment","Secondary States","Truncation, limit, cut short","The cutting short of something, premature ending."),
        Rune("Slowness","Secondary States","Deliberation, patience, crawl","Reduced speed, deliberation, the opposite of haste."),
        Rune("Rigidity","Secondary States","Stiffness, inflexibility, unyielding","Inflexible stiffness, resistance to bending or change."),
        Rune("Rage","Secondary States","Fury, berserking, volcanic","Explosive, uncontrolled fury beyond ordinary anger."),
        Rune("Vigour","Secondary States","Vitality, energy, robustness","Robust vitality and energetic strength."),
        Rune("Instability","Secondary States","Volatility, precariousness, teetering","The state of being prone to change or collapse."),
        Rune("Empowering","Secondary States","Enablement, uplift, granting","The act of granting strength or capability to another."),
        Rune("Grace","Secondary States","Elegance, beauty, divine favor","Elegant refinement and beauty of movement or spirit."),
        Rune("Lethargy","Secondary States","Drowsiness, inaction, torpor","Drowsy inactivity and lack of energy or motivation."),
        Rune("Peace","Secondary States","Tranquility, rest, serenity","Tranquility and the absence of conflict or disturbance."),
        Rune("Time","Secondary States","Duration, aging, chronology","The progression of moments, the river that carries all things."),
        Rune("Poison","Secondary States","Toxin, corruption, bane","Substances harmful to living things, corruption of the body."),
        Rune("Purity","Secondary States","Cleanliness, sanctity, innocence","Freedom from contamination, the state of being uncorrupted."),
        Rune("Space","Secondary States","Distance, volume, emptiness","The dimension of distance and volume, the container of all matter."),
        // Existence Runes
        Rune("The Mortal Plane","Existence Runes","Realm, existence, the world","The fundamental rune representing the realm of mortality itself, the plane upon which all mortal life exists."),
        Rune("Aether","Existence Runes","Void, heavens, the intangible","The quintessential element beyond the four base elements, representing the substance of the heavens and the void between."),
        Rune("Flesh","Existence Runes","Mortality, living form, sentience","Fueled by the essence of blood and bound only to those who bear true minds. Expression of mortality. Used to create or summon beings of flesh."),
        Rune("Flora","Existence Runes","Natural life, growth, cycles","The life which makes up the world; binding the earth to the natural cycle. Used to create or summon beings of flora."),
        Rune("Ethereal","Existence Runes","Spectral, otherworldly, immaterial","Otherworldly creatures not native to mortal planes. Hazardous invasion or unnatural dawn of life. Used to create or summon ethereal entities."),
        Rune("Divinity","Existence Runes","Gods, divine beings, supreme power","An enigma operating in theory. Unknown whether it may truly bring about the presence of Aenguls, Daemons, Spirits, or antediluvian forces."),
        // Totality Runes
        Rune("Mortality","Totality Runes","Mortal planes, physical realms","Reserved for summoning beings of physical form from planes that host them. Aos and Eos, the sides of the coin."),
        Rune("Transcendence","Totality Runes","Chaos realms, distortion, the Void","The distortion of transcendental realms, failed divine creations or mortal planes devastated beyond recognition. No true life supports itself there."),
        Rune("Sacrosanctum","Totality Runes","Divine realms, Aengudaemonic planes","Divine, sacrosanct realms - the foreign pages of a book written by greater beings. Val'garis, Bastille, the Nebula, the Seven Skies."),
        // Force Runes
        Rune("Power","Force Runes","Fuel for volatile rituals, empowerment","Raw force and strength; bloodbound muscles, a king's lordly reign, the fury of flame, the grip of Gods and the will of man."),
        Rune("Draining","Force Runes","Taking, claiming, extraction","The ability to claim; to take from others what one desires. Primal action to take away life, blood, essence."),
        Rune("Binding","Force Runes","Slavery, control, permanent bonds","Shackles ever-empowered and never broken; only unlocked by the master. Genus-fueled bonds that defy time and rust.")
    )

    // ── Ritual Rites ─────────────────────────────────────────────────────────

    val PALLID_RITES = listOf(
        PallidRite(
            name = "Ensorcell Flesh",
            tier = "Lesser",
            minGenus = 1, recommendedGenus = 1, maxSymbols = 3,
            duration = "1 OOC day",
            description = "By invoking a single element on an individual within a ritual circle, a blood mage can imbue a part of their body with a visual and/or mental effect maintained through baleful inscription.",
            baseRune = "Mortality, Flesh, Power, Any Elemental",
            anointed = false,
            notes = "Purely aesthetic effects — fire may produce ember glow, water may cause rippling textures, dark may bend shadows, etc. Requires runic inscription on body (blood, tattoo, brand, or scar) to maintain. If inscription is disturbed, ensorcellment ceases. Entities without genus require an additional Rune of Life (+1 genus). May only be attempted once per OOC day by all involved.",
            rollTable = listOf(RollThreshold("Lesser lead", listOf("Hazard" to "1–10", "Success" to "11+")), RollThreshold("Greater lead", listOf("Hazard" to "1–5", "Success" to "6+"))),
            subtabs = emptyList()
        ),
        PallidRite(
            name = "Invent",
            tier = "Lesser",
            minGenus = 2, recommendedGenus = 6, maxSymbols = 4,
            duration = "2 OOC weeks",
            description = "The process of creation — the construement of armaments, garbs, or even fabled relics through the Pallid Rites of Gilding, Engorging, or Blaspheming.",
            baseRune = "Any Elemental (inverted at core)",
            anointed = false,
            notes = "An elemental rune must always be inscribed at the core of the circle, inverted. Gild and Engorge are self-RPed (Lesser Rite rules). Blaspheme requires ST oversight and functions as a Greater Rite. Must be led by 2 Greater Blood Mages for Blaspheme. May only be attempted once per 2 OOC weeks by all involved.",
            rollTable = listOf(RollThreshold("Gild/Engorge", listOf("Hazard" to "1–12", "Success" to "13+")), RollThreshold("Blaspheme", listOf("Catastrophic" to "1–12", "Mishap" to "13–17", "Success" to "18+"))),
            subtabs = listOf(
                RiteSubtype("Gild", "Draining, Any Elemental",
                    "Consecrates a bladed weapon with the rune of draining. Creates a Gilded Weapon — conducts blood, self-sharpens on contact, inflicts serrated wounds, and aesthetically multiplies bloodshed. Corcituri/Moroi may feed via the weapon (1/3 equivalent). Requires ST approval for the item."),
                RiteSubtype("Engorge", "Power, Any Elemental",
                    "Fixates a piece of clothing/armor with the rune of power. Creates Engorged Garb — when bloodied and activated, unfeebles magical weakness (Voidal, Naztherak, Mysticism, Necromancy) but disables those magics. 10 emotes to activate/deactivate. Cannot be used mid-combat. Requires ST approval."),
                RiteSubtype("Blaspheme", "Freeform",
                    "Freeform MArt creation. Circle inscribed with as many relevant runes as possible. Additional magics of any origin may be cast into the circle. Requires MArt posted and approved prior to attempting. If creation fails, reattempt after 2 OOC weeks. Requires 2 Greater Blood Mages and ST oversight.")
            )
        ),
        PallidRite(
            name = "Anoint",
            tier = "Greater",
            minGenus = 3, recommendedGenus = 8, maxSymbols = 5,
            duration = "1 OOC week",
            description = "The rite of stagnation and consecration — to muffle and anoint a room in bloodied sanctification, creating a zone where occult rites may be pursued with greater safety and a +3 modifier.",
            baseRune = "Silence, Life",
            anointed = true,
            notes = "Creates a 5×5m ritual circle at the room's core; maximum room size 30×30m. Grants +3 modifier to all Blood Magic rite rolls within. Anointed zones are soundproofed and resistant to rite-failure damage. Requires ST-approved sign. Destroyed with 6 direct strikes to core circle. Must be led by 2 Greater Blood Mages. Cannot stack (no double-anointing).",
            rollTable = listOf(RollThreshold("Anoint", listOf("Catastrophic" to "1–6", "Mishap" to "7–12", "Success" to "13+"))),
            subtabs = emptyList()
        ),
        PallidRite(
            name = "Warping",
            tier = "Greater",
            minGenus = 4, recommendedGenus = 12, maxSymbols = 6,
            duration = "ST approval required",
            description = "The art of traversal and summoning — either conjuring an entity or object, or opening a bleeding rift that spans vast distances or between planes entirely.",
            baseRune = "Freeform",
            anointed = true,
            notes = "Every attempt requires express ST approval. Must be led by 2 Greater Blood Mages. Hard PK clause for all participants (may SS before roll). Circle inscribed with as many relevant runes as possible to describe entity/destination. Summoned entities are never docile — neutral at best, often hostile.",
            rollTable = listOf(RollThreshold("Warping", listOf("Catastrophic" to "1–7", "Mishap" to "8–14", "Success" to "15+"))),
            subtabs = listOf(
                RiteSubtype("Hail", "Freeform",
                    "Summons an entity, object, or force. Inscribe runes to describe the target (e.g. water, flesh, divinity, mortality, power for a hydra). Specific/named entities need additional reagents. Hard PK clause for all present. Conducting inside city/lair/capital requires RO consent."),
                RiteSubtype("Embark", "Freeform",
                    "Opens a bleeding rift for traversal across distance or between planes. Inscribe runes to describe destination (e.g. metal, fire, mortality, sacrosanctum, flora for Ulthradulite). Rifts last 1 narrative day. Hard PK clause. Return trips need no roll, just genus and mages.")
            )
        )
    )

    // ── Bloodbending ──────────────────────────────────────────────────────────

    val BLOODBENDING = listOf(
        Bloodbend(
            name = "Hemorrhaging",
            tier = "Lesser",
            isAbility = true,
            cost = "Free (1st use; 2nd for Greater); +1 genus per additional use",
            description = "A raw, brutal use of bloodbending — incited by performing a bashing action like a punch or kick, violently mirroring its force into the target's bloodstream.",
            notes = "5-emote cooldown after each use. Lesser: 1 free use per encounter. Greater: 2 free uses. Further uses cost 1 genus each. Cantrip form: wrench palm in gesture to cause nosebleeds, pounding heart, bleeding from ears/gums at 16m range — no combat interference."
        ),
        Bloodbend(
            name = "Haemostasis",
            tier = "Lesser",
            isAbility = false,
            cost = "Varies by subtype",
            description = "A conglomeration of lesser bloodbending arts — from noncombative genus extraction and wound healing to bloodloss clotting. Contains Scabbing, Sealing, and Siphoning.",
            notes = "Scabbing: combative/noncombative, seals minor wounds and cleans blood. Sealing: noncombative only, mends wounds (scales with mages — 1 mage seals 6in wounds, 2 mages 9in, 3 mages all non-lethal). Siphoning: noncombative only, blood transfusion between same-race willing participants."
        ),
        Bloodbend(
            name = "Sanguine Flow",
            tier = "Greater",
            isAbility = true,
            cost = "1 unit",
            description = "The compression of a pool of blood within both palms, before jettisoning it forth in a bubble that soars through the air, combusting in a bashing radial bloodburst.",
            notes = "Requires a pool of blood to compress. Projectile detonates on impact in a radial burst. Bashing damage, not piercing. 1 genus per use."
        ),
        Bloodbend(
            name = "Tearing",
            tier = "Greater",
            isAbility = true,
            cost = "0 (uses target's blood)",
            description = "The peak of bloodbending — violently bisecting, dismembering, disemboweling, or otherwise rending an individual in execution.",
            notes = "Target must be incapacitated with no avenue for escape. Requires OOC consent from victim. Does NOT necessitate a PK. Cannot be used in active combat unless allowed by ST during events."
        )
    )

    // ── Meta Rites ────────────────────────────────────────────────────────────

    val META_RITES = listOf(
        MetaRite(
            name = "Invoke Insight",
            rite = "Connection",
            leadRequirement = "TA-only",
            description = "Freeform — requires 1 count of teacher's genus imbued in prospect's body and Eireamhan's signet on forehead. OOC consent required, not IRP."
        ),
        MetaRite(
            name = "Embody Enlightenment",
            rite = "Progression",
            leadRequirement = "Greater leads + 1 assistant",
            description = "Ascends a Lesser Blood Mage to Greater. Must know all Lesser abilities first. Led by a Greater BM + 1 assistant of either tier. Freeform in a ritual circle."
        ),
        MetaRite(
            name = "Invoke Ignorance",
            rite = "Disconnection",
            leadRequirement = "Self only",
            description = "Circle of alternating Silence and Draining runes in a loop; caster inscribes Power and kneels. Strips all Blood Magic knowledge. Lesser BM: effects fade in 1 OOC week. Greater BM: Exsanguination is permanent even after disconnection."
        )
    )

    // ── Genus data ────────────────────────────────────────────────────────────

    val GENUS_UNITS = listOf(
        GenusUnit("Musin, Hou-Zi, Wonks, & Zevn", 1),
        GenusUnit("Zevn'kiel, Sprites, & Withered Moroi", 2),
        GenusUnit("Descendants, Kharajyr, & Thirsting Moroi", 3),
        GenusUnit("High Elves, Voidal Magi, Zar'ei, Mori'quessir, & Epiphytes", 4),
        GenusUnit("Nephilim, Tree Lords, Zar'akal, & Demi-Djinn [Phase 2]", 5),
        GenusUnit("Siliti & Quenched Moroi", 6),
        GenusUnit("Demi-Djinn [Phase 3]", 7),
        GenusUnit("Drakes, Dragons, & Voidal Horrors", 16)
    )

    /**
     * Symptoms by remaining genus, ordered from most to fewest units, ending at zero. The unit
     * count is carried only in the label text, so the entries hold no number to compare against.
     * Nothing is listed above 2 units remaining.
     */
    val GENUS_EFFECTS = listOf(
        GenusEffect("2 units remaining", "Rapid breathing, fatigue, sweating, unease. Movement reduced by 1m per emote."),
        GenusEffect("1 unit remaining",  "Severe weariness, confusion, profuse sweating, drowsiness. Unable to cast spells or perform combative actions including sprinting."),
        GenusEffect("0 units",           "Nigh-organ failure, unconscious. Perish in 4 emotes unless Sealed, stabilized, or transfused. If spared: unconscious for 1 OOC hour, no genus use until fully regenerated.")
    )

    /**
     * Label-to-text pairs, kept as a list so their display order stays fixed. Blood Mages
     * regenerate over twice the span of non-Blood Mages, 2 OOC days against 1. The dead-body rule
     * rounds down; with the counts in GENUS_UNITS, a 3-unit Descendant drops to 1, a 16-unit Drake
     * to 8, and a 1-unit Musin to 0.
     */
    val RECOVERY_INFO = listOf(
        "Non-Blood Mages"  to "Regenerate all genus in 1 OOC day (unless lorepage states otherwise).",
        "Blood Mages"      to "Regenerate all genus in 2 OOC days (due to Exsanguination bane).",
        "Fresh Blood"      to "Genus decays in spilt blood after 1 narrative day or 3 OOC hours. Cannot be stored.",
        "Dead Bodies"      to "Genus almost-instantly halves (rounded down) upon death."
    )

    /**
     * Kept as a list of pairs rather than a map because "+1" is the key of two entries. Kotlin's
     * toMap keeps only the last value for a repeated key, so it would drop the genus line. The
     * bonuses add up. For example, 4 extra genus units give +2, one extra Greater Blood Mage gives
     * +2, and an Anointed zone gives +3, for +7 in all. Against the Warping table (Success 15+), a
     * roll of 8 then reaches 15. The +3 zone bonus matches the +3 modifier in the Anoint rite's
     * description.
     */
    val ROLL_MODIFIERS = listOf(
        "+1" to "per 2 extra units of Genus provided beyond rite cost",
        "+1" to "per extra Lesser Blood Mage beyond minimum required",
        "+2" to "per extra Greater Blood Mage beyond minimum required",
        "+3" to "if performed in an Anointed ritual zone"
    )

    /**
     * Tab titles in display order. They follow the section headings above: Ritual Rites,
     * Bloodbending, Meta Rites and Genus data.
     */
    val RITUAL_SUBTABS = listOf("Pallid Rites", "Bloodbending", "Meta", "Genus")

    // Every distinct symbol name found across all reagents, alphabetically sorted
    /**
     * Each symbol name appears once, sorted alphabetically.
     */
    val ALL_SYMBOLS by lazy { REAGENTS.flatMap { r -> r.symbols.map { it.name } }.distinct().sorted() }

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
                name = rec.name, category = rec.cat, tier = rec.tier, isSpecial = rec.st, base = rec.base, description = rec.desc,
                requirements = rec.reqs.map { SymbolSchema(it.sign, it.name, it.count) }
            )
        },
        runes = RUNES.map { RuneSchema(it.name, it.category, it.symbolic, it.desc) }
    )

    /**
     * A new Json instance and a new schema are built on each call, so repeated exports of
     * unchanged data give equal strings. prettyPrint spreads the output over indented lines rather
     * than one line.
     */
    fun exportToJson(): String {
        // encodeDefaults writes fields still at their default values, so the export lists every
        // field.
        val json = kotlinx.serialization.json.Json { prettyPrint = true; encodeDefaults = true }
        // The serializer is passed explicitly, so encoding does not depend on looking up
        // CodexSchema's serializer by type at runtime. The text holds exactly what toSchema
        // produced: signs, categories, extractions, reagents, recipes and runes. Nothing from the
        // rite or genus lists appears in it.
        return json.encodeToString(CodexSchema.serializer(), toSchema())
    }

    /**
     * The symbol name must match exactly, including case.
     */
    fun reagentsForSymbol(symbolName: String): List<Triple<R, Sym, String>> {
        // One Triple is added per matching symbol entry, holding the reagent, the matched symbol,
        // and that symbol's sign string. For reagents with several signs that string is the joined
        // form, such as "Fire&Air", not a single sign.
        val results = mutableListOf<Triple<R, Sym, String>>()
        // The outer loop follows REAGENTS order and the inner loop follows each reagent's symbol
        // order, so the list is filled in that order before sortedWith reorders it. For example,
        // "Sound" collects King's Ivy (Fire&Air, 3), then Ponderlot (Aether, 1), then Elf Ears
        // (Air, 2).
        for (r in REAGENTS) {
            // Every symbol of every reagent is visited with no early exit, so the cost grows with
            // the total number of symbol entries, not with the number of matches.
            for (s in r.symbols) {
                // Comparison is plain ==, so "sound" or " Sound" matches nothing, and no trimming
                // or case folding happens. The third element repeats s.sign so that callers can
                // read the sign from the triple without going through the symbol.
                if (s.name == symbolName) results.add(Triple(r, s, s.sign))
            }
        }
        // Noded reagents first, then the higher symbol count; an unknown symbol yields an
        // empty list.
        return results.sortedWith(
            CodexDataReagentsCountComparator(CodexDataReagentsNodedComparator<String>())
        )
    }

    /**
     * The query is matched case-insensitively against reagent and symbol names; a blank query
     * matches every reagent.
     */
    fun filterReagents(sign: String, query: String = "", nodedOnly: Boolean = false): List<R> {
        // Only the query is lowercased. lowercase() is locale-independent, so the result does not
        // change with the device language. The sign argument is compared as given, so "fire"
        // matches no reagent while "Fire" does. The query is not trimmed: "bile " fails to match
        // "Yellow Bile", because the name ends right after "bile".
        val q = query.lowercase()
        // All three tests must pass. "All" and "Mundane" both let every reagent through; no
        // reagent lists "Mundane" in its signs, so without that case Mundane would match nothing.
        // Other signs are checked against each reagent's separate sign list, so "Water" finds
        // Gelunite, while a joined "Water&Earth" finds nothing. The query hits a reagent name or
        // any of its symbol names. For example, ("Fire", "bile") returns only Yellow Bile; Black
        // Bile is Earth. Adding nodedOnly = true empties the result. Results keep REAGENTS order.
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
        // The category is compared exactly, with no case folding, so "medical" returns an empty
        // list. A category missing from RECIPES, or misspelt, also gives an empty list rather than
        // an error.
        val q = query.lowercase()
        // The query is checked against the name and description only. The base and the requirement
        // symbols are not searched, so "lard" finds a recipe only if its name or description says
        // lard. For example, ("Medical", "addictive") returns Tum Somnun, Ichor of Life, Tranquil
        // Draught and Draught of Incite, in RECIPES order. Sprog's Elixir and Fogey's Elixir sit
        // among the Medical entries but are never returned for "Medical", because their category
        // is "Infernal".
        return RECIPES.filter { it.cat == cat &&
            (q.isBlank() || it.name.lowercase().contains(q) || it.desc.lowercase().contains(q))
        }
    }

    /**
     * Filters RUNES to one category, keeping list order, with the query matched in the same
     * case-insensitive way as the other filters. Rune names are not unique across categories.
     * "Flora" is in both Secondary Matter and Existence Runes, and "Power" in both Secondary
     * Concepts and Force Runes, so each copy appears only under its own category. The category
     * must match one of the nine strings RUNE_CATEGORIES derives, exactly and with the same case.
     */
    fun runesInCategory(cat: String, query: String = ""): List<Rune> {
        // Lowercased once here, so the lowercase form of the query is not rebuilt for each rune
        // the filter checks.
        val q = query.lowercase()
        // The query is checked against name and symbolic only, never desc. For example, ("Primary
        // Matter", "chaos") returns Air ("quick-willed emotion" list) and Fire ("raw chaos"), in
        // that order. Water and Earth do not match, even though Earth's desc mentions other
        // matters. A blank query returns every rune in the category.
        return RUNES.filter { it.category == cat &&
            (q.isBlank() || it.name.lowercase().contains(q) || it.symbolic.lowercase().contains(q))
        }
    }
}

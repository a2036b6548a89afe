/*
 * Holds the fixed data the scribe screen draws its pickers from: a grid of symbols each paired
 * with a short name, and two lists of FmtCode buttons for section-sign formatting codes. In each
 * symbol pair the first element is the character shown and the second its name. Several characters
 * appear twice under different names (for example Zhe and Zhe2), so code using the grid should not
 * treat the symbols as unique keys. The JvmName annotation fixes the name of the class these
 * top-level values compile into, as seen from Java.
 */
@file:JvmName("ScribeScreenKt")

package com.brinotix.lotcscholar.modules.scribe

// Unicode chars snippet grid — display char + name
internal val UNICODE_CHARS: List<Pair<String, String>> = listOf(
    "♥" to "Heart",     "☠" to "Skull",     "→" to "Arrow R",   "★" to "Star",      "☢" to "Radioactive",
    "⚠" to "Warning",   "☀" to "Sun",       "☺" to "Smiley",    "♩" to "Note",      "✉" to "Envelope",
    "↗" to "NE Arrow",  "✂" to "Scissors",  "♪" to "Music",     "♫" to "Music2",    "♬" to "Music3",
    "♭" to "Flat",      "♮" to "Natural",   "♯" to "Sharp",     "◆" to "Diamond",   "✿" to "Flower",
    "❀" to "Flower2",   "✦" to "Star4",     "≡" to "Lines",     "⏮" to "Skip B",    "⏭" to "Skip F",
    "⏩" to "Fast F",    "⏪" to "Fast B",    "⏫" to "Fast U",    "⏬" to "Fast D",    "◀" to "Left",
    "▲" to "Up",        "▼" to "Down",      "▶" to "Right",     "▪" to "Sq Sm",     "■" to "Square",
    "●" to "Circle",    "⏻" to "Power",     "⚓" to "Anchor",    "⛉" to "No Entry",  "↙" to "SW Arrow",
    "✓" to "Check",     "⁈" to "?!",        "‽" to "Interro",   "‼" to "Double !",  "⁇" to "??",
    "♀" to "Female",    "♂" to "Male",      "☿" to "Mercury",   "⚢" to "FF",        "⚣" to "MM",
    "⚤" to "MF",        "⚥" to "FM",        "⚲" to "Neuter",    "⚀" to "Die 1",    "⚁" to "Die 2",
    "⚂" to "Die 3",     "⚃" to "Die 4",     "⚄" to "Die 5",     "⚅" to "Die 6",     "⛆" to "Rain",
    "∞" to "Infinity",  "⌛" to "Hourglass", "⌚" to "Watch",     "⚑" to "Flag",      "⚐" to "Flag2",
    "♻" to "Recycle",   "❄" to "Snowflake", "⛇" to "Poison",    "⚡" to "Lightning", "⚔" to "Swords",
    "⚙" to "Gear",      "⚜" to "Fleur",    "✒" to "Pen",       "✏" to "Pencil",    "←" to "Arrow L",
    "↑" to "Arrow U",   "↓" to "Arrow D",   "✝" to "Cross",   "↔" to "L-R Arrow",  "☮" to "Peace",
    // Greek
    "Ω" to "Omega",
    "α" to "Alpha",  "β" to "Beta",   "γ" to "Gamma",  "δ" to "Delta",   "ε" to "Epsilon",
    "ζ" to "Zeta",   "η" to "Eta",    "θ" to "Theta",  "ι" to "Iota",    "κ" to "Kappa",
    "λ" to "Lambda", "μ" to "Mu",     "ν" to "Nu",     "ξ" to "Xi",      "π" to "Pi",
    "ρ" to "Rho",    "σ" to "Sigma",  "τ" to "Tau",    "υ" to "Upsilon", "φ" to "Phi",
    "χ" to "Chi",    "ψ" to "Psi",    "ω" to "omega",
    "☽" to "Moon",      "✶" to "6-Star",    "✵" to "5-Star",    "✴" to "8-Star",   "☁" to "Cloud",      "⛅" to "P.Cloudy",
    "☂" to "Umbrella",  "☃" to "Snowman",  "☻" to "Smiley2",   "☼" to "Sun2",    "⌂" to "House",      "€" to "Euro",
    "Ї" to "Yi",        "Ё" to "Yo",       "З" to "Ze",        "Э" to "E",       "Ж" to "Zhe",        "Ш" to "Sha",
    "ц" to "tse",       "¢" to "Cent",     "\u0417" to "Ze2",  "Ξ" to "Xi2",     "Ж" to "Zhe2",       "Э" to "E2",
    "ж" to "zhe",       "ш" to "sha",      "э" to "e",         "Θ" to "Theta2",
)

/**
 * Holds the sixteen colour codes §0 to §f, ordered by colour family rather than by code digit.
 * Each one has a filled square as its label and an opaque ARGB colour with alpha 0xFF. toInt() is
 * needed because a literal such as 0xFF000000 exceeds Int.MAX_VALUE and is therefore a Long. For
 * example, white 0xFFFFFFFF becomes -1 as an Int.
 */
internal val FORMAT_COLORS = listOf(
    FmtCode("§0","■",0xFF000000.toInt()), FmtCode("§8","■",0xFF555555.toInt()),
    FmtCode("§7","■",0xFFAAAAAA.toInt()), FmtCode("§f","■",0xFFFFFFFF.toInt()),
    FmtCode("§5","■",0xFFAA00AA.toInt()), FmtCode("§d","■",0xFFFF55FF.toInt()),
    FmtCode("§1","■",0xFF0000AA.toInt()), FmtCode("§9","■",0xFF5555FF.toInt()),
    FmtCode("§3","■",0xFF00AAAA.toInt()), FmtCode("§b","■",0xFF55FFFF.toInt()),
    FmtCode("§2","■",0xFF00AA00.toInt()), FmtCode("§a","■",0xFF55FF55.toInt()),
    FmtCode("§e","■",0xFFFFFF55.toInt()), FmtCode("§6","■",0xFFFFAA00.toInt()),
    FmtCode("§c","■",0xFFFF5555.toInt()), FmtCode("§4","■",0xFFAA0000.toInt())
)

internal val FORMAT_STYLES = listOf(
    FmtCode("§l","B",0xFFE8C84A.toInt()), FmtCode("§o","I",0xFFE8C84A.toInt()),
    FmtCode("§n","U",0xFFE8C84A.toInt()), FmtCode("§m","S",0xFFE8C84A.toInt()),
    FmtCode("§k","obf",0xFFE8C84A.toInt()), FmtCode("§r","rst",0xFFCC4444.toInt())
)

package com.brinotix.lotcscholar.services.chatlog

/**
 * Match strategy for a single Find/Filter term.
 *
 * [cycle] flips the mode forward/backward through the enum
 * ordinals with wrap-around (Literal → RegEx → UpperLower → Literal).
 */
enum class FindType(val displayName: String) {
    LITERAL("Literal"),
    REGEX("RegEx"),
    UPPER_LOWER("UpperLower"),
    ;

    /** Flip to the next (or previous) [FindType] in ordinal order, with wrap-around. */
    fun cycle(forward: Boolean = true): FindType {
        val values = entries
        // Adding values.size keeps the index non-negative: LITERAL backward gives (0 - 1 + 3) % 3
        // = 2, UPPER_LOWER.
        return if (forward) values[(ordinal + 1) % values.size]
        else values[(ordinal - 1 + values.size) % values.size]
    }
}

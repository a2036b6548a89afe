package com.brinotix.lotcscholar.modules.sharedcodex

import com.brinotix.lotcscholar.core.ClientContext

/**
 * Codex access flags for runtime gating.
 *
 * Section flags control split codex modules (runes, rituals, reagents, recipes).
 */
object SplitCodexFlags {
    /**
     * Not part of hasAnySectionEnabled, which checks only the four section flags.
     */
    const val FLAG_ENABLED = "codex.enabled"

    /**
     * Section flags also key SplitCodexSupport's module-id map and are passed to canUseModule.
     */
    const val FLAG_REAGENTS_ENABLED = "codex.reagents.enabled"

    const val FLAG_RECIPES_ENABLED = "codex.recipes.enabled"

    const val FLAG_RUNES_ENABLED = "codex.runes.enabled"

    const val FLAG_RITUALS_ENABLED = "codex.rituals.enabled"

    /**
     * Returns whether any split codex section is currently usable.
     */
    fun hasAnySectionEnabled(context: ClientContext): Boolean =
        listOf(
            FLAG_REAGENTS_ENABLED,
            FLAG_RECIPES_ENABLED,
            FLAG_RUNES_ENABLED,
            FLAG_RITUALS_ENABLED
        ).any { flag -> SplitCodexSupport.canUseSection(context, flag) }
}

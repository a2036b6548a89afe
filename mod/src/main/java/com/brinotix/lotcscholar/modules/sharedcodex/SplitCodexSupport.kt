/*
 * Holds helpers shared by the split codex modules: a cached rune circle draft, a codex data
 * fallback, section availability checks and a reload settings row. canUseSection first asks
 * isSectionInstalled, which consults ModuleManager, and only then asks the client API about the
 * flag. The draft lives in the context cache under one key, so all callers sharing a ClientContext
 * edit the same list.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.core.SettingsRow
import com.brinotix.lotcscholar.core.SettingsWidget
import com.brinotix.lotcscholar.data.manager.DataManager

/**
 * Shared support helpers used by split codex modules.
 */
object SplitCodexSupport {
    private const val RUNE_CIRCLE_CACHE_KEY = "lotcscholar.runes.circleDraft"
    private const val LEGACY_CODEX_MODULE_ID = "codex"
    private val SECTION_MODULE_IDS = mapOf(
        SplitCodexFlags.FLAG_REAGENTS_ENABLED to "reagents",
        SplitCodexFlags.FLAG_RECIPES_ENABLED to "recipes",
        SplitCodexFlags.FLAG_RUNES_ENABLED to "runes",
        SplitCodexFlags.FLAG_RITUALS_ENABLED to "rituals"
    )

    /**
     * Returns the cached list itself, not a copy, so edits persist. A list whose elements are all
     * strings is returned as is. A list with other elements is replaced by a mutable list of just
     * its strings, so ["fire", 3] becomes ["fire"]. Anything else, including an empty cache, gets
     * a new empty list stored.
     */
    fun runeCircleDraft(context: ClientContext): MutableList<String> {
        val cached = context.cache.get<Any>(RUNE_CIRCLE_CACHE_KEY)
        if (cached is MutableList<*> && cached.all { it is String }) {
            @Suppress("UNCHECKED_CAST")
            return cached as MutableList<String>
        }
        if (cached is List<*>) {
            val sanitized = cached.filterIsInstance<String>().toMutableList()
            context.cache.set(RUNE_CIRCLE_CACHE_KEY, sanitized)
            return sanitized
        }

        val created = mutableListOf<String>()
        context.cache.set(RUNE_CIRCLE_CACHE_KEY, created)
        return created
    }

    fun ensureFallback(context: ClientContext) {
        context.dataManager.setCodexFallbackProvider { CodexData.toSchema() }
    }

    /**
     * A legacy "codex" module counts as providing every section. Otherwise a listed flag needs its
     * own module, so FLAG_RUNES_ENABLED needs "runes", and an unlisted flag returns true.
     */
    fun isSectionInstalled(sectionFlag: String): Boolean {
        val legacyInstalled = ModuleManager.byId(LEGACY_CODEX_MODULE_ID) != null
        if (legacyInstalled) {
            return true
        }
        val sectionModuleId = SECTION_MODULE_IDS[sectionFlag] ?: return true
        return ModuleManager.byId(sectionModuleId) != null
    }

    fun canUseSection(context: ClientContext, sectionFlag: String): Boolean {
        if (!isSectionInstalled(sectionFlag)) {
            return false
        }
        return context.api.canUseModule(sectionFlag)
    }

    /**
     * The label reads "Hardcoded" only when the last codex load recorded an error. A missing load
     * result shows "JSON (0 entries)". The label is fixed when the row is built, so it stays the
     * same after Reload.
     */
    fun buildSettingsRows(context: ClientContext): List<SettingsRow> {
        val loadResult = context.dataManager.loadResult(DataManager.DataDomain.CODEX)
        val sourceLabel = if (loadResult?.error != null) "Hardcoded" else "JSON"
        val entryCount = loadResult?.entryCount ?: 0

        return listOf(
            SettingsRow(
                label = "Data source: $sourceLabel ($entryCount entries)",
                description = "Where codex data is currently loaded from",
                widget = SettingsWidget.Button(
                    label = "Reload",
                    action = {
                        context.dataManager.reload(DataManager.DataDomain.CODEX)
                        context.notification.info("Codex data reloaded")
                    }
                )
            )
        )
    }
}

/*
 * Keeps every registered module in one process-wide list in registration order, and answers
 * lookups over that list by id, by category, or by the HasScreen or TickableModule capability,
 * where each match is paired with itself as a ClientModule.
 */
package com.brinotix.lotcscholar.core

object ModuleManager {
    private val _modules = mutableListOf<ClientModule>()
    val modules: List<ClientModule> get() = _modules

    fun register(module: ClientModule, context: ClientContext) {
        _modules.add(module)
        module.register(context)
        ScholarLogger.info("Registered module: ${module.id} [${module.category.label}]")
    }

    /**
     * If two modules share an id, the one registered first is returned.
     */
    fun byId(id: String): ClientModule? = _modules.find { it.id == id }

    /** LOTC flag string for a module, or null if always on. */
    fun featureFlagFor(moduleId: String): String? = null

    fun isModuleEnabled(context: ClientContext, moduleId: String): Boolean {
        // Only the atlas module is gated, by the atlasEnabled config setting, and every other id
        // counts as enabled.
        if (moduleId == "atlas" && !context.config.current.atlasEnabled) return false
        return true
    }

    fun screened(): List<Pair<ClientModule, HasScreen>> =
        _modules.filterIsInstance<HasScreen>().map { s -> _modules.first { m -> m === s } to s }

    fun inCategory(cat: ModuleCategory): List<ClientModule> =
        _modules.filter { it.category == cat }

    fun tickables(): List<Pair<ClientModule, TickableModule>> =
        _modules.filterIsInstance<TickableModule>().map { tickable -> _modules.first { m -> m === tickable } to tickable }
}

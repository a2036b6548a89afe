package com.brinotix.lotcscholar.core

/**
 * A feature module registered through [ModuleManager].
 */
interface ClientModule {
    val id: String
    val title: String
    val category: ModuleCategory
    /**
     * ModuleManager.register calls this once, right after adding the module to its list.
     */
    fun register(context: ClientContext)
    fun onEnable() {}
    fun onDisable() {}
}

/*
 * Forwards item queries to a provider that can be swapped; until one is registered, or after null
 * is registered, every query returns an empty list.
 */
package com.brinotix.lotcscholar.services

object StaticItems {
    private object EmptyProvider : StaticItemsProvider {
        override val worlds: List<String> = emptyList()
        override fun itemsForWorld(world: String): List<StaticItem> = emptyList()
    }

    /**
     * Volatile so that readers on other threads see a newly registered provider.
     */
    @Volatile
    private var provider: StaticItemsProvider = EmptyProvider

    val WORLDS: List<String> get() = provider.worlds

    fun itemsForWorld(world: String): List<StaticItem> = provider.itemsForWorld(world)

    fun registerProvider(provider: StaticItemsProvider?) {
        this.provider = provider ?: EmptyProvider
    }
}

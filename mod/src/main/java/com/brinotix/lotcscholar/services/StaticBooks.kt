/*
 * Forwards book queries to a provider that can be swapped; until one is registered, or after null
 * is registered, every query returns an empty list.
 */
package com.brinotix.lotcscholar.services

object StaticBooks {
    private object EmptyProvider : StaticBooksProvider {
        override val worlds: List<String> = emptyList()
        override fun booksForWorld(world: String): List<StaticBook> = emptyList()
    }

    /**
     * Volatile so that readers on other threads see a newly registered provider.
     */
    @Volatile
    private var provider: StaticBooksProvider = EmptyProvider

    val WORLDS: List<String> get() = provider.worlds

    fun booksForWorld(world: String): List<StaticBook> = provider.booksForWorld(world)

    fun registerProvider(provider: StaticBooksProvider?) {
        this.provider = provider ?: EmptyProvider
    }
}

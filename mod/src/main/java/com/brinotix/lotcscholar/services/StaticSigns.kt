/*
 * Routes world and sign lookups to the most recently registered provider, and returns empty lists
 * until one is registered.
 */
package com.brinotix.lotcscholar.services

object StaticSigns {
  private object EmptyProvider : StaticSignsProvider {
    override val worlds: List<String> = emptyList()

    override fun signsForWorld(world: String): List<StaticSign> = emptyList()
  }

  @Volatile
  private var provider: StaticSignsProvider = EmptyProvider

  fun getWORLDS(): List<String> = provider.worlds

  fun signsForWorld(world: String): List<StaticSign> = provider.signsForWorld(world)

  fun registerProvider(provider: StaticSignsProvider?) {
    // Passing null restores the empty provider, so lookups never go unset.
    this.provider = provider ?: EmptyProvider
  }
}

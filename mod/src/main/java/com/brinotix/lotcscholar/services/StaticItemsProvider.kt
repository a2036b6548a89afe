/*
 * Contract an item source implements: a list of world names and the items for each world.
 */
package com.brinotix.lotcscholar.services

interface StaticItemsProvider {
    val worlds: List<String>
    fun itemsForWorld(world: String): List<StaticItem>
}

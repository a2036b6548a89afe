/*
 * Supplies the list of worlds and the static signs for each one.
 */
package com.brinotix.lotcscholar.services

interface StaticSignsProvider {
  val worlds: List<String>
  fun signsForWorld(world: String): List<StaticSign>
}

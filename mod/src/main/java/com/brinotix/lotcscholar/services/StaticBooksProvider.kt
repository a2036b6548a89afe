/*
 * Contract a book source implements: a list of world names and the books for each world.
 */
package com.brinotix.lotcscholar.services

interface StaticBooksProvider {
    val worlds: List<String>
    fun booksForWorld(world: String): List<StaticBook>
}

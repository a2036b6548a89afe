/*
 * Immutable pair of two Int fields, compared and hashed by value.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

data class IlzpaakConstellationEdge(
    val a: Int,
    val b: Int
)

/*
 * Immutable pair of two Float fields, compared and hashed by value.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

data class IlzpaakConstellationNode(
    val x: Float,
    val y: Float
)

/*
 * Holds four string fields, each empty by default, so a no-argument constructor exists.
 */
package com.brinotix.lotcscholar.data

data class LowDraconicConnection(
    val from: String = "",
    val to: String = "",
    val type: String = "",
    val suffix: String = ""
)

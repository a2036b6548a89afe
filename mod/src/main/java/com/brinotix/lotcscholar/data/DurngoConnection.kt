/*
 * Holds one directed link between two words as four strings, each defaulting to empty.
 */
package com.brinotix.lotcscholar.data

data class DurngoConnection(
    val from: String = "",
    val to: String = "",
    val type: String = "",
    val suffix: String = ""
)

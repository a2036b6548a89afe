package com.brinotix.lotcscholar.data

/**
 * A connection between two words.
 *
 *   from   - source word/phrase
 *   to     - destination word/phrase
 *   type   - kind of connection
 *   suffix - suffix attached to the connection
 */
data class Connection(
    val from: String = "",
    val to: String = "",
    val type: String = "",
    val suffix: String = ""
)

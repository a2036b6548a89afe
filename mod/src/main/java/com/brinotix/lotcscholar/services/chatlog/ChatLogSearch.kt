/*
 * Decides whether a text contains the query exactly, ignoring case, or as a regular expression.
 */
package com.brinotix.lotcscholar.services.chatlog

internal object ChatLogSearch {
  fun isMatch(haystack: String, query: String, type: FindType): Boolean {
    // An empty query matches everything, before any regex is compiled.
    if (query.isEmpty()) return true
    return when (type) {
      FindType.LITERAL -> haystack.contains(query)
      FindType.UPPER_LOWER -> haystack.contains(query, ignoreCase = true)
      FindType.REGEX -> Regex(query).containsMatchIn(haystack)
    }
  }
}

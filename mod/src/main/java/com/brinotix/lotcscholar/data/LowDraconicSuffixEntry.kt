/*
 * Holds one suffix with its meaning and example, all defaulting to empty.
 */
package com.brinotix.lotcscholar.data

data class LowDraconicSuffixEntry(val affix: String = "", val meaning: String = "", val example: String = "")

/*
 * Holds one phrase as three strings, each defaulting to empty.
 */
package com.brinotix.lotcscholar.data

data class LowDraconicPhraseEntry(val blah: String = "", val meaning: String = "", val type: String = "")

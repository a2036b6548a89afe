package com.brinotix.lotcscholar.data

/** Suffix entry */
data class DurngoSuffixEntry(val affix: String = "", val meaning: String = "", val example: String = "")

package com.brinotix.lotcscholar.data

/** Number word entry */
data class DurngoNumberEntry(val num: String = "", val word: String = "")

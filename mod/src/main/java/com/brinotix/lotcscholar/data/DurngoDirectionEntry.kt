package com.brinotix.lotcscholar.data

/** Direction → Durngo word */
data class DurngoDirectionEntry(val dir: String = "", val word: String = "")

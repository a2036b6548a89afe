package com.brinotix.lotcscholar.data

/** Phrase entry */
data class DurngoPhraseEntry(val blah: String = "", val meaning: String = "", val type: String = "")

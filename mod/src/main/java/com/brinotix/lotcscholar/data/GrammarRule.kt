package com.brinotix.lotcscholar.data

/** Grammar rule */
data class GrammarRule(val rule: String = "", val desc: String = "")

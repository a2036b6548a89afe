package com.brinotix.lotcscholar.data

/** Grammar rule */
data class DurngoGrammarRule(val rule: String = "", val desc: String = "")

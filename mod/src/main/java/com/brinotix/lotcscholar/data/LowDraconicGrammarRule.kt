/*
 * Pairs a rule string with a desc string, both empty when omitted.
 */
package com.brinotix.lotcscholar.data

data class LowDraconicGrammarRule(
    val rule: String = "",
    val desc: String = ""
)

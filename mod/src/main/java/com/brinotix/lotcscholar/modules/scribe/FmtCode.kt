/*
 * Pairs a formatting code with its button label and display colour.
 */
package com.brinotix.lotcscholar.modules.scribe

internal data class FmtCode(val code: String, val label: String, val color: Int)

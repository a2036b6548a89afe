package com.brinotix.lotcscholar.modules.durngo.translate

object Casing {

    fun applySourceCasing(source: String, converted: String): String {
        if (source.isEmpty() || converted.isEmpty()) return converted
        // Punctuation isn't uppercase, so a source like "OK!" doesn't count as all caps.
        val allUpper = source.all { it.isUpperCase() }
        if (allUpper) return converted.uppercase()

        val startsUpper = source.first().isUpperCase()
        return if (startsUpper) {
            converted.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() }
        } else {
            converted
        }
    }
}

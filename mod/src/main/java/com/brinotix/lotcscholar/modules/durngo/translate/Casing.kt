package com.brinotix.lotcscholar.modules.durngo.translate

object Casing {

    fun applySourceCasing(source: String, converted: String): String {
        if (source.isEmpty() || converted.isEmpty()) return converted
        // Apostrophes and hyphens keep "DON'T" all caps; a single capital such as "I" isn't.
        val allUpper = source.all { it.isUpperCase() || it == '\'' || it == '-' } && source.count { it.isUpperCase() } > 1
        if (allUpper) return converted.uppercase()

        val startsUpper = source.first().isUpperCase()
        return if (startsUpper) {
            converted.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() }
        } else {
            converted
        }
    }
}

/*
 * Pairs a number with its blah text; both default to empty.
 */
package com.brinotix.lotcscholar.data

data class NumberEntry(val num: String = "", val blah: String = "")

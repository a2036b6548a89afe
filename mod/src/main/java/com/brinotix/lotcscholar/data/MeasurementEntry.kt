/*
 * Holds one measurement as three strings, each defaulting to empty.
 */
package com.brinotix.lotcscholar.data

data class MeasurementEntry(val type: String = "", val blah: String = "", val equiv: String = "")

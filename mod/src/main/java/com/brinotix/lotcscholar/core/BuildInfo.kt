/*
 * Holds one compile-time version string, which Kotlin inlines wherever it is read.
 */
package com.brinotix.lotcscholar.core

object BuildInfo {
    const val DISPLAY_VERSION: String = "1.6.1"
}

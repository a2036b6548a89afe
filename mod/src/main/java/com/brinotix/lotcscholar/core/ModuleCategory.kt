/*
 * Groups modules, and each category carries a display label.
 */
package com.brinotix.lotcscholar.core

enum class ModuleCategory(val label: String) {
    LANGUAGE("Language"), TOOLS("Tools"), ARCHIVE("Archive"), READER("Reader")
}

/*
 * Three sand paths, each mapped to a lowercase id and a display label.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

enum class IlzpaakSandPath {
    YELLOW,
    BOTH,
    RED;

    /**
     * Exhaustive when, so a new constant won't compile until added here.
     */
    fun id(): String =
        when (this) {
            YELLOW -> "yellow"
            BOTH -> "both"
            RED -> "red"
        }

    fun label(): String =
        when (this) {
            YELLOW -> "Yellow Sand"
            BOTH -> "Twin Sands"
            RED -> "Red Sand"
        }
}

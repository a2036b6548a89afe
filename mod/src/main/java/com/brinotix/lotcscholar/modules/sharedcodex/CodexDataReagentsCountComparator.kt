/*
 * Sorts triples with the given primary comparator and uses the Sym count only when it reports a
 * tie.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

import kotlin.comparisons.compareValues

class CodexDataReagentsCountComparator<T>(private val primary: Comparator<Triple<R, Sym, T>>) : Comparator<Triple<R, Sym, T>> {
    override fun compare(a: Triple<R, Sym, T>, b: Triple<R, Sym, T>): Int {
        val previousCompare = primary.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Swapped operands put larger counts first.
            compareValues(b.second.count, a.second.count)
        }
    }
}

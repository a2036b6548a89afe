/*
 * Sorts triples with noded R entries first, since swapped arguments reverse false-before-true
 * order.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

import kotlin.comparisons.compareValues

class CodexDataReagentsNodedComparator<T> : Comparator<Triple<R, Sym, T>> {
    override fun compare(a: Triple<R, Sym, T>, b: Triple<R, Sym, T>): Int = compareValues(b.first.noded, a.first.noded)
}

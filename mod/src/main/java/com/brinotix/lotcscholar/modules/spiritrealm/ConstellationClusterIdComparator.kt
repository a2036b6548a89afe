/*
 * Orders constellation clusters ascending by their constellation id; compareValues places a null
 * id before any non-null one.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

import kotlin.comparisons.compareValues

class ConstellationClusterIdComparator :
    Comparator<SpiritRealmScreen.ConstellationCluster> {
    override fun compare(
        a: SpiritRealmScreen.ConstellationCluster,
        b: SpiritRealmScreen.ConstellationCluster
    ): Int {
        return compareValues(a.constellation.id, b.constellation.id)
    }
}

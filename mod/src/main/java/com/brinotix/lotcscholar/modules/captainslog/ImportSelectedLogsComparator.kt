/*
 * Sorts log entries by ascending modifiedAt using compareValues, so equal values compare as zero
 * and a null would sort first.
 */
package com.brinotix.lotcscholar.modules.captainslog

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
class ImportSelectedLogsComparator : Comparator<CaptainsLogScreen.LogEntry> {
    override fun compare(first: CaptainsLogScreen.LogEntry, second: CaptainsLogScreen.LogEntry): Int {
        return compareValues(first.modifiedAt, second.modifiedAt)
    }
}

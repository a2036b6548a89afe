/*
 * Loads a dataset of entries from a JSON resource, trying two namespaced ids in order, and keeps
 * the first result that has entries. That result is cached, so later calls return it without
 * another lookup until invalidate() clears the cache. If neither id yields entries, an empty
 * dataset is returned and cached in the same way.
 */
package com.brinotix.lotcscholar.services

import com.brinotix.lotcscholar.core.ScholarLogger
import com.brinotix.lotcscholar.data.OldBlahDataset
import com.google.gson.Gson
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import net.minecraft.class_2960
import net.minecraft.class_310

class AncientElvenRepository {

    private val gson = Gson()
    private var cache: OldBlahDataset? = null
    /**
     * This flag is not reset by invalidate(), so the missing-dataset warning is logged at most
     * once per instance.
     */
    private var warnedMissing = false

    fun get(): OldBlahDataset {
        cache?.let { return it }

        val rm = class_310.method_1551().method_1478()
        // Try the AncientElven path first, then the lotcscholar copy.
        val candidates = listOf(
            class_2960.method_60655("ancientelven", "data/ancient_elven_data.json"),
            class_2960.method_60655("lotcscholar", "data/ancient_elven_data.json")
        )

        for (id in candidates) {
            // Lookup failures are turned into null and handled like an absent resource, so the
            // next candidate is tried.
            val resource = runCatching { rm.method_14486(id) }.getOrNull()
            if (resource == null || !resource.isPresent) continue
            try {
                resource.get().method_14482().use { stream ->
                    InputStreamReader(stream, StandardCharsets.UTF_8).use { reader ->
                        val dataset = gson.fromJson(reader, OldBlahDataset::class.java) ?: OldBlahDataset()
                        if (dataset.entries.isNotEmpty()) {
                            cache = dataset
                            return dataset
                        }
                    }
                }
            } catch (e: Exception) {
                ScholarLogger.warn("Failed to parse Ancient Elven dataset at $id: ${e.message}")
            }
        }

        if (!warnedMissing) {
            warnedMissing = true
            ScholarLogger.warn(
                "Ancient Elven dataset not found at ${candidates.joinToString()} - using empty dataset."
            )
        }
        // The empty fallback is cached as well, so the lookup is not retried until invalidate().
        return OldBlahDataset().also { cache = it }
    }

    fun invalidate() { cache = null }
}

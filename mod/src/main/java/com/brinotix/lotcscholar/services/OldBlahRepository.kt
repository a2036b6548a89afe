/*
 * Loads an OldBlahDataset from the first candidate JSON resource that yields content, and caches
 * it. get serves the cache when it is set; otherwise it tries the ids in order, skipping missing,
 * unreadable or empty ones. If none has content it returns an empty dataset that is not cached, so
 * later calls search again. invalidate clears the cache so the next get reloads.
 */
package com.brinotix.lotcscholar.services

import com.brinotix.lotcscholar.core.ScholarLogger
import com.brinotix.lotcscholar.data.OldBlahDataset
import com.google.gson.Gson
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import net.minecraft.class_2960
import net.minecraft.class_310

class OldBlahRepository {

    private val gson: Gson = Gson()
    private var cache: OldBlahDataset? = null
    private var warnedMissing = false

    fun get(): OldBlahDataset {
        cache?.let { return it }
        val rm = class_310.method_1551().method_1478()
        // List order decides precedence; the durngo_data.json paths come last and log a fallback
        // warning when one of them is used.
        val candidates = listOf(
            class_2960.method_60655("glade_oldblah", "data/oldblah_data.json"),
            class_2960.method_60655("oldblah", "data/oldblah_data.json"),
            class_2960.method_60655("lotcscholar", "data/oldblah_data.json"),
            class_2960.method_60655("durngo", "data/durngo_data.json"),
            class_2960.method_60655("lotcscholar", "data/durngo_data.json")
        )

        for (id in candidates) {
            try {
                // A lookup that throws counts as an absent resource, so the loop moves on to the
                // next id.
                val resource = try {
                    rm.method_14486(id)
                } catch (_: Throwable) {
                    null
                }
                if (resource != null && resource.isPresent) {
                    resource.get().method_14482().use { input ->
                        InputStreamReader(input, StandardCharsets.UTF_8).use { reader ->
                            val dataset = gson.fromJson(reader, OldBlahDataset::class.java) ?: OldBlahDataset()
                            if (hasContent(dataset)) {
                                cache = dataset
                                if (id.method_12832().endsWith("durngo_data.json")) {
                                    ScholarLogger.warn("Old Blah dataset loaded from fallback resource $id")
                                }
                                return dataset
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                // Read or parse failures are logged per id, and the search continues with the next
                // candidate.
                ScholarLogger.warn("Failed to parse Old Blah dataset at $id: ${ex.message}")
            }
        }

        // Warns only once per instance, though every uncached get repeats the whole search.
        if (!warnedMissing) {
            warnedMissing = true
            ScholarLogger.warn("Old Blah dataset not found at ${candidates.joinToString()} - using empty dataset.")
        }
        return OldBlahDataset()
    }

    fun invalidate() {
        cache = null
    }

    /**
     * True when any one of the eight collections has at least one element.
     */
    private fun hasContent(dataset: OldBlahDataset): Boolean {
        return dataset.entries.isNotEmpty() ||
        dataset.connections.isNotEmpty() ||
        dataset.numbers.isNotEmpty() ||
        dataset.measurements.isNotEmpty() ||
        dataset.directions.isNotEmpty() ||
        dataset.phrases.isNotEmpty() ||
        dataset.suffixes.isNotEmpty() ||
        dataset.grammar.isNotEmpty()
    }
}

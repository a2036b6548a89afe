/*
 * Loads the Low Draconic dataset from a bundled JSON resource, found through the game client, and
 * parses it with Gson. The parsed result is kept in memory, so later calls reuse it until
 * invalidate clears it.
 */
package com.brinotix.lotcscholar.services

import com.brinotix.lotcscholar.data.LowDraconicDataset
import com.google.gson.Gson
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import net.minecraft.class_2960
import net.minecraft.class_310

class LowDraconicRepository {
    private val gson = Gson()
    private var cache: LowDraconicDataset? = null

    fun get(): LowDraconicDataset {
        // A cached dataset is returned without touching the resource again.
        cache?.let { return it }

        val client = class_310.method_1551()
        // A missing resource throws here before anything is cached, so the next call tries the
        // lookup again.
        val resource = client.method_1478().getResourceOrThrow(
            class_2960.method_60655("lowdraconic", "data/low_draconic_data.json")
        )

        // Both the stream and the reader are closed even if parsing throws, and the cache is set
        // only after a successful parse.
        return resource.method_14482().use { stream ->
            InputStreamReader(stream, StandardCharsets.UTF_8).use { reader ->
                val parsed = gson.fromJson(reader, LowDraconicDataset::class.java)
                cache = parsed
                parsed
            }
        }
    }

    /**
     * The next get call reads and parses the JSON again.
     */
    fun invalidate() {
        cache = null
    }
}

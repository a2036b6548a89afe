/*
 * Lazily loads the Durngo dataset from a bundled JSON resource and keeps it in memory until
 * invalidate clears it; the next get then reads the resource again.
 */
package com.brinotix.lotcscholar.services

import com.brinotix.lotcscholar.data.DurngoDataset
import com.google.gson.Gson

import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

import net.minecraft.class_2960
import net.minecraft.class_310

class DurngoRepository {
    private val gson = Gson()
    private var cache: DurngoDataset? = null

    fun get(): DurngoDataset {
        cache?.let { return it }
        val resource = class_310.method_1551().method_1478()
            .getResourceOrThrow(class_2960.method_60655("durngo", "data/durngo_data.json"))
        resource.method_14482().use { stream ->
            InputStreamReader(stream, StandardCharsets.UTF_8).use { reader ->
                val dataset = gson.fromJson(reader, DurngoDataset::class.java)
                cache = dataset
                return dataset
            }
        }
    }

    fun invalidate() {
        cache = null
    }
}

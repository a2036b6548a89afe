package com.brinotix.lotcscholar.services

import java.util.concurrent.ConcurrentHashMap

/**
 * Session-only key/value store. set keeps the very instance it is given, so a cached mutable list
 * edited after set() is seen by the next get(). Nothing is written to disk.
 */
class CacheService {
    private val entries = ConcurrentHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T? = entries[key] as T?

    /**
     * A null value removes the key.
     */
    fun set(key: String, value: Any?) {
        if (value == null) entries.remove(key) else entries[key] = value
    }
}

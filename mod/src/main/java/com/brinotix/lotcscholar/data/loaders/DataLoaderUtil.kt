package com.brinotix.lotcscholar.data.loaders

import com.brinotix.lotcscholar.core.ScholarLogger
import java.io.InputStreamReader
import kotlinx.serialization.json.Json
import net.minecraft.class_2960
import net.minecraft.class_310

/**
 * Shared utilities for data loaders: resource I/O, JSON parsing and validation.
 */
object DataLoaderUtil {

    /** Shared JSON instance — lenient and tolerant of unknown keys. */
    val json = Json {
        // Extra keys in data files are ignored rather than failing the whole file.
        ignoreUnknownKeys = true
        isLenient = true
        // A null or invalid value for a field with a default takes the default instead of
        // throwing.
        coerceInputValues = true
    }

    /**
     * Read a single resource as text, or null on failure.
     */
    fun readResourceText(id: class_2960): String? {
        // Any exception, not only a missing resource, is logged at debug level and yields null; an
        // absent resource also yields null.
        return try {
            val resourceManager = class_310.method_1551().method_1478()
            resourceManager.method_14486(id).map { resource ->
                resource.method_14482().use { stream -> InputStreamReader(stream, Charsets.UTF_8).readText() }
            }.orElse(null)
        } catch (e: Exception) {
            ScholarLogger.debug("Resource not found: $id")
            null
        }
    }

    /**
     * Scan a directory for all JSON files and read them.
     */
    fun scanJsonResources(directory: String): Map<class_2960, String> {
        val results = mutableMapOf<class_2960, String>()
        try {
            val resourceManager = class_310.method_1551().method_1478()
            val resources = resourceManager.method_14488(directory) { id ->
                id.method_12832().endsWith(".json")
            }

            // A file that fails to read is logged and skipped so the rest still load.
            for ((id, resource) in resources) {
                try {
                    val text = resource.method_14482().use { stream -> InputStreamReader(stream, Charsets.UTF_8).readText() }
                    results[id] = text
                } catch (e: Exception) {
                    ScholarLogger.warn("Failed to read resource $id: ${e.message}")
                }
            }
        } catch (e: Exception) {
            ScholarLogger.error("Failed to scan directory '$directory'", e)
        }
        return results
    }

    /**
     * Parse a JSON string into the given type, or return null on failure.
     */
    inline fun <reified T> parseJson(text: String, source: String): T? {
        return try {
            json.decodeFromString<T>(text)
        } catch (e: Exception) {
            ScholarLogger.error("Failed to parse JSON from $source: ${e.message}")
            null
        }
    }

    /**
     * Validate that a loaded collection is not empty and log warnings if it is.
     * Returns true if data passed validation.
     */
    fun <T> validateNotEmpty(list: List<T>, name: String): Boolean {
        if (list.isEmpty()) {
            ScholarLogger.warn("Validation: $name is empty — data may not have loaded correctly")
            return false
        }
        return true
    }

    /**
     * Validate that a required field in a data entry is non-blank.
     * Returns true if the value passes validation.
     */
    fun validateNotBlank(value: String, fieldName: String, entryName: String): Boolean {
        // Whitespace-only values count as blank.
        if (value.isBlank()) {
            ScholarLogger.warn("Validation: $fieldName is blank in entry '$entryName'")
            return false
        }
        return true
    }

    /**
     * Extract just the filename (without directory path or extension) from an identifier.
     */
    fun extractFileName(id: class_2960, prefix: String): String {
        // With prefix "data/suffixes/", "data/suffixes/core.json" gives "core" and
        // "data/suffixes/a/b.json" gives "a/b"; a path not starting with the prefix keeps its
        // directories.
        return id.method_12832().removePrefix(prefix).removeSuffix(".json")
    }
}

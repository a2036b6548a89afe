/*
 * Keeps overlay window snapshots in one pretty-printed JSON file in the Fabric config directory,
 * with an in-memory copy in _layout. load() refreshes that copy from disk, or uses an empty layout
 * if the file is missing or fails to parse. save() replaces the copy and rewrites the whole file.
 * saveOne() merges into the copy, so calling it before load() drops snapshots that are only on
 * disk.
 */
package com.brinotix.lotcscholar.ui.overlay

import com.brinotix.lotcscholar.core.ScholarLogger
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment
import net.fabricmc.loader.api.FabricLoader

/**
 * JSON-backed store for overlay window layout persistence.
 * File: config/lotcscholar-windows.json
 */
@Environment(EnvType.CLIENT)
class WindowLayoutStore {

    @Serializable
    private data class LayoutFile(
        val version: Int = SCHEMA_VERSION,
        val windows: List<WindowSnapshot> = emptyList()
    )

    companion object {
        const val SCHEMA_VERSION = 1
    }

    /**
     * Unknown keys are skipped when reading, and encodeDefaults makes the version field appear in
     * the output.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * The path is resolved again on each access.
     */
    private val file: File
        get() = FabricLoader.getInstance().configDir.resolve("lotcscholar-windows.json").toFile()

    private var _layout = LayoutFile()

    /** Load all saved window snapshots from disk. */
    fun load(): Map<WindowId, WindowSnapshot> {
        _layout = if (file.exists()) {
            try {
                json.decodeFromString<LayoutFile>(file.readText())
            } catch (e: Exception) {
                ScholarLogger.warn("Window layout file corrupt, resetting: ${e.message}")
                LayoutFile()
            }
        } else LayoutFile()
        // If several snapshots share an id, the last one wins.
        return _layout.windows.associateBy { it.id }
    }

    /** Save all window states to disk. */
    fun save(snapshots: Collection<WindowSnapshot>) {
        _layout = LayoutFile(windows = snapshots.toList())
        try {
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(_layout))
        } catch (e: Exception) {
            ScholarLogger.error("Failed to save window layout: ${e.message}")
        }
    }

    /** Save a single window's state. */
    fun saveOne(snapshot: WindowSnapshot) {
        val existing = _layout.windows.toMutableList()
        val idx = existing.indexOfFirst { it.id == snapshot.id }
        // A matching id is replaced in place, keeping list order; a new id is appended.
        if (idx >= 0) existing[idx] = snapshot else existing.add(snapshot)
        save(existing)
    }

    /** Delete the layout file to reset all windows to defaults. */
    fun reset() {
        _layout = LayoutFile()
        // The copy is already empty, so the next save writes a fresh file even if this delete
        // fails silently.
        try { file.delete() } catch (_: Exception) {}
    }
}

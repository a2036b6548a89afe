/*
 * Holds window descriptors in registration order, one per id: a repeated id is logged and ignored,
 * so the first registration wins.
 */
package com.brinotix.lotcscholar.ui.overlay

import com.brinotix.lotcscholar.core.ScholarLogger

import net.fabricmc.api.EnvType
import net.fabricmc.api.Environment

@Environment(EnvType.CLIENT)
class WindowRegistry {
    private val descriptors = mutableListOf<WindowDescriptor>()

    fun register(descriptor: WindowDescriptor) {
        if (descriptors.any { it.id == descriptor.id }) {
            ScholarLogger.warn("Duplicate window registration: ${descriptor.id}")
            return
        }
        descriptors.add(descriptor)
        ScholarLogger.debug("Window descriptor registered: ${descriptor.id} (${descriptor.title})")
    }

    /**
     * A copy: callers can't change the registry, and later registrations don't alter a list
     * already returned.
     */
    fun all(): List<WindowDescriptor> = descriptors.toList()

    /**
     * Linear scan; null when the id was never registered.
     */
    fun get(id: WindowId): WindowDescriptor? = descriptors.find { it.id == id }

    /** Minimal info shown in the dock. */
    data class DockEntry(val id: WindowId, val title: String, val iconChar: String)

    fun dockEntries(): List<DockEntry> = descriptors.map { DockEntry(it.id, it.title, it.iconChar) }
}

/*
 * Copies text and pastes it through the Minecraft client, with paste turning null into an empty
 * string.
 */
package com.brinotix.lotcscholar.services

import net.minecraft.class_310

class ClipboardService {
    fun copy(text: String) { class_310.method_1551().field_1774.method_1455(text) }
    fun paste(): String = class_310.method_1551().field_1774.method_1460() ?: ""
}

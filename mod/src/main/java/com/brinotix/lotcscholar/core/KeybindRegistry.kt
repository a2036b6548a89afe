/*
 * Registers the mod's bindings through Fabric's KeyBindingHelper under one shared category, and
 * keeps each one by translation key so all() can return the bindings this registry created.
 */
package com.brinotix.lotcscholar.core

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_2960
import net.minecraft.class_304
import net.minecraft.class_3675
import org.lwjgl.glfw.GLFW

class KeybindRegistry {
    companion object {
        /**
         * One shared category for all of the mod's bindings.
         */
        private val CATEGORY_ID = class_2960.method_60655("lotc_message_mirror", "controls")

        val CATEGORY: class_304.class_11900 = class_304.class_11900.method_74698(CATEGORY_ID)
    }

    private val bindings = mutableMapOf<String, class_304>()

    /**
     * The default GLFW_KEY_UNKNOWN leaves the binding with no key assigned until the user picks
     * one.
     */
    fun register(translationKey: String, defaultKey: Int = GLFW.GLFW_KEY_UNKNOWN): class_304 {
        val binding = KeyBindingHelper.registerKeyBinding(
            class_304(
                translationKey,
                class_3675.class_307.field_1668,
                defaultKey,
                CATEGORY,
            )
        )
        // Registering the same translation key twice replaces the earlier map entry, so all() then
        // returns only the latest binding.
        this.bindings[translationKey] = binding
        return binding
    }

    fun all(): Collection<class_304> = bindings.values
}

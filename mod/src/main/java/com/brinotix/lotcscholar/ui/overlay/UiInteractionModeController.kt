/*
 * Tracks whether the player is in gameplay, in the mod's UI interaction mode or in chat, with a
 * registered hotkey toggling UI mode. register must run before tick, which reads the lateinit key
 * binding. In tick, an open non-chat screen forces Gameplay and the chat screen forces Chat. With
 * no screen open, a hotkey press toggles between Gameplay and UiInteract.
 */
package com.brinotix.lotcscholar.ui.overlay

import com.brinotix.lotcscholar.core.KeybindRegistry
import com.brinotix.lotcscholar.core.ScholarLogger
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_3675
import net.minecraft.class_408

class UiInteractionModeController {
    private lateinit var interactKey: class_304
    private var _state: UiInteractionState = UiInteractionState.Gameplay
    /**
     * Time of the last accepted toggle; presses within 160 ms of it are ignored.
     */
    private var lastToggleAtMs = 0L

    val state get() = _state
    val isInteractive get() = _state is UiInteractionState.UiInteract || _state is UiInteractionState.Chat
    val isUiMode get() = _state is UiInteractionState.UiInteract

    fun register() {
        interactKey = KeyBindingHelper.registerKeyBinding(
            class_304(
                "key.lotcscholar.ui_interact",
                class_3675.class_307.field_1668,
                346, // Right Alt
                KeybindRegistry.CATEGORY,
            )
        )
        ScholarLogger.debug("UI interaction hotkey registered (default: Right Alt)")
    }

    fun tick(client: class_310) {
        val screen = client.field_1755
        // Any screen other than vanilla chat drops back to gameplay
        if (screen != null && screen !is class_408) {
            if (_state is UiInteractionState.UiInteract) exitUiMode(client)
            _state = UiInteractionState.Gameplay
            return
        }
        if (screen != null) {
            if (_state !is UiInteractionState.Chat) _state = UiInteractionState.Chat
            return
        }
        // Drain all queued presses of the hotkey
        var pressed = false
        // Draining the queue makes several presses in one tick count as a single toggle.
        while (interactKey.method_1436()) {
            pressed = true
        }
        if (pressed) {
            val now = System.currentTimeMillis()
            // For example, after a toggle at 1000 ms, a press at 1100 ms is ignored;
            // lastToggleAtMs changes only when a toggle happens.
            if (now - lastToggleAtMs >= 160L) {
                if (_state is UiInteractionState.UiInteract) {
                    exitUiMode(client)
                    _state = UiInteractionState.Gameplay
                } else {
                    enterUiMode(client)
                    _state = UiInteractionState.UiInteract
                }
                lastToggleAtMs = now
            }
        }
        // Reaching here in Chat means the chat screen has just closed, so the state falls back to
        // Gameplay unless the hotkey already switched it to UiInteract.
        if (_state is UiInteractionState.Chat) {
            _state = UiInteractionState.Gameplay
        }
    }

    private fun enterUiMode(client: class_310) {
        client.field_1729.method_1610()
    }

    private fun exitUiMode(client: class_310) {
        // Skipped while a screen is open, as when tick leaves UI mode because a non-chat screen
        // appeared.
        if (client.field_1755 == null) {
            client.field_1729.method_1612()
        }
    }

    fun forceExit(client: class_310) {
        if (_state is UiInteractionState.UiInteract) exitUiMode(client)
        _state = UiInteractionState.Gameplay
    }
}

package com.brinotix.lotcscholar.ui.overlay

import com.brinotix.lotcscholar.core.ScholarLogger
import net.minecraft.class_310

/**
 * Answers chat-related overlay queries for the HUD: whether chat actions
 * should be shown and where the chat field sits.
 */
class ChatOverlayController(
    private val windowManager: WindowManager,
    private val interactionMode: UiInteractionModeController,
) {
    fun register() {
        ScholarLogger.debug("Chat overlay controller registered (mixin-backed)")
    }

    /**
     * True whenever the interaction mode is in the chat state, i.e. the
     * vanilla chat screen is active.
     */
    fun shouldShowChatActions(): Boolean = interactionMode.state is UiInteractionState.Chat

    /**
     * Approximate Y coordinate of the chat field top edge, in scaled
     * GUI coordinates.
     */
    fun chatFieldTopY(): Int {
        val client = class_310.method_1551()
        // The 28 is a fixed offset from the bottom of the scaled window height, so this does not
        // follow the field's real position.
        return client.method_22683().method_4502() - 28
    }
}

/*
 * Three modes tracked by UiInteractionModeController: gameplay, UI interaction, chat.
 */
package com.brinotix.lotcscholar.ui.overlay

sealed interface UiInteractionState {
    data object Gameplay : UiInteractionState
    data object UiInteract : UiInteractionState
    data object Chat : UiInteractionState
}

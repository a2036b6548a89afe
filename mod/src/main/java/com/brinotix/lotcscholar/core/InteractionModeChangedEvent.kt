/*
 * Event announcing a new interaction mode, given as a plain string.
 */
package com.brinotix.lotcscholar.core

data class InteractionModeChangedEvent(val newState: String)

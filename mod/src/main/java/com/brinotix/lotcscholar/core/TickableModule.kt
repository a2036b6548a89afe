package com.brinotix.lotcscholar.core

import net.minecraft.class_310

/** Module that handles client ticks. */
fun interface TickableModule {
	/**
	 * As a fun interface, a lambda taking the client can implement this.
	 */
	fun handleTick(client: class_310)
}

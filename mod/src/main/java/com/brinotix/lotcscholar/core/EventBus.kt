/*
 * Dispatches events to listeners stored by their exact event class, and each subscription returns
 * a Token whose cancel removes that listener again.
 */
package com.brinotix.lotcscholar.core

class EventBus {
    fun interface Token { fun cancel() }
    private val listeners = mutableMapOf<Class<*>, MutableList<(Any) -> Unit>>()

    fun <T : Any> subscribe(type: Class<T>, listener: (T) -> Unit): Token {
        @Suppress("UNCHECKED_CAST")
        listeners.getOrPut(type) { mutableListOf() }.add(listener as (Any) -> Unit)
        return Token {
            @Suppress("UNCHECKED_CAST")
            listeners[type]?.remove(listener as (Any) -> Unit)
        }
    }

    inline fun <reified T : Any> subscribe(noinline listener: (T) -> Unit): Token =
        subscribe(T::class.java, listener)

    fun <T : Any> publish(event: T) {
        // Only listeners registered for the event's own runtime class run, not those for its
        // supertypes; looping over a copy lets listeners cancel during dispatch.
        listeners[event.javaClass]?.toList()?.forEach { it(event) }
    }
}

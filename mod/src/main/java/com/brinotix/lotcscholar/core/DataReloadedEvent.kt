/*
 * Event carrying the name of a reloaded data domain and its entry count.
 */
package com.brinotix.lotcscholar.core

data class DataReloadedEvent(val domain: String, val entryCount: Int)

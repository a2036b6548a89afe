package com.brinotix.lotcscholar.core

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Unified logger for the LotcScholar framework, backed by SLF4J.
 */
object ScholarLogger {
    fun info(msg: String) = log.info(msg)
    fun warn(msg: String) = log.warn(msg)
    fun error(msg: String) = log.error(msg)
    fun error(msg: String, t: Throwable) = log.error(msg, t)
    fun debug(msg: String) = log.debug(msg)

    /**
     * Every message goes to the one SLF4J logger named "LotcScholar", whichever module logs it.
     */
    private val log: Logger = LoggerFactory.getLogger("LotcScholar")
}

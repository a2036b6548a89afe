/*
 * Event object without data, signalling that a pull was requested.
 */
package com.brinotix.lotcscholar.core

object PullRequestedEvent

/*
 * Pairs a message and severity with an integer range span.
 */
package com.brinotix.lotcscholar.modules.durngo.translate.model

data class Diagnostic(
    val span: IntRange,
    val message: String,
    val severity: Severity
)

/*
 * Two severity levels that a Diagnostic can carry: Info and Warn.
 */
package com.brinotix.lotcscholar.modules.durngo.translate.model

enum class Severity {
    Info,
    Warn
}

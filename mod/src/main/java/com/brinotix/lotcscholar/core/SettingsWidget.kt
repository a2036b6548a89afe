/*
 * Closed set of settings controls; Toggle and TextField read and write through getter and setter
 * lambdas supplied by the caller.
 */
package com.brinotix.lotcscholar.core

sealed interface SettingsWidget {
  data class Toggle(val get: () -> Boolean, val set: (Boolean) -> Unit) : SettingsWidget
  data class TextField(val get: () -> String, val set: (String) -> Unit, val placeholder: String = "") : SettingsWidget
  data class Button(val label: String, val action: () -> Unit) : SettingsWidget
}

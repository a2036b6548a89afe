/*
 * Pairs a label and an optional description with one settings widget.
 */
package com.brinotix.lotcscholar.core

data class SettingsRow(
  val label: String,
  val description: String = "",
  val widget: SettingsWidget
)

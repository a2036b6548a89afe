package com.brinotix.lotcscholar.core

/**
 * SPI for features that expose user-tunable settings.
 */
interface HasSettings {
    val settingsSectionTitle: String
    /**
     * The rows returned here are shown under settingsSectionTitle.
     */
    fun buildSettingsRows(context: ClientContext): List<SettingsRow>
}

/*
 * Adds a Google Docs BookBinder entry to the tools category. It keeps the ClientContext it
 * receives in register, registers one keybind, checks that keybind on every tick, and offers two
 * settings rows. One row is a button that opens GoogleDocsBookScreen and the other is a text field
 * bound to the googleDocsUrl config value. Every path that opens the screen reads ctx, so register
 * must run before any of them.
 */
package com.brinotix.lotcscholar.modules.docsbook

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasKeybinds
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.SettingsRow
import com.brinotix.lotcscholar.core.SettingsWidget
import com.brinotix.lotcscholar.core.TickableModule

import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_437

/**
 * Google Docs BookBinder module. Passes its ClientContext to every screen it opens.
 */
class DocsBookModule : GladeModuleProvider, HasScreen, HasSettings, HasKeybinds, TickableModule {
    override val id: String = "docsbook"
    override val title: String = "Google Docs BookBinder"
    override val category: ModuleCategory = ModuleCategory.TOOLS
    override val settingsSectionTitle: String = "Google Docs BookBinder"

    /**
     * lateinit, so reading it before register has assigned it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ctx: ClientContext
    private var openKey: class_304? = null

    override fun register(context: ClientContext) {
        ctx = context
    }

    override fun registerKeybinds(context: ClientContext) {
        openKey = context.keybinds.register(
            "key.lotcscholar.docsbook.open",
            296
        )
    }

    override fun handleTick(client: class_310) {
        // Stays null until registerKeybinds runs, and until then ticks do nothing.
        val k = openKey ?: return
        // Opens the screen once for each true result from method_1436, and stops at the first
        // false.
        while (k.method_1436()) {
            openScreen(client.field_1755)
        }
    }

    override fun buildSettingsRows(context: ClientContext): List<SettingsRow> = listOf(
        SettingsRow(
            label = "Open standalone screen",
            widget = SettingsWidget.Button(label = "Open") {
                // Passes class_310.method_1551().field_1755 as the parent, the same field
                // handleTick reads from its client argument.
                openScreen(class_310.method_1551().field_1755)
            }
        ),
        SettingsRow(
            label = "Google Docs export URL",
            widget = SettingsWidget.TextField(
                { context.config.current.googleDocsUrl },
                { v -> context.config.update { googleDocsUrl = v.trim().ifBlank { "https://docs.google.com" } } },
                "https://docs.google.com"
            )
        )
    )

    override fun openScreen(parent: class_437?) {
        // Builds a fresh screen on each call and hands it the parent and the stored context.
        class_310.method_1551().method_1507(GoogleDocsBookScreen(parent, ctx))
    }
}

/*
 * Wires a roleplay date tracker into the client: it registers an overlay window and an open key,
 * and opens a tracker screen from either the key or a settings button. register must run before
 * openScreen, since the screen is built with the lateinit ctx that register assigns.
 */
package com.brinotix.lotcscholar.modules.rpdate

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasKeybinds
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.SettingsRow
import com.brinotix.lotcscholar.core.SettingsWidget
import com.brinotix.lotcscholar.core.TickableModule
import com.brinotix.lotcscholar.ui.modules.rpdate.RoleplayDateOverlayWindow

import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_437

class RoleplayDateModule : GladeModuleProvider, HasScreen, HasSettings, HasKeybinds, TickableModule {

    override val id = "rpdate"
    override val title = "Date & Time"
    override val category = ModuleCategory.TOOLS
    override val settingsSectionTitle = "Roleplay Date Tracker"

    private lateinit var ctx: ClientContext
    private var overlayWindow: RoleplayDateOverlayWindow? = null
    private var openKey: class_304? = null

    override fun register(context: ClientContext) {
        ctx = context
        // The window is built once and reused if register runs again, but its descriptor is
        // registered on every call.
        if (overlayWindow == null) overlayWindow = RoleplayDateOverlayWindow(context)
        context.windowRegistry.register(overlayWindow!!.createDescriptor())
    }

    override fun registerKeybinds(context: ClientContext) {
        // 298 is the GLFW key code for F9
        openKey = context.keybinds.register("key.lotcscholar.rpdate.open", 298)
    }

    override fun handleTick(client: class_310) {
        // Before registerKeybinds runs, openKey is null, so the safe call yields null and the loop
        // body never runs; otherwise the screen opens again each time method_1436 returns true.
        while (openKey?.method_1436() == true) { openScreen(client.field_1755) }
    }

    override fun buildSettingsRows(context: ClientContext): List<SettingsRow> = listOf(
        SettingsRow("Open standalone screen", widget = SettingsWidget.Button("Open") {
            // The client's current field_1755 becomes the new screen's parent.
            openScreen(class_310.method_1551().field_1755)
        })
    )

    /**
     * Explicitly uses the GladeModuleProvider implementations for enable and disable.
     */
    override fun onEnable() { super<GladeModuleProvider>.onEnable() }
    override fun onDisable() { super<GladeModuleProvider>.onDisable() }

    /**
     * Throws if register has not yet assigned ctx.
     */
    override fun openScreen(parent: class_437?) {
        val mc = class_310.method_1551()
        mc.method_1507(RoleplayDateTrackerScreen(parent, ctx))
    }
}

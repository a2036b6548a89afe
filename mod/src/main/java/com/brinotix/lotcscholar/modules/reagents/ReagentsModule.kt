/*
 * Plugs the reagents feature into the module system. register stores the context, calls
 * SplitCodexSupport.ensureFallback, and adds a ReagentWindow descriptor to the window registry.
 * openScreen reads that stored context, so register must run first. Settings rows come straight
 * from SplitCodexSupport.
 */
package com.brinotix.lotcscholar.modules.reagents

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.SettingsRow
import com.brinotix.lotcscholar.modules.sharedcodex.CodexScreen
import com.brinotix.lotcscholar.modules.sharedcodex.SplitCodexSupport
import com.brinotix.lotcscholar.ui.modules.sharedcodex.ReagentWindow
import net.minecraft.class_310
import net.minecraft.class_437

class ReagentsModule : GladeModuleProvider, HasScreen, HasSettings {

    override val id: String = "reagents"
    override val title: String = "Reagents"
    override val category: ModuleCategory = ModuleCategory.LANGUAGE

    override val settingsSectionTitle: String = "Reagents"

    /**
     * Set only in register; calling openScreen before register throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ctx: ClientContext
    private var reagentWindow: ReagentWindow? = null

    override fun register(context: ClientContext) {
        ctx = context
        SplitCodexSupport.ensureFallback(context)

        // Repeated register calls reuse one window, but each call still registers a fresh
        // descriptor.
        if (reagentWindow == null) {
            reagentWindow = ReagentWindow(context)
        }

        context.windowRegistry.register(reagentWindow!!.createDescriptor())
    }

    override fun openScreen(parent: class_437?) {
        val client = class_310.method_1551()
        // Opens the shared CodexScreen on its REAGENTS tab; parent may be null.
        client.method_1507(CodexScreen(parent, ctx, CodexScreen.Tab.REAGENTS))
    }

    override fun buildSettingsRows(context: ClientContext): List<SettingsRow> {
        return SplitCodexSupport.buildSettingsRows(context)
    }
}

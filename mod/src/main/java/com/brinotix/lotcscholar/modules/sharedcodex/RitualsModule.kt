/*
 * Hooks the rituals feature into the client: register stores the context, sets up the codex
 * fallback and adds a rituals window descriptor to the window registry. openScreen shows the codex
 * screen on its rituals tab, and settings rows come from the same SplitCodexSupport call the runes
 * module makes.
 */
package com.brinotix.lotcscholar.modules.sharedcodex

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.SettingsRow
import com.brinotix.lotcscholar.ui.modules.sharedcodex.RitualWindow
import net.minecraft.class_310
import net.minecraft.class_437

class RitualsModule : GladeModuleProvider, HasScreen, HasSettings {

    override val id: String = "rituals"
    override val title: String = "Rituals"
    override val category: ModuleCategory = ModuleCategory.LANGUAGE

    override val settingsSectionTitle: String = "Rituals"

    private lateinit var ctx: ClientContext
    private var ritualWindow: RitualWindow? = null

    override fun register(context: ClientContext) {
        ctx = context
        SplitCodexSupport.ensureFallback(context)
        // The window is built once and kept, but a fresh descriptor from it is registered on every
        // call.
        if (ritualWindow == null) {
            ritualWindow = RitualWindow(context)
        }
        context.windowRegistry.register(ritualWindow!!.createDescriptor())
    }

    override fun openScreen(parent: class_437?) {
        // Reads the lateinit ctx, so register must have run first.
        class_310.method_1551().method_1507(CodexScreen(parent, ctx, CodexScreen.Tab.RITUALS))
    }

    override fun buildSettingsRows(context: ClientContext): List<SettingsRow> {
        return SplitCodexSupport.buildSettingsRows(context)
    }
}

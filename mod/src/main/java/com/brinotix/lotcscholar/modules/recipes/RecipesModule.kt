/*
 * Wires a recipes module into the client: register keeps the context, sets up the shared codex
 * fallback and publishes a window descriptor, and openScreen later uses that stored context to
 * show the codex on its recipes tab. Settings rows come from SplitCodexSupport, and openScreen
 * needs register to have run first.
 */
package com.brinotix.lotcscholar.modules.recipes

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.SettingsRow
import com.brinotix.lotcscholar.modules.sharedcodex.CodexScreen
import com.brinotix.lotcscholar.modules.sharedcodex.SplitCodexSupport
import com.brinotix.lotcscholar.ui.modules.sharedcodex.RecipeWindow
import net.minecraft.class_310
import net.minecraft.class_437

class RecipesModule : GladeModuleProvider, HasScreen, HasSettings {
    override val id: String = "recipes"
    override val title: String = "Recipes"
    override val category: ModuleCategory = ModuleCategory.LANGUAGE
    override val settingsSectionTitle: String = "Recipes"

    /**
     * Assigned only in register; openScreen reads it, so calling openScreen before register throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ctx: ClientContext
    private var recipeWindow: RecipeWindow? = null

    override fun register(context: ClientContext) {
        this.ctx = context
        SplitCodexSupport.ensureFallback(context)
        // Reuses one RecipeWindow across repeated register calls, yet its descriptor is registered
        // again on each call.
        if (recipeWindow == null) {
            recipeWindow = RecipeWindow(context)
        }
        context.windowRegistry.register(recipeWindow!!.createDescriptor())
    }

    override fun openScreen(parent: class_437?) {
        // Passes the caller's parent screen into CodexScreen and selects the RECIPES tab.
        class_310.method_1551().method_1507(CodexScreen(parent, ctx, CodexScreen.Tab.RECIPES))
    }

    override fun buildSettingsRows(context: ClientContext): List<SettingsRow> {
        return SplitCodexSupport.buildSettingsRows(context)
    }

    override fun onEnable() {
        super<GladeModuleProvider>.onEnable()
    }

    override fun onDisable() {
        super<GladeModuleProvider>.onDisable()
    }
}

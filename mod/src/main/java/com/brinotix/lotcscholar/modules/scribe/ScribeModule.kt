/*
 * Plugs the scribe screen into the client module system. register keeps one ScribeWindow per
 * module instance and hands its descriptor to the window registry. registerKeybinds adds an
 * unbound key, and each tick drains presses of that key to open a ScribeScreen over whatever
 * screen is current. register must run before handleTick or openScreen, because both read the
 * lateinit context and would throw if it were still unset.
 */
package com.brinotix.lotcscholar.modules.scribe

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasKeybinds
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.TickableModule
import com.brinotix.lotcscholar.ui.modules.scribe.ScribeWindow
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_437
import org.lwjgl.glfw.GLFW

class ScribeModule : GladeModuleProvider, TickableModule, HasScreen, HasKeybinds {

    override val id       = "scribe"
    override val title    = "Scribe"
    override val category = ModuleCategory.ARCHIVE

    private lateinit var ctx: ClientContext
    private var scribeKey: class_304? = null
    private var overlayWindow: ScribeWindow? = null

    override fun register(context: ClientContext) {
        ctx = context
        // The null check lets repeated register calls reuse the same window rather than build a
        // new one, though a descriptor is still registered each time.
        if (overlayWindow == null) overlayWindow = ScribeWindow(context)
        context.windowRegistry.register(overlayWindow!!.createDescriptor())
    }

    override fun registerKeybinds(context: ClientContext) {
        // GLFW_KEY_UNKNOWN leaves the key unbound until the player assigns one.
        scribeKey = context.keybinds.register("key.lotcscholar.scribe", GLFW.GLFW_KEY_UNKNOWN)
    }

    override fun handleTick(client: class_310) {
        // Loops while method_1436 reports true, and the screen switch is skipped whenever the
        // current screen is already a ScribeScreen.
        while (scribeKey?.method_1436() == true) {
            val cur = client.field_1755
            if (cur !is ScribeScreen) {
                client.method_1507(ScribeScreen(cur, ctx))
            }
        }
    }

    override fun openScreen(parent: class_437?) {
        val client = class_310.method_1551()
        client.method_1507(ScribeScreen(parent, ctx))
    }

    override fun onEnable() { super<GladeModuleProvider>.onEnable() }
    override fun onDisable() { super<GladeModuleProvider>.onDisable() }
}

/*
 * Plugs the Captain's Log into the module system: register keeps the given client context, and
 * openScreen replaces the current screen with a CaptainsLogScreen built from that context and the
 * calling screen.
 */
package com.brinotix.lotcscholar.modules.captainslog

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.ModuleCategory

import net.minecraft.class_310
import net.minecraft.class_437

class CaptainsLogModule : GladeModuleProvider, HasScreen {

    override val id = "captainslog"
    override val title = "Captain's Log"
    override val category = ModuleCategory.TOOLS

    private lateinit var ctx: ClientContext

    override fun register(context: ClientContext) {
        ctx = context
    }

    /**
     * Needs register to have run first: ctx is lateinit and throws if read before assignment.
     */
    override fun openScreen(parent: class_437?) {
        // The parent is passed through so that closing the log screen returns to whichever screen
        // opened it.
        class_310.method_1551().method_1507(CaptainsLogScreen(parent, ctx))
    }
}

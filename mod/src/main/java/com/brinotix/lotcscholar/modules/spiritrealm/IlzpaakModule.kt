/*
 * Adds a tools-category client module that has no screen of its own and instead opens the shared
 * spirit realm screen directly in its Ilzpaak view. It keeps the context from register and, each
 * time a screen is requested, forces a spirit realm refresh before showing the screen.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.ClientModule
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.ModuleCategory

import net.minecraft.class_310
import net.minecraft.class_437

class IlzpaakModule(
    private val spiritRealm: SpiritRealmModule
) : ClientModule, HasScreen {
    override val id = "ilzpaak"
    override val title = "Ilzpaak"
    override val category = ModuleCategory.TOOLS

    /**
     * Set only in register, so calling openScreen before register throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ctx: ClientContext

    override fun register(context: ClientContext) {
        ctx = context
    }

    override fun onEnable() {
        super<ClientModule>.onEnable()
    }

    override fun onDisable() {
        super<ClientModule>.onDisable()
    }

    override fun openScreen(parent: class_437?) {
        spiritRealm.requestRefresh(force = true, notifyOnFail = false)
        val client = class_310.method_1551()
        client.method_1507(
            SpiritRealmScreen(
                parent = parent,
                ctx = ctx,
                module = spiritRealm,
                startInIlzpaak = true
            )
        )
    }
}

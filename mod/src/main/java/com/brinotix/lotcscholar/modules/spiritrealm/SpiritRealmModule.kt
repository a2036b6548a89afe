/*
 * Wires the Spirit Realm tools into the client: two overlay windows, a companion IlzpaakModule,
 * two keybinds and SpiritRealmScreen, which opens either normally or in its Ilzpaak view. One
 * payload, fetched from ctx.api on a daemon thread and passed through SpiritRealmLoreRepository,
 * is shared with screens via snapshot and isRefreshing. Ticks refresh it at most once a minute,
 * while opening a screen forces a refresh. register must run first, since it sets ctx.
 */
package com.brinotix.lotcscholar.modules.spiritrealm

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasKeybinds
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.ModuleManager
import com.brinotix.lotcscholar.core.TickableModule
import com.brinotix.lotcscholar.services.SpiritRealmPayload
import com.brinotix.lotcscholar.ui.modules.spiritrealm.IlzpaakOverlayWindow
import com.brinotix.lotcscholar.ui.modules.spiritrealm.SpiritRealmOverlayWindow
import kotlin.concurrent.thread
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_437

class SpiritRealmModule : GladeModuleProvider, TickableModule, HasScreen, HasKeybinds {
    override val id: String = "spiritrealm"
    override val title: String = "Spirit Realm"
    override val category: ModuleCategory = ModuleCategory.TOOLS

    private lateinit var ctx: ClientContext
    private var openKey: class_304? = null
    private var openIlzpaakKey: class_304? = null
    private var overlayWindow: SpiritRealmOverlayWindow? = null
    private var ilzpaakOverlayWindow: IlzpaakOverlayWindow? = null
    private var ilzpaakModuleRegistered: Boolean = false
    @Volatile private var cachedPayload: SpiritRealmPayload? = null
    @Volatile private var refreshInFlight: Boolean = false
    @Volatile private var lastRefreshAtMs: Long = 0
    private val refreshIntervalMs = 60_000L

    override fun register(context: ClientContext) {
        ctx = context
        if (overlayWindow == null) {
            overlayWindow = SpiritRealmOverlayWindow(ctx = context, module = this)
        }
        if (ilzpaakOverlayWindow == null) {
            ilzpaakOverlayWindow = IlzpaakOverlayWindow(ctx = context, module = this)
        }
        context.windowRegistry.register(overlayWindow!!.createDescriptor())
        context.windowRegistry.register(ilzpaakOverlayWindow!!.createDescriptor())
        // The flag makes the companion IlzpaakModule register with ModuleManager only once per
        // module instance.
        if (!ilzpaakModuleRegistered) {
            ModuleManager.register(IlzpaakModule(this), context)
            ilzpaakModuleRegistered = true
        }
        requestRefresh(force = true, notifyOnFail = false)
    }

    override fun registerKeybinds(context: ClientContext) {
        openKey = context.keybinds.register("key.lotcscholar.spiritrealm.open", 269)
        openIlzpaakKey = context.keybinds.register("key.lotcscholar.ilzpaak.open", 268)
    }

    override fun handleTick(client: class_310) {
        requestRefresh(force = false, notifyOnFail = false)
        // Repeats while method_1436 keeps returning true, forcing a refresh and opening the screen
        // each time; a forced call made while a fetch runs returns early.
        while (openKey?.method_1436() == true) {
            requestRefresh(force = true, notifyOnFail = false)
            openScreen(parent = null)
        }
        while (openIlzpaakKey?.method_1436() == true) {
            requestRefresh(force = true, notifyOnFail = false)
            openIlzpaakMainPage(parent = null)
        }
    }

    override fun openScreen(parent: class_437?) {
        requestRefresh(force = true, notifyOnFail = false)
        val client = class_310.method_1551()
        client.method_1507(SpiritRealmScreen(parent = parent, ctx = ctx, module = this))
    }

    fun openIlzpaakMainPage(parent: class_437?) {
        requestRefresh(force = true, notifyOnFail = false)
        val client = class_310.method_1551()
        client.method_1507(SpiritRealmScreen(parent = parent, ctx = ctx, module = this, startInIlzpaak = true))
    }

    fun snapshot(): SpiritRealmPayload? = cachedPayload

    fun isRefreshing(): Boolean = refreshInFlight

    fun requestRefresh(force: Boolean, notifyOnFail: Boolean) {
        val now = System.currentTimeMillis()
        // Unforced calls are throttled: with the last refresh at 10,000 ms and now at 50,000 ms,
        // the 40,000 ms gap is under 60,000, so nothing starts. Forced calls skip only this check.
        if (!force && (now - lastRefreshAtMs) < refreshIntervalMs) return
        // Only one fetch runs at a time; a call arriving during one is dropped, not queued.
        if (refreshInFlight) return
        refreshInFlight = true
        thread(name = "SpiritRealmRefresh", isDaemon = true) {
            try {
                val payload = ctx.api.fetchSpiritRealm()
                val enriched = SpiritRealmLoreRepository.enrichPayload(payload)
                cachedPayload = enriched
                // The timestamp moves even when the fetch returned null, so a failed sync waits a
                // full interval before the next unforced retry; if fetchSpiritRealm or enrichment
                // throws, neither field changes and the next tick tries again.
                lastRefreshAtMs = System.currentTimeMillis()
                if (payload == null && notifyOnFail) {
                    ctx.notification.error("Spirit Realm sync failed. Showing local lore index and Ilzpaak data.")
                }
            } finally {
                // In finally so an exception in the fetch cannot leave the flag set and block
                // every later refresh.
                refreshInFlight = false
            }
        }
    }
}

/*
 * Declares a single read-only handle that gathers the client's services, event bus, keybind
 * registry, data manager and overlay controllers. Code can then take one context instead of each
 * dependency on its own. The interface only names what must be reachable; it builds and starts
 * nothing.
 */
package com.brinotix.lotcscholar.core

import com.brinotix.lotcscholar.data.manager.DataManager
import com.brinotix.lotcscholar.services.AncientElvenService
import com.brinotix.lotcscholar.services.ApiService
import com.brinotix.lotcscholar.services.ArchiveService
import com.brinotix.lotcscholar.services.CacheService
import com.brinotix.lotcscholar.services.ClipboardService
import com.brinotix.lotcscholar.services.ConfigService
import com.brinotix.lotcscholar.services.DurngoService
import com.brinotix.lotcscholar.services.LowDraconicService
import com.brinotix.lotcscholar.services.NotificationService
import com.brinotix.lotcscholar.services.ReaderHistoryService
import com.brinotix.lotcscholar.services.ScribeDraftService
import com.brinotix.lotcscholar.services.TranslationService
import com.brinotix.lotcscholar.services.chatlog.ChatLogService
import com.brinotix.lotcscholar.ui.overlay.ChatInputBridge
import com.brinotix.lotcscholar.ui.overlay.HudDock
import com.brinotix.lotcscholar.ui.overlay.HudOverlayController
import com.brinotix.lotcscholar.ui.overlay.QuickChannelOverlay
import com.brinotix.lotcscholar.ui.overlay.UiInteractionModeController
import com.brinotix.lotcscholar.ui.overlay.WindowManager
import com.brinotix.lotcscholar.ui.overlay.WindowRegistry

/**
 * Every member is an abstract val with no default. An implementation must therefore supply all
 * twenty-three, either at construction or through a getter.
 */
interface ClientContext {
    val api: ApiService
    val cache: CacheService
    val config: ConfigService
    val archive: ArchiveService
    val translation: TranslationService
    val ancientElven: AncientElvenService
    val durngo: DurngoService
    val lowDraconic: LowDraconicService
    val notification: NotificationService
    val clipboard: ClipboardService
    /**
     * EventBus and KeybindRegistry are not imported, so they resolve to this core package. The
     * other members come from the services, services.chatlog, data.manager and ui.overlay
     * packages.
     */
    val eventBus: EventBus
    val keybinds: KeybindRegistry
    val scribeDrafts: ScribeDraftService
    val readerHistory: ReaderHistoryService
    val chatLog: ChatLogService
    val dataManager: DataManager
    /**
     * Every member from here to the end has a type from the ui.overlay package.
     */
    val windowRegistry: WindowRegistry
    val windowManager: WindowManager
    val interactionMode: UiInteractionModeController
    val chatBridge: ChatInputBridge
    val quickChannels: QuickChannelOverlay
    val hudOverlay: HudOverlayController
    val dock: HudDock
}

/*
 * Supplies the concrete context as a data class. Its constructor takes every ClientContext member
 * in declaration order, and each parameter overrides the matching interface property. As a data
 * class it gains generated equals, hashCode, toString, copy and componentN functions over all
 * twenty-three properties. Two contexts are therefore equal only when each pair of held references
 * is equal by that type's own equals.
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
 * With this many constructor parameters, named arguments keep a call readable and independent of
 * parameter order. The generated copy can swap a single entry, such as api, and keep every other
 * reference unchanged. toString renders each held object through its own toString, and hashCode
 * calls each one's hashCode, so these depend on every service's implementation.
 */
data class ClientContextImpl(
    override val api: ApiService,
    override val cache: CacheService,
    override val config: ConfigService,
    override val archive: ArchiveService,
    override val translation: TranslationService,
    override val ancientElven: AncientElvenService,
    override val durngo: DurngoService,
    override val lowDraconic: LowDraconicService,
    override val notification: NotificationService,
    override val clipboard: ClipboardService,
    override val eventBus: EventBus,
    override val keybinds: KeybindRegistry,
    override val scribeDrafts: ScribeDraftService,
    override val readerHistory: ReaderHistoryService,
    override val chatLog: ChatLogService,
    override val dataManager: DataManager,
    override val windowRegistry: WindowRegistry,
    override val windowManager: WindowManager,
    override val interactionMode: UiInteractionModeController,
    override val chatBridge: ChatInputBridge,
    override val quickChannels: QuickChannelOverlay,
    override val hudOverlay: HudOverlayController,
    override val dock: HudDock
) : ClientContext

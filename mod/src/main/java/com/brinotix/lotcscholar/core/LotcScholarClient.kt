/*
 * Wires up the client side of the mod: it builds the shared services and overlay windows, bundles
 * them into one context, registers discovered modules, and then runs everything from a per-tick
 * handler. The tick handler counts down a pending chat HUD rehydrate, starts a throttled backend
 * poll on a daemon thread, and shows any queued backend messages. It also opens the hub or chat
 * log screens on key presses and, only while features are enabled, runs queued realtime commands
 * and module ticks. The poll thread and the tick thread share state only through the volatile
 * flags and the two concurrent queues.
 */
package com.brinotix.lotcscholar.core

import com.brinotix.lotcscholar.data.manager.DataManager
import com.brinotix.lotcscholar.services.AncientElvenRepository
import com.brinotix.lotcscholar.services.AncientElvenService
import com.brinotix.lotcscholar.services.ApiService
import com.brinotix.lotcscholar.services.ArchiveIndexBooksProvider
import com.brinotix.lotcscholar.services.ArchiveService
import com.brinotix.lotcscholar.services.CacheService
import com.brinotix.lotcscholar.services.ClientCommand
import com.brinotix.lotcscholar.services.ClipboardService
import com.brinotix.lotcscholar.services.ConfigService
import com.brinotix.lotcscholar.services.DurngoRepository
import com.brinotix.lotcscholar.services.DurngoService
import com.brinotix.lotcscholar.services.LowDraconicRepository
import com.brinotix.lotcscholar.services.LowDraconicService
import com.brinotix.lotcscholar.services.NotificationService
import com.brinotix.lotcscholar.services.OldBlahRepository
import com.brinotix.lotcscholar.services.ReaderHistoryService
import com.brinotix.lotcscholar.services.ScribeDraftService
import com.brinotix.lotcscholar.services.StaticBooks
import com.brinotix.lotcscholar.services.TranslationService
import com.brinotix.lotcscholar.services.chatlog.ChatLogService
import com.brinotix.lotcscholar.services.chatlog.ChatLogStore
import com.brinotix.lotcscholar.ui.overlay.ChatInputBridge
import com.brinotix.lotcscholar.ui.overlay.ChatOverlayController
import com.brinotix.lotcscholar.ui.overlay.HudDock
import com.brinotix.lotcscholar.ui.overlay.HudOverlayController
import com.brinotix.lotcscholar.ui.overlay.QuickChannelOverlay
import com.brinotix.lotcscholar.ui.overlay.UiInteractionModeController
import com.brinotix.lotcscholar.ui.overlay.WindowLayoutStore
import com.brinotix.lotcscholar.ui.overlay.WindowManager
import com.brinotix.lotcscholar.ui.overlay.WindowRegistry
import com.brinotix.lotcscholar.ui.screens.ChatLogScreen
import com.brinotix.lotcscholar.ui.screens.HubScreen

import java.time.LocalTime
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.concurrent.thread

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_3675

object LotcScholarClient : ClientModInitializer {

    /**
     * Any discovered module whose id is in this set is logged and skipped, so it is never
     * registered and never ticks.
     */
    private val disabledModuleIds = setOf("altahrn")
    /**
     * Null until onInitializeClient assigns it, which happens before any module entrypoint is
     * loaded.
     */
    private var _context: ClientContext? = null
    val context: ClientContext? get() = _context
    private lateinit var hubKey: class_304
    private lateinit var chatLogKey: class_304
    /**
     * Written by the poll thread in its finally block and read on the tick thread, so at most one
     * poll runs at a time.
     */
    @Volatile private var backendPollInFlight = false
    /**
     * Starts true so that, before the first poll completes, the tick handler behaves as if
     * features are enabled.
     */
    @Volatile private var featuresEnabledCached = true
    /**
     * The throttle is measured from when a poll was started, not from when it finished.
     */
    private var lastBackendPollAtMs = 0L
    private val backendPollIntervalMs = 1_000L
    /**
     * A value of -1 means no rehydrate is pending; 0 or more is the number of ticks left to wait.
     */
    private var pendingChatHudRehydrateTicks = -1

    /**
     * Filled by the background poll thread and drained on the tick thread, which is why these are
     * lock-free concurrent queues.
     */
    private val queuedRealtimeCommands = ConcurrentLinkedQueue<ClientCommand>()
    private val queuedBackendMessages = ConcurrentLinkedQueue<String>()

    // Overlay system
    private lateinit var windowRegistry:   WindowRegistry
    private lateinit var layoutStore:      WindowLayoutStore
    private lateinit var windowManager:    WindowManager
    private lateinit var interactionMode:  UiInteractionModeController
    private lateinit var hudOverlay:        HudOverlayController
    private lateinit var chatOverlay:       ChatOverlayController
    private lateinit var chatBridge:        ChatInputBridge
    private lateinit var quickChannels:     QuickChannelOverlay
    private lateinit var hudDock:           HudDock

    /**
     * Builds one styled chat line from timestamp, optional channel tag, speaker and quoted
     * message, then hands it to the chat HUD from field_1705.
     */
    private fun injectLiveChat(
        client: class_310,
        senderName: String,
        mode: String,
        rawMessage: String
    ) {
        val chatHud = client.field_1705.method_1743()
        // Modes are matched without case and fold into four channels, for example "RP" becomes
        // roleplay and "W" becomes whisper. Any unrecognised value, including an empty one, falls
        // back to shout.
        val normalizedMode = when (mode.lowercase()) {
            "undertone", "quiet" -> "quiet"
            "roleplay", "rp", "out", "say", "narration" -> "roleplay"
            "w", "whisper" -> "whisper"
            else -> "shout"
        }

        // With seconds and nanos zeroed, LocalTime prints only hours and minutes, so 09:05:42
        // becomes "09:05" and padStart leaves the five characters as they are.
        val timeStamp = LocalTime.now().withSecond(0).withNano(0).toString().padStart(5, '0')
        // Roleplay has no tag, so its lines read "[09:05] Name: "text"" with no bracketed channel.
        val channelLabel = when (normalizedMode) {
            "roleplay" -> ""
            "quiet" -> "[Quiet]"
            "whisper" -> "[W]"
            else -> "[Shout]"
        }
        val prefixColor = when (normalizedMode) {
            "roleplay" -> class_124.field_1068
            "quiet" -> class_124.field_1075
            "whisper" -> class_124.field_1078
            else -> class_124.field_1061
        }
        val speakerColor = class_124.field_1080
        val bodyColor = class_124.field_1068

        var line = class_2561.method_43470("[$timeStamp] ")
            .method_10862(class_2583.field_24360.method_10977(class_124.field_1080))

        // The label and its trailing space are added together, which keeps roleplay lines from
        // starting with a stray space.
        if (channelLabel.isNotEmpty()) {
            line = line.method_10852(
                class_2561.method_43470(channelLabel).method_10862(class_2583.field_24360.method_10977(prefixColor))
            )
            line = line.method_10852(class_2561.method_43470(" "))
        }

        line = line.method_10852(
            class_2561.method_43470(senderName).method_10862(class_2583.field_24360.method_10977(speakerColor))
        )
        line = line.method_10852(
            class_2561.method_43470(": ").method_10862(class_2583.field_24360.method_10977(speakerColor))
        )
        // The message is always wrapped in double quotes, whatever mode it was sent in.
        line = line.method_10852(
            class_2561.method_43470("\"$rawMessage\"").method_10862(class_2583.field_24360.method_10977(bodyColor))
        )

        chatHud.method_1812(line)
    }
    /**
     * Each command is acknowledged exactly once, in order. Unknown types and any exception thrown
     * while injecting are acknowledged as not ok.
     */
    private fun processRealtimeCommands(client: class_310, api: ApiService, commands: List<ClientCommand>) {
        if (commands.isEmpty()) return
        for (command in commands) {
            var ok = true
            try {
                when (command.type) {
                    "chat.inject" -> {
                        val payload = command.payload
                        // Missing payload fields fall back to fixed defaults, so a command with a
                        // null payload still injects a line.
                        val senderName = payload?.get("sender_name")?.asString ?: "Hollow Reed"
                        // mode_v2 takes precedence over mode, and shout is used when neither is
                        // present.
                        val mode = payload?.get("mode_v2")?.asString
                            ?: payload?.get("mode")?.asString
                            ?: "shout"
                        val message = payload?.get("message")?.asString ?: "..."
                        injectLiveChat(client, senderName, mode, message)
                    }
                    else -> ok = false
                }
            } catch (_: Exception) {
                ok = false
            }
            // This sits outside the try, so a command that failed is still acknowledged, just with
            // ok set to false.
            api.acknowledgeCommand(command.id, ok)
        }
    }

    /**
     * A negative delay is treated as 0. Taking the max means a request never shortens a countdown:
     * with 30 ticks pending, a request for 5 keeps 30, while a request for 40 raises it to 40.
     */
    fun requestChatHudRehydrate(delayTicks: Int = 40) {
        val delay = delayTicks.coerceAtLeast(0)
        pendingChatHudRehydrateTicks = maxOf(pendingChatHudRehydrateTicks, delay)
    }

    /**
     * Returns at most max commands. An empty poll does not end the loop; the remaining iterations
     * simply poll again.
     */
    private fun drainRealtimeCommands(max: Int = 32): List<ClientCommand> {
        if (max <= 0) return emptyList()
        val out = ArrayList<ClientCommand>()
        repeat(max) {
            val command = queuedRealtimeCommands.poll() ?: return@repeat
            out.add(command)
        }
        return out
    }

    /**
     * Caps backend messages shown per tick at max (8 by default). Any extra messages stay queued
     * for the following ticks.
     */
    private fun drainBackendMessages(max: Int = 8): List<String> {
        if (max <= 0) return emptyList()
        val out = ArrayList<String>()
        repeat(max) {
            val message = queuedBackendMessages.poll() ?: return@repeat
            out.add(message)
        }
        return out
    }

    /**
     * The in-flight check comes before the interval check, so a poll that takes longer than a
     * second simply delays the next one. With polls started at t=0 and t=900ms, the second is
     * refused because less than 1000ms has passed.
     */
    private fun scheduleBackendPoll(api: ApiService) {
        val now = System.currentTimeMillis()
        if (backendPollInFlight) return
        if (now - lastBackendPollAtMs < backendPollIntervalMs) return
        lastBackendPollAtMs = now
        backendPollInFlight = true

        // A daemon thread does not keep the JVM running at shutdown, and the network call stays
        // off the tick thread.
        thread(isDaemon = true, name = "FargladeBackendPoll") {
            try {
                // Messages from session enforcement are only queued here and are shown later on
                // the tick thread. The returned flag becomes the cached feature switch.
                val enabled = api.tickSessionEnforcement { message ->
                    queuedBackendMessages.add(message)
                }
                featuresEnabledCached = enabled
                // When features are disabled, realtime commands are not fetched at all for this
                // poll.
                if (!enabled) return@thread

                val commands = api.pollRealtimeCommands()
                for (command in commands) {
                    queuedRealtimeCommands.add(command)
                }
            } finally {
                backendPollInFlight = false
            }
        }
    }

    /**
     * Construction order matters here: services, then overlay objects, then the context, then
     * modules, then window registration and events. Later steps read state set up by earlier ones.
     */
    override fun onInitializeClient() {
        ScholarLogger.info("The Farglade initialising...")

        // -- Core services --------------------------------------------------
        val config         = ConfigService()
        // Config is loaded before any service that takes it is constructed.
        config.load()
        val chatLog        = ChatLogService(config)
        val chatLogStore   = ChatLogStore(config)
        // The store is attached before loadFromDisk and the save calls below use it.
        chatLog.attachStore(chatLogStore)

        val api            = ApiService(config)
        val cache          = CacheService()
        val oldBlahRepo    = OldBlahRepository()
        val translation    = TranslationService(oldBlahRepo)
        val ancientRepo    = AncientElvenRepository()
        val ancientElven   = AncientElvenService(ancientRepo)
        val durngoRepo = DurngoRepository()
        val durngoSvc = DurngoService(durngoRepo)
        val lowDraconicRepo = LowDraconicRepository()
        val lowDraconicSvc  = LowDraconicService(lowDraconicRepo)
        val archive        = ArchiveService(api, cache, config)
        val notification   = NotificationService()
        val clipboard      = ClipboardService()
        val eventBus       = EventBus()
        val keybinds       = KeybindRegistry()
        val scribeDrafts   = ScribeDraftService()
        // Drafts and reader history are loaded right away, before anything can reach them through
        // the context.
        scribeDrafts.load()
        val readerHistory  = ReaderHistoryService()
        readerHistory.load()
        val dataManager    = DataManager()

        // -- Overlay system -------------------------------------------------
        windowRegistry  = WindowRegistry()
        layoutStore     = WindowLayoutStore()
        // The window manager is given the layout store here, and the saved layout is passed in
        // again when windows are registered.
        windowManager   = WindowManager(layoutStore)
        interactionMode = UiInteractionModeController()

        chatBridge      = ChatInputBridge()
        quickChannels   = QuickChannelOverlay(chatBridge)

        // HudDock is created before HudOverlayController, which takes it as a dependency.
        hudDock = HudDock(windowRegistry, windowManager)
        // The isOpen and onClick lambdas read quickChannels each time they are called, so the dock
        // entry always shows its current visibility.
        hudDock.registerExternalEntry(
            id            = "quick-channels",
            title         = "Quick Channels",
            iconChar      = "\u2195",
            isOpen        = { quickChannels.isVisible() },
            onClick       = { quickChannels.toggleVisible() },
        )

        hudOverlay  = HudOverlayController(windowManager, interactionMode, hudDock)
        chatOverlay = ChatOverlayController(windowManager, interactionMode)

        val ctx = ClientContextImpl(
            api          = api,
            cache        = cache,
            config       = config,
            archive      = archive,
            translation  = translation,
            ancientElven = ancientElven,
            durngo       = durngoSvc,
            lowDraconic  = lowDraconicSvc,
            notification = notification,
            clipboard    = clipboard,
            eventBus     = eventBus,
            keybinds     = keybinds,
            scribeDrafts = scribeDrafts,
            readerHistory = readerHistory,
            chatLog      = chatLog,
            dataManager  = dataManager,
            windowRegistry  = windowRegistry,
            windowManager   = windowManager,
            interactionMode = interactionMode,
            chatBridge      = chatBridge,
            quickChannels   = quickChannels,
            hudOverlay      = hudOverlay,
            dock            = hudDock,
        )
        // The context is published before module discovery, so any code that reads
        // LotcScholarClient.context during registration finds it set.
        _context = ctx

        // Load persisted chat history before the modules are registered.
        chatLog.loadFromDisk(chatLogStore)

        // -- Discover and register modules ----------------------------------
        FabricLoader.getInstance()
            .getEntrypointContainers("glade:module", GladeModuleProvider::class.java)
            .forEach { container ->
                val module = container.getEntrypoint()
                if (module.id in disabledModuleIds) {
                    ScholarLogger.info("Skipped disabled module '${module.id}' from '${container.provider.metadata.id}'")
                    return@forEach
                }
                // Keybinds are registered only after the module itself has been registered with
                // the context.
                ModuleManager.register(module, ctx)

                if (module is HasKeybinds) module.registerKeybinds(ctx)

                ScholarLogger.info("Loaded module entrypoint '${module.id}' from '${container.provider.metadata.id}'")
            }

        // Data is loaded after all modules are registered, and only then is the archive-index
        // books provider added.
        dataManager.loadAll()
        StaticBooks.registerProvider(ArchiveIndexBooksProvider(dataManager))

        // -- Initialise overlay system --------------------------------------
        interactionMode.register()

        // Restore saved window positions then register all windows
        val saved = layoutStore.load()
        // Every descriptor in the registry at this point is registered with the saved layout.
        windowRegistry.all().forEach { descriptor ->
            windowManager.register(descriptor, saved)
        }
        // Populate the dock now that all windows are registered.
        hudDock.refresh()

        hudOverlay.register()
        chatOverlay.register()

        // Apply saved overlay config
        val overlayConf = config.current.overlay
        // Snap settings are copied once at startup from the current overlay config.
        windowManager.snapEnabled  = overlayConf.snapToEdges
        windowManager.snapDistance = overlayConf.snapDistance
        // Pre-populate the dock height from the dock.
        windowManager.dockHeight   = hudDock.height()
        hudDock.setVisible(overlayConf.showDock)

        // Windows gated by a feature flag, and the message shown when opening one is refused.
        val overlayWindowFlags = mapOf(
            "translator" to "translation.enabled",
            "durngo-translator" to "translation.enabled",
            "lowdraconic-translator" to "translation.enabled",
            "reagents" to "codex.reagents.enabled",
            "runes" to "codex.runes.enabled",
            "recipes" to "codex.recipes.enabled",
            "rituals" to "codex.rituals.enabled",
            "scribe" to "scribe.enabled",
            "spiritrealm-map" to "spiritrealm.enabled",
            "ilzpaak" to "spiritrealm.enabled",
        )
        // Windows with no entry in the map can always open. For example, "runes" opens only if
        // canUseModule("codex.runes.enabled") returns true.
        windowManager.canOpenWindow = { id ->
            val flag = overlayWindowFlags[id.value]
            flag == null || ctx.api.canUseModule(flag)
        }
        // If no descriptor is found, the raw id value is used as the title in the error
        // notification.
        windowManager.onOpenDenied = { id ->
            val title = windowManager.descriptorOf(id)?.title ?: id.value
            notification.error("$title is disabled in Settings right now.")
        }

        ScholarLogger.info("Overlay system ready - ${windowRegistry.all().size} window(s) registered")

        // -- Keybinding: open hub -------------------------------------------
        hubKey = KeyBindingHelper.registerKeyBinding(
            class_304(
                "key.lotcscholar.hub",
                class_3675.class_307.field_1668,
                299, // F10
                KeybindRegistry.CATEGORY,
            )
        )

        // Unlike the hub key, this key code comes from the chat log config.
        chatLogKey = KeyBindingHelper.registerKeyBinding(
            class_304(
                "key.lotcscholar.chatlog.open",
                class_3675.class_307.field_1668,
                config.current.chatLog.openKey,
                KeybindRegistry.CATEGORY,
            )
        )

        // -- Per-tick: poll keybindings and drive module ticks --------------
        ClientPlayConnectionEvents.JOIN.register { _, _, _ ->
            requestChatHudRehydrate(40)
        }
        // History is saved synchronously both on disconnect and when the client stops.
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            chatLogStore.saveSync(chatLog)
        }
        ClientLifecycleEvents.CLIENT_STOPPING.register {
            chatLogStore.saveSync(chatLog)
        }

        ClientTickEvents.END_CLIENT_TICK.register { client ->
            if (pendingChatHudRehydrateTicks >= 0 && client.field_1724 != null) {
                // Ticks where field_1724 is null do not count down. A request of 40 rehydrates on
                // the 41st qualifying tick after the request.
                if (pendingChatHudRehydrateTicks == 0) {
                    chatLogStore.rehydrateHudFrom(chatLog)
                    pendingChatHudRehydrateTicks = -1
                } else {
                    pendingChatHudRehydrateTicks -= 1
                }
            }

            // Update the interaction mode before handling further input.
            interactionMode.tick(client)

            // Detect GUI-scale change so windows can be repositioned in-session.
            windowManager.handleGuiScaleChange()

            // Background backend polling (throttled) so slow network calls never
            // run on the render thread.
            scheduleBackendPoll(api)
            // Backend messages are always shown as error notifications.
            drainBackendMessages().forEach { message ->
                notification.error(message)
            }

            // Read once, so the whole rest of this tick acts on a single value even if the poll
            // thread changes it meanwhile.
            val featuresEnabled = featuresEnabledCached

            // _- Hub screen keybind ---------------------------------------
            // Hub & Scholar Services always stay reachable regardless of feature flags.
            while (hubKey.method_1436()) {
                // Interaction mode is force-exited before the screen opens. The loop runs while
                // method_1436 returns true, so repeated presses in one tick are all consumed.
                interactionMode.forceExit(client)
                val cur = client.field_1755
                // A new HubScreen is not created if one is already the current screen. Otherwise
                // the screen read from field_1755 is passed to it.
                if (cur !is HubScreen) {
                    client.method_1507(HubScreen(cur, ctx))
                }
            }

            // -- Chat Log keybind -----------------------------------------
            // Chat Log is always accessible - configurable via its key.
            while (chatLogKey.method_1436()) {
                interactionMode.forceExit(client)
                val cur = client.field_1755
                if (cur !is ChatLogScreen) {
                    // The screen that was current, possibly null, is passed to the chat log
                    // screen.
                    client.method_1507(ChatLogScreen(cur, ctx))
                }
            }

            // When features are disabled, only command processing and module ticks are skipped.
            // The key handling above still runs.
            if (!featuresEnabled) return@register

            // At most 32 realtime commands run per tick, and the rest wait in the queue.
            processRealtimeCommands(client, api, drainRealtimeCommands())

            // _- Per-module tick ------------------------------------------
            ModuleManager.tickables().forEach { (module, tickable) ->
                if (ModuleManager.isModuleEnabled(ctx, module.id)) {
                    // Whether a module is enabled is checked on every tick, so toggling a module
                    // takes effect without re-registering it.
                    tickable.handleTick(client)
                }
            }
        }

        // Reports how many modules ModuleManager holds after discovery, which leaves out the
        // disabled ones that were skipped.
        ScholarLogger.info("The Farglade ready - ${ModuleManager.modules.size} modules registered.")
    }
}

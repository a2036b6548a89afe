/*
 * Wires NativeComposer into the client as a module: register builds one overlay window, adds its
 * descriptor to the window registry and installs the join listener once. registerKeybinds stores
 * the open key, which handleTick then polls to push a NativeComposerScreen over whatever screen is
 * current. The settings rows read and write the nativeComposer config section, which is the
 * messageMirror section under another name. register must run before handleTick, openScreen or the
 * join listener touch ctx, since reading an unset lateinit property throws.
 */
package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasKeybinds
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.SettingsRow
import com.brinotix.lotcscholar.core.SettingsWidget
import com.brinotix.lotcscholar.core.TickableModule
import com.brinotix.lotcscholar.ui.modules.nativecomposer.NativeComposerOverlayWindow
import kotlin.concurrent.thread
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_437

class NativeComposerModule : GladeModuleProvider, TickableModule, HasScreen, HasKeybinds, HasSettings {

    override val id = "nativecomposer"
    override val title = "NativeComposer"
    override val category = ModuleCategory.TOOLS

    private lateinit var ctx: ClientContext
    private var openKey: class_304? = null
    /**
     * Keeps the JOIN listener from being added a second time when register is called again.
     */
    private var joinHookRegistered = false

    /**
     * Created on the first register call and reused afterwards, so later calls register a
     * descriptor from the same window instance.
     */
    private var overlayWindow: NativeComposerOverlayWindow? = null

    override fun register(context: ClientContext) {
        this.ctx = context
        if (overlayWindow == null) {
            overlayWindow = NativeComposerOverlayWindow(context)
        }
        context.windowRegistry.register(overlayWindow!!.createDescriptor())

        if (!joinHookRegistered) {
            registerJoinHook()
            joinHookRegistered = true
        }
    }

    override fun registerKeybinds(context: ClientContext) {
        openKey = context.keybinds.register(
            "key.lotcscholar.nativecomposer.open",
            293, // F4
        )
    }

    override fun handleTick(client: class_310) {
        // Until registerKeybinds has run, openKey is null, the safe call yields null rather than
        // true, and the loop body never runs.
        while (openKey?.method_1436() == true) {
            val current = client.field_1755
            // Opening is skipped while a NativeComposerScreen is already showing; otherwise the
            // current screen becomes the new screen's parent.
            if (current is NativeComposerScreen) continue
            client.method_1507(NativeComposerScreen(parent = current, context = ctx))
        }
    }

    override fun openScreen(parent: class_437?) {
        class_310.method_1551().method_1507(NativeComposerScreen(parent = parent, context = ctx))
    }

    override val settingsSectionTitle: String = "NativeComposer"

    override fun buildSettingsRows(context: ClientContext): List<SettingsRow> {
        // The channel is resolved once, when the rows are built, so the button label shows the
        // index held at that moment, passed through channelIndexOrDefault before it indexes
        // channels.
        val cfg = context.config.current.nativeComposer
        val channel = NativeComposerCore.channels[
            NativeComposerCore.channelIndexOrDefault(cfg.defaultChannelIndex)
        ]

        // Each getter reads context.config.current again rather than the captured cfg, so it
        // always reflects the latest saved value.
        return listOf(
            SettingsRow(
                label = "Auto-send join command",
                widget = SettingsWidget.Toggle(
                    get = { context.config.current.nativeComposer.sendJoinMessage },
                    set = { v -> context.config.update { it.nativeComposer.sendJoinMessage = v } },
                ),
            ),
            SettingsRow(
                label = "Join command",
                widget = SettingsWidget.TextField(
                    get = { context.config.current.nativeComposer.joinChannelCommand },
                    set = { v -> context.config.update { it.nativeComposer.joinChannelCommand = v.trim().ifBlank { "#rp" } } },
                    placeholder = "#rp",
                ),
            ),
            SettingsRow(
                label = "Display name override",
                widget = SettingsWidget.TextField(
                    get = { context.config.current.nativeComposer.customPlayerName },
                    set = { v -> context.config.update { it.nativeComposer.customPlayerName = v.trim() } },
                    placeholder = "Player name",
                ),
            ),
            SettingsRow(
                label = "Emote color hex",
                widget = SettingsWidget.TextField(
                    get = { context.config.current.nativeComposer.selectedEmoteColor },
                    set = { v -> context.config.update { it.nativeComposer.selectedEmoteColor = NativeComposerCore.normalizeHex(v) } },
                    placeholder = "#555555",
                ),
            ),
            SettingsRow(
                label = "Default channel: ${channel.displayName} (${channel.command})",
                widget = SettingsWidget.Button(
                    label = "Next",
                    action = {
                        context.config.update {
                            // Steps the stored index and wraps at the end of the list: with three
                            // channels, 2 becomes 0.
                            it.nativeComposer.defaultChannelIndex =
                                (it.nativeComposer.defaultChannelIndex + 1) % NativeComposerCore.channels.size
                        }
                    },
                ),
            ),
            SettingsRow(
                label = "Open standalone screen",
                widget = SettingsWidget.Button(
                    label = "Open",
                    action = {
                        class_310.method_1551().method_1507(
                            NativeComposerScreen(parent = class_310.method_1551().field_1755, context = context),
                        )
                    },
                ),
            ),
        )
    }

    // On join, waits briefly and then sends the configured channel command,
    // re-reading the config in case it changed meanwhile.
    private fun registerJoinHook() {
        // The checks below run at join time; a disabled toggle or a blank command means no thread
        // is started.
        ClientPlayConnectionEvents.JOIN.register { _, _, client ->
            val cfg = ctx.config.current.nativeComposer
            if (!cfg.sendJoinMessage) return@register

            val command = cfg.joinChannelCommand.trim()
            if (command.isBlank()) return@register

            // A daemon thread waits here so the join callback returns at once and the thread does
            // not hold the JVM open.
            thread(name = "native-composer-join-command", isDaemon = true) {
                try {
                    Thread.sleep(3000)
                } catch (_: InterruptedException) {
                    // An interrupted wait drops the command instead of sending it early.
                    return@thread
                }

                val latestCfg = ctx.config.current.nativeComposer
                if (!latestCfg.sendJoinMessage) return@thread

                // Stays null when method_1558 returns null; shouldUseLotcJoinAuto then decides
                // whether the command may go out for this address.
                val activeAddress = client.method_1558()?.field_3761
                if (!NativeComposerCore.shouldUseLotcJoinAuto(activeAddress)) return@thread

                // If the setting was cleared to blank during the wait, the command captured at
                // join is sent instead, for example "#rp".
                val latestCommand = latestCfg.joinChannelCommand.trim().ifBlank { command }
                NativeComposerCore.sendChannelCommand(client, latestCommand)
            }
        }
    }
}

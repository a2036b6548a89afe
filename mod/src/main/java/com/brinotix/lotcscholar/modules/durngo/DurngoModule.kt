/*
 * Adds the Al'tahrn-Durngo language module: an overlay window, a keybind that opens
 * DurngoBrowserScreen, two config toggles and a chat auto-translator that runs each tick. Each
 * handleTick polls the key, then maybeAutoTranslateChat reads the chat box. It uses
 * shouldTranslateNow to decide whether a word was just finished, gets a cached Translator from
 * ensureTranslator, and writes the result back through chatBridge. lastChatInput and
 * pendingProgrammaticText carry state between ticks. register must run before ticking or
 * openScreen, since both use the lateinit ctx.
 */
package com.brinotix.lotcscholar.modules.durngo

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasKeybinds
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.RoleplaySpeechTranslator
import com.brinotix.lotcscholar.core.ScholarLogger
import com.brinotix.lotcscholar.core.SettingsRow
import com.brinotix.lotcscholar.core.SettingsWidget
import com.brinotix.lotcscholar.core.TickableModule
import com.brinotix.lotcscholar.modules.durngo.translate.Lexicon
import com.brinotix.lotcscholar.modules.durngo.translate.Translator
import com.brinotix.lotcscholar.ui.modules.durngo.DurngoTranslatorWindow
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_437

class DurngoModule :
    GladeModuleProvider,
    TickableModule,
    HasScreen,
    HasKeybinds,
    HasSettings {

    override val id = "durngo"
    override val title = "Al'tahrn-Durngo"
    override val category = ModuleCategory.LANGUAGE

    /**
     * Set only by register; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var ctx: ClientContext
    private var browserKey: class_304? = null

    private var translator: Translator? = null
    private var translatorInitWarningShown = false
    private var overlayWindow: DurngoTranslatorWindow? = null
    private var lastChatInput: String = ""
    // Text this module wrote into the chat box itself, so the next tick doesn't treat it as user input
    private var pendingProgrammaticText: String? = null

    override fun register(context: ClientContext) {
        this.ctx = context
        // Keeps an existing window if register runs again, though createDescriptor is registered
        // on each call.
        overlayWindow = overlayWindow ?: DurngoTranslatorWindow(context)
        context.windowRegistry.register(overlayWindow!!.createDescriptor())
    }

    override fun registerKeybinds(context: ClientContext) {
        browserKey = context.keybinds.register("key.lotcscholar.durngo.browser", 267)
    }

    override fun handleTick(client: class_310) {
        // Repeats while the key call returns true; a browser opens only when the current screen
        // isn't already one, and the current screen becomes its parent.
        while (browserKey?.method_1436() == true) {
            val cur = client.field_1755
            if (cur !is DurngoBrowserScreen) {
                client.method_1507(DurngoBrowserScreen(cur, ctx))
            }
        }

        maybeAutoTranslateChat()
    }

    override fun openScreen(parent: class_437?) {
        val client = class_310.method_1551()
        client.method_1507(DurngoBrowserScreen(parent, ctx))
    }

    override val settingsSectionTitle: String = "Al'tahrn-Durngo"

    override fun buildSettingsRows(context: ClientContext): List<SettingsRow> {
        return listOf(
            SettingsRow(
                "Live preview",
                description = "Show translation preview as you type",
                widget = SettingsWidget.Toggle(
                    get = { context.config.current.durngo.livePreview },
                    set = { value ->
                        context.config.update { durngo.livePreview = value }
                    }
                )
            ),
            SettingsRow(
                "Auto-translate chat",
                widget = SettingsWidget.Toggle(
                    get = { context.config.current.durngo.autoTranslate },
                    set = { value ->
                        context.config.update { durngo.autoTranslate = value }
                    }
                )
            ),
        )
    }

    private fun maybeAutoTranslateChat() {
        if (!ctx.config.current.durngo.autoTranslate) {
            // With the baseline cleared, text already in the box when the toggle comes back on
            // counts as appended to empty text, so it is translated once it holds a delimiter.
            resetAutoTranslateState()
            return
        }

        if (!ctx.chatBridge.isAvailable) {
            resetAutoTranslateState()
            return
        }

        val input = ctx.chatBridge.getText()
        // This is the text written on the previous pass, so the marker is consumed and the text
        // becomes the baseline untranslated.
        if (pendingProgrammaticText != null && input == pendingProgrammaticText) {
            pendingProgrammaticText = null
            lastChatInput = input
            return
        }

        if (input == lastChatInput) {
            return
        }

        val previous = lastChatInput
        // The baseline moves before the blank, command and delimiter checks, so skipped text is
        // not looked at again until it changes.
        lastChatInput = input

        if (input.isBlank()) {
            return
        }

        if (input.trimStart().startsWith("/")) {
            return
        }

        if (!shouldTranslateNow(previous, input)) {
            return
        }

        // If no Translator can be built, this tick is skipped; because the baseline already moved,
        // the same text is retried only after the next edit.
        val activeTranslator = ensureTranslator() ?: return
        val translated = RoleplaySpeechTranslator.translateSpeechAware(input) { segment ->
            // A word that ends the text is still being typed: it is kept as typed and only the text
            // before it is translated.
            val typing = segment.takeLastWhile { !isWordBoundaryDelimiter(it) }
            activeTranslator.translate(segment.dropLast(typing.length)).output + typing
        }
        // Storing the output as both marker and baseline stops the next tick from treating the
        // write-back as typing.
        if (translated != input) {
            pendingProgrammaticText = translated
            lastChatInput = translated
            ctx.chatBridge.setText(translated)
        }
    }

    /**
     * A failed build is caught, logged once and returns null, so each later call retries until one
     * succeeds and is cached.
     */
    private fun ensureTranslator(): Translator? {
        translator?.let { return it }

        val created = runCatching {
            Translator(Lexicon(ctx.durngo.getDataset()))
        }
        if (created.isSuccess) {
            translator = created.getOrThrow()
            translatorInitWarningShown = false
        }
        created.exceptionOrNull()?.let { ex ->
            if (!translatorInitWarningShown) {
                ScholarLogger.warn("Durngo translator not ready yet: ${ex.message}")
                translatorInitWarningShown = true
            }
        }
        return created.getOrNull()
    }

    private fun resetAutoTranslateState() {
        lastChatInput = ""
        pendingProgrammaticText = null
    }

    /**
     * True only for a pure append that adds a delimiter: "hel" to "hello " appends " " and passes,
     * while deleting or editing earlier text fails.
     */
    private fun shouldTranslateNow(previous: String, current: String): Boolean {
        if (current.isEmpty()) return false
        if (!current.startsWith(previous) || current.length <= previous.length) {
            return false
        }

        val appended = current.substring(previous.length)
        return appended.any { isWordBoundaryDelimiter(it) }
    }

    /**
     * Letters, digits, apostrophes and hyphens don't end a word, so "don't" and "well-met" stay
     * whole, while whitespace, ',' or '.' ends one.
     */
    private fun isWordBoundaryDelimiter(c: Char): Boolean {
        if (c.isWhitespace()) return true
        if (c.isLetterOrDigit()) return false
        return c != '\'' && c != '-'
    }
}

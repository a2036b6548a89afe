/*
 * Provides the Ancient Elven module: a browser screen reachable through a keybind or openScreen,
 * two settings toggles, and optional live rewriting of the chat input. On each tick, handleTick
 * first handles pending browser-key presses and then runs the auto-translation pass. That pass
 * reads the chat text through ctx.chatBridge, translates finished words with
 * ctx.ancientElven.translate and writes the result back. lastChatInput and pendingProgrammaticText
 * persist between ticks so the module's own writes are not mistaken for typing. register must run
 * before handleTick or openScreen, because both read the lateinit ctx.
 */
package com.brinotix.lotcscholar.modules.ancientelven

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasKeybinds
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.RoleplaySpeechTranslator
import com.brinotix.lotcscholar.core.SettingsRow
import com.brinotix.lotcscholar.core.SettingsWidget
import com.brinotix.lotcscholar.core.TickableModule
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_437

class AncientElvenModule : GladeModuleProvider, TickableModule, HasScreen, HasKeybinds, HasSettings {

    override val id: String = "ancientelven"
    override val title: String = "Ancient Elven"
    override val category: ModuleCategory = ModuleCategory.LANGUAGE

    /**
     * Set only by register; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var ctx: ClientContext
    /**
     * Stays null until registerKeybinds runs, so until then the key loop in handleTick does
     * nothing.
     */
    private var browserKey: class_304? = null

    override fun register(context: ClientContext) {
        ctx = context
    }

    override fun registerKeybinds(context: ClientContext) {
        browserKey = context.keybinds.register(
            "key.lotcscholar.ancientelven.browser",
            261
        )
    }

    override fun handleTick(client: class_310) {
        // Drain pending presses of the browser key; the browser is only opened if it is not already showing.
        while (browserKey?.method_1436() == true) {
            val cur = client.field_1755
            if (cur !is AncientElvenBrowserScreen) {
                client.method_1507(AncientElvenBrowserScreen(cur, ctx))
            }
        }
        maybeAutoTranslateChat()
    }

    override fun openScreen(parent: class_437?) {
        val client = class_310.method_1551()
        client.method_1507(AncientElvenBrowserScreen(parent, ctx))
    }

    override val settingsSectionTitle: String = "Ancient Elven"

    override fun buildSettingsRows(context: ClientContext): List<SettingsRow> = listOf(
        SettingsRow(
            label = "Live preview",
            description = "Show translation preview as you type",
            widget = SettingsWidget.Toggle(
                get = { context.config.current.ancientElven.livePreview },
                set = { v -> context.config.update { it.ancientElven.livePreview = v } }
            )
        ),
        SettingsRow(
            label = "Auto-translate chat",
            widget = SettingsWidget.Toggle(
                get = { context.config.current.ancientElven.autoTranslate },
                set = { v -> context.config.update { it.ancientElven.autoTranslate = v } }
            )
        )
    )

    /**
     * A letter followed by letters, apostrophes or hyphens, so "don't" and "half-elf" each match
     * as one word, while a digit ends the match.
     */
    private val translatableWord = Regex("\\p{L}[\\p{L}'-]*")
    /**
     * Chat text as of the last tick, used to tell whether typing has appended something new.
     */
    private var lastChatInput = ""
    /**
     * Text the module itself just wrote to chat, so the next tick can accept it as the baseline
     * instead of translating it again.
     */
    private var pendingProgrammaticText: String? = null

    private fun maybeAutoTranslateChat() {
        if (!ctx.config.current.ancientElven.autoTranslate) {
            resetAutoTranslateState()
            return
        }
        if (!ctx.chatBridge.isAvailable) {
            resetAutoTranslateState()
            return
        }

        val input = ctx.chatBridge.getText()
        pendingProgrammaticText?.let { pending ->
            if (input == pending) {
                pendingProgrammaticText = null
                lastChatInput = input
                return
            }
        }

        // Unchanged input means nothing new was typed since the last tick.
        if (input == lastChatInput) return
        val previous = lastChatInput
        lastChatInput = input
        if (input.isBlank()) return

        // Commands are left untranslated, even when leading spaces precede the slash.
        if (input.trimStart().startsWith("/")) return
        if (!shouldTranslateNow(previous, input)) return

        // The lambda rewrites each segment it is given; words that translate returns null for are
        // kept unchanged.
        val translated = RoleplaySpeechTranslator.translateSpeechAware(input) { segment ->
            translatableWord.replace(segment) { match ->
                val originalWord = match.value
                // A word that ends the text is still being typed and is kept as typed.
                if (match.range.last == segment.lastIndex) return@replace originalWord
                val converted = ctx.ancientElven.translate(originalWord) ?: return@replace originalWord
                applySourceCasing(originalWord, converted)
            }
        }
        // The baseline moves to the translated text, so the write itself is not treated as new
        // typing.
        if (translated != input) {
            pendingProgrammaticText = translated
            lastChatInput = translated
            ctx.chatBridge.setText(translated)
        }
    }

    private fun resetAutoTranslateState() {
        lastChatInput = ""
        pendingProgrammaticText = null
    }

    /**
     * Only pure appends count. With previous "hello" and current "hello ", the appended " " is a
     * delimiter, so this returns true. Backspacing to "hell" fails startsWith, so it returns
     * false.
     */
    private fun shouldTranslateNow(previous: String, current: String): Boolean {
        if (current.isEmpty()) return false
        if (!current.startsWith(previous) || current.length <= previous.length) return false
        val appended = current.substring(previous.length)
        return appended.any { it.isWordBoundaryDelimiter() }
    }

    /**
     * Counts spaces and punctuation such as '.', ',' or '!' as word ends, but not apostrophes or
     * hyphens, which match the word regex.
     */
    private fun Char.isWordBoundaryDelimiter(): Boolean =
        isWhitespace() || (!this.isLetterOrDigit() && this != '\'' && this != '-')

    /**
     * Copies the source casing onto the translation. With converted "abc": "Word" gives "Abc",
     * "WORD" gives "ABC", and "word" leaves "abc".
     */
    private fun applySourceCasing(source: String, converted: String): String {
        if (source.isEmpty() || converted.isEmpty()) return converted
        // A single capital such as "I" only titlecases its translation; apostrophes and hyphens
        // don't break all upper, so "DON'T" uppercases it whole.
        val allUpper = source.length > 1 && source.all { !it.isLetter() || it.isUpperCase() }
        if (allUpper) return converted.uppercase()
        val firstUpper = source.first().isUpperCase()
        if (!firstUpper) return converted
        return converted.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }
}

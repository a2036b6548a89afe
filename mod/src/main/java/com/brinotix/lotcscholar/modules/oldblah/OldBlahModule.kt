/*
 * Translates text into Old Blah in two ways: on request for mirrored messages, and live as the
 * player types in chat. register must run first, because it sets the lateinit context and builds
 * the multi-pass Translator that the later calls use. Each tick opens the browser screen while its
 * keybind reports true and then runs the chat pass. The chat pass reads the chat text, rewrites
 * the finished words and writes the result back. lastChatInput and pendingProgrammaticText carry
 * state between ticks, so the module can tell its own write from new typing.
 */
package com.brinotix.lotcscholar.modules.oldblah

import com.brinotix.lotcscholar.core.ClientContext
import com.brinotix.lotcscholar.core.GladeModuleProvider
import com.brinotix.lotcscholar.core.HasKeybinds
import com.brinotix.lotcscholar.core.HasScreen
import com.brinotix.lotcscholar.core.HasSettings
import com.brinotix.lotcscholar.core.MessageMirrorTranslationProvider
import com.brinotix.lotcscholar.core.ModuleCategory
import com.brinotix.lotcscholar.core.RoleplaySpeechTranslator
import com.brinotix.lotcscholar.core.SettingsRow
import com.brinotix.lotcscholar.core.SettingsWidget
import com.brinotix.lotcscholar.core.TickableModule
import com.brinotix.lotcscholar.modules.oldblah.translate.Lexicon
import com.brinotix.lotcscholar.modules.oldblah.translate.Translator

import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_437

/**
 * Old Blah language module.
 *
 * The translation browser opens from its own keybind.
 */
class OldBlahModule : GladeModuleProvider,
    TickableModule,
    HasScreen,
    HasKeybinds,
    HasSettings,
    MessageMirrorTranslationProvider {

    override val id: String = "oldblah"
    override val title: String = "Old Blah"
    override val category: ModuleCategory = ModuleCategory.LANGUAGE
    override val messageMirrorLanguageId: String = "oldblah"

    /**
     * Set only in register; a tick, screen or non-blank translation call made before register
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var ctx: ClientContext
    private var browserKey: class_304? = null
    /**
     * Built once; a later register call keeps the Translator built from the first context's
     * dataset.
     */
    private var translator: Translator? = null
    /**
     * Chat text as of the last tick, compared against the new text to find what was appended.
     */
    private var lastChatInput: String = ""
    /**
     * Text this module last wrote into chat, held until it is read back once.
     */
    private var pendingProgrammaticText: String? = null

    override fun register(context: ClientContext) {
        ctx = context
        if (translator == null) {
            translator = Translator(Lexicon(context.translation.dataset))
        }
    }

    override fun registerKeybinds(context: ClientContext) {
        browserKey = context.keybinds.register("key.lotcscholar.oldblah.browser", 266)
    }

    override fun handleTick(client: class_310) {
        // A null key skips the loop. The screen check stops a browser from being opened over one
        // that is already shown, even if the call returns true several times.
        while (browserKey?.method_1436() == true) {
            val cur = client.field_1755
            if (cur !is OldBlahBrowserScreen) client.method_1507(OldBlahBrowserScreen(cur, ctx))
        }
        maybeAutoTranslateChat()
    }

    override fun openScreen(parent: class_437?) {
        val client = class_310.method_1551()
        client.method_1507(OldBlahBrowserScreen(parent, ctx))
    }

    override fun translateMessageMirrorText(rawText: String, strictMode: Boolean, useExperimentalGrammar: Boolean): String {
        // Blank text is returned before ctx is touched, so it works even before register.
        if (rawText.isBlank()) return rawText
        if (useExperimentalGrammar) {
            // The whole text goes through the multi-pass translator; a missing translator or
            // output returns the input unchanged.
            return translator?.translate(rawText)?.output ?: rawText
        }
        // Strict mode uses exact lookups only. A word whose lookup yields null is kept as written.
        return translateWordStream(rawText) { word ->
            if (strictMode) {
                ctx.translation.translateExact(word)
            } else {
                ctx.translation.translate(word)
            }
        }
    }

    override val settingsSectionTitle: String = "Old Blah"

    override fun buildSettingsRows(context: ClientContext): List<SettingsRow> = listOf(
        SettingsRow(
            "Live preview",
            "Show translation preview as you type",
            SettingsWidget.Toggle(
                get = { context.config.current.oldBlah.livePreview },
                set = { v -> context.config.update { it.oldBlah.livePreview = v } }
            )
        ),
        SettingsRow(
            "Auto-translate chat",
            widget = SettingsWidget.Toggle(
                get = { context.config.current.oldBlah.autoTranslate },
                set = { v -> context.config.update { it.oldBlah.autoTranslate = v } }
            )
        ),
        SettingsRow(
            "Experimental grammar mode",
            "Use the multi-pass translator (affixes, phrases, tense, possession, syntax, punctuation).",
            SettingsWidget.Toggle(
                get = { context.config.current.oldBlah.experimentalGrammar },
                set = { v -> context.config.update { it.oldBlah.experimentalGrammar = v } }
            )
        ),
    )

    private fun maybeAutoTranslateChat() {
        // Turning the option off clears the state, so an old lastChatInput cannot block or skew
        // the next comparison.
        if (!ctx.config.current.oldBlah.autoTranslate) { resetAutoTranslateState(); return }
        if (!ctx.chatBridge.isAvailable) { resetAutoTranslateState(); return }

        val input = ctx.chatBridge.getText()
        // The first read-back of the module's own write is only recorded, so that text is not
        // translated a second time.
        if (pendingProgrammaticText != null && input == pendingProgrammaticText) {
            pendingProgrammaticText = null
            lastChatInput = input
            return
        }
        if (input == lastChatInput) return

        val previous = lastChatInput
        lastChatInput = input
        if (input.isBlank()) return
        // Commands are left untouched, even with leading spaces.
        if (input.trimStart().startsWith("/")) return
        if (!shouldTranslateNow(previous, input)) return

        val translated = RoleplaySpeechTranslator.translateSpeechAware(input) { typed ->
            // A word that ends the text is still being typed: it is kept as typed and only the text
            // before it is translated.
            val typing = typed.takeLastWhile { !isWordBoundaryDelimiter(it) }
            val segment = typed.dropLast(typing.length)
            val done = if (ctx.config.current.oldBlah.experimentalGrammar) {
                translator?.translate(segment)?.output ?: segment
            } else {
                // The legacy path runs first; only if it changes nothing does the multi-pass
                // translator get a try.
                val legacy = ctx.translation.translateAutoChatInput(segment, false, null)
                if (legacy != segment) legacy
                else translator?.translate(segment)?.output ?: legacy
            }
            done + typing
        }
        // When nothing changed, nothing is written, and lastChatInput already holds the input.
        if (translated == input) return

        // Both fields are set before setText, so the next tick sees the written text as the
        // module's own.
        pendingProgrammaticText = translated
        lastChatInput = translated
        ctx.chatBridge.setText(translated)
    }

    private fun resetAutoTranslateState() {
        lastChatInput = ""
        pendingProgrammaticText = null
    }

    /**
     * Returns true only for pure appends that contain a delimiter. For example, "hi" to "hi "
     * appends " " and returns true; "hi" to "hx" or a deletion returns false.
     */
    private fun shouldTranslateNow(previous: String, current: String): Boolean {
        if (current.isEmpty()) return false
        if (!current.startsWith(previous) || current.length <= previous.length) return false
        val appended = current.substring(previous.length)
        return appended.any { isWordBoundaryDelimiter(it) }
    }

    /**
     * Apostrophes and hyphens count as parts of a word, so "don't" and "well-known" stay whole.
     */
    private fun isWordBoundaryDelimiter(c: Char): Boolean =
        c.isWhitespace() || (!c.isLetterOrDigit() && c != '\'' && c != '-')

    /**
     * Each match is a letter followed by letters, apostrophes or hyphens; digits and other
     * characters between matches pass through unchanged.
     */
    private fun translateWordStream(rawText: String, translateWord: (String) -> String?): String =
        TRANSLATABLE_WORD_PATTERN.replace(rawText) { match ->
            val sourceWord = match.value
            val converted = translateWord(sourceWord) ?: return@replace sourceWord
            applySourceCasing(sourceWord, converted)
        }

    private fun applySourceCasing(source: String, converted: String): String {
        // An empty translation is returned as is, so no casing is applied to it.
        if (source.isEmpty() || converted.isEmpty()) return converted

        // A word of two or more letters whose letters are all capitals is uppercased whole. For
        // example, "HELLO" and "DON'T" make the whole translation uppercase, while "Hello" and "I"
        // only titlecase its first letter.
        val sourceIsUpper = source.length > 1 && source.all { !Character.isLetter(it) || Character.isUpperCase(it) }
        if (sourceIsUpper) {
            return converted.uppercase()
        }

        if (source.first().isUpperCase()) {
            return converted.replaceFirstChar { ch ->
                if (ch.isLowerCase()) ch.titlecase() else ch.toString()
            }
        }

        return converted
    }

    /**
     * Delegates to GladeModuleProvider's implementation and adds nothing; onDisable does the same.
     */
    override fun onEnable() {
        super<GladeModuleProvider>.onEnable()
    }

    override fun onDisable() {
        super<GladeModuleProvider>.onDisable()
    }

    companion object {
        /**
         * Digits end a match, so "abc1" yields the word "abc".
         */
        private val TRANSLATABLE_WORD_PATTERN = Regex("\\p{L}[\\p{L}'-]*")
    }
}

package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.core.MessageMirrorTranslationProvider
import com.brinotix.lotcscholar.modules.messagemirror.MessageMirrorTextArea
import com.brinotix.lotcscholar.services.ScholarConfig

/**
 * NativeComposer's editor, the message mirror's text area under its later name.
 */
typealias NativeComposerTextArea = MessageMirrorTextArea

/**
 * NativeComposer's config section, backed by `ScholarConfig.messageMirror`.
 */
val ScholarConfig.nativeComposer: ScholarConfig.MessageMirrorConfig
    get() = messageMirror

/**
 * NativeComposer's language id, backed by the provider's messageMirrorLanguageId.
 */
val MessageMirrorTranslationProvider.nativeComposerLanguageId: String
    get() = messageMirrorLanguageId

/**
 * Translates NativeComposer text through the provider's translateMessageMirrorText(...).
 */
fun MessageMirrorTranslationProvider.translateNativeComposerText(
    rawText: String,
    strictMode: Boolean,
    useExperimentalGrammar: Boolean,
): String = translateMessageMirrorText(rawText, strictMode, useExperimentalGrammar)

package com.brinotix.lotcscholar.core

/**
 * Implemented by the language module that translates mirrored chat text.
 */
interface MessageMirrorTranslationProvider {
    val messageMirrorLanguageId: String

    /**
     * Both flags are passed straight through and their effect is left to the implementer.
     */
    fun translateMessageMirrorText(
        rawText: String,
        strictMode: Boolean,
        useExperimentalGrammar: Boolean,
    ): String
}

/*
 * Labels for tokens; a Word holds a mutable set of them, so it can have several.
 */
package com.brinotix.lotcscholar.modules.durngo.translate.model

enum class Tag {
    NOUN,
    VERB,
    ADJECTIVE,
    ADVERB,
    PREPOSITION,
    PRONOUN,
    DETERMINER,
    CONJUNCTION,
    INTERJECTION,
    NUMBER,
    PROPER_NOUN,
    DEFERRED_OF
}

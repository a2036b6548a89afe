/*
 * Describes the message mirror settings: a list of named custom emote colors. Because every field
 * has a default, the classes can be built without arguments.
 */
package com.brinotix.lotcscholar.services

data class MessageMirrorConfigFile(
    val messageMirror: MessageMirrorSettings = MessageMirrorSettings()
) {
    data class MessageMirrorSettings(
        var customEmoteColors: MutableList<CustomEmoteColor> = mutableListOf()
    )

    data class CustomEmoteColor(
        var name: String = "",
        var hex: String = "#555555"
    )
}

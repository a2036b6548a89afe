/*
 * Holds the program's settings as one mutable tree: a root data class with connection, credential
 * and timing fields, plus one nested data class per feature area, each reached through a val on
 * the root. Callers change settings by assigning the var fields in place, because the nested
 * sections themselves cannot be swapped out. Every field has a default, so a bare ScholarConfig()
 * is a complete configuration. Nothing in these classes checks ranges or links between values.
 */
package com.brinotix.lotcscholar.services

import java.util.UUID

/**
 * The installationUuid default is a new random UUID each time the constructor runs without that
 * argument, so two default-built configs get different ids. The data-class copy() is shallow, so a
 * copy shares its nested section objects with the source, and writes through either one show in
 * both.
 */
data class ScholarConfig(
    var clientApiUrl: String = "https://lore-portal.example/client/api.php",
    var clientEmail: String = "",
    var clientPassword: String = "",
    var apiUrl: String = "",
    var email: String = "",
    var password: String = "",
    var clientEnabled: Boolean = false,
    var enforceLiveSession: Boolean = true,
    var authCheckIntervalSeconds: Int = 15,
    var installationUuid: String = UUID.randomUUID().toString(),
    var realtimePollIntervalSeconds: Int = 6,
    var googleDocsUrl: String = "https://docs.google.com",
    val archive: ArchiveConfig = ArchiveConfig(),
    val oldBlah: OldBlahConfig = OldBlahConfig(),
    val ancientElven: AncientElvenConfig = AncientElvenConfig(),
    val lowDraconic: LowDraconicConfig = LowDraconicConfig(),
    val durngo: DurngoConfig = DurngoConfig(),
    var atlasEnabled: Boolean = false,
    val messageMirror: MessageMirrorConfig = MessageMirrorConfig(),
    val overlay: OverlayConfig = OverlayConfig(),
    val chatLog: ChatLogConfig = ChatLogConfig(),
    val gladebay: GladeBayConfig = GladeBayConfig(),
    val ui: UiConfig = UiConfig()
) {
    /**
     * Only this language section carries extra grammar and dictionary settings beyond the
     * livePreview and autoTranslate pair shared by the others.
     */
    data class OldBlahConfig(
        var livePreview: Boolean = true,
        var autoTranslate: Boolean = false,
        var experimentalGrammar: Boolean = false,
        var dictionarySource: String = "oldblah"
    )

    data class AncientElvenConfig(
        var livePreview: Boolean = true,
        var autoTranslate: Boolean = false
    )

    data class LowDraconicConfig(
        var livePreview: Boolean = true,
        var autoTranslate: Boolean = false
    )

    data class DurngoConfig(
        var livePreview: Boolean = true,
        var autoTranslate: Boolean = false
    )

    /**
     * Keeps its own endpoint and credentials, separate from the root apiUrl, email and password
     * fields.
     */
    data class ArchiveConfig(
        var apiUrl: String = "https://lore-portal.example/Lore/api.php",
        var email: String = "",
        var password: String = "",
        var pageSize: Int = 20,
        var showPreviews: Boolean = true,
        var autoOpenOnCopy: Boolean = false
    )

    /**
     * Each instance built without customEmoteColors gets a fresh empty list. A copy() shares the
     * same list, though, so adding to one copy's list changes the other's.
     */
    data class MessageMirrorConfig(
        var customPlayerName: String = "",
        var selectedEmoteColor: String = "#555555",
        var sendJoinMessage: Boolean = false,
        var joinChannelCommand: String = "#rp",
        var defaultChannelIndex: Int = 4,
        var dateCalendarIndex: Int = 0,
        var draftMessage: String = "",
        var translationEnabled: Boolean = false,
        var translationLanguageId: String = "off",
        var translationStrictMode: Boolean = true,
        var translationOldBlahExperimentalGrammar: Boolean = false,
        var customEmoteColors: MutableList<MessageMirrorConfigFile.CustomEmoteColor> = mutableListOf()
    )

    data class OverlayConfig(
        var rememberPositions: Boolean = true,
        var autoOpenLastSession: Boolean = true,
        var snapToEdges: Boolean = true,
        var snapDistance: Int = 8,
        var windowOpacity: Float = 0.90f,
        var showDock: Boolean = true,
        var clickThroughLocked: Boolean = false,
        var showInteractionHint: Boolean = true
    )

    /**
     * The storedLines, savedLines and reloadLines counts are independent fields, and nothing here
     * requires them to stay in any order relative to each other.
     */
    data class ChatLogConfig(
        var enabled: Boolean = true,
        var storedLines: Int = 1000,
        var savedLines: Int = 500,
        var reloadLines: Int = 100,
        var scrollTimeMs: Int = 200,
        var scrollMultiplier: Double = 5.0,
        var cleanSave: Boolean = true,
        var onlyManualClear: Boolean = true,
        var openKey: Int = 0x55
    )

    data class GladeBayConfig(
        var useBackend: Boolean = false,
        var backendUrl: String = "",
        var openKey: Int = 0x42,
        var refreshIntervalSeconds: Int = 30,
        var fixtureBalance: Long = 48720L,
        var sealsVisible: Boolean = true,
        var gridView: Boolean = true
    )

    /**
     * Holds a single flag, reducedMotion, which is off by default.
     */
    data class UiConfig(
        var reducedMotion: Boolean = false
    )
}

/*
 * Keeps one in-memory ScholarConfig and persists it as pretty-printed JSON in the loader's config
 * directory. load must run first. It reads the current file, or else the legacy file (writing it
 * out under the new name), or else defaults. It then runs migrateLegacyFields, which fills blank
 * URLs, moves legacy values, clears passwords and clamps or normalizes fields, saving once if
 * anything changed. Later writes go through update or save, and every write passes through
 * sanitizeForDisk, so the password fields in the JSON are always blank.
 */
package com.brinotix.lotcscholar.services

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File

import net.fabricmc.loader.api.FabricLoader

class ConfigService {
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Resolved again on each access rather than stored, so it follows whatever config directory
     * the loader reports at call time.
     */
    private val file: File
        get() = FabricLoader.getInstance().configDir.resolve("lotcscholar.json").toFile()
    /**
     * Only read, as a fallback source in load; nothing here ever writes to it.
     */
    private val standaloneLegacyFile: File
        get() = FabricLoader.getInstance().configDir.resolve("lotc-message-mirror.json").toFile()
    /**
     * Replaced by load and save, and mutated in place by update and migrateLegacyFields.
     */
    private var _config = ScholarConfig()

    val current: ScholarConfig get() = _config

    companion object {
        private const val MAX_DRAFT_LENGTH = 750
        private const val MAX_CUSTOM_EMOTE_COLORS = 32
        private const val MAX_CUSTOM_EMOTE_COLOR_NAME_LENGTH = 24
        private val BUILT_IN_EMOTE_HEXES = setOf(
            "#555555", "#777777", "#999999",
            "#8A1F1F", "#B85C1D", "#C8A43A",
            "#4F7A38", "#2C7A74", "#4D7FB8",
            "#7357A6", "#A6536A",
        )
    }

    fun load() {
        _config = when {
            file.exists() -> readConfigOrDefault(file)
            // The legacy contents are saved at once, so the next load finds the new file and skips
            // this branch; the legacy file itself is left as it is.
            standaloneLegacyFile.exists() -> readConfigOrDefault(standaloneLegacyFile).also { save(it) }
            else -> ScholarConfig().also { save(it) }
        }
        migrateLegacyFields()
    }

    fun save(cfg: ScholarConfig = _config) {
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(sanitizeForDisk(cfg)))
        // Memory keeps cfg exactly as passed, including any password values; only the JSON written
        // above has them blanked.
        _config = cfg
    }

    private fun readConfigOrDefault(source: File): ScholarConfig {
        return try {
            // Gson gives null for empty input, and any read or parse exception also falls back to
            // defaults, so a broken file never stops loading.
            gson.fromJson(source.readText(), ScholarConfig::class.java) ?: ScholarConfig()
        } catch (_: Exception) {
            ScholarConfig()
        }
    }

    private fun migrateLegacyFields() {
        var changed = false
        if (_config.clientApiUrl.isBlank()) {
            _config.clientApiUrl = "https://lore-portal.example/client/api.php"
            changed = true
        }
        if (_config.archive.apiUrl.isBlank()) {
            _config.archive.apiUrl = "https://lore-portal.example/Lore/api.php"
            changed = true
        }

        // A legacy URL pointing at the archive replaces the default archive URL; any other replaces the default client URL.
        val legacyUrl = _config.apiUrl.trim()
        if (legacyUrl.isNotBlank()) {
            when {
                legacyUrl.contains("/Lore/", ignoreCase = true) ||
                    legacyUrl.contains("Lore/api.php", ignoreCase = true) -> {
                    // Only a still-default archive URL is overwritten, so an archive URL the user
                    // has set wins over the legacy one.
                    if (_config.archive.apiUrl == "https://lore-portal.example/Lore/api.php") {
                        _config.archive.apiUrl = legacyUrl
                        changed = true
                    }
                }
                // A non-archive legacy URL is applied only while clientApiUrl still holds its
                // default; otherwise it is ignored.
                _config.clientApiUrl == "https://lore-portal.example/client/api.php" -> {
                    _config.clientApiUrl = legacyUrl
                    changed = true
                }
            }
        }

        if (_config.archive.email.isBlank() && _config.email.isNotBlank()) {
            _config.archive.email = _config.email
            changed = true
        }

        // Passwords read from disk are wiped in memory too, so after load none of the three
        // password fields holds a value.
        if (_config.clientPassword.isNotBlank()) {
            _config.clientPassword = ""
            changed = true
        }
        if (_config.archive.password.isNotBlank()) {
            _config.archive.password = ""
            changed = true
        }
        if (_config.password.isNotBlank()) {
            _config.password = ""
            changed = true
        }

        // An invalid colour falls back to the first entry of BUILT_IN_EMOTE_HEXES.
        if (!_config.messageMirror.selectedEmoteColor.matches(Regex("^#[0-9a-fA-F]{6}$"))) {
            _config.messageMirror.selectedEmoteColor = "#555555"
            changed = true
        }
        val clampedMirrorChannel = _config.messageMirror.defaultChannelIndex.coerceIn(0, 8)
        if (clampedMirrorChannel != _config.messageMirror.defaultChannelIndex) {
            _config.messageMirror.defaultChannelIndex = clampedMirrorChannel
            changed = true
        }
        val clampedDateCalendarIndex = _config.messageMirror.dateCalendarIndex.coerceAtLeast(0)
        if (clampedDateCalendarIndex != _config.messageMirror.dateCalendarIndex) {
            _config.messageMirror.dateCalendarIndex = clampedDateCalendarIndex
            changed = true
        }
        if (_config.messageMirror.joinChannelCommand.isBlank()) {
            _config.messageMirror.joinChannelCommand = "#rp"
            changed = true
        }
        // Longer drafts are cut to the first MAX_DRAFT_LENGTH characters rather than discarded.
        if (_config.messageMirror.draftMessage.length > MAX_DRAFT_LENGTH) {
            _config.messageMirror.draftMessage = _config.messageMirror.draftMessage.take(MAX_DRAFT_LENGTH)
            changed = true
        }
        val validTranslationLanguageIds = setOf("off", "oldblah", "ancientelven", "lowdraconic", "durngo")
        // For example, " Durngo " becomes "durngo", and an all-space value becomes "off" before
        // the membership check below.
        val normalizedTranslationLanguageId = _config.messageMirror.translationLanguageId.trim().lowercase()
            .ifBlank { "off" }
        if (normalizedTranslationLanguageId != _config.messageMirror.translationLanguageId) {
            _config.messageMirror.translationLanguageId = normalizedTranslationLanguageId
            changed = true
        }
        if (_config.messageMirror.translationLanguageId !in validTranslationLanguageIds) {
            _config.messageMirror.translationLanguageId = "off"
            changed = true
        }
        // Translation cannot stay enabled without a language: the flag is turned off whenever the
        // id ends up as "off".
        if (_config.messageMirror.translationLanguageId == "off" && _config.messageMirror.translationEnabled) {
            _config.messageMirror.translationEnabled = false
            changed = true
        }

        // Example: entries named "  Deep   Red " with "#8a1f1f", then "Ash" with "#abcdef", then
        // "Soot" with "#ABCDEF". The first entry uppercases to a built-in hex and is dropped.
        // "Ash" is kept as "#ABCDEF", and "Soot" is skipped as a duplicate.
        val seenCustomHexes = linkedSetOf<String>()
        val sanitizedCustoms = mutableListOf<MessageMirrorConfigFile.CustomEmoteColor>()
        for (entry in _config.messageMirror.customEmoteColors) {
            val name = entry.name.trim().replace(Regex("\\s+"), " ")
            if (name.isBlank()) continue
            val hex = entry.hex.trim()
            if (!hex.matches(Regex("^#[0-9a-fA-F]{6}$"))) continue
            val normalizedHex = hex.uppercase()
            if (normalizedHex in BUILT_IN_EMOTE_HEXES) continue
            // add returns false for a hex that is already kept, so the first entry with a given
            // colour wins.
            if (!seenCustomHexes.add(normalizedHex)) continue
            sanitizedCustoms.add(
                MessageMirrorConfigFile.CustomEmoteColor(
                    name = name.take(MAX_CUSTOM_EMOTE_COLOR_NAME_LENGTH),
                    hex = normalizedHex,
                )
            )
            // Checked after adding, so the list never holds more than MAX_CUSTOM_EMOTE_COLORS
            // entries.
            if (sanitizedCustoms.size >= MAX_CUSTOM_EMOTE_COLORS) break
        }
        // Compared with the stored list; any difference replaces it and marks the config for
        // saving.
        if (sanitizedCustoms != _config.messageMirror.customEmoteColors) {
            _config.messageMirror.customEmoteColors = sanitizedCustoms
            changed = true
        }
        val clampedSnap = _config.overlay.snapDistance.coerceIn(2, 32)
        if (clampedSnap != _config.overlay.snapDistance) {
            _config.overlay.snapDistance = clampedSnap
            changed = true
        }

        val chatLog = _config.chatLog
        // Order matters: storedLines is clamped first because it bounds savedLines, which in turn
        // bounds reloadLines. Example: stored 20, saved 80 and reload 60 become 50, 50 and 50.
        val clampedStoredLines = chatLog.storedLines.coerceIn(50, 10000)
        if (clampedStoredLines != chatLog.storedLines) {
            chatLog.storedLines = clampedStoredLines
            changed = true
        }
        val clampedSavedLines = chatLog.savedLines.coerceIn(0, chatLog.storedLines)
        if (clampedSavedLines != chatLog.savedLines) {
            chatLog.savedLines = clampedSavedLines
            changed = true
        }
        val clampedReloadLines = chatLog.reloadLines.coerceIn(0, chatLog.savedLines)
        if (clampedReloadLines != chatLog.reloadLines) {
            chatLog.reloadLines = clampedReloadLines
            changed = true
        }
        val gladebay = _config.gladebay
        val clampedGladeBayRefresh = gladebay.refreshIntervalSeconds.coerceIn(5, 600)
        if (clampedGladeBayRefresh != gladebay.refreshIntervalSeconds) {
            gladebay.refreshIntervalSeconds = clampedGladeBayRefresh
            changed = true
        }
        if (gladebay.fixtureBalance < 0L) {
            gladebay.fixtureBalance = 0L
            changed = true
        }

        // One save covers all the corrections above, so a config that needs none is not rewritten.
        if (changed) save(_config)
    }

    /**
     * The block gets the live config both as receiver and as argument. Its changes are made in
     * place and then saved, without the checks that load applies through migrateLegacyFields.
     */
    fun update(block: ScholarConfig.(ScholarConfig) -> Unit) {
        _config.block(_config)
        save(_config)
    }

    /**
     * Works on a copy, so the object the caller passed keeps its password values.
     */
    private fun sanitizeForDisk(cfg: ScholarConfig): ScholarConfig {
        // Passwords are always cleared — never stored on disk.
        return cfg.copy(
            clientPassword = "",
            password = "",
            archive = cfg.archive.copy(
                password = "",
            ),
        )
    }
}

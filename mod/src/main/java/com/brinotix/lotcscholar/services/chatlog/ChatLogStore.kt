/*
 * Persists a ChatLogService's entries to a JSON file in the Fabric config directory and reads them
 * back. save and saveSync take the newest savedLines entries from chatLog.snapshot(), reverse them
 * to oldest-first, and pass them to writeToDisk. writeToDisk rebuilds each text through transfer
 * and stores a Base64 packet form, a JSON component and a plain string for every line. loadInto
 * runs each stored object through parseEntry, which tries the packet first, then the component
 * fields, then plain strings, and hands the newest-first list to replaceFromDisk before replaying
 * a tail to the hud. writeToDisk is synchronized, so a background save and saveSync on the same
 * store never write the file at the same time.
 */
package com.brinotix.lotcscholar.services.chatlog

import com.brinotix.lotcscholar.core.ScholarLogger
import com.brinotix.lotcscholar.services.ConfigService
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps

import io.netty.buffer.Unpooled

import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64

import kotlin.concurrent.thread

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_2540
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_310
import net.minecraft.class_8824

/**
 * Chat log persistence.
 *
 * JSON schema (under `config/gladecore/chatlog.json`):
 *
 * ```json
 * {
 *   "lines": [
 *     { "time": "...", "message": "[oldest]" },
 *     { "time": "...", "message": "[newest]" }
 *   ]
 * }
 * ```
 *
 * Rules implemented:
 * - `reloadLines` of 0 disables rehydrate.
 * - `savedLines` of 0 disables saving. Any negative setting is treated as 0.
 * - Save writes a flat history `"message"` field (plain/uncolored text).
 * - Reload rehydrates only the tail set configured by `reloadLines`.
 * - Rehydrate uses packet-backed text decode (`componentPacket`) with a JSON textcomponent fallback.
 * - Clean-save strips hover/click events and insertions (optional toggle).
 * - Saved chat does not depend on HUD visibility state.
 */
class ChatLogStore(
    private val config: ConfigService,
) {
    /**
     * Resolved once at construction, so a later change to the config directory is not picked up by
     * this instance.
     */
    private val filePath: Path = storageFile()

    fun loadInto(chatLog: ChatLogService) {
        // When the feature is off, the in-memory log is emptied rather than left as it is.
        if (!config.current.chatLog.enabled) {
            chatLog.clear()
            return
        }

        // A missing file leaves chatLog untouched, so a first run keeps whatever is already in
        // memory.
        if (!filePath.toFile().exists()) return

        // A read or parse failure, including a top-level value that is not an object, is logged
        // and ends the load before chatLog is changed.
        val root = runCatching {
            JsonParser.parseString(filePath.toFile().readText()).asJsonObject
        }.getOrElse {
            ScholarLogger.warn("Failed to parse chat log file: ${it.message}")
            return
        }

        // A missing lines key gives an empty list, which still replaces the in-memory log below.
        val linesArray = root.getAsJsonArray(FIELD_LINES) ?: JsonArray()
        val parsed = buildList {
            for (index in 0 until linesArray.size()) {
                val lineElement = linesArray.get(index)
                // Non-object elements and entries rejected by parseEntry are dropped, so parsed
                // can be shorter than the array.
                if (!lineElement.isJsonObject) continue
                parseEntry(lineElement.asJsonObject)?.let(::add)
            }
        }

        // Stored file is oldest->newest; in-memory log should be newest->oldest.
        chatLog.replaceFromDisk(parsed.asReversed())

        // A negative reloadLines counts as 0, and 0 stops here after the in-memory log has already
        // been replaced.
        val hudReload = config.current.chatLog.reloadLines.coerceAtLeast(0)
        if (hudReload == 0) return

        // A null anywhere along this chain means there is nothing to replay into, and loading ends
        // quietly.
        val hud = class_310.method_1551().field_1705?.method_1743() ?: return
        val toReplay = minOf(hudReload, parsed.size)
        if (toReplay <= 0) return

        // The tail of the oldest-first list is replayed in order. For example, 10 parsed entries
        // with reloadLines 3 give startIndex 7 and replay indices 7, 8 and 9.
        val startIndex = parsed.size - toReplay
        chatLog.withLoading {
            for (i in startIndex until parsed.size) {
                val line = parsed[i]
                // Entries rebuilt from plain message strings have rehydrateWithFormatting false
                // and are skipped, so the hud can get fewer than toReplay lines.
                if (line.rehydrateWithFormatting) {
                    hud.method_1812(line.text)
                }
            }
        }
    }

    @Suppress("unused")
    fun rehydrateHudFrom(chatLog: ChatLogService) {
        if (!config.current.chatLog.enabled) return

        val hudReload = config.current.chatLog.reloadLines.coerceAtLeast(0)
        if (hudReload == 0) return

        val hud = class_310.method_1551().field_1705?.method_1743() ?: return
        val newest = chatLog.snapshot()
        if (newest.isEmpty()) return

        // snapshot is newest-first, so take keeps the newest lines and the reversal replays them
        // oldest first. For example, snapshot [c, b, a] with reloadLines 2 replays b, then c.
        val replayNewestFirst = newest.take(hudReload)
        val replayOldestFirst = replayNewestFirst.asReversed()
        chatLog.withLoading {
            for (line in replayOldestFirst) {
                if (line.rehydrateWithFormatting) {
                    hud.method_1812(line.text)
                }
            }
        }
    }

    fun save(chatLog: ChatLogService) {
        if (!config.current.chatLog.enabled) return
        val limit = config.current.chatLog.savedLines.coerceAtLeast(0)
        if (limit == 0) return

        // take builds its own list on the caller's thread before the thread starts, so later
        // additions to chatLog do not change what this write contains.
        val newest = chatLog.snapshot().take(limit)

        val oldestFirst = newest.asReversed()
        val cleanSave = config.current.chatLog.cleanSave
        // On a daemon thread, a write still running when the JVM exits can be cut off, whereas
        // saveSync writes on the calling thread.
        thread(name = "GladeChatLogSave", isDaemon = true) {
            writeToDisk(oldestFirst, cleanSave)
        }
    }

    fun saveSync(chatLog: ChatLogService) {
        if (!config.current.chatLog.enabled) return
        val limit = config.current.chatLog.savedLines.coerceAtLeast(0)
        if (limit == 0) return

        val newest = chatLog.snapshot().take(limit)

        val oldestFirst = newest.asReversed()
        val cleanSave = config.current.chatLog.cleanSave
        writeToDisk(oldestFirst, cleanSave)
    }

    @Synchronized
    private fun writeToDisk(oldestFirst: List<ChatLogEntry>, cleanSave: Boolean) {
        // The whole JSON tree is built first and then written with a single writeText call. Any
        // exception, from encoding or from I/O, is only logged.
        runCatching {
            val root = JsonObject()
            val lines = JsonArray().apply {
                for (entry in oldestFirst) {
                    add(serializeEntry(entry, cleanSave))
                }
            }
            root.add(FIELD_LINES, lines)

            val file = filePath.toFile()
            // The mkdirs result is ignored, so a directory that cannot be created only shows up as
            // a failure in writeText.
            file.parentFile?.mkdirs()
            file.writeText(GSON.toJson(root))
        }.onFailure {
            ScholarLogger.warn("Failed to save chat log file: ${it.message}")
        }
    }

    private fun parseEntry(obj: JsonObject): ChatLogEntry? {
        // An entry whose time is missing or not in ISO_LOCAL_DATE_TIME form is dropped, whatever
        // else it holds.
        val timeRaw = obj.get(FIELD_TIME)?.asString ?: return null
        val time = runCatching { LocalDateTime.parse(timeRaw, TIME_FORMAT) }.getOrNull() ?: return null

        parseTextComponent(obj)?.let { text ->
            return ChatLogEntry(text = text, timestamp = time, rehydrateWithFormatting = true)
        }

        // The fallback is the plain message string, or else the display field flattened by
        // extractLegacyMessage. Either result is collapsed, wrapped with class_2561.method_43470
        // and marked not to replay.
        val message = obj.get(FIELD_MESSAGE)?.asString?.collapseLegacyDoubleWrite()
            ?: extractLegacyMessage(obj.get(FIELD_DISPLAY))?.collapseLegacyDoubleWrite()
            ?: return null

        return ChatLogEntry(
            text = class_2561.method_43470(message),
            timestamp = time,
            rehydrateWithFormatting = false,
        )
    }

    /**
     * The encoders return null on failure, and those keys are then left out, while message and
     * display always get the plain string.
     */
    private fun serializeEntry(entry: ChatLogEntry, cleanSave: Boolean): JsonObject {
        val sanitized = transfer(entry.text, cleanSave)
        return JsonObject().apply {
            addProperty(FIELD_TIME, TIME_FORMAT.format(entry.timestamp))
            encodeTextPacket(sanitized)?.let { addProperty(FIELD_COMPONENT_PACKET, it) }
            encodeTextComponent(sanitized)?.let { add(FIELD_COMPONENT, it) }
            val plain = sanitized.string
            addProperty(FIELD_MESSAGE, plain)
            addProperty(FIELD_DISPLAY, plain)
        }
    }

    /**
     * Handles saves where `display` was serialized as a text-component JSON
     * object (with `text`, `extra`) instead of a plain string.
     */
    private fun extractLegacyMessage(display: JsonElement?): String? {
        // Concatenates text and then each extra child recursively. For example,
        // {"text":"a","extra":["b",{"text":"c"}]} gives "abc". A blank result becomes null.
        if (display == null || display.isJsonNull) return null
        if (display.isJsonPrimitive && display.asJsonPrimitive.isString) {
            return display.asString
        }
        if (!display.isJsonObject) return null

        val obj = display.asJsonObject
        val text = buildString {
            val textValue = obj.get("text")?.takeIf { it.isJsonPrimitive }?.asString
            append(textValue.orEmpty())
            val extra = obj.getAsJsonArray("extra") ?: return@buildString
            for (i in 0 until extra.size()) {
                extractLegacyMessage(extra.get(i))?.let(::append)
            }
        }
        return text.ifBlank { null }
    }

    private fun transfer(src: class_2561, cleanSave: Boolean): class_2561 {
        // Each node becomes its own method_27662() with its style passed through cleanStyle. Each
        // child from method_10855 is transferred the same way and appended in order.
        val out = src.method_27662().method_10862(src.method_10866().cleanStyle(cleanSave))
        for (sibling in src.method_10855()) {
            out.method_10852(transfer(sibling, cleanSave))
        }
        return out
    }

    private fun parseTextComponent(obj: JsonObject): class_2561? {
        // The order decides the source: componentPacket first, then component, display and
        // message, each tried as a JSON text component.
        val packetEncoded = obj.get(FIELD_COMPONENT_PACKET)?.takeIf { it.isJsonPrimitive }?.asString
        decodeTextPacket(packetEncoded)?.let { return it }
        decodeTextComponent(obj.get(FIELD_COMPONENT))?.let { return it }
        decodeTextComponent(obj.get(FIELD_DISPLAY))?.let { return it }
        return decodeTextComponent(obj.get(FIELD_MESSAGE))
    }

    private fun decodeTextComponent(element: JsonElement?): class_2561? {
        // A codec error becomes an empty result and then null, so a bad field falls through to the
        // next source instead of throwing.
        return element?.takeIf { !it.isJsonNull }
            ?.let { class_8824.field_46597.parse(JsonOps.INSTANCE, it).result().orElse(null) }
    }

    private fun encodeTextComponent(component: class_2561): JsonElement? {
        return class_8824.field_46597.encodeStart(JsonOps.INSTANCE, component).result().orElse(null)
    }

    private fun encodeTextPacket(component: class_2561): String? =
        runCatching {
            // The readable bytes are copied from index 0 and Base64 encoded. Any encode failure
            // yields null, and the entry is then saved without componentPacket.
            val buffer = class_2540(Unpooled.buffer())
            class_8824.field_49668.encode(buffer, component)
            val bytes = ByteArray(buffer.readableBytes())
            buffer.method_52952(0, bytes)
            Base64.getEncoder().encodeToString(bytes)
        }.getOrNull()

    private fun decodeTextPacket(encoded: String?): class_2561? {
        // Null, blank or bad Base64, or a buffer that fails to decode, all yield null and let
        // parseTextComponent try the JSON fields.
        if (encoded.isNullOrBlank()) return null
        return runCatching {
            val bytes = Base64.getDecoder().decode(encoded)
            val buffer = class_2540(Unpooled.wrappedBuffer(bytes))
            class_8824.field_49668.decode(buffer)
        }.getOrNull()
    }

    private fun String.collapseLegacyDoubleWrite(): String {
        // An odd or empty length is returned as it is. For example, "abcabc" splits into equal
        // halves and becomes "abc", while "abcab" stays unchanged.
        if (isEmpty() || length % 2 != 0) return this
        val half = length / 2
        val firstHalf = substring(0, half)
        val secondHalf = substring(half)
        return if (firstHalf == secondHalf) firstHalf else this
    }

    private fun class_2583.cleanStyle(cleanSave: Boolean): class_2583 {
        // With cleanSave off the style is returned unchanged. Otherwise method_10958, method_10949
        // and method_10975 are each called with null in turn.
        if (!cleanSave) return this
        return this.method_10958(null).method_10949(null).method_10975(null)
    }

    companion object {
        private const val FIELD_LINES = "lines"
        private const val FIELD_TIME = "time"
        private const val FIELD_MESSAGE = "message"
        private const val FIELD_DISPLAY = "display"
        private const val FIELD_COMPONENT = "component"
        private const val FIELD_COMPONENT_PACKET = "componentPacket"
        private val TIME_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE_TIME
        private val GSON = Gson()

        fun storageDirectory(): Path =
            FabricLoader.getInstance().configDir.resolve("gladecore")

        fun storageFile(): Path = storageDirectory().resolve("chatlog.json")
    }
}

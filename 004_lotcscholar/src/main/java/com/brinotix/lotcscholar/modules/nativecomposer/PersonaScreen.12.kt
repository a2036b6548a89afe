package com.brinotix.lotcscholar.modules.nativecomposer

import com.brinotix.lotcscholar.ui.anim.Easing
import com.brinotix.lotcscholar.ui.compat.LegacyScreen
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.ArrayDeque
import net.minecraft.class_2561
import net.minecraft.class_342
import net.minecraft.class_742
import net.minecraft.class_8685

class PersonaScreen(
) : LegacyScreen(class_2561.method_43470("Native Composer")) {
    private enum class PersonaTab(val label: String) {
        PERSONA("Persona"),
        PROFILE("Profile"),
        CUSTOM_TAGS("Custom Tags")
    }
    private enum class ToastTone(val icon: String, val color: Int) {
        SUCCESS("OK", 0xFF66BB55.toInt()),
        ERROR("ⓘ", 0xFFCC4444.toInt()),
        INFO("ⓘ", 0xFF9A9A70.toInt())
    }

    private val gson = com.google.gson.Gson()

    private val fields: MutableMap<String, class_342> = LinkedHashMap()
    private var activeTab: PersonaTab = PersonaTab.PERSONA
    private var selectedCardHex: String? = null

    private var creatureHidden: Boolean = false

    private val savedPersonas: MutableList<SavedPersonaSnapshot> = mutableListOf()
    private var activeSavedPersonaId: String? = null

    private var draftLastSavedFingerprint: String = ""
    private var draftLastSaveAttemptMs: Long = 0L

    private var formScrollPx: Int = 0

    private val toasts = ArrayDeque<Toast>()

    private val oneShotTypewriterStates: MutableMap<String, OneShotTypewriterState> = LinkedHashMap()

    private fun persistSavedPersonas() {
        val storePath = personaStorePath() ?: return
        try {
            Files.createDirectories(storePath.parent)
            val root = JsonObject()
            val personas = com.google.gson.JsonArray()
            savedPersonas.forEach { persona ->
                val node = JsonObject().apply {
                    addProperty("id", persona.id)
                    addProperty("name", persona.name)
                    addProperty("savedAtMs", persona.savedAtMs)
                    add("fields", gson.toJsonTree(persona.fields))
                    // A null is written as an explicit JSON null, which the loaders read back the
                    // same as a missing key.
                    if (persona.selectedCardHex == null) {
                        add("selectedCardHex", com.google.gson.JsonNull.INSTANCE)
                    } else {
                        addProperty("selectedCardHex", persona.selectedCardHex)
                    }
                    if (persona.skinTextureId == null) {
                        add("skinTextureId", com.google.gson.JsonNull.INSTANCE)
                    } else {
                        addProperty("skinTextureId", persona.skinTextureId)
                    }
                }
                personas.add(node)
            }
            root.add("personas", personas)
            Files.writeString(storePath, gson.toJson(root), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            pushToast("Could not save personas.", ToastTone.ERROR)
        }
    }

    private fun personaStorePath(): Path? {
        // Without a client or run directory there is no path, and callers skip saving or loading
        // silently.
        val mc = field_22787 ?: return null
        val runDir = mc.field_1697 ?: return null
        return runDir.toPath()
            .resolve("config")
            .resolve("glade-nativecomposer-personas.json")
    }

    private fun draftStorePath(): Path? {
        val mc = field_22787 ?: return null
        val runDir = mc.field_1697 ?: return null
        return runDir.toPath()
            .resolve("config")
            .resolve("glade-nativecomposer-character-creator-draft.json")
    }

    private fun loadDraftState() {
        val storePath = draftStorePath() ?: return
        if (!Files.exists(storePath)) return
        try {
            val raw = Files.readString(storePath, StandardCharsets.UTF_8)
            if (raw.isBlank()) return
            val root = JsonParser.parseString(raw).asJsonObject

            // Tab names match case-insensitively; an unknown or missing name keeps the current
            // tab.
            activeTab = root.get("activeTab")?.takeIf { !it.isJsonNull }?.asString
                ?.let { r -> PersonaTab.entries.firstOrNull { it.name.equals(r, ignoreCase = true) } }
                ?: activeTab
            selectedCardHex = root.get("selectedCardHex")?.takeIf { !it.isJsonNull }?.asString
            creatureHidden = root.get("creatureHidden")?.takeIf { !it.isJsonNull }?.asBoolean ?: creatureHidden
            activeSavedPersonaId = root.get("activeSavedPersonaId")?.takeIf { !it.isJsonNull }?.asString
            // Unlike the other settings, a missing scroll value resets to 0 rather than keeping
            // the current one.
            formScrollPx = root.get("formScrollPx")?.takeIf { !it.isJsonNull }?.asInt ?: 0

            // Only keys that already have a widget in fields are restored, so fields must be
            // populated before loading; unknown keys are ignored and a JSON null becomes an empty
            // string.
            root.getAsJsonObject("fields")?.entrySet()?.forEach { (key, value) ->
                fields[key]?.method_1852(value?.takeIf { !it.isJsonNull }?.asString ?: "")
            }
        } catch (_: Exception) {
            // Ignore malformed draft files and continue with defaults.
        }
    }

    private fun persistDraftState() {
        val storePath = draftStorePath() ?: return
        try {
            val root = JsonObject()
            root.addProperty("savedAtMs", System.currentTimeMillis())
            root.addProperty("activeTab", activeTab.name)
            if (selectedCardHex == null) {
                root.add("selectedCardHex", com.google.gson.JsonNull.INSTANCE)
            } else {
                root.addProperty("selectedCardHex", selectedCardHex)
            }
            root.addProperty("creatureHidden", creatureHidden)
            if (activeSavedPersonaId == null) {
                root.add("activeSavedPersonaId", com.google.gson.JsonNull.INSTANCE)
            } else {
                root.addProperty("activeSavedPersonaId", activeSavedPersonaId)
            }
            root.addProperty("formScrollPx", formScrollPx)

            val fieldNode = JsonObject()
            // Keys are sorted so the file contents stay stable between saves, matching the sorted
            // order used by the fingerprint.
            fields.entries.sortedBy { it.key }.forEach { (key, widget) ->
                fieldNode.addProperty(key, widget.method_1882())
            }
            root.add("fields", fieldNode)

            Files.createDirectories(storePath.parent)
            Files.writeString(storePath, gson.toJson(root), StandardCharsets.UTF_8)
            // The fingerprint is updated only after the write succeeds, so a failed save is
            // retried on a later autosave.
            draftLastSavedFingerprint = computeDraftFingerprint()
        } catch (_: Exception) {
            // Draft save failures are ignored.
        }
    }

    private fun computeDraftFingerprint(): String {
        val keys = fields.keys.sorted()
        val sb = StringBuilder()
        sb.append("tab=").append(activeTab.name).append('|')
        sb.append("card=").append(selectedCardHex ?: "").append('|')
        sb.append("creatureHidden=").append(creatureHidden).append('|')
        sb.append("activeSaved=").append(activeSavedPersonaId ?: "").append('|')
        sb.append("formScroll=").append(formScrollPx).append('|')
        keys.forEach { key ->
            sb.append(key).append('=').append((fields[key]?.method_1882() ?: "")).append('|')
        }
        return sb.toString()
    }

    private fun autosaveDraftState() {
        // Limit save attempts to at most one every 700ms.
        val currentTime = System.currentTimeMillis()
        // The attempt time is recorded even when nothing gets written, so a burst of edits still
        // writes at most once per 700ms window.
        if (currentTime - draftLastSaveAttemptMs < 700L) return
        draftLastSaveAttemptMs = currentTime

        // The fingerprint check skips disk writes when the draft is unchanged since the last
        // successful save.
        val fingerprint = computeDraftFingerprint()
        if (fingerprint != draftLastSavedFingerprint) {
            persistDraftState()
        }
    }

    private fun currentPlayerSkin(): class_8685? {
        val me = field_22787?.field_1724 as? class_742
        return me?.method_52814()
    }

    private fun extractSkinTextureId(skin: class_8685?): String? {
        return skin?.comp_1626()?.comp_3627()?.toString()
    }

    private fun pushToast(text: String, tone: ToastTone) {
        // At most 3 toasts are kept; the oldest are dropped first.
        while (toasts.size >= 3) {
            toasts.removeFirst()
        }
        toasts.addLast(Toast(text, tone, System.currentTimeMillis()))
    }

    private fun isValidLink(value: String): Boolean {
        if (value.isBlank()) return false
        // Only http or https links with no whitespace anywhere pass.
        if (!java.util.regex.Pattern.compile("^https?://\\S+$").matcher(value).matches()) return false
        return true
    }

    private fun swatchScale(startMs: Long?, nowMs: Long, reduced: Boolean): Float {
        // A null start or reduced motion means no pop animation.
        if (startMs == null || reduced) return 1f
        val duration = 220f
        // The 220ms pop grows toward 1.15 with easeOutBack over the first half, then eases back
        // down to 1 over the second half.
        val p = ((nowMs - startMs) / duration).coerceIn(0f, 1f)
        if (p >= 1f) return 1f
        return if (p < 0.5f) {
            val u = (p / 0.5f).coerceIn(0f, 1f)
            1f + Easing.easeOutBack(u) * 0.15f
        } else {
            val u = ((p - 0.5f) / 0.5f).coerceIn(0f, 1f)
            1f + 0.15f - Easing.easeOutCubic(u) * 0.15f
        }
    }

    private fun scaledRect(rect: Rect, scale: Float): Rect {
        if (scale == 1f) return rect
        val cx = rect.x + rect.w / 2f
        val cy = rect.y + rect.h / 2f
        // Sizes never drop below 1 pixel, and the result keeps the original centre; for example,
        // width 20 at scale 1.15 becomes 23.
        val width = (rect.w * scale).toInt().coerceAtLeast(1)
        val height = (rect.h * scale).toInt().coerceAtLeast(1)
        return Rect((cx - width / 2f).toInt(), (cy - height / 2f).toInt(), width, height)
    }

    private fun trimColorName(displayName: String, maxChars: Int): String {
        if (displayName.length <= maxChars) return displayName
        // The ellipsis is added after the cut, so the result can be maxChars + 3 characters long.
        return displayName.take(maxChars) + "..."
    }

    private fun contrastTextForHex(hex: String): Int {
        val clean = hex.removePrefix("#")
        // Only a 6-digit hex, with or without a leading #, is parsed; shorthand such as #fff gets
        // this fixed color, and invalid digits fall back to black.
        if (clean.length != 6) return 0xFF2A2A10.toInt()
        return try {
            val r = clean.substring(0, 2).toInt(16)
            val g = clean.substring(2, 4).toInt(16)
            val b = clean.substring(4, 6).toInt(16)
            // Weighted luminance in 0..1: #808080 gives about 0.502, so it gets black text, and
            // anything below 0.5 gets white.
            val lum = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0
            if (lum < 0.5) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
        } catch (_: Exception) {
            0xFF000000.toInt()
        }
    }

    private fun truncateText(value: String, maxChars: Int): String {
        if (value.length <= maxChars) return value
        return value.take(maxChars) + "..."
    }

    private fun fitTextFromEnd(text: String, maxWidth: Int): String {
        if (maxWidth <= 0 || text.isEmpty()) return ""
        // Leading characters are dropped until the remaining tail fits, so the end of the text
        // stays visible; if no tail fits, the result is empty.
        if (this.field_22793.method_1727(text) <= maxWidth) return text
        var start = 0
        while (start < text.length) {
            val candidate = text.substring(start)
            if (this.field_22793.method_1727(candidate) <= maxWidth) {
                return candidate
            }
            start++
        }
        return text.substring(start)
    }

    private fun resolveOneShotTypewriter(key: String, text: String, active: Boolean, reduced: Boolean): String {
        if (text.isEmpty()) {
            oneShotTypewriterStates[key]?.active = false
            return ""
        }
        if (reduced || !active) {
            oneShotTypewriterStates[key]?.active = false
            return text
        }
        val now = System.currentTimeMillis()
        val state = oneShotTypewriterStates.getOrPut(key) { OneShotTypewriterState() }
        // The clock restarts only when the state was inactive, so clearing active on empty,
        // reduced or inactive calls makes the next activation replay from the first character.
        if (!state.active) {
            state.active = true
            state.startedAtMs = now
        }
        val charMs = 90L
        val elapsed = (now - state.startedAtMs).coerceAtLeast(0L)
        // The +1 shows the first character at once: with 90ms per character, a 10-character text
        // is complete after 810ms. The clamp keeps the count within the text.
        val visible = ((elapsed / charMs).toInt() + 1).coerceIn(1, text.length)
        return text.substring(0, visible)
    }
}

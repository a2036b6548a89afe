/*
 * Keeps an in-memory list of scribe drafts mirrored to a pretty-printed JSON file in the Fabric
 * config directory, and splits draft text into book pages. load fills the list from the file;
 * create, update and delete each change the list and then rewrite the whole file, so calling load
 * first keeps saved drafts from being overwritten. Page splitting and estimating touch no state.
 */
package com.brinotix.lotcscholar.services

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import net.fabricmc.loader.api.FabricLoader

/**
 * Looked up by id in create; the blank template starts a draft with empty content.
 */
val SCRIBE_TEMPLATES = listOf(
    ScribeTemplate("blank", "Blank", ""),
    ScribeTemplate("letter", "Letter", "Dear [Name],\n\n[Your message here.]\n\nYours sincerely,\n[Author]"),
    ScribeTemplate("chronicle", "Chronicle", "Chronicle of [Subject]\n\nIn the age of [Era], there came to pass...\n\nWitnessed and recorded by [Author]"),
    ScribeTemplate("notice", "Tavern Notice", "NOTICE\n\n[Content of the notice.]\n\n— [Author], [Date]"),
    ScribeTemplate("lore", "Lore Entry", "On the Subject of [Topic]\n\n[Introduction.]\n\n[Body.]\n\nCompiled by [Author]"),
    ScribeTemplate("prayer", "Prayer", "A Prayer to [Deity]\n\n[Text of the prayer.]\n\n— [Devotee]"),
)

class ScribeDraftService {
    private val gson = GsonBuilder().setPrettyPrinting().create()
    // Resolved on each access rather than cached.
    private val file get() = FabricLoader.getInstance().configDir.resolve("lotcscholar_drafts.json").toFile()
    private val _drafts = mutableListOf<ScribeDraft>()
    val drafts: List<ScribeDraft> get() = _drafts

    fun load() {
        // With no file the list stays as it is, which is empty on a first run.
        if (!file.exists()) return
        try {
            val type = object : TypeToken<List<ScribeDraft>>() {}.type
            val loaded: List<ScribeDraft>? = gson.fromJson(file.readText(), type)
            _drafts.clear()
            // A file holding JSON null parses to null and leaves an empty list.
            _drafts.addAll(loaded ?: emptyList())
        } catch (_: Exception) {
            // Keep a copy of the unreadable file before later saves replace it.
            runCatching { file.copyTo(file.resolveSibling(file.name + ".bak"), overwrite = true) }
        }
    }

    private fun persist() { file.writeText(gson.toJson(_drafts)) }

    fun create(templateId: String = "blank"): ScribeDraft {
        val template = SCRIBE_TEMPLATES.find { it.id == templateId }
        // An unknown template id gives empty content but is still stored on the draft.
        val draft = ScribeDraft(content = template?.content ?: "", templateId = templateId)
        // Newest drafts sit at the front.
        _drafts.add(0, draft)
        persist()
        return draft
    }

    fun update(draft: ScribeDraft) {
        draft.updatedAt = System.currentTimeMillis()
        val idx = _drafts.indexOfFirst { it.id == draft.id }
        // An id not in the list is inserted at the front, so update also adds drafts.
        if (idx >= 0) _drafts[idx] = draft else _drafts.add(0, draft)
        persist()
    }

    fun delete(id: String) {
        // Removes every draft with that id; an unknown id still rewrites the file.
        _drafts.removeAll { it.id == id }
        persist()
    }

    /** Split content into book pages, breaking at natural boundaries. */
    fun splitIntoPages(content: String, maxChars: Int = 250): List<String> {
        // A blank short text yields one empty page rather than none.
        if (content.length <= maxChars) return if (content.isBlank()) listOf("") else listOf(content)
        val pages = mutableListOf<String>()
        var rem = content.trimEnd()
        // Paragraph, sentence and line breaks only count past the first quarter, so with 250 chars
        // a paragraph break at index 40 is skipped in favour of a later sentence end.
        val quarter = maxChars / 4
        while (rem.length > maxChars) {
            var cut = rem.lastIndexOf("\n\n", maxChars)
            if (cut > quarter) { pages.add(rem.substring(0, cut)); rem = rem.substring(cut + 2).trimStart(); continue }
            cut = rem.lastIndexOf(". ", maxChars - 1)
            // Keeps the full stop on this page and drops the following space.
            if (cut > quarter) { pages.add(rem.substring(0, cut + 1)); rem = rem.substring(cut + 2).trimStart(); continue }
            cut = rem.lastIndexOf('\n', maxChars)
            if (cut > quarter) { pages.add(rem.substring(0, cut)); rem = rem.substring(cut + 1); continue }
            cut = rem.lastIndexOf(' ', maxChars)
            if (cut > 0) { pages.add(rem.substring(0, cut)); rem = rem.substring(cut + 1); continue }
            // No usable space, so the text is cut hard at maxChars.
            pages.add(rem.substring(0, maxChars))
            rem = rem.substring(maxChars)
        }
        if (rem.isNotEmpty()) pages.add(rem)
        return pages
    }

    // Length divided by maxChars, rounded up, at least 1: 501 chars gives 3; natural breaks can
    // make splitIntoPages return more.
    fun estimatePageCount(content: String, maxChars: Int = 250) =
        maxOf(1, kotlin.math.ceil(content.length.toDouble() / maxChars).toInt())
}

/*
 * Fetches and uploads archive books over an HTTP API, doing all network work on a background task
 * and reporting results through the caller's callbacks. The callbacks run on that background task,
 * not on the calling thread. fetchBooks builds a query string and sends it with api.get.
 * resolveItems then checks the status and unwraps the item array, and parseBook maps each object
 * to an ArchiveBook. Both public methods read config.current only when their task runs.
 */
package com.brinotix.lotcscholar.services

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.CompletableFuture

class ArchiveService(
    private val api:    ApiService,
    private val cache:  CacheService,
    private val config: ConfigService
) {
    /**
     * Exceptions from the request, from parsing or from onSuccess itself are caught and reported
     * through onError.
     */
    fun fetchBooks(
        query:     String = "",
        world:     String = "",
        limit:     Int    = 20,
        offset:    Int    = 0,
        onSuccess: (List<ArchiveBook>, Int) -> Unit,
        onError:   (String) -> Unit
    ) {
        CompletableFuture.runAsync {
            try {
                val params = buildString {
                    append("action=sub_list")
                    // Blank filters are left out of the query entirely, while limit and offset are
                    // always sent.
                    if (query.isNotBlank()) append("&q=${api.encode(query)}")
                    if (world.isNotBlank()) append("&world=${api.encode(world)}")
                    append("&limit=$limit&offset=$offset")
                }
                val cfg = config.current
                val raw = api.get("${cfg.archive.apiUrl}?$params")
                // A null here means resolveItems has already called onError, so the task simply
                // ends.
                val (arr, total) = resolveItems(raw, onError) ?: return@runAsync
                val books = arr.mapNotNull { el ->
                    val o = el.takeIf { it != null && !it.isJsonNull && it.isJsonObject }?.asJsonObject
                    if (o === null) null else parseBook(o)
                }
                onSuccess(books, total)
            } catch (e: Exception) {
                // The message is cut to 80 characters, and a null message prints as "null".
                onError("Error: ${e::class.simpleName}: ${e.message?.take(80)}")
            }
        }
    }

    fun submitBook(title: String, author: String, content: String, world: String, island: String?, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        CompletableFuture.runAsync {
            try {
                val cfg = config.current
                // Checked before any id is built or request sent, so a missing email never reaches
                // the server.
                if (cfg.archive.email.isBlank()) {
                    onError("No archive submitter email set. Open Hub → Settings → Archive.")
                    return@runAsync
                }
                // The id is built from "mc_", the epoch millis and a random hex number below
                // 0xFFFFF, for example mc_<millis>_3a4f1.
                val id   = "mc_${System.currentTimeMillis()}_${(Math.random() * 0xFFFFF).toLong().toString(16)}"
                val body = JsonObject().apply {
                    addProperty("id", id)
                    addProperty("type", "book")
                    addProperty("world", world)
                    // A null or blank island leaves the key out rather than sending an empty
                    // value.
                    if (island !== null && island.isNotBlank()) addProperty("island", island)
                    addProperty("title", title)
                    addProperty("author", author)
                    addProperty("content", content)
                    addProperty("submittedBy", cfg.archive.email.lowercase().trim())
                    addProperty("submitterIGN", "")
                    addProperty("submittedAt", Instant.now().toString())
                }
                val resp = api.post("${cfg.archive.apiUrl}?action=sub_set", body.toString(), false)
                // Any status other than ok, including a null response, goes to onError, and the
                // title in the message is cut to 40 characters.
                if (resp?.get("status")?.asString == "ok") onSuccess("\"${title.take(40)}\" uploaded to the archive.")
                else onError("Upload failed: ${resp?.get("message")?.asString ?: "Unknown error"}")
            } catch (e: Exception) {
                onError("Error: ${e.message}")
            }
        }
    }

    // "data" may be a plain array or an object holding "items" and an optional "total"
    private fun resolveItems(root: JsonObject?, onError: (String) -> Unit): Pair<JsonArray, Int>? {
        if (root === null) { onError("No response from server. Check API URL in Settings."); return null }
        if (root.get("status")?.asString != "ok") {
            onError("API: ${root.get("message")?.asString ?: "unknown error"}")
            return null
        }
        // A missing data key counts as an empty result, not an error.
        val data = root.get("data") ?: return Pair(JsonArray(), 0)
        return when {
            data.isJsonNull  -> Pair(JsonArray(), 0)
            data.isJsonArray -> Pair(data.asJsonArray, data.asJsonArray.size())
            data.isJsonObject -> {
                val o     = data.asJsonObject
                val arr   = o.get("items")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
                // For example, 3 items with total 57 give (items, 57) for paging, and without
                // total they give 3. A non-numeric total throws, which fetchBooks catches.
                val total = o.get("total")?.takeIf { !it.isJsonNull }?.asInt ?: arr.size()
                Pair(arr, total)
            }
            else -> Pair(JsonArray(), 0)
        }
    }

    /**
     * Returns null for a missing key or a JSON-null value.
     */
    private fun str(o: JsonObject, k: String) = o.get(k)?.takeIf { !it.isJsonNull }?.asString

    /**
     * Missing fields get defaults, and the camelCase keys are tried before the snake_case ones.
     */
    private fun parseBook(o: JsonObject) = ArchiveBook(
        id          = str(o, "id")      ?: "",
        title       = str(o, "title")   ?: "Untitled",
        author      = str(o, "author")  ?: "Unknown",
        content     = str(o, "content") ?: "",
        world       = str(o, "world")   ?: "",
        island      = str(o, "island")  ?: "",
        submittedBy = str(o, "submittedBy") ?: str(o, "submitted_by") ?: "",
        submittedAt = str(o, "submittedAt") ?: str(o, "submitted_at") ?: ""
    )
}

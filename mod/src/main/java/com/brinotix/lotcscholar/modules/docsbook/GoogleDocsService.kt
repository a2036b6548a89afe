/*
 * Turns a pasted Google Docs link or ID into plain text. fetchPlainText trims the input, extracts
 * the ID, builds the export URL on the given base and sends a GET through one shared HttpClient.
 * An empty input, an unreadable ID, a failed send and a non-2xx status each come back as
 * FetchResult.Error with a user-facing message. A 2xx response comes back as Ok with
 * line-normalized text.
 */
package com.brinotix.lotcscholar.modules.docsbook

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration

/**
 * Fetches a Google Doc as plain text via the `/export?format=txt` endpoint.
 * Failures are returned as [FetchResult.Error] instead of being thrown.
 */
object GoogleDocsService {
    /**
     * find matches anywhere in the input and captures the segment after d/, skipping an optional
     * u/<n>/ part; "docs.google.com/document/u/1/d/abc_1/edit" yields "abc_1".
     */
    private val docIdRegex = Regex("docs\\.google\\.com/document/(?:u/\\d+/)?d/([a-zA-Z0-9_-]+)")
    /**
     * A bare ID must be the whole input and at least 20 characters long; anything shorter falls
     * through to the query check.
     */
    private val rawIdRegex = Regex("^[a-zA-Z0-9_-]{20,}$")

    /**
     * Built once and reused for every fetch. The 10-second connect limit is separate from the
     * 20-second per-request timeout set on each request.
     */
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    data class Success(
        val docId: String,
        val exportUrl: String,
        val text: String
    )

    data class Failure(
        val message: String,
        val statusCode: Int? = null
    )

    sealed class FetchResult {
        data class Ok(val value: Success) : FetchResult()
        data class Error(val value: Failure) : FetchResult()
    }

    fun fetchPlainText(documentInput: String, baseUrl: String): FetchResult {
        val trimmedInput = documentInput.trim()
        if (trimmedInput.isBlank()) {
            return FetchResult.Error(Failure("Paste a Google Docs URL or document ID first."))
        }

        val docId = extractDocId(trimmedInput)
            ?: return FetchResult.Error(
                Failure("Could not read a Google Docs document ID. Use a link like docs.google.com/document/d/<id>/edit")
            )

        val exportUrl = buildExportUrl(docId, baseUrl)
        val request = HttpRequest.newBuilder(URI.create(exportUrl))
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "text/plain,*/*")
            .GET()
            .build()

        val response = try {
            httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
        } catch (e: Exception) {
            return FetchResult.Error(
                Failure("Could not reach Google Docs. Check your internet connection and try again.")
            )
        }

        val status = response.statusCode()
        // Every non-2xx status keeps its code in the Failure, and 401 and 403 share one message.
        if (status !in 200..299) {
            val message = when (status) {
                401, 403 -> "Google denied access. Set the document sharing to \"Anyone with the link: Viewer\"."
                404 -> "Document not found. Check that the URL or ID is correct."
                429 -> "Google rate-limited this request. Wait a moment and retry."
                else -> "Google Docs export failed (HTTP $status)."
            }
            return FetchResult.Error(Failure(message, status))
        }

        return FetchResult.Ok(Success(docId = docId, exportUrl = exportUrl, text = normalize(response.body())))
    }

    fun extractDocId(documentInput: String): String? {
        val trimmedInput = documentInput.trim()
        docIdRegex.find(trimmedInput)?.let { return it.groupValues[1] }
        if (rawIdRegex.matches(trimmedInput)) return trimmedInput

        val queryIndex = trimmedInput.indexOf('?')
        // Returns null when there is no '?' or it is the last character, as in "page?".
        if (queryIndex < 0 || queryIndex >= trimmedInput.lastIndex) return null

        trimmedInput.substring(queryIndex + 1).split('&').forEach { pair ->
            val parts = pair.split('=', limit = 2)
            // Returns the first id= value that passes rawIdRegex; "open?id=<20+ chars>&x=1" yields
            // that ID.
            if (parts.size == 2 && parts[0] == "id" && rawIdRegex.matches(parts[1])) return parts[1]
        }
        return null
    }

    /**
     * baseUrl is the scheme and host from the googleDocsUrl setting, with no trailing slash.
     */
    private fun buildExportUrl(docId: String, baseUrl: String): String {
        // Both regexes admit only letters, digits, '_' and '-', so encoding leaves the ID
        // unchanged.
        val encodedId = URLEncoder.encode(docId, StandardCharsets.UTF_8)
        // baseUrl is joined as-is, so a trailing slash on it produces "//document".
        return "$baseUrl/document/d/$encodedId/export?format=txt"
    }

    private fun normalize(raw: String): String {
        // CRLF is replaced first so each pair becomes one newline instead of two, then lone CRs
        // become newlines and NUL characters become spaces.
        return raw.replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace('\u0000', ' ')
    }
}

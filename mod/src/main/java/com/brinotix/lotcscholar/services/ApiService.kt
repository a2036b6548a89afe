package com.brinotix.lotcscholar.services

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.concurrent.CompletableFuture

/**
 * The mod's one door to its servers: the client API at `clientApiUrl` (sign-in and session gate,
 * module flags, realtime commands, the spirit realm feed) and plain JSON calls for the archive.
 *
 * With the config's default `clientEnabled = false` no client API call is made: the session gate
 * stays open, every module is allowed and no commands arrive. With `clientEnabled = true` every
 * call goes to `clientApiUrl?action=<name>` (login, session, commands, ack, spirit); the session
 * token goes along as `Authorization: Bearer <token>`. get/post are real HTTP calls for the
 * archive too.
 */
class ApiService(private val config: ConfigService) {
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(10))
        .build()
    private val gson = Gson()

    @Volatile private var sessionToken: String? = null
    /** The flags the last session check returned; emptied when a check fails. */
    @Volatile private var flags: Map<String, Boolean> = emptyMap()
    @Volatile private var sessionLive: Boolean = false
    /** Both stamps are only touched on the backend poll thread. */
    private var lastSessionCheckAtMs: Long = 0
    private var lastCommandPollAtMs: Long = 0
    /** Set once a refusal has been reported, so one refusal gives one message until a check succeeds. */
    private var refusalReported: Boolean = false

    /**
     * Polled about once a second from the backend poll thread. true keeps features on; a refusal
     * message goes to onMessage.
     */
    fun tickSessionEnforcement(onMessage: (String) -> Unit): Boolean {
        val cfg = config.current
        if (!cfg.clientEnabled) return true
        val now = System.currentTimeMillis()
        // The first call checks at once; later calls answer from the last check until the interval passes.
        if (now - lastSessionCheckAtMs >= cfg.authCheckIntervalSeconds.coerceAtLeast(1) * 1000L) {
            lastSessionCheckAtMs = now
            val refusal = checkSession(cfg)
            sessionLive = refusal == null
            if (refusal == null) {
                refusalReported = false
            } else {
                flags = emptyMap()
                if (!refusalReported) {
                    refusalReported = true
                    onMessage(refusal)
                }
            }
        }
        return sessionLive || !cfg.enforceLiveSession
    }

    /**
     * Re-checks a held token (action=session); without one, or when it is no longer known, signs in
     * again (action=login). Returns null when the session is live, else the message to show.
     */
    private fun checkSession(cfg: ScholarConfig): String? {
        val token = sessionToken
        if (token !== null) {
            val body = JsonObject().apply { addProperty("installationUuid", cfg.installationUuid) }
            val reply = post("${cfg.clientApiUrl}?action=session", body.toString(), true)
                ?: return NO_RESPONSE
            if (isOk(reply)) {
                flags = readFlags(reply)
                return null
            }
            sessionToken = null
        }
        val body = JsonObject().apply {
            addProperty("email", cfg.clientEmail.trim())
            addProperty("password", cfg.clientPassword)
            addProperty("installationUuid", cfg.installationUuid)
        }
        val reply = post("${cfg.clientApiUrl}?action=login", body.toString(), false) ?: return NO_RESPONSE
        if (!isOk(reply)) return reply.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "Sign-in refused."
        sessionToken = reply.getAsJsonObject("data")?.get("token")?.asString ?: return "Sign-in refused."
        flags = readFlags(reply)
        return null
    }

    private fun isOk(reply: JsonObject): Boolean = reply.get("status")?.takeIf { !it.isJsonNull }?.asString == "ok"

    private fun readFlags(reply: JsonObject): Map<String, Boolean> {
        val o = reply.getAsJsonObject("data")?.get("flags")?.takeIf { it.isJsonObject }?.asJsonObject
            ?: return emptyMap()
        return o.entrySet().associate { (k, v) -> k to (v.isJsonPrimitive && v.asBoolean) }
    }

    /**
     * Polled from the backend poll thread while features are on.
     */
    fun pollRealtimeCommands(): List<ClientCommand> {
        val cfg = config.current
        if (!cfg.clientEnabled || sessionToken === null) return emptyList()
        val now = System.currentTimeMillis()
        if (now - lastCommandPollAtMs < cfg.realtimePollIntervalSeconds.coerceAtLeast(1) * 1000L) return emptyList()
        lastCommandPollAtMs = now
        val data = get("${cfg.clientApiUrl}?action=commands", true)?.takeIf { isOk(it) }?.get("data")
        if (data === null || !data.isJsonArray) return emptyList()
        // An entry without a numeric id or a type is skipped; the payload is optional.
        return data.asJsonArray.mapNotNull { el ->
            runCatching {
                val o = el.asJsonObject
                ClientCommand(o.get("id").asInt, o.get("type").asString, o.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject)
            }.getOrNull()
        }
    }

    /**
     * Called on the tick thread once per handled command; must not block.
     */
    fun acknowledgeCommand(id: Int, ok: Boolean) {
        val cfg = config.current
        if (!cfg.clientEnabled) return
        val body = JsonObject().apply {
            addProperty("id", id)
            addProperty("ok", ok)
        }
        // Sent on a worker thread; a lost acknowledgement is not retried.
        CompletableFuture.runAsync { post("${cfg.clientApiUrl}?action=ack", body.toString(), true) }
    }

    /**
     * Asked on the UI thread (window opens, codex tabs), so it answers without a network call.
     */
    fun canUseModule(flag: String): Boolean = !config.current.clientEnabled || flags[flag] == true

    /**
     * The spirit realm feed; null when it cannot be had. Never throws.
     */
    fun fetchSpiritRealm(): SpiritRealmPayload? {
        val cfg = config.current
        if (!cfg.clientEnabled || sessionToken === null) return null
        return try {
            val data = get("${cfg.clientApiUrl}?action=spirit", true)?.takeIf { isOk(it) }?.get("data")
                ?.takeIf { it.isJsonObject } ?: return null
            val payload: SpiritRealmPayload? = gson.fromJson(data, SpiritRealmPayload::class.java)
            // Gson leaves absent fields null whatever Kotlin declares, so an incomplete feed counts as none.
            @Suppress("SENSELESS_COMPARISON")
            payload?.takeIf { it.clock != null && it.currentSign != null && it.zodiac != null && it.constellations != null }
        } catch (_: Exception) {
            null
        }
    }

    fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

    /**
     * GET returning the reply's JSON object, or null when there is no usable reply.
     */
    fun get(url: String, withSession: Boolean = false): JsonObject? =
        send(HttpRequest.newBuilder(URI.create(url)).GET(), withSession)

    /**
     * POSTs a JSON body. withSession asks for the client session to be sent along; the archive
     * passes false.
     */
    fun post(url: String, body: String, withSession: Boolean): JsonObject? =
        send(
            HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)),
            withSession
        )

    /**
     * A failed connection, or a reply that is not a JSON object, gives null; a JSON error reply
     * (any status code) is returned as is, so its "message" reaches the caller.
     */
    private fun send(builder: HttpRequest.Builder, withSession: Boolean): JsonObject? {
        return try {
            if (withSession) sessionToken?.let { builder.header("Authorization", "Bearer $it") }
            val request = builder
                .timeout(Duration.ofSeconds(20))
                .header("Accept", "application/json")
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            JsonParser.parseString(response.body()).takeIf { it.isJsonObject }?.asJsonObject
        } catch (_: Exception) {
            null
        }
    }

    private companion object {
        const val NO_RESPONSE = "No response from the client API. Check the API URL in Settings."
    }
}

/*
 * Loads six optional JSON data domains into in-memory schema objects, records a result for each
 * domain, and notifies listeners after a reload. loadAll and load dispatch to one private loader
 * per domain. Each loader gets text from readResource, decodes it with the shared lenient Json,
 * replaces that domain's field and stores a LoadResult. reload runs load and then passes the
 * domain's current instance to that domain's listeners. A missing resource is still recorded as
 * success=true with an explanatory error message; only a thrown exception records success=false.
 */
package com.brinotix.lotcscholar.data.manager

import com.brinotix.lotcscholar.core.ScholarLogger
import com.brinotix.lotcscholar.data.schemas.ArchiveIndexSchema
import com.brinotix.lotcscholar.data.schemas.BiomeMappingSchema
import com.brinotix.lotcscholar.data.schemas.CodexSchema
import com.brinotix.lotcscholar.data.schemas.DictionarySchema
import com.brinotix.lotcscholar.data.schemas.IconRegistrySchema
import com.brinotix.lotcscholar.data.schemas.LoreCalendarSchema
import kotlinx.serialization.json.Json
import net.minecraft.class_2960
import net.minecraft.class_310
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Central data loading service for the optional JSON data resources.
 *
 * Responsibilities:
 *   - Reads JSON through the client resource manager
 *   - Deserializes via kotlinx.serialization with lenient, forward-compatible settings
 *   - Provides typed accessors for each data domain
 *   - Tracks load status per domain with error reporting
 *   - Notifies registered listeners when a domain is reloaded
 */
class DataManager {

    // ── Per-domain schema holders ───────────────────────────────
    enum class DataDomain {
        /**
         * Entry order sets the order used by loadAll and reloadAll. A new entry needs a branch in
         * both load and reload; the compiler enforces this in reload, where the when is an
         * expression.
         */
        DICTIONARY,
        ARCHIVE_INDEX,
        CODEX,
        BIOME_MAPPING,
        ICON_REGISTRY,
        LORE_CALENDAR
    }

    /**
     * ignoreUnknownKeys lets files with extra fields decode. coerceInputValues replaces a null or
     * unknown enum value with the property default, for non-null properties that have one.
     * isLenient accepts unquoted keys and strings. encodeDefaults and prettyPrint affect only
     * encoding, which this class never does.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        encodeDefaults = true
        prettyPrint = false
    }

    // ── Live schema instances (populated by load calls) ─────────
    private var _dictionary: DictionarySchema = DictionarySchema()
    /**
     * These fields, and _dictionary above, start as default-constructed schemas, so the accessors
     * return a value even before any load. A field is replaced as a whole only after its decode
     * succeeds.
     */
    private var _archiveIndex: ArchiveIndexSchema = ArchiveIndexSchema()
    private var _codex: CodexSchema = CodexSchema()
    private var _biomeMapping: BiomeMappingSchema = BiomeMappingSchema()
    private var _iconRegistry: IconRegistrySchema = IconRegistrySchema()
    private var _loreCalendar: LoreCalendarSchema = LoreCalendarSchema()

    /**
     * Accessors return the live instance. A caller that kept an earlier reference still holds the
     * old data after a reload, so reload listeners are how new data is received.
     */
    fun dictionary(): DictionarySchema = _dictionary
    fun archiveIndex(): ArchiveIndexSchema = _archiveIndex
    fun codex(): CodexSchema = _codex
    fun biomeMapping(): BiomeMappingSchema = _biomeMapping
    fun iconRegistry(): IconRegistrySchema = _iconRegistry
    fun loreCalendar(): LoreCalendarSchema = _loreCalendar

    /**
     * Optional fallback provider for codex data. When set, the DataManager
     * uses it as a last resort before falling back to empty defaults.
     */
    private var codexFallbackProvider: (() -> CodexSchema)? = null

    /**
     * The provider is consulted only in loadCodex, and only when codex.json is absent, not when it
     * fails to decode. Passing null clears it. It must be set before loadAll to affect the first
     * load.
     */
    fun setCodexFallbackProvider(provider: (() -> CodexSchema)?) {
        codexFallbackProvider = provider
    }

    // ── Load status tracking ────────────────────────────────────
    data class LoadResult(
        val domain: DataDomain,
        val success: Boolean,
        val entryCount: Int = 0,
        val error: String? = null
    )

    /**
     * Holds one entry per domain, overwritten on every load. A domain with no load yet has no
     * entry, so loadResult returns null for it.
     */
    private val _loadResults = ConcurrentHashMap<DataDomain, LoadResult>()

    fun loadResult(domain: DataDomain): LoadResult? = _loadResults[domain]

    /**
     * toMap copies the entries, so later loads do not change a map already returned.
     */
    fun allLoadResults(): Map<DataDomain, LoadResult> = _loadResults.toMap()

    // ── Reload listeners ────────────────────────────────────────
    private val listeners = ConcurrentHashMap<DataDomain, CopyOnWriteArrayList<(Any) -> Unit>>()

    /**
     * T is never checked against the domain. If it does not match the schema that reload passes, a
     * ClassCastException is thrown when the listener runs, and notifyListeners catches and logs
     * it. Example: addReloadListener<CodexSchema>(DataDomain.CODEX) { ... }.
     */
    fun <T : Any> addReloadListener(domain: DataDomain, listener: (T) -> Unit) {
        @Suppress("UNCHECKED_CAST")
        listeners.getOrPut(domain) { CopyOnWriteArrayList() }
            .add(listener as (Any) -> Unit)
    }

    /**
     * Removes every listener for the domain at once; there is no way to remove a single listener.
     */
    fun removeReloadListeners(domain: DataDomain) {
        listeners.remove(domain)
    }

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so a listener may add listeners during
     * notification. Each call is wrapped separately, so one throwing listener does not stop the
     * rest.
     */
    private fun notifyListeners(domain: DataDomain, data: Any) {
        listeners[domain]?.forEach { listener ->
            try { listener(data) }
            catch (e: Exception) {
                ScholarLogger.error("Reload listener error for $domain", e)
            }
        }
    }

    // ── Public loading entrypoints ──────────────────────────────

    /** Load all domains from their JSON resources. */
    fun loadAll() {
        ScholarLogger.info("DataManager: loading all data domains…")
        // load catches its own exceptions, so one failing domain does not stop the others.
        DataDomain.entries.forEach { load(it) }
        // A missing resource counts as success here. If only the codex decode throws, the log
        // reads 5/6.
        val successCount = _loadResults.values.count { it.success }
        ScholarLogger.info("DataManager: loaded $successCount/${DataDomain.entries.size} domains successfully")
    }

    /** Load a single domain from its JSON resource. */
    fun load(domain: DataDomain) {
        // Because each loader assigns its field only after decoding succeeds, a failure leaves the
        // previous instance in place.
        try {
            when (domain) {
                DataDomain.DICTIONARY -> loadDictionary()
                DataDomain.ARCHIVE_INDEX -> loadArchiveIndex()
                DataDomain.CODEX -> loadCodex()
                DataDomain.BIOME_MAPPING -> loadBiomeMapping()
                DataDomain.ICON_REGISTRY -> loadIconRegistry()
                DataDomain.LORE_CALENDAR -> loadLoreCalendar()
            }
        } catch (e: Exception) {
            ScholarLogger.error("DataManager: failed to load $domain", e)
            // e.message can be null, which leaves error null even though success is false.
            _loadResults[domain] = LoadResult(domain, false, error = e.message)
        }
    }

    /** Reload a single domain and notify its listeners. */
    fun reload(domain: DataDomain) {
        ScholarLogger.info("DataManager: reloading $domain…")
        load(domain)
        // Read after load, so a failed load yields the previous instance.
        val data = when (domain) {
            DataDomain.DICTIONARY -> _dictionary
            DataDomain.ARCHIVE_INDEX -> _archiveIndex
            DataDomain.CODEX -> _codex
            DataDomain.BIOME_MAPPING -> _biomeMapping
            DataDomain.ICON_REGISTRY -> _iconRegistry
            DataDomain.LORE_CALENDAR -> _loreCalendar
        }
        // Listeners are called even when the load failed or the resource was missing.
        notifyListeners(domain, data)
    }

    /** Reload all domains. */
    fun reloadAll() {
        ScholarLogger.info("DataManager: reloading all domains…")
        // Each domain notifies its listeners as soon as it reloads, so a listener may run before
        // later domains have been reloaded.
        DataDomain.entries.forEach { reload(it) }
    }

    // ── Domain-specific loaders ─────────────────────────────────

    private fun loadDictionary() {
        // Search the namespaces in priority order; the first one found wins
        val candidates = listOf(
            class_2960.method_60655("glade_oldblah", "data/oldblah_data.json"),
            class_2960.method_60655("oldblah", "data/oldblah_data.json"),
            class_2960.method_60655("lotcscholar", "data/oldblah_data.json")
        )

        // The search stops at the first non-null read, so glade_oldblah takes precedence over
        // lotcscholar. A candidate that exists but cannot be read yields null, so the search moves
        // on to the next one.
        val content = candidates.firstNotNullOfOrNull { resource -> readResource(resource) }
        if (content != null) {
            // A decode exception propagates to load and is recorded as a failure.
            _dictionary = json.decodeFromString<DictionarySchema>(content)
            _loadResults[DataDomain.DICTIONARY] = LoadResult(
                DataDomain.DICTIONARY, true, _dictionary.entries.size
            )
            ScholarLogger.info("Loaded ${_dictionary.entries.size} dictionary entries")
        } else {
            // _dictionary is not reset here, so a reload with no resource keeps whatever was
            // loaded before.
            _loadResults[DataDomain.DICTIONARY] = LoadResult(
                DataDomain.DICTIONARY, true, error = "No dictionary resource found — using defaults"
            )
        }
    }

    private fun loadArchiveIndex() {
        val resource = class_2960.method_60655("lotcscholar", "data/archive_index.json")
        val content = readResource(resource)
        if (content != null) {
            _archiveIndex = json.decodeFromString<ArchiveIndexSchema>(content)
            // Counts books across all worlds: two worlds with 3 and 4 books give 7.
            val bookCount = _archiveIndex.worlds.sumOf { it.books.size }
            _loadResults[DataDomain.ARCHIVE_INDEX] = LoadResult(
                DataDomain.ARCHIVE_INDEX, true, bookCount
            )
            ScholarLogger.info("Loaded archive index: ${_archiveIndex.worlds.size} worlds, $bookCount books")
        } else {
            _loadResults[DataDomain.ARCHIVE_INDEX] = LoadResult(
                DataDomain.ARCHIVE_INDEX, true, error = "No archive index resource — using API-only mode"
            )
        }
    }

    private fun loadCodex() {
        val resource = class_2960.method_60655("lotcscholar", "data/codex.json")
        val content = readResource(resource)
        if (content != null) {
            _codex = json.decodeFromString<CodexSchema>(content)
            // The count sums three lists, for example 10 reagents + 5 recipes + 2 runes = 17.
            _loadResults[DataDomain.CODEX] = LoadResult(
                DataDomain.CODEX, true,
                _codex.reagents.size + _codex.recipes.size + _codex.runes.size
            )
            ScholarLogger.info(
                "Loaded codex from JSON: ${_codex.reagents.size} reagents, " +
                "${_codex.recipes.size} recipes, ${_codex.runes.size} runes"
            )
        } else {
            // Try the module-registered fallback
            val fallback = codexFallbackProvider?.invoke()
            // The provider is invoked on every load without codex.json. If it throws, load records
            // a failure.
            if (fallback != null) {
                _codex = fallback
                // Here success is true and error carries an informational note rather than a
                // failure.
                _loadResults[DataDomain.CODEX] = LoadResult(
                    DataDomain.CODEX, true,
                    _codex.reagents.size + _codex.recipes.size + _codex.runes.size,
                    "Using module fallback -- drop codex.json to override"
                )
                ScholarLogger.info(
                    "Loaded codex from module fallback: ${_codex.reagents.size} reagents, " +
                    "${_codex.recipes.size} recipes, ${_codex.runes.size} runes"
                )
            } else {
                // Unlike the other loaders, the codex is reset to empty when neither source
                // exists, discarding earlier data.
                _codex = CodexSchema()
                _loadResults[DataDomain.CODEX] = LoadResult(
                    DataDomain.CODEX, true, error = "No codex data resource found"
                )
            }
        }
    }

    private fun loadBiomeMapping() {
        val resource = class_2960.method_60655("lotcscholar", "data/biome_mappings.json")
        val content = readResource(resource)
        if (content != null) {
            // As with the other domains, a missing file leaves the previous mapping in place.
            _biomeMapping = json.decodeFromString<BiomeMappingSchema>(content)
            _loadResults[DataDomain.BIOME_MAPPING] = LoadResult(
                DataDomain.BIOME_MAPPING, true, _biomeMapping.mappings.size
            )
            ScholarLogger.info("Loaded ${_biomeMapping.mappings.size} biome mappings")
        } else {
            // Biome mapping is optional
            _loadResults[DataDomain.BIOME_MAPPING] = LoadResult(
                DataDomain.BIOME_MAPPING, true, error = "No biome mapping JSON — using resource pack biome JSONs"
            )
        }
    }

    private fun loadIconRegistry() {
        val resource = class_2960.method_60655("lotcscholar", "data/icons.json")
        val content = readResource(resource)
        if (content != null) {
            // The count adds markers and rune textures, for example 8 + 12 = 20.
            _iconRegistry = json.decodeFromString<IconRegistrySchema>(content)
            _loadResults[DataDomain.ICON_REGISTRY] = LoadResult(
                DataDomain.ICON_REGISTRY, true,
                _iconRegistry.markers.size + _iconRegistry.runeTextures.size
            )
            ScholarLogger.info(
                "Loaded icon registry: ${_iconRegistry.markers.size} markers, " +
                "${_iconRegistry.runeTextures.size} rune textures"
            )
        } else {
            _loadResults[DataDomain.ICON_REGISTRY] = LoadResult(
                DataDomain.ICON_REGISTRY, true, error = "No icon registry — using hardcoded paths"
            )
        }
    }

    private fun loadLoreCalendar() {
        val resource = class_2960.method_60655("lotcscholar", "data/lore_calendar.json")
        val content = readResource(resource)
        if (content != null) {
            // The entry count is the number of months.
            _loreCalendar = json.decodeFromString<LoreCalendarSchema>(content)
            _loadResults[DataDomain.LORE_CALENDAR] = LoadResult(
                DataDomain.LORE_CALENDAR, true, _loreCalendar.months.size
            )
        } else {
            // The previous calendar stays in place when no resource is found.
            _loadResults[DataDomain.LORE_CALENDAR] = LoadResult(
                DataDomain.LORE_CALENDAR, true, error = "No calendar data — feature disabled"
            )
        }
    }

    // ── Resource I/O ────────────────────────────────────────────

    /**
     * Read a JSON resource from the Minecraft resource manager.
     * Returns null if the resource doesn't exist or can't be read.
     */
    private fun readResource(id: class_2960): String? {
        return try {
            // The resource manager is looked up on every call, and any exception thrown on the way
            // becomes null.
            val rm = class_310.method_1551().method_1478()
            val resource = rm.method_14486(id)
            if (resource.isPresent) {
                val stream = resource.get().method_14482()
                // use closes the stream even if reading throws. The text is decoded as UTF-8
                // whatever the platform default is.
                stream.use { it.reader(Charsets.UTF_8).readText() }
            } else {
                null
            }
        } catch (e: Exception) {
            // Logged at debug level only. The caller gets null either way, so an unreadable file
            // is recorded the same as a missing one.
            ScholarLogger.debug("Resource not found: $id (${e.message})")
            null
        }
    }
}

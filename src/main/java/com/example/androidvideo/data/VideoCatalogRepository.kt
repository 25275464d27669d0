/*
 * Keeps a video app's source endpoints, sort choice and playback history in one preferences
 * DataStore, and loads remote catalogs into VideoItem lists. Lists are stored as JSON strings:
 * each edit decodes the stored string, changes the list and writes it back inside one DataStore
 * edit. The read-side flows decode the same strings and merge into a single VideoCatalogState.
 * fetchRemoteCatalog reads a catalog from an app asset or over HTTP. It then parses either a plain
 * "videos" array or a TVBox-style "lives" array, and in the TVBox case it may fetch more channel
 * lists by reference.
 */
package com.example.androidvideo.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own besides the context; every value lives in the shared
 * videoPreferencesDataStore, so several instances see the same data.
 */
class VideoCatalogRepository(
    private val context: Context,
) {
    /**
     * Endpoints and history are each kept whole as one JSON string under a single key, not as one
     * key per item.
     */
    private object Keys {
        val SOURCE_ENDPOINTS = stringPreferencesKey("source_endpoints_json")
        val SORT_PREFERENCE = stringPreferencesKey("sort_preference")
        val PLAYBACK_HISTORY = stringPreferencesKey("playback_history_json")
    }

    /**
     * Falls back to defaultSourceEndpoints whenever the decoded list is empty, which includes a
     * missing key, a blank string, unparsable JSON and a stored empty array.
     */
    val sourceEndpoints: Flow<List<SourceEndpoint>> = context.videoPreferencesDataStore.data.map { preferences ->
        decodeSourceEndpoints(preferences[Keys.SOURCE_ENDPOINTS])
            .ifEmpty { defaultSourceEndpoints() }
    }

    /**
     * An unknown or renamed enum name stored earlier makes valueOf throw; runCatching turns that
     * into DEFAULT instead of failing the flow.
     */
    val sortPreference: Flow<SortPreference> = context.videoPreferencesDataStore.data.map { preferences ->
        preferences[Keys.SORT_PREFERENCE]
            ?.let { name -> runCatching { SortPreference.valueOf(name) }.getOrNull() }
            ?: SortPreference.DEFAULT
    }

    val playbackHistory: Flow<List<PlaybackHistoryEntry>> = context.videoPreferencesDataStore.data.map { preferences ->
        decodePlaybackHistory(preferences[Keys.PLAYBACK_HISTORY])
    }

    /**
     * Re-sorts the fixed DemoCatalog list each time the sort preference emits; the stored data
     * never holds a sorted copy.
     */
    val demoVideos: Flow<List<VideoItem>> = sortPreference.map { preference ->
        DemoCatalog.videos.sortedWith(preference.videoComparator)
    }

    /**
     * Emits only after each of the four flows has emitted once. Because all four read the same
     * DataStore, any edit through this class produces a new state.
     */
    val state: Flow<VideoCatalogState> = combine(
        sourceEndpoints,
        sortPreference,
        demoVideos,
        playbackHistory,
    ) { endpoints, preference, videos, history ->
        VideoCatalogState(
            sourceEndpoints = endpoints,
            sortPreference = preference,
            demoVideos = videos,
            playbackHistory = history,
        )
    }

    /**
     * Replacement is by id: an endpoint with the same id is dropped before the new one is
     * appended, and the list is then sorted by lowercase name. The current list is decoded from
     * storage, not from the defaults. After the first add, the defaults therefore stop appearing,
     * because the stored list is no longer empty.
     */
    suspend fun addOrReplaceSourceEndpoint(endpoint: SourceEndpoint) {
        context.videoPreferencesDataStore.edit { preferences ->
            val current = decodeSourceEndpoints(preferences[Keys.SOURCE_ENDPOINTS])
            val updated = (current
                .filterNot { it.id == endpoint.id } + endpoint)
                .sortedBy { it.name.lowercase(Locale.ROOT) }
            preferences[Keys.SOURCE_ENDPOINTS] = encodeSourceEndpoints(updated)
        }
    }

    /**
     * Removing the last stored endpoint writes "[]", which decodes to empty, so the flow shows the
     * defaults again. An unknown id leaves the list unchanged but still rewrites it.
     */
    suspend fun removeSourceEndpoint(endpointId: String) {
        context.videoPreferencesDataStore.edit { preferences ->
            val current = decodeSourceEndpoints(preferences[Keys.SOURCE_ENDPOINTS])
            preferences[Keys.SOURCE_ENDPOINTS] = encodeSourceEndpoints(current.filterNot { it.id == endpointId })
        }
    }

    /**
     * Removes every stored endpoint; the sourceEndpoints flow then shows the defaults again.
     */
    suspend fun clearSourceEndpoints() {
        context.videoPreferencesDataStore.edit { preferences ->
            preferences.remove(Keys.SOURCE_ENDPOINTS)
        }
    }

    suspend fun setSortPreference(preference: SortPreference) {
        context.videoPreferencesDataStore.edit { preferences ->
            preferences[Keys.SORT_PREFERENCE] = preference.name
        }
    }

    /**
     * Deduplicates on streamUrl plus variantLabel, puts the new entry first and keeps at most 20.
     * For example, 20 stored entries plus a new URL/label pair drops the oldest one in list order.
     * Reading sorts by playedAt, so the order users see depends on the timestamps, not on
     * insertion.
     */
    suspend fun addPlaybackHistory(entry: PlaybackHistoryEntry) {
        context.videoPreferencesDataStore.edit { preferences ->
            val current = decodePlaybackHistory(preferences[Keys.PLAYBACK_HISTORY])
            val updated = listOf(entry) + current.filterNot {
                it.streamUrl == entry.streamUrl && it.variantLabel == entry.variantLabel
            }
            preferences[Keys.PLAYBACK_HISTORY] = encodePlaybackHistory(updated.take(20))
        }
    }

    suspend fun clearPlaybackHistory() {
        context.videoPreferencesDataStore.edit { preferences ->
            preferences.remove(Keys.PLAYBACK_HISTORY)
        }
    }

    /**
     * Blocking I/O happens on the calling thread. Any thrown exception, whether from a missing
     * asset, a network error, a non-success HTTP stream or malformed JSON, ends up in a failed
     * Result rather than propagating.
     */
    fun fetchRemoteCatalog(endpoint: SourceEndpoint): Result<List<VideoItem>> = runCatching {
        // Resolved once, so the reference loader below uses the same base URL as the main catalog.
        val catalogLocation = resolveCatalogLocation(endpoint.url)
        val rawCatalog = when (catalogLocation) {
            is CatalogLocation.Asset -> context.assets.open(catalogLocation.fileName).bufferedReader().use { it.readText() }
            is CatalogLocation.Remote -> loadRemoteText(
                url = catalogLocation.url,
                requestHeaders = endpoint.requestHeaders,
                accept = "application/json, text/plain;q=0.9, */*;q=0.8",
            )
        }

        // Asset catalogs never load referenced lists, because the loader returns null and those
        // references are skipped. Remote catalogs resolve each reference against the catalog URL
        // and send the endpoint's headers with it.
        decodeRemoteCatalog(raw = rawCatalog, fallbackSourceName = endpoint.name) { reference ->
            when (catalogLocation) {
                is CatalogLocation.Asset -> null
                is CatalogLocation.Remote -> loadRemoteText(
                    url = resolveReferenceUrl(catalogLocation.url, reference),
                    requestHeaders = endpoint.requestHeaders,
                    accept = "text/plain, application/json;q=0.9, */*;q=0.8",
                )
            }
        }
    }
}

/**
 * The property delegate gives one DataStore per process for the file name; all repository
 * instances share it through the context.
 */
internal val Context.videoPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "video_preferences")

fun resolveCatalogLocation(rawUrl: String): CatalogLocation {
    val normalized = rawUrl.trim()
    return if (normalized.startsWith("asset:///")) {
        CatalogLocation.Asset(normalized.removePrefix("asset:///"))
    } else {
        CatalogLocation.Remote(normalized)
    }
}

internal fun resolveReferenceUrl(baseUrl: String, reference: String): String {
    val trimmedReference = reference.trim()
    if (trimmedReference.startsWith("http://", ignoreCase = true) ||
        trimmedReference.startsWith("https://", ignoreCase = true)
    ) {
        return trimmedReference
    }

    return runCatching {
        URL(URL(baseUrl), trimmedReference).toString()
    }.getOrDefault(trimmedReference)
}

/**
 * DEFAULT and TITLE_ASC share one comparator. The source orders compare lowercase source names,
 * and within one source they always break ties by ascending title, even for SOURCE_DESC.
 */
internal val SortPreference.videoComparator: Comparator<VideoItem>
    get() = when (this) {
        SortPreference.DEFAULT,
        SortPreference.TITLE_ASC -> compareBy<VideoItem> { it.title.lowercase(Locale.ROOT) }

        SortPreference.TITLE_DESC -> compareByDescending<VideoItem> { it.title.lowercase(Locale.ROOT) }

        SortPreference.SOURCE_ASC -> compareBy<VideoItem> { it.sourceName.lowercase(Locale.ROOT) }
            .thenBy { it.title.lowercase(Locale.ROOT) }

        SortPreference.SOURCE_DESC -> compareByDescending<VideoItem> { it.sourceName.lowercase(Locale.ROOT) }
            .thenBy { it.title.lowercase(Locale.ROOT) }
    }

/**
 * Writes the type by enum name; decodeSourceEndpoints maps every name except PLAYLIST back to
 * DIRECT_LINK.
 */
fun encodeSourceEndpoints(endpoints: List<SourceEndpoint>): String {
    val array = JSONArray()
    endpoints.forEach { endpoint ->
        array.put(
            JSONObject().apply {
                put("id", endpoint.id)
                put("name", endpoint.name)
                put("url", endpoint.url)
                put("type", endpoint.type.name)
                put("enabled", endpoint.enabled)
                put("notes", endpoint.notes)
                // Headers become a nested JSON object; decodeSourceEndpoints reads each value back
                // as a string.
                put("requestHeaders", JSONObject(endpoint.requestHeaders))
            }
        )
    }
    return array.toString()
}

/**
 * If the JSON array itself fails to parse, the whole list is discarded and empty is returned.
 * Non-object array items are skipped one by one.
 */
fun decodeSourceEndpoints(raw: String?): List<SourceEndpoint> {
    if (raw.isNullOrBlank()) return emptyList()
    return runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val requestHeadersObject = item.optJSONObject("requestHeaders") ?: JSONObject()
                val requestHeaders = buildMap {
                    requestHeadersObject.keys().forEach { key ->
                        put(key, requestHeadersObject.optString(key))
                    }
                }
                // Only PLAYLIST keeps its type; any other or missing value, including older names,
                // becomes DIRECT_LINK.
                val endpointType = when (item.optString("type")) {
                    "PLAYLIST" -> EndpointType.PLAYLIST
                    "DIRECT_LINK", "DIRECT_STREAM", "AUTHORIZED_PARSER" -> EndpointType.DIRECT_LINK
                    else -> EndpointType.DIRECT_LINK
                }
                add(
                    sanitizeDecodedEndpoint(
                    SourceEndpoint(
                        id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                        name = item.optString("name"),
                        url = item.optString("url"),
                        type = endpointType,
                        enabled = item.optBoolean("enabled", true),
                        requestHeaders = requestHeaders,
                        notes = item.optString("notes").ifBlank { null }
                    )
                    )
                )
            }
        }
    }.getOrDefault(emptyList())
}

fun sanitizeDecodedEndpoint(endpoint: SourceEndpoint): SourceEndpoint {
    val trimmedUrl = endpoint.url.trim()
    val shouldDisableCleartextPlaylist =
        endpoint.type == EndpointType.PLAYLIST &&
            trimmedUrl.startsWith("http://", ignoreCase = true)

    if (!shouldDisableCleartextPlaylist) {
        return endpoint
    }

    val nextNotes = listOfNotNull(
        endpoint.notes?.takeIf(String::isNotBlank),
        "已自动停用：HTTP 片单会被 Android 系统拦截，请改成 HTTPS。"
    ).joinToString(" · ")

    return endpoint.copy(
        enabled = false,
        notes = nextNotes
    )
}

fun encodePlaybackHistory(entries: List<PlaybackHistoryEntry>): String {
    val array = JSONArray()
    entries.forEach { entry ->
        array.put(
            JSONObject().apply {
                put("id", entry.id)
                put("title", entry.title)
                put("sourceName", entry.sourceName)
                put("variantLabel", entry.variantLabel)
                put("streamUrl", entry.streamUrl)
                put("playedAt", entry.playedAt)
                put("isCustomInput", entry.isCustomInput)
            }
        )
    }
    return array.toString()
}

/**
 * Sorted newest first by playedAt. An entry with a missing playedAt reads as 0 and sinks to the
 * end.
 */
fun decodePlaybackHistory(raw: String?): List<PlaybackHistoryEntry> {
    if (raw.isNullOrBlank()) return emptyList()
    return runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    PlaybackHistoryEntry(
                        id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                        title = item.optString("title"),
                        sourceName = item.optString("sourceName"),
                        variantLabel = item.optString("variantLabel"),
                        streamUrl = item.optString("streamUrl"),
                        playedAt = item.optLong("playedAt"),
                        isCustomInput = item.optBoolean("isCustomInput", false)
                    )
                )
            }
        }.sortedByDescending { it.playedAt }
    }.getOrDefault(emptyList())
}

/**
 * Convenience overload whose loader always returns null, so TVBox references are never followed
 * and only inline channels are decoded.
 */
fun decodeRemoteCatalog(raw: String, fallbackSourceName: String): List<VideoItem> {
    return decodeRemoteCatalog(
        raw = raw,
        fallbackSourceName = fallbackSourceName,
        externalListLoader = { _ -> null }
    )
}

fun decodeRemoteCatalog(
    raw: String,
    fallbackSourceName: String,
    externalListLoader: (String) -> String?
): List<VideoItem> {
    // Throws if raw is not a JSON object; callers such as fetchRemoteCatalog catch this.
    val root = JSONObject(raw)
    val tvBoxLives = root.optJSONArray("lives")
    // A "lives" array takes precedence: when it is present, any "videos" array in the same root is
    // ignored.
    if (tvBoxLives != null) {
        return decodeTvBoxLives(
            lives = tvBoxLives,
            fallbackSourceName = fallbackSourceName,
            externalListLoader = externalListLoader
        )
    }

    val videos = root.optJSONArray("videos") ?: JSONArray()
    return decodeVideoArray(videos, fallbackSourceName)
}

/**
 * A video is kept only if it has a non-blank title and at least one variant with both a label and
 * a URL. A missing id gets a random "remote-" id, which changes on every fetch.
 */
private fun decodeVideoArray(videos: JSONArray, fallbackSourceName: String): List<VideoItem> = buildList {
    for (index in 0 until videos.length()) {
        val item = videos.optJSONObject(index) ?: continue
        val variantsJson = item.optJSONArray("variants") ?: JSONArray()
        val variants = buildList {
            for (variantIndex in 0 until variantsJson.length()) {
                val variant = variantsJson.optJSONObject(variantIndex) ?: continue
                val label = variant.optString("label").trim()
                val url = variant.optString("url").trim()
                if (label.isNotBlank() && url.isNotBlank()) {
                    add(StreamVariant(label = label, url = url))
                }
            }
        }

        val title = item.optString("title").trim()
        if (title.isBlank() || variants.isEmpty()) {
            continue
        }

        val tags = item.optJSONArray("tags")?.let { tagsJson ->
            buildList {
                for (tagIndex in 0 until tagsJson.length()) {
                    val tag = tagsJson.optString(tagIndex).trim()
                    if (tag.isNotBlank()) add(tag)
                }
            }
        }.orEmpty()

        add(
            VideoItem(
                id = item.optString("id").ifBlank { "remote-${UUID.randomUUID()}" },
                title = title,
                sourceName = item.optString("sourceName").ifBlank { fallbackSourceName },
                description = item.optString("description"),
                variants = variants,
                tags = tags,
                posterUrl = item.optString("posterUrl").ifBlank { null }
            )
        )
    }
}

/**
 * For each live source, inline channels come first, then channels from each reference in the order
 * collectLiveReferences returns them. A reference whose loader result is null or blank adds
 * nothing.
 */
private fun decodeTvBoxLives(
    lives: JSONArray,
    fallbackSourceName: String,
    externalListLoader: (String) -> String?
): List<VideoItem> = buildList {
    for (index in 0 until lives.length()) {
        val liveSource = lives.optJSONObject(index) ?: continue
        val sourceName = liveSource.optString("name").trim().ifBlank { fallbackSourceName }
        liveSource.optJSONArray("channels")?.let { channels ->
            addAll(decodeTvBoxInlineChannels(channels, sourceName))
        }

        collectLiveReferences(liveSource).forEach { reference ->
            val payload = externalListLoader(reference)?.trim().orEmpty()
            if (payload.isNotBlank()) {
                addAll(decodeTvBoxLiveText(payload, sourceName))
            }
        }
    }
}

/**
 * Channels without a name or without any usable URL are skipped. Tags are the group, if any,
 * followed by "tvbox" and "live".
 */
private fun decodeTvBoxInlineChannels(channels: JSONArray, sourceName: String): List<VideoItem> = buildList {
    for (index in 0 until channels.length()) {
        val channel = channels.optJSONObject(index) ?: continue
        val title = channel.optString("name").trim()
        val group = channel.optString("group").trim().ifBlank { null }
        val variants = decodeInlineChannelVariants(channel)
        if (title.isBlank() || variants.isEmpty()) continue

        add(
            VideoItem(
                id = stableVideoId(sourceName, title, group),
                title = title,
                sourceName = sourceName,
                description = group ?: "TVBox 直播源",
                variants = variants,
                tags = listOfNotNull(group, "tvbox", "live")
            )
        )
    }
}

/**
 * Precedence: a JSON array "urls" first, then a string "url", then "urls" as a spec string. The
 * first present form wins even if it yields no variants.
 */
private fun decodeInlineChannelVariants(channel: JSONObject): List<StreamVariant> {
    channel.optJSONArray("urls")?.let { variantsJson ->
        return decodeVariantsFromJsonArray(variantsJson)
    }

    val singleUrl = channel.optString("url").trim()
    if (singleUrl.isNotBlank()) {
        return decodeVariantSpec(singleUrl)
    }

    val serializedUrls = channel.optString("urls").trim()
    if (serializedUrls.isNotBlank()) {
        return decodeVariantSpec(serializedUrls)
    }

    return emptyList()
}

/**
 * Object entries take "name", falling back to "label". A default label numbers by the count of
 * variants already added, so skipped entries don't leave gaps. String entries are parsed as
 * "label$url#..." specs with their own numbering.
 */
private fun decodeVariantsFromJsonArray(urls: JSONArray): List<StreamVariant> = buildList {
    for (index in 0 until urls.length()) {
        when (val value = urls.opt(index)) {
            is JSONObject -> {
                val label = value.optString("name").trim().ifBlank {
                    value.optString("label").trim()
                }
                val url = value.optString("url").trim()
                if (url.isBlank()) continue
                add(
                    StreamVariant(
                        label = label.ifBlank { "线路${size + 1}" },
                        url = url
                    )
                )
            }
            is String -> addAll(decodeVariantSpec(value))
            else -> Unit
        }
    }
}

/**
 * Collects "url" first, then each non-blank entry of "urls"; duplicate references are kept and
 * would be loaded twice.
 */
private fun collectLiveReferences(liveSource: JSONObject): List<String> = buildList {
    liveSource.optString("url").trim().takeIf(String::isNotBlank)?.let(::add)
    liveSource.optJSONArray("urls")?.let { references ->
        for (index in 0 until references.length()) {
            references.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
        }
    }
}

fun decodeTvBoxLiveText(raw: String, fallbackSourceName: String): List<VideoItem> = buildList {
    var currentGroup: String? = null
    raw.lineSequence()
        .map(String::trim)
        .forEach { line ->
            if (line.isBlank() || line.startsWith("#EXTM3U", ignoreCase = true)) {
                return@forEach
            }

            val separator = line.split(',', limit = 2)
            if (separator.size < 2) {
                return@forEach
            }

            val title = separator[0].trim()
            val value = separator[1].trim()
            if (title.isBlank() || value.isBlank()) {
                return@forEach
            }

            if (value.equals("#genre#", ignoreCase = true)) {
                currentGroup = title
                return@forEach
            }

            val variants = decodeVariantSpec(value)
            if (variants.isEmpty()) {
                return@forEach
            }

            add(
                VideoItem(
                    id = stableVideoId(fallbackSourceName, title, currentGroup),
                    title = title,
                    sourceName = fallbackSourceName,
                    description = currentGroup ?: "TVBox 直播源",
                    variants = variants,
                    tags = listOfNotNull(currentGroup, "tvbox", "live")
                )
            )
        }
}

// Parses "label$url#label$url"; parts without a label get a numbered default.
private fun decodeVariantSpec(raw: String): List<StreamVariant> {
    return raw
        .split('#')
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .mapIndexed { variantIndex, variantSpec ->
            val divider = variantSpec.indexOf('$')
            val label = if (divider >= 0) {
                variantSpec.substring(0, divider).trim()
            } else {
                "线路${variantIndex + 1}"
            }
            val url = if (divider >= 0) {
                variantSpec.substring(divider + 1).trim()
            } else {
                variantSpec
            }
            label.ifBlank { "线路${variantIndex + 1}" } to url
        }
        .filter { (_, url) -> url.isNotBlank() }
        .map { (label, url) ->
            StreamVariant(label = label, url = url)
        }
}

/**
 * nameUUIDFromBytes is deterministic, so equal source, group and title always give the same id.
 * Two identical entries in one catalog therefore share an id.
 */
private fun stableVideoId(sourceName: String, title: String, groupName: String?): String {
    // A missing group joins as an empty field, so a null group and a blank group produce the same
    // seed.
    val seed = listOf(sourceName, groupName.orEmpty(), title).joinToString("|")
    return "remote-${UUID.nameUUIDFromBytes(seed.toByteArray(Charsets.UTF_8))}"
}

internal fun loadRemoteText(
    url: String,
    requestHeaders: Map<String, String>,
    accept: String
): String {
    // The cast assumes an http or https URL; other schemes make it throw, and the exception
    // reaches the caller's runCatching.
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 10_000
        readTimeout = 10_000
        // Set before the caller's headers, so an "Accept" entry in requestHeaders replaces this
        // default.
        setRequestProperty("Accept", accept)
        requestHeaders.forEach { (key, value) ->
            setRequestProperty(key, value)
        }
    }

    // The whole body is read into memory. A failed HTTP status makes inputStream throw instead of
    // returning an error body.
    return connection.inputStream.bufferedReader().use { reader ->
        reader.readText()
    }
}

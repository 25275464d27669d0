package com.example.androidvideo.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

class VideoCatalogRepository(
    private val context: Context,
) {
    private object Keys {
        val SOURCE_ENDPOINTS = stringPreferencesKey("source_endpoints_json")
        val SORT_PREFERENCE = stringPreferencesKey("sort_preference")
        val PLAYBACK_HISTORY = stringPreferencesKey("playback_history_json")
    }

    /**
     * An empty or absent stored list falls back to the defaults, so removing every endpoint shows
     * the defaults again rather than nothing.
     */
    val sourceEndpoints: Flow<List<SourceEndpoint>> = context.videoPreferencesDataStore.data.map { preferences ->
        decodeSourceEndpoints(preferences[Keys.SOURCE_ENDPOINTS])
            .ifEmpty { defaultSourceEndpoints() }
    }

    /**
     * An unknown or renamed stored name yields DEFAULT instead of throwing.
     */
    val sortPreference: Flow<SortPreference> = context.videoPreferencesDataStore.data.map { preferences ->
        preferences[Keys.SORT_PREFERENCE]
            ?.let { name -> runCatching { SortPreference.valueOf(name) }.getOrNull() }
            ?: SortPreference.DEFAULT
    }

    val playbackHistory: Flow<List<PlaybackHistoryEntry>> = context.videoPreferencesDataStore.data.map { preferences ->
        decodePlaybackHistory(preferences[Keys.PLAYBACK_HISTORY])
    }

    val demoVideos: Flow<List<VideoItem>> = sortPreference.map { preference ->
        DemoCatalog.videos.sortedWith(getVideoComparator(preference))
    }

    /**
     * Emits again whenever any of the four flows changes, so one preference write can refresh the
     * whole state.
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
            videos = videos,
            playbackHistory = history,
        )
    }

    suspend fun addOrReplaceSourceEndpoint(endpoint: SourceEndpoint) {
        context.videoPreferencesDataStore.edit { preferences ->
            val current = decodeSourceEndpoints(preferences[Keys.SOURCE_ENDPOINTS])
            // Replacing by id keeps ids unique; the list is then ordered by name,
            // case-insensitively with the root locale so the order does not depend on the device
            // language.
            val updated = (current
                .filterNot { it.id == endpoint.id } + endpoint)
                .sortedBy { it.name.lowercase(Locale.ROOT) }
            preferences[Keys.SOURCE_ENDPOINTS] = encodeSourceEndpoints(updated)
        }
    }

    suspend fun removeSourceEndpoint(endpointId: String) {
        context.videoPreferencesDataStore.edit { preferences ->
            val current = decodeSourceEndpoints(preferences[Keys.SOURCE_ENDPOINTS])
            preferences[Keys.SOURCE_ENDPOINTS] = encodeSourceEndpoints(current.filterNot { it.id == endpointId })
        }
    }

    suspend fun setSortPreference(preference: SortPreference) {
        context.videoPreferencesDataStore.edit { preferences ->
            preferences[Keys.SORT_PREFERENCE] = preference.name
        }
    }

    suspend fun addPlaybackHistory(entry: PlaybackHistoryEntry) {
        context.videoPreferencesDataStore.edit { preferences ->
            val current = decodePlaybackHistory(preferences[Keys.PLAYBACK_HISTORY])
            // Newest entry goes first; an older entry with the same stream URL and variant label
            // is dropped, so replaying moves it to the front instead of duplicating it.
            val updated = listOf(entry) + current.filterNot {
                it.streamUrl == entry.streamUrl && it.variantLabel == entry.variantLabel
            }
            // Only the 20 most recent entries are kept; the oldest fall off on each add.
            preferences[Keys.PLAYBACK_HISTORY] = encodePlaybackHistory(updated.take(20))
        }
    }

    suspend fun clearPlaybackHistory() {
        context.videoPreferencesDataStore.edit { preferences ->
            preferences.remove(Keys.PLAYBACK_HISTORY)
        }
    }

    /**
     * Any failure while resolving, reading or decoding is captured in the Result instead of
     * thrown, so a bad endpoint never escapes to the caller.
     */
    fun fetchRemoteCatalog(endpoint: SourceEndpoint): Result<List<VideoItem>> = runCatching {
        val catalogLocation = resolveCatalogLocation(endpoint.url)
        val rawCatalog = when (catalogLocation) {
            is CatalogLocation.Asset -> context.assets.open(catalogLocation.fileName).bufferedReader().use { it.readText() }
            is CatalogLocation.Remote -> loadRemoteText(
                url = catalogLocation.url,
                requestHeaders = endpoint.requestHeaders,
                acceptHeader = "application/json, text/plain;q=0.9, */*;q=0.8",
            )
        }

        // Referenced documents are fetched only for remote catalogs, resolved against the catalog
        // URL; asset catalogs get null for every reference.
        decodeRemoteCatalog(rawCatalog = rawCatalog, endpointName = endpoint.name) { reference ->
            when (catalogLocation) {
                is CatalogLocation.Asset -> null
                is CatalogLocation.Remote -> loadRemoteText(
                    url = resolveReferenceUrl(catalogLocation.url, reference),
                    requestHeaders = endpoint.requestHeaders,
                    acceptHeader = "text/plain, application/json;q=0.9, */*;q=0.8",
                )
            }
        }
    }
}

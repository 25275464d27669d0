/*
 * Keeps a screen-level catalog state by merging the repository's state flow with three locally
 * held flows for the remote playlist catalog: its videos, a loading flag and an error message.
 * Each public action launches a coroutine in viewModelScope and delegates to the repository.
 * Adding a playlist source or removing any source also triggers a remote refresh. All refresh and
 * test calls share one private routine that picks an endpoint, fetches on the IO dispatcher and
 * reports the video count through an optional callback.
 */
package com.example.androidvideo.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoCatalogViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val repository = VideoCatalogRepository(application.applicationContext)
    /**
     * These remote-catalog flows live only in this ViewModel and reach the UI solely through the
     * copy made in uiState.
     */
    private val remoteCatalogVideos = MutableStateFlow<List<VideoItem>>(emptyList())
    private val remoteCatalogLoading = MutableStateFlow(false)
    private val remoteCatalogError = MutableStateFlow<String?>(null)

    /**
     * Any emission from the four flows produces a new copied state. WhileSubscribed(5_000) keeps
     * the upstream collected for five seconds after the last collector leaves. Until the first
     * emission, readers see a state holding only the demo videos.
     */
    val uiState: StateFlow<VideoCatalogState> = combine(
        repository.state,
        remoteCatalogVideos,
        remoteCatalogLoading,
        remoteCatalogError
    ) { state, remoteVideos, remoteLoading, remoteError ->
        state.copy(
            remoteCatalogVideos = remoteVideos,
            remoteCatalogLoading = remoteLoading,
            remoteCatalogError = remoteError
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = VideoCatalogState(demoVideos = DemoCatalog.videos)
    )

    fun setSortPreference(preference: SortPreference) {
        viewModelScope.launch {
            repository.setSortPreference(preference)
        }
    }

    fun addSourceEndpoint(endpoint: SourceEndpoint) {
        viewModelScope.launch {
            repository.addOrReplaceSourceEndpoint(endpoint)
            // Only playlist endpoints trigger a refresh; other endpoint types are just stored.
            if (endpoint.type == EndpointType.PLAYLIST) {
                refreshRemoteCatalog()
            }
        }
    }

    fun removeSourceEndpoint(endpointId: String) {
        viewModelScope.launch {
            repository.removeSourceEndpoint(endpointId)
            // After removal, the refresh resolves the catalog against the remaining enabled
            // playlist sources, or clears it with an error if none remain.
            refreshRemoteCatalog()
        }
    }

    fun clearSourceEndpoints() {
        viewModelScope.launch {
            repository.clearSourceEndpoints()
        }
    }

    fun addPlaybackHistory(entry: PlaybackHistoryEntry) {
        viewModelScope.launch {
            repository.addPlaybackHistory(entry)
        }
    }

    fun clearPlaybackHistory() {
        viewModelScope.launch {
            repository.clearPlaybackHistory()
        }
    }

    fun refreshRemoteCatalog() {
        runRemoteCatalogAction(endpoint = null, persistIntoState = true, onComplete = null)
    }

    fun refreshRemoteCatalog(
        endpoint: SourceEndpoint,
        onComplete: (Result<Int>) -> Unit
    ) {
        runRemoteCatalogAction(endpoint = endpoint, persistIntoState = true, onComplete = onComplete)
    }

    fun testRemoteCatalogConnection(
        endpoint: SourceEndpoint,
        onComplete: (Result<Int>) -> Unit
    ) {
        // With persistIntoState false, the fetched videos are not published, but the loading flag
        // and any error message still are.
        runRemoteCatalogAction(endpoint = endpoint, persistIntoState = false, onComplete = onComplete)
    }

    private fun runRemoteCatalogAction(
        endpoint: SourceEndpoint?,
        persistIntoState: Boolean,
        onComplete: ((Result<Int>) -> Unit)?
    ) {
        viewModelScope.launch {
            // Without an explicit endpoint, fall back to the first enabled playlist source
            val targetEndpoint = endpoint ?: uiState.value.sourceEndpoints.firstOrNull {
                it.enabled && it.type == EndpointType.PLAYLIST
            }
            // With no endpoint, the list is cleared, an error message is set and the callback gets
            // a failure. The loading flag is never raised on this path.
            if (targetEndpoint == null) {
                remoteCatalogVideos.value = emptyList()
                remoteCatalogError.value = "暂无可用片单接口，请先在设置中启用片单源。"
                onComplete?.invoke(Result.failure(IllegalStateException(remoteCatalogError.value)))
                return@launch
            }

            remoteCatalogLoading.value = true
            remoteCatalogError.value = null
            // Network reads stay off the main thread.
            val result = withContext(Dispatchers.IO) {
                repository.fetchRemoteCatalog(targetEndpoint)
            }.map { videos ->
                if (persistIntoState) {
                    remoteCatalogVideos.value = videos
                }
                // A success is turned into the video count, so three fetched videos yield
                // Result.success(3).
                videos.size
            }
            result.onFailure { error ->
                if (persistIntoState) {
                    remoteCatalogVideos.value = emptyList()
                }
                // If the error has no message, a fixed fallback text is used.
                remoteCatalogError.value = error.message ?: "片单加载失败。"
            }
            // The loading flag is reset for both success and failure before the callback runs, and
            // the callback runs in viewModelScope's coroutine.
            remoteCatalogLoading.value = false
            onComplete?.invoke(result)
        }
    }
}

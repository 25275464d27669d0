/*
 * A thin settings-layer facade over VideoCatalogViewModel: it exposes the catalog's state as is
 * and forwards endpoint edits, remote actions and history clearing to it. The callback-based
 * refresh and test calls are also wrapped as suspend functions that resolve to a message ready to
 * show.
 */
package com.example.androidvideo.ui.settings

import androidx.lifecycle.ViewModel
import com.example.androidvideo.data.EndpointType
import com.example.androidvideo.data.SourceEndpoint
import com.example.androidvideo.data.VideoCatalogState
import com.example.androidvideo.data.VideoCatalogViewModel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.StateFlow

class SettingsViewModel(
    private val catalogViewModel: VideoCatalogViewModel
) : ViewModel() {
    /**
     * The same StateFlow instance as the catalog's, so both read one state.
     */
    val uiState: StateFlow<VideoCatalogState> = catalogViewModel.uiState

    fun addEndpoint(
        name: String,
        url: String,
        type: EndpointType,
        notes: String,
        enabled: Boolean = true
    ) {
        // Invalid input returns silently and adds nothing; a caller needing the reason must call
        // validateEndpointInput.
        val endpoint = buildEndpointForSubmit(
            editingId = null,
            name = name,
            url = url,
            type = type,
            notes = notes,
            enabled = enabled
        ) ?: return
        catalogViewModel.addSourceEndpoint(endpoint)
    }

    /**
     * Unlike addEndpoint, this does no validation before handing the endpoint to
     * addSourceEndpoint.
     */
    fun saveEndpoint(endpoint: SourceEndpoint) {
        catalogViewModel.addSourceEndpoint(endpoint)
    }

    fun removeEndpoint(id: String) {
        catalogViewModel.removeSourceEndpoint(id)
    }

    /**
     * Saves a copy with the flag inverted; the passed object itself is not changed.
     */
    fun toggleEndpointEnabled(endpoint: SourceEndpoint) {
        saveEndpoint(endpoint.copy(enabled = !endpoint.enabled))
    }

    fun refreshEndpoint(endpoint: SourceEndpoint, onComplete: (Result<Int>) -> Unit) {
        catalogViewModel.refreshRemoteCatalog(endpoint, onComplete)
    }

    fun testEndpointConnection(endpoint: SourceEndpoint, onComplete: (Result<Int>) -> Unit) {
        catalogViewModel.testRemoteCatalogConnection(endpoint, onComplete)
    }

    fun clearSourceEndpoints() {
        catalogViewModel.clearSourceEndpoints()
    }

    /** Waits for a refresh of the endpoint; the message to show on success or failure. */
    suspend fun refreshRemoteCatalog(endpoint: SourceEndpoint): String =
        awaitRemoteAction(RemoteAction.REFRESH, endpoint, ::refreshEndpoint)

    /**
     * Like refreshRemoteCatalog, but runs the connection test and words its success message
     * accordingly.
     */
    suspend fun testRemoteConnection(endpoint: SourceEndpoint): String =
        awaitRemoteAction(RemoteAction.TEST_CONNECTION, endpoint, ::testEndpointConnection)

    /**
     * Suspends until the callback fires; run must invoke it exactly once, since suspendCoroutine
     * resumes only once and a callback that never fires leaves the caller suspended. For example,
     * REFRESH succeeding with 12 yields the refresh message with 12 videos; a failure uses the
     * exception message, or a fixed text when that is null.
     */
    private suspend fun awaitRemoteAction(
        action: RemoteAction,
        endpoint: SourceEndpoint,
        run: (SourceEndpoint, (Result<Int>) -> Unit) -> Unit
    ): String = suspendCoroutine { continuation ->
        run(endpoint) { result ->
            continuation.resume(
                result.fold(
                    onSuccess = { buildRemoteActionMessage(action, endpoint.name, it) },
                    onFailure = { it.message ?: "片单加载失败。" }
                )
            )
        }
    }

    fun clearHistory() {
        catalogViewModel.clearPlaybackHistory()
    }
}

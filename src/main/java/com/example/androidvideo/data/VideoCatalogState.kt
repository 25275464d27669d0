/*
 * Immutable catalog state combining local demo videos with remotely loaded ones, plus that remote
 * load's progress and error status.
 */
package com.example.androidvideo.data

data class VideoCatalogState(
    val sourceEndpoints: List<SourceEndpoint> = emptyList(),
    val sortPreference: SortPreference = SortPreference.DEFAULT,
    val demoVideos: List<VideoItem> = emptyList(),
    val remoteCatalogVideos: List<VideoItem> = emptyList(),
    val playbackHistory: List<PlaybackHistoryEntry> = emptyList(),
    val remoteCatalogLoading: Boolean = false,
    val remoteCatalogError: String? = null,
) {
    /**
     * Recomputed on each read: demo videos come first, and any later video with an already seen id
     * is dropped, so a demo entry wins over a remote duplicate.
     */
    val allVideos: List<VideoItem>
        get() = (demoVideos + remoteCatalogVideos).distinctBy { it.id }
}

/*
 * Lists the stored playback history and reopens a chosen play. HistoryRoute lays out one card per
 * entry and HistoryEntryCard draws and handles a single entry. historyEntryRoute turns that entry
 * into a player route, checking it against the full catalog so that a catalog entry can reopen its
 * video.
 */
package com.example.androidvideo.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.androidvideo.AppDestination
import com.example.androidvideo.data.PlaybackHistoryEntry
import com.example.androidvideo.data.VideoCatalogState
import com.example.androidvideo.data.VideoItem

@Composable
fun HistoryRoute(
    innerPadding: PaddingValues,
    catalogState: VideoCatalogState,
    navController: NavController,
) {
    // Passed to every card so that each one can look up the video behind its entry.
    val allVideos = catalogState.allVideos
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("播放历史", style = MaterialTheme.typography.headlineSmall) }
        // The heading stays in place; only this hint stands in for the empty list.
        if (catalogState.playbackHistory.isEmpty()) {
            item { Text("暂无播放历史", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The stored history already comes newest first.
        items(catalogState.playbackHistory, key = { it.id }) { entry ->
            HistoryEntryCard(entry, allVideos, navController)
        }
    }
}

/** One play, as History and Home's recent section show it; tapping it reopens the play. */
@Composable
internal fun HistoryEntryCard(entry: PlaybackHistoryEntry, videos: List<VideoItem>, navController: NavController) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable {
            // The route is worked out at the click, from the catalog the card was last drawn with.
            navController.navigate(historyEntryRoute(videos, entry))
        },
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(entry.title, style = MaterialTheme.typography.titleSmall)
            Text(historySummary(entry), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A catalog entry reopens its video; a custom-input entry, or one whose video is gone, reopens
 * its link as the player's custom URL.
 */
internal fun historyEntryRoute(videos: List<VideoItem>, entry: PlaybackHistoryEntry): String {
    val videoId = resolveHistoryTargetVideoId(videos, entry)
    // A custom-input entry plays its own link even when a catalog video resolves for it.
    return if (videoId == null || entry.isCustomInput) {
        // The player gets the id custom together with the entry's stream URL.
        AppDestination.Player.createRoute("custom", entry.streamUrl)
    } else {
        // Only a resolved id for a non-custom entry reaches this branch, so the route carries just
        // the id.
        AppDestination.Player.createRoute(videoId)
    }
}

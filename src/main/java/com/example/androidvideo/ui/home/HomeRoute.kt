/*
 * Builds the Home screen. The search text lives in this composable and the sort choice lives in
 * the view model; both feed filterCatalog over the whole catalog on every recomposition. The
 * filtered list then supplies the featured card and the results, while the catalog's loading flag,
 * error and playback history add their own rows above them. A tap on a sort chip goes to the view
 * model, and the chip highlight changes only once the new preference comes back in catalogState.
 */
package com.example.androidvideo.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.androidvideo.AppDestination
import com.example.androidvideo.data.SortPreference
import com.example.androidvideo.data.VideoCatalogState
import com.example.androidvideo.data.VideoCatalogViewModel
import com.example.androidvideo.data.VideoItem

@Composable
fun HomeRoute(
    innerPadding: PaddingValues,
    navController: NavController,
    catalogState: VideoCatalogState,
    catalogViewModel: VideoCatalogViewModel,
) {
    // rememberSaveable keeps the query across configuration changes and recreation, but the query
    // is never written to the stored preferences.
    var query by rememberSaveable { mutableStateOf("") }
    // Stored preferences map onto three chips, so a stored SOURCE_DESC highlights the source chip
    // and DEFAULT highlights the title-ascending chip.
    val sortOption = catalogState.sortPreference.toHomeSortOption()
    // allVideos is worked out again on every read, so it is read once here.
    val allVideos = catalogState.allVideos
    val videos = filterCatalog(allVideos, query, sortOption)
    // Picked from the filtered list, so it follows the search; when it is null, the recommended
    // row is left out.
    val featured = pickFeaturedVideo(videos)
    // One handler shared by the featured card and every result card.
    val openVideo = { video: VideoItem -> navController.navigate(AppDestination.Player.createRoute(video.id)) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("视频片单", style = MaterialTheme.typography.headlineSmall)
            // These counts cover the whole catalog, not the filtered results.
            Text(
                "${allVideos.size} 条视频 · ${distinctSourceCount(allVideos)} 个来源",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("搜索标题、来源或标签") },
                singleLine = true,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips appear in the order HomeSortOption declares them.
                HomeSortOption.entries.forEach { option ->
                    FilterChip(
                        selected = option == sortOption,
                        onClick = { catalogViewModel.setSortPreference(option.toSortPreference()) },
                        label = { Text(option.label) },
                    )
                }
            }
        }
        // The loading row and the error row are independent, so both can show at once.
        if (catalogState.remoteCatalogLoading) {
            item { Text("正在加载片单…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        catalogState.remoteCatalogError?.let { error ->
            item { Text(error, color = MaterialTheme.colorScheme.error) }
        }
        // Whether the section appears depends on the history's size alone; its rows, unlike
        // History's, are not keyed.
        if (shouldShowRecentHistorySection(catalogState.playbackHistory.size)) {
            item { Text("最近播放", style = MaterialTheme.typography.titleMedium) }
            items(latestHistory(catalogState.playbackHistory)) { entry ->
                HistoryEntryCard(entry, allVideos, navController)
            }
        }
        featured?.let { video ->
            item {
                Text("推荐", style = MaterialTheme.typography.titleMedium)
                VideoCard(video = video, onClick = { openVideo(video) })
            }
        }
        item {
            // The title and hint follow the query, and the hint also gets the filtered count, e.g.
            // 3 when three videos match.
            Text(homeResultsTitle(query), style = MaterialTheme.typography.titleMedium)
            Text(homeResultsHint(query, videos.size), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Keyed by id, so ids must be unique within the results, as LazyColumn requires of its
        // keys.
        items(videos, key = { it.id }) { video ->
            VideoCard(video = video, onClick = { openVideo(video) })
        }
    }
}

@Composable
private fun VideoCard(video: VideoItem, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(video.title, style = MaterialTheme.typography.titleSmall)
            Text(buildVideoCardSummary(video), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** DEFAULT orders by title ascending, as SortPreference.videoComparator does. */
private fun SortPreference.toHomeSortOption(): HomeSortOption = when (this) {
    SortPreference.DEFAULT, SortPreference.TITLE_ASC -> HomeSortOption.TitleAsc
    SortPreference.TITLE_DESC -> HomeSortOption.TitleDesc
    // Both source orders show as the single source chip, so tapping that chip while SOURCE_DESC is
    // stored writes SOURCE_ASC.
    SortPreference.SOURCE_ASC, SortPreference.SOURCE_DESC -> HomeSortOption.SourceAsc
}

/**
 * This inverse never yields DEFAULT or SOURCE_DESC, so a chip tap always stores an explicit order.
 */
private fun HomeSortOption.toSortPreference(): SortPreference = when (this) {
    HomeSortOption.TitleAsc -> SortPreference.TITLE_ASC
    HomeSortOption.TitleDesc -> SortPreference.TITLE_DESC
    HomeSortOption.SourceAsc -> SortPreference.SOURCE_ASC
}

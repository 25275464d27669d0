/*
 * Stateless helpers that turn the video catalog and playback history into home-screen lists,
 * counts and display strings. filterCatalog and latestHistory return new lists without changing
 * their inputs. historySummary builds its time text through formatPlayedAt.
 */
package com.example.androidvideo.ui.home

import com.example.androidvideo.data.PlaybackHistoryEntry
import com.example.androidvideo.data.VideoItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun filterCatalog(
    videos: List<VideoItem>,
    query: String,
    sortOption: HomeSortOption,
): List<VideoItem> {
    // A query that is only whitespace counts as blank and keeps every video; otherwise it matches
    // case-insensitively against title, source name or any tag.
    val normalizedQuery = query.trim()
    return videos
        .filter { video ->
            if (normalizedQuery.isBlank()) {
                true
            } else {
                video.title.contains(normalizedQuery, ignoreCase = true) ||
                    video.sourceName.contains(normalizedQuery, ignoreCase = true) ||
                    video.tags.any { it.contains(normalizedQuery, ignoreCase = true) }
            }
        }
        .sortedWith(
            when (sortOption) {
                HomeSortOption.TitleAsc -> compareBy { it.title.lowercase() }
                HomeSortOption.TitleDesc -> compareByDescending { it.title.lowercase() }
                // Videos from the same source are ordered by lowercase title.
                HomeSortOption.SourceAsc -> compareBy(
                    { it.sourceName.lowercase() },
                    { it.title.lowercase() },
                )
            },
        )
}

fun latestHistory(
    history: List<PlaybackHistoryEntry>,
    maxItems: Int = 3,
): List<PlaybackHistoryEntry> {
    // Newest first, for example playedAt values 200, 500 and 100 with maxItems 2 give 500 then
    // 200.
    return history
        .sortedByDescending { it.playedAt }
        .take(maxItems)
}

fun shouldShowRecentHistorySection(historyCount: Int): Boolean {
    return historyCount > 0
}

fun distinctSourceCount(videos: List<VideoItem>): Int {
    return videos.map { it.sourceName }.distinct().size
}

fun homeResultsTitle(query: String): String {
    return if (query.isBlank()) "全部片单" else "搜索结果"
}

fun homeResultsHint(
    query: String,
    resultCount: Int,
): String {
    val base = "共 $resultCount 条视频"
    return if (query.isBlank()) base else "$base · 关键词“${query.trim()}”"
}

fun historySummary(entry: PlaybackHistoryEntry): String {
    val base = if (entry.isCustomInput) {
        "${entry.sourceName} · ${entry.variantLabel} · 自定义"
    } else {
        "${entry.sourceName} · ${entry.variantLabel}"
    }
    return "$base · ${formatPlayedAt(entry.playedAt)}"
}

fun formatPlayedAt(playedAt: Long): String {
    // Zero or negative timestamps get a fixed label instead of a date.
    if (playedAt <= 0L) {
        return "刚刚"
    }
    // The output follows the device's default locale and time zone.
    val formatter = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    return formatter.format(Date(playedAt))
}

fun pickFeaturedVideo(videos: List<VideoItem>): VideoItem? {
    // Prefers the first video with either hot tag, falls back to the first video, and returns null
    // only for an empty list.
    return videos.firstOrNull { video ->
        video.tags.any { it.equals("热门", ignoreCase = true) || it.equals("hot", ignoreCase = true) }
    } ?: videos.firstOrNull()
}

fun buildVideoCardSummary(video: VideoItem): String {
    val tagSummary = video.tags.take(4).joinToString(" · ")
    return listOf(
        video.sourceName,
        "${video.variants.size} 条线路",
        tagSummary,
    )
        .filter { it.isNotBlank() }
        .joinToString(" · ")
}

fun resolveHistoryTargetVideoId(
    videos: List<VideoItem>,
    entry: PlaybackHistoryEntry,
): String? {
    // Source names must match and any variant must share the label or URL; the first match wins,
    // otherwise null.
    return videos.firstOrNull { video ->
        video.sourceName == entry.sourceName &&
            video.variants.any { it.label == entry.variantLabel || it.url == entry.streamUrl }
    }?.id
}

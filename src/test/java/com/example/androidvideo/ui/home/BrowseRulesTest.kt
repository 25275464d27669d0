/*
 * Pure unit tests for the Home screen's browsing helpers: catalog filtering and sorting, the
 * stored sort comparator, the featured pick, mapping a history entry back to a catalog video or a
 * custom-link route, and the recent-history summary. A fixed three-video list drives every case.
 * Its titles and source names differ only by letter case in places. History entries come from a
 * builder with defaults, so each assertion sets only the fields it depends on.
 */
package com.example.androidvideo.ui.home

import com.example.androidvideo.data.PlaybackHistoryEntry
import com.example.androidvideo.data.SortPreference
import com.example.androidvideo.data.StreamVariant
import com.example.androidvideo.data.VideoItem
import com.example.androidvideo.data.videoComparator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BrowseRulesTest {
    /**
     * Every video gets one variant labelled 高清 whose URL defaults to a per-id .m3u8 path, which
     * the history-matching cases compare against.
     */
    private fun video(id: String, title: String, source: String, tags: List<String> = emptyList(), url: String = "https://x/$id.m3u8") =
        VideoItem(id, title, source, "", listOf(StreamVariant("高清", url)), tags)

    private fun entry(source: String, label: String, url: String, playedAt: Long = 0, custom: Boolean = false) =
        PlaybackHistoryEntry(title = "t", sourceName = source, variantLabel = label, streamUrl = url, playedAt = playedAt, isCustomInput = custom)

    /**
     * Sources "src1" and "Src1" differ only by case, so the orderings below show that the
     * comparison ignores case: source ascending puts a and c ahead of b.
     */
    private val videos = listOf(
        video("b", "beta", "Src2", listOf("News")),
        video("a", "Alpha", "src1"),
        video("c", "gamma", "Src1", listOf("hot")),
    )

    @Test
    fun filteringMatchesTitleSourceOrTagWhateverTheCaseAndSorts() {
        // A query that is blank after trimming keeps all three videos, and title order ignores
        // case: Alpha, beta, gamma.
        assertEquals(listOf("a", "b", "c"), filterCatalog(videos, "  ", HomeSortOption.TitleAsc).map { it.id })
        assertEquals(listOf("b"), filterCatalog(videos, "NEWS", HomeSortOption.TitleAsc).map { it.id })
        // The query src1 matches both the src1 and Src1 sources, and title descending then puts
        // gamma before Alpha.
        assertEquals(listOf("c", "a"), filterCatalog(videos, "src1", HomeSortOption.TitleDesc).map { it.id })
        assertEquals(listOf("a", "c", "b"), filterCatalog(videos, "", HomeSortOption.SourceAsc).map { it.id })
    }

    @Test
    fun storedSortOrdersDemoVideosWithDefaultAsTitleAscending() {
        assertEquals(listOf("a", "b", "c"), videos.sortedWith(SortPreference.DEFAULT.videoComparator).map { it.id })
        assertEquals(listOf("b", "a", "c"), videos.sortedWith(SortPreference.SOURCE_DESC.videoComparator).map { it.id })
    }

    @Test
    fun featuredIsTheFirstHotVideoElseTheFirst() {
        assertEquals("c", pickFeaturedVideo(videos)?.id)
        // Without the hot-tagged c, the first video in list order, b, is featured.
        assertEquals("b", pickFeaturedVideo(videos.take(2))?.id)
        assertNull(pickFeaturedVideo(emptyList()))
    }

    @Test
    fun historyEntriesReopenTheirVideoOrTheirLink() {
        // Same source and either the line's label or its URL.
        assertEquals("a", resolveHistoryTargetVideoId(videos, entry("src1", "高清", "https://other")))
        // The label 标清 matches no line, and the URL matches a, whose source is src1 rather than
        // Src2, so there is no match: the source must agree as well.
        assertNull(resolveHistoryTargetVideoId(videos, entry("Src2", "标清", "https://x/a.m3u8")))

        // A catalog match routes to that video with an empty customUrl. A custom entry routes to
        // player/custom with its URL percent-encoded, even when its source has catalog videos. So
        // does an entry whose source has no video.
        assertEquals("player/b?customUrl=", historyEntryRoute(videos, entry("Src2", "标清", "https://x/b.m3u8")))
        assertEquals("player/custom?customUrl=https%3A%2F%2Fy%2Fz.mp4", historyEntryRoute(videos, entry("Src2", "直链", "https://y/z.mp4", 0, custom = true)))
        assertEquals("player/custom?customUrl=https%3A%2F%2Fgone.m3u8", historyEntryRoute(videos, entry("gone", "高清", "https://gone.m3u8")))
    }

    @Test
    fun recentHistoryIsTheNewestThreeWithTheirSummary() {
        // Entries 1 to 5 are played at 1000 to 5000 ms, and only the fifth is a custom input.
        val history = (1L..5L).map { entry("s", "L$it", "https://x/$it", it * 1000, custom = it == 5L) }
        assertEquals(listOf("L5", "L4", "L3"), latestHistory(history).map { it.variantLabel })
        // With playedAt 0, the summary joins the source, the label, 自定义 for the custom flag and 刚刚
        // as the time text, separated by " · ".
        assertEquals("s · L5 · 自定义 · 刚刚", historySummary(history.last().copy(playedAt = 0)))
    }
}

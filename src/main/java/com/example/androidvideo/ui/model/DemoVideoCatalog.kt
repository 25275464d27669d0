/*
 * Provides a fixed in-memory list of four sample videos and a lookup by id. The list is built
 * once, when the object is first accessed, and never changes, so findById always searches the same
 * entries.
 */
package com.example.androidvideo.ui.model

object DemoVideoCatalog {
    /**
     * Ids are distinct here, so findById can return at most one match; the entries are not sorted
     * by updatedAt.
     */
    val videos: List<DemoVideo> = listOf(
        DemoVideo(
            id = "sunrise-01",
            title = "Sunrise Highlights",
            platform = "Demo Source A",
            durationLabel = "12:45",
            qualityLabel = "1080p",
            streamUrl = "https://example.com/streams/sunrise.m3u8",
            updatedAt = 1_720_000_000_000
        ),
        DemoVideo(
            id = "nature-02",
            title = "Nature Walk",
            platform = "Demo Source B",
            durationLabel = "08:20",
            qualityLabel = "720p",
            streamUrl = "https://example.com/streams/nature.m3u8",
            updatedAt = 1_721_000_000_000
        ),
        DemoVideo(
            id = "city-03",
            title = "City Motion",
            platform = "Demo Source C",
            durationLabel = "05:52",
            qualityLabel = "4K",
            streamUrl = "https://example.com/streams/city.m3u8",
            updatedAt = 1_719_500_000_000
        ),
        DemoVideo(
            id = "studio-04",
            title = "Studio Talk",
            platform = "Demo Source A",
            durationLabel = "23:10",
            qualityLabel = "1080p",
            streamUrl = "https://example.com/streams/studio.m3u8",
            updatedAt = 1_722_500_000_000
        )
    )

    /**
     * A linear scan that returns the first entry whose id is exactly equal, case included, or null
     * when none matches.
     */
    fun findById(id: String): DemoVideo? = videos.firstOrNull { it.id == id }
}

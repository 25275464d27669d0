/*
 * Hard-coded catalog of three public sample videos, each built as a VideoItem with display text, a
 * poster image URL, tags and two StreamVariant entries pairing a label with a stream URL. Building
 * the list needs no network access or parsing; only playback fetches the URLs. Ids are lowercase
 * hyphenated slugs, so they hold no characters that need escaping in a route path segment. The
 * list is created once, when the object is first used.
 */
package com.example.androidvideo.data

object DemoCatalog {
    /**
     * Variant labels are free text rather than parsed resolutions, and the URLs mix .m3u8 HLS
     * playlists with progressive .mp4 files, so whatever plays these must handle both formats.
     * Tags mix Chinese words with lowercase format names such as hls and mp4.
     */
    val videos: List<VideoItem> = listOf(
        VideoItem(
            id = "big-buck-bunny",
            title = "大雄兔",
            sourceName = "Google 示例媒体",
            description = "公开测试片源，内置 HLS 与 MP4 直链，适合播放器联调与真机验证。",
            variants = listOf(
                StreamVariant(
                    label = "HLS",
                    url = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"
                ),
                StreamVariant(
                    label = "MP4",
                    url = "https://storage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4"
                )
            ),
            tags = listOf("公开", "演示", "热门", "hls", "mp4"),
            posterUrl = "https://storage.googleapis.com/gtv-videos-bucket/sample/images/BigBuckBunny.jpg"
        ),
        VideoItem(
            id = "elephants-dream",
            title = "大象之梦",
            sourceName = "Google 示例媒体",
            description = "开源动画短片，提供多档直链清晰度，方便测试清晰度切换。",
            variants = listOf(
                StreamVariant(
                    label = "1080p",
                    url = "https://storage.googleapis.com/gtv-videos-bucket/sample/ElephantsDream.mp4"
                ),
                StreamVariant(
                    label = "720p",
                    url = "https://commondatastorage.googleapis.com/gtv-videos-bucket/sample/ForBiggerFun.mp4"
                )
            ),
            tags = listOf("公开", "演示", "mp4"),
            posterUrl = "https://storage.googleapis.com/gtv-videos-bucket/sample/images/ElephantsDream.jpg"
        ),
        VideoItem(
            id = "tears-of-steel",
            title = "钢铁之泪",
            sourceName = "Shaka 演示资源",
            description = "公开 HLS 片源，可用于播放器稳定性和多清晰度切换验证。",
            variants = listOf(
                StreamVariant(
                    label = "1080p HLS",
                    url = "https://storage.googleapis.com/shaka-demo-assets/angel-one-hls/hls.m3u8"
                ),
                StreamVariant(
                    label = "720p HLS",
                    url = "https://storage.googleapis.com/shaka-demo-assets/sintel-hls/hls.m3u8"
                )
            ),
            tags = listOf("公开", "演示", "hls"),
            posterUrl = "https://storage.googleapis.com/gtv-videos-bucket/sample/images/TearsOfSteel.jpg"
        )
    )
}

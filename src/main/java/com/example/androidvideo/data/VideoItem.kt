package com.example.androidvideo.data

/**
 * VideoItem 表示一条视频条目。
 */
data class VideoItem(
    /** 唯一标识符。 */
    val id: String,
    /** 视频标题。 */
    val title: String,
    /** 来源名称。 */
    val sourceName: String,
    /** 简短描述。 */
    val description: String,
    /** 播放变体。 */
    val variants: List<StreamVariant>,
    /** 分类标签。 */
    val tags: List<String> = emptyList(),
    /** 海报图。 */
    val posterUrl: String? = null,
) {
    /** 默认播放变体（第一个变体）。 */
    val defaultVariant: StreamVariant?
        get() = variants.firstOrNull()
}

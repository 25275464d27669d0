/*
 * Pure helpers that turn player state into menu entries, user-facing status text and the address
 * to play. buildPlaybackTarget decides what plays and calls validateCustomPlaybackUrl for typed
 * addresses. The PlaybackTarget it returns then feeds buildPlaybackSelectionSummary.
 * recentCustomHistorySuggestions draws typed addresses back out of playback history. None of the
 * functions keeps state, so they can be called in any order.
 */
package com.example.androidvideo.ui.player

import com.example.androidvideo.data.PlaybackHistoryEntry
import com.example.androidvideo.data.VideoItem

/**
 * Always returns the fullscreen entry followed by the cast entry; only the fullscreen title
 * changes with isFullscreen.
 */
fun buildPlayerActionMenuItems(isFullscreen: Boolean): List<PlayerActionMenuItem> {
    return listOf(
        PlayerActionMenuItem(
            id = "fullscreen",
            title = if (isFullscreen) "退出全屏" else "全屏"
        ),
        PlayerActionMenuItem(
            id = "cast",
            title = "投屏"
        )
    )
}

fun validateCustomPlaybackUrl(customUrl: String): CustomUrlValidation {
    val normalizedUrl = customUrl.trim()
    if (normalizedUrl.isBlank()) {
        return CustomUrlValidation.Invalid("请输入可播放的 .m3u8 或 .mp4 直链。")
    }

    val isHttpUrl = normalizedUrl.startsWith("http://") || normalizedUrl.startsWith("https://")
    val supportsMedia = normalizedUrl.lowercase().let { value ->
        value.contains(".m3u8") || value.contains(".mp4")
    }

    return if (isHttpUrl && supportsMedia) {
        CustomUrlValidation.Valid(normalizedUrl)
    } else {
        CustomUrlValidation.Invalid("仅支持以 http(s) 开头且包含 .m3u8 或 .mp4 的直链地址。")
    }
}

/**
 * The four known code names map to fixed messages. Any other or null code falls back to the
 * trimmed raw message, or to a generic text when that message is null or blank.
 */
fun describePlaybackError(errorCodeName: String?, rawMessage: String?): String {
    val message = rawMessage?.trim().orEmpty()
    return when (errorCodeName) {
        "ERROR_CODE_IO_BAD_HTTP_STATUS" -> "播放失败：远程服务器返回了异常状态码。"
        "ERROR_CODE_IO_FILE_NOT_FOUND" -> "播放失败：媒体地址不存在或已失效。"
        "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED" -> "播放失败：当前媒体格式暂不支持。"
        "ERROR_CODE_PARSING_MANIFEST_MALFORMED" -> "播放失败：播放清单格式无效。"
        else -> if (message.isNotBlank()) "播放失败：$message" else "播放失败：未知播放器异常。"
    }
}

fun buildCastStatusMessage(hasPlaybackTarget: Boolean): String {
    return if (hasPlaybackTarget) {
        "投屏入口已预留，可在接入 Google Cast Session 后直接发送当前播放地址。"
    } else {
        "请先选择一个可播放片源，再发起投屏。"
    }
}

fun buildPlaybackSelectionSummary(
    video: VideoItem?,
    playbackTarget: PlaybackTarget
): String {
    return if (playbackTarget.isCustomInput) {
        "当前使用手动输入直链播放，可返回历史页快速复用。\n${playbackTarget.url}"
    } else {
        val sourceName = video?.sourceName ?: playbackTarget.sourceName
        // Without a video, the summary reports a single line.
        val variantCount = video?.variants?.size ?: 1
        "片源：${sourceName} · 当前播放 ${playbackTarget.variantLabel} · 共 $variantCount 条可切换线路"
    }
}

/**
 * Returns custom-input history newest first, trimmed, without blanks or the current URL (ignoring
 * case), with exact duplicates removed and capped at maxItems. For example, entries a(t=3),
 * B(t=2), a(t=1) with current "b" give [a].
 */
fun recentCustomHistorySuggestions(
    playbackHistory: List<PlaybackHistoryEntry>,
    currentCustomUrl: String,
    maxItems: Int = 3
): List<String> {
    val trimmedCurrentUrl = currentCustomUrl.trim()
    return playbackHistory
        .asSequence()
        .filter { it.isCustomInput }
        .sortedByDescending { it.playedAt }
        .map { it.streamUrl.trim() }
        .filter { it.isNotBlank() }
        .filterNot { it.equals(trimmedCurrentUrl, ignoreCase = true) }
        .distinct()
        .take(maxItems)
        .toList()
}

fun buildPlaybackTarget(
    video: VideoItem?,
    selectedVariantLabel: String,
    customUrl: String
): PlaybackTarget? {
    val normalizedCustomUrl = customUrl.trim()
    // A custom URL equal to one of the video's own variants is played as that variant.
    val matchedVariant = video?.variants?.firstOrNull { it.url.equals(normalizedCustomUrl, ignoreCase = true) }

    // The order of precedence is a custom URL matching a variant, then a valid custom URL, then
    // the variant labelled selectedVariantLabel, then the default variant.
    if (video != null && matchedVariant != null) {
        return PlaybackTarget(
            title = video.title,
            sourceName = video.sourceName,
            variantLabel = matchedVariant.label,
            url = matchedVariant.url,
            isCustomInput = false
        )
    }

    // A non-blank but invalid custom URL returns null here, without falling back to the video's
    // variants.
    if (normalizedCustomUrl.isNotBlank()) {
        return when (val validation = validateCustomPlaybackUrl(normalizedCustomUrl)) {
            is CustomUrlValidation.Valid -> PlaybackTarget(
                title = video?.title ?: "自定义直链",
                sourceName = video?.sourceName ?: "手动输入",
                variantLabel = "直链",
                url = validation.normalizedUrl,
                isCustomInput = true
            )
            is CustomUrlValidation.Invalid -> null
        }
    }

    val selectedVariant = video?.variants?.firstOrNull { it.label == selectedVariantLabel }
        ?: video?.defaultVariant

    return if (video != null && selectedVariant != null) {
        PlaybackTarget(
            title = video.title,
            sourceName = video.sourceName,
            variantLabel = selectedVariant.label,
            url = selectedVariant.url,
            isCustomInput = false
        )
    } else {
        // Reached when there is no video, or when neither the selected label nor a default variant
        // exists.
        null
    }
}

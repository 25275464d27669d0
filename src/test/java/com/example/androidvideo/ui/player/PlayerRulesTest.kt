/*
 * Pure unit tests for the player's helper rules: describing playback errors, validating typed
 * links, choosing the playback target, picking recent typed-link suggestions, and labelling the
 * action menu by fullscreen state. One two-line video, HLS then MP4, serves the target cases.
 */
package com.example.androidvideo.ui.player

import com.example.androidvideo.data.PlaybackHistoryEntry
import com.example.androidvideo.data.StreamVariant
import com.example.androidvideo.data.VideoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerRulesTest {
    private val video = VideoItem(
        "v", "片名", "来源", "",
        listOf(StreamVariant("HLS", "https://x/a.m3u8"), StreamVariant("MP4", "https://x/b.mp4")),
    )

    @Test
    fun playerErrorsAreDescribedByCodeElseByMessage() {
        // A known error code maps to a fixed message, whatever the message text is.
        assertEquals("播放失败：媒体地址不存在或已失效。", describePlaybackError("ERROR_CODE_IO_FILE_NOT_FOUND", "x"))
        // For this code the output is the trimmed message after the 播放失败： prefix.
        assertEquals("播放失败：连接超时", describePlaybackError("ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT", " 连接超时 "))
        // No code and a blank message give the generic unknown-error text.
        assertEquals("播放失败：未知播放器异常。", describePlaybackError(null, "  "))
    }

    @Test
    fun customLinksNeedAnHttpSchemeAndAMediaExtension() {
        assertTrue(validateCustomPlaybackUrl(" ") is CustomUrlValidation.Invalid)
        // The scheme check is case-sensitive, so uppercase HTTPS is rejected.
        assertTrue(validateCustomPlaybackUrl("HTTPS://x/a.mp4") is CustomUrlValidation.Invalid)
        // The input is trimmed, and the extension may be in any case and followed by a query
        // string; Valid carries the trimmed URL.
        assertEquals(CustomUrlValidation.Valid("https://x/a.M3U8?t=1"), validateCustomPlaybackUrl(" https://x/a.M3U8?t=1 "))
    }

    @Test
    fun theTargetIsAMatchingLineThenATypedLinkThenTheSelectedLine() {
        // A typed URL that equals a line's URL, ignoring case, plays that line as a non-custom
        // target in place of the selected HLS line.
        assertEquals(
            PlaybackTarget("片名", "来源", "MP4", "https://x/b.mp4", isCustomInput = false),
            buildPlaybackTarget(video, "HLS", "HTTPS://X/B.MP4"),
        )
        // A valid URL that matches no line plays as a custom target labelled 直链.
        assertEquals("直链", buildPlaybackTarget(video, "HLS", "https://y/c.mp4")?.variantLabel)
        // An invalid typed link plays nothing rather than the selected line.
        assertNull(buildPlaybackTarget(video, "HLS", "ftp://y/c.mp4"))
        // An unknown selected label with an empty field falls back to the first line.
        assertEquals("HLS", buildPlaybackTarget(video, "无此线路", "")?.variantLabel)
        // With no video, a valid link gets a fixed title and source, and with nothing typed there
        // is no target.
        assertEquals("自定义直链" to "手动输入", buildPlaybackTarget(null, "", "https://y/c.mp4")?.let { it.title to it.sourceName })
        assertNull(buildPlaybackTarget(null, "", ""))
    }

    @Test
    fun suggestionsAreTheNewestThreeOtherTypedLinks() {
        // Typed links are played at 0 to 4, plus a newer non-custom entry that must not be
        // suggested.
        val history = listOf("https://a.mp4", "https://b.mp4", "https://A.mp4", "https://c.mp4", "https://d.mp4")
            .mapIndexed { index, url ->
                PlaybackHistoryEntry(title = "", sourceName = "", variantLabel = "直链", streamUrl = url, playedAt = index.toLong(), isCustomInput = true)
            } + PlaybackHistoryEntry(title = "", sourceName = "", variantLabel = "HLS", streamUrl = "https://e.m3u8", playedAt = 9, isCustomInput = false)
        // Newest first, the field's value d is dropped (compared after trimming) and the
        // non-custom entry is skipped, leaving c, A and b within the limit of three.
        assertEquals(listOf("https://c.mp4", "https://A.mp4", "https://b.mp4"), recentCustomHistorySuggestions(history, " https://d.mp4 "))
    }

    @Test
    fun theActionMenuFollowsFullscreen() {
        // The menu lists fullscreen before cast, and the fullscreen title flips when fullscreen is
        // on.
        assertEquals(listOf("全屏", "投屏"), buildPlayerActionMenuItems(false).map { it.title })
        assertEquals("退出全屏", buildPlayerActionMenuItems(true).first { it.id == "fullscreen" }.title)
    }
}

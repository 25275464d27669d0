/*
 * UI tests of the player screen at a fixed phone size. The first runs through the whole app. It
 * opens a demo video and checks the source header and stream URL, then switches lines through both
 * the line menu and the line chips and checks the recorded history. It then toggles fullscreen
 * from the overflow menu with the matching orientation request, reveals the cast panel and returns
 * to the detail page. The second hosts PlayerScreen alone against a local HTTP server that serves
 * one line and lacks the other. It checks the described HTTP error, the ready and playing states,
 * and one saved play per line change.
 */
package com.example.androidvideo.ui.player

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.androidvideo.LocalServer
import com.example.androidvideo.MainActivity
import com.example.androidvideo.clearAppData
import com.example.androidvideo.data.PlaybackHistoryEntry
import com.example.androidvideo.data.StreamVariant
import com.example.androidvideo.data.VideoCatalogRepository
import com.example.androidvideo.data.VideoItem
import com.example.androidvideo.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlayerTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun clean() {
        clearAppData()
    }

    @Test
    fun playsADemoVideoSwitchesLinesAndTogglesFullscreen() {
        compose.waitForText("大雄兔")
        compose.onAllNodesWithText("大雄兔")[0].performClick()
        compose.waitForText("当前播放：HLS")
        compose.onNodeWithText("Google 示例媒体").assertExists()
        // The header names the source and the current line and counts the video's two lines.
        compose.onNodeWithText("片源：Google 示例媒体 · 当前播放 HLS · 共 2 条可切换线路").assertExists()
        compose.onNodeWithText("https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8").assertExists()

        // The line menu offers every line; picking one switches the target.
        compose.onNodeWithText("线路：HLS").performClick()
        // While the menu is open, MP4 appears more than once, so the last match is clicked.
        compose.onAllNodesWithText("MP4").onLast().performClick()
        compose.waitForText("当前播放：MP4")
        compose.onNodeWithText("https://storage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4").assertExists()
        // With the menu closed, the HLS line is clicked directly.
        compose.onNodeWithText("HLS").performClick()
        compose.waitForText("当前播放：HLS")

        val repository = VideoCatalogRepository(ApplicationProvider.getApplicationContext<Context>())
        // Three plays, HLS then MP4 then HLS, leave two entries newest first, so the repeated HLS
        // line is kept once, at its newest play.
        compose.waitUntil(5_000) { runBlocking { repository.playbackHistory.first() }.map { it.variantLabel } == listOf("HLS", "MP4") }
        assertEquals(listOf("HLS", "MP4"), runBlocking { repository.playbackHistory.first() }.map { it.variantLabel })

        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.onNodeWithText("全屏").performClick()
        // Entering fullscreen shows a notice and requests sensor-landscape orientation.
        compose.onNodeWithText("已开启横屏全屏模式。").assertExists()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, compose.activity.requestedOrientation)
        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.onNodeWithText("退出全屏").performClick()
        compose.onNodeWithText("当前为标准模式，可在右上角操作菜单中切换全屏。").assertExists()
        // Leaving fullscreen resets the requested orientation to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, compose.activity.requestedOrientation)

        // The cast panel is not displayed until the cast action is chosen.
        compose.onNodeWithText("Wi‑Fi DLNA 投屏").assertIsNotDisplayed()
        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.onNodeWithText("投屏").performClick()
        compose.onNodeWithText("Wi‑Fi DLNA 投屏").assertIsDisplayed()

        compose.onNodeWithText("返回详情页").performClick()
        // Going back from the player returns to the page headed 视频片单.
        compose.waitForText("视频片单")
    }

    @Test
    fun aLineThatFailsShowsTheDescribedErrorAndOneThatLoadsIsReady() {
        // The small MP4 test resource backs the good line; the bad line's path is absent from the
        // server map.
        val mp4 = javaClass.getResourceAsStream("/tiny.mp4")!!.readBytes()
        LocalServer(mapOf("/tiny.mp4" to (200 to mp4))).use { server ->
            val video = VideoItem(
                id = "local",
                title = "本机片源",
                sourceName = "本机",
                description = "",
                variants = listOf(
                    StreamVariant("坏线路", server.url("/missing.mp4")),
                    StreamVariant("好线路", server.url("/tiny.mp4")),
                ),
            )
            // Collects every entry the screen passes to its save callback.
            val saved = mutableListOf<PlaybackHistoryEntry>()
            compose.runOnUiThread {
                // The activity's content is replaced with the player alone, so no repository or
                // navigation is involved, and the first line plays on its own.
                compose.activity.setContent {
                    PlayerScreen(video, null, emptyList(), PaddingValues(), { saved += it }, {})
                }
            }
            // The first line fails, and the HTTP failure is described as an abnormal status code.
            compose.waitForText("播放失败：远程服务器返回了异常状态码。", advanceClock = true)

            compose.onNodeWithText("好线路").performClick()
            compose.waitForText("状态：已就绪", advanceClock = true)
            // Starting the ready line moves the status on to playing.
            compose.runOnUiThread {
                // The play button belongs to the media3 player view rather than to Compose, so it
                // is clicked through the View system on the UI thread.
                compose.activity.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)!!.performClick()
            }
            compose.waitForText("状态：播放中", advanceClock = true)
            // Switching back to the failing line reports the same error again.
            compose.onNodeWithText("坏线路").performClick()
            compose.waitForText("播放失败：远程服务器返回了异常状态码。", advanceClock = true)
            // Each change of URL records one play.
            assertEquals(listOf("坏线路", "好线路", "坏线路"), saved.map { it.variantLabel })
        }
    }
}

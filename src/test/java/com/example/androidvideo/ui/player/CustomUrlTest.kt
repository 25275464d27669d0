/*
 * UI test of the player's typed-link field. A fresh player shows no field error, while links
 * without an http(s) scheme or a media extension raise the field's error state and message. A
 * valid link served by a local HTTP server plays, reaches the ready state and is stored in history
 * as a custom input. The recent-link chip shows only once the field holds some other link, and
 * tapping it restores both playback and the field's text.
 */
package com.example.androidvideo.ui.player

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.example.androidvideo.LocalServer
import com.example.androidvideo.MainActivity
import com.example.androidvideo.clearAppData
import com.example.androidvideo.data.VideoCatalogRepository
import com.example.androidvideo.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomUrlTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun clean() {
        clearAppData()
    }

    /**
     * This is a getter rather than a stored node, so each use re-queries the single editable node;
     * onNode fails if more than one matches.
     */
    private val field get() = compose.onNode(hasSetTextAction())

    @Test
    fun validatesPlaysAndSuggestsATypedLink() {
        compose.waitForText("大雄兔")
        compose.onAllNodesWithText("大雄兔")[0].performClick()
        compose.waitForText("当前播放：HLS")
        // A valid demo line leaves the field without the Error semantics key.
        field.assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Error))

        // The ftp scheme fails the http(s) rule, and the status line then asks the user to pick a
        // line or enter a valid link.
        field.performTextReplacement("ftp://x/a.mp4")
        compose.onNodeWithText("仅支持以 http(s) 开头且包含 .m3u8 或 .mp4 的直链地址。").assertExists()
        field.assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        compose.onNodeWithText("请选择演示线路，或输入一个有效的直链地址。").assertExists()
        // An https URL without .m3u8 or .mp4 fails the extension rule.
        field.performTextReplacement("https://x/page.html")
        compose.onNodeWithText("仅支持以 http(s) 开头且包含 .m3u8 或 .mp4 的直链地址。").assertExists()

        // The server maps one path to status 200 and the bytes of a small MP4 test resource, and
        // use closes it after the block.
        LocalServer(mapOf("/tiny.mp4" to (200 to javaClass.getResourceAsStream("/tiny.mp4")!!.readBytes()))).use { server ->
            val link = server.url("/tiny.mp4")
            field.performTextReplacement(link)
            compose.waitForText("当前播放：直链")
            // The notice ends with the typed link on its own line.
            compose.onNodeWithText("当前使用手动输入直链播放，可返回历史页快速复用。\n$link").assertExists()
            // Waits until the player reports the ready state for the served file.
            compose.waitForText("状态：已就绪", advanceClock = true)

            val repository = VideoCatalogRepository(ApplicationProvider.getApplicationContext<Context>())
            // The history write is awaited by polling the repository's flow until a custom entry
            // appears.
            compose.waitUntil(5_000) { runBlocking { repository.playbackHistory.first() }.any { it.isCustomInput } }
            // History is newest first, so the first entry is this play.
            val entry = runBlocking { repository.playbackHistory.first() }.first()
            assertEquals(link to "直链", entry.streamUrl to entry.variantLabel)
            assertTrue(entry.isCustomInput)

            // Not offered while it is in the field; once the field changes, a chip puts it back.
            assertTrue(compose.onAllNodesWithText("最近使用的直链").fetchSemanticsNodes().isEmpty())
            // This URL equals the demo MP4 line's URL, so the target becomes that line rather than
            // a custom link.
            field.performTextReplacement("https://storage.googleapis.com/gtv-videos-bucket/sample/BigBuckBunny.mp4")
            compose.waitForText("当前播放：MP4")
            compose.onNodeWithText("最近使用的直链").assertExists()
            // Tapping the chip refills the field and plays the link again.
            compose.onNodeWithText(link).performClick()
            compose.waitForText("当前播放：直链")
            field.assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(link)))
        }
    }
}

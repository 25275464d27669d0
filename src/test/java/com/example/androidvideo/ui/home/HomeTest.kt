/*
 * UI test of the Home screen over the full app. It checks the merged catalog of demo videos and
 * playlist entries, the featured pick and the count line. It then checks keyword search and that
 * the chosen sort order is persisted. Finally it checks that opening a card records a play, which
 * reappears under recent history and reopens on its line. List assertions read the on-screen texts
 * in render order, and the sort check also reads the stored preference back through a separate
 * repository.
 */
package com.example.androidvideo.ui.home

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.androidvideo.MainActivity
import com.example.androidvideo.clearAppData
import com.example.androidvideo.data.SortPreference
import com.example.androidvideo.data.VideoCatalogRepository
import com.example.androidvideo.screenTexts
import com.example.androidvideo.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun clean() {
        clearAppData()
    }

    /** The catalog titles under the results heading, in display order. */
    private fun listedTitles(): List<String> {
        // Only these six catalog titles are kept, so the headings, counts and summaries in between
        // are ignored.
        val titles = listOf("大雄兔", "大象之梦", "钢铁之泪", "辛特尔", "BipBop 测试流", "For Bigger Blazes")
        // Texts before the list heading, such as the featured card, are dropped; either heading
        // text marks the start of the list.
        return compose.screenTexts().dropWhile { it != "全部片单" && it != "搜索结果" }.filter { it in titles }
    }

    @Test
    fun browsesSearchesSortsAndOpensTheCatalog() {
        // Demo videos and the built-in playlist's entries, with the video tagged 热门 featured.
        compose.waitForText("辛特尔")
        // The default order is title ascending, which places the Latin titles before the CJK ones
        // here.
        assertEquals(listOf("BipBop 测试流", "For Bigger Blazes", "大象之梦", "大雄兔", "辛特尔", "钢铁之泪"), listedTitles())
        // The text directly after the 推荐 heading is the featured title.
        assertEquals("大雄兔", compose.screenTexts().let { it[it.indexOf("推荐") + 1] })
        compose.onNodeWithText("共 6 条视频").assertExists()

        // The keyword HLS matches four of the six entries, and the count line then appends the
        // keyword in quotes.
        compose.onNodeWithText("搜索标题、来源或标签").performTextInput("HLS")
        compose.onNodeWithText("共 4 条视频 · 关键词“HLS”").assertExists()
        assertEquals(listOf("BipBop 测试流", "大雄兔", "辛特尔", "钢铁之泪"), listedTitles())
        // After a replacement the field's text is the query itself, so the node is found by that
        // text.
        compose.onNodeWithText("HLS").performTextReplacement("没有这个")
        compose.onNodeWithText("共 0 条视频 · 关键词“没有这个”").assertExists()
        // Clearing the query restores the full list before the sort checks.
        compose.onNodeWithText("没有这个").performTextReplacement("")

        // The sort choice is stored and read back.
        compose.onNodeWithText("标题 Z-A").performClick()
        // The reorder is awaited before the stored preference is read back.
        compose.waitUntil(5_000) { listedTitles().first() == "钢铁之泪" }
        // A separate repository on the application context reads the same persisted preference
        // that the screen wrote.
        val repository = VideoCatalogRepository(ApplicationProvider.getApplicationContext<Context>())
        assertEquals(SortPreference.TITLE_DESC, runBlocking { repository.sortPreference.first() })
        compose.onNodeWithText("来源 A-Z").performClick()
        // Source A-Z groups the same-source videos first; only the first three titles are checked.
        compose.waitUntil(5_000) { listedTitles().take(3) == listOf("大象之梦", "大雄兔", "钢铁之泪") }

        // Opening a card plays it; back on Home the play shows under recent history and reopens.
        compose.onAllNodesWithText("大象之梦")[0].performClick()
        // Opening a card lands on the player, recognized by its line-switching section.
        compose.waitForText("清晰度 / 线路切换")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForText("最近播放")
        // The recent-history row for that play is matched by its summary prefix, source plus the
        // 1080p label, so the time part is ignored.
        compose.onNode(hasText("Google 示例媒体 · 1080p · ", substring = true)).performClick()
        // Reopening plays the recorded line and shows its video.
        compose.waitForText("当前播放：1080p")
        compose.onNodeWithText("大象之梦").assertExists()
    }
}

/*
 * UI test that drives the whole app through the History tab. It checks the empty state, then plays
 * a demo video on two lines and then a typed link, and confirms the history list shows those plays
 * newest first. It reopens a custom entry into the direct-link player with the link refilled, and
 * a catalog entry into its video. It then checks that cancelling the clear dialog in Settings
 * keeps history, while confirming it empties both the History tab and Home's recent-plays section.
 */
package com.example.androidvideo.ui.home

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.example.androidvideo.MainActivity
import com.example.androidvideo.clearAppData
import com.example.androidvideo.screenTexts
import com.example.androidvideo.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun clean() {
        // Wiping stored data first means every run starts with no history and default settings.
        clearAppData()
    }

    /**
     * This link is typed into the player's field, and the field is expected to hold it again when
     * its history entry is reopened.
     */
    private val link = "https://example.invalid/clip.mp4"

    /**
     * Waiting for the page header ensures the tab has been composed before anything is asserted on
     * it.
     */
    private fun openHistory() {
        compose.onNodeWithText("历史").performClick()
        compose.waitForText("播放历史")
    }

    @Test
    fun listsReopensAndClearsThePlays() {
        compose.waitForText("大雄兔")
        openHistory()
        compose.onNodeWithText("暂无播放历史").assertExists()

        compose.onNodeWithText("首页").performClick()
        // The title shows both as the featured card and in the list, so the first match is
        // clicked.
        compose.onAllNodesWithText("大雄兔")[0].performClick()
        compose.waitForText("当前播放：HLS")
        compose.onNodeWithText("MP4").performClick()
        compose.waitForText("当前播放：MP4")
        // Replacing the field's text plays the typed link under the label 直链, which adds a third
        // history entry.
        compose.onNode(hasSetTextAction()).performTextReplacement(link)
        compose.waitForText("当前播放：直链")

        openHistory()
        // Each summary starts with the source name and ends with a time part after the last " · ".
        // Waiting until three appear ensures all three plays were stored.
        compose.waitUntil(5_000) { compose.screenTexts().count { it.startsWith("Google 示例媒体 · ") } == 3 }
        val summaries = compose.screenTexts().filter { it.startsWith("Google 示例媒体 · ") }
        // Stripping the source prefix and the trailing time leaves the label, plus 自定义 for the
        // typed link, in newest-first order.
        assertEquals(listOf("直链 · 自定义", "MP4", "HLS"), summaries.map { it.removePrefix("Google 示例媒体 · ").substringBeforeLast(" · ") })

        compose.onNode(hasText("直链 · 自定义", substring = true)).performClick()
        compose.waitForText("直链播放器")
        // The reopened custom entry restores the link into the player's text field.
        compose.onNode(hasSetTextAction()).assert(hasText(link))
        openHistory()
        compose.onNode(hasText("Google 示例媒体 · MP4 · ", substring = true)).performClick()
        // Reopening the MP4 entry lands on the video's page, which shows 当前播放：HLS.
        compose.waitForText("当前播放：HLS")
        compose.onNodeWithText("大雄兔").assertExists()

        compose.onNodeWithText("设置").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("清空播放历史"))
        compose.onNodeWithText("清空播放历史").performClick()
        compose.onNodeWithText("确认清空全部播放历史？该操作不可恢复。").assertExists()
        // Requiring a dialog ancestor picks the dialog's cancel button.
        compose.onNode(hasText("取消") and hasAnyAncestor(isDialog())).performClick()
        openHistory()
        // History survives the cancelled clear.
        compose.onNode(hasText("Google 示例媒体 · HLS · ", substring = true)).assertExists()

        compose.onNodeWithText("设置").performClick()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("清空播放历史"))
        compose.onNodeWithText("清空播放历史").performClick()
        compose.onNodeWithText("确定").performClick()
        openHistory()
        compose.waitForText("暂无播放历史")
        compose.onNodeWithText("首页").performClick()
        compose.waitForText("全部片单")
        // Once history is cleared, Home shows no 最近播放 section at all.
        assertTrue(compose.onAllNodesWithText("最近播放").fetchSemanticsNodes().isEmpty())
    }
}

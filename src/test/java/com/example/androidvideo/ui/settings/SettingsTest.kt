/*
 * UI test of the Settings source editor over the full app. It checks the default card, then the
 * rejection messages for a blank name, a rule-style URL and an http playlist. It then adds two
 * sources with a note, edits one, and toggles one through a confirm dialog. Finally it deletes
 * from the editor and clears back to the default list. Form fields are found by their label text,
 * and cards are read from the screen's texts in order.
 */
package com.example.androidvideo.ui.settings

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.androidvideo.MainActivity
import com.example.androidvideo.clearAppData
import com.example.androidvideo.screenTexts
import com.example.androidvideo.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun clean() {
        clearAppData()
    }

    /**
     * Finds the editable node whose label matches and replaces its whole text.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * Fills in the name and address, then presses the form button, which reads 新增 when adding and
     * 更新 when editing.
     */
    private fun submit(name: String, url: String, button: String = "新增") {
        type("名称", name)
        type("地址", url)
        compose.onNodeWithText(button).performClick()
    }

    /**
     * Matches the answer button inside the open dialog.
     */
    private fun confirm(answer: String) = compose.onNode(hasText(answer) and hasAnyAncestor(isDialog())).performClick()

    /** Each card's name and its type and state line. */
    private fun cards() = compose.screenTexts().let { texts ->
        texts.indices.filter { texts[it].endsWith("已启用") || texts[it].endsWith("已停用") }.map { texts[it - 2] + " " + texts[it] }
    }

    @Test
    fun addsEditsTogglesDeletesAndClearsSources() {
        compose.onNodeWithText("设置").performClick()
        compose.waitForText("内置演示直播列表")
        // A fresh install shows only the built-in playlist card.
        assertEquals(listOf("内置演示直播列表 直播列表 · 已启用"), cards())

        // Rejected input shows why and saves nothing.
        submit(" ", "https://example.com/a.m3u8")
        // A name of only a space counts as empty.
        compose.waitForText("直播源名称和地址不能为空", advanceClock = true)
        // A .jar address is rejected as a rule source.
        submit("规则源", "https://example.com/spider.jar")
        compose.waitForText("仅支持公开直播直链或直播列表，不支持 spider/Jar/DRPY/XBPQ 规则源", advanceClock = true)
        compose.onNodeWithText("直链").performClick()
        submit("明文片单", "http://example.com/list.json")
        compose.waitForText("直播列表仅支持 HTTPS 或 asset:/// 内置资源，HTTP 会被 Android 系统拦截", advanceClock = true)
        // None of the rejected submissions added a card.
        assertEquals(1, cards().size)

        submit("远程片单", "https://example.invalid/list.json")
        compose.waitForText("直播源已保存", advanceClock = true)
        // The note typed here is saved with the next source.
        type("备注", "备注一")
        submit("直链源", "https://example.com/live.m3u8")
        compose.waitUntil(5_000) { cards().size == 2 }
        // The newest source is listed first, and the built-in card is no longer shown once custom
        // sources exist.
        assertEquals(listOf("直链源 直播直链 · 已启用", "远程片单 直播列表 · 已启用"), cards())
        compose.onNodeWithText("备注一").assertExists()

        // Index 1 is the remote playlist's card, and editing fills the form with its values.
        compose.onAllNodesWithText("编辑")[1].performClick()
        compose.onNode(hasSetTextAction() and hasText("名称")).assert(hasText("远程片单"))
        submit("远程片单二", "https://example.invalid/list.json", button = "更新")
        compose.waitUntil(5_000) { "远程片单二 直播列表 · 已启用" in cards() }

        compose.onAllNodesWithText("停用")[0].performClick()
        // Toggling asks for confirmation naming the source, and cancelling leaves it enabled.
        compose.onNodeWithText("确定要切换「直链源」的启用状态吗？").assertExists()
        confirm("取消")
        assertEquals("直链源 直播直链 · 已启用", cards()[0])
        compose.onAllNodesWithText("停用")[0].performClick()
        confirm("确定")
        compose.waitUntil(5_000) { cards()[0] == "直链源 直播直链 · 已停用" }

        // The editor's delete asks too, and leaves the form blank.
        compose.onAllNodesWithText("编辑")[1].performClick()
        compose.onAllNodesWithText("删除")[0].performClick()
        compose.onNodeWithText("确认移除片源“远程片单二”？移除后需重新填写地址。").assertExists()
        confirm("确定")
        compose.waitUntil(5_000) { cards() == listOf("直链源 直播直链 · 已停用") }
        // After the delete, the form is back in add mode.
        compose.onNodeWithText("新增").assertExists()

        compose.onNodeWithText("清空全部直播源").performClick()
        confirm("确定")
        // Clearing all sources brings back the built-in default card.
        compose.waitUntil(5_000) { cards() == listOf("内置演示直播列表 直播列表 · 已启用") }
    }
}

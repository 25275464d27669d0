/*
 * UI test of the Settings screen's per-source remote actions. It tests and refreshes the built-in
 * playlist, then tests a playlist whose asset is missing. It also checks which buttons are enabled
 * for a disabled source. Extra sources are written straight through a repository on the
 * application context, and the test waits for the screen to show them from storage.
 */
package com.example.androidvideo.ui.settings

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.androidvideo.MainActivity
import com.example.androidvideo.clearAppData
import com.example.androidvideo.data.EndpointType
import com.example.androidvideo.data.SourceEndpoint
import com.example.androidvideo.data.VideoCatalogRepository
import com.example.androidvideo.data.defaultSourceEndpoints
import com.example.androidvideo.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteActionsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun clean() {
        clearAppData()
    }

    @Test
    fun refreshesAndTestsPlaylistSources() {
        compose.onNodeWithText("设置").performClick()
        compose.waitForText("内置演示直播列表")
        compose.onNodeWithText("测试连接").performClick()
        // Both actions report the source name and the number of videos parsed, three for the
        // built-in list.
        compose.waitForText("连接测试成功：内置演示直播列表，可解析 3 个视频", advanceClock = true)
        compose.onNodeWithText("立即刷新").performClick()
        compose.waitForText("刷新成功：内置演示直播列表，已加载 3 个视频", advanceClock = true)

        // A source that can't be read: its test reports the error and leaves Home's list as it was.
        val repository = VideoCatalogRepository(ApplicationProvider.getApplicationContext<Context>())
        // This asset URL has no matching file, so reading it fails.
        val broken = SourceEndpoint(id = "broken", name = "坏片单", url = "asset:///missing.json", type = EndpointType.PLAYLIST)
        runBlocking {
            // The built-in endpoint is written before the broken one, and the cards follow that
            // order, so index 1 below is the broken source.
            repository.addOrReplaceSourceEndpoint(defaultSourceEndpoints().single())
            repository.addOrReplaceSourceEndpoint(broken)
        }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("测试连接").fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText("测试连接")[1].performClick()
        // Once the error shows alongside the card's URL, at least two nodes mention missing.json.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("missing.json").fetchSemanticsNodes().size >= 2 }
        compose.onNodeWithText("首页").performClick()
        // Home still lists its catalog after the failed test.
        compose.waitForText("辛特尔")

        // A disabled source can be tested but not refreshed.
        runBlocking { repository.addOrReplaceSourceEndpoint(broken.copy(enabled = false)) }
        compose.onNodeWithText("设置").performClick()
        compose.waitForText("已停用", substring = true)
        // Refresh is disabled for the stopped source, while its test button stays enabled.
        compose.onAllNodesWithText("立即刷新")[1].assertIsNotEnabled()
        compose.onAllNodesWithText("测试连接")[1].assertIsEnabled()
    }
}

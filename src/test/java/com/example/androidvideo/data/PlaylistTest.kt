/*
 * Drives the real app to check three things. Home shows the built-in playlist at start, and an
 * unreadable playlist source replaces it with an error naming the file. Disabling that source then
 * leaves a message asking for an enabled one.
 */
package com.example.androidvideo.data

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.example.androidvideo.MainActivity
import com.example.androidvideo.clearAppData
import com.example.androidvideo.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun clean() {
        clearAppData()
    }

    @Test
    fun builtInPlaylistLoadsAtStartAndASourceThatFailsShowsItsError() {
        compose.waitForText("辛特尔")

        // A stored http playlist comes back disabled, so the source that can't be read is an asset.
        val repository = VideoCatalogRepository(ApplicationProvider.getApplicationContext<Context>())
        val broken = SourceEndpoint(id = "broken", name = "坏片单", url = "asset:///missing.json", type = EndpointType.PLAYLIST)
        // Written straight to the store; the open screen picks up the change without any tap.
        runBlocking { repository.addOrReplaceSourceEndpoint(broken) }
        compose.waitForText("missing.json", substring = true)
        // The built-in titles no longer show while the broken source is enabled.
        assertTrue(compose.onAllNodesWithText("辛特尔").fetchSemanticsNodes().isEmpty())

        runBlocking { repository.addOrReplaceSourceEndpoint(broken.copy(enabled = false)) }
        compose.waitForText("暂无可用片单接口，请先在设置中启用片单源。")
    }
}

/*
 * Pure unit tests for two Settings helpers: decoding stored source endpoints from JSON, and
 * deriving the busy label and hint of a source's remote-action buttons from the action that is
 * running.
 */
package com.example.androidvideo.ui.settings

import com.example.androidvideo.data.EndpointType
import com.example.androidvideo.data.decodeSourceEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsRulesTest {
    @Test
    fun storedHttpPlaylistsComeBackDisabledWithANotice() {
        // The array holds an http playlist with a padded URL, a direct stream under the type name
        // DIRECT_STREAM, and a non-object element; the destructuring reads the first two results.
        val raw = """[
            {"id": "p", "name": "明文", "url": " http://x/list.json ", "type": "PLAYLIST", "enabled": true, "notes": "旧备注"},
            {"id": "d", "name": "直链", "url": "http://x/a.m3u8", "type": "DIRECT_STREAM", "enabled": true},
            "not an object"
        ]"""
        val (playlist, direct) = decodeSourceEndpoints(raw)
        assertEquals(false, playlist.enabled)
        // The disable notice is appended to the existing notes after " · ".
        assertEquals("旧备注 · 已自动停用：HTTP 片单会被 Android 系统拦截，请改成 HTTPS。", playlist.notes)
        // DIRECT_STREAM decodes as DIRECT_LINK, and a direct http link stays enabled.
        assertEquals(EndpointType.DIRECT_LINK to true, direct.type to direct.enabled)
        // Malformed JSON yields an empty list instead of throwing.
        assertTrue(decodeSourceEndpoints("{broken").isEmpty())
    }

    @Test
    fun onlyTheRunningActionOfItsEndpointShowsBusy() {
        val active = ActiveRemoteAction("a", RemoteAction.TEST_CONNECTION)
        // The busy text shows only when the endpoint, the action and the running flag all match
        // the active action.
        assertEquals("测试中...", remoteActionButtonLabel(RemoteAction.TEST_CONNECTION, "a", true, active))
        assertEquals("立即刷新", remoteActionButtonLabel(RemoteAction.REFRESH, "a", true, active))
        assertEquals("测试连接", remoteActionButtonLabel(RemoteAction.TEST_CONNECTION, "b", true, active))
        assertEquals("测试连接", remoteActionButtonLabel(RemoteAction.TEST_CONNECTION, "a", false, active))

        // A busy endpoint shows the progress hint in place of its last error, other endpoints keep
        // their error, and a blank error with nothing running gives no hint.
        assertEquals("正在测试当前片单连通性，请稍候…", buildRemoteActionHint("a", true, active, "旧错误"))
        assertEquals("旧错误", buildRemoteActionHint("b", true, active, "旧错误"))
        assertEquals(null, buildRemoteActionHint("b", false, null, " "))
    }
}

/*
 * Runs the Python renderer script as a child process for each test and hands it a port, giving the
 * app that address through the dlna.ssdp.address system property. One test drives the UI through
 * scan, select, push, stop and resume, checking the actions the renderer prints. It then kills the
 * process to see a push fail and a scan come back empty. The other test calls DlnaController
 * directly and expects a SOAP fault to surface as an IOException.
 */
package com.example.androidvideo.dlna

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.androidvideo.MainActivity
import com.example.androidvideo.clearAppData
import com.example.androidvideo.waitForText
import java.io.IOException
import java.net.DatagramSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Casts to the stand-in renderer, stubs/dlna_renderer.py, started on this machine. */
@RunWith(RobolectricTestRunner::class)
class DlnaTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A free UDP port is found by binding port 0 and closing the socket, then passed to the
     * script.
     */
    private val ssdpPort = DatagramSocket(0).use { it.localPort }
    /**
     * A background reader thread fills this list while the test thread reads it, hence a
     * concurrent list.
     */
    private val actions = CopyOnWriteArrayList<String>()
    private val renderer = ProcessBuilder("python3", "stubs/dlna_renderer.py", "--ssdp-port", "$ssdpPort")
        .redirectErrorStream(true)
        .start()

    @Before
    fun start() {
        clearAppData()
        val output = renderer.inputStream.bufferedReader()
        // Blocks until the script prints its first line; anything other than READY fails the test
        // before any scan.
        check(output.readLine().startsWith("READY"))
        // Collects every later output line. The daemon flag keeps this thread from holding the JVM
        // open, and the thread ends when the process exits.
        Thread { output.lineSequence().forEach { actions += it } }.apply { isDaemon = true }.start()
        System.setProperty("dlna.ssdp.address", "127.0.0.1:$ssdpPort")
    }

    @After
    fun stop() {
        renderer.destroy()
        System.clearProperty("dlna.ssdp.address")
    }

    @Test
    fun scansPushesResumesAndStopsOnTheRenderer() {
        compose.waitForText("大雄兔")
        // Takes [0] because the title can appear more than once on Home.
        compose.onAllNodesWithText("大雄兔")[0].performClick()
        compose.waitForText("扫描设备")
        compose.onNodeWithText("扫描设备").performClick()
        compose.waitForText("扫描中…")
        compose.waitForText("发现设备")
        compose.onNodeWithText("测试电视").performClick()
        compose.waitForText("测试电视（已选中）")

        compose.onNodeWithText("推送并播放").performClick()
        compose.waitForText("测试电视 正在播放当前线路。")
        // The push sends the URI first and Play second, and nothing else.
        assertEquals(
            listOf("ACTION SetAVTransportURI https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8", "ACTION Play PLAYING"),
            actions,
        )
        compose.onNodeWithText("停止").performClick()
        compose.waitForText("测试电视 已停止播放。")
        compose.onNodeWithText("继续").performClick()
        compose.waitForText("测试电视 正在播放当前线路。")
        // Resuming sends Play without setting the URI again.
        assertEquals(listOf("ACTION Stop STOPPED", "ACTION Play PLAYING"), actions.drop(2))

        // The renderer goes away after the scan: the push fails and says why.
        renderer.destroy()
        // waitFor makes sure the process is gone before the push is tried.
        renderer.waitFor()
        compose.onNodeWithText("推送并播放").performClick()
        compose.waitForText("投屏失败：", substring = true)

        // With nothing answering, a scan ends with no devices.
        compose.onNodeWithText("扫描设备").performClick()
        // The empty scan also drops the selected device, since it is no longer found, so the
        // no-device message shows.
        compose.waitForText("未发现 DLNA 设备，请确认设备在同一 Wi‑Fi 后重新扫描。")
        assertTrue(compose.onAllNodesWithText("发现设备").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aSoapFaultIsAnError() {
        val controller = DlnaController(ApplicationProvider.getApplicationContext<Context>())
        // discover() must find exactly one device: the script's renderer.
        val device = runBlocking { controller.discover() }.single()
        assertEquals("测试电视", device.friendlyName)
        assertTrue(device.avTransportControlUrl!!.endsWith("/AVTransport/control"))
        assertTrue(device.renderingControlUrl!!.endsWith("/RenderingControl/control"))

        // Play before any URI is set is refused by the renderer.
        val fault = assertThrows(IOException::class.java) { runBlocking { controller.play(device) } }
        // The message names the action, the HTTP status and the fault text.
        assertEquals("Play 失败：HTTP 500，Transition not available", fault.message)
    }
}

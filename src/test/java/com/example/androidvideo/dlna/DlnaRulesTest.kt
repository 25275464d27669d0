/*
 * Plain JUnit checks, with no Android runtime, of parseSsdpResponse and of the priority order in
 * buildDlnaStatusMessage.
 */
package com.example.androidvideo.dlna

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DlnaRulesTest {
    @Test
    fun searchAnswersNeedA200AndALocation() {
        // Header names in any case, CRLF line endings and spaces around = in max-age are all
        // accepted.
        val answer = "HTTP/1.1 200 OK\r\nlocation: http://h/d.xml\r\nSt: st\r\nUSN: uuid:1\r\nCache-Control: max-age = 90\r\n\r\n"
        assertEquals(SsdpResponse("http://h/d.xml", "st", "uuid:1", null, 90), parseSsdpResponse(answer))
        // With LF endings and no USN header, usn falls back to the location.
        assertEquals("http://h/d.xml", parseSsdpResponse("HTTP/1.1 200 OK\nLOCATION: http://h/d.xml\n")?.usn)
        // Only a 200 answer counts, so a NOTIFY is rejected even though it has a location.
        assertNull(parseSsdpResponse("NOTIFY * HTTP/1.1\r\nLOCATION: http://h/d.xml\r\n"))
        assertNull(parseSsdpResponse("HTTP/1.1 200 OK\r\nUSN: uuid:1\r\n"))
    }

    @Test
    fun theStatusPutsErrorsFirstThenTheScanThenTheDevice() {
        // The error wins even while a scan runs and a device is playing.
        assertEquals("投屏失败：超时", buildDlnaStatusMessage(true, true, 1, "电视", DlnaTransportState.Playing, "超时"))
        assertEquals("正在扫描局域网内的 DLNA 设备…", buildDlnaStatusMessage(true, true, 1, "电视", DlnaTransportState.Playing, null))
        assertEquals("发现 2 台设备，请选择投屏目标。", buildDlnaStatusMessage(true, false, 2, null, DlnaTransportState.Idle, null))
        assertEquals("已选择 电视，请先选择一个可播放片源。", buildDlnaStatusMessage(false, false, 1, "电视", DlnaTransportState.Idle, null))
        assertEquals("电视 已暂停。", buildDlnaStatusMessage(true, false, 1, "电视", DlnaTransportState.Paused, null))
    }
}

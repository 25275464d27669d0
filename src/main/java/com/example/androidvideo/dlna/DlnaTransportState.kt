package com.example.androidvideo.dlna

/** What the selected renderer was last told: nothing yet, play (push or resume), pause or stop. */
enum class DlnaTransportState {
    Idle,
    Playing,
    Paused,
    Stopped,
}

/**
 * The DLNA card's status line; an error outranks everything else, then a running scan.
 */
fun buildDlnaStatusMessage(
    hasPlaybackTarget: Boolean,
    isScanning: Boolean,
    deviceCount: Int,
    selectedDeviceName: String?,
    transportState: DlnaTransportState,
    errorMessage: String?,
): String = when {
    errorMessage != null -> "投屏失败：$errorMessage"
    isScanning -> "正在扫描局域网内的 DLNA 设备…"
    // Checked before the no-selection case below, since both need selectedDeviceName to be null.
    selectedDeviceName == null && deviceCount == 0 -> "未发现 DLNA 设备，请确认设备在同一 Wi‑Fi 后重新扫描。"
    selectedDeviceName == null -> "发现 $deviceCount 台设备，请选择投屏目标。"
    // The target check comes before the transport state, so a chosen device with no playable
    // source always asks for a source first.
    !hasPlaybackTarget -> "已选择 $selectedDeviceName，请先选择一个可播放片源。"
    else -> when (transportState) {
        DlnaTransportState.Idle -> "已选择 $selectedDeviceName，可推送当前线路。"
        DlnaTransportState.Playing -> "$selectedDeviceName 正在播放当前线路。"
        DlnaTransportState.Paused -> "$selectedDeviceName 已暂停。"
        DlnaTransportState.Stopped -> "$selectedDeviceName 已停止播放。"
    }
}

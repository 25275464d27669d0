/*
 * Immutable snapshot of scan progress, discovered devices, selected device, transport state and
 * optional error.
 */
package com.example.androidvideo.dlna

data class DlnaUiState(
    val isScanning: Boolean = false,
    val devices: List<DlnaDevice> = emptyList(),
    val selectedDevice: DlnaDevice? = null,
    val transportState: DlnaTransportState = DlnaTransportState.Idle,
    val error: String? = null,
)

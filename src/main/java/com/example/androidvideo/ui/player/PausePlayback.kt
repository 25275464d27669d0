package com.example.androidvideo.ui.player

import androidx.compose.runtime.MutableState
import com.example.androidvideo.dlna.DlnaController
import com.example.androidvideo.dlna.DlnaDevice
import com.example.androidvideo.dlna.DlnaTransportState
import com.example.androidvideo.dlna.DlnaUiState

internal suspend fun pausePlayback(
    controller: DlnaController,
    device: DlnaDevice,
    dlnaUiState: MutableState<DlnaUiState>
) {
    // Any exception from pause is caught, so the caller never sees it; the result lands only in
    // dlnaUiState.
    runCatching { controller.pause(device) }
        .onSuccess {
            // The state moves to Paused only after the device accepts the command. On failure
            // transportState stays as it was, and only error is set, falling back to fixed
            // text when the exception has no message.
            dlnaUiState.value = dlnaUiState.value.copy(transportState = DlnaTransportState.Paused)
        }
        .onFailure { error ->
            dlnaUiState.value = dlnaUiState.value.copy(
                error = error.message ?: "暂停失败"
            )
        }
}

package com.example.androidvideo.ui.player

import androidx.compose.runtime.MutableState
import com.example.androidvideo.dlna.DlnaController
import com.example.androidvideo.dlna.DlnaDevice
import com.example.androidvideo.dlna.DlnaTransportState
import com.example.androidvideo.dlna.DlnaUiState

internal suspend fun stopPlayback(
    controller: DlnaController,
    device: DlnaDevice,
    dlnaUiState: MutableState<DlnaUiState>
) {
    // Any exception from stop is caught and turned into UI state rather than rethrown.
    runCatching { controller.stop(device) }
        .onSuccess {
            // The state moves to Stopped only on success. On failure transportState stays
            // unchanged, and error gets the exception message or fixed fallback text.
            dlnaUiState.value = dlnaUiState.value.copy(transportState = DlnaTransportState.Stopped)
        }
        .onFailure { error ->
            dlnaUiState.value = dlnaUiState.value.copy(
                error = error.message ?: "停止失败"
            )
        }
}

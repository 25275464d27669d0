package com.example.androidvideo.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.example.androidvideo.dlna.DlnaController
import com.example.androidvideo.dlna.DlnaDevice
import com.example.androidvideo.dlna.DlnaTransportState
import com.example.androidvideo.dlna.DlnaUiState

/**
 * Replaces the device list with what the search finds; the selection stays only while its
 * device (matched by id) is still found.
 */
internal suspend fun scanDlnaDevices(
    dlnaUiState: MutableState<DlnaUiState>,
    dlnaController: DlnaController,
) {
    // Any earlier error is cleared before the search starts, so a stale failure never shows beside
    // the scanning state.
    dlnaUiState.value = dlnaUiState.value.copy(isScanning = true, error = null)
    // On failure the previous device list and selection stay as they were; only the error is set.
    runCatching { dlnaController.discover() }
        .onSuccess { devices ->
            val selectedId = dlnaUiState.value.selectedDevice?.id
            dlnaUiState.value = dlnaUiState.value.copy(
                isScanning = false,
                devices = devices,
                selectedDevice = devices.firstOrNull { it.id == selectedId },
            )
        }
        .onFailure { error ->
            dlnaUiState.value = dlnaUiState.value.copy(isScanning = false, error = error.message ?: "扫描失败")
        }
}

/**
 * Hands the target's URL to the device and plays it there; the local player pauses first, while
 * still on the caller's (main) thread.
 */
internal suspend fun startDlnaPlayback(
    dlnaUiState: MutableState<DlnaUiState>,
    dlnaController: DlnaController,
    target: PlaybackTarget,
    device: DlnaDevice,
    player: ExoPlayer?,
) {
    player?.pause()
    runCatching {
        // The URI is set before play; if either call throws, transportState keeps its old value,
        // the error is recorded, and the local player stays paused.
        dlnaController.setTransportUri(device, target.url)
        dlnaController.play(device)
    }.onSuccess {
        dlnaUiState.value = dlnaUiState.value.copy(transportState = DlnaTransportState.Playing, error = null)
    }.onFailure { error ->
        dlnaUiState.value = dlnaUiState.value.copy(error = error.message ?: "推送失败")
    }
}

/** Runs a command for the device captured at the click, not the selection when it runs. */
internal suspend fun runDeviceCommand(
    dlnaUiState: MutableState<DlnaUiState>,
    dlnaController: DlnaController,
    device: DlnaDevice,
    command: suspend (DlnaDeviceCommands) -> Unit,
) {
    command(DlnaDeviceCommands(dlnaController, device, dlnaUiState))
}

/**
 * Every command writes its outcome into the shared UI state; a failed play leaves the previous
 * transport state in place.
 */
internal class DlnaDeviceCommands(
    private val controller: DlnaController,
    private val device: DlnaDevice,
    private val dlnaUiState: MutableState<DlnaUiState>,
) {
    suspend fun play() {
        runCatching { controller.play(device) }
            .onSuccess {
                dlnaUiState.value = dlnaUiState.value.copy(transportState = DlnaTransportState.Playing, error = null)
            }
            .onFailure { error ->
                dlnaUiState.value = dlnaUiState.value.copy(error = error.message ?: "播放失败")
            }
    }

    suspend fun stop() {
        stopPlayback(controller, device, dlnaUiState)
    }
}

/*
 * Builds the Wi‑Fi DLNA casting panel: a scan chip, a status line, a list of discovered devices to
 * choose from, three action buttons and a closing network hint. Everything it shows is read from
 * two MutableState holders, dlnaUiState and playbackTarget, so a write to either, from here or
 * from the launched helpers, makes the panel recompose. Picking a device writes straight into
 * dlnaUiState. Scanning, pushing playback and the continue and stop commands each run as a
 * coroutine in the supplied scope, handed to scanDlnaDevices, startDlnaPlayback and
 * runDeviceCommand.
 */
package com.example.androidvideo.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedAssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import com.example.androidvideo.dlna.DlnaController
import com.example.androidvideo.dlna.DlnaDevice
import com.example.androidvideo.dlna.DlnaTransportState
import com.example.androidvideo.dlna.DlnaUiState
import com.example.androidvideo.dlna.buildDlnaStatusMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing the composable function type lets an instance be passed wherever composable content
 * taking a ColumnScope is expected. The player may be null and is only forwarded, unchanged, to
 * startDlnaPlayback.
 */
internal class DlnaPanelContent(
    private val coroutineScope: CoroutineScope,
    private val dlnaController: DlnaController,
    private val dlnaUiState: MutableState<DlnaUiState>,
    private val playbackTarget: MutableState<PlaybackTarget?>,
    private val player: ExoPlayer?,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(text = "Wi‑Fi DLNA 投屏", style = MaterialTheme.typography.titleMedium)
                ElevatedAssistChip(
                    onClick = {
                        coroutineScope.launch {
                            // The chip stays clickable while isScanning is true, so another tap
                            // launches another scan coroutine; only the label switches to the
                            // scanning text.
                            scanDlnaDevices(dlnaUiState = dlnaUiState, dlnaController = dlnaController)
                        }
                    },
                    label = {
                        Text(if (dlnaUiState.value.isScanning) "扫描中…" else "扫描设备")
                    },
                    leadingIcon = {
                        Icon(imageVector = Icons.Filled.Search, contentDescription = null)
                    },
                )
            }

            // The status line is derived from six values at once. Its colour depends only on
            // error: a non-null error, such as a failed scan message, turns the whole line to the
            // error colour, whatever the other fields say.
            Text(
                text = buildDlnaStatusMessage(
                    hasPlaybackTarget = playbackTarget.value != null,
                    isScanning = dlnaUiState.value.isScanning,
                    deviceCount = dlnaUiState.value.devices.size,
                    selectedDeviceName = dlnaUiState.value.selectedDevice?.friendlyName,
                    transportState = dlnaUiState.value.transportState,
                    errorMessage = dlnaUiState.value.error,
                ),
                color = if (dlnaUiState.value.error == null) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                },
            )

            // The heading and device list are omitted entirely when the device list is empty, for
            // example before the first scan.
            if (dlnaUiState.value.devices.isNotEmpty()) {
                Text(text = "发现设备", style = MaterialTheme.typography.titleSmall)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a device chip replaces selectedDevice, resets transportState to Idle
                    // and clears error. Without the reset, a Playing state or an error left by the
                    // previous device would still show in the status line after switching.
                    dlnaUiState.value.devices.forEach { device: DlnaDevice ->
                        ElevatedAssistChip(
                            onClick = {
                                dlnaUiState.value = dlnaUiState.value.copy(
                                    selectedDevice = device,
                                    transportState = DlnaTransportState.Idle,
                                    error = null,
                                )
                            },
                            label = {
                                Text(
                                    buildString {
                                        append(device.friendlyName)
                                        // The selected mark is matched by id rather than by object
                                        // identity. A device that reappears in a later scan as a
                                        // new instance with the same id therefore still shows as
                                        // selected.
                                        if (dlnaUiState.value.selectedDevice?.id == device.id) {
                                            append("（已选中）")
                                        }
                                    }
                                )
                            },
                            leadingIcon = {
                                Icon(imageVector = Icons.Filled.Share, contentDescription = null)
                            },
                        )
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The enabled check and onClick read the same state at different times, so onClick
                // re-reads target and device and returns early if either is null. Both are
                // captured into locals before launch, so the coroutine works with the values
                // current at tap time even if the selection changes afterwards.
                Button(
                    onClick = {
                        val target = playbackTarget.value ?: return@Button
                        val device = dlnaUiState.value.selectedDevice ?: return@Button
                        coroutineScope.launch {
                            startDlnaPlayback(
                                dlnaUiState = dlnaUiState,
                                dlnaController = dlnaController,
                                target = target,
                                device = device,
                                player = player,
                            )
                        }
                    },
                    enabled = playbackTarget.value != null &&
                        dlnaUiState.value.selectedDevice != null &&
                        !dlnaUiState.value.isScanning,
                ) {
                    Text("推送并播放")
                }

                Button(
                    onClick = {
                        val device = dlnaUiState.value.selectedDevice ?: return@Button
                        coroutineScope.launch {
                            // Continue and Stop need only a selected device. Unlike the push
                            // button, they stay enabled during a scan and when there is no
                            // playback target. The trailing lambda receives the object
                            // runDeviceCommand supplies as it.
                            runDeviceCommand(
                                dlnaUiState = dlnaUiState,
                                dlnaController = dlnaController,
                                device = device,
                            ) {
                                it.play()
                            }
                        }
                    },
                    enabled = dlnaUiState.value.selectedDevice != null,
                ) {
                    Text("继续")
                }

                Button(
                    onClick = {
                        val device = dlnaUiState.value.selectedDevice ?: return@Button
                        coroutineScope.launch {
                            runDeviceCommand(
                                dlnaUiState = dlnaUiState,
                                dlnaController = dlnaController,
                                device = device,
                            ) {
                                it.stop()
                            }
                        }
                    },
                    enabled = dlnaUiState.value.selectedDevice != null,
                ) {
                    Text("停止")
                }
            }

            // A fixed hint stating that the phone and the TV or box must share one Wi‑Fi network,
            // and that the target must support DLNA or UPnP MediaRenderer.
            Text(
                text = "要求手机与电视/盒子处于同一 Wi‑Fi，且目标设备支持 DLNA / UPnP MediaRenderer。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

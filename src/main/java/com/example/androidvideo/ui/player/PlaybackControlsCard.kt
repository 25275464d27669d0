/*
 * Renders, as a composable lambda called with a ColumnScope, a panel for choosing a stream variant
 * or a custom stream URL. All of its state is held in MutableState objects passed in by the
 * caller, so the chips, the menu and the text field write directly into shared state. Each
 * selection path runs the same steps: it updates the variant label or the custom URL, rebuilds
 * playbackTarget with buildPlaybackTarget from the current label and URL, and then clears the
 * selected DLNA device. The validation result and the recent suggestions arrive already computed
 * and are only displayed here.
 */
package com.example.androidvideo.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ElevatedAssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.androidvideo.data.VideoItem
import com.example.androidvideo.dlna.DlnaUiState

/**
 * Card content for switching stream variants and entering a custom stream URL.
 */
internal class PlaybackControlsCard(
    private val video: VideoItem?,
    private val customUrl: MutableState<String>,
    private val playbackTarget: MutableState<PlaybackTarget?>,
    private val selectedVariantLabel: MutableState<String>,
    private val customValidation: CustomUrlValidation?,
    private val recentCustomSuggestions: List<String>,
    private val variantMenuExpanded: MutableState<Boolean>,
    private val dlnaUiState: MutableState<DlnaUiState>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("清晰度 / 线路切换", style = MaterialTheme.typography.titleMedium)
            // This is true when video is null, when its variants are null, or when the list is
            // empty; in all three cases only a hint is shown, and the custom URL field below still
            // renders.
            if (video?.variants.isNullOrEmpty()) {
                Text("当前未加载片单线路，可直接输入 m3u8/mp4 直链播放。")
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The main chip only opens the dropdown; its label comes from
                        // PlaybackTargetChipLabel, which reads the current target and the selected
                        // label.
                        ElevatedAssistChip(
                            onClick = { variantMenuExpanded.value = true },
                            label = PlaybackTargetChipLabel(
                                playbackTarget = playbackTarget,
                                selectedVariantLabel = selectedVariantLabel,
                            ),
                        )
                        // The elvis fallback to 0 covers a null chain, although this branch runs
                        // only when the variants are non-empty.
                        Text(
                            "共 ${video?.variants?.size ?: 0} 条线路",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    // The menu is shown or hidden only by variantMenuExpanded, and dismissing it
                    // resets the flag. VariantMenuItems gets the same state holders, so the chip
                    // and the menu change the same selection.
                    DropdownMenu(
                        expanded = variantMenuExpanded.value,
                        onDismissRequest = { variantMenuExpanded.value = false },
                        content = VariantMenuItems(
                            video = video,
                            selectedVariantLabel = selectedVariantLabel,
                            customUrl = customUrl,
                            playbackTarget = playbackTarget,
                            dlnaUiState = dlnaUiState,
                            variantMenuExpanded = variantMenuExpanded,
                        ),
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Quick chips are created only for the first three variants; with five
                        // variants, two get no chip here, although the count above shows 5.
                        video?.variants?.take(3)?.forEach { variant ->
                            ElevatedAssistChip(
                                onClick = remember(selectedVariantLabel, variant, customUrl, playbackTarget, video) {
                                    {
                                        // The label is set and customUrl is cleared before the
                                        // rebuild, so buildPlaybackTarget reads the new label with
                                        // an empty URL. Because .value is read back right after
                                        // each write, the call sees the values just set.
                                        selectedVariantLabel.value = variant.label
                                        customUrl.value = ""
                                        playbackTarget.value = buildPlaybackTarget(video, selectedVariantLabel.value, customUrl.value)
                                        // Copying DlnaUiState with selectedDevice set to null
                                        // drops any chosen cast device whenever the source
                                        // changes.
                                        dlnaUiState.value = dlnaUiState.value.copy(selectedDevice = null)
                                    }
                                },
                                label = VariantChipLabel(variant),
                            )
                        }
                    }
                }
            }
            // The field shows customUrl directly, so clearing or replacing it from a chip also
            // updates the text shown.
            OutlinedTextField(
                value = customUrl.value,
                onValueChange = remember(customUrl, playbackTarget, video, selectedVariantLabel) {
                    {
                        // The target is rebuilt on every keystroke and the device is cleared, so
                        // partial URLs are passed to buildPlaybackTarget as they are typed.
                        customUrl.value = it
                        playbackTarget.value = buildPlaybackTarget(video, selectedVariantLabel.value, customUrl.value)
                        dlnaUiState.value = dlnaUiState.value.copy(selectedDevice = null)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("自定义直链（m3u8/mp4）") },
                leadingIcon = { Icon(imageVector = Icons.Default.Public, contentDescription = null) },
                supportingText = CustomUrlSupportingText(customValidation),
                isError = customValidation is CustomUrlValidation.Invalid,
            )
            // The heading and the row of suggestions are left out entirely when the list is empty.
            if (recentCustomSuggestions.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("最近使用的直链", style = MaterialTheme.typography.titleSmall)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        recentCustomSuggestions.forEach { suggestion ->
                            ElevatedAssistChip(
                                onClick = remember(customUrl, suggestion, playbackTarget, video, selectedVariantLabel) {
                                    {
                                        // A suggestion replaces the custom URL but keeps the
                                        // selected variant label, so the rebuilt target is
                                        // computed from both values.
                                        customUrl.value = suggestion
                                        playbackTarget.value = buildPlaybackTarget(video, selectedVariantLabel.value, customUrl.value)
                                        dlnaUiState.value = dlnaUiState.value.copy(selectedDevice = null)
                                    }
                                },
                                label = SuggestionChipLabel(suggestion),
                            )
                        }
                    }
                }
            }
        }
    }
}

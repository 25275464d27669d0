package com.example.androidvideo.ui.player

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.androidvideo.data.StreamVariant
import com.example.androidvideo.data.VideoItem
import com.example.androidvideo.dlna.DlnaUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Label of the chip that opens the line menu: the line being played, else the selected one. */
internal class PlaybackTargetChipLabel(
    private val playbackTarget: MutableState<PlaybackTarget?>,
    private val selectedVariantLabel: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("线路：${playbackTarget.value?.variantLabel ?: selectedVariantLabel.value}")
    }
}

internal class VariantChipLabel(private val variant: StreamVariant) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(variant.label)
    }
}

internal class SuggestionChipLabel(private val suggestion: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(suggestion)
    }
}

/** The validation message for an invalid link, else what the field accepts. */
internal class CustomUrlSupportingText(private val customValidation: CustomUrlValidation?) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            when (customValidation) {
                is CustomUrlValidation.Invalid -> customValidation.message
                is CustomUrlValidation.Valid -> "将播放：${customValidation.normalizedUrl}"
                null -> "支持以 http(s) 开头的 .m3u8 / .mp4 直链。"
            }
        )
    }
}

/**
 * One menu item per line; picking one does what the quick chips do, then closes the menu.
 */
internal class VariantMenuItems(
    private val video: VideoItem?,
    private val selectedVariantLabel: MutableState<String>,
    private val customUrl: MutableState<String>,
    private val playbackTarget: MutableState<PlaybackTarget?>,
    private val dlnaUiState: MutableState<DlnaUiState>,
    private val variantMenuExpanded: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        video?.variants?.forEach { variant ->
            DropdownMenuItem(
                text = { Text(variant.label) },
                onClick = {
                    selectedVariantLabel.value = variant.label
                    customUrl.value = ""
                    playbackTarget.value = buildPlaybackTarget(video, selectedVariantLabel.value, customUrl.value)
                    dlnaUiState.value = dlnaUiState.value.copy(selectedDevice = null)
                    variantMenuExpanded.value = false
                },
            )
        }
    }
}

/**
 * The items of buildPlayerActionMenuItems: "fullscreen" toggles fullscreen, "cast" scrolls to the
 * DLNA card at the end of the screen; each closes the menu.
 */
@Composable
internal fun PlayerScreenDropdownItems(
    isFullscreen: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    scrollState: ScrollState,
    actionMenuExpanded: MutableState<Boolean>,
) {
    buildPlayerActionMenuItems(isFullscreen.value).forEach { item ->
        DropdownMenuItem(
            text = { Text(item.title) },
            onClick = {
                when (item.id) {
                    "fullscreen" -> isFullscreen.value = !isFullscreen.value
                    "cast" -> coroutineScope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
                }
                actionMenuExpanded.value = false
            },
        )
    }
}

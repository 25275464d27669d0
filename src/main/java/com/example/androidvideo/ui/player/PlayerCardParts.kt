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
internal fun PlaybackTargetChipLabel(
    playbackTarget: MutableState<PlaybackTarget?>,
    selectedVariantLabel: MutableState<String>,
): @Composable () -> Unit = {
    Text("线路：${playbackTarget.value?.variantLabel ?: selectedVariantLabel.value}")
}

/**
 * Returns the label slot instead of drawing it, so a caller can pass it as a chip's label
 * argument.
 */
internal fun VariantChipLabel(variant: StreamVariant): @Composable () -> Unit = {
    Text(variant.label)
}

/**
 * Like VariantChipLabel, this is a slot lambda that shows the suggestion text as given.
 */
internal fun SuggestionChipLabel(suggestion: String): @Composable () -> Unit = {
    Text(suggestion)
}

/** The validation message for an invalid link, else what the field accepts. */
internal fun CustomUrlSupportingText(customValidation: CustomUrlValidation?): @Composable () -> Unit = {
    Text(
        when (customValidation) {
            is CustomUrlValidation.Invalid -> customValidation.message
            is CustomUrlValidation.Valid -> "将播放：${customValidation.normalizedUrl}"
            // With no validation result yet, the hint says what the field accepts instead of an
            // error.
            null -> "支持以 http(s) 开头的 .m3u8 / .mp4 直链。"
        }
    )
}

/**
 * One menu item per line; picking one does what the quick chips do, then closes the menu.
 */
internal fun VariantMenuItems(
    video: VideoItem?,
    selectedVariantLabel: MutableState<String>,
    customUrl: MutableState<String>,
    playbackTarget: MutableState<PlaybackTarget?>,
    dlnaUiState: MutableState<DlnaUiState>,
    variantMenuExpanded: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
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
    // The list is rebuilt from isFullscreen.value, so the menu follows the current fullscreen
    // state. Any other id only closes the menu. The "cast" scroll suspends, so it is launched and
    // the menu closes without waiting for it.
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

/*
 * Draws a player card: a header row with a title and an overflow menu, then either the video
 * surface or a hint, followed by status, mode, error and current-target lines. All changing data
 * comes in as MutableState holders from the constructor, so reading them inside invoke makes this
 * card recompose when any of them changes. The class is itself a composable lambda over
 * ColumnScope, so it can be passed wherever such column content is expected; the scope argument is
 * not read.
 */
package com.example.androidvideo.ui.player

import android.view.ViewGroup
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.androidvideo.data.VideoItem
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own: each field is a holder or value owned by the caller, and the player
 * may be null until one is built.
 */
internal class PlaybackPreviewCard(
    private val player: ExoPlayer?,
    private val actionMenuExpanded: MutableState<Boolean>,
    private val isFullscreen: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val scrollState: ScrollState,
    private val playerStatus: MutableState<String>,
    private val playerError: MutableState<String?>,
    private val playbackTarget: MutableState<PlaybackTarget?>,
    private val video: VideoItem?
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "播放器",
                    style = MaterialTheme.typography.titleMedium
                )

                Box(contentAlignment = Alignment.TopStart) {
                    // Tapping only sets the shared flag; the DropdownMenu below reads it to open,
                    // and its onDismissRequest clears it.
                    IconButton(onClick = { actionMenuExpanded.value = true }) {
                        Icon(
                            imageVector = Icons.Filled.MoreVert,
                            contentDescription = "更多操作"
                        )
                    }

                    DropdownMenu(
                        expanded = actionMenuExpanded.value,
                        onDismissRequest = { actionMenuExpanded.value = false }
                    ) {
                        // The menu entries get the same fullscreen, scroll and menu holders, so
                        // any change they make to those values re-renders this card.
                        PlayerScreenDropdownItems(
                            isFullscreen = isFullscreen,
                            coroutineScope = coroutineScope,
                            scrollState = scrollState,
                            actionMenuExpanded = actionMenuExpanded
                        )
                    }
                }
            }

            // A null player means nothing is loaded yet, so a hint text takes the place of the
            // video surface and no PlayerView is created.
            if (player == null) {
                Text("请选择演示线路，或输入一个有效的直链地址。")
            } else {
                Box(modifier = Modifier.fillMaxWidth()) {
                    // factory builds the PlayerView once; update runs again on later
                    // recompositions. Both set player and resizeMode, so a new player instance or
                    // a fullscreen toggle still reaches the existing view. The height also follows
                    // the mode: 360.dp in fullscreen, 220.dp otherwise.
                    AndroidView(
                        factory = { viewContext ->
                            PlayerView(viewContext).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                this.player = player
                                useController = true
                                // In fullscreen, ZOOM fills the frame and crops what overflows; in
                                // standard mode, FIT keeps the whole picture visible with bars at
                                // the edges.
                                resizeMode = if (isFullscreen.value) {
                                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                                } else {
                                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                                }
                            }
                        },
                        update = { playerView ->
                            playerView.player = player
                            playerView.resizeMode = if (isFullscreen.value) {
                                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            } else {
                                AspectRatioFrameLayout.RESIZE_MODE_FIT
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (isFullscreen.value) 360.dp else 220.dp)
                    )
                }
            }

            // The status line is shown in every state, with or without a player, and takes its
            // text from playerStatus.
            Text(
                text = "状态：${playerStatus.value}",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // This line only describes the current mode; switching is done from the overflow menu
            // above.
            Text(
                text = if (isFullscreen.value) {
                    "已开启横屏全屏模式。"
                } else {
                    "当前为标准模式，可在右上角操作菜单中切换全屏。"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // The error line appears only while playerError is non-null and uses the theme's error
            // colour.
            playerError.value?.let { error ->
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error
                )
            }

            // The whole details block is skipped while no playback target is chosen.
            playbackTarget.value?.let { target ->
                Text("当前播放：${target.variantLabel}")

                // video may be null here; the summary builder receives it unchanged along with the
                // target.
                Text(
                    text = buildPlaybackSelectionSummary(video, target),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // The raw URL is shown only for preset targets; a target marked as custom input
                // never shows it.
                if (!target.isCustomInput) {
                    Text(
                        text = target.url,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

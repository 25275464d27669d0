/*
 * Shows a playback screen for either a catalogue video's chosen variant or a typed custom URL,
 * with a local ExoPlayer preview and a DLNA panel. All screen state is kept in remembered
 * MutableState holders and handed as holders to PlaybackControlsCard, PlaybackPreviewCard and
 * DlnaPanelContent, each then invoked with its Card's column scope. Changing the variant or custom
 * URL rebuilds the playback target. A new target URL creates a new player, saves one history entry
 * and re-attaches the status listener. A fullscreen flag drives the activity's requested
 * orientation.
 */
package com.example.androidvideo.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.example.androidvideo.data.PlaybackHistoryEntry
import com.example.androidvideo.data.VideoItem
import com.example.androidvideo.dlna.DlnaController
import com.example.androidvideo.dlna.DlnaUiState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    video: VideoItem?,
    initialCustomUrl: String?,
    playbackHistory: List<PlaybackHistoryEntry>,
    contentPadding: PaddingValues,
    onSaveHistory: (PlaybackHistoryEntry) -> Unit,
    onBack: () -> Unit
) {
    // Keyed on the video id, so picking another video resets the selection to that video's default
    // variant label.
    val selectedVariant = remember(video?.id) { mutableStateOf(video?.defaultVariant?.label.orEmpty()) }
    val customUrl = remember(video?.id, initialCustomUrl) { mutableStateOf(initialCustomUrl.orEmpty()) }
    // Blank input is never validated, so the result is null and no validation feedback applies
    // until something is typed.
    val customValidation = remember(customUrl.value) {
        customUrl.value.takeIf { it.isNotBlank() }?.let(::validateCustomPlaybackUrl)
    }
    // A change to the video id, the variant or the custom URL replaces this holder with a freshly
    // built target. Any value a child card writes into it lasts only until one of these three keys
    // changes.
    val playbackTarget = remember(video?.id, selectedVariant.value, customUrl.value) {
        mutableStateOf(buildPlaybackTarget(video, selectedVariant.value, customUrl.value))
    }
    // Written only by the player listener below; stays at the idle label until a player reports a
    // state.
    val playerStatus = remember { mutableStateOf("空闲") }
    val playerError = remember { mutableStateOf<String?>(null) }
    val isFullscreen = remember { mutableStateOf(false) }
    val actionMenuExpanded = remember { mutableStateOf(false) }
    val variantMenuExpanded = remember { mutableStateOf(false) }
    val dlnaUiState = remember { mutableStateOf(DlnaUiState()) }

    val context = LocalContext.current
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Recomputed whenever the history list or the typed URL changes, so suggestions follow the
    // text as it is typed.
    val recentCustomSuggestions = remember(playbackHistory, customUrl.value) {
        recentCustomHistorySuggestions(playbackHistory, customUrl.value)
    }
    // Keyed on the application context, which stays the same while the app runs, so the screen
    // keeps one controller across recompositions.
    val dlnaController = remember(context.applicationContext) {
        DlnaController(context.applicationContext)
    }

    // Keyed on the URL only, so switching to a variant with the same URL keeps the current player.
    // A null target gives a null player. The player is prepared but left paused until the user
    // starts it.
    val player = remember(playbackTarget.value?.url) {
        playbackTarget.value?.let { target ->
            ExoPlayer.Builder(context).build().apply {
                setMediaItem(MediaItem.fromUri(target.url))
                prepare()
                playWhenReady = false
            }
        }
    }

    // Runs once per distinct target URL, including the first composition. Each run clears the
    // previous player error and records one history entry stamped with wall-clock time. A null
    // target clears errors but saves nothing.
    LaunchedEffect(playbackTarget.value?.url) {
        playerError.value = null
        // Keep the DLNA session, only clear its last message for the new target
        dlnaUiState.value = dlnaUiState.value.copy(error = null)
        playbackTarget.value?.let { target ->
            onSaveHistory(
                PlaybackHistoryEntry(
                    title = target.title,
                    sourceName = target.sourceName,
                    variantLabel = target.variantLabel,
                    streamUrl = target.url,
                    playedAt = System.currentTimeMillis(),
                    isCustomInput = target.isCustomInput
                )
            )
        }
    }

    // When the player changes or the screen leaves, PlayerDisposer detaches the listener and then
    // releases that player. The listener captures this specific instance, so status updates always
    // come from the current player.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                playerStatus.value = when (playbackState) {
                    Player.STATE_BUFFERING -> "缓冲中"
                    // STATE_READY covers both playing and paused, so isPlaying decides which label
                    // is shown.
                    Player.STATE_READY -> if (player?.isPlaying == true) "播放中" else "已就绪"
                    Player.STATE_ENDED -> "播放结束"
                    else -> "空闲"
                }
            }

            // Starting or pausing a ready target leaves its playback state as it is, so the
            // status is worked out again from that state.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                player?.let { onPlaybackStateChanged(it.playbackState) }
            }

            override fun onPlayerError(error: PlaybackException) {
                // The message stays until the target URL changes, because only the effect above
                // resets playerError.
                playerError.value = describePlaybackError(error.errorCodeName, error.message)
            }
        }
        player?.addListener(listener)
        PlayerDisposer(player, listener)
    }

    DisposableEffect(isFullscreen.value) {
        // If the context is not an Activity, activity is null and the orientation is left
        // untouched.
        activity?.requestedOrientation = if (isFullscreen.value) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        ActivityOrientationDisposer(activity)
    }

    // The padding is applied before verticalScroll, so the outer, scaffold and 16dp insets stay
    // fixed while the content inside them scrolls.
    Scaffold { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
            }
            // With no video, the screen is in custom-URL mode and shows a generic title and a hint
            // instead of the source name.
            Text(text = video?.title ?: "直链播放器", style = MaterialTheme.typography.headlineMedium)
            Text(
                text = video?.sourceName ?: "输入合法公开的 m3u8/mp4 直链即可开始播放。",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            Card(modifier = Modifier.fillMaxWidth()) {
                // Receives the MutableState holders themselves, not their values, so it can change
                // the URL, the variant and the target that the keys above react to.
                PlaybackControlsCard(
                    video = video,
                    customUrl = customUrl,
                    playbackTarget = playbackTarget,
                    selectedVariantLabel = selectedVariant,
                    customValidation = customValidation,
                    recentCustomSuggestions = recentCustomSuggestions,
                    variantMenuExpanded = variantMenuExpanded,
                    dlnaUiState = dlnaUiState
                )(this)
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                // Shares the screen's coroutine scope and scroll state and the fullscreen flag, so
                // it can drive scrolling and the orientation effect from inside the card.
                PlaybackPreviewCard(
                    player = player,
                    actionMenuExpanded = actionMenuExpanded,
                    isFullscreen = isFullscreen,
                    coroutineScope = scope,
                    scrollState = scrollState,
                    playerStatus = playerStatus,
                    playerError = playerError,
                    playbackTarget = playbackTarget,
                    video = video
                )(this)
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                // Receives the same target and player the preview uses, along with the shared DLNA
                // state that the URL-change effect clears.
                DlnaPanelContent(
                    coroutineScope = scope,
                    dlnaController = dlnaController,
                    dlnaUiState = dlnaUiState,
                    playbackTarget = playbackTarget,
                    player = player
                )(this)
            }

            // Calls the same onBack as the top icon button.
            Button(onClick = onBack) { Text("返回详情页") }
        }
    }
}

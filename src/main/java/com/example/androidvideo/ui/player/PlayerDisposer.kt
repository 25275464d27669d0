/*
 * Ends a Compose disposable effect by detaching the given listener from the held ExoPlayer and
 * then releasing that player.
 */
package com.example.androidvideo.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposer(
    private val player: ExoPlayer?,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() {
        player?.removeListener(listener)
        // A null player skips both the listener removal and the release.
        player?.release()
    }
}

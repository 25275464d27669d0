/*
 * Resolved source to play, flagged when it came from typed input.
 */
package com.example.androidvideo.ui.player

data class PlaybackTarget(
    val title: String,
    val sourceName: String,
    val variantLabel: String,
    val url: String,
    val isCustomInput: Boolean
)

/*
 * Record of one playback; omitting id assigns a fresh random UUID, so identical plays stay
 * distinct entries.
 */
package com.example.androidvideo.data

import java.util.UUID

data class PlaybackHistoryEntry(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val sourceName: String,
    val variantLabel: String,
    val streamUrl: String,
    val playedAt: Long,
    val isCustomInput: Boolean,
)

/*
 * Holds one catalog entry's display labels, stream address and update stamp.
 */
package com.example.androidvideo.ui.model

data class DemoVideo(
    val id: String,
    val title: String,
    val platform: String,
    val durationLabel: String,
    val qualityLabel: String,
    val streamUrl: String,
    val updatedAt: Long
)

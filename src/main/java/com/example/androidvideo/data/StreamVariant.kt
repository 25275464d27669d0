package com.example.androidvideo.data

/** A selectable stream variant with its display label and URL. */
data class StreamVariant(
    val label: String,
    val url: String,
)

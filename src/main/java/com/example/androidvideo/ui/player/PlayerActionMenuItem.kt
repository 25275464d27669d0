package com.example.androidvideo.ui.player

/** One entry of the player's action menu; id says what choosing it does. */
data class PlayerActionMenuItem(
    val id: String,
    val title: String,
)

/*
 * Composable entry point that renders AppRoot inside AndroidVideoTheme.
 */
package com.example.androidvideo

import androidx.compose.runtime.Composable
import com.example.androidvideo.ui.theme.AndroidVideoTheme

@Composable
fun AndroidVideoApp() {
    AndroidVideoTheme { AppRoot() }
}

/*
 * Wraps composable content in MaterialTheme, passing no colors, typography or shapes, so its
 * defaults apply.
 */
package com.example.androidvideo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun AndroidVideoTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}

@file:JvmName("MainActivityKt")

package com.example.androidvideo

import androidx.compose.runtime.Composable

@Composable
fun AndroidVideoApp() {
    // Thin wrapper so the app entry point stays separate from the root composable.
    AppRoot()
}

/*
 * Ends a Compose disposable effect by resetting the held activity's requested orientation to
 * unspecified.
 */
package com.example.androidvideo.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

internal class ActivityOrientationDisposer(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // A null activity makes this a no-op.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}

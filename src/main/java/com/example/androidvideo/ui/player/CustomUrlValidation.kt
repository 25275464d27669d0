/*
 * Result of checking a typed playback URL: the trimmed address or a user-facing error.
 */
package com.example.androidvideo.ui.player

sealed interface CustomUrlValidation {
    data class Valid(val normalizedUrl: String) : CustomUrlValidation

    data class Invalid(val message: String) : CustomUrlValidation
}

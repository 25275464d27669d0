package com.example.androidvideo.ui.settings

/**
 * Actions that need a user confirmation before running; each maps to a message in
 * buildConfirmMessage.
 */
sealed interface SettingsConfirmAction {
    data class RemoveEndpoint(val endpointName: String) : SettingsConfirmAction
    data object ClearHistory : SettingsConfirmAction
}

/*
 * Operations that need user confirmation first; buildConfirmMessage maps each variant to its
 * prompt, and endpoint variants carry the affected endpoint.
 */
package com.example.androidvideo.ui.settings

import com.example.androidvideo.data.SourceEndpoint

sealed interface SettingsConfirmAction {
    data class ToggleEndpoint(val endpoint: SourceEndpoint) : SettingsConfirmAction
    data class RemoveEndpoint(val endpoint: SourceEndpoint) : SettingsConfirmAction
    data object ClearAllEndpoints : SettingsConfirmAction
    data object ClearHistory : SettingsConfirmAction
}

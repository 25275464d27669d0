/*
 * Names which endpoint and which remote action a loading state belongs to.
 */
package com.example.androidvideo.ui.settings

data class ActiveRemoteAction(
    val endpointId: String,
    val action: RemoteAction
)

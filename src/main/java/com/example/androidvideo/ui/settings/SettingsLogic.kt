/*
 * Pure helpers for the settings screen: they check form input, build endpoints from it, and
 * produce the user-facing text for remote actions and confirmations. buildEndpointForSubmit runs
 * validateEndpointInput first and yields null on any error, so a caller that needs the reason must
 * call the validator itself. The button label and hint functions read the same pair of loading
 * flag and ActiveRemoteAction, and show progress only for the endpoint and action that pair names.
 */
package com.example.androidvideo.ui.settings

import com.example.androidvideo.data.EndpointType
import com.example.androidvideo.data.SourceEndpoint
import java.util.UUID

/**
 * Returns an error message, or null when the input is acceptable; the checks run in order, so
 * blank fields are reported before rule keywords.
 */
internal fun validateEndpointInput(name: String, url: String, type: EndpointType): String? {
    val trimmedName = name.trim()
    val trimmedUrl = url.trim()
    if (trimmedName.isBlank() || trimmedUrl.isBlank()) {
        return "直播源名称和地址不能为空"
    }
    if (containsUnsupportedRuleKeywords(trimmedUrl)) {
        return "仅支持公开直播直链或直播列表，不支持 spider/Jar/DRPY/XBPQ 规则源"
    }
    if (type == EndpointType.PLAYLIST && trimmedUrl.startsWith("http://", ignoreCase = true)) {
        return "直播列表仅支持 HTTPS 或 asset:/// 内置资源，HTTP 会被 Android 系统拦截"
    }
    return null
}

private fun containsUnsupportedRuleKeywords(url: String): Boolean {
    val normalized = url.lowercase()
    return listOf("spider", ".jar", "drpy", "xbpq", "rule=").any { normalized.contains(it) }
}

internal fun buildEndpointForSubmit(
    editingId: String?,
    name: String,
    url: String,
    type: EndpointType,
    notes: String,
    enabled: Boolean
): SourceEndpoint? {
    val validation = validateEndpointInput(name, url, type)
    // The error text is dropped here; a null result only says validation failed.
    if (validation != null) return null
    // A null editingId gets a fresh random UUID, otherwise the existing id is reused; name and URL
    // are stored trimmed, and blank notes become null.
    return SourceEndpoint(
        id = editingId ?: UUID.randomUUID().toString(),
        name = name.trim(),
        url = url.trim(),
        type = type,
        enabled = enabled,
        notes = notes.trim().ifBlank { null }
    )
}

/**
 * Only PLAYLIST endpoints offer refresh and connection test.
 */
internal fun supportsRemoteActions(endpoint: SourceEndpoint): Boolean {
    return endpoint.type == EndpointType.PLAYLIST
}

internal fun buildRemoteActionMessage(action: RemoteAction, endpointName: String, videoCount: Int): String {
    return when (action) {
        RemoteAction.REFRESH -> "刷新成功：${endpointName}，已加载 ${videoCount} 个视频"
        RemoteAction.TEST_CONNECTION -> "连接测试成功：${endpointName}，可解析 ${videoCount} 个视频"
    }
}

internal fun buildConfirmMessage(action: SettingsConfirmAction): String {
    return when (action) {
        is SettingsConfirmAction.ToggleEndpoint -> "确定要切换「${action.endpoint.name}」的启用状态吗？"
        is SettingsConfirmAction.RemoveEndpoint ->
            "确认移除片源“${action.endpoint.name}”？移除后需重新填写地址。"
        SettingsConfirmAction.ClearAllEndpoints -> "确定要清空全部直播源吗？"
        SettingsConfirmAction.ClearHistory -> "确认清空全部播放历史？该操作不可恢复。"
    }
}

internal fun remoteActionButtonLabel(
    action: RemoteAction,
    endpointId: String,
    remoteLoading: Boolean,
    activeRemoteAction: ActiveRemoteAction?
): String {
    // True only while loading and when the active pair names this endpoint and this same action,
    // so a running refresh leaves the test button's label idle.
    val isActive = remoteLoading &&
        activeRemoteAction?.endpointId == endpointId &&
        activeRemoteAction.action == action
    return when (action) {
        RemoteAction.REFRESH -> if (isActive) "刷新中..." else "立即刷新"
        RemoteAction.TEST_CONNECTION -> if (isActive) "测试中..." else "测试连接"
    }
}

internal fun buildRemoteActionHint(
    endpointId: String,
    remoteLoading: Boolean,
    activeRemoteAction: ActiveRemoteAction?,
    remoteCatalogError: String?
): String? {
    // A running action on this endpoint wins over any stored error; loading for another endpoint
    // falls through to the error check.
    if (remoteLoading && activeRemoteAction?.endpointId == endpointId) {
        return when (activeRemoteAction.action) {
            RemoteAction.REFRESH -> "正在刷新当前片单，请稍候…"
            RemoteAction.TEST_CONNECTION -> "正在测试当前片单连通性，请稍候…"
        }
    }
    // A blank error counts as no error.
    if (!remoteCatalogError.isNullOrBlank()) {
        return remoteCatalogError
    }
    return null
}

/**
 * Maps an endpoint back into the editor form, turning null notes into an empty string, the reverse
 * of buildEndpointForSubmit's notes handling.
 */
internal fun SourceEndpoint.toEditorState(): SourceEndpointEditorState {
    return SourceEndpointEditorState(
        editingId = id,
        name = name,
        url = url,
        notes = notes.orEmpty(),
        type = type,
        enabled = enabled
    )
}

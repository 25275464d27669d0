/*
 * Renders the settings page as one scrolling list: a back button, titles, an editor card, a card
 * for each saved source, and buttons to clear all sources or the playback history. Persistent data
 * comes from the view model's `uiState` flow. Three pieces of UI-only state stay local to this
 * composable: the editor contents, a pending confirmation, and the remote action currently
 * running. Destructive actions are never run from a click directly. The click stores a
 * `SettingsConfirmAction`, the dialog shows it, and only the confirm button calls the view model.
 */
package com.example.androidvideo.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.androidvideo.data.EndpointType
import com.example.androidvideo.data.SourceEndpoint
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    contentPadding: PaddingValues,
    viewModel: SettingsViewModel,
    onBack: () -> Unit
) {
    // Collection pauses while the lifecycle is below STARTED, so the list does not recompose in
    // the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Held with `remember` rather than `rememberSaveable`, so any unsaved editor input is lost
    // when the activity is recreated.
    val editorState = remember { mutableStateOf(SourceEndpointEditorState()) }
    // Action 协调状态
    val pendingConfirmAction = remember { mutableStateOf<SettingsConfirmAction?>(null) }
    // Records which endpoint's remote call is in flight, and which kind, so each card can label
    // its buttons. Because only one value is held, a second launch overwrites the first.
    val activeRemoteAction = remember { mutableStateOf<ActiveRemoteAction?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    // Local shorthand that binds this screen's coroutine scope and snackbar host, so callbacks
    // below only pass the text.
    fun showMessage(message: String) = showMessage(coroutineScope, snackbarHostState, message)

    // `innerPadding` from the Scaffold is applied on top of the caller's `contentPadding`, so the
    // list clears both the outer navigation chrome and the snackbar area.
    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(innerPadding)
                .padding(16.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                BackHeader(onBack = onBack)
            }
            item {
                Text("设置", style = MaterialTheme.typography.headlineSmall)
            }
            item {
                Text("直播源管理", style = MaterialTheme.typography.titleMedium)
            }
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    // The value returned by `SettingsColumnContent` is invoked with the Card's
                    // column scope as `this`. The editor state and the pending-confirmation holder
                    // are shared with the list below, so editing or confirming elsewhere updates
                    // the same state.
                    SettingsColumnContent(viewModel, editorState, coroutineScope, snackbarHostState, pendingConfirmAction)(this)
                }
            }
            item {
                Text("已添加的直播源", style = MaterialTheme.typography.titleMedium)
            }
            item {
                Text(
                    text = "远程源可刷新目录或测试连接。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Blank error strings are treated as no error, so no empty red card appears. The cards
            // below still receive the raw value.
            val remoteCatalogError = uiState.remoteCatalogError?.takeIf { it.isNotBlank() }
            if (remoteCatalogError != null) {
                item {
                    RemoteCatalogErrorCard(remoteCatalogError)
                }
            }
            // Items are keyed by endpoint id so each row keeps its identity when the list changes.
            // Lazy lists reject duplicate keys, so ids must be unique.
            items(
                items = uiState.sourceEndpoints,
                key = { endpoint -> endpoint.id }
            ) { endpoint ->
                SourceEndpointCard(
                    endpoint = endpoint,
                    remoteLoading = uiState.remoteCatalogLoading,
                    activeRemoteAction = activeRemoteAction.value,
                    remoteCatalogError = uiState.remoteCatalogError,
                    onEdit = {
                        editorState.value = endpoint.toEditorState()
                    },
                    onToggle = {
                        pendingConfirmAction.value = SettingsConfirmAction.ToggleEndpoint(endpoint)
                    },
                    onRemove = {
                        pendingConfirmAction.value = SettingsConfirmAction.RemoveEndpoint(endpoint)
                    },
                    onRefresh = {
                        coroutineScope.launch {
                            // Set before the suspending call, so the card shows this endpoint as
                            // busy for the whole request.
                            activeRemoteAction.value = ActiveRemoteAction(endpoint.id, RemoteAction.REFRESH)
                            try {
                                showMessage(viewModel.refreshRemoteCatalog(endpoint))
                            } finally {
                                // Clears the marker only when it still points at this endpoint. If
                                // another action replaced it meanwhile, that newer marker stays.
                                // The `finally` block also runs when the call throws or the scope
                                // is cancelled.
                                if (activeRemoteAction.value?.endpointId == endpoint.id) {
                                    activeRemoteAction.value = null
                                }
                            }
                        }
                    },
                    onTestConnection = {
                        coroutineScope.launch {
                            // Uses the same pattern as refresh, tagged as a connection test so the
                            // card can label that button instead.
                            activeRemoteAction.value = ActiveRemoteAction(endpoint.id, RemoteAction.TEST_CONNECTION)
                            try {
                                showMessage(viewModel.testRemoteConnection(endpoint))
                            } finally {
                                if (activeRemoteAction.value?.endpointId == endpoint.id) {
                                    activeRemoteAction.value = null
                                }
                            }
                        }
                    }
                )
            }
            item {
                Button(onClick = { pendingConfirmAction.value = SettingsConfirmAction.ClearAllEndpoints }) {
                    Text("清空全部直播源")
                }
            }
            item {
                Button(onClick = { pendingConfirmAction.value = SettingsConfirmAction.ClearHistory }) {
                    Text("清空播放历史")
                }
            }
        }
        // The dialog exists only while a pending action is set. The confirm, cancel and
        // outside-dismiss paths each reset it to null, which closes it.
        pendingConfirmAction.value?.let { action ->
            AlertDialog(
                onDismissRequest = { pendingConfirmAction.value = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            when (action) {
                                is SettingsConfirmAction.ToggleEndpoint -> {
                                    // The action captured the endpoint when it was clicked.
                                    // Looking it up again by id in the latest state toggles from
                                    // the current `enabled` flag rather than a stale copy. If the
                                    // endpoint has since disappeared, the captured snapshot is
                                    // used instead.
                                    val current = uiState.sourceEndpoints
                                        .firstOrNull { it.id == action.endpoint.id } ?: action.endpoint
                                    viewModel.toggleEndpointEnabled(current)
                                }

                                is SettingsConfirmAction.RemoveEndpoint -> {
                                    viewModel.removeEndpoint(action.endpoint.id)
                                    // If the deleted endpoint is open in the editor, the editor is
                                    // cleared so a later save does not target an id that no longer
                                    // exists.
                                    if (editorState.value.editingId == action.endpoint.id) {
                                        resetEditor(editorState)
                                    }
                                }

                                SettingsConfirmAction.ClearAllEndpoints -> viewModel.clearSourceEndpoints()

                                SettingsConfirmAction.ClearHistory -> viewModel.clearHistory()
                            }
                            pendingConfirmAction.value = null
                        }
                    ) {
                        Text("确定")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingConfirmAction.value = null }) {
                        Text("取消")
                    }
                },
                title = { Text("确认操作") },
                text = {
                    Text(buildConfirmMessage(action))
                }
            )
        }
    }
}

/**
 * Renders one saved endpoint: name, URL, type and status line, optional notes, and edit, toggle
 * and delete buttons. Remote actions and their hint appear only when `supportsRemoteActions`
 * allows them for this endpoint. Every click is forwarded to the caller through the lambdas.
 */
@Composable
private fun SourceEndpointCard(
    endpoint: SourceEndpoint,
    remoteLoading: Boolean,
    activeRemoteAction: ActiveRemoteAction?,
    remoteCatalogError: String?,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onRemove: () -> Unit,
    onRefresh: () -> Unit,
    onTestConnection: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(endpoint.name, style = MaterialTheme.typography.titleSmall)
            Text(endpoint.url)
            Text(
                buildString {
                    // For example, an enabled playlist source reads as "直播列表 · 已启用".
                    append(endpointTypeLabel(endpoint.type))
                    append(" · ")
                    append(if (endpoint.enabled) "已启用" else "已停用")
                },
                color = if (endpoint.enabled) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.error
                }
            )
            // Notes are shown only when non-null. An empty string still renders an empty line.
            endpoint.notes?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(onClick = onEdit) {
                    Text("编辑")
                }
                Button(onClick = onToggle) {
                    // The label names the action that would happen next, so an enabled endpoint
                    // offers "停用".
                    Text(if (endpoint.enabled) "停用" else "启用")
                }
                Button(onClick = onRemove) {
                    Text("删除")
                }
            }
            if (supportsRemoteActions(endpoint)) {
                // When the hint builder returns null, no hint line is drawn.
                buildRemoteActionHint(
                    endpoint.id,
                    remoteLoading,
                    activeRemoteAction,
                    remoteCatalogError,
                )?.let { hint ->
                    Text(
                        text = hint,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Button(
                        onClick = onRefresh,
                        enabled = endpoint.enabled && !remoteLoading,
                    ) {
                        Text(
                            remoteActionButtonLabel(
                                RemoteAction.REFRESH,
                                endpoint.id,
                                remoteLoading,
                                activeRemoteAction,
                            )
                        )
                    }
                    Button(
                        onClick = onTestConnection,
                        enabled = !remoteLoading,
                    ) {
                        Text(
                            remoteActionButtonLabel(
                                RemoteAction.TEST_CONNECTION,
                                endpoint.id,
                                remoteLoading,
                                activeRemoteAction,
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * The `when` is used as an expression, so adding a new `EndpointType` value fails compilation
 * until it gets a label here.
 */
private fun endpointTypeLabel(type: EndpointType): String {
    return when (type) {
        EndpointType.DIRECT_LINK -> "直播直链"
        EndpointType.PLAYLIST -> "直播列表"
    }
}

@Composable
private fun BackHeader(onBack: () -> Unit) {
    // Only calls `onBack`; all navigation is left to the caller.
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
    }
}

/**
 * Shows the remote catalog error text in the error colour inside a full-width card. The caller
 * draws it only when the text is non-blank.
 */
@Composable
private fun RemoteCatalogErrorCard(error: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = error,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error
        )
    }
}

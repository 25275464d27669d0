/*
 * Builds the endpoint editor form, in which text fields, a type chip and an enabled switch each
 * write a new copy of the shared editorState. Three buttons then save, remove or clear that state.
 * Saving passes the current values through validateEndpointInput and buildEndpointForSubmit and
 * stores the result through the view model only when an endpoint comes back, and either way a
 * snackbar message is posted through showMessage. Removal is not done here but handed on by
 * setting pendingConfirmAction.
 */
package com.example.androidvideo.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedAssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.androidvideo.data.EndpointType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsColumnContent(
    private val viewModel: SettingsViewModel,
    private val editorState: MutableState<SourceEndpointEditorState>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val pendingConfirmAction: MutableState<SettingsConfirmAction?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Lays out its own padded Column rather than using the ColumnScope it receives, so the
        // form keeps 16 dp padding and 12 dp gaps wherever it is placed.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each field shows only what editorState holds, and each keystroke replaces the whole
            // state with a copy, so Compose sees a new value and recomposes while the other fields
            // stay unchanged.
            OutlinedTextField(
                value = editorState.value.name,
                onValueChange = { editorState.value = editorState.value.copy(name = it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("名称") },
            )
            OutlinedTextField(
                value = editorState.value.url,
                onValueChange = { editorState.value = editorState.value.copy(url = it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("地址") },
            )
            OutlinedTextField(
                value = editorState.value.notes,
                onValueChange = { editorState.value = editorState.value.copy(notes = it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("备注") },
            )
            // A click flips between the two types, and any type other than DIRECT_LINK becomes
            // DIRECT_LINK.
            ElevatedAssistChip(
                onClick = {
                    editorState.value = editorState.value.copy(
                        type = if (editorState.value.type == EndpointType.DIRECT_LINK) {
                            EndpointType.PLAYLIST
                        } else {
                            EndpointType.DIRECT_LINK
                        }
                    )
                },
                label = {
                    Text(
                        when (editorState.value.type) {
                            // The when has no else, so it compiles only while EndpointType has
                            // exactly these two values, and a new value needs both a label here
                            // and a rule in the toggle above.
                            EndpointType.DIRECT_LINK -> "直链"
                            EndpointType.PLAYLIST -> "列表"
                        },
                    )
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("启用", style = MaterialTheme.typography.bodyLarge)
                Switch(
                    checked = editorState.value.enabled,
                    onCheckedChange = {
                        editorState.value = editorState.value.copy(enabled = it)
                    },
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The message is computed before the endpoint is built but shown only when no
                // endpoint comes back; if the message is null, a fixed fallback text is shown
                // instead.
                Button(
                    onClick = {
                        val validationMessage = validateEndpointInput(
                            name = editorState.value.name,
                            url = editorState.value.url,
                            type = editorState.value.type,
                        )
                        val endpoint = buildEndpointForSubmit(
                            editingId = editorState.value.editingId,
                            name = editorState.value.name,
                            url = editorState.value.url,
                            type = editorState.value.type,
                            notes = editorState.value.notes,
                            enabled = editorState.value.enabled,
                        )
                        if (endpoint != null) {
                            viewModel.saveEndpoint(endpoint)
                            // The form is cleared only after a successful build, so a failed
                            // attempt keeps the typed values for correction.
                            resetEditor(editorState)
                            showMessage(
                                scope = scope,
                                snackbarHostState = snackbarHostState,
                                message = "直播源已保存",
                            )
                        } else {
                            showMessage(
                                scope = scope,
                                snackbarHostState = snackbarHostState,
                                message = validationMessage ?: "直播源保存失败，请检查输入",
                            )
                        }
                    },
                ) {
                    // editingId chooses the label: null means a new endpoint, and anything else
                    // means an existing one is being edited.
                    Text(if (editorState.value.editingId == null) "新增" else "更新")
                }
                // Delete appears only while an existing endpoint is being edited.
                if (editorState.value.editingId != null) {
                    Button(
                        onClick = DeleteEndpointAction(editorState),
                    ) {
                        Text("删除")
                    }
                }
                // Cancel throws away unsaved edits by restoring the default state.
                Button(onClick = { resetEditor(editorState) }) {
                    Text("取消")
                }
            }
        }
    }

    /** Asks, as the cards do, before the endpoint being edited is removed. */
    private inner class DeleteEndpointAction(
        private val editorState: MutableState<SourceEndpointEditorState>,
    ) : () -> Unit {
        override fun invoke() {
            // Looks up the endpoint by editingId in the view model's current list; if none
            // matches, for example after it was removed elsewhere, the click does nothing.
            viewModel.uiState.value.sourceEndpoints.firstOrNull { it.id == editorState.value.editingId }
                ?.let { pendingConfirmAction.value = SettingsConfirmAction.RemoveEndpoint(it) }
        }
    }
}

/**
 * Replaces the whole editor state with a freshly constructed default, so every field and the
 * editing id change together.
 */
internal fun resetEditor(editorState: MutableState<SourceEndpointEditorState>) {
    editorState.value = SourceEndpointEditorState()
}

/**
 * showSnackbar suspends until the snackbar goes away, so it runs in a coroutine on the given scope
 * and the click handler returns at once.
 */
internal fun showMessage(scope: CoroutineScope, snackbarHostState: SnackbarHostState, message: String) {
    scope.launch {
        snackbarHostState.showSnackbar(message)
    }
}

/*
 * Endpoint editor form state; a null editingId marks a new entry, and the defaults give an empty,
 * enabled direct link.
 */
package com.example.androidvideo.ui.settings

import com.example.androidvideo.data.EndpointType

data class SourceEndpointEditorState(
    val editingId: String? = null,
    val name: String = "",
    val url: String = "",
    val notes: String = "",
    val type: EndpointType = EndpointType.DIRECT_LINK,
    val enabled: Boolean = true
)

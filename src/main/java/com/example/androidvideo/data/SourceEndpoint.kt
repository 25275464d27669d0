/*
 * Configured source; by default a new one is an enabled direct link with a random UUID id and no
 * headers.
 */
package com.example.androidvideo.data

import java.util.UUID

data class SourceEndpoint(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val url: String,
    val type: EndpointType = EndpointType.DIRECT_LINK,
    val enabled: Boolean = true,
    val requestHeaders: Map<String, String> = emptyMap(),
    val notes: String? = null,
)

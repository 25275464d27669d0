/*
 * Holds one SSDP response's fields; server and max-age may be absent.
 */
package com.example.androidvideo.dlna

data class SsdpResponse(
    val location: String,
    val searchTarget: String,
    val usn: String,
    val server: String?,
    val maxAgeSeconds: Int?,
)

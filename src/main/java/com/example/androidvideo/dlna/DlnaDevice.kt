package com.example.androidvideo.dlna

/**
 * Only udn, control URLs, server and maxAgeSeconds may be absent.
 */
data class DlnaDevice(
    val usn: String,
    val location: String,
    val friendlyName: String,
    val deviceType: String,
    val udn: String?,
    val avTransportControlUrl: String?,
    val renderingControlUrl: String?,
    val server: String?,
    val maxAgeSeconds: Int?,
) {
    /** The UDN names the device itself; the USN stands in when the description gives none. */
    val id: String
        get() = udn ?: usn
}

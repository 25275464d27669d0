package com.example.androidvideo.dlna

import java.net.HttpURLConnection

/**
 * Two empty entries end the request with the blank line that terminates the headers.
 */
internal val SSDP_DISCOVER_MESSAGE = listOf(
    "M-SEARCH * HTTP/1.1",
    "HOST: $SSDP_HOST:$SSDP_PORT",
    "MAN: \"ssdp:discover\"",
    "MX: 2",
    "ST: urn:schemas-upnp-org:device:MediaRenderer:1",
    "",
    "",
).joinToString("\r\n")

private const val SSDP_HOST = "239.255.255.250"

private const val SSDP_PORT = 1900

private const val DISCOVERY_ROUNDS = 2

/**
 * Longer than the 2-second MX window above.
 */
private const val DISCOVERY_TIMEOUT_MS = 2_500

private const val HTTP_TIMEOUT_MS = 5_000

// Reads the whole response body as UTF-8 and always disconnects afterwards.
internal fun HttpURLConnection.useAndReadText(): String {
    return try {
        inputStream.bufferedReader().use { it.readText() }
    } finally {
        disconnect()
    }
}

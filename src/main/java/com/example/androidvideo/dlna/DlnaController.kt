/*
 * Finds UPnP media renderers on the network and sends them AVTransport commands. discover sends
 * M-SEARCH datagrams and collects answers until one shared deadline, keeping one answer per USN.
 * It then fetches each answer's LOCATION description over HTTP and turns the XML into a DlnaDevice
 * whose control URLs are already absolute. The four transport methods all go through
 * sendAvTransportAction, which posts a SOAP envelope to that AVTransport URL on the IO dispatcher.
 */
package com.example.androidvideo.dlna

import android.content.Context
import android.net.wifi.WifiManager
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Element

/**
 * Finds UPnP MediaRenderers with SSDP and drives their AVTransport service with SOAP actions.
 * The search goes to the SSDP multicast group unless the system property dlna.ssdp.address
 * (host:port) points it elsewhere, such as a renderer on this machine.
 */
class DlnaController(private val context: Context) {

    suspend fun discover(): List<DlnaDevice> = withContext(Dispatchers.IO) {
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Android may not deliver multicast replies over Wi-Fi without this lock. The lock is null
        // when no WifiManager is available, and the finally block releases it on every exit path.
        val multicastLock = wifiManager?.createMulticastLock("dlna-discovery")?.apply { acquire() }
        try {
            val target = System.getProperty("dlna.ssdp.address") ?: "$SSDP_HOST:$SSDP_PORT"
            val address = InetSocketAddress(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt())
            // Insertion order keeps devices in the order they first answered. putIfAbsent keeps
            // only the first reply per USN, since the repeated search draws duplicate answers.
            val responses = LinkedHashMap<String, SsdpResponse>()
            DatagramSocket().use { socket ->
                val payload = SSDP_DISCOVER_MESSAGE.toByteArray(Charsets.UTF_8)
                // The same search goes out DISCOVERY_ROUNDS times because UDP datagrams can be
                // lost.
                repeat(DISCOVERY_ROUNDS) { socket.send(DatagramPacket(payload, payload.size, address)) }
                // Each receive timeout is set to the time left before one overall deadline, so the
                // total wait stays near 2.5 s however many replies arrive. For example, with 900
                // ms left the timeout becomes 900.
                val deadline = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS
                // Datagrams longer than 8 KiB are cut to the buffer size when received.
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val remaining = deadline - System.currentTimeMillis()
                    // This check also matters because a soTimeout of 0 would mean waiting forever.
                    if (remaining <= 0) break
                    socket.soTimeout = remaining.toInt()
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (timeout: SocketTimeoutException) {
                        break
                    }
                    parseSsdpResponse(String(packet.data, 0, packet.length, Charsets.UTF_8))
                        ?.let { responses.putIfAbsent(it.usn, it) }
                }
            }
            // A renderer whose description can't be read is left out.
            responses.values.mapNotNull { response -> runCatching { readDevice(response) }.getOrNull() }
        } finally {
            multicastLock?.release()
        }
    }

    suspend fun setTransportUri(device: DlnaDevice, url: String) {
        sendAvTransportAction(device, "SetAVTransportURI", "<CurrentURI>${escapeXml(url)}</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")
    }

    suspend fun play(device: DlnaDevice) {
        sendAvTransportAction(device, "Play", "<Speed>1</Speed>")
    }

    suspend fun pause(device: DlnaDevice) {
        sendAvTransportAction(device, "Pause", "")
    }

    suspend fun stop(device: DlnaDevice) {
        sendAvTransportAction(device, "Stop", "")
    }

    private fun readDevice(response: SsdpResponse): DlnaDevice {
        val connection = (URL(response.location).openConnection() as HttpURLConnection).apply {
            connectTimeout = HTTP_TIMEOUT_MS
            readTimeout = HTTP_TIMEOUT_MS
        }
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(connection.useAndReadText().byteInputStream())
        fun firstText(parent: Element, tag: String): String? =
            parent.getElementsByTagName(tag).item(0)?.textContent?.trim()?.ifBlank { null }

        val root = document.documentElement
        val base = firstText(root, "URLBase") ?: response.location
        val services = root.getElementsByTagName("service")
        // getElementsByTagName searches all descendants, so services of nested devices count, and
        // the first match wins. Matching ":AVTransport:" accepts any service version.
        fun controlUrl(serviceName: String): String? = (0 until services.length)
            .map { services.item(it) as Element }
            .firstOrNull { firstText(it, "serviceType")?.contains(":$serviceName:") == true }
            ?.let { firstText(it, "controlURL") }
            ?.let { URL(URL(base), it).toString() }

        // A missing friendlyName falls back to the LOCATION, and a missing deviceType falls back
        // to the search target.
        return DlnaDevice(
            usn = response.usn,
            location = response.location,
            friendlyName = firstText(root, "friendlyName") ?: response.location,
            deviceType = firstText(root, "deviceType") ?: response.searchTarget,
            udn = firstText(root, "UDN"),
            avTransportControlUrl = controlUrl("AVTransport"),
            renderingControlUrl = controlUrl("RenderingControl"),
            server = response.server,
            maxAgeSeconds = response.maxAgeSeconds,
        )
    }

    /** A SOAP fault or any HTTP error status is thrown as an IOException. */
    private suspend fun sendAvTransportAction(device: DlnaDevice, action: String, arguments: String) {
        withContext(Dispatchers.IO) {
            val controlUrl = device.avTransportControlUrl
                ?: throw IOException("${device.friendlyName} 不支持 AVTransport")
            // Arguments are inserted without escaping, so callers must pass XML-safe text.
            // setTransportUri escapes its URL for this reason.
            val body = """<?xml version="1.0" encoding="utf-8"?>""" +
                """<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">""" +
                """<s:Body><u:$action xmlns:u="$AV_TRANSPORT_SERVICE"><InstanceID>0</InstanceID>$arguments</u:$action></s:Body></s:Envelope>"""
            val connection = (URL(controlUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = HTTP_TIMEOUT_MS
                readTimeout = HTTP_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
                setRequestProperty("SOAPACTION", "\"$AV_TRANSPORT_SERVICE#$action\"")
            }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // On a non-2xx status, the error body is read for a SOAP errorDescription, which is
            // appended to the exception message.
            if (status !in 200..299) {
                val fault = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                connection.disconnect()
                val description = Regex("<errorDescription>(.*?)</errorDescription>").find(fault)?.groupValues?.get(1)
                throw IOException("$action 失败：HTTP $status${description?.let { "，$it" }.orEmpty()}")
            }
            // The success body is read only so the connection is drained and then disconnected.
            connection.useAndReadText()
        }
    }
}

/**
 * Reads an M-SEARCH answer; null when it is not a 200 response or has no LOCATION.
 */
internal fun parseSsdpResponse(raw: String): SsdpResponse? {
    // Both CRLF and bare LF line endings are accepted.
    val lines = raw.split("\r\n", "\n")
    if (!lines.first().trim().startsWith("HTTP/1.1 200")) return null
    // Header names are uppercased, so matching ignores case. Each value is split at the first
    // colon only, so a URL in LOCATION keeps its own colons. Lines with no name are skipped, and
    // later duplicate headers override earlier ones.
    val headers = lines.drop(1).mapNotNull { line ->
        line.indexOf(':').takeIf { it > 0 }?.let { line.substring(0, it).trim().uppercase() to line.substring(it + 1).trim() }
    }.toMap()
    // Without a USN, the location serves as the key for deduplication. A CACHE-CONTROL of "max-age
    // = 1800" yields 1800.
    val location = headers["LOCATION"]?.ifBlank { null } ?: return null
    return SsdpResponse(
        location = location,
        searchTarget = headers["ST"].orEmpty(),
        usn = headers["USN"]?.ifBlank { null } ?: location,
        server = headers["SERVER"],
        maxAgeSeconds = headers["CACHE-CONTROL"]
            ?.let { Regex("max-age\\s*=\\s*(\\d+)", RegexOption.IGNORE_CASE).find(it) }
            ?.groupValues?.get(1)?.toIntOrNull(),
    )
}

/**
 * "&" is replaced first so the entities added by later replacements are not escaped again.
 */
private fun escapeXml(value: String): String = value
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")

private const val AV_TRANSPORT_SERVICE = "urn:schemas-upnp-org:service:AVTransport:1"

/**
 * The two empty entries end the message with the blank line after the headers. MX 2 lets renderers
 * delay their answers up to 2 s, which fits inside the 2.5 s window.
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

private const val DISCOVERY_TIMEOUT_MS = 2_500

private const val HTTP_TIMEOUT_MS = 5_000

// Reads the whole response body as UTF-8 and always disconnects afterwards.
internal fun HttpURLConnection.useAndReadText(): String {
    // The finally block disconnects even when reading throws.
    return try {
        inputStream.bufferedReader().use { it.readText() }
    } finally {
        disconnect()
    }
}

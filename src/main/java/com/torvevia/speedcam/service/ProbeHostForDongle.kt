package com.torvevia.speedcam.service

import java.net.HttpURLConnection
import java.net.URL

/**
 * Probes a single host (bare IP, host:port or URL) for the dongle's
 * /api/telemetry endpoint. Returns true on HTTP 200 + a body whose first
 * characters contain one of the expected markers.
 *
 * Uses 350ms connect + 400ms read timeouts. On any failure (timeout,
 * refused, unexpected body) returns false.
 */
suspend fun probeDongleHost(host: String): Boolean {
    var conn: HttpURLConnection? = null
    return try {
        val url = if (host.startsWith("http")) "$host/api/telemetry"
                  else "http://$host/api/telemetry"
        conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 350
            readTimeout    = 400
            useCaches = false
            setRequestProperty("Connection", "close")
        }
        if (conn.responseCode != 200) return false
        // Read a small slice — we only need to detect the response shape,
        // not parse the whole body.
        val body = conn.inputStream.bufferedReader().use { rdr ->
            val buf = CharArray(128)
            val n = rdr.read(buf, 0, buf.size)
            if (n > 0) String(buf, 0, n) else ""
        }
        // Cheap shape check on the first slice of the body.
        body.contains("rpm") || body.contains("speedKmh") || body.contains("boost")
    } catch (_: Exception) {
        false
    } finally {
        conn?.disconnect()
    }
}

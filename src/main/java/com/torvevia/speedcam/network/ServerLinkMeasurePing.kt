/*
 * Probes each base in orderedBaseUrls with GET /api/network/ping. The first base that answers 200
 * becomes activeBaseUrl, and the elapsed milliseconds are returned. It returns -1 when no base
 * answers 200.
 */
package com.torvevia.speedcam.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Short HTTP probe to measure RTT to the Garage Server. */
suspend fun ServerLinkManager.measurePing(): Long = withContext(Dispatchers.IO) {
    val candidates = orderedBaseUrls
    for (base in candidates) {
        try {
            // The timing covers connection setup and receipt of the status line, not a body read.
            val start = System.currentTimeMillis()
            val url = URL("$base/api/network/ping")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 2000
            conn.readTimeout = 2000
            conn.requestMethod = "GET"

            if (conn.responseCode == 200) {
                conn.inputStream.close()
                conn.disconnect()
                activeBaseUrl = base
                return@withContext System.currentTimeMillis() - start
            }
            conn.disconnect()
        } catch (e: Exception) {
            // Continue probing another configured address.
        }
    }
    -1L
}

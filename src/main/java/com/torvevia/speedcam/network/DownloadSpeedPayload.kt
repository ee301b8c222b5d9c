/*
 * Times a speed-test download of the requested size from each server base in order, on the IO
 * dispatcher, and returns the byte count and elapsed milliseconds from the first base that
 * succeeds.
 */
package com.torvevia.speedcam.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadSpeedPayload(sizeKb: Int): Pair<Int, Long> = withContext(Dispatchers.IO) {
    for (base in ServerLinkManager.orderedBaseUrls) {
        var conn: HttpURLConnection? = null
        try {
            val url = URL("$base/api/network/speedtest?size_kb=$sizeKb")
            // Timing starts before the connection opens, so elapsed includes connecting and
            // waiting for headers, not just the body transfer.
            val start = System.currentTimeMillis()
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            conn.useCaches = false
            // Non-200 answers and exceptions fall through to the next base.
            if (conn.responseCode == 200) {
                val buf = ByteArray(8192)
                var bytes = 0
                val stream = conn.inputStream
                while (true) {
                    val n = stream.read(buf)
                    if (n == -1) break
                    bytes += n
                }
                stream.close()
                conn.disconnect()
                val elapsed = System.currentTimeMillis() - start
                ServerLinkManager.activeBaseUrl = base
                return@withContext bytes to elapsed
            }
            conn.disconnect()
        } catch (_: Exception) {
        } finally {
            // Also closes the stream when the download fails part way.
            conn?.disconnect()
        }
    }
    // Reached when every base fails or the list is empty; elapsed is 1, not 0.
    0 to 1L
}

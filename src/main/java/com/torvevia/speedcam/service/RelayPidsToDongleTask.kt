/*
 * Sends a PID list, DID mask and sequence number to a dongle's /api/pids endpoint as a single GET
 * request, and ignores every failure.
 */
package com.torvevia.speedcam.service

import java.net.HttpURLConnection
import java.net.URL

internal class RelayPidsToDongleTask(
    private val host: String,
    private val pidsCsv: String,
    private val didMask: Long,
    private val pidsSeq: Long,
) {
    suspend fun invoke() {
        try {
            val baseUrl = if (host.startsWith("http")) host else "http://$host"
            // The CSV is URL-encoded so that its commas stay inside the pids parameter.
            val encodedPids = java.net.URLEncoder.encode(pidsCsv, "UTF-8")
            val url = URL("$baseUrl/api/pids?mask=$didMask&seq=$pidsSeq&pids=$encodedPids")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 1500
            conn.readTimeout = 1500
            // Reading responseCode sends the request and waits for the reply, which is then
            // discarded.
            conn.responseCode
            conn.disconnect()
        } catch (e: Exception) {
        }
    }
}

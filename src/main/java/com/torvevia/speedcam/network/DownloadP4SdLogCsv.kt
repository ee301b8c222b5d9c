package com.torvevia.speedcam.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Never throws: non-200 status, blank body and I/O errors all come back as Result.failure.
 */
internal suspend fun downloadP4SdLogCsv(log: P4SdLogItem, p4BaseUrl: String): Result<String> = withContext(
    Dispatchers.IO) {
    var conn: HttpURLConnection? = null
    try {
        // Only a device-held log with a plain base URL is fetched straight from the device, with
        // the path URL-encoded as a query value.
        val url = if (!log.fromServer && !p4BaseUrl.startsWith("cloud:")) {
            "$p4BaseUrl/download?file=${URLEncoder.encode(log.path, "UTF-8")}"
        } else {
            // Server-held logs (or a "cloud:" base) are fetched through the server API
            val selected = p4BaseUrl.removePrefix("cloud:").trimEnd('/').ifBlank { "https://garage-server.example" }
            "$selected/api/sd/logs/${log.serverLogId}/csv"
        }
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5000
        c.readTimeout = 30000
        c.requestMethod = "GET"
        c.useCaches = false
        c.setRequestProperty("Connection", "close")
        conn = c
        if (c.responseCode == 200) {
            val csv = c.inputStream.bufferedReader().use { it.readText() }
            if (csv.isNotBlank()) Result.success(csv) else Result.failure(Exception("Downloaded CSV is empty"))
        } else {
            Result.failure(Exception("Download failed: HTTP ${c.responseCode}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        // Runs on every path; conn stays null if opening the connection threw.
        conn?.disconnect()
    }
}

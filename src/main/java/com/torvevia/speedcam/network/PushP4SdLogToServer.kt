package com.torvevia.speedcam.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * GCVSS Data Relay: fetches a Dongle's SD log CSV and forwards it to the
 * Garage Server, trying each known server base URL in turn.
 *
 * Returns a summary of the server's import result (samples, trip, pulls).
 */
suspend fun pushP4SdLogToServer(
    p4BaseUrl: String,
    log: P4SdLogItem,
    vehicleName: String
): Result<String> = withContext(Dispatchers.IO) {
    // The CSV is fetched once, before any server is tried, so a failed fetch returns at once and
    // never reaches the upload loop.
    val csvResult = ServerLinkManager.downloadP4SdLogCsv(p4BaseUrl, log)
    val csvText = csvResult.getOrElse { return@withContext Result.failure(it) }
    // The encoded bytes are reused for every base URL, and their count sets the fixed body length
    // below.
    val bytes = csvText.toByteArray(Charsets.UTF_8)

    val qFile = URLEncoder.encode(log.name, "UTF-8")
    val qVeh = URLEncoder.encode(vehicleName, "UTF-8")

    var lastError: Exception? = null
    for (base in ServerLinkManager.getOrderedBaseUrls()) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$base/api/sd/upload?filename=$qFile&vehicle_id=$qVeh&source=android_relay")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 30000
                requestMethod = "POST"
                doOutput = true
                // This uses the UTF-8 byte count rather than the string length, so multi-byte
                // characters still match the declared length.
                setFixedLengthStreamingMode(bytes.size)
                setRequestProperty("Content-Type", "text/csv; charset=utf-8")
                setRequestProperty("Connection", "close")
            }
            conn.outputStream.use { it.write(bytes) }
            val code = conn.responseCode
            // A non-2xx reply is kept as the last error and the next base URL is tried.
            if (code !in 200..299) {
                lastError = Exception("Server HTTP ${conn.responseCode}")
                continue
            }
            ServerLinkManager.activeBaseUrl = base

            @Suppress("BlockingMethodInNonBlockingContext")
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val obj = JSONObject(json)
            // Missing keys read as 0 in the summary.
            val samples = obj.optInt("sample_count", 0)
            val recovered = obj.optInt("recovered_pulls", 0)
            val tripId = obj.optInt("recovered_trip_id", 0)
            return@withContext Result.success("${log.name}: $samples samples, Trip #$tripId, $recovered pull(s)")
        } catch (e: Exception) {
            lastError = e
        } finally {
            conn?.disconnect()
        }
    }
    // This fallback is used only when no base URL was tried.
    Result.failure(lastError ?: Exception("Garage Server unreachable"))
}

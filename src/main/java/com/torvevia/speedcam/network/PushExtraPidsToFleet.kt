/*
 * Posts a JSON "set" request with the merged PIDs to each base URL in order, stopping at the first
 * one that answers 2xx. Non-2xx replies and any exception move on to the next base. If none
 * succeed, settings stay unchanged.
 */
package com.torvevia.speedcam.network

import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.service.TelemetryManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/** Posts the merged PID list to the first reachable server and applies the enabled_pids, pids_seq and did_mask it returns. */
suspend fun ServerLinkManager.pushExtraPidsToFleet(settings: AppSettings, merged: List<String>) {
    delay(200)
    val payload = JSONObject().apply {
        put("action", "set")
        put("pids", JSONArray(merged))
    }
    val json = payload.toString()
    for (base in ServerLinkManager.orderedBaseUrls) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$base/api/pids/config").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 3000
                readTimeout = 4000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { os -> os.write(json.toByteArray()) }
            if (conn.responseCode !in 200..299) continue
            // Set before the body is parsed, so a malformed reply leaves this base active while
            // the loop tries the next one.
            ServerLinkManager.activeBaseUrl = base
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val obj = JSONObject(body)
            val pSeq = obj.optLong("pids_seq", 0L)
            val didMask = obj.optLong("did_mask", -1L)
            val ep = obj.optJSONArray("enabled_pids")
            val enabled = mutableListOf<String>()
            if (ep != null) {
                for (i in 0 until ep.length()) {
                    // Blank entries are dropped, e.g. [" 0C ", ""] becomes ["0C"].
                    val s = ep.optString(i, "").trim()
                    if (s.isNotEmpty()) enabled.add(s)
                }
            }
            // An empty or missing list keeps the previously stored one.
            if (enabled.isNotEmpty()) settings.lastServerEnabledPids = enabled
            // The sequence only moves forward: stored 5 with reply 3 stays 5.
            if (pSeq > settings.lastPidsSeq) settings.lastPidsSeq = pSeq
            // A missing did_mask defaults to -1, so no relay happens.
            if (didMask > 0L) {
                TelemetryManager.relayPidsToDongle(didMask, pSeq, enabled.joinToString(","))
            }
            return
        } catch (_: Exception) {
        } finally {
            conn?.disconnect()
        }
    }
}

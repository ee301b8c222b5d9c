/*
 * Builds a plain-text sync report on the IO dispatcher. The first two lines come from the locally
 * recorded push and pull times passed through agoText. A "server view" section follows, taken from
 * the first base URL in orderedBaseUrls whose /api/sync/status call returns 2xx with parseable
 * JSON. Any exception moves on to the next base. If no base succeeds, an unreachable notice is
 * appended instead.
 */
package com.torvevia.speedcam.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ServerLinkManager.fetchSyncStatusReport(): String = withContext(Dispatchers.IO) {
    val sb = StringBuilder()
    sb.append("PHONE -> SERVER (telemetry push): ").append(agoText(lastPushEpochMs)).append('\n')
    sb.append("SERVER -> PHONE (sync pull):      ").append(agoText(lastPullEpochMs)).append('\n')
    var fetched = false
    // Bases are tried in list order, and the loop stops at the first full success.
    for (base in orderedBaseUrls) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(base + "/api/sync/status").openConnection() as HttpURLConnection).apply {
                connectTimeout = 3000
                readTimeout = 4000
                useCaches = false
            }
            // A non-2xx status skips this base; the finally block still disconnects it.
            if (conn.responseCode !in 200..299) continue
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            val lt = root.optJSONObject("live_telemetry")
            sb.append("\nSERVER VIEW (via ").append(base.substringAfter("//").substringBefore("/")).append(")\n")
            if (lt != null) {
                val age = lt.opt("age_s")
                // A missing age_s key and a JSON null both print "never".
                sb.append("Live data last received: ").append(if (age != null && age != JSONObject.NULL) "${age}s ago" else "never")
                    .append(" from ").append(lt.optString("source", "?")).append('\n')
            }
            val devs = root.optJSONObject("devices")
            devs?.let {
                val keys = it.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // Device entries that are not JSON objects are skipped silently.
                    val d = it.optJSONObject(k) ?: continue
                    val age = d.opt("age_s")
                    sb.append(k).append(": ").append(if (age != null && age != JSONObject.NULL) "seen ${age}s ago" else "never seen")
                        .append(if (d.optBoolean("online")) " (online)" else " (offline)").append('\n')
                }
            }
            val pend = root.optJSONObject("pending_commands")
            // An absent or empty pending_commands object adds no line.
            if (pend != null && pend.length() > 0) {
                sb.append("Commands waiting to be pulled: ").append(pend.toString()).append('\n')
            }
            // Both break and continue pass through finally, so each attempted connection is
            // disconnected.
            fetched = true
            break
        } catch (e: Exception) {
            // next endpoint
        } finally {
            conn?.disconnect()
        }
    }
    // This is reached only when every base failed or the list was empty.
    if (!fetched) {
        sb.append("\nServer unreachable right now - no mobile data / Wi-Fi path to Garage Server.")
    }
    sb.toString()
}

/*
 * Posts a JSON check-in for this app to each base URL in ServerLinkManager's order, stopping at
 * the first 2xx reply. The payload carries the package version, the local IPv4 address and any
 * pending ack sequence numbers, plus dongle peer data and telemetry when the telemetry snapshot
 * shows a connection. On success it records that base as active, clears the pending acks, stamps
 * the sync times and hands the reply body to handleSyncEnvelope. It returns false when no base
 * answers with a 2xx.
 */
package com.torvevia.speedcam.network

import android.content.Context
import android.os.Build
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.service.TelemetryManager
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Check-in to the Garage Server. Returns true on success. */
suspend fun ServerLinkManager.registerAndroidFleet(context: Context): Boolean = withContext(Dispatchers.IO) {
    val repo = SpeedCameraRepository.getInstance(context.applicationContext)
    val settings = repo.settings
    val tel = TelemetryManager.telemetryState.value

    // These defaults are kept if the package lookup throws, because the catch below is empty.
    var versionCode = 1L
    var versionName = "1.0.5"
    try {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Before API 28 only the int versionCode exists, so it is widened to Long.
        versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pInfo.versionCode.toLong()
        }
        versionName = pInfo.versionName ?: "1.0.5"
    } catch (e: Exception) { }

    val payload = JSONObject().apply {
        put("device", "android_app")
        put("version", versionCode)
        put("version_name", versionName)
        put("ip", ServerLinkManager.getLocalIpv4Address())
        put("online", true)
        // The key is left out entirely when there is nothing to acknowledge.
        if (ServerLinkManager.pendingAckSeqs.isNotEmpty()) {
            put("ack_seqs", JSONArray(ServerLinkManager.pendingAckSeqs.toList()))
        }
        // Dongle S3 peer and telemetry only while a live vehicle link exists.
        if (tel.isConnected) {
            put("peers", JSONObject().apply {
                put("dongle_s3", JSONObject().apply {
                    put("ip", tel.dongleIp)
                    put("online", true)
                    put("version", tel.dongleVersion)
                })
            })
            put("telemetry", ServerLinkManager.buildTelemetryJson(tel))
        }
    }

    val body = payload.toString()
    for (base in ServerLinkManager.orderedBaseUrls) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$base/api/fleet/register").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 3000
                readTimeout = 4000
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body.toByteArray()) }
            // Non-2xx replies and exceptions both fall through to the next base, and finally
            // closes the connection either way.
            if (conn.responseCode in 200..299) {
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                ServerLinkManager.activeBaseUrl = base
                // Acks are cleared only after a 2xx reply, so a failed check-in sends them again
                // next time.
                ServerLinkManager.pendingAckSeqs.clear()
                val nowEpoch = System.currentTimeMillis()
                ServerLinkManager.lastPullEpochMs = nowEpoch
                // The push time moves only when telemetry went out, which needs a connected link.
                if (tel.isConnected) ServerLinkManager.lastPushEpochMs = nowEpoch
                ServerLinkManager.handleSyncEnvelope(context.applicationContext, settings, resp)
                return@withContext true
            }
        } catch (e: Exception) {
            // try next base
        } finally {
            conn?.disconnect()
        }
    }
    false
}

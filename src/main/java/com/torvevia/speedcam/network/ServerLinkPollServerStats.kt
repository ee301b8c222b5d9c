/*
 * Requests /api/network/stats from each base in order. The first base that answers 200 has its
 * wifi fields and the measured round-trip time published to _linkState, and it becomes
 * activeBaseUrl. If no base answers, only the connected flag and the status message are changed.
 */
package com.torvevia.speedcam.network

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Queries network statistics from the first reachable server and updates the link state. */
suspend fun ServerLinkManager.pollServerStats() = withContext(Dispatchers.IO) {
    val candidates = orderedBaseUrls
    var success = false

    for (base in candidates) {
        try {
            // The elapsed time covers connecting, the status line and reading the full body, so it
            // can exceed what measurePing reports.
            val pingStart = System.currentTimeMillis()
            val url = URL("$base/api/network/stats")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "application/json")

            if (conn.responseCode == 200) {
                val responseText = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                
                val elapsed = System.currentTimeMillis() - pingStart
                val json = JSONObject(responseText)
                val wifi = json.optJSONObject("wifi")
                
                // Each field falls back to its default when "wifi" is absent, or when that field
                // is missing from it.
                val ssid = wifi?.optString("ssid", "Connected") ?: "Connected"
                val signal = wifi?.optInt("signal_dbm", -50) ?: -50
                val txBitrate = wifi?.optDouble("tx_bitrate_mbps", 0.0)?.toFloat() ?: 0f
                val rxBitrate = wifi?.optDouble("rx_bitrate_mbps", 0.0)?.toFloat() ?: 0f

                activeBaseUrl = base
                success = true
                
                // copy keeps every field not listed here from the previous state.
                _linkState.value = _linkState.value.copy(
                    isConnected = true,
                    serverSsid = ssid,
                    signalDbm = signal,
                    theoreticalTxMbps = txBitrate,
                    theoreticalRxMbps = rxBitrate,
                    pingMs = elapsed,
                    activeUrl = base,
                    lastUpdateEpochMs = System.currentTimeMillis(),
                    statusMessage = "Server Online ($ssid • $signal dBm)"
                )
                break
            }
            conn.disconnect()
        } catch (e: Exception) {
            // Continue probing
        }
    }

    // On failure, the earlier ping, SSID and URL values stay in the state unchanged.
    if (!success) {
        _linkState.value = _linkState.value.copy(
            isConnected = false,
            statusMessage = "Garage Server Unreachable"
        )
    }
}

/*
 * Asks the active dongle, when one is known, to reset its peaks over HTTP. It then always sends a
 * reset_peaks fleet command to "all" through ServerLinkManager.
 */
package com.torvevia.speedcam.service

import com.torvevia.speedcam.network.ServerLinkManager

internal class ResetPeaksTask {
    suspend fun invoke() {
        val host = TelemetryManager.activeDongleHost
        if (!host.isNullOrBlank()) {
            try {
                val baseUrl = if (host.startsWith("http")) host else "http://$host"
                val url = java.net.URL("$baseUrl/api/reset_peaks")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 1500
                conn.readTimeout = 1500
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) {
            }
        }
        // This runs even when no dongle host is set, and even when the HTTP call above failed.
        ServerLinkManager.sendFleetCommand("all", "reset_peaks", "")
    }
}

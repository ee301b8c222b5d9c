/*
 * Tells the dongle to switch to this profile's server profile ID with a single GET to
 * /api/profile. The live host from TelemetryManager is preferred over the saved setting, and
 * nothing is sent when neither is set.
 */
package com.torvevia.speedcam.service

import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.VehicleProfile

import java.net.HttpURLConnection
import java.net.URL

internal class ApplySyncedProfileAction(
    private val settings: AppSettings,
    private val profile: VehicleProfile
) {
    suspend fun send() {
        val activeHost = TelemetryManager.activeDongleHost ?: settings.esp32DongleHost.takeIf { it.isNotBlank() }
        if (!activeHost.isNullOrBlank()) {
            try {
                val hostSanitized = if (!activeHost.startsWith("http")) "http://$activeHost" else activeHost
                val urlStr = "$hostSanitized/api/profile?set=${profile.serverProfileId}"
                val conn = URL(urlStr).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 1500
                conn.readTimeout = 1500
                // Reading responseCode is what sends the request. The body is ignored, and any
                // failure, including the 1.5 s timeouts, is swallowed.
                conn.responseCode
                conn.disconnect()
            } catch (e: Exception) { }
        }
    }
}

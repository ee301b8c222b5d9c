package com.torvevia.speedcam.service

import android.content.Context
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.VehicleProfile
import com.torvevia.speedcam.network.ServerLinkManager
import java.net.HttpURLConnection
import java.net.URL

/**
 * Pushes the selected profile to the active dongle directly
 * (GET /api/profile?set=<id>), then broadcasts it to the fleet via
 * ServerLinkManager.
 */
suspend fun pushProfileToDongle(
    settings: AppSettings,
    profile: VehicleProfile,
    context: Context
) {
    // 1) Active dongle — immediate, no server round-trip required.
    val activeHost = TelemetryManager.activeDongleHost
        ?: settings.esp32DongleHost.takeIf { it.isNotBlank() }
    if (activeHost != null && activeHost.isNotBlank()) {
        try {
            val baseUrl = if (activeHost.startsWith("http")) activeHost else "http://$activeHost"
            val url = URL("$baseUrl/api/profile?set=${profile.serverProfileId}")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 1500
            conn.readTimeout    = 1500
            conn.responseCode // send the request; the response is ignored
            conn.disconnect()
        } catch (_: Exception) {}
    }

    // 2) Fleet broadcast via ServerLinkManager.
    ServerLinkManager.sendFleetCommand("all", "set_profile", profile.serverSlug, context)
}

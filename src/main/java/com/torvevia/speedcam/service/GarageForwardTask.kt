/*
 * Posts one telemetry snapshot, with the user's tracked position and the caller's timestamp, to
 * either a fixed primary endpoint or the configured server URL. Only successful posts are counted
 * in TelemetryManager.garagePacketsLogged, and any exception drops the packet silently.
 */
package com.torvevia.speedcam.service

import com.torvevia.speedcam.data.VehicleTelemetry
import com.torvevia.speedcam.network.ServerLinkManager

internal class GarageForwardTask(
    private val telemetry: VehicleTelemetry,
    private val serverUrl: String,
    private val now: Long
) {
    suspend fun send() {
        try {
            val trackingState = SpeedCameraTrackingService.trackingState.value
            val json = ServerLinkManager.buildTelemetryJson(
                telemetry,
                trackingState.userLat,
                trackingState.userLon
            )
            // This is the caller's now, not the moment the post is sent.
            json.put("timestampMs", now)
            val body = json.toString()

            val funnelPrimary = "https://garage-server.example/api/telemetry"
            
            val cleanConfigured = serverUrl.trim()
            // The configured URL is used alone when it is non-blank and differs from the primary.
            // If it contains "192.168.", it is used only while on the home LAN.
            val safeFallback = cleanConfigured.isNotBlank() &&
                    cleanConfigured != funnelPrimary &&
                    (!cleanConfigured.contains("192.168.") || ServerLinkManager.isOnHomeLanSubnet())

            // When safeFallback is false, the primary is the only target and a failed post is not
            // retried elsewhere. For example, a blank serverUrl posts only to the primary.
            var success = !safeFallback && TelemetryManager.postTelemetryJson(funnelPrimary, body)
            if (!success && safeFallback) {
                success = TelemetryManager.postTelemetryJson(cleanConfigured, body)
            }
            if (success) {
                TelemetryManager.garagePacketsLogged++
            }
        } catch (_: Exception) { }
    }
}

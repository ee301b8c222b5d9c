/*
 * Probes one host and returns it if a dongle answers, otherwise null.
 */
package com.torvevia.speedcam.service

internal class DongleHostProbe(
    private val host: String
) {
    suspend fun probe(): String? {
        return if (TelemetryManager.probeHostForDongle(host)) host else null
    }
}

/*
 * Asks the P4 hub over HTTP to pulse its start/stop relay, and sends a Fleet Server command
 * instead when no hub URL resolves or no path answers 2xx. invoke tries each path in order. On the
 * first 2xx it merges any relay fields from the response body into TelemetryManager's shared
 * telemetry state. It then reports through ToggleStartStopPulsed on the main thread and polls
 * relay state twice. The fallback reports through ToggleStartStopQueued.
 */
package com.torvevia.speedcam.service

import android.content.Context
import com.torvevia.speedcam.network.HubResolver
import com.torvevia.speedcam.network.ServerLinkManager
import java.net.HttpURLConnection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * P4 Relay Override.
 * 1) GET <P4 base>/api/startstop (or /api/dongle/startstop)
 * 2) If no path succeeds: send toggle_start_stop as a Fleet Server command.
 */
internal class ToggleStartStopRequest(
    private val appCtx: Context?,
    private val onResult: ((Boolean, String) -> Unit)?,
) {
    suspend operator fun invoke() {
        // A cached base URL is used first, and resolveP4Url(false) runs only when none is cached;
        // trimming the trailing slash keeps "$hubBase$path" from doubling it.
        val hubBase = (HubResolver.state.value.p4.baseUrl?.trimEnd('/')
            ?: HubResolver.resolveP4Url(false)?.trimEnd('/'))

        if (!hubBase.isNullOrBlank()) {
            val paths = listOf("/api/startstop", "/api/dongle/startstop")
            var pulsed = false
            for (path in paths) {
                var conn: HttpURLConnection? = null
                try {
                    conn = (java.net.URL("$hubBase$path").openConnection() as java.net.HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = 1500
                        readTimeout = 2500
                        useCaches = false
                        setRequestProperty("Connection", "close")
                    }
                    val code = conn.responseCode
                    // Non-2xx codes do not throw; the loop simply moves on to the next path.
                    if (code in 200..299) {
                        pulsed = true
                        // A failed body read yields an empty string, which skips parsing but still
                        // counts as a successful pulse.
                        val body = try {
                            conn.inputStream.bufferedReader().readText()
                        } catch (_: Exception) { "" }
                        // Update relay state from the P4 response.
                        if (body.isNotBlank()) {
                            try {
                                val jo = TelemetryManager.jsonParser
                                    .parseToJsonElement(body).jsonObject
                                // When the count is missing or not an integer, both counters
                                // instead increment their previous value, so 4 becomes 5.
                                val relayCount = jo["relay_pulse_count"]?.jsonPrimitive?.intOrNull
                                val relayReason = jo["relay_last_reason"]?.jsonPrimitive?.content
                                    ?: "Manual Override Pulse"
                                TelemetryManager._telemetryState.update { old ->
                                    old.copy(
                                        p4RelayPulseCount = relayCount ?: (old.p4RelayPulseCount + 1),
                                        p4RelayLastReason = relayReason,
                                        p4RelayOnline = true,
                                        relayOnline = true,
                                        relayPulseCount = relayCount ?: (old.relayPulseCount + 1),
                                    )
                                }
                            } catch (_: Exception) {}
                        }
                        withContext(Dispatchers.Main) { ToggleStartStopPulsed(onResult).invoke() }
                        // Poll P4 relay state twice after the pulse.
                        delay(500)
                        TelemetryManager.pollP4RelayOnce()
                        // The two delays add up, so the second poll happens about 1.4 s after the
                        // pulse.
                        delay(900)
                        TelemetryManager.pollP4RelayOnce()
                        // Returning here skips the remaining path and the Fleet fallback, while
                        // finally still disconnects.
                        return
                    }
                } catch (e: Exception) {
                    // Try the next path, then the Fleet Server queue below; not once the relay has pulsed.
                    if (e is CancellationException) throw e
                    // This covers throws from the callback, delays or polls after a 2xx.
                    if (pulsed) return
                } finally {
                    conn?.disconnect()
                }
            }
        }

        // Reached when hubBase is null or blank, or when every path threw or returned a non-2xx
        // code.
        ServerLinkManager.sendFleetCommand("p4_hub", "toggle_start_stop", "", appCtx)
        withContext(Dispatchers.Main) { ToggleStartStopQueued(onResult).invoke() }
    }
}

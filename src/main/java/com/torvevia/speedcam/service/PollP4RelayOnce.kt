/*
 * Polls the P4 cam's GPIO status endpoint once over HTTP and folds the result into the shared
 * telemetry state. The base URL comes from the resolver's cached state, falling back to a fresh
 * resolution, and the function returns quietly if neither yields one. A non-2xx reply leaves state
 * unchanged, while any exception marks both relay-online flags false.
 */
package com.torvevia.speedcam.service

import com.torvevia.speedcam.network.HubResolver
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the P4 cam's GPIO status (relay/defeat state, CAN start/stop state)
 * and applies it to telemetry. Merges onto the *latest* state inside the
 * atomic update so it can't clobber fields written concurrently.
 */
suspend fun fetchP4RelayOnce() {
    // Trailing slashes are trimmed so appending "/api/gpio/status" never produces a double slash.
    val p4Url = HubResolver.state.value.p4.baseUrl
        ?.trimEnd('/')
        ?: HubResolver.resolveP4Url(false)?.trimEnd('/')
        ?: return
    var conn: HttpURLConnection? = null
    try {
        val url = URL("$p4Url/api/gpio/status")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 1500
        conn.readTimeout    = 2000
        conn.useCaches = false
        conn.setRequestProperty("Connection", "close")
        val code = conn.responseCode
        // Returning here leaves the online flags at their previous values; the finally block still
        // disconnects.
        if (code !in 200..299) return
        val body = conn.inputStream.bufferedReader().readText()
        val json = TelemetryManager.jsonParser.parseToJsonElement(body).jsonObject

        val rActive    = json["relay_active"]?.jsonPrimitive?.booleanOrNull ?: false
        val rCount     = json["relay_pulse_count"]?.jsonPrimitive?.intOrNull ?: 0
        val rDefeated  = json["ss_defeated"]?.jsonPrimitive?.booleanOrNull ?: false
        // When relay_activated is absent it is inferred, so a pulse count of 3 with ss_defeated
        // false gives true, and a count of 0 that is not defeated gives false.
        val rActivated = json["relay_activated"]?.jsonPrimitive?.booleanOrNull
            ?: (rCount > 0 || rDefeated)
        val rReason    = json["relay_last_reason"]?.jsonPrimitive?.content ?: if (rActivated) "Auto-Defeat" else "Idle"
        val rOverride  = json["ss_override_active"]?.jsonPrimitive?.booleanOrNull ?: false
        // CAN push-button state reported by the P4.
        val canValid   = json["can_ss_valid"]?.jsonPrimitive?.booleanOrNull ?: false
        val canOff     = json["can_ss_off"]?.jsonPrimitive?.booleanOrNull   ?: false

        // Atomic merge onto the latest state (not a pre-computed base) so a
        // concurrent write can't be clobbered.
        TelemetryManager._telemetryState.update { t ->
            val effCanValid = canValid || t.canStartStopValid
            // CAN fields are sticky: once any poll reports can_ss_valid true, validity stays true,
            // and a poll without a valid reading keeps the previous off value.
            val effCanOff   = if (canValid) canOff else t.canStartStopOff
            // startStopDefeated follows the CAN off flag whenever CAN is valid; otherwise it uses
            // the relay result, so rActivated false with rDefeated true gives true.
            t.copy(
                startStopDefeated        = if (effCanValid) effCanOff else (rActivated || rDefeated),
                canStartStopValid        = effCanValid,
                canStartStopOff          = effCanOff,
                p4RelayOnline            = true,
                relayPulseCount          = rCount,
                relayOnline              = true,
                p4RelayActivated         = rActivated,
                p4RelayActive            = rActive,
                p4RelayPulseCount        = rCount,
                p4RelayLastReason        = rReason,
                p4RelayOverride          = rOverride
            )
        }
    } catch (_: Exception) {
        TelemetryManager._telemetryState.update {
            it.copy(p4RelayOnline = false, relayOnline = false)
        }
    } finally {
        // conn stays null if URL parsing or openConnection threw, hence the safe call.
        conn?.disconnect()
    }
}

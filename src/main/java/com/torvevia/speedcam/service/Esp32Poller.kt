/*
 * Polls an ESP32 dongle over HTTP for JSON telemetry, turns each reply into a VehicleTelemetry
 * snapshot and publishes it through TelemetryManager's state flow, pausing 200 ms between passes.
 * Each pass picks a host: the sticky current endpoint, or after repeated failures a rotation
 * through candidate hosts, with hotspot discovery at most every 6 s once failures reach 4. It then
 * fetches /api/telemetry, parses fields with per-field defaults, and folds the values into trip,
 * peak, sprint and min/max accumulators that live in TelemetryManager. A good reply resets the
 * failure count and sticks to the host that answered. Failures only replace the last good frame
 * with a disconnected status before any success or after 6 in a row.
 */
package com.torvevia.speedcam.service

import android.content.Context
import android.util.Log
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.CustomPidLive
import com.torvevia.speedcam.data.SprintTimerStatus
import com.torvevia.speedcam.data.VehicleProfile
import com.torvevia.speedcam.data.VehicleTelemetry
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Holds only configuration; every counter the loop uses is a local of poll, so each call to poll
 * starts from zero failures and no prior success.
 */
internal class Esp32Poller(
    private val configuredHost: String,
    private val settings: AppSettings,
    private val appContext: Context?,
) {
    /**
     * Runs until the scope stops being active; cancellation leaves through delay, ensureActive or
     * the rethrow in the catch block, never as a counted failure.
     */
    suspend fun poll(scope: CoroutineScope) {
        // Relay polling is started before the first request; the relay fields of each published
        // frame are copied from the current state, not read from the dongle's JSON.
        TelemetryManager.startP4RelayPolling()
        // Changes only when a request succeeds (to the host that answered) or when discovery
        // returns a host.
        var currentEndpoint = configuredHost

        // Counts non-200 replies and exceptions since the last success; values above 2 switch on
        // rotation, 4 or more allow discovery, and 6 or more force a disconnected status.
        var consecutiveFailures = 0
        // Throttles discovery to one attempt per 6000 ms; starting at 0 lets the first attempt run
        // as soon as failures reach 4.
        var lastDiscoveryMs = 0L
        // While true and failures stay below 6, the last good frame stays published, so a short
        // dropout doesn't flip the UI to disconnected.
        var hasHadSuccessfulConnection = false

        while (scope.isActive) {
            // Settings are read again on each pass, so a host changed in settings takes effect on
            // the next iteration; a blank value falls back to the default mDNS name.
            val userHost = settings.esp32DongleHost.takeIf { it.isNotBlank() } ?: "obd-dongle.local"
            // The current endpoint stays first, so rotation starts there. distinct() drops a user
            // host that repeats a fixed one. The list is never empty, so the modulo below never
            // divides by zero.
            // A host set in the settings (anything but the default mDNS name) is used alone: no
            // rotation through the fixed addresses and no discovery.
            val hostIsSet = userHost != "obd-dongle.local"
            val candidates = if (hostIsSet) listOf(userHost) else listOf(currentEndpoint, userHost, "192.168.50.10", "obd-dongle.local", "192.168.4.1", "10.121.14.188").distinct().filter { it.isNotBlank() }

            // Read once per pass; it drives the discovery throttle and the profile-pull check
            // further down.
            val nowMs = System.currentTimeMillis()
            // Example: failures reach 4 at nowMs 10000 with lastDiscoveryMs 0, so discovery runs;
            // a pass at 14000 is skipped because only 4000 ms have gone by.
            if (!hostIsSet && consecutiveFailures >= 4 && (nowMs - lastDiscoveryMs > 6000)) {
                lastDiscoveryMs = nowMs
                // The same rule as the error branches: a connected UI keeps its last frame during
                // a short run of failures instead of showing the search message.
                if (!hasHadSuccessfulConnection || consecutiveFailures >= 6) {
                    // copy keeps every field of the last frame and changes only the connection
                    // flag and the message.
                    TelemetryManager._telemetryState.value = TelemetryManager._telemetryState.value.copy(
                        isConnected = false,
                        statusMessage = "Searching hotspot subnet for ESP32-S3..."
                    )
                }

                // Gets the current candidate list; a null result leaves the endpoint as it was,
                // and the rotation below goes on.
                val discovered = TelemetryManager.discoverDongleHost(appContext!!, candidates)
                if (discovered != null) {
                    // Zeroing the failures makes endpointToTry pick the discovered host on this
                    // same pass, instead of a rotated candidate.
                    currentEndpoint = discovered
                    consecutiveFailures = 0
                    // Saving the found host makes it the set host, tried alone on later passes,
                    // and keeps it for the next session.
                    settings.esp32DongleHost = currentEndpoint
                    Log.i("TelemetryManager", "Auto-discovery locked to S3 Dongle: $currentEndpoint")
                }
            }

            // After a few failures, rotate through the candidate hosts
            val endpointToTry = if (consecutiveFailures <= 2) currentEndpoint else {
                // Failure 3 picks index 0, failure 4 index 1, and so on, wrapping with the modulo;
                // with four candidates, failure 7 is back at index 0. With a set host the list has
                // one entry, so every retry hits that host.
                candidates[(consecutiveFailures - 3) % candidates.size]
            }

            // Declared outside the try so finally can disconnect whether the request succeeds,
            // fails or is cancelled.
            var connection: HttpURLConnection? = null
            try {
                val urlStr = if (endpointToTry.startsWith("http")) "$endpointToTry/api/telemetry" else "http://$endpointToTry/api/telemetry"
                connection = URL(urlStr).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Each timeout is 1500 ms, so one pass against a silent host takes up to about 3.2
                // s (connect, read, then the 200 ms delay) before the next attempt.
                connection.connectTimeout = 1500
                connection.readTimeout = 1500
                connection.useCaches = false
                // Asks the server to close the socket after the reply, so each poll opens a fresh
                // connection that finally then releases.
                connection.setRequestProperty("Connection", "close")
                connection.setRequestProperty("Accept", "application/json")

                // Reading responseCode sends the request; network errors throw into the catch
                // block, and any code but 200 counts as a failure in the else branch.
                if (connection.responseCode == 200) {
                    // use closes the reader after the whole body is read.
                    val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                    // A body that isn't valid JSON, or whose top level isn't an object, throws
                    // here and counts as a failure.
                    val json = TelemetryManager.jsonParser.parseToJsonElement(responseText).jsonObject

                    // Extract telemetry fields from the dongle's JSON
                    val version = json["version"]?.jsonPrimitive?.intOrNull ?: 0
                    // Each field follows one pattern: a missing key or a value of the wrong kind
                    // falls back to the default after ?:, while an array or object where a
                    // primitive is expected makes jsonPrimitive throw, failing the whole frame.
                    val rpm = json["rpm"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val speedKmh = json["speedKmh"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val coolantTempC = json["coolantTempC"]?.jsonPrimitive?.floatOrNull ?: 85f
                    val mapKpa = json["mapKpa"]?.jsonPrimitive?.intOrNull ?: 0
                    val trueMapKpa = json["trueMapKpa"]?.jsonPrimitive?.floatOrNull ?: 0f
                    // When the dongle omits the flag, validity is judged by plausibility:
                    // trueMapKpa 12.5 counts as valid, while the default 0 doesn't.
                    val trueMapValid = json["trueMapValid"]?.jsonPrimitive?.booleanOrNull ?: (trueMapKpa > 10f)
                    val mapTargetKpa = json["mapTargetKpa"]?.jsonPrimitive?.intOrNull ?: 0
                    // Same fallback: a target of 0, including the default for a missing key,
                    // counts as invalid.
                    val mapTargetValid = json["mapTargetValid"]?.jsonPrimitive?.booleanOrNull ?: (mapTargetKpa > 0)
                    val baroKpa = json["baroKpa"]?.jsonPrimitive?.intOrNull ?: 101
                    val boostBar = json["boostBar"]?.jsonPrimitive?.floatOrNull ?: 0f
                    // Falls back to bar × 14.5038 (bar to psi): 1.2 bar gives about 17.4 psi.
                    val boostPsi = json["boostPsi"]?.jsonPrimitive?.floatOrNull ?: (boostBar * 14.5038f)
                    val expectedBoostBar = json["expectedBoostBar"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val torqueNm = json["torqueNm"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val horsepower = json["horsepower"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val battPackV = json["batteryVoltage"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val battMinV  = json["battMinV"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val battMaxV  = json["battMaxV"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val battSenseSource = json["battSenseSource"]?.jsonPrimitive?.content ?: "CAN"
                    val parkedDrainVPerHr = json["parkedDrainVPerHr"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val parkedAlertState = json["parkedAlertState"]?.jsonPrimitive?.intOrNull ?: 0
                    val canStartStopValid = json["canStartStopValid"]?.jsonPrimitive?.booleanOrNull ?: false
                    val canStartStopOff = json["canStartStopOff"]?.jsonPrimitive?.booleanOrNull ?: false
                    // Snapshot of the state published by the previous pass, read before this frame
                    // replaces it.
                    val currSt = TelemetryManager._telemetryState.value
                    // A valid CAN start/stop reading wins; otherwise the relay's activated flag
                    // from the current state carries over, e.g. canStartStopValid false gives
                    // currSt.p4RelayActivated.
                    val p4ActivatedFinal = if (canStartStopValid) canStartStopOff else currSt.p4RelayActivated
                    // Both key spellings are accepted; the all-lowercase one is tried first.
                    val espnowSent = (json["espnowSent"] ?: json["espNowSent"])?.jsonPrimitive?.intOrNull ?: 0
                    val espnowAcked = (json["espnowAcked"] ?: json["espNowAcked"])?.jsonPrimitive?.intOrNull ?: 0

                    // Mapping extended dashboard variables
                    val oilTemp = json["oilTempC"]?.jsonPrimitive?.intOrNull ?: -40
                    // With the key absent, the default -40 fails the -35 check, so oil temperature
                    // counts as invalid.
                    val oilTempValid = json["oilTempValid"]?.jsonPrimitive?.booleanOrNull ?: (oilTemp > -35)
                    val oilLevel = json["oilLevelMm"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val oilLevelValid = json["oilLevelValid"]?.jsonPrimitive?.booleanOrNull ?: false
                    val oilPress = json["oilPressureKpa"]?.jsonPrimitive?.intOrNull ?: 0
                    // Same fallback: only a pressure above 0 counts as valid when the flag is
                    // absent.
                    val oilPressValid = json["oilPressureValid"]?.jsonPrimitive?.booleanOrNull ?: (oilPress > 0)
                    val fuelRail = json["fuelRailBar"]?.jsonPrimitive?.intOrNull ?: 0
                    val frpTgt = json["frpTargetBar"]?.jsonPrimitive?.intOrNull ?: 0
                    // A missing target defaults to 0 and is then invalid.
                    val frpTgtValid = json["frpTargetValid"]?.jsonPrimitive?.booleanOrNull ?: (frpTgt > 0)
                    val massAir = json["mafGps"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val egt = json["egtTempC"]?.jsonPrimitive?.intOrNull ?: 0
                    val iat = json["intakeTempC"]?.jsonPrimitive?.intOrNull ?: 0
                    val load = json["engineLoadPct"]?.jsonPrimitive?.intOrNull ?: 0
                    val pedalPct = json["pedalPct"]?.jsonPrimitive?.intOrNull ?: 0
                    val dpfDp = json["dpfDiffPressKpa"]?.jsonPrimitive?.intOrNull ?: 0
                    val dpfSoot = json["dpfSootMass"]?.jsonPrimitive?.intOrNull ?: 0
                    val gear = json["gear"]?.jsonPrimitive?.intOrNull ?: 0

                    val fuelRateLh = json["fuelRateLh"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val fuelL100kmSrv = json["fuelL100km"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val fuelUkMpgSrv = json["fuelUkMpg"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val injMm3 = json["injMm3"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val injValid = json["injValid"]?.jsonPrimitive?.booleanOrNull ?: false
                    val fuelTempCDongle = json["fuelTempC"]?.jsonPrimitive?.intOrNull ?: 0
                    val fuelTempValid = json["fuelTempValid"]?.jsonPrimitive?.booleanOrNull ?: false
                    val vgtAct = json["vgtVaneActualPct"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val vgtTgt = json["vgtVaneTargetPct"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val vgtValid = json["vgtValid"]?.jsonPrimitive?.booleanOrNull ?: false
                    val brakeKpa = json["brakePressKpa"]?.jsonPrimitive?.intOrNull ?: 0
                    val brakeKpaValid = json["brakePressValid"]?.jsonPrimitive?.booleanOrNull ?: false
                    val brakeOn = json["brakeSwitchOn"]?.jsonPrimitive?.booleanOrNull ?: false
                    val ibsCurr = json["ibsBattCurrentA"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val ibsCurrValid = json["ibsBattCurrValid"]?.jsonPrimitive?.booleanOrNull ?: false
                    val ibsTemp = json["ibsBattTempC"]?.jsonPrimitive?.intOrNull ?: 0
                    val soc = json["ibsSocPct"]?.jsonPrimitive?.intOrNull ?: 255
                    val battMv = json["ibsBattMv"]?.jsonPrimitive?.intOrNull ?: 0
                    val pbVolt = json["pbVolt"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val pbVoltValid = json["pbVoltValid"]?.jsonPrimitive?.booleanOrNull ?: false
                    // These dongle-timed sprint results are merged into the local 0-100 km/h timer
                    // below.
                    val last0to100Ext = json["last0to100Sec"]?.jsonPrimitive?.floatOrNull ?: 0f
                    val best0to100Ext = json["best0to100Sec"]?.jsonPrimitive?.floatOrNull ?: 0f

                    // Each fault-code string defaults to NONE when its key is absent.
                    val dtcCode = json["dtcCode"]?.jsonPrimitive?.content ?: "NONE"
                    val pendingDtcCode = json["pendingDtcCode"]?.jsonPrimitive?.content ?: "NONE"
                    val udsDtcCode = json["udsDtcCode"]?.jsonPrimitive?.content ?: "NONE"
                    val udsDtcStatus = json["udsDtcStatus"]?.jsonPrimitive?.intOrNull ?: 0
                    val diagFlags = json["diagFlags"]?.jsonPrimitive?.intOrNull ?: 0
                    val faultMask = json["extFaultMask"]?.jsonPrimitive?.intOrNull ?: 0
                    val canState = json["canState"]?.jsonPrimitive?.intOrNull ?: 0
                    val canRxFrames = json["canRxFrames"]?.jsonPrimitive?.longOrNull ?: 0L
                    val canBusOffCount = json["canBusOffCount"]?.jsonPrimitive?.longOrNull ?: 0L
                    // Without a profileId key, the profile in settings is used, so the frame keeps
                    // the current profile.
                    val profileServerId = json["profileId"]?.jsonPrimitive?.intOrNull ?: settings.vehicleProfile.serverProfileId
                    val overboostLimit = json["overboostLimit"]?.jsonPrimitive?.floatOrNull ?: 0f

                    // Parse custom PIDs
                    val parsedCustomPids = mutableMapOf<String, CustomPidLive>()
                    // A customPids value that isn't an object is ignored, leaving the map empty.
                    val customPidsObj = json["customPids"] as? JsonObject
                    if (customPidsObj != null) {
                        for ((key, valObj) in customPidsObj) {
                            // Entries that aren't objects are skipped one at a time; the rest
                            // still parse.
                            val pObj = valObj as? JsonObject ?: continue
                            // Keyed by the JSON key, which also stands in as the label when none
                            // is given.
                            parsedCustomPids[key] = CustomPidLive(
                                key = key,
                                label = pObj["label"]?.jsonPrimitive?.content ?: key,
                                value = pObj["val"]?.jsonPrimitive?.floatOrNull ?: 0f,
                                flagOn = pObj["on"]?.jsonPrimitive?.booleanOrNull ?: false,
                                isBitFlag = pObj["bitflag"]?.jsonPrimitive?.booleanOrNull ?: false,
                                unit = pObj["unit"]?.jsonPrimitive?.content ?: "",
                                valid = pObj["valid"]?.jsonPrimitive?.booleanOrNull ?: false
                            )
                        }
                    }

                    // The dongle's profile id overwrites the setting only when the key is present
                    // and nowMs is past TelemetryManager.suppressProfilePullUntilMs.
                    if (nowMs > TelemetryManager.suppressProfilePullUntilMs && json["profileId"] != null) {
                        val syncedProf = VehicleProfile.fromServerId(profileServerId)
                        // Written only when the id differs, so the setting isn't rewritten on
                        // every 200 ms pass.
                        if (syncedProf.id != settings.vehicleProfileId) {
                            settings.vehicleProfileId = syncedProf.id
                        }
                    }

                    // Above 300 rpm the engine counts as running; this gates trip totals, sprint
                    // timers and the min/max calls.
                    val engineRunning = rpm > 300f
                    // km/h to mph: 100 km/h is about 62.1 mph.
                    val speedMph = speedKmh * 0.621371f
                    val nowFuelMs = System.currentTimeMillis()
                    // The first sample only seeds the timestamp, so the first interval is 0 and
                    // adds nothing.
                    if (TelemetryManager.lastFuelSampleMs == 0L) TelemetryManager.lastFuelSampleMs = nowFuelMs
                    // Clamped to 0–2 s: after a 10 s outage only 2 s of fuel and distance are
                    // added, and a clock that moved back adds nothing.
                    val fuelDtSec = ((nowFuelMs - TelemetryManager.lastFuelSampleMs) / 1000f).coerceIn(0f, 2f)
                    TelemetryManager.lastFuelSampleMs = nowFuelMs

                    if (engineRunning) {
                        // L/h ÷ 3600 × seconds: 7.2 L/h over 0.5 s adds 0.001 L; negative rates
                        // are treated as 0.
                        TelemetryManager.tripFuelLiters += fuelRateLh.coerceAtLeast(0f) / 3600f * fuelDtSec
                        // Below 3 km/h no distance is added, so crawling or sensor noise doesn't
                        // grow the trip.
                        if (speedKmh >= 3f) {
                            TelemetryManager.tripDistanceMiles += speedMph / 3600f * fuelDtSec
                        }
                    }

                    // Litres to UK gallons
                    val tripFuelUkGal = TelemetryManager.tripFuelLiters / 4.54609f
                    // Needs more than 0.002 gal and 0.03 miles, so tiny divisors can't give wild
                    // ratios; the result is capped at 199.9. Example: 0.5 miles on 0.01 gal gives
                    // 50 mpg.
                    val tripMpg = if (tripFuelUkGal > 0.002f && TelemetryManager.tripDistanceMiles > 0.03f) {
                        (TelemetryManager.tripDistanceMiles / tripFuelUkGal).coerceIn(0f, 199.9f)
                    } else 0f

                    // All timers share nowFuelMs as the sample time; the mph timers get speedMph,
                    // and the km/h timer gets speedKmh.
                    val sprint0to60 = TelemetryManager.timer0to60Mph.update(speedMph, nowFuelMs, engineRunning)
                    val sprint30to60 = TelemetryManager.timer30to60Mph.update(speedMph, nowFuelMs, engineRunning)
                    val sprint0to100Kmh = TelemetryManager.timer0to100Kmh.update(speedKmh, nowFuelMs, engineRunning)
                    val sprint0to100KmhMerged = TelemetryManager.timer0to100Kmh.mergeExternal(last0to100Ext, best0to100Ext)
                    val sprint30to100 = TelemetryManager.timer30to100Mph.update(speedMph, nowFuelMs, engineRunning)
                    val sprint0to100Mph = TelemetryManager.timer0to100Mph.update(speedMph, nowFuelMs, engineRunning)

                    // Peaks only ever rise here and, unlike the min/max calls, aren't gated on the
                    // engine running.
                    TelemetryManager.peakBoostBar = max(TelemetryManager.peakBoostBar, boostBar)
                    TelemetryManager.peakTorqueNm = max(TelemetryManager.peakTorqueNm, torqueNm)
                    TelemetryManager.peakHorsepower = max(TelemetryManager.peakHorsepower, horsepower)
                    TelemetryManager.peakRpm = max(TelemetryManager.peakRpm, rpm)
                    TelemetryManager.maxSpeedMph = max(TelemetryManager.maxSpeedMph, speedMph)

                    // Track min/max battery voltage from the live reading
                    if (battPackV >= 5f) {
                        if (battPackV < TelemetryManager.minBatteryVoltage) {
                            TelemetryManager.minBatteryVoltage = battPackV
                        }
                        if (battPackV > TelemetryManager.maxBatteryVoltage) {
                            TelemetryManager.maxBatteryVoltage = battPackV
                        }
                    }

                    // Also fold in the min/max reported by the dongle
                    if (battMinV >= 5f && battMinV < TelemetryManager.minBatteryVoltage) {
                        TelemetryManager.minBatteryVoltage = battMinV
                    }
                    if (battMaxV >= 5f && battMaxV > TelemetryManager.maxBatteryVoltage) {
                        TelemetryManager.maxBatteryVoltage = battMaxV
                    }

                    // Float.MAX_VALUE means no minimum recorded yet and is shown as 0.
                    val trackedBattMin = if (TelemetryManager.minBatteryVoltage < Float.MAX_VALUE) TelemetryManager.minBatteryVoltage else 0f
                    val trackedBattMax = TelemetryManager.maxBatteryVoltage

                    // True MAP is preferred when flagged valid and above 10 kPa; otherwise the
                    // integer MAP is used.
                    val effectiveMapKpa = if (trueMapValid && trueMapKpa > 10f) trueMapKpa else mapKpa.toFloat()
                    // The third argument is each signal's validity gate, built from its flag or a
                    // plausibility threshold; the fourth and fifth are passed as given.
                    TelemetryManager.trackMinMax("boost", boostBar, true, false, engineRunning)
                    TelemetryManager.trackMinMax("torque", torqueNm, true, false, engineRunning)
                    TelemetryManager.trackMinMax("hp", horsepower, true, false, engineRunning)
                    TelemetryManager.trackMinMax("rpm", rpm, true, false, engineRunning)
                    TelemetryManager.trackMinMax("speed_mph", speedMph, true, true, engineRunning)
                    // Coolant is accepted while the engine runs, or when the reading is above -35.
                    TelemetryManager.trackMinMax("coolant", coolantTempC, engineRunning || coolantTempC > -35f, true, engineRunning)
                    TelemetryManager.trackMinMax("oil_temp", oilTemp.toFloat(), oilTempValid && oilTemp > -35, true, engineRunning)
                    TelemetryManager.trackMinMax("oil_level", oilLevel, oilLevelValid, true, engineRunning)
                    TelemetryManager.trackMinMax("oil_press", oilPress.toFloat(), oilPressValid && oilPress > 0, false, engineRunning)
                    TelemetryManager.trackMinMax("fuel_rail", fuelRail.toFloat(), fuelRail > 0, false, engineRunning)
                    TelemetryManager.trackMinMax("true_map", effectiveMapKpa, effectiveMapKpa > 10f, false, engineRunning)
                    TelemetryManager.trackMinMax("baro", baroKpa.toFloat(), baroKpa > 50, true, engineRunning)
                    TelemetryManager.trackMinMax("maf", massAir, true, false, engineRunning)
                    TelemetryManager.trackMinMax("egt", egt.toFloat(), egt > -30, true, engineRunning)
                    TelemetryManager.trackMinMax("iat", iat.toFloat(), iat > -35, true, engineRunning)
                    TelemetryManager.trackMinMax("load", load.toFloat(), true, false, engineRunning)
                    TelemetryManager.trackMinMax("pedal", pedalPct.toFloat(), true, true, engineRunning)
                    TelemetryManager.trackMinMax("dpf_dp", dpfDp.toFloat(), true, false, engineRunning)
                    TelemetryManager.trackMinMax("fuel_rate", fuelRateLh, engineRunning, false, engineRunning)
                    // Fuel economy counts only when moving at 5 km/h or more, burning at least
                    // 0.08 L/h, with a value above 0.5.
                    TelemetryManager.trackMinMax(
                        "uk_mpg", fuelUkMpgSrv,
                        engineRunning && speedKmh >= 5f && fuelRateLh >= 0.08f && fuelUkMpgSrv > 0.5f,
                        false, engineRunning,
                    )
                    TelemetryManager.trackMinMax("inj_qty", injMm3, injValid && engineRunning, false, engineRunning)
                    TelemetryManager.trackMinMax("fuel_temp", fuelTempCDongle.toFloat(), fuelTempValid, true, engineRunning)
                    TelemetryManager.trackMinMax("vgt_act", vgtAct, vgtValid, false, engineRunning)
                    TelemetryManager.trackMinMax("vgt_tgt", vgtTgt, vgtValid, false, engineRunning)
                    TelemetryManager.trackMinMax("brake_press", brakeKpa.toFloat(), brakeKpaValid, true, engineRunning)
                    TelemetryManager.trackMinMax("ibs_curr", ibsCurr, ibsCurrValid, true, engineRunning)
                    TelemetryManager.trackMinMax("pb_volt", pbVolt, pbVoltValid, true, engineRunning)

                    // Track battery voltage, plus the tracked min/max
                    TelemetryManager.trackMinMax("batt", battPackV, battPackV >= 5f, true, engineRunning)
                    if (trackedBattMin >= 5f) {
                        TelemetryManager.trackMinMax("batt", trackedBattMin, true, true, engineRunning)
                    }
                    if (trackedBattMax >= 5f) {
                        TelemetryManager.trackMinMax("batt", trackedBattMax, true, true, engineRunning)
                    }

                    // The host that answered becomes the sticky endpoint, so a rotated candidate
                    // that works becomes the one tried first.
                    currentEndpoint = endpointToTry
                    // Exposes the working host through TelemetryManager.
                    TelemetryManager.activeDongleHost = endpointToTry
                    consecutiveFailures = 0
                    hasHadSuccessfulConnection = true

                    var debugStr = "ESP32-S3 Live CAN Connected ("
                    if (version > 0) debugStr += "v$version • "
                    debugStr += "$endpointToTry)"

                    // While the local timer is running its live state is shown; otherwise the
                    // merged result with the dongle's times is shown.
                    val activeCurr = if (sprint0to100Kmh.state == SprintTimerStatus.RUNNING) sprint0to100Kmh else sprint0to100KmhMerged
                    // Built after every trackMinMax call of this pass, so the snapshots include
                    // this frame.
                    val minMaxSnap = TelemetryManager.buildMinMaxSnapshot()
                    val histSnap = TelemetryManager.buildHistorySnapshot()

                    // Relay fields come from currSt; relayOnline and relayPulseCount repeat the p4
                    // values under other names.
                    val finalTelemetry = VehicleTelemetry(
                        isConnected = true,
                        isSimulating = false,
                        rpm = rpm,
                        peakRpm = TelemetryManager.peakRpm,
                        speedKmh = speedKmh,
                        maxSpeedMph = TelemetryManager.maxSpeedMph,
                        coolantTempC = coolantTempC,
                        mapKpa = mapKpa,
                        trueMapKpa = trueMapKpa,
                        trueMapValid = trueMapValid,
                        mapTargetKpa = mapTargetKpa,
                        mapTargetValid = mapTargetValid,
                        baroKpa = baroKpa,
                        boostBar = boostBar,
                        boostPsi = boostPsi,
                        expectedBoostBar = expectedBoostBar,
                        peakBoostBar = TelemetryManager.peakBoostBar,
                        torqueNm = torqueNm,
                        peakTorqueNm = TelemetryManager.peakTorqueNm,
                        horsepower = horsepower,
                        peakHorsepower = TelemetryManager.peakHorsepower,
                        batteryVoltage = battPackV,
                        battMinV = trackedBattMin,
                        battMaxV = trackedBattMax,
                        startStopDefeated = p4ActivatedFinal,
                        canStartStopValid = canStartStopValid,
                        canStartStopOff = canStartStopOff,
                        p4RelayOnline = currSt.p4RelayOnline,
                        p4RelayPulseCount = currSt.p4RelayPulseCount,
                        relayOnline = currSt.p4RelayOnline,
                        p4RelayActivated = currSt.p4RelayActivated,
                        p4RelayActive = currSt.p4RelayActive,
                        relayPulseCount = currSt.p4RelayPulseCount,
                        p4RelayLastReason = currSt.p4RelayLastReason,
                        p4RelayOverride = currSt.p4RelayOverride,
                        espNowSent = espnowSent,
                        espNowAcked = espnowAcked,
                        dongleVersion = version,
                        dongleIp = endpointToTry,
                        garagePacketsLogged = TelemetryManager.garagePacketsLogged,
                        oilTempC = oilTemp,
                        oilTempValid = oilTempValid,
                        oilLevelMm = oilLevel,
                        oilLevelValid = oilLevelValid,
                        oilPressureKpa = oilPress,
                        oilPressureValid = oilPressValid,
                        fuelRailBar = fuelRail,
                        frpTargetBar = frpTgt,
                        frpTargetValid = frpTgtValid,
                        mafGps = massAir,
                        egtTempC = egt,
                        intakeTempC = iat,
                        engineLoadPct = load,
                        pedalPct = pedalPct,
                        dpfDiffPressKpa = dpfDp,
                        dpfSootMass = dpfSoot,
                        gear = gear,
                        fuelRateLh = fuelRateLh,
                        fuelL100km = fuelL100kmSrv,
                        fuelUkMpg = fuelUkMpgSrv,
                        injMm3 = injMm3,
                        injValid = injValid,
                        fuelTempC = fuelTempCDongle,
                        fuelTempValid = fuelTempValid,
                        vgtVaneActualPct = vgtAct,
                        vgtVaneTargetPct = vgtTgt,
                        vgtValid = vgtValid,
                        brakePressKpa = brakeKpa,
                        brakePressValid = brakeKpaValid,
                        brakeSwitchOn = brakeOn,
                        ibsBattCurrentA = ibsCurr,
                        ibsBattCurrValid = ibsCurrValid,
                        ibsBattTempC = ibsTemp,
                        ibsSocPct = soc,
                        ibsBattMv = battMv,
                        pbVolt = pbVolt,
                        pbVoltValid = pbVoltValid,
                        tripFuelLiters = TelemetryManager.tripFuelLiters,
                        tripDistanceMiles = TelemetryManager.tripDistanceMiles,
                        tripAvgUkMpg = tripMpg,
                        sprint0to60Mph = sprint0to60,
                        sprint30to60Mph = sprint30to60,
                        sprint0to100Kmh = activeCurr,
                        sprint30to100Mph = sprint30to100,
                        sprint0to100Mph = sprint0to100Mph,
                        pidMinMax = minMaxSnap,
                        dtcCode = dtcCode,
                        pendingDtcCode = pendingDtcCode,
                        udsDtcCode = udsDtcCode,
                        udsDtcStatus = udsDtcStatus,
                        diagFlags = diagFlags,
                        extFaultMask = faultMask,
                        canState = canState,
                        canRxFrames = canRxFrames,
                        canBusOffCount = canBusOffCount,
                        profileId = profileServerId,
                        overboostLimit = overboostLimit,
                        profile = VehicleProfile.fromServerId(profileServerId),
                        customPids = parsedCustomPids,
                        pidHistory = histSnap,
                        battSenseSource = battSenseSource,
                        parkedDrainVPerHr = parkedDrainVPerHr,
                        parkedAlertState = parkedAlertState,
                        statusMessage = debugStr
                    )
                    // The state is published before the garage forward, so the UI update does not
                    // wait on that call. A frame read after stopAll() is dropped, not published.
                    scope.ensureActive()
                    // Replaces the whole published state in one assignment, so readers never see a
                    // half-built frame.
                    TelemetryManager._telemetryState.value = finalTelemetry
                    // Garage settings are read on each pass, so a change applies to the next
                    // frame.
                    TelemetryManager.maybeForwardToGarageServer(
                        settings.garageSyncEnabled,
                        settings.garageServerUrl,
                        finalTelemetry,
                    )
                } else {
                    // A non-200 reply counts like a network error for rotation and discovery.
                    consecutiveFailures++
                    if (!hasHadSuccessfulConnection || consecutiveFailures >= 6) {
                        // Reading responseCode again returns the code already received and doesn't
                        // send another request.
                        TelemetryManager._telemetryState.value = TelemetryManager._telemetryState.value.copy(
                            isConnected = false,
                            statusMessage = "ESP32 HTTP ${connection.responseCode} ($endpointToTry)"
                        )
                        // Staying false after 6 failures makes every later failure, and the
                        // discovery message, show until the next success.
                        hasHadSuccessfulConnection = false
                    }
                }

            } catch (e: Exception) {
                // On the JVM, the coroutine CancellationException is this class, so a cancelled
                // scope ends the loop here instead of counting as a failure.
                if (e is CancellationException) throw e
                // Covers timeouts, refused connections and parse errors alike.
                consecutiveFailures++
                if (!hasHadSuccessfulConnection || consecutiveFailures >= 6) {
                    hasHadSuccessfulConnection = false
                    // Unlike the non-200 branch, this also records the host that failed in
                    // dongleIp.
                    TelemetryManager._telemetryState.value = TelemetryManager._telemetryState.value.copy(
                        isConnected = false,
                        dongleIp = endpointToTry,
                        statusMessage = "ESP32 Unreachable (${endpointToTry}) • Reconnecting..."
                    )
                }
            } finally {
                // Runs on every path, including the cancellation rethrow, so no connection
                // outlives its pass.
                connection?.disconnect()
            }

            // The pause is cancellable, so stopping the scope also ends the loop here; a healthy
            // link polls about five times a second plus request time.
            delay(200L)
        }
    }

}

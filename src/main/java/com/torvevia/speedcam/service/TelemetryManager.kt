/*
 * Keeps one StateFlow of vehicle telemetry plus the session accumulators behind it: peaks, trip
 * totals, per-key min, max, average and history, and five sprint timers, which the reset functions
 * clear and then mirror into the flow. Every writer replaces the flow value with a copy of the
 * current one, so fields a write does not name keep their earlier values. Network work is launched
 * on one shared IO scope and handed to helper classes such as Esp32Poller and P4RelayPollingLoop.
 * Starting ESP32 polling cancels any earlier poll, and stopAll cancels the running jobs and zeroes
 * the live readings while keeping peaks, trip totals and the profile.
 */
package com.torvevia.speedcam.service

import android.content.Context
import android.util.Log
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.PidMinMax
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.data.SprintTimerSnapshot
import com.torvevia.speedcam.data.SprintTimerStatus
import com.torvevia.speedcam.data.VehicleProfile
import com.torvevia.speedcam.data.VehicleTelemetry
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Singleton that:
 *  1. Polls an ESP32‑S3 OBD dongle over HTTP
 *  2. Exposes a StateFlow consumed by the HUD and screens
 */
object TelemetryManager {

    /**
     * SupervisorJob keeps a failed child from cancelling the scope or its sibling jobs, and
     * Dispatchers.IO suits the blocking HttpURLConnection calls.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * With ignoreUnknownKeys, JSON that carries fields unknown to the target class still decodes
     * instead of throwing.
     */
    internal val jsonParser = Json { ignoreUnknownKeys = true }

    internal val _telemetryState = MutableStateFlow(VehicleTelemetry())
    /**
     * Read-only view for collectors; only code in this module writes through the mutable flow.
     */
    val telemetryState: StateFlow<VehicleTelemetry> = _telemetryState.asStateFlow()

    /**
     * Kept so that a restart or stopAll can cancel the running poll.
     */
    private var pollingJob: Job? = null
    private var simulationJob: Job? = null

    private const val TAG = "TelemetryManager"
    /** Last reachable ESP32 dongle host. */
    @Volatile
    internal var activeDongleHost: String? = null
    internal var garagePacketsLogged = 0
    /**
     * Time of the last telemetry forward. Starting at 0 lets the first sample through the 2 s
     * throttle in maybeForwardToGarageServer.
     */
    private var lastGarageSyncMs: Long = 0L
    // ── Peak tracking (manual peak during session) ──────────────
    internal var peakBoostBar = 0f
    internal var peakTorqueNm = 0f
    internal var peakHorsepower = 0f
    internal var peakRpm = 0f
    /**
     * Trip totals are cleared only by resetTripAndTimers, not by resetPeaks.
     */
    internal var tripDistanceMiles = 0f
    internal var tripFuelLiters = 0f
    internal var lastFuelSampleMs: Long = 0L
    internal var maxSpeedMph = 0f

    /**
     * Starts at Float.MAX_VALUE so the first reading becomes the minimum; resetPeaks restores this
     * value but publishes battMinV as 0f.
     */
    internal var minBatteryVoltage = Float.MAX_VALUE
    internal var maxBatteryVoltage = 0f

    // ── Session min/max tracking for dynamic PID testing ────────
    private val minTracker = mutableMapOf<String, Float>()
    /**
     * The four trackers share one string key per reading, and buildMinMaxSnapshot joins them by
     * that key.
     */
    private val maxTracker = mutableMapOf<String, Float>()
    private val sumTracker = mutableMapOf<String, Double>()
    private val countTracker = mutableMapOf<String, Long>()
    private val historyTracker = mutableMapOf<String, ArrayDeque<Float>>()
    /**
     * Cap on stored history per key; with a full deque, adding a value drops the oldest.
     */
    private val HISTORY_MAX_POINTS = 72

    // ── Sprint timers (race-style 0–60 etc.) ────────────────────
    internal val timer0to60Mph = SprintRangeTimer(
        armBelow = 1.5f, startThreshold = 2f, targetThreshold = 60f, abortBelow = 1f, minValidSec = 1.5f, maxValidSec = 45f
    )
    /**
     * Arming below 28 makes a car already above 30 drop below 28 first, and aborting only below 26
     * stops a dip to 29 from ending a run.
     */
    internal val timer30to60Mph = SprintRangeTimer(
        armBelow = 28f, startThreshold = 30f, targetThreshold = 60f, abortBelow = 26f, minValidSec = 0.5f, maxValidSec = 45f
    )
    /**
     * Thresholds are compared to whatever speed value the caller passes, so this timer is only
     * meaningful when fed km/h.
     */
    internal val timer0to100Kmh = SprintRangeTimer(
        armBelow = 2f, startThreshold = 2.5f, targetThreshold = 100f, abortBelow = 1.5f, minValidSec = 1.5f, maxValidSec = 45f
    )
    /**
     * The longer target gets a wider valid window, 2 to 90 s, than the 30 to 60 timer.
     */
    internal val timer30to100Mph = SprintRangeTimer(
        armBelow = 28f, startThreshold = 30f, targetThreshold = 100f, abortBelow = 26f, minValidSec = 2f, maxValidSec = 90f
    )
    internal val timer0to100Mph = SprintRangeTimer(
        armBelow = 1.5f, startThreshold = 2f, targetThreshold = 100f, abortBelow = 1f, minValidSec = 3f, maxValidSec = 90f
    )

    /**
     * Max and history take every valid finite value, but min, sum and count only take values while
     * the engine runs or allowMinWhenIdle is set. So an idle reading of 0 can appear in the
     * history without becoming the minimum or pulling down the average.
     */
    internal fun trackMinMax(key: String, value: Float, valid: Boolean, allowMinWhenIdle: Boolean, engineRunning: Boolean) {
        // NaN or infinite readings are dropped before any comparison, so they never become a max,
        // a min or part of the sum.
        if (!valid || value.isInfinite() || value.isNaN()) return

        // The first value for a key sets its max; later values replace it only when larger.
        maxTracker[key]?.let { if (value > it) maxTracker[key] = value }
            ?: run { maxTracker[key] = value }

        if (allowMinWhenIdle || engineRunning) {
            minTracker[key]?.let { if (value < it) minTracker[key] = value }
                ?: run { minTracker[key] = value }
            // Sum is kept as a Double to limit rounding drift over long sessions; the average is
            // derived later as sum divided by count.
            sumTracker[key] = (sumTracker[key] ?: 0.0) + value.toDouble()
            countTracker[key] = (countTracker[key] ?: 0L) + 1L
        }

        val hist = historyTracker.getOrPut(key) { ArrayDeque() }
        // Dropping the oldest point before appending keeps at most 72 values, newest last.
        if (hist.size >= HISTORY_MAX_POINTS) hist.removeFirst()
        hist.addLast(value)
    }

    internal fun buildMinMaxSnapshot(): Map<String, PidMinMax> {
        // Keys are the union of all trackers, so a key seen only while idle has a max but a null
        // min and a null avg.
        val keys = (minTracker.keys + maxTracker.keys + countTracker.keys).distinct()
        // Example: sum 30.0 and count 3 give avg 10.0; a missing or zero count gives a null avg
        // instead of dividing by zero.
        return keys.associateWith { k ->
            PidMinMax(
                min = minTracker[k],
                max = maxTracker[k],
                avg = countTracker[k]?.takeIf { it > 0L }?.let { ((sumTracker[k] ?: 0.0) / it).toFloat() }
            )
        }
    }

    /**
     * Each deque is copied into a new list, so later tracking does not change a snapshot already
     * published.
     */
    internal fun buildHistorySnapshot(): Map<String, List<Float>> =
        historyTracker.mapValues { it.value.toList() }

    fun startEsp32Polling(context: Context) {
        // Both earlier jobs are cancelled first so that only one poll loop writes the telemetry
        // state.
        simulationJob?.cancel()
        simulationJob = null
        pollingJob?.cancel()

        val appCtx = context.applicationContext
        val repo = SpeedCameraRepository.getInstance(appCtx)
        val settings = repo.settings
        // A blank host setting falls back to the mDNS-style default name.
        val host = settings.esp32DongleHost.ifBlank { "obd-dongle.local" }

        // The connecting status and target host are published before any network call, so screens
        // show progress at once.
        _telemetryState.value = _telemetryState.value.copy(
            isConnected = false,
            dongleIp = host,
            profile = settings.vehicleProfile,
            statusMessage = "Connecting to ESP32-S3 ($host)..."
        )

        pollingJob = scope.launch {
            try {
                pollEsp32Dongle(host, settings, appCtx)
            } catch (e: Exception) {
                // A cancelled poll (stopAll or a restart) is no error and leaves the state to the canceller.
                if (e is CancellationException) throw e
                Log.e(TAG, "ESP32 polling error", e)
                // Any non-cancellation failure ends the poll and leaves a disconnected state that
                // carries the exception message.
                _telemetryState.value = _telemetryState.value.copy(
                    isConnected = false,
                    statusMessage = "ESP32 error: ${e.message}"
                )
            }
        }
    }

    /** Live vehicle CAN data only — demo simulation is disabled. */
    fun startN22BSimulation(context: Context) {
        // No simulation job is started; the call only logs.
        Log.i(TAG, "Demo simulation disabled — only live vehicle CAN data is supported.")
    }

    fun stopAll() {
        pollingJob?.cancel()
        pollingJob = null
        simulationJob?.cancel()
        simulationJob = null
        // The relay job is cancelled but not cleared; startP4RelayPolling checks isActive, so it
        // can still start a new one afterwards.
        p4RelayPollingJob?.cancel()
        // Only live readings are zeroed; peaks, trip totals, sprint results and the profile stay
        // in the state.
        _telemetryState.value = _telemetryState.value.copy(
            isConnected = false,
            boostBar = 0f,
            boostPsi = 0f,
            speedKmh = 0f,
            torqueNm = 0f,
            rpm = 0f,
            engineLoadPct = 0,
            coolantTempC = 0f,
            intakeTempC = 0,
            horsepower = 0f,
            batteryVoltage = 0f,
            pedalPct = 0,
            statusMessage = "OBD Disconnected • Ready to connect"
        )
    }

    /**
     * Clears both the peak fields and every per-key tracker, then publishes zeros and empty maps
     * to the flow.
     */
    fun resetPeaks(syncToFleet: Boolean = true) {
        peakBoostBar = 0f
        peakTorqueNm = 0f
        peakHorsepower = 0f
        peakRpm = 0f
        maxSpeedMph = 0f
        minBatteryVoltage = Float.MAX_VALUE
        maxBatteryVoltage = 0f
        minTracker.clear()
        maxTracker.clear()
        sumTracker.clear()
        countTracker.clear()
        historyTracker.clear()
        _telemetryState.value = _telemetryState.value.copy(
            peakBoostBar = 0f,
            peakTorqueNm = 0f,
            peakHorsepower = 0f,
            peakRpm = 0f,
            maxSpeedMph = 0f,
            battMinV = 0f,
            battMaxV = 0f,
            pidMinMax = emptyMap(),
            pidHistory = emptyMap()
        )
        if (syncToFleet) {
            // The fleet push runs after the local state has been cleared and does not block the
            // caller.
            scope.launch { pushPeaksToFleet() }
        }
    }

    fun resetTripAndTimers() {
        tripFuelLiters = 0f
        tripDistanceMiles = 0f
        // The fuel sample time is set to now rather than 0 when the trip resets.
        lastFuelSampleMs = System.currentTimeMillis()
        maxSpeedMph = 0f
        // reset also clears each timer's best and last times, not just the run in progress.
        timer0to60Mph.reset()
        timer30to60Mph.reset()
        timer0to100Kmh.reset()
        timer30to100Mph.reset()
        timer0to100Mph.reset()
        _telemetryState.value = _telemetryState.value.copy(
            maxSpeedMph = 0f,
            tripFuelLiters = 0f,
            tripDistanceMiles = 0f,
            sprint0to60Mph = SprintTimerSnapshot(),
            sprint30to60Mph = SprintTimerSnapshot(),
            sprint0to100Kmh = SprintTimerSnapshot(),
            sprint30to100Mph = SprintTimerSnapshot(),
            sprint0to100Mph = SprintTimerSnapshot()
        )
    }

    /**
     * Time of the last accepted start-stop toggle, used for the 1.2 s debounce.
     */
    @Volatile
    private var lastStartStopToggleMs: Long = 0L
    @Volatile
    internal var suppressProfilePullUntilMs: Long = 0L
    private var p4RelayPollingJob: Job? = null

    /** Skip profile pull briefly after pushing a profile. */
    fun isProfilePullSuppressed(): Boolean = System.currentTimeMillis() <= suppressProfilePullUntilMs

    /** Push a garage profile to the fleet. */
    fun pushProfileToFleet(context: Context, profile: VehicleProfile) {
        // Opens a 5 s window in which isProfilePullSuppressed returns true, so a fleet pull right
        // after this push is skipped.
        suppressProfilePullUntilMs = System.currentTimeMillis() + 5_000L
        val appCtx = context.applicationContext
        val repo = SpeedCameraRepository.getInstance(appCtx)
        val settings = repo.settings
        // The chosen profile id is persisted before the state update and the async push.
        settings.vehicleProfileId = profile.id
        _telemetryState.value = _telemetryState.value.copy(
            profileId = profile.serverProfileId,
            profile = profile
        )
        scope.launch { pushProfileToDongle(settings, profile, context) }
    }

    /** Apply a profile pulled from fleet server (avoids push loop). */
    fun applySyncedProfile(context: Context, profile: VehicleProfile, relayToDongle: Boolean = true) {
        val appCtx = context.applicationContext
        val repo = SpeedCameraRepository.getInstance(appCtx)
        val settings = repo.settings
        // The setting is written only when the id differs. This path, unlike pushProfileToFleet,
        // opens no suppression window.
        if (settings.vehicleProfileId != profile.id) {
            settings.vehicleProfileId = profile.id
        }
        _telemetryState.value = _telemetryState.value.copy(
            profileId = profile.serverProfileId,
            profile = profile
        )
        // Passing relayToDongle = false updates the app without sending the profile on to the
        // dongle.
        if (relayToDongle) {
            scope.launch { relayProfileToDongle(settings, profile) }
        }
    }

    fun getActiveDongleBaseUrl(context: Context? = null): String? {
        // The last reachable host wins; otherwise the saved setting is used if a context is given
        // and the setting is not blank.
        val host = activeDongleHost
            ?: context?.applicationContext?.let { SpeedCameraRepository.getInstance(it).settings.esp32DongleHost }
                ?.takeIf { it.isNotBlank() }
            ?: return null
        return if (host.startsWith("http")) host.trimEnd('/') else "http://${host.trimEnd('/')}"
    }

    /** Push PID selection to the active dongle. */
    fun relayPidsToDongle(didMask: Long, pidsSeq: Long, pidsCsv: String) {
        // With no known host the selection is dropped without error.
        val host = activeDongleHost ?: return
        scope.launch { sendPidsToDongle(host, pidsCsv, didMask, pidsSeq) }
    }

    /** Start background polling of the P4 relay unless it is already running. */
    fun startP4RelayPolling() {
        // The isActive check keeps a second call from starting a parallel relay loop.
        if (p4RelayPollingJob?.isActive == true) return
        p4RelayPollingJob = scope.launch { pollP4Relay() }
    }

    /** Poll the P4 relay once. */
    suspend fun pollP4RelayOnce() {
        // Runs on the IO dispatcher whatever context the caller suspends in.
        withContext(Dispatchers.IO) { fetchP4RelayOnce() }
    }

    fun toggleStartStop(context: Context? = null, onResult: ((Boolean, String) -> Unit)? = null) {
        val now = System.currentTimeMillis()
        // Example: after a toggle accepted at 1000 ms, a call at 2000 ms is refused as busy and
        // one at 2300 ms goes through. Refused calls leave the timestamp alone, so the window runs
        // from the last accepted toggle.
        if (now - lastStartStopToggleMs < 1_200L) {
            // The busy report runs on the Main dispatcher, so the callback can touch UI.
            scope.launch(Dispatchers.Main) {
                reportToggleBusy(onResult)
            }
            return
        }
        lastStartStopToggleMs = now
        val appCtx = context?.applicationContext
        scope.launch { toggleStartStopOnDongle(appCtx, onResult) }
    }

    fun toggleEsp32RemoteDemo(host: String) {
        Log.i(TAG, "Remote ESP32 demo toggle is disabled.")
    }

    /** POSTs a JSON payload; true on a 2xx response, false on any error. */
    internal fun postTelemetryJson(targetUrl: String, payload: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            // The 2.5 s connect and read timeouts bound how long a dead endpoint can hold an IO
            // thread.
            conn = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 2500
                readTimeout = 2500
                doOutput = true
                useCaches = false
                // "Connection: close" asks the server not to keep the socket open, and the finally
                // block disconnects in every case.
                setRequestProperty("Connection", "close")
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            conn.responseCode in 200..299
        } catch (e: Exception) {
            false
        } finally {
            conn?.disconnect()
        }
    }

    internal fun maybeForwardToGarageServer(enabled: Boolean, serverUrl: String, tel: VehicleTelemetry) {
        // Forwarding is skipped entirely when disabled or when no server URL is set.
        if (!enabled || serverUrl.isBlank()) return
        val now = System.currentTimeMillis()
        // Throttle forwarding to at most one sample every 2 s
        if (now - lastGarageSyncMs < 2_000L) return
        lastGarageSyncMs = now
        scope.launch { forwardTelemetryToGarage(tel, serverUrl, now) }
    }

    /**
     * Lookup is capped at 1.8 s; on timeout the result is null, the same as not finding the
     * dongle.
     */
    internal suspend fun resolveObdDongleMdns(context: Context): String? =
        withTimeoutOrNull(1_800L) { lookupDongleMdns(context) }

    /** IPv4 "a.b.c." prefixes of local interfaces that may reach the dongle. */
    internal fun getLocalSubnetPrefixes(): List<String> {
        val prefixes = mutableListOf<String>()
        try {
            // Interfaces named like cellular, tunnel, PPP or dummy links are skipped. Only Wi-Fi,
            // hotspot, USB tethering and Ethernet names are scanned.
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return prefixes
            for (nif in interfaces) {
                val name = nif.name.lowercase(Locale.ROOT)
                if (!nif.isUp || nif.isLoopback) continue
                if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("tun") ||
                    name.startsWith("ppp") || name.startsWith("dummy")
                ) continue
                val isLocal = name.startsWith("ap") || name.startsWith("wlan") || name.startsWith("swlan") ||
                    name.startsWith("softap") || name.startsWith("rndis") || name.startsWith("usb") ||
                    name.startsWith("eth")
                if (!isLocal) continue
                for (addr in nif.inetAddresses) {
                    if (addr.isLoopbackAddress || addr !is Inet4Address) continue
                    val hostAddr = addr.hostAddress ?: continue
                    // Only 10.x and 192.168.x addresses are kept; other private ranges are
                    // skipped.
                    if (!hostAddr.startsWith("10.") && !hostAddr.startsWith("192.168.")) continue
                    val lastDot = hostAddr.lastIndexOf('.')
                    if (lastDot > 0) {
                        val prefix = hostAddr.substring(0, lastDot + 1)
                        if (prefix !in prefixes) prefixes.add(prefix)
                    }
                }
            }
        } catch (e: Exception) {
        }
        // If enumeration throws, the prefixes collected before the failure are still returned.
        return prefixes
    }

    /**
     * Probing runs on IO so a caller on the main thread does not block on network calls.
     */
    internal suspend fun probeHostForDongle(host: String): Boolean =
        withContext(Dispatchers.IO) { probeDongleHost(host) }

    internal suspend fun discoverDongleHost(context: Context, candidateList: List<String>): String? =
        withContext(Dispatchers.IO) { scanForDongleHost(context, candidateList) }

    // The helpers' bodies stand in the files beside this one.
    private suspend fun pollEsp32Dongle(host: String, settings: AppSettings, appCtx: Context) =
        coroutineScope { Esp32Poller(host, settings, appCtx).poll(this) }

    /**
     * coroutineScope ties the loop's child coroutines to this call, so cancelling
     * p4RelayPollingJob also cancels them.
     */
    private suspend fun pollP4Relay() = coroutineScope { P4RelayPollingLoop().invoke(this) }

    private suspend fun scanForDongleHost(context: Context, candidateList: List<String>) =
        DongleHostDiscovery(context, candidateList).discover()

    private suspend fun pushPeaksToFleet() = ResetPeaksTask().invoke()

    private suspend fun relayProfileToDongle(settings: AppSettings, profile: VehicleProfile) =
        ApplySyncedProfileAction(settings, profile).send()

    private suspend fun sendPidsToDongle(host: String, pidsCsv: String, didMask: Long, pidsSeq: Long) =
        RelayPidsToDongleTask(host, pidsCsv, didMask, pidsSeq).invoke()

    private suspend fun reportToggleBusy(onResult: ((Boolean, String) -> Unit)?) = ToggleStartStopTask(onResult).invoke()

    private suspend fun toggleStartStopOnDongle(appCtx: Context?, onResult: ((Boolean, String) -> Unit)?) =
        ToggleStartStopRequest(appCtx, onResult)()

    private suspend fun forwardTelemetryToGarage(tel: VehicleTelemetry, serverUrl: String, now: Long) =
        GarageForwardTask(tel, serverUrl, now).send()

    /**
     * State machine for timing a run between two speed thresholds. WAIT_SLOW or DONE moves to
     * READY once speed is at or below armBelow; READY moves to RUNNING when speed rises past
     * startThreshold; RUNNING ends in DONE if the target is reached within the valid time window.
     * Both crossing times are interpolated between samples.
     */
    internal class SprintRangeTimer(
        private val armBelow: Float,
        private val startThreshold: Float,
        private val targetThreshold: Float,
        private val abortBelow: Float,
        private val minValidSec: Float = 0.5f,
        private val maxValidSec: Float = 60f
    ) {
        // A best time at or below 0.01 means no valid run has been recorded yet.
        private var bestSec = 0f
        private var currentSec = 0f
        private var lastSec = 0f
        private var prevMs = 0L
        private var prevSpeed = 0f
        private var startMs = 0L
        private var state = SprintTimerStatus.WAIT_SLOW

        fun reset() {
            state = SprintTimerStatus.WAIT_SLOW
            startMs = 0L
            currentSec = 0f
            lastSec = 0f
            bestSec = 0f
            prevSpeed = 0f
            prevMs = 0L
        }

        fun update(speed: Float, nowMs: Long, engineRunning: Boolean): SprintTimerSnapshot {
            // With the engine off a running run is dropped, while the previous sample still
            // updates so a restart does not interpolate across the gap.
            if (!engineRunning) {
                if (state == SprintTimerStatus.RUNNING) {
                    state = SprintTimerStatus.WAIT_SLOW
                    currentSec = 0f
                }
                prevSpeed = speed
                prevMs = nowMs
                return snapshot()
            }
            // The first sample seeds the previous values, so a start crossing cannot be seen until
            // the second sample.
            if (prevMs == 0L) {
                prevMs = nowMs
                prevSpeed = speed
            }
            when (state) {
                SprintTimerStatus.WAIT_SLOW, SprintTimerStatus.DONE -> {
                    // DONE re-arms the same way, so a new run needs the speed to fall back to
                    // armBelow first.
                    if (speed <= armBelow) state = SprintTimerStatus.READY
                }
                SprintTimerStatus.READY -> {
                    // The start must be crossed upward below the target. A single sample that
                    // jumps past the target sends the timer back to WAIT_SLOW.
                    if (prevSpeed < startThreshold && speed >= startThreshold && speed < targetThreshold) {
                        // Interpolate the moment the start threshold was crossed
                        val dv = speed - prevSpeed
                        // Example: previous 1.0 at 1000 ms, now 3.0 at 1200 ms, threshold 2 gives
                        // frac 0.5, so startMs is 1100 and currentSec is 0.1.
                        val frac = if (dv > 0.01f) ((startThreshold - prevSpeed) / dv).coerceIn(0f, 1f) else 1f
                        startMs = prevMs + ((nowMs - prevMs) * frac).toLong()
                        state = SprintTimerStatus.RUNNING
                        currentSec = ((nowMs - startMs) / 1000f).coerceAtLeast(0f)
                    } else if (speed >= targetThreshold) {
                        state = SprintTimerStatus.WAIT_SLOW
                    }
                }
                SprintTimerStatus.RUNNING -> {
                    if (speed < abortBelow) {
                        // Falling below abortBelow returns straight to READY, since the speed is
                        // already low enough to count as armed.
                        state = SprintTimerStatus.READY
                        currentSec = 0f
                    } else if (speed >= targetThreshold) {
                        // Interpolate the moment the target threshold was crossed
                        val dv = speed - prevSpeed
                        // Example: previous 58 at 5000 ms, now 62 at 5200 ms, target 60 gives
                        // endMs 5100; with startMs 1100 the time is 4.0 s.
                        val frac = if (dv > 0.01f) ((targetThreshold - prevSpeed) / dv).coerceIn(0f, 1f) else 1f
                        val endMs = prevMs + ((nowMs - prevMs) * frac).toLong()
                        val elapsed = (endMs - startMs) / 1000f
                        // A time outside the window is discarded and the timer must slow down
                        // again before another attempt.
                        if (elapsed in minValidSec..maxValidSec) {
                            currentSec = elapsed
                            lastSec = elapsed
                            if (bestSec <= 0.01f || elapsed < bestSec) bestSec = elapsed
                            state = SprintTimerStatus.DONE
                        } else {
                            state = SprintTimerStatus.WAIT_SLOW
                        }
                    } else {
                        currentSec = (nowMs - startMs) / 1000f
                        // A run still under target after maxValidSec is abandoned.
                        if (currentSec > maxValidSec) {
                            state = SprintTimerStatus.WAIT_SLOW
                            currentSec = 0f
                        }
                    }
                }
            }
            // Stored for every engine-on sample, so the next interpolation uses this one as its
            // starting point.
            prevSpeed = speed
            prevMs = nowMs
            return snapshot()
        }

        fun mergeExternal(externalLast: Float, externalBest: Float): SprintTimerSnapshot {
            // An external last time is adopted only if no local run has finished; values of 0.1 or
            // less are ignored.
            if (lastSec <= 0.01f && externalLast > 0.1f) {
                lastSec = externalLast
            }
            // An external best replaces the local one only when no local best exists or it is
            // faster.
            if (externalBest > 0.1f && (bestSec <= 0.01f || externalBest < bestSec)) {
                bestSec = externalBest
            }
            return snapshot()
        }

        fun snapshot(): SprintTimerSnapshot = SprintTimerSnapshot(state, currentSec, lastSec, bestSec)
    }
}

/*
 * Runs a foreground service that turns location fixes, either live from the fused provider or
 * synthetic from a simulation coroutine, into speed camera alerts, trip statistics and
 * notifications. Commands arrive as intents built by the companion helpers and are dispatched in
 * onStartCommand. Every fix goes through processLocationUpdate, which derives speed and bearing,
 * accumulates distance and speed stats, queries and filters nearby cameras, drives tone, voice,
 * vibration and the alert notification, feeds the hotspot engine, and publishes a fresh
 * TrackingState to a companion-level StateFlow. Trip accumulators persist across stop and start
 * and are zeroed only by the reset action, while bearing and per-camera distance history are
 * cleared on stop.
 */
package com.torvevia.speedcam.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.torvevia.speedcam.R
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.CameraWithDistance
import com.torvevia.speedcam.data.SpeedCamera
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.engine.CameraAlertEngine
import com.torvevia.speedcam.network.HotspotSyncManager
import com.torvevia.speedcam.ui.MainActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Location callbacks run on the main looper and serviceScope defaults to Dispatchers.Main, so the
 * mutable session fields below are read and written on the main thread; only the cache and camera
 * loads are sent to IO.
 */
class SpeedCameraTrackingService : Service() {

    private lateinit var repository: SpeedCameraRepository
    internal lateinit var cameraAlertEngine: CameraAlertEngine
    private lateinit var settings: AppSettings
    private lateinit var alertToneManager: AlertToneManager
    private lateinit var voiceAlertManager: VoiceAlertManager
    /**
     * Null when the system service is missing or not a Vibrator; triggerVibration then does
     * nothing.
     */
    private var vibrator: Vibrator? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /** Internal so tests can deliver fixes: Play services never call it under Robolectric. */
    internal lateinit var locationCallback: LocationCallback
    /**
     * Reused by later startTracking calls and set back to null by stopTracking.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * SupervisorJob keeps one failing child, such as a cache load, from cancelling the simulation
     * or the others; the whole scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * While this job is active the live location callback drops every real fix.
     */
    private var simulationJob: Job? = null

    // Session accumulation
    private var lastValidLocation: Location? = null
    /**
     * Last course judged usable; it is the fallback when a fix has no usable course, its non-null
     * state is passed to the repository as hasValidBearing, and stopTracking clears it.
     */
    private var lastReliableBearing: Float? = null
    /**
     * These accumulators are not touched by stopTracking, so after a stop and restart the next fix
     * republishes the old totals; only ACTION_RESET_TRIP zeroes them.
     */
    private var tripDistanceMeters = 0.0
    private var maxSpeedMph = 0f
    private var movingSpeedSumMph = 0.0
    private var movingSpeedSamples = 0
    
    // Active alert tracking
    private var activeAlertCameraId: Int? = null
    /**
     * Alert result of the previous fix, compared with the current one to play the all-clear chime
     * once on leaving an alert.
     */
    private var wasAlertActive = false
    /**
     * A set, so a camera alerted on many consecutive fixes is counted once in camerasPassedCount.
     */
    private val passedCameraIds = mutableSetOf<Int>()

    /** Previous distance in meters per camera id, for approaching detection. */
    private val prevCameraDistances = mutableMapOf<Int, Double>()

    companion object {
        private const val TAG = "TrackingService"
        private const val NOTIFICATION_ID_TRACKING = 1001
        private const val NOTIFICATION_ID_ALERT = 1002

        const val ACTION_START = "ACTION_START_TRACKING"
        const val ACTION_STOP = "ACTION_STOP_TRACKING"
        const val ACTION_SIMULATE = "ACTION_SIMULATE_CAMERA"
        const val ACTION_RESET_TRIP = "ACTION_RESET_TRIP_STATS"
        const val ACTION_MUTE_CURRENT = "ACTION_MUTE_CURRENT_CAMERA"
        const val EXTRA_CAMERA_ID = "EXTRA_CAMERA_ID"

        // Held in the companion so the state outlives each service instance and the UI can collect
        // it without binding, since onBind returns null.
        private val _trackingState = MutableStateFlow(TrackingState())
        val trackingState: StateFlow<TrackingState> = _trackingState.asStateFlow()

        // Start and simulate may create the service, so they use startForegroundService and rely
        // on startTracking calling startForeground; the other helpers use plain startService.
        fun start(context: Context) {
            val intent = Intent(context, SpeedCameraTrackingService::class.java).apply {
                action = ACTION_START
            }
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, SpeedCameraTrackingService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }

        fun muteCurrentCamera(context: Context) {
            val intent = Intent(context, SpeedCameraTrackingService::class.java).apply {
                action = ACTION_MUTE_CURRENT
            }
            context.startService(intent)
        }

        fun resetTripStats(context: Context) {
            val intent = Intent(context, SpeedCameraTrackingService::class.java).apply {
                action = ACTION_RESET_TRIP
            }
            context.startService(intent)
        }

        // If no loaded camera has this id, the simulate branch falls back to the first loaded
        // camera.
        fun simulateCameraApproach(context: Context, cameraId: Int) {
            val intent = Intent(context, SpeedCameraTrackingService::class.java).apply {
                action = ACTION_SIMULATE
                putExtra(EXTRA_CAMERA_ID, cameraId)
            }
            context.startForegroundService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service onCreate")

        // Settings come from the repository and are read afresh on every fix, so changes apply to
        // the next location update.
        repository = SpeedCameraRepository.getInstance(this)
        settings = repository.settings
        alertToneManager = AlertToneManager(this)
        voiceAlertManager = VoiceAlertManager(this)
        
        val hotspotDao = repository.appDatabase.hotspotDao
        cameraAlertEngine = CameraAlertEngine(this, hotspotDao)

        // From API 31 the default vibrator comes from VibratorManager; older versions use the
        // deprecated vibrator service.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService("vibrator_manager") as? VibratorManager)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService("vibrator") as? Vibrator
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // A result may carry several batched fixes; each is processed in order as a live fix.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                if (simulationJob?.isActive == true) return // Prefer synthetic simulation coordinates
                for (location in locationResult.locations) {
                    processLocationUpdate(location, false)
                }
            }
        }
    }

    /**
     * A null action is treated as start: with START_STICKY the system may recreate a killed
     * service and deliver a null intent, which resumes tracking.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START, null -> {
                Log.d(TAG, "Starting tracking service")
                // Cancelling any running simulation lets live fixes through the callback again.
                simulationJob?.cancel()
                startTracking()
            }
            ACTION_STOP -> {
                Log.d(TAG, "Stopping tracking service requested")
                stopTracking()
                // onDestroy calls stopTracking again after stopSelf, so every step there must
                // tolerate running twice.
                stopSelf()
            }
            ACTION_MUTE_CURRENT -> {
                // Mutes whichever camera was last published as nearest; with none published the
                // command does nothing.
                val cameraId = _trackingState.value.nearestCamera?.id
                if (cameraId != null) {
                    alertToneManager.muteCamera(cameraId)
                    _trackingState.value = _trackingState.value.copy(isCurrentCameraMuted = true)
                }
            }
            ACTION_RESET_TRIP -> {
                // Clearing the last location makes the next fix add no step, so distance travelled
                // before the reset is not counted.
                lastValidLocation = null
                tripDistanceMeters = 0.0
                maxSpeedMph = 0f
                movingSpeedSumMph = 0.0
                movingSpeedSamples = 0
                passedCameraIds.clear()
                _trackingState.value = _trackingState.value.copy(
                    tripDistanceMeters = 0.0,
                    maxSpeedMph = 0f,
                    avgSpeedMph = 0f,
                    camerasPassedCount = 0
                )
            }
            ACTION_SIMULATE -> {
                // The !! holds because a null intent is caught by the start branch; -1 is returned
                // when the extra is missing, and with no loaded cameras nothing happens.
                val targetId = intent!!.getIntExtra(EXTRA_CAMERA_ID, -1)
                val targetCamera = repository.cameras.value.find { it.id == targetId } 
                    ?: repository.cameras.value.firstOrNull()
                if (targetCamera != null) {
                    startCameraSimulation(targetCamera)
                }
            }
        }
        return START_STICKY
    }

    /**
     * Called from ACTION_START and from a simulation started while idle; calling it again reuses
     * the wake lock and requests updates with the same callback.
     */
    private fun startTracking() {
        // Start foreground service immediately
        val notification = buildTrackingNotification("Active • Monitoring East Anglia cameras")
        // From API 29 the location foreground service type is passed to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID_TRACKING, 
                notification, 
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID_TRACKING, notification)
        }

        // Acquire wake lock with a 12-hour timeout
        try {
            // The lock is not reference counted, so repeated acquires do not stack and one release
            // frees it; the timeout is 12 × 60 × 60 × 1000 = 43,200,000 ms.
            wakeLock = (wakeLock ?: (getSystemService(Context.POWER_SERVICE) as? PowerManager)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorveViaSpeedCam:TrackingWakeLock"))
                ?.apply { setReferenceCounted(false); acquire(12 * 60 * 60 * 1000L) }
        } catch (e: Exception) {
            Log.w(TAG, "Could not acquire WakeLock", e)
        }

        // Start live location tracking
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(500L)
            .setMinUpdateDistanceMeters(1f)
            .build()

        // Without location permission the request throws; the service keeps running in the
        // foreground and simulation still works.
        try {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "Location permission not granted for live GPS updates", e)
        }

        // Load Hotspot Data cache in background
        serviceScope.launch(Dispatchers.IO) {
            cameraAlertEngine.loadCache()
        }

        // Hotspot auto-sync when enabled and online
        if (settings.hotspotsAutoSyncWifi && HotspotSyncManager.hasInternetConnection(this)) {
            HotspotSyncManager.syncIfAvailable(this, repository.appDatabase, serviceScope) { result ->
                if (result.isSuccess) {
                    // Refresh engine cache and cameras on success
                    serviceScope.launch(Dispatchers.IO) {
                        cameraAlertEngine.loadCache()
                        repository.loadCameras()
                    }
                }
            }
        }

        // Reset states (accumulation resets only on explicit reset action)
        _trackingState.value = _trackingState.value.copy(
            isTracking = true,
            isSimulated = false,
            totalCamerasLoaded = repository.cameras.value.size
        )
    }

    /**
     * Synthetic fixes are fed one second apart so the alert path can be exercised on a chosen
     * camera without moving.
     */
    private fun startCameraSimulation(targetCamera: SpeedCamera) {
        if (!_trackingState.value.isTracking) {
            startTracking()
        }
        simulationJob?.cancel()
        alertToneManager.stopCurrentCadence(fade = true)
        simulationJob = serviceScope.launch {
            val steps = 14
            // Fifteen fixes, i = 0 to 14, walking from 580 m before the camera to its exact
            // position.
            for (i in 0..steps) {
                val fraction = i.toDouble() / steps
                // Start 580 meters away at 45 degree bearing
                val distMeters = (1.0 - fraction) * 580.0
                val offsetDelta = distMeters / 111_320.0
                // 0.7071 splits the distance equally between north and east for a 45 degree
                // course, so at 290 m latOffset ≈ 0.001842.
                val latOffset = offsetDelta * 0.7071
                // Longitude uses its own fixed metres-per-degree divisor; at 290 m this gives 290
                // / 69,018.4 × 0.7071 ≈ 0.002971 degrees.
                val lonOffset = distMeters / 69_018.4 * 0.7071

                val simLoc = Location("simulation").apply {
                    latitude = targetCamera.lat - latOffset
                    longitude = targetCamera.lon - lonOffset
                    bearing = 45f
                    // Test both overspeed and legal speed triggers
                    speed = if (i < 6) (targetCamera.limitMph + 5).toFloat() / 2.23694f // overspeed by 5 mph
                            else (targetCamera.limitMph - 2).coerceAtLeast(15).toFloat() / 2.23694f // slow down legally
                    time = System.currentTimeMillis()
                }
                // As a simulated fix its course is always trusted and it adds a fixed 40 m of trip
                // distance instead of a measured step.
                processLocationUpdate(simLoc, true)
                delay(1000) // simulate tick every 1 sec
            }
            // Simulate passing the camera (move beyond it)
            val simLocFinal = Location("simulation").apply {
                // The exit fix lies 0.008 degrees north and east of the camera, beyond it along
                // the 45 degree course.
                latitude = targetCamera.lat + 0.008
                longitude = targetCamera.lon + 0.008
                bearing = 45f
                speed = (targetCamera.limitMph - 2).coerceAtLeast(15).toFloat() / 2.23694f
            }
            // This fix is processed as live, so its step is measured from the last synthetic fix;
            // at about 0.008 degrees of latitude (≈890 m) it exceeds 150 m and is not added to
            // trip distance.
            processLocationUpdate(simLocFinal, false)
        }
    }

    /**
     * The simulation is cancelled first so no synthetic fix republishes state after the reset
     * below.
     */
    private fun stopTracking() {
        simulationJob?.cancel()
        simulationJob = null
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (e: Exception) {}
        wakeLock = null
        fusedLocationClient.removeLocationUpdates(locationCallback)
        alertToneManager.stopCurrentCadence(fade = true)
        cameraAlertEngine.clearActiveAlert()
        lastReliableBearing = null
        prevCameraDistances.clear()
        RadarOverlayService.stop(this)
        // Replaces the whole state with defaults so no camera or alert stays visible; the trip
        // accumulator fields keep their values.
        _trackingState.value = TrackingState(
            isTracking = false,
            totalCamerasLoaded = repository.cameras.value.size
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(NOTIFICATION_ID_ALERT)
    }

    /**
     * Shared by live and simulated fixes; isSim switches off measured step distance and forces
     * trust in the fix's own course.
     */
    private fun processLocationUpdate(location: Location, isSim: Boolean) {
        // Location speed is in m/s; multiplying by 2.23694 gives mph, and negative values are
        // clamped to 0.
        val speedMph = (location.speed * 2.23694f).coerceAtLeast(0f)

        val prev = lastValidLocation
        // A step is measured only between consecutive live fixes; the first fix after a start or
        // reset has no predecessor and gives 0.
        val rawStep = if (prev != null && !isSim) {
            LocationHelper.haversineDistanceMeters(
                prev.latitude, prev.longitude, location.latitude, location.longitude
            )
        } else 0.0

        // Course precedence: the fix's own bearing when present and moving at 2.5 mph or more,
        // then a bearing computed from the previous fix if it moved at least 4 m, then the last
        // reliable bearing, then the raw bearing or 0. At 1 mph with a 6 m step the computed
        // bearing is used.
        val trustGpsCourse = location.hasBearing() && (isSim || speedMph >= 2.5f)
        val bearingDeg = when {
            trustGpsCourse -> {
                lastReliableBearing = location.bearing
                location.bearing
            }
            prev != null && !isSim && rawStep >= 4.0 -> {
                LocationHelper.calculateBearing(
                    prev.latitude, prev.longitude, location.latitude, location.longitude
                ).also { lastReliableBearing = it }
            }
            lastReliableBearing != null -> lastReliableBearing!!
            else -> if (location.hasBearing()) location.bearing else 0f
        }

        // The warning distance depends on current speed, so the same camera can alert sooner at
        // higher speed.
        val warningThresholdMeters = settings.getEffectiveWarningDistanceMeters(speedMph)

        // Distance Accumulation
        if (prev != null && !isSim) {
            // Steps under 1 m and over 150 m are ignored; a 0.5 m step or a 200 m jump adds
            // nothing.
            if (rawStep in 1.0..150.0) tripDistanceMeters += rawStep
        } else if (isSim) {
            // A full 15-tick simulation adds 15 × 40 = 600 m.
            tripDistanceMeters += 40.0 // simulation visual step
        }
        // Updated for simulated fixes too, so the first live fix after a simulation measures its
        // step from the last synthetic position.
        lastValidLocation = location

        // Speed Stats
        if (speedMph > maxSpeedMph) maxSpeedMph = speedMph
        // Fixes of 0, 30 and 40 mph give an average of 35 mph, since the 0 mph fix is excluded.
        if (speedMph >= 3f) { // average only considers moving time
            movingSpeedSumMph += speedMph
            movingSpeedSamples++
        }
        val avgSpeedMph = if (movingSpeedSamples > 0) (movingSpeedSumMph / movingSpeedSamples).toFloat() else 0f

        // Nearby camera query
        val curLat = location.latitude
        val curLon = location.longitude

        // Cameras within 2000 m are requested, and kinds disabled in settings are dropped
        // afterwards.
        val nearbyCamerasRaw = repository.findNearbyCameras(
            userLat = curLat,
            userLon = curLon,
            userBearing = bearingDeg,
            userSpeedMph = speedMph,
            maxDistanceMeters = 2000.0,
            directionalEnabled = settings.directionalAlertsEnabled,
            coneAngleDeg = settings.alertConeAngleDegrees.toFloat(),
            corridorWidthMeters = settings.alertCorridorWidthMeters.toDouble(),
            hasValidBearing = lastReliableBearing != null
        ).filter { settings.isCameraKindEnabled(it.camera.kind) }

        // Keeps only cameras ahead; a camera seen for the first time always passes. It must also
        // not be receding when approach checking and directional alerts are on and speed is at
        // least 3 mph: previous 300 m and now 302 m is kept, 303 m is dropped.
        val nearbyCameras = nearbyCamerasRaw.filter { item ->
            if (!item.isAhead) return@filter false
            val prevDist = prevCameraDistances[item.camera.id] ?: return@filter true
            if (!settings.requireApproachingCamera) return@filter true
            if (!settings.directionalAlertsEnabled || speedMph < 3.0f) return@filter true
            item.distanceMeters <= prevDist + 2.5
        }
        // Distances are recorded for every raw camera, including those just filtered out, so the
        // next fix can compare against them.
        for (item in nearbyCamerasRaw) {
            prevCameraDistances[item.camera.id] = item.distanceMeters
        }
        val liveIds = nearbyCamerasRaw.map { it.camera.id }.toHashSet()
        // Entries for cameras that left the 2000 m result are pruned; a camera that re-enters is
        // again treated as first seen.
        prevCameraDistances.keys.retainAll(liveIds)
        // The first element is taken as nearest, so the order of the repository result decides
        // which camera is targeted.
        val nearestCameraItem = nearbyCameras.firstOrNull()
        val nearestAnyItem = nearbyCamerasRaw.firstOrNull()

        var isAlertActive = false
        var shouldTriggerOverspeedAlert = false
        // Only when directional alerts are off and nothing passed the filter does the target fall
        // back to the nearest raw camera; with directional alerts on the target can be null even
        // with cameras in range.
        val targetCandidate = if (settings.directionalAlertsEnabled || nearestCameraItem != null) {
            nearestCameraItem
        } else {
            nearestAnyItem
        }

        // Evaluate alert trigger
        if (targetCandidate != null && targetCandidate.distanceMeters <= warningThresholdMeters) {
            isAlertActive = true
            activeAlertCameraId = targetCandidate.camera.id
            passedCameraIds.add(targetCandidate.camera.id)

            val thresholdMph = settings.getEffectiveOverspeedThresholdMph(targetCandidate.camera.limitMph)
            // Strictly greater: a speed equal to the threshold is not overspeed.
            shouldTriggerOverspeedAlert = speedMph > thresholdMph

            // With overspeed-only mode on, beeps and voice play only while over the threshold.
            val shouldPlayAudio = !settings.overspeedOnly || shouldTriggerOverspeedAlert
            // Called on every in-range fix; whether beeps should sound is passed as isActive
            // instead of skipping the call.
            alertToneManager.updateAlertState(
                isActive = settings.beepAlertsEnabled && shouldPlayAudio,
                cameraId = targetCandidate.camera.id,
                isOverspeed = shouldTriggerOverspeedAlert,
                volumePercent = settings.alertVolumePercent,
                beepRepeatCount = settings.beepRepeatCount,
                beepPauseMillis = (settings.beepPauseSeconds * 1000L).toLong(),
                overrideSilentMode = settings.overrideSilentMode,
                btScoOverride = settings.btScoOverrideEnabled,
                onTriggerVibration = {
                    if (settings.vibrationEnabled && shouldTriggerOverspeedAlert) {
                        triggerVibration()
                    }
                }
            )

            if (settings.voiceAlertsEnabled && shouldPlayAudio) {
                // Voice is skipped for a camera muted through ACTION_MUTE_CURRENT.
                if (!alertToneManager.isCameraMuted(targetCandidate.camera.id)) {
                    voiceAlertManager.setBtScoOverride(settings.btScoOverrideEnabled)
                    voiceAlertManager.speakAlert(
                        camera = targetCandidate.camera,
                        distanceMeters = targetCandidate.distanceMeters.toInt(),
                        isOverspeed = shouldTriggerOverspeedAlert,
                        useKmh = settings.useKmh
                    )
                }
            }

            postAlertNotification(targetCandidate, speedMph, shouldTriggerOverspeedAlert)
        } else {
            // Plays only on the transition from an alerting fix to a non-alerting one, and only
            // with both chime and beep settings on.
            if (wasAlertActive && settings.passClearChimeEnabled && settings.beepAlertsEnabled) {
                alertToneManager.playAllClearChime(
                    settings.alertVolumePercent,
                    settings.btScoOverrideEnabled
                )
            }
            // Every out-of-range fix stops the cadence and removes the alert notification.
            alertToneManager.stopCurrentCadence(fade = true)
            activeAlertCameraId = null
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(NOTIFICATION_ID_ALERT)
        }
        wasAlertActive = isAlertActive

        // The hotspot engine gets the raw fix and the last reliable bearing, which may be null;
        // its active alert is read right after and takes priority in the status text.
        cameraAlertEngine.onLocationUpdate(location, lastReliableBearing)
        val activeHotspotAlert = cameraAlertEngine.activeAlert.value
        val unitLabel = settings.speedUnitLabel()
        val userSpeedStr = settings.formatSpeedValue(speedMph)

        // Priority: hotspot alert, then target camera, then plain speed.
        val statusText = when {
            activeHotspotAlert != null ->
                "${activeHotspotAlert.tierLabel}: ${activeHotspotAlert.hotspot.road} (${activeHotspotAlert.distanceMetres}m)"
            targetCandidate != null -> {
                val limitStr = settings.formatLimitValue(targetCandidate.camera.limitMph)
                "Nearest: ${targetCandidate.camera.road} (${targetCandidate.distanceMeters.toInt()}m) • Limit: $limitStr $unitLabel"
            }
            else -> "Active • $userSpeedStr $unitLabel • Monitoring East Anglia"
        }
        val notification = buildTrackingNotification(statusText)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Reposting under the same id updates the ongoing tracking notification in place.
        manager.notify(NOTIFICATION_ID_TRACKING, notification)

        // Publish tracking state.
        // isActiveAlert also covers hotspot alerts, even with no speed camera in range.
        val combinedActiveAlert = isAlertActive || activeHotspotAlert != null
        // targetCandidate may be null, so the id passed here can be null.
        val muted = alertToneManager.isCameraMuted(targetCandidate?.camera?.id)
        // The state is rebuilt, not copied, so any field not listed returns to its default; with
        // no target the distance is Double.MAX_VALUE.
        _trackingState.value = TrackingState(
            isTracking = true,
            isSimulated = isSim,
            currentSpeedMph = speedMph,
            userLat = curLat,
            userLon = curLon,
            userBearing = bearingDeg,
            nearestCamera = targetCandidate?.camera,
            distanceMeters = targetCandidate?.distanceMeters ?: Double.MAX_VALUE,
            nearbyCameras = nearbyCamerasRaw,
            isAlertActive = combinedActiveAlert,
            isOverspeed = shouldTriggerOverspeedAlert,
            isCurrentCameraMuted = muted,
            effectiveWarningDistanceMeters = warningThresholdMeters.toInt(),
            tripDistanceMeters = tripDistanceMeters,
            maxSpeedMph = maxSpeedMph,
            avgSpeedMph = avgSpeedMph,
            camerasPassedCount = passedCameraIds.size,
            totalCamerasLoaded = repository.cameras.value.size,
            activeHotspotAlert = activeHotspotAlert
        )
    }

    /**
     * Fed the same target as the tracking status; it re-posts under one fixed id, so one alert
     * notification is updated rather than stacked.
     */
    private fun postAlertNotification(nearest: CameraWithDistance, currentSpeedMph: Float, isOverspeed: Boolean) {
        val cam = nearest.camera
        val distMeters = nearest.distanceMeters.toInt()
        val isMobileVan = cam.kind.equals("mobile", ignoreCase = true)
        
        // Overspeed takes precedence over van type for the wording; a mobile van at 200 m while
        // over the limit gets the van over-limit title.
        val title = when {
            isOverspeed && isMobileVan -> "🚐 MOBILE CAMERA VAN (${distMeters}m) - OVER LIMIT!"
            isOverspeed -> "⚠️ SPEED CAMERA AHEAD (${distMeters}m) - OVER LIMIT!"
            isMobileVan -> "🚐 Mobile Speed Camera Van Zone (${distMeters}m)"
            else -> "⚠️ Speed Camera Ahead (${distMeters}m)"
        }

        val unitLabel = settings.speedUnitLabel()
        val limitStr = settings.formatLimitValue(cam.limitMph)
        val userSpeedStr = settings.formatSpeedValue(currentSpeedMph)
        // The street appears in parentheses only when it is not blank.
        val contentText = "${cam.road} ${if (cam.street.isNotBlank()) "(${cam.street})" else ""} in ${cam.town}\nSpeed Limit: $limitStr $unitLabel | Your Speed: $userSpeedStr $unitLabel"

        val mainIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val mainPending = android.app.PendingIntent.getActivity(
            this, 0, mainIntent, android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, "speed_camera_alert_channel_v2")
            .setContentTitle(title)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setSmallIcon(R.drawable.ic_speed_camera)
            .setColor(if (isOverspeed) 0xFFE53935.toInt() else 0xFFFB8C00.toInt())
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(mainPending)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setAutoCancel(true)
            .setOngoing(true)

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID_ALERT, builder.build())
    }

    /**
     * Used both for the initial startForeground call and for every status update in
     * processLocationUpdate.
     */
    private fun buildTrackingNotification(statusText: String): Notification {
        val mainIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val mainPending = android.app.PendingIntent.getActivity(
            this, 0, mainIntent, android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Stop tracking action pending intent
        val stopIntent = Intent(this, SpeedCameraTrackingService::class.java).apply {
            action = ACTION_STOP
        }
        // Request code 1 keeps this stop intent separate from the content intent's code 0; tapping
        // Stop reaches the ACTION_STOP branch of onStartCommand.
        val stopPending = android.app.PendingIntent.getService(
            this, 1, stopIntent, android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, "speed_camera_tracking_channel")
            .setContentTitle("Speed Camera Radar")
            .setContentText(statusText)
            .setSmallIcon(R.drawable.ic_speed_camera)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(true)
            .setContentIntent(mainPending)
            .addAction(android.R.drawable.ic_media_pause, "Stop", stopPending)
            .build()
    }

    /**
     * A 400 ms one-shot pulse at default amplitude; does nothing when no vibrator was found.
     */
    private fun triggerVibration() {
        vibrator?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "Service onDestroy")
        // stopTracking runs before the managers are released because it still calls the tone
        // manager and alert engine.
        stopTracking()
        serviceScope.cancel()
        alertToneManager.release()
        voiceAlertManager.release()
        cameraAlertEngine.shutdown()
    }

    /**
     * Not bindable; clients read state from the companion StateFlow and send commands as intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

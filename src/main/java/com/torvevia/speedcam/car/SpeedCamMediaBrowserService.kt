/*
 * Serves a car media browser with a two-tab tree, one tab of live gauge dials and one of quick
 * controls, and publishes a live HUD through the media session's metadata and playback state.
 * onCreate creates and activates the session, then starts a main-thread coroutine that reads the
 * radar tracking state and the telemetry snapshot every 500 ms. Each tick rebuilds the metadata
 * and playback state, and every third tick asks clients to reload the gauges tab. Transport
 * controls, custom actions and taps on playable items all lead to calls on
 * SpeedCameraTrackingService and TelemetryManager, mostly through handleCommand, which then
 * refreshes the HUD and both tabs. Every image is drawn fresh with Canvas: a 720-px cluster for
 * the session artwork and 160-px dials for the grid items.
 */
package com.torvevia.speedcam.car

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.browse.MediaBrowser.MediaItem
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.service.media.MediaBrowserService
import com.torvevia.speedcam.R
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.data.VehicleTelemetry
import com.torvevia.speedcam.service.SpeedCameraTrackingService
import com.torvevia.speedcam.service.TelemetryManager
import com.torvevia.speedcam.service.TrackingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Holds no telemetry or radar state of its own. Every render reads `.value` snapshots from
 * SpeedCameraTrackingService and TelemetryManager, so the data shown is always as fresh as the
 * last read.
 */
class SpeedCamMediaBrowserService : MediaBrowserService() {

    /**
     * Assigned in onCreate and released in onDestroy. Any callback or loop tick that touches it
     * before onCreate would throw UninitializedPropertyAccessException.
     */
    private lateinit var mediaSession: MediaSession
    /**
     * Set in onCreate before the loop starts, because updateMediaSessionHud reads its settings on
     * the first tick. handleCommand also flips the boost unit setting through it.
     */
    private lateinit var repository: SpeedCameraRepository
    /**
     * SupervisorJob keeps a failing child from cancelling the scope. Dispatchers.Main puts the
     * update loop on the same thread as the service callbacks, so loop ticks and command handling
     * never run at the same time.
     */
    private val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object {
        // Returned from onGetRoot. onLoadChildren answers this id with the two browsable tabs.
        private const val ROOT_ID = "root_telemetry_hud"
        // Passed to notifyChildrenChanged by the loop and by handleCommand, which makes clients
        // call onLoadChildren with this id again.
        private const val TAB_GAUGES_ID = "tab_live_gauges"
        private const val TAB_CONTROLS_ID = "tab_quick_controls"
        
        // These item ids also serve as commands. Tapping a playable dial arrives through
        // onPlayFromMediaId with the dial's id, so handleCommand matches them next to the action
        // ids.
        private const val ITEM_BOOST_DIAL = "item_boost_dial"
        private const val ITEM_TORQUE_DIAL = "item_torque_dial"
        private const val ITEM_POWER_DIAL = "item_power_dial"
        private const val ITEM_RPM_DIAL = "item_rpm_dial"
        private const val ITEM_RADAR_DIAL = "item_radar_dial"
        private const val ITEM_BATT_DIAL = "item_batt_dial"
        
        // Used only as the media id in the session metadata. handleCommand has no branch for it,
        // so receiving it as a command only triggers a refresh.
        private const val ITEM_HUD_DASHBOARD = "item_hud_dashboard"
        
        // Strings matched by handleCommand. Some are published as custom actions in
        // updateMediaSessionHud, and some are used as the media ids of the controls-tab items.
        private const val ACTION_RESET_PEAKS = "action_reset_peaks"
        private const val ACTION_TOGGLE_UNITS = "action_toggle_units"
        private const val ACTION_MUTE_CAMERA = "action_mute_camera"
        private const val ACTION_TOGGLE_SIM = "action_toggle_sim"
        private const val ACTION_TOGGLE_RADAR = "action_toggle_radar"
        private const val ACTION_CONNECT_ESP32 = "action_connect_esp32"

        // Extras keys that car browsers read to choose between list and grid layout. The SUPPORTED
        // flag says the hints are present, and the two hint keys set the default layout for
        // browsable and playable children.
        private const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
        private const val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        private const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"

        // Values for content style hints
        private const val CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1
        // The root sends the list value for its browsable tabs. Each tab's own extras then choose
        // grid (gauges) or list (controls) for that tab's playable children.
        private const val CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2
    }

    /**
     * The order matters: the repository comes first because the HUD reads settings, then the
     * session and its token, and the loop last, so the first tick finds both ready.
     */
    override fun onCreate() {
        super.onCreate()
        repository = SpeedCameraRepository.getInstance(this)

        mediaSession = MediaSession(this, "CivicN22BTelemetrySession")
        // sessionCallback is a property initialised in the constructor, before the framework calls
        // onCreate. It is therefore already non-null here, even though it is declared below this
        // method.
        mediaSession.setCallback(sessionCallback)
        mediaSession.setFlags(
            MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or 
            MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
        mediaSession.isActive = true
        // Publishing the token here lets browsing clients attach to this session to read its
        // metadata and playback state and to send transport controls.
        sessionToken = mediaSession.sessionToken

        // Real-time coroutine loop to update MediaSession player metadata & HUD states (500ms pulse)
        serviceScope.launch {
            // Counts loop ticks. With `cycles % 3 == 0` the gauges tab reloads on ticks 0, 3, 6
            // and so on, which is every 1.5 s, while the HUD metadata updates every 0.5 s.
            var cycles = 0
            // Becomes false once serviceScope is cancelled in onDestroy. The `delay` below also
            // throws CancellationException at that point, so the loop stops at whichever comes
            // first.
            while (isActive) {
                val radar = SpeedCameraTrackingService.trackingState.value
                val tel = TelemetryManager.telemetryState.value
                // Rebuilds the metadata and playback state on every tick, including a new 720×720
                // artwork bitmap, even when nothing has changed.
                updateMediaSessionHud(radar, tel)
                
                // Refresh the gauges tab every third tick
                if (cycles % 3 == 0) {
                    // Each call makes subscribed clients reload the gauges tab, and every reload
                    // redraws six dial bitmaps in onLoadChildren.
                    notifyChildrenChanged(TAB_GAUGES_ID)
                }
                cycles++
                delay(500)
            }
        }
    }

    /**
     * Maps the transport and custom controls. skip-next drives the radar and skip-previous resets
     * peaks directly, while media-id plays and custom actions go through handleCommand.
     */
    private val sessionCallback = object : MediaSession.Callback() {
        // Only re-activates the session and refreshes the display; it starts no telemetry source.
        override fun onPlay() {
            mediaSession.isActive = true
            updateMediaSessionHud(SpeedCameraTrackingService.trackingState.value, TelemetryManager.telemetryState.value)
        }

        // Stops the telemetry sources but leaves radar tracking running. If the radar is tracking,
        // the playback state built next stays PLAYING.
        override fun onPause() {
            TelemetryManager.stopAll()
            updateMediaSessionHud(SpeedCameraTrackingService.trackingState.value, TelemetryManager.telemetryState.value)
        }

        // Uses the same three-way choice as the radar branch of handleCommand, but without tab
        // refreshes. The HUD catches up on the next loop tick, within 500 ms.
        override fun onSkipToNext() {
            val radar = SpeedCameraTrackingService.trackingState.value
            if (radar.isAlertActive) {
                SpeedCameraTrackingService.muteCurrentCamera(this@SpeedCamMediaBrowserService)
            } else if (radar.isTracking) {
                SpeedCameraTrackingService.stop(this@SpeedCamMediaBrowserService)
            } else {
                SpeedCameraTrackingService.start(this@SpeedCamMediaBrowserService)
            }
        }

        // Nothing is redrawn here; the cleared peaks show up on the next tick or tab reload.
        override fun onSkipToPrevious() {
            TelemetryManager.resetPeaks()
        }

        // A null mediaId matches no branch in handleCommand, so the call ends up only refreshing
        // the HUD and both tabs.
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            handleCommand(mediaId)
        }

        override fun onCustomAction(action: String, extras: Bundle?) {
            handleCommand(action)
        }
    }

    /**
     * Takes one snapshot of each state to decide the branch. Whatever the command, including null
     * or an unknown string, it always finishes by refreshing the HUD and notifying both tabs.
     */
    private fun handleCommand(cmd: String?) {
        val radar = SpeedCameraTrackingService.trackingState.value
        val tel = TelemetryManager.telemetryState.value
        when (cmd) {
            // Tapping the torque or power dial resets all peaks, just like the reset action.
            // Tapping the boost dial toggles units instead.
            ACTION_RESET_PEAKS, ITEM_TORQUE_DIAL, ITEM_POWER_DIAL -> {
                TelemetryManager.resetPeaks()
            }
            ACTION_TOGGLE_UNITS, ITEM_BOOST_DIAL -> {
                // Flips the stored boost unit. Every later render reads settings.usePsiForBoost
                // again, so the dials, the HUD text and the unit custom-action label all switch
                // together.
                repository.settings.usePsiForBoost = !repository.settings.usePsiForBoost
            }
            ACTION_MUTE_CAMERA -> {
                SpeedCameraTrackingService.muteCurrentCamera(this)
            }
            // Muting takes priority over stopping. For example, if an alert is active while
            // tracking, only the current camera is muted and tracking keeps running. Tracking
            // starts only when neither is true.
            ITEM_RADAR_DIAL, ACTION_TOGGLE_RADAR -> {
                if (radar.isAlertActive) {
                    SpeedCameraTrackingService.muteCurrentCamera(this)
                } else if (radar.isTracking) {
                    SpeedCameraTrackingService.stop(this)
                } else {
                    SpeedCameraTrackingService.start(this)
                }
            }
            // The pull-sim control and the RPM dial ("Tap for Sim") start or stop the simulation.
            ACTION_TOGGLE_SIM, ITEM_RPM_DIAL -> {
                // Decides from the snapshot taken at the top of the method, not from a fresh read.
                if (tel.isSimulating) {
                    TelemetryManager.stopAll()
                } else {
                    TelemetryManager.startN22BSimulation(this)
                }
            }
            // Toggles on isConnected alone. When disconnected, both IDs start ESP32 polling.
            ACTION_CONNECT_ESP32, ITEM_BATT_DIAL -> {
                if (tel.isConnected) {
                    TelemetryManager.stopAll()
                } else {
                    TelemetryManager.startEsp32Polling(this)
                }
            }
        }
        // Re-reads both states instead of reusing radar and tel, so the HUD reflects any change
        // the calls above have already published.
        updateMediaSessionHud(SpeedCameraTrackingService.trackingState.value, TelemetryManager.telemetryState.value)
        // The controls tab is refreshed as well, because its item titles flip with the tracking
        // and connection state.
        notifyChildrenChanged(TAB_GAUGES_ID)
        notifyChildrenChanged(TAB_CONTROLS_ID)
    }

    /**
     * Returns the same root with the same style extras for every caller. The package name, uid and
     * hints are not consulted.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        val extras = Bundle()
        extras.putBoolean(CONTENT_STYLE_SUPPORTED, true)
        extras.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE) // root has Tabs
        extras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE) // subitems have dials
        return BrowserRoot(ROOT_ID, extras)
    }

    /**
     * Builds the children synchronously from the current snapshots and sends them at once. Any
     * parentId other than the three known ids gets an empty list.
     */
    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaItem>>
    ) {
        val items = mutableListOf<MediaItem>()
        val radar = SpeedCameraTrackingService.trackingState.value
        val tel = TelemetryManager.telemetryState.value
        val settings = repository.settings

        when (parentId) {
            ROOT_ID -> {
                // Level 1 Tabs List
                val gaugesTabExtras = Bundle()
                // This per-item hint overrides the root's playable default for this tab's children
                // and asks for a grid.
                gaugesTabExtras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_GRID_ITEM_HINT_VALUE)
                val gaugesTab = MediaDescription.Builder()
                    .setMediaId(TAB_GAUGES_ID)
                    .setTitle("Live Gauges (6-Dial)")
                    .setSubtitle("Boost, Torque, BHP, RPM & Radar")
                    .setExtras(gaugesTabExtras)
                    .build()
                // FLAG_BROWSABLE makes clients call onLoadChildren with TAB_GAUGES_ID to open the
                // tab.
                items.add(MediaItem(gaugesTab, MediaItem.FLAG_BROWSABLE))

                val controlsTabExtras = Bundle()
                // The controls tab asks for a list, because its items carry no icon bitmap.
                controlsTabExtras.putInt(CONTENT_STYLE_PLAYABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE)
                val controlsTab = MediaDescription.Builder()
                    .setMediaId(TAB_CONTROLS_ID)
                    .setTitle("Controls & ESP32 Link")
                    .setSubtitle("Sim Pull, ESP32 Live & Radar")
                    .setExtras(controlsTabExtras)
                    .build()
                items.add(MediaItem(controlsTab, MediaItem.FLAG_BROWSABLE))
            }

            TAB_GAUGES_ID -> {
                // The unit choice affects only the text. The dial's progress is always computed
                // from the bar value.
                val usePsi = settings.usePsiForBoost
                val speedUnit = settings.speedUnitLabel()

                // 6 Grid Playable Gauges Dials

                // Dial 1: BOOST (Turbo Pressure)
                val boostValStr = if (usePsi) String.format("BOOST: %.1f PSI", tel.boostPsi) else String.format("BOOST: %.2f BAR", tel.boostBar)
                // The peak is stored only in bar, so it is scaled for the PSI display. For
                // example, 1.5 bar × 14.5038 = 21.76, shown as "Peak: 21.8 PSI".
                val boostPeakStr = if (usePsi) String.format("Peak: %.1f PSI", tel.peakBoostBar * 14.5038f) else String.format("Peak: %.2f BAR", tel.peakBoostBar)
                
                // Progress divides current boost by the profile's maximum, raised to at least 1.5
                // bar. For example, a profile max of 1.2 is treated as 1.5, so 0.9 bar gives 0.6,
                // a sweep of 162° out of 270°. The arc colour switches while the overboost warning
                // is set.
                val boostArcBmp = drawCircularGaugeBitmap(
                    centerValue = if (usePsi) String.format("%.1f", tel.boostPsi) else String.format("%.2f", tel.boostBar),
                    unit = if (usePsi) "PSI" else "BAR",
                    progress = (tel.boostBar / tel.profile.maxGaugeBoostBar.coerceAtLeast(1.5f)).coerceIn(0f, 1f),
                    arcColor = Color.parseColor(if (tel.isOverboostWarning) "#FF5252" else "#29B6F6")
                )
                // Tapping this dial toggles the boost unit through handleCommand.
                items.add(buildPlayableGridItem(ITEM_BOOST_DIAL, boostValStr, boostPeakStr, boostArcBmp))

                // Dial 2: ENGINE TORQUE (Nm)
                val torqueValStr = String.format("TORQUE: %.0f Nm", tel.torqueNm)
                val torquePeakStr = String.format("Peak: %.0f Nm", tel.peakTorqueNm)
                
                // The scale maximum is at least 350 Nm. For example, 420 Nm against a 400 Nm
                // profile max gives 1.05, which is clamped to a full arc.
                val torqueArcBmp = drawCircularGaugeBitmap(
                    centerValue = String.format("%.0f", tel.torqueNm),
                    unit = "Nm",
                    progress = (tel.torqueNm / tel.profile.maxGaugeTorqueNm.coerceAtLeast(350f)).coerceIn(0f, 1f),
                    arcColor = Color.parseColor("#FFA726")
                )
                items.add(buildPlayableGridItem(ITEM_TORQUE_DIAL, torqueValStr, torquePeakStr, torqueArcBmp))

                // Dial 3: ENGINE HORSEPOWER (BHP)
                val powerValStr = String.format("POWER: %.0f BHP", tel.horsepower)
                val powerPeakStr = String.format("Peak: %.0f BHP", tel.peakHorsepower)
                
                // The scale maximum is at least 150 BHP. Negative readings are clamped to an empty
                // arc.
                val powerArcBmp = drawCircularGaugeBitmap(
                    centerValue = String.format("%.0f", tel.horsepower),
                    unit = "BHP",
                    progress = (tel.horsepower / tel.profile.maxGaugeHorsepower.coerceAtLeast(150f)).coerceIn(0f, 1f),
                    arcColor = Color.parseColor("#66BB6A")
                )
                items.add(buildPlayableGridItem(ITEM_POWER_DIAL, powerValStr, powerPeakStr, powerArcBmp))

                // Dial 4: ENGINE RPM (Revs)
                val redline = tel.profile.redlineRpm.coerceAtLeast(4200f)
                val rpmValStr = String.format("%.0f RPM", tel.rpm)
                val rpmSub = String.format("Coolant: %.0f°C • Tap for Sim", tel.coolantTempC)
                
                // The arc changes colour within 500 rpm of the redline. For example, with a 7000
                // redline the colour switches at 6500 rpm and above.
                val rpmArcBmp = drawCircularGaugeBitmap(
                    centerValue = String.format("%.0f", tel.rpm),
                    unit = "RPM",
                    progress = (tel.rpm / redline).coerceIn(0f, 1f),
                    arcColor = Color.parseColor(if (tel.rpm >= (redline - 500f)) "#EF5350" else "#AB47BC")
                )
                items.add(buildPlayableGridItem(ITEM_RPM_DIAL, rpmValStr, rpmSub, rpmArcBmp))

                // Dial 5: SPEED CAMERA RADAR (Distance/Speed Limit)
                val activeSpeedMph = if (radar.isTracking && radar.currentSpeedMph > 0.5f) radar.currentSpeedMph else tel.speedMph
                val displaySpeed = settings.formatSpeedValue(activeSpeedMph)
                val nearest = radar.nearestCamera
                // Falls back to 30 when no camera is known. The roundel draws the limit only when
                // an alert is active; otherwise it shows the speed and ignores this value.
                val camLimit = if (nearest != null) settings.formatLimitValue(nearest.limitMph) else 30
                
                val roundelBmp = drawSpeedRoundelBitmap(
                    speed = displaySpeed,
                    limit = camLimit,
                    unit = speedUnit,
                    isAlert = radar.isAlertActive,
                    isOverspeed = radar.isOverspeed
                )
                
                // The distance is truncated by toInt, so 349.9 m shows as "349m". The title shows
                // a camera only when an alert is active and a nearest camera exists.
                val radarTitle = if (radar.isAlertActive && nearest != null) {
                    "⚠️ CAM ${radar.distanceMeters.toInt()}m"
                } else {
                    "SPEED: $displaySpeed $speedUnit"
                }
                // Names the road whenever a camera lies within 5000 m, alert or not. The limit is
                // printed in mph from the raw field, whatever speed unit is set.
                val radarSub = if (nearest != null && radar.distanceMeters < 5000) {
                    "${nearest.road} (${nearest.limitMph}mph)"
                } else {
                    if (radar.isTracking) "Radar Active (${radar.totalCamerasLoaded} cams)" else "Radar Paused • Tap to Start"
                }
                items.add(buildPlayableGridItem(ITEM_RADAR_DIAL, radarTitle, radarSub, roundelBmp))

                // Dial 6: BATTERY VOLTAGE (Start/Stop defeater state)
                val battValStr = String.format("BATT: %.2f V", tel.batteryVoltage)
                // Tapping this dial starts or stops dongle polling through handleCommand.
                val battSub = if (tel.startStopDefeated) "Start-Stop: DEFEATED" else "Tap to Connect ESP32"
                
                // Maps 11 V to an empty arc and 15 V to a full one. For example, 12.6 V gives
                // (12.6 − 11) / 4 = 0.4, a sweep of 108°.
                val battArcBmp = drawCircularGaugeBitmap(
                    centerValue = String.format("%.1fV", tel.batteryVoltage),
                    unit = if (tel.startStopDefeated) "SS OFF" else "SS ON",
                    progress = ((tel.batteryVoltage - 11.0f) / 4.0f).coerceIn(0f, 1f),
                    arcColor = Color.parseColor(if (tel.startStopDefeated) "#26A69A" else "#FFEE58")
                )
                items.add(buildPlayableGridItem(ITEM_BATT_DIAL, battValStr, battSub, battArcBmp))
            }

            // All three items are playable with no icon, so a tap reaches handleCommand through
            // onPlayFromMediaId. Their titles depend on the current state, which is why
            // handleCommand refreshes this tab.
            TAB_CONTROLS_ID -> {
                // Level 2 Quick Controls (Tap to trigger commands)
                items.add(buildPlayableGridItem(
                    ACTION_TOGGLE_RADAR,
                    if (radar.isTracking) "Stop GPS Speed Camera Radar" else "Start GPS Speed Camera Radar",
                    "Monitors ${radar.totalCamerasLoaded} East Anglia speed cameras",
                    null
                ))
                items.add(buildPlayableGridItem(
                    ACTION_CONNECT_ESP32,
                    if (tel.isConnected) "Disconnect ESP32-S3 Dongle" else "Connect Live ESP32-S3 OBD Dongle",
                    "Polls http://${settings.esp32DongleHost}/api/telemetry",
                    null
                ))
                items.add(buildPlayableGridItem(
                    ACTION_RESET_PEAKS,
                    "Reset Peak Boost, Torque & BHP",
                    "Clears stored peak hold values",
                    null
                ))
            }
        }
        // Sent synchronously without detach, so each reload redraws its bitmaps on the calling
        // thread.
        result.sendResult(items)
    }

    /**
     * Every item it builds is FLAG_PLAYABLE, including the controls-tab entries, so any tap
     * arrives as onPlayFromMediaId. The icon bitmap is set only when one is given.
     */
    private fun buildPlayableGridItem(id: String, title: String, subtitle: String, iconBmp: Bitmap?): MediaItem {
        val builder = MediaDescription.Builder()
            .setMediaId(id)
            .setTitle(title)
            .setSubtitle(subtitle)
            
        if (iconBmp != null) {
            builder.setIconBitmap(iconBmp)
        }
        return MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE)
    }

    /**
     * Called by the loop, by onPlay and onPause, and after every handleCommand. Each call replaces
     * the session's entire metadata and playback state, including a freshly drawn artwork bitmap.
     */
    private fun updateMediaSessionHud(radar: TrackingState, tel: VehicleTelemetry) {
        val settings = repository.settings
        val usePsi = settings.usePsiForBoost
        val speedUnit = settings.speedUnitLabel()
        val activeSpeedMph = if (radar.isTracking && radar.currentSpeedMph > 0.5f) radar.currentSpeedMph else tel.speedMph
        val displaySpeed = settings.formatSpeedValue(activeSpeedMph)

        val boostDisplay = if (usePsi) String.format("%.1f PSI", tel.boostPsi) else String.format("%.2f BAR", tel.boostBar)
        
        val nearest = radar.nearestCamera
        // During an alert with a known camera, the title shows distance, road and limit. Otherwise
        // it shows boost and torque.
        val titleStr = if (radar.isAlertActive && nearest != null) {
            "⚠️ CAM ${radar.distanceMeters.toInt()}m • ${nearest.road} (${nearest.limitMph}mph)"
        } else {
            // boostDisplay and, below, displaySpeed, speedUnit and startStopTag become part of
            // the format pattern. A % in any of them would be read as a format specifier.
            String.format("BOOST: $boostDisplay  •  TORQUE: %.0f Nm", tel.torqueNm)
        }
        
        val startStopTag = if (tel.startStopDefeated) "[SS OFF]" else "[SS ON]"
        // For example, speed 45, RPM 3200, 110 BHP and 13.8 V give "45 <unit> • 3200 RPM • 110 BHP
        // • 13.8V [SS ON]", where the unit label comes from settings.
        val subStr = String.format("$displaySpeed $speedUnit • %.0f RPM • %.0f BHP • %.1fV $startStopTag", tel.rpm, tel.horsepower, tel.batteryVoltage)

        // Build square HUD composite bitmap used as the session artwork
        val hudBitmap = drawFullHudClusterBitmap(radar, tel, displaySpeed, speedUnit, usePsi)

        // The same bitmap is used as both album art and display icon. The telemetry status message
        // goes into the album field, and the -1 duration leaves the item without a fixed length.
        val metadata = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, ITEM_HUD_DASHBOARD)
            .putString(MediaMetadata.METADATA_KEY_TITLE, titleStr)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, subStr)
            .putString(MediaMetadata.METADATA_KEY_ALBUM, tel.statusMessage)
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, hudBitmap)
            .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, hudBitmap)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, -1L)
            .build()
        mediaSession.setMetadata(metadata)

        // Reports PLAYING while any source is active. For example, with the simulation off and the
        // dongle disconnected, but the radar tracking, the state stays PLAYING even after onPause.
        val pbState = if (tel.isSimulating || tel.isConnected || radar.isTracking) {
            PlaybackState.STATE_PLAYING
        } else {
            PlaybackState.STATE_PAUSED
        }

        // The action mask advertises the transport buttons that sessionCallback handles. The four
        // custom actions are rebuilt on every call so their labels follow the current unit,
        // simulation and radar state.
        val stateBuilder = PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY or
                PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_PLAY_PAUSE or
                PlaybackState.ACTION_SKIP_TO_NEXT or
                PlaybackState.ACTION_SKIP_TO_PREVIOUS
            )
            .setState(pbState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
            .addCustomAction(
                PlaybackState.CustomAction.Builder(ACTION_RESET_PEAKS, "Reset Peaks", R.drawable.ic_reset_peaks).build()
            )
            .addCustomAction(
                PlaybackState.CustomAction.Builder(ACTION_TOGGLE_UNITS, if (usePsi) "Unit: PSI" else "Unit: BAR", R.drawable.ic_gauge_dial).build()
            )
            .addCustomAction(
                PlaybackState.CustomAction.Builder(ACTION_TOGGLE_SIM, if (tel.isSimulating) "Stop Pull Sim" else "N22B Pull Sim", R.drawable.ic_sim_pull).build()
            )
            .addCustomAction(
                PlaybackState.CustomAction.Builder(ACTION_TOGGLE_RADAR, if (radar.isTracking) "Stop Radar" else "Start Radar", R.drawable.ic_radar_cam).build()
            )
        mediaSession.setPlaybackState(stateBuilder.build())
    }

    /**
     * Draws a new 720×720 bitmap on every call, with no reuse between calls. The layout is a
     * status banner at the top, two arc dials in the middle and a four-column stats card at the
     * bottom.
     */
    private fun drawFullHudClusterBitmap(
        radar: TrackingState,
        tel: VehicleTelemetry,
        displaySpeed: Int,
        unitLabel: String,
        usePsi: Boolean
    ): Bitmap {
        val w = 720
        val h = 720
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.parseColor("#090E17")) // midnight background

        // 1. Header Top Banner with active alert colors
        val bannerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The banner colour is chosen in priority order: overspeed, then an active alert, then
            // tracking, then idle.
            color = if (radar.isOverspeed) Color.parseColor("#D32F2F") else if (radar.isAlertActive) Color.parseColor("#F57C00") else if (radar.isTracking) Color.parseColor("#1B5E20") else Color.parseColor("#152232")
            style = Paint.Style.FILL
        }
        // The banner spans x 24–696 and y 20–115. Its centred text baseline sits at y 78.
        canvas.drawRoundRect(RectF(24f, 20f, w - 24f, 115f), 20f, 20f, bannerPaint)

        val bannerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 32f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val nearest = radar.nearestCamera
        val bannerText = if (radar.isAlertActive && nearest != null) {
            "⚠️ CAMERA ${radar.distanceMeters.toInt()}m • ${nearest.road} (${nearest.limitMph} MPH)"
        } else if (radar.isTracking) {
            "RADAR ACTIVE • $displaySpeed $unitLabel • NO HAZARDS"
        } else {
            "CIVIC N22B TELEMETRY • $displaySpeed $unitLabel"
        }
        canvas.drawText(bannerText, w / 2f, 78f, bannerTextPaint)

        // 2. Main Arc Dial Panels Container
        // Left Sub Dial: TURBO BOOST pressure (PSI/Bar)
        val leftCx = 195f
        val leftCy = 325f
        val radius = 145f
        
        val leftBoostVal = if (usePsi) String.format("%.1f", tel.boostPsi) else String.format("%.2f", tel.boostBar)
        val leftBoostUnit = if (usePsi) "PSI" else "BAR"
        // Scales the peak for the PSI display in the same way as the gauges tab, because the peak
        // is kept only in bar.
        val leftPeak = if (usePsi) String.format("PEAK %.1f", tel.peakBoostBar * 14.5038f) else String.format("PEAK %.2f", tel.peakBoostBar)
        
        drawSubDial(
            canvas, leftCx, leftCy, radius,
            title = "TURBO BOOST",
            value = leftBoostVal,
            unit = leftBoostUnit,
            peak = leftPeak,
            progress = (tel.boostBar / tel.profile.maxGaugeBoostBar.coerceAtLeast(1.5f)).coerceIn(0f, 1f),
            arcColor = Color.parseColor(if (tel.isOverboostWarning) "#FF1744" else "#00E5FF")
        )

        // Right Sub Dial: ENGINE TORQUE (Nm)
        val rightCx = 525f
        val rightCy = 325f
        
        drawSubDial(
            canvas, rightCx, rightCy, radius,
            title = "ENGINE TORQUE",
            value = String.format("%.0f", tel.torqueNm),
            unit = "Nm",
            peak = String.format("PEAK %.0f Nm", tel.peakTorqueNm),
            progress = (tel.torqueNm / tel.profile.maxGaugeTorqueNm.coerceAtLeast(350f)).coerceIn(0f, 1f),
            arcColor = Color.parseColor("#FF9100")
        )

        // 3. Rectangle Stats Cards Panel (RPM, Horsepower, Coolant Temp, Batt Voltage)
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#101C2B")
            style = Paint.Style.FILL
        }
        // The card spans y 530–695. Values sit on baseline 595 and labels on 645, in four columns
        // centred at x 110, 280, 445 and 610.
        canvas.drawRoundRect(RectF(24f, 530f, w - 24f, 695f), 20f, 20f, cardPaint)

        val vitalValPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 38f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val vitalLblPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#78909C")
            textSize = 20f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        val col1X = 110f
        val col2X = 280f
        val col3X = 445f
        val col4X = 610f
        val labelY = 645f
        val valY = 595f

        canvas.drawText(String.format("%.0f", tel.rpm), col1X, valY, vitalValPaint)
        canvas.drawText("RPM", col1X, labelY, vitalLblPaint)

        canvas.drawText(String.format("%.0f", tel.horsepower), col2X, valY, vitalValPaint)
        canvas.drawText("BHP", col2X, labelY, vitalLblPaint)

        canvas.drawText(String.format("%.0f°C", tel.coolantTempC), col3X, valY, vitalValPaint)
        canvas.drawText("COOLANT", col3X, labelY, vitalLblPaint)

        canvas.drawText(String.format("%.1fV", tel.batteryVoltage), col4X, valY, vitalValPaint)
        // The label reads SS OFF while start-stop is defeated, and BATT otherwise.
        canvas.drawText(if (tel.startStopDefeated) "SS OFF" else "BATT", col4X, labelY, vitalLblPaint)

        return bmp
    }

    /**
     * Draws the arc from 135° through 270° clockwise, since Canvas measures angles clockwise from
     * three o'clock, which leaves the gap at the bottom. The layers are a full dark track, then a
     * translucent wider glow, then a solid core of the track's width over the active part.
     */
    private fun drawSubDial(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        radius: Float,
        title: String,
        value: String,
        unit: String,
        peak: String,
        progress: Float,
        arcColor: Int
    ) {
        val rect = RectF(cx - radius, cy - radius, cx + radius, cy + radius)
        val startAngle = 135f
        val sweepAngle = 270f

        // Draw background dark track
        val bgArcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#15202E")
            style = Paint.Style.STROKE
            strokeWidth = 26f
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawArc(rect, startAngle, sweepAngle, false, bgArcPaint)

        // Draw active radial sweep glow
        val glowPaintArc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Keeps the arc colour's RGB and replaces its alpha with 95 out of 255, so the wider
            // stroke shows as a halo around the core.
            color = Color.argb(95, Color.red(arcColor), Color.green(arcColor), Color.blue(arcColor))
            style = Paint.Style.STROKE
            strokeWidth = 38f
            strokeCap = Paint.Cap.ROUND
        }
        // Progress is not clamped here; the callers clamp it. The 4° floor keeps a visible dot at
        // zero progress. For example, 0.5 gives 135° and 0 gives 4°.
        val activeSweep = (sweepAngle * progress).coerceAtLeast(4f)
        canvas.drawArc(rect, startAngle, activeSweep, false, glowPaintArc)

        // Solid colored core
        val valPaintArc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = arcColor
            style = Paint.Style.STROKE
            strokeWidth = 26f
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawArc(rect, startAngle, activeSweep, false, valPaintArc)

        // Top Subtitle Label
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00E5FF")
            textSize = 28f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(title, cx, cy - radius - 18f, titlePaint)

        // Middle Central Dial Value Text
        val numPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 68f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(value, cx, cy + 16f, numPaint)

        val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = arcColor
            textSize = 30f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(unit, cx, cy + 58f, unitPaint)

        // Bottom Peak Stat Text
        val peakPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFD600")
            textSize = 28f
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(peak, cx, cy + radius + 18f, peakPaint)
    }

    /**
     * Produces a 160-px dial for a grid item. It clamps the progress itself, so callers may pass
     * values outside 0–1.
     */
    private fun drawCircularGaugeBitmap(centerValue: String, unit: String, progress: Float, arcColor: Int): Bitmap {
        val size = 160
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        
        // Background Circle
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0E1622")
            style = Paint.Style.FILL
        }
        // The background disc has radius 76. The arc rectangle inset by 16 gives an arc radius of
        // 64, inside the disc.
        canvas.drawCircle(size / 2f, size / 2f, (size / 2f) - 4f, bgPaint)

        // Arc background track
        val rect = RectF(16f, 16f, size.toFloat() - 16f, size.toFloat() - 16f)
        val startAngle = 135f
        val fullSweep = 270f
        
        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1B293A")
            style = Paint.Style.STROKE
            strokeWidth = 14f
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawArc(rect, startAngle, fullSweep, false, trackPaint)

        // Active arched sweep
        val sweep = (fullSweep * progress.coerceIn(0f,1f)).coerceAtLeast(4f)
        
        // Glow arc
        val glowArcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(90, Color.red(arcColor), Color.green(arcColor), Color.blue(arcColor))
            style = Paint.Style.STROKE
            strokeWidth = 22f
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawArc(rect, startAngle, sweep, false, glowArcPaint)

        // Value arc
        val valueArcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = arcColor
            style = Paint.Style.STROKE
            strokeWidth = 14f
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawArc(rect, startAngle, sweep, false, valueArcPaint)

        // Center Digit Value
        val valPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 38f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // The text baseline sits 8 px below the centre. The unit label is drawn 20 px above the
        // bottom edge.
        canvas.drawText(centerValue, size / 2f, (size / 2f) + 8f, valPaint)

        // Bottom Label
        val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = arcColor
            textSize = 22f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(unit, size / 2f, size - 20f, unitPaint)

        return bmp
    }

    /**
     * While an alert is active it shows the limit with "LIMIT", otherwise the speed with the unit
     * label. Overspeed switches the fill to red and the text to white for contrast.
     */
    private fun drawSpeedRoundelBitmap(speed: Int, limit: Int, unit: String, isAlert: Boolean, isOverspeed: Boolean): Bitmap {
        val size = 160
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        
        // Background
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isOverspeed) Color.parseColor("#B71C1C") else Color.WHITE
            style = Paint.Style.FILL
        }
        // The fill has radius 72. The ring, of radius 63 and stroke 18, covers 54–72 and so
        // overlaps the outer edge of the fill.
        canvas.drawCircle(size / 2f, size / 2f, (size / 2f) - 8f, fillPaint)

        // Red ring border
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isAlert) Color.parseColor("#FF1744") else Color.parseColor("#D32F2F")
            style = Paint.Style.STROKE
            strokeWidth = 18f
        }
        canvas.drawCircle(size / 2f, size / 2f, (size / 2f) - 17f, ringPaint)

        // Center Number
        val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isOverspeed) Color.WHITE else Color.BLACK
            textSize = 52f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        
        val targetNum = if (isAlert) limit else speed
        canvas.drawText("$targetNum", size / 2f, (size / 2f) + 16f, numberPaint)

        // Text Subtitle
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isOverspeed) Color.WHITE else Color.DKGRAY
            textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val subLabel = if (isAlert) "LIMIT" else unit
        canvas.drawText(subLabel, size / 2f, size - 30f, subPaint)

        return bmp
    }

    /**
     * The scope is cancelled before the session is released, so no later loop tick can update a
     * released session. Both run on the main thread, so a tick cannot be halfway through during
     * this method.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        mediaSession.release()
    }
}

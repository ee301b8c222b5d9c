/*
 * Shows live engine telemetry and speed-camera radar state on an Android Auto screen, in one of
 * two layouts: a grid of six drawn gauge tiles, or a pane of text rows with action buttons. While
 * the screen is started, a loop asks the host for a new template every 400 ms. Each rebuild reads
 * the current tracking, telemetry and server-link state and the user settings, then formats them
 * into the chosen template. Gauge images are drawn fresh on each rebuild as Canvas bitmaps. Taps
 * start or stop the radar and OBD polling, mute a camera, reset peaks or switch layout.
 */
package com.torvevia.speedcam.car

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ItemList
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.torvevia.speedcam.data.ExtraPidGauge
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.data.VehicleTelemetry
import com.torvevia.speedcam.network.ServerLinkManager
import com.torvevia.speedcam.service.SpeedCameraTrackingService
import com.torvevia.speedcam.service.TelemetryManager
import com.torvevia.speedcam.service.TrackingState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A Car App Library screen that holds no copy of the telemetry; every template is rebuilt from
 * shared singletons. The only state it owns is the layout flag and the refresh job.
 */
class TelemetryCarScreen(carContext: CarContext) : Screen(carContext) {

    /**
     * Main dispatcher so invalidate() runs on the main thread. SupervisorJob keeps one failed
     * child from cancelling the scope, so later refresh loops can still launch until onDestroy
     * cancels it.
     */
    private val screenScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val repository = SpeedCameraRepository.getInstance(carContext)
    /**
     * Only the reference is kept here; its properties are read on every rebuild, so a changed
     * setting shows at the next refresh.
     */
    private val settings = repository.settings

    /**
     * Chooses the layout in onGetTemplate. The tile and strip click handlers flip it and call
     * invalidate(). It is not saved anywhere, so a new instance of this screen always opens on the
     * dial grid.
     */
    private var showDialGrid = true
    /**
     * Kept so onStop can cancel just the loop and leave the scope usable for the next onStart.
     */
    private var refreshJob: Job? = null

    init {
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // The loop only calls invalidate() and never collects state. Fresh values reach
                // the screen because onGetTemplate() reads the current state each time. The loop
                // runs until the screen stops; the next start runs a new one.
                refreshJob = screenScope.launch {
                    while (isActive) {
                        invalidate()
                        delay(400) // Refresh the template every 400ms
                    }
                }
            }

            // Stops the refresh loop while the screen is hidden, so no templates are requested in
            // the background.
            override fun onStop(owner: LifecycleOwner) {
                refreshJob?.cancel()
            }

            override fun onDestroy(owner: LifecycleOwner) {
                // Final teardown: after this the scope accepts no new coroutines, so onStart must
                // not run again on this instance.
                screenScope.cancel()
            }
        })
    }

    override fun onGetTemplate(): Template {
        // Plain current-value reads, not collection. The refresh loop's invalidate() is what makes
        // changes show up.
        val radar = SpeedCameraTrackingService.trackingState.value
        val tel = TelemetryManager.telemetryState.value

        // The same two snapshots feed both builders, so every value in one template comes from a
        // single moment.
        return if (showDialGrid) {
            buildDialGaugeGridTemplate(radar, tel)
        } else {
            buildDetailedPaneTemplate(radar, tel)
        }
    }

    private fun buildDialGaugeGridTemplate(radar: TrackingState, tel: VehicleTelemetry): Template {
        val usePsi = settings.usePsiForBoost
        val speedUnit = settings.speedUnitLabel()

        // 1. Dynamic Formatting for Boost (Live Value and Peak max sweep highlight)
        val boostValText = if (usePsi) String.format("%.1f PSI", tel.boostPsi) else String.format("%.2f BAR", tel.boostBar)
        // The peak is held only in bar, so the PSI text converts it with the bar-to-PSI factor.
        // The live value uses tel.boostPsi directly.
        val peakBoostSubText = if (usePsi) "PEAK: ${String.format("%.1f PSI", tel.peakBoostBar * 14.5038f)}" else "PEAK: ${String.format("%.2f BAR", tel.peakBoostBar)}"

        // 2. Generate gauge images as Canvas-drawn Bitmaps
        
        // Boost Gauge Ring (Dynamic scale based on car profile)
        val boostRatio = (tel.boostBar / tel.profile.maxGaugeBoostBar.coerceAtLeast(1.5f)).coerceIn(0f, 1f)
        // The boost scale is the profile's max boost but never less than 1.5 bar. Example: 0.9 bar
        // with a profile max of 1.2 uses 1.5, giving 0.6 and a 162° sweep. Negative boost (vacuum)
        // is clamped to 0.
        val boostGaugeBmp = drawCircularGaugeBitmap(
            centerValue = if (usePsi) String.format("%.1f", tel.boostPsi) else String.format("%.2f", tel.boostBar),
            unit = if (usePsi) "PSI" else "BAR",
            progress = boostRatio,
            arcColor = if (tel.isOverboostWarning) Color.parseColor("#FF1744") else Color.parseColor("#00E5FF")
        )

        // Torque Gauge Ring (Scales dynamically matching vehicle engine)
        val torqueRatio = (tel.torqueNm / tel.profile.maxGaugeTorqueNm.coerceAtLeast(350f)).coerceIn(0f, 1f)
        // Torque scale floor is 350 Nm. Example: 280 Nm with a profile max of 300 uses 350, giving
        // 0.8.
        val torqueGaugeBmp = drawCircularGaugeBitmap(
            centerValue = String.format("%.0f", tel.torqueNm),
            unit = "Nm",
            progress = torqueRatio,
            arcColor = Color.parseColor("#FF9100")
        )

        // Horsepower Gauge Ring (Scales dynamically matching vehicle engine)
        val hpRatio = (tel.horsepower / tel.profile.maxGaugeHorsepower.coerceAtLeast(150f)).coerceIn(0f, 1f)
        // Horsepower scale floor is 150 HP, so a small profile max cannot make the arc fill at low
        // output.
        val hpGaugeBmp = drawCircularGaugeBitmap(
            centerValue = String.format("%.0f", tel.horsepower),
            unit = "HP",
            progress = hpRatio,
            arcColor = Color.parseColor("#00E676")
        )

        // RPM Gauge Ring (Scales dynamically matching vehicle profile)
        val maxRpm = tel.profile.redlineRpm.coerceAtLeast(4200f)
        // The redline is raised to at least 4200 rpm before dividing, and the ratio is clamped to
        // 0..1, so revs past redline show a full arc.
        val rpmRatio = (tel.rpm / maxRpm).coerceIn(0f, 1f)
        
        // The warning color starts 500 rpm below the effective redline. Example: redline 6500
        // switches at 6000 rpm; a profile redline of 3000 is raised to 4200, so it switches at
        // 3700.
        val rpmGaugeBmp = drawCircularGaugeBitmap(
            centerValue = String.format("%.0f", tel.rpm),
            unit = "RPM",
            progress = rpmRatio,
            arcColor = if (tel.rpm >= maxRpm - 500f) Color.parseColor("#FF1744") else Color.parseColor("#E040FB") // Warning glow near dynamic redline
        )

        // Camera Radar Roundel Image
        val activeSpeedMph = if (radar.isTracking && radar.currentSpeedMph > 0.5f) radar.currentSpeedMph else tel.speedMph
        // Uses radar GPS speed only while tracking and above 0.5 mph, otherwise OBD speed. The
        // formatted result is an Int because the roundel takes Int values.
        val radarSpeedText = settings.formatSpeedValue(activeSpeedMph)
        // With no nearest camera the limit falls back to 30. The roundel shows the limit only
        // while an alert is active.
        val camLimitText = radar.nearestCamera?.let { settings.formatLimitValue(it.limitMph) } ?: 30
        val radarRoundelBmp = drawSpeedRoundelBitmap(
            currentSpeed = radarSpeedText,
            limitSpeed = camLimitText,
            unitLabel = speedUnit,
            isAlert = radar.isAlertActive,
            isOverspeed = radar.isOverspeed
        )

        // The distance appears in the title only when an alert is active and a camera is known;
        // otherwise the title is the current speed.
        val radarTitleText = if (radar.isAlertActive && radar.nearestCamera != null) {
            "⚠️ CAM ${radar.distanceMeters.toInt()}m"
        } else {
            "${radarSpeedText} $speedUnit"
        }
        // A camera is named only within 5000 m. This text shows limitMph raw with an "mph" suffix,
        // not passed through formatLimitValue as the roundel is.
        val radarSubtitleText = if (radar.nearestCamera != null && radar.distanceMeters < 5000) {
            "${radar.nearestCamera.road} (${radar.nearestCamera.limitMph}mph)"
        } else if (radar.isTracking) {
            "Radar Clear (${radar.totalCamerasLoaded} cams)"
        } else {
            "Tap to Start Radar"
        }

        // Battery volts ring (11.0V - 15.0V mapped 0 to 1.0 circular sweep)
        val battRatio = ((tel.batteryVoltage - 11.0f) / 4.0f).coerceIn(0f, 1f)
        // Voltage maps linearly from 11 V (empty arc) to 15 V (full). Example: 13.0 V gives (13 -
        // 11) / 4 = 0.5, a 135° sweep. The unit slot shows the start-stop state instead of "V".
        val battGaugeBmp = drawCircularGaugeBitmap(
            centerValue = String.format("%.1fV", tel.batteryVoltage),
            unit = if (tel.startStopDefeated) "SS OFF" else "SS ON",
            progress = battRatio,
            arcColor = if (tel.startStopDefeated) Color.parseColor("#26A69A") else Color.parseColor("#FFEE58")
        )

        // Six tiles in fixed order. Click lambdas capture the values of tel and radar from this
        // build, so each decision uses the state shown when the template was made, up to 400 ms
        // old.
        val gridItems = ItemList.Builder()
            // 1. Boost Gauge Tile
            .addItem(
                GridItem.Builder()
                    .setImage(CarIcon.Builder(IconCompat.createWithBitmap(boostGaugeBmp)).build())
                    .setTitle("BOOST: $boostValText")
                    .setText(peakBoostSubText)
                    .setOnClickListener { TelemetryManager.resetPeaks() } // Click clears peak stats!
                    .build()
            )
            // 2. Torque Gauge Tile
            .addItem(
                GridItem.Builder()
                    .setImage(CarIcon.Builder(IconCompat.createWithBitmap(torqueGaugeBmp)).build())
                    .setTitle(String.format("TORQUE: %.0f Nm", tel.torqueNm))
                    .setText(String.format("Peak: %.0f Nm", tel.peakTorqueNm))
                    .setOnClickListener { TelemetryManager.resetPeaks() }
                    .build()
            )
            // 3. Horsepower Gauge Tile
            .addItem(
                GridItem.Builder()
                    .setImage(CarIcon.Builder(IconCompat.createWithBitmap(hpGaugeBmp)).build())
                    .setTitle(String.format("POWER: %.0f HP", tel.horsepower))
                    .setText(String.format("Peak: %.0f HP", tel.peakHorsepower))
                    .setOnClickListener { TelemetryManager.resetPeaks() }
                    .build()
            )
            // 4. RPM & Coolant Tile
            .addItem(
                GridItem.Builder()
                    .setImage(CarIcon.Builder(IconCompat.createWithBitmap(rpmGaugeBmp)).build())
                    .setTitle(String.format("%.0f RPM", tel.rpm))
                    .setText(String.format("Coolant: %.0f°C", tel.coolantTempC))
                    .setOnClickListener { 
                        // Toggles OBD polling based on the captured connection flag: stop when it
                        // was connected, else start ESP32 polling.
                        if (tel.isConnected) TelemetryManager.stopAll() 
                        else TelemetryManager.startEsp32Polling(carContext)
                    }
                    .build()
            )
            // 5. Radar Speed Roundel Tile
            .addItem(
                GridItem.Builder()
                    .setImage(CarIcon.Builder(IconCompat.createWithBitmap(radarRoundelBmp)).build())
                    .setTitle(radarTitleText)
                    .setText(radarSubtitleText)
                    .setOnClickListener { 
                        // Priority order: an active alert mutes the current camera; otherwise the
                        // tap stops tracking if it is running and starts it if not.
                        if (radar.isAlertActive) {
                            SpeedCameraTrackingService.muteCurrentCamera(carContext)
                        } else if (radar.isTracking) {
                            SpeedCameraTrackingService.stop(carContext)
                        } else {
                            SpeedCameraTrackingService.start(carContext)
                        }
                    }
                    .build()
            )
            // 6. Battery Volts & Start-Stop Tile
            .addItem(
                GridItem.Builder()
                    .setImage(CarIcon.Builder(IconCompat.createWithBitmap(battGaugeBmp)).build())
                    .setTitle(String.format("BATT: %.2f V", tel.batteryVoltage))
                    .setText(if (tel.startStopDefeated) "Start-Stop: DEFEATED" else "Start-Stop: Armed")
                    .setOnClickListener { showDialGrid = false; invalidate() } // Switch to the rows view
                    .build()
            )
            .build()

        // During an alert the header shows road, distance and raw limitMph; otherwise it shows the
        // profile's short name.
        val headerTitleText = if (radar.isAlertActive && radar.nearestCamera != null) {
            "⚠️ ${radar.nearestCamera.road} (${radar.distanceMeters.toInt()}m) • Limit ${radar.nearestCamera.limitMph}"
        } else {
            "${tel.profile.shortName} Telemetry & Speed Radar"
        }

        // The strip's first action repeats the OBD toggle from the RPM tile, and the icon action
        // switches to the pane layout like the battery tile does.
        return GridTemplate.Builder()
            .setTitle(headerTitleText)
            .setHeaderAction(Action.APP_ICON)
            .setActionStrip(
                ActionStrip.Builder()
                    .addAction(
                        Action.Builder()
                            .setTitle(if (tel.isConnected) "Disconnect OBD" else "Connect OBD")
                            .setOnClickListener {
                                if (tel.isConnected) TelemetryManager.stopAll()
                                else TelemetryManager.startEsp32Polling(carContext)
                            }
                            .build()
                    )
                    .addAction(
                        Action.Builder()
                            .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, com.torvevia.speedcam.R.drawable.ic_app_layout_dashboard)).build())
                            .setOnClickListener { showDialGrid = false; invalidate() }
                            .build()
                    )
                    .build()
            )
            .setSingleList(gridItems)
            .build()
    }

    /**
     * Builds the text layout: three fixed rows, an optional extended-PID row, then two pane
     * actions chosen from radar and connection state.
     */
    private fun buildDetailedPaneTemplate(radar: TrackingState, tel: VehicleTelemetry): Template {
        val usePsi = settings.usePsiForBoost
        val speedUnit = settings.speedUnitLabel()

        // 1. Boost row
        val boostStr = if (usePsi) {
            // The live value comes from boostPsi; the peak is bar times the PSI factor, as in the
            // grid.
            String.format("%.1f PSI (Peak %.1f)", tel.boostPsi, tel.peakBoostBar * 14.5038f)
        } else {
            String.format("%.2f BAR (Peak %.2f)", tel.boostBar, tel.peakBoostBar)
        }
        // Mixes boost, torque, power and raw MAP kPa into one row, so the row count stays small.
        val boostRow = Row.Builder()
            .setTitle("Boost: $boostStr • Torque: ${String.format("%.0f Nm", tel.torqueNm)}")
            .addText("Power: ${String.format("%.0f HP (Peak %.0f HP)", tel.horsepower, tel.peakHorsepower)} • MAP: ${tel.mapKpa} kPa")
            .build()

        // 2. Engine Row
        val ssStatusText = if (tel.startStopDefeated) "[SS DEFEATED]" else "[SS ARMED]"
        
        // Read once per rebuild, like tracking and telemetry. It is the only value here that does
        // not come from onGetTemplate.
        val serverLink = ServerLinkManager.linkState.value
        // Measured throughput is shown only above 0.05 MB/s. At or below that, while linked, the
        // theoretical Mbps value is shown with an "M" suffix. When not linked the text is empty.
        val serverRateText = if (serverLink.isConnected) {
            if (serverLink.actualThroughputMBs > 0.05f) " • Server: ${String.format("%.1f MB/s", serverLink.actualThroughputMBs)}"
            else " • Server: ${String.format("%.0fM", serverLink.theoreticalTxMbps)}"
        } else ""
        
        // The min/max range is added only when both recorded values are at least 5.0 V; otherwise
        // it is omitted.
        val battRangeText = if (tel.battMinV >= 5.0f && tel.battMaxV >= 5.0f) " • min ${String.format("%.1f", tel.battMinV)}/max ${String.format("%.1f", tel.battMaxV)}" else ""
        // The battery voltage is the only format argument. The range, start-stop, server and
        // status texts are joined into the pattern before formatting.
        val engineRow = Row.Builder()
            .setTitle("Engine: ${String.format("%.0f RPM", tel.rpm)} • Coolant: ${String.format("%.0f°C", tel.coolantTempC)}")
            .addText(String.format("Battery: %.2f V$battRangeText $ssStatusText$serverRateText • ${tel.statusMessage}", tel.batteryVoltage))
            .build()

        // 3. Active Radar & Speed Info
        val activeSpeedMph = if (radar.isTracking && radar.currentSpeedMph > 0.5f) radar.currentSpeedMph else tel.speedMph
        val displaySpeed = settings.formatSpeedValue(activeSpeedMph)
        
        // During an alert with a known camera, shows distance, current speed, town and the
        // converted limit with the camera kind.
        val cameraRow = if (radar.isAlertActive && radar.nearestCamera != null) {
            val cam = radar.nearestCamera
            val dist = radar.distanceMeters.toInt()
            val lim = settings.formatLimitValue(cam.limitMph)
            Row.Builder()
                .setTitle("⚠️ CAMERA AHEAD (${dist}m) •Speed: $displaySpeed $speedUnit")
                .addText("${cam.road} in ${cam.town} • Limit: $lim $speedUnit (${cam.getKindDisplay()})")
                .build()
        } else {
            // Within 5000 m, meters become km with one decimal. Example: 2345 m gives 2.345 and
            // prints "2.3 km".
            val nearest = if (radar.nearestCamera != null && radar.distanceMeters < 5000) {
                "Closest: ${radar.nearestCamera.road} (${(radar.distanceMeters / 1000.0).format(1)} km)"
            } else {
                "Monitoring ${radar.totalCamerasLoaded} East Anglia cameras"
            }
            Row.Builder()
                .setTitle("Radar: $displaySpeed $speedUnit • ${if (radar.isTracking) "Active" else "Paused"}")
                .addText("$nearest • Trip: ${settings.formatTripDistance(radar.tripDistanceMeters)}")
                .build()
        }

        // 4. Dynamic & Active Vehicle Extended PID Stats
        val paneBuilder = Pane.Builder()
            .addRow(boostRow)
            .addRow(engineRow)
            .addRow(cameraRow)
            
        // Keeps ExtraPidGauge declaration order and keeps only gauges whose key is enabled in
        // settings.
        val activeExtras = ExtraPidGauge.entries.filter { settings.isExtraPidEnabled(it.key) }
        if (activeExtras.isNotEmpty()) {
            // Only the first four enabled gauges are summarised; any more are not shown.
            val summaryText = activeExtras.take(4).joinToString(" • ") { extra -> "${extra.shortLabel}: ${tel.formatExtraPidValue(extra)}" }
            val extraRow = Row.Builder()
                .setTitle("Extended PIDs (${tel.profile.shortName})")
                .addText(summaryText)
                .build()
            paneBuilder.addRow(extraRow)
        }

        // During an alert the first action always mutes. Its label reflects the muted flag, but
        // the click calls muteCurrentCamera either way.
        if (radar.isAlertActive) {
            paneBuilder.addAction(
                Action.Builder()
                    .setTitle(if (radar.isCurrentCameraMuted) "Camera Muted" else "Mute Camera")
                    .setBackgroundColor(CarColor.RED)
                    .setOnClickListener { SpeedCameraTrackingService.muteCurrentCamera(carContext) }
                    .build()
            )
        } else {
            // Outside an alert it toggles radar tracking, green to start and red to stop, based on
            // the captured tracking flag.
            paneBuilder.addAction(
                Action.Builder()
                    .setTitle(if (radar.isTracking) "Stop Radar" else "Start Radar")
                    .setBackgroundColor(if (radar.isTracking) CarColor.RED else CarColor.GREEN)
                    .setOnClickListener {
                        if (radar.isTracking) SpeedCameraTrackingService.stop(carContext)
                        else SpeedCameraTrackingService.start(carContext)
                    }
                    .build()
            )
        }

        // Added in both cases, so the pane always has exactly two actions.
        paneBuilder.addAction(
            Action.Builder()
                .setTitle(if (tel.isConnected) "Disconnect OBD" else "Connect ESP32 OBD")
                .setBackgroundColor(if (tel.isConnected) CarColor.RED else CarColor.BLUE)
                .setOnClickListener {
                    if (tel.isConnected) {
                        TelemetryManager.stopAll()
                    } else {
                        TelemetryManager.startEsp32Polling(carContext)
                    }
                }
                .build()
        )

        // The strip offers a way back to the grid and a peak reset, which the grid does through
        // tile taps instead.
        return PaneTemplate.Builder(paneBuilder.build())
            .setTitle("${tel.profile.shortName} Telemetry & Radar")
            .setHeaderAction(Action.APP_ICON)
            .setActionStrip(
                ActionStrip.Builder()
                    .addAction(
                        Action.Builder()
                            .setTitle("Dial Grid")
                            .setOnClickListener { showDialGrid = true; invalidate() }
                            .build()
                    )
                    .addAction(
                        Action.Builder()
                            .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, com.torvevia.speedcam.R.drawable.ic_reset_peaks)).build())
                            .setOnClickListener { TelemetryManager.resetPeaks() }
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Draws a circular gauge Bitmap with a 270° arc, a center value and a unit label.
     */
    private fun drawCircularGaugeBitmap(centerValue: String, unit: String, progress: Float, arcColor: Int): Bitmap {
        // All coordinates below are fixed offsets within this 160 px square, so changing size
        // means rescaling them too.
        val size = 160 // Bitmap bounds in pixels
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // 1. Paint Background dark circle
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0E1622") // Deep dark surface
            style = Paint.Style.FILL
        }
        // Radius 76 leaves a 4 px transparent margin so anti-aliased edges are not clipped.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 4f, bgPaint)

        // Arc bounds
        val rectF = RectF(16f, 16f, size - 16f, size - 16f)

        // 2. Paint track background arc
        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1B293A")
            style = Paint.Style.STROKE
            strokeWidth = 14f
            strokeCap = Paint.Cap.ROUND
        }
        // Canvas angles run clockwise from 3 o'clock. Starting at 135° and sweeping 270° draws
        // from lower-left over the top to lower-right, leaving a 90° gap at the bottom for the
        // unit text.
        canvas.drawArc(rectF, 135f, 270f, false, trackPaint)

        // 3. Paint progress arc
        val sweepAngle = (progress.coerceIn(0f, 1f) * 270f).coerceAtLeast(4f) // Sweep starts from 135f
        
        // Draw glow effect stroke under the active arc
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Same RGB as the arc at alpha 90 of 255. It is drawn wider (22 vs 14) so a
            // translucent halo shows on both sides of the solid stroke.
            color = Color.argb(90, Color.red(arcColor), Color.green(arcColor), Color.blue(arcColor))
            style = Paint.Style.STROKE
            strokeWidth = 22f
            strokeCap = Paint.Cap.ROUND
        }
        // The sweep has a 4° minimum, so a zero reading still draws a short cap. The glow is drawn
        // before the solid stroke so the solid stroke covers it.
        canvas.drawArc(rectF, 135f, sweepAngle, false, glowPaint)

        // Draw solid stroke
        val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = arcColor
            style = Paint.Style.STROKE
            strokeWidth = 14f
            strokeCap = Paint.Cap.ROUND
        }
        canvas.drawArc(rectF, 135f, sweepAngle, false, activePaint)

        // 4. Paint center primary value text
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 38f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // Text is drawn from its baseline, so the +8 px pushes the value down to look roughly
        // centered.
        canvas.drawText(centerValue, size / 2f, size / 2f + 8f, textPaint)

        // 5. Paint small unit text near the bottom
        val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = arcColor
            textSize = 22f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // The baseline at y = 140 sits in the open bottom gap of the arc.
        canvas.drawText(unit, size / 2f, size - 20f, unitPaint)

        return bmp
    }

    /**
     * Draws a circular speed sign Bitmap showing the current speed, or the limit while an alert is active.
     */
    private fun drawSpeedRoundelBitmap(
        currentSpeed: Int,
        limitSpeed: Int,
        unitLabel: String,
        isAlert: Boolean,
        isOverspeed: Boolean
    ): Bitmap {
        // Same 160 px square as the dial gauges, so tiles match in size.
        val size = 160
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // 1. Background circle
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isOverspeed) Color.parseColor("#B71C1C") else Color.WHITE
            style = Paint.Style.FILL
        }
        // Overspeed fills the disc with the dark warning color and inverts the text colors below;
        // otherwise the fill is white.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 8f, bgPaint)

        // 2. Red ring border
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isAlert) Color.parseColor("#FF1744") else Color.parseColor("#D32F2F")
            style = Paint.Style.STROKE
            strokeWidth = 18f
        }
        // Radius 63 with an 18 px stroke covers 54 to 72 px, so the ring's outer edge meets the
        // fill circle's edge at 72.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 17f, borderPaint)

        // 3. Draw primary number text
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isOverspeed) Color.WHITE else Color.BLACK
            textSize = 52f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // While alerting, the roundel shows the limit instead of the current speed, and the label
        // below becomes "LIMIT".
        canvas.drawText((if (isAlert) limitSpeed else currentSpeed).toString(), size / 2f, size / 2f + 16f, textPaint)

        // 4. Draw unit label near the bottom
        val unitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (isOverspeed) Color.WHITE else Color.DKGRAY
            textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val label = if (isAlert) "LIMIT" else unitLabel
        canvas.drawText(label, size / 2f, size - 30f, unitPaint)

        return bmp
    }

    /**
     * Kotlin's String.format uses the default locale, so the decimal separator follows the device
     * locale.
     */
    private fun Double.format(digits: Int) = "%.${digits}f".format(this)
}

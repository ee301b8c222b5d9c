/*
 * Renders the Radar tab from a TrackingState snapshot and AppSettings handed in by the caller;
 * nothing here keeps tracking data of its own. The buttons call SpeedCameraTrackingService or
 * SpeedCameraRepository directly and never alter the shown state, so any effect shows only once
 * the caller passes a newer state. The one piece of local state is pinAt, the fix captured when
 * Pin Camera Here is tapped, which opens PinCameraDialog and is cleared when the dialog closes.
 * DashboardScreen and RadarScope both take their range from scopeRangeMeters, so the header text
 * and the drawn rings describe the same distance.
 */
package com.torvevia.speedcam.ui

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.service.SpeedCameraTrackingService
import com.torvevia.speedcam.service.TrackingState
import com.torvevia.speedcam.ui.theme.AlertRed
import com.torvevia.speedcam.ui.theme.SafeGreen
import com.torvevia.speedcam.ui.theme.WarningAmber
import kotlin.math.cos
import kotlin.math.sin

/**
 * Tab 1 (Radar): the live alert view. Speed against the limit of the nearest camera ahead, the
 * alert and hotspot lines, start/stop, mute the current camera, reset the trip, pin a custom camera
 * at the current fix and, with settings.showRadarScope, a scope of the nearby cameras.
 * settings.hudMirrorMode mirrors the whole view horizontally for a windscreen reflection.
 */
@Composable
fun DashboardScreen(
    state: TrackingState,
    settings: AppSettings,
    settingsVersion: Long,
    onStartTracking: () -> Unit,
    onStopTracking: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Needed inside the button lambdas as well, where it is handed to the service calls and to
    // Toast.
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    // settingsVersion is a parameter, so a settings change recomposes this screen and these reads
    // pick up the new values.
    val showRadarScope = settings.showRadarScope
    // The flip is a graphics layer on the root Column, so every child, text included, is drawn
    // mirrored without knowing it; the test tag switches too, so UI tests can tell the two modes
    // apart.
    val mirror = settings.hudMirrorMode
    val unitLabel = settings.speedUnitLabel()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .graphicsLayer { scaleX = if (mirror) -1f else 1f }
            .testTag(if (mirror) "radar_mirrored" else "radar")
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TrackingStatusCard(state, settings, unitLabel, onStartTracking, onStopTracking)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // Enabled only while tracking, with a nearest camera, and while that camera is not
            // already muted, so a second tap cannot repeat the mute.
            OutlinedButton(
                onClick = { SpeedCameraTrackingService.muteCurrentCamera(context) },
                enabled = state.isTracking && state.nearestCamera != null && !state.isCurrentCameraMuted,
                modifier = Modifier.weight(1f).testTag("radar_mute"),
                shape = RoundedCornerShape(10.dp)
            ) {
                Text(if (state.isCurrentCameraMuted) "Camera Muted" else "Mute Camera")
            }
            // Unlike mute this stays enabled when tracking is off, so trip figures can be cleared
            // at any time.
            OutlinedButton(
                onClick = { SpeedCameraTrackingService.resetTripStats(context) },
                modifier = Modifier.weight(1f).testTag("radar_reset_trip"),
                shape = RoundedCornerShape(10.dp)
            ) {
                Text("Reset Trip")
            }
        }

        // A custom pin goes at the fix the button was pressed on; with no fix yet there is nowhere to put it.
        var pinAt by remember { mutableStateOf<Pair<Double, Double>?>(null) }
        // The fix is copied into pinAt at tap time, so the dialog keeps that position even as
        // later states move on; a latitude or longitude of exactly 0.0 is treated as no fix.
        OutlinedButton(
            onClick = {
                if (state.userLat != 0.0 && state.userLon != 0.0) pinAt = state.userLat to state.userLon
                else Toast.makeText(context, "No GPS fix yet: start tracking to pin a camera", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp)
        ) {
            AppIcon(AppIcons.MapPin, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Pin Camera Here")
        }
        // Clearing pinAt removes the dialog from composition, so its remembered type, limit and
        // road start again from fixed, 30 and empty on the next opening.
        pinAt?.let { PinCameraDialog(it, settings, onDismiss = { pinAt = null }) }

        TripStatsCard(state, settings, unitLabel, "NEARBY", state.nearbyCameras.size.toString())

        if (showRadarScope) {
            // The count covers every nearby camera, while the scope below draws only those within
            // range, so the number can exceed the dots shown.
            Text(
                "RADAR SCOPE • ${state.nearbyCameras.size} cameras within ${formatCameraDistance(scopeRangeMeters(state))}",
                color = colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            RadarScope(state, Modifier.fillMaxWidth().aspectRatio(1f).testTag("radar_scope"))
        }
    }
}

/**
 * Asks for the kind, limit and road of a custom camera at [at] (lat, lon) and adds it through
 * SpeedCameraRepository.addCustomCamera; street and town are left for the repository to fill.
 */
@Composable
private fun PinCameraDialog(at: Pair<Double, Double>, settings: AppSettings, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var kind by remember { mutableStateOf("fixed") }
    var limitMph by remember { mutableIntStateOf(30) }
    var road by remember { mutableStateOf("") }
    // Add Pin passes the selections as they stand with no further check; an empty road is saved as
    // an empty string after trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                SpeedCameraRepository.getInstance(context).addCustomCamera(at.first, at.second, kind, limitMph, road.trim(), "", "")
                Toast.makeText(context, "Added custom camera pin", Toast.LENGTH_SHORT).show()
                onDismiss()
            }) { Text("Add Pin") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Pin Camera Here") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Type", fontSize = 13.sp)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each pair is the key sent to the repository and the chip's label; choosing
                    // Red Light stores red_light.
                    listOf("fixed" to "Fixed", "mobile" to "Mobile", "red_light" to "Red Light", "average" to "Average").forEach { (k, label) ->
                        FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(label) })
                    }
                }
                Text("Speed Limit (${settings.speedUnitLabel()})", fontSize = 13.sp)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Chip values and limitMph stay in mph; only the label goes through
                    // settings.formatLimitValue for display, and the mph figure is what gets
                    // saved.
                    listOf(20, 30, 40, 50, 60, 70).forEach { mph ->
                        FilterChip(selected = limitMph == mph, onClick = { limitMph = mph }, label = { Text("${settings.formatLimitValue(mph)}") })
                    }
                }
                OutlinedTextField(value = road, onValueChange = { road = it }, label = { Text("Road") }, singleLine = true)
            }
        }
    )
}

/** Twice the warning distance, at least 500 m. */
private fun scopeRangeMeters(state: TrackingState): Double = maxOf(state.effectiveWarningDistanceMeters * 2.0, 500.0)

/**
 * Heading-up scope: the driver at the centre, rings at each quarter of the range, each nearby
 * camera at its distance and bearing relative to the driver's bearing (ahead amber, behind grey,
 * the alerting one red).
 */
@Composable
private fun RadarScope(state: TrackingState, modifier: Modifier = Modifier) {
    val ringColor = SafeGreen.copy(alpha = 0.35f)
    val rangeMeters = scopeRangeMeters(state)
    Canvas(modifier = modifier.background(Color(0xFF03110A), RoundedCornerShape(12.dp))) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // Half the shorter side minus an 8 px margin, so the outer ring fits a non-square canvas
        // too; on a 400 by 400 canvas the radius is 192 px.
        val radius = minOf(size.width, size.height) / 2f - 8f
        // Rings at a quarter, half, three quarters and all of the range; at the 500 m minimum they
        // mark 125, 250, 375 and 500 m.
        for (i in 1..4) drawCircle(ringColor, radius * i / 4f, center, style = Stroke(width = 2f))
        drawLine(ringColor, Offset(center.x, center.y - radius), Offset(center.x, center.y + radius), strokeWidth = 2f)
        drawLine(ringColor, Offset(center.x - radius, center.y), Offset(center.x + radius, center.y), strokeWidth = 2f)
        // Cameras beyond the range are dropped, which keeps every dot within the outer ring.
        state.nearbyCameras.filter { it.distanceMeters <= rangeMeters }.forEach { c ->
            val rel = Math.toRadians((c.bearingDegrees - state.userBearing).toDouble())
            val r = (c.distanceMeters / rangeMeters * radius).toFloat()
            // Screen y grows downward, hence the minus on cos. Example: range 500 m, radius 192
            // px, a camera 250 m away at relative 90 degrees lands 96 px right of centre; at
            // relative 0 degrees it sits 96 px above.
            val p = Offset(center.x + (sin(rel) * r).toFloat(), center.y - (cos(rel) * r).toFloat())
            // Red is tested first, so the alerting camera stays red even when it is also ahead.
            val color = when {
                state.isAlertActive && c.camera.id == state.nearestCamera?.id -> AlertRed
                c.isAhead -> WarningAmber
                else -> Color.Gray
            }
            drawCircle(color, 9f, p)
        }
        // Drawn last so the driver dot sits over any camera dot at the centre.
        drawCircle(Color.White, 7f, center)
    }
}

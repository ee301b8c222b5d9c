package com.torvevia.speedcam.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.torvevia.speedcam.service.SpeedCameraTrackingService
import com.torvevia.speedcam.service.TrackingState
import com.torvevia.speedcam.ui.theme.AlertRed
import com.torvevia.speedcam.ui.theme.SafeGreen
import com.torvevia.speedcam.ui.theme.WarningAmber
import kotlin.math.cos
import kotlin.math.sin

/**
 * Tab 1 (Radar): the live alert view. Speed against the limit of the nearest camera ahead, the
 * alert and hotspot lines, start/stop, mute the current camera and reset the trip, and, with
 * settings.showRadarScope, a scope of the nearby cameras. settings.hudMirrorMode mirrors the whole
 * view horizontally for a windscreen reflection.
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
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    // settingsVersion is a parameter, so a settings change recomposes this screen and these reads
    // pick up the new values.
    val showRadarScope = settings.showRadarScope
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
            OutlinedButton(
                onClick = { SpeedCameraTrackingService.muteCurrentCamera(context) },
                enabled = state.isTracking && state.nearestCamera != null && !state.isCurrentCameraMuted,
                modifier = Modifier.weight(1f).testTag("radar_mute"),
                shape = RoundedCornerShape(10.dp)
            ) {
                Text(if (state.isCurrentCameraMuted) "Camera Muted" else "Mute Camera")
            }
            OutlinedButton(
                onClick = { SpeedCameraTrackingService.resetTripStats(context) },
                modifier = Modifier.weight(1f).testTag("radar_reset_trip"),
                shape = RoundedCornerShape(10.dp)
            ) {
                Text("Reset Trip")
            }
        }

        TripStatsCard(state, settings, unitLabel, "NEARBY", state.nearbyCameras.size.toString())

        if (showRadarScope) {
            Text(
                "RADAR SCOPE • ${state.nearbyCameras.size} cameras within ${formatCameraDistance(scopeRangeMeters(state))}",
                color = colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            RadarScope(state, Modifier.fillMaxWidth().aspectRatio(1f).testTag("radar_scope"))
        }
    }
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
        val radius = minOf(size.width, size.height) / 2f - 8f
        for (i in 1..4) drawCircle(ringColor, radius * i / 4f, center, style = Stroke(width = 2f))
        drawLine(ringColor, Offset(center.x, center.y - radius), Offset(center.x, center.y + radius), strokeWidth = 2f)
        drawLine(ringColor, Offset(center.x - radius, center.y), Offset(center.x + radius, center.y), strokeWidth = 2f)
        state.nearbyCameras.filter { it.distanceMeters <= rangeMeters }.forEach { c ->
            val rel = Math.toRadians((c.bearingDegrees - state.userBearing).toDouble())
            val r = (c.distanceMeters / rangeMeters * radius).toFloat()
            val p = Offset(center.x + (sin(rel) * r).toFloat(), center.y - (cos(rel) * r).toFloat())
            val color = when {
                state.isAlertActive && c.camera.id == state.nearestCamera?.id -> AlertRed
                c.isAhead -> WarningAmber
                else -> Color.Gray
            }
            drawCircle(color, 9f, p)
        }
        drawCircle(Color.White, 7f, center)
    }
}

/*
 * Builds the Overview tab and two cards that other screens also use. OverviewScreen collects live
 * telemetry and the active diagnostic banner from their managers' state flows. It caches display
 * settings under settingsVersion and keeps the gauge layout in local state. The board's edits, the
 * add dialog and its reset all write that layout through saveLayout, which also stores it as JSON
 * in settings. TrackingStatusCard and TripStatsCard only read a TrackingState and the settings
 * formatters, and the one action they offer is the start/stop callback.
 */
package com.torvevia.speedcam.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.FrontGaugeCatalog
import com.torvevia.speedcam.data.FrontGaugeConfig
import com.torvevia.speedcam.service.DiagnosticAlertManager
import com.torvevia.speedcam.service.TelemetryManager
import com.torvevia.speedcam.service.TrackingState
import com.torvevia.speedcam.ui.theme.AlertRed
import com.torvevia.speedcam.ui.theme.SafeGreen
import com.torvevia.speedcam.ui.theme.WarningAmber

/**
 * Tab 0: tracking status and start/stop, the nearest camera, the hotspot alert, trip stats, the
 * shortcuts to the camera list (tab 6) and the Hub panes, and the front gauge board whose layout is
 * kept in settings.frontPageGaugesJson.
 */
@Composable
fun OverviewScreen(
    state: TrackingState,
    settings: AppSettings,
    settingsVersion: Long,
    nearbyCameraCount: Int,
    isTabletLayout: Boolean,
    onStartTracking: () -> Unit,
    onStopTracking: () -> Unit,
    onNavigate: (Int) -> Unit,
    onHubNavigate: (HubPane) -> Unit,
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    // collectAsState recomposes this screen on every telemetry emission; tel itself is handed
    // unchanged to the gauge board and the add dialog.
    val tel by TelemetryManager.telemetryState.collectAsState()
    val banner by DiagnosticAlertManager.activeBanner.collectAsState()
    // Each of these values is cached under settingsVersion as the key. A setting is re-read only
    // when that version changes, so between bumps the screen keeps the value it first read.
    val useKmh = remember(settingsVersion) { settings.useKmh }
    val usePsi = remember(settingsVersion) { settings.usePsiForBoost }
    val tabletFontBoost = remember(settingsVersion) { settings.tabletFontBoost }
    val unitLabel = remember(settingsVersion) { settings.speedUnitLabel() }
    // Saving a layout bumps settingsVersion, which re-reads the same layout back.
    var gaugeItems by remember(settingsVersion) {
        // The stored JSON and the default list both go to parseLayout, and the list it returns
        // becomes the board's starting items.
        mutableStateOf(FrontGaugeCatalog.parseLayout(settings.frontPageGaugesJson, FrontGaugeCatalog.DEFAULT_FRONT_GAUGES))
    }
    // These two flags have no key, so they survive the settingsVersion bumps that rebuild
    // gaugeItems. They reset only when the screen leaves composition.
    var editMode by remember { mutableStateOf(false) }
    var showAddDialog by remember { mutableStateOf(false) }
    // This is the single write path for the layout. It sets local state first, so the board
    // redraws at once, and then stores the serialized list in settings.
    val saveLayout = { items: List<FrontGaugeConfig> ->
        gaugeItems = items
        settings.frontPageGaugesJson = FrontGaugeCatalog.serializeLayout(items)
    }

    // verticalScroll comes after padding, so the 16 dp inset sits outside the scrolling area and
    // does not scroll with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Live diagnostic banner from the P4 hub, the server or ntfy; tapping it opens Diag.
        banner?.let { b ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onNavigate(3) }.testTag("overview_diag_banner"),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = AlertRed.copy(alpha = 0.18f))
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(b.title, color = AlertRed, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text(b.detail, color = colorScheme.onSurface, fontSize = 12.sp)
                    // Both buttons pass the same banner object back to the manager. The card stays
                    // visible until activeBanner stops holding a banner.
                    Row {
                        TextButton(onClick = { DiagnosticAlertManager.acknowledgeBanner(b) }) { Text("Acknowledge") }
                        TextButton(onClick = { DiagnosticAlertManager.dismissBanner(b) }) { Text("Dismiss") }
                    }
                }
            }
        }

        // The card only picks which of the two callbacks to run, based on state.isTracking;
        // starting and stopping are left to the caller.
        TrackingStatusCard(state, settings, unitLabel, onStartTracking, onStopTracking)

        // Trip statistics
        TripStatsCard(state, settings, unitLabel, "PASSED", state.camerasPassedCount.toString())

        // Shortcuts: the camera list subpage and the Hub panes.
        OutlinedButton(
            onClick = { onNavigate(6) },
            modifier = Modifier.fillMaxWidth().testTag("overview_camera_list"),
            shape = RoundedCornerShape(10.dp)
        ) {
            AppIcon(AppIcons.Camera, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            // The count is taken as given from nearbyCameraCount and is not recomputed here.
            Text("Camera List ($nearbyCameraCount cameras)")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
            // There is one equal-weight button per HubPane entry, in enum order. Each added pane
            // narrows every button, which is why labels are held to one line at 10 sp.
            HubPane.entries.forEach { pane ->
                OutlinedButton(
                    onClick = { onHubNavigate(pane) },
                    modifier = Modifier.weight(1f).testTag("overview_hub_${pane.name}"),
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = ButtonDefaults.TextButtonContentPadding
                ) {
                    Text(pane.label, fontSize = 10.sp, maxLines = 1)
                }
            }
        }

        // Front gauge board
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                "LIVE GAUGES",
                modifier = Modifier.weight(1f),
                color = colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // This Add button and the board's onRequestAddGauge set the same flag, so only one
            // dialog exists whichever of them opened it.
            TextButton(onClick = { showAddDialog = true }, modifier = Modifier.testTag("overview_add_gauges")) { Text("Add") }
            TextButton(onClick = { editMode = !editMode }, modifier = Modifier.testTag("overview_edit_gauges")) {
                Text(if (editMode) "Done" else "Edit")
            }
        }
        // onGaugeTap ignores which gauge was tapped and always switches to tab 2.
        CustomizableGaugeBoard(
            items = gaugeItems,
            tel = tel,
            usePsi = usePsi,
            useKmh = useKmh,
            editMode = editMode,
            isTabletLayout = isTabletLayout,
            tabletFontBoost = tabletFontBoost,
            onItemsChanged = saveLayout,
            onGaugeTap = { onNavigate(2) },
            onRequestAddGauge = { showAddDialog = true },
            modifier = Modifier.fillMaxWidth()
        )
    }

    // The dialog is emitted after the Column, so it sits outside the scroll. It reads gaugeItems,
    // so edits made on the board show in it. Reset stores DEFAULT_FRONT_GAUGES through saveLayout
    // like any other change.
    if (showAddDialog) {
        AddGaugesDialog(
            title = "Overview Gauges",
            currentItems = gaugeItems,
            tel = tel,
            usePsi = usePsi,
            useKmh = useKmh,
            onUpdateItems = saveLayout,
            onResetDefaults = { saveLayout(FrontGaugeCatalog.DEFAULT_FRONT_GAUGES) },
            onDismiss = { showAddDialog = false }
        )
    }
}

/**
 * Status, speed, nearest camera ahead, alert/overspeed and the hotspot alert, with the start/stop
 * button. Shared by Overview and Radar.
 */
@Composable
internal fun TrackingStatusCard(
    state: TrackingState,
    settings: AppSettings,
    unitLabel: String,
    onStartTracking: () -> Unit,
    onStopTracking: () -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    // Order matters here: a stopped session shows TRACKING STOPPED even while isSimulated is still
    // true.
    val statusText = when {
        !state.isTracking -> "TRACKING STOPPED"
        state.isSimulated -> "SIMULATION ACTIVE"
        else -> "TRACKING ACTIVE"
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surface)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                statusText,
                modifier = Modifier.testTag("tracking_status"),
                color = if (state.isTracking) SafeGreen else colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
            Row(verticalAlignment = Alignment.Bottom) {
                // The speed turns red from isOverspeed alone, whether or not a camera alert is
                // active.
                Text(
                    settings.formatSpeedValue(state.currentSpeedMph).toString(),
                    modifier = Modifier.testTag("tracking_speed"),
                    color = if (state.isOverspeed) AlertRed else colorScheme.onSurface,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Black
                )
                Spacer(Modifier.width(6.dp))
                Text(unitLabel, color = colorScheme.onSurfaceVariant, fontSize = 14.sp, modifier = Modifier.padding(bottom = 8.dp))
            }

            val cam = state.nearestCamera
            // A distance equal to Double.MAX_VALUE counts as no distance. A camera carrying that
            // value therefore falls through to the "No camera ahead" line.
            if (cam != null && state.distanceMeters < Double.MAX_VALUE) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SpeedLimitRoundel(
                        limitValue = settings.formatLimitValue(cam.limitMph),
                        showUnit = true,
                        modifier = Modifier.size(48.dp),
                        unitLabel = unitLabel
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(cam.getFormattedTitle(), fontWeight = FontWeight.Bold, color = colorScheme.onSurface)
                        // For example, 2300 m reads "2.3 km ahead" and 420.9 m reads "420 m
                        // ahead", because formatCameraDistance truncates to whole metres.
                        Text(
                            "${cam.getKindDisplay()} • ${formatCameraDistance(state.distanceMeters)} ahead",
                            modifier = Modifier.testTag("nearest_camera_distance"),
                            color = colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                }
            } else {
                Text("No camera ahead", color = colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }

            // Overspeed is checked first, so an overspeeding driver gets the red warning even at a
            // muted camera.
            if (state.isAlertActive) {
                Text(
                    when {
                        state.isOverspeed -> "OVERSPEED • SLOW DOWN"
                        state.isCurrentCameraMuted -> "CAMERA AHEAD (MUTED)"
                        else -> "CAMERA AHEAD"
                    },
                    modifier = Modifier.testTag("camera_alert"),
                    color = if (state.isOverspeed) AlertRed else WarningAmber,
                    fontWeight = FontWeight.Black,
                    fontSize = 16.sp
                )
            }
            // The hotspot line does not depend on isAlertActive and can show together with the
            // camera alert. distanceMetres is printed as it is, followed by "m".
            state.activeHotspotAlert?.let { hs ->
                Text(
                    "${hs.tierLabel}: ${hs.hotspot.road} (${hs.distanceMetres} m)",
                    modifier = Modifier.testTag("hotspot_alert"),
                    color = WarningAmber,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
            }

            // One button does both jobs: its label, colour and callback all switch on isTracking.
            // It shows white on red while tracking and black on green when stopped.
            Button(
                onClick = { if (state.isTracking) onStopTracking() else onStartTracking() },
                modifier = Modifier.fillMaxWidth().testTag("tracking_start_stop"),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (state.isTracking) AlertRed else SafeGreen)
            ) {
                Text(
                    if (state.isTracking) "STOP TRACKING" else "START TRACKING",
                    color = if (state.isTracking) Color.White else Color.Black,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Three cells come from the trip state and the fourth label and value come from the caller;
 * Overview passes the passed-camera count under PASSED.
 */
@Composable
internal fun TripStatsCard(state: TrackingState, settings: AppSettings, unitLabel: String, lastLabel: String, lastValue: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            TripStatCell("TRIP", settings.formatTripDistance(state.tripDistanceMeters))
            TripStatCell("MAX", "${settings.formatSpeedValue(state.maxSpeedMph)} $unitLabel")
            TripStatCell("AVG", "${settings.formatSpeedValue(state.avgSpeedMph)} $unitLabel")
            TripStatCell(lastLabel, lastValue)
        }
    }
}

/**
 * A label above its value, centred; every TripStatsCard cell is built from this.
 */
@Composable
internal fun TripStatCell(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(value, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** Under 1000 m whole metres ("420 m"), otherwise one decimal in km ("2.3 km"). */
internal fun formatCameraDistance(meters: Double): String =
    if (meters < 1000) "${meters.toInt()} m" else "%.1f km".format(meters / 1000.0)

/*
 * Renders a scrolling settings screen that copies fields of AppSettings into Compose state and
 * writes each edit back to both, while also driving telemetry polling, the vehicle profile choice
 * and a firmware relay. Live telemetry and relay status come from two StateFlows collected at the
 * top. The buttons call into TelemetryManager and FirmwareRelayManager, some of them through
 * coroutines in the screen's scope. Every copied value is keyed on settingsVersion, so a new
 * version re-reads it from settings. Profile taps go through onVehicleProfileClicked, which shares
 * a timestamp state with a LaunchedEffect so that a legacy-restricted profile needs two taps, and
 * the smaller composables draw the headings and rows.
 */
package com.torvevia.speedcam.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.ExtraPidGauge
import com.torvevia.speedcam.data.VehicleProfile
import com.torvevia.speedcam.data.VehicleTelemetry
import com.torvevia.speedcam.network.FirmwareRelayManager
import com.torvevia.speedcam.network.FirmwareRelayState
import com.torvevia.speedcam.network.ServerLinkManager
import com.torvevia.speedcam.network.pushExtraPidsToFleet
import com.torvevia.speedcam.service.TelemetryManager
import com.torvevia.speedcam.ui.theme.alertRed
import com.torvevia.speedcam.ui.theme.safeGreen
import com.torvevia.speedcam.ui.theme.warningAmber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A change in settingsVersion drops the copied state below and re-reads it from settings. With a
 * constant version, the copies live as long as this composition, and settings is only written from
 * the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun GaugeSettingsScreen(settings: AppSettings, settingsVersion: Long = 0L, modifier: Modifier = Modifier) {
    // Used for every Toast here and passed to the telemetry, relay and profile calls that take a
    // Context.
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    // Jobs launched in this scope, both the relay runs and the extra PID push, are cancelled when
    // the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // collectAsState with no initial value works only on a StateFlow. Each later read of .value
    // during composition makes the reading part recompose on every new telemetry or relay state.
    val telState = TelemetryManager.telemetryState.collectAsState()
    val relayState = FirmwareRelayManager.relayState.collectAsState()

    // Pattern for every field below: the local copy drives the UI, and the same callback that sets
    // it also assigns the matching settings property, so the two stay equal until settingsVersion
    // changes.
    var esp32Host by remember(settingsVersion) { mutableStateOf(settings.esp32DongleHost) }
    var usePsiForBoost by remember(settingsVersion) { mutableStateOf(settings.usePsiForBoost) }
    var garageServerUrl by remember(settingsVersion) { mutableStateOf(settings.garageServerUrl) }
    var garageSyncEnabled by remember(settingsVersion) { mutableStateOf(settings.garageSyncEnabled) }
    // Kept as a MutableState object rather than only a delegate so onVehicleProfileClicked can
    // write it. The by-read on the next line is a read-only view of the same state.
    val vehicleProfileIdDelegate = remember(settingsVersion) { mutableStateOf(settings.vehicleProfileId) }
    val vehicleProfileId by vehicleProfileIdDelegate
    // A set of gauge keys. After each chip tap it is replaced with the set settings returns, not
    // edited locally.
    var enabledExtraPids by remember(settingsVersion) { mutableStateOf(settings.enabledExtraPidGauges) }
    var autoOtaRelayEnabled by remember(settingsVersion) { mutableStateOf(settings.autoOtaRelayEnabled) }
    var showSprintTimers by remember(settingsVersion) { mutableStateOf(settings.showSprintTimers) }
    var showFuelEconomy by remember(settingsVersion) { mutableStateOf(settings.showFuelEconomy) }
    var showAirRailPids by remember(settingsVersion) { mutableStateOf(settings.showAirRailPids) }
    var showFluidsTemps by remember(settingsVersion) { mutableStateOf(settings.showFluidsTemps) }
    var showChassisElectrical by remember(settingsVersion) { mutableStateOf(settings.showChassisElectrical) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // --- SECTION 1: ESP32-S3 OBD Connection ---
        SectionTitle("1. ESP32-S3 OBD-II Connection")
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = colorScheme.surface)
        ) {
            // Connection card: a status line, a connect toggle, the host field, the boost unit
            // switch and two reset buttons.
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Connection status indicator
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // weight(1f) lets the dot and the two status lines take whatever width the
                    // outer SpaceBetween row leaves.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                        // An 11 dp dot, green while isConnected, gray otherwise.
                        Box(
                            modifier = Modifier
                                .size(11.dp)
                                .clip(CircleShape)
                                .background(if (telState.value.isConnected) safeGreen else Color.Gray)
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(
                                text = if (telState.value.isConnected) "ESP32-S3 OBD LIVE" else "OBD DISCONNECTED",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                color = if (telState.value.isConnected) safeGreen else colorScheme.onSurface
                            )
                            // The version line needs both a live connection and dongleVersion
                            // above zero. For example, connected with version 0 falls back to
                            // statusMessage, just as a disconnected state does.
                            Text(
                                text = if (telState.value.isConnected && telState.value.dongleVersion > 0) {
                                    "Dongle v${telState.value.dongleVersion} • ${telState.value.dongleIp}"
                                } else {
                                    // Any status text the telemetry state carries is shown here
                                    // while there is no version to show.
                                    telState.value.statusMessage
                                },
                                fontSize = 11.sp,
                                color = colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }

                // Start or stop the ESP32 polling
                Button(
                    onClick = {
                        if (telState.value.isConnected) {
                            // The branch is chosen from isConnected at tap time, so the same
                            // button stops everything when connected and starts polling when not.
                            TelemetryManager.stopAll()
                        } else {
                            // Polling is started with this screen's context and only when the last
                            // state was not connected.
                            TelemetryManager.startEsp32Polling(context)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (telState.value.isConnected) alertRed else safeGreen
                    )
                ) {
                    Text(
                        text = if (telState.value.isConnected) "Disconnect ESP32-S3" else "Connect ESP32-S3",
                        fontWeight = FontWeight.Bold
                    )
                }

                // ESP32 Dongle host settings
                OutlinedTextField(
                    value = esp32Host,
                    onValueChange = { esp32Host = it; settings.esp32DongleHost = it },
                    label = { Text("ESP32 Dongle Host") },
                    supportingText = { Text("Address of the ESP32-S3 dongle on the car network") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Changes only the unit choice, kept locally and in settings. Conversion happens
                // wherever boost is shown.
                SettingSwitchRow(
                    title = "Display Turbo Boost in PSI",
                    subtitle = "Switch between BAR (e.g. 1.45 BAR) and PSI (e.g. 21.0 PSI) on phone & Android Auto.",
                    checked = usePsiForBoost,
                    onCheckedChange = { usePsiForBoost = it; settings.usePsiForBoost = it }
                )

                // Top alignment keeps both reset buttons level if one label wraps.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The Toast is shown right after resetPeaks returns, without checking any
                    // result.
                    OutlinedButton(
                        onClick = {
                            TelemetryManager.resetPeaks()
                            Toast.makeText(context, "All Min/Max & Peak values reset", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text("Reset Peaks")
                    }

                    // Same pattern as Reset Peaks, for the trip fuel and sprint timers.
                    OutlinedButton(
                        onClick = {
                            TelemetryManager.resetTripAndTimers()
                            Toast.makeText(context, "Trip Fuel & Sprint Timers reset", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text("Reset Trip")
                    }
                }
            }
        }

        // --- SECTION 2: Vehicle Profile Selector ---
        SectionTitle("2. Active Vehicle Profile")
        // Zero means disarmed; otherwise the time of the first tap, which onVehicleProfileClicked
        // compares with its 6 s window. Each new value restarts the disarm effect below. This value
        // has no settingsVersion key, so it survives a settings reload.
        val stockConfirmArmedAtMsDelegate = remember { mutableStateOf(0L) }
        var stockConfirmArmedAtMs by stockConfirmArmedAtMsDelegate
        // Disarm the legacy confirmation 6 s after the first tap
        LaunchedEffect(stockConfirmArmedAtMs) {
            // The guard is needed because writing 0 also changes the key and relaunches this
            // effect. That run then ends at once instead of waiting again.
            if (stockConfirmArmedAtMs > 0L) {
                delay(6_000L)
                // Setting 0 clears the amber armed look of every legacy row on the next
                // recomposition.
                stockConfirmArmedAtMs = 0L
            }
        }

        // The arm flag is a single value shared by every legacy profile, not one per profile. A
        // first tap on any legacy profile arms it, and the next tap on any legacy profile within 6
        // s selects that profile. Tapping the profile that is already selected, or any non-legacy
        // profile, selects at once and clears the arm.
        // A selection is also pushed to the dongle and the fleet.
        val onSelectProfile: (VehicleProfile) -> Unit = { profile ->
            onVehicleProfileClicked(settings, context, vehicleProfileIdDelegate, stockConfirmArmedAtMsDelegate, profile)
        }

        // Profile card: a note, then one tappable Surface per profile.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = colorScheme.surface)
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "Defaults to Civic Stage 2+ (File 17). Legacy Stock requires 2 taps to prevent accidental false alarms.",
                    fontSize = 12.sp,
                    color = colorScheme.onSurfaceVariant
                )

                // One row per enum entry, in declaration order. isSelected compares the stored id
                // string with the profile's id.
                VehicleProfile.entries.forEach { profile ->
                    val isSelected = vehicleProfileId == profile.id
                    // Show ARM state on the stock button when tap-1 has been registered
                    val isStockArmed = profile.isLegacyRestricted && !isSelected &&
                        stockConfirmArmedAtMs > 0L
                    // Both this Surface and the RadioButton inside the row call onSelectProfile,
                    // so a tap on either counts as one tap of the two-tap confirmation.
                    Surface(
                        onClick = { onSelectProfile(profile) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = when {
                            // Precedence is selected, then armed, then legacy, then default.
                            // isStockArmed already needs !isSelected, so the first two never
                            // compete.
                            isSelected -> colorScheme.primary.copy(alpha = 0.15f)
                            isStockArmed -> warningAmber.copy(alpha = 0.14f)
                            profile.isLegacyRestricted -> colorScheme.surfaceVariant.copy(alpha = 0.20f)
                            else -> colorScheme.surfaceVariant.copy(alpha = 0.35f)
                        },
                        border = BorderStroke(
                            width = 1.dp,
                            color = when {
                                // Border colors follow the same precedence as the fill above.
                                isSelected -> colorScheme.primary
                                isStockArmed -> warningAmber
                                profile.isLegacyRestricted -> colorScheme.outline.copy(alpha = 0.18f)
                                else -> colorScheme.outline.copy(alpha = 0.30f)
                            }
                        )
                    ) {
                        // End alignment puts the StockArmedHint at the right edge under the
                        // profile row.
                        Column(horizontalAlignment = Alignment.End) {
                            GaugeSettingsProfileRow(profile, isSelected, isStockArmed, onSelectProfile, colorScheme)
                            // The hint appears only under legacy-restricted profiles that are not
                            // selected, matching when the two-tap rule applies.
                            if (profile.isLegacyRestricted && !isSelected) StockArmedHint(isStockArmed, colorScheme)
                        }
                    }
                }
            }
        }

        // --- SECTION 3: Gauge Layout & Extra PIDs ---
        SectionTitle("3. Gauge Layout & Extra PIDs")
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = colorScheme.surface)
        ) {
            // Section toggles first, then the extra PID chips.
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Gauges Page Sections Toggle Category
                Text(text = "Gauges Page Sections", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = colorScheme.onSurface)

                // Each of the five section switches sets its local copy and the matching settings
                // flag in one callback.
                SettingSwitchRow("Performance Sprint Timers", "0-60 MPH, 30-60 MPH, 0-100 KM/H, 30-100 MPH, 0-100 MPH & Max Speed.", showSprintTimers) { showSprintTimers = it; settings.showSprintTimers = it }
                HorizontalDivider(color = colorScheme.surfaceVariant)

                SettingSwitchRow("Fuel Economy & Trip Consumption", "Fuel Flow L/h & L/min, Instant UK MPG, Trip Fuel Used, Avg MPG, Inj Qty & Fuel Temp.", showFuelEconomy) { showFuelEconomy = it; settings.showFuelEconomy = it }
                HorizontalDivider(color = colorScheme.surfaceVariant)

                SettingSwitchRow("Air Path & Common Rail PIDs", "Fuel Rail, True MAP, MAF, Baro, VGT Actual/Target, Engine Load & Accel Pedal.", showAirRailPids) { showAirRailPids = it; settings.showAirRailPids = it }
                HorizontalDivider(color = colorScheme.surfaceVariant)

                SettingSwitchRow("Temperatures & Engine Fluids", "EGT, Coolant Warm-up, Oil Temp, Sump Oil Level, Oil Pressure & Intake Temp.", showFluidsTemps) { showFluidsTemps = it; settings.showFluidsTemps = it }
                HorizontalDivider(color = colorScheme.surfaceVariant)

                SettingSwitchRow("Emissions, Chassis & Electrical", "DPF Diff Pressure, 12V ADC1 Rail, IBS Battery Amps/SOC, Brake Booster & MAP Sensor Volts.", showChassisElectrical) { showChassisElectrical = it; settings.showChassisElectrical = it }
                HorizontalDivider(color = colorScheme.surfaceVariant)

                // Android Auto Rows View extra PID items
                Text(text = "Android Auto Rows View Extra PIDs", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = colorScheme.onSurface)
                // The limit of 4 stated here is the same number the chip enabled check below uses.
                Text(
                    text = "Select up to 4 priority PIDs for the Android Auto Rows View summary:",
                    fontSize = 12.sp,
                    color = colorScheme.onSurfaceVariant
                )

                // FlowRow wraps chips onto new lines when they don't fit the width.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // One chip per gauge, selected while enabled; a tap turns it on or off. With four
                    // on, the others wait until one is turned off.
                    ExtraPidGauge.entries.forEach { gauge ->
                        val enabled = gauge.key in enabledExtraPids
                        // A chip stays enabled while selected or while fewer than 4 are on. With 4
                        // on, only those 4 can be tapped, to turn one off. After
                        // settings.setExtraPidEnabled the local set is re-read from settings, and
                        // the resulting list is pushed to the fleet on Dispatchers.IO.
                        FilterChip(
                            selected = enabled,
                            enabled = enabled || enabledExtraPids.size < 4,
                            onClick = {
                                settings.setExtraPidEnabled(gauge.key, !enabled)
                                enabledExtraPids = settings.enabledExtraPidGauges
                                coroutineScope.launch(Dispatchers.IO) { ServerLinkManager.pushExtraPidsToFleet(settings, enabledExtraPids.toList()) }
                            },
                            label = { Text(gauge.label, fontSize = 12.sp) }
                        )
                    }
                }
            }
        }

        // --- SECTION 4: Garage Server Telemetry Stream ---
        SectionTitle("4. Garage Server Telemetry Stream")
        // Garage stream card: a sync switch, the URL field and a packet counter.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = colorScheme.surface)
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SettingSwitchRow(
                    title = "Stream Telemetry to Garage Server",
                    subtitle = "Forwards live OBD-II telemetry & GPS coordinates via phone network to your garage server.",
                    checked = garageSyncEnabled,
                    onCheckedChange = { garageSyncEnabled = it; settings.garageSyncEnabled = it }
                )

                // Every keystroke is written to settings, not only the finished URL.
                OutlinedTextField(
                    value = garageServerUrl,
                    onValueChange = { garageServerUrl = it; settings.garageServerUrl = it },
                    label = { Text("Garage Server URL") },
                    supportingText = { Text("Address of your garage server") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )

                // The counter shows only while sync is on locally. Its number comes from the
                // telemetry state, not from settings.
                if (garageSyncEnabled) {
                    Text(
                        "Garage Uplink: ${telState.value.garagePacketsLogged} packets logged this session",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = safeGreen
                    )
                }
            }
        }

        // --- SECTION 5: ESP32 Car Firmware Cache & Relay ---
        SectionTitle("5. ESP32 Car Firmware Relay")
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = colorScheme.surface)
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Turning the switch on also launches one runAutoOtaRelay in this screen's scope.
                // Turning it off only stores the flag.
                SettingSwitchRow(
                    title = "Auto-Cache & Push Car Firmware",
                    subtitle = "Automatically downloads ESP32 S3, P4 & Watch .bin files over mobile/Wi-Fi and pushes updates when parked.",
                    checked = autoOtaRelayEnabled,
                    onCheckedChange = {
                        autoOtaRelayEnabled = it
                        settings.autoOtaRelayEnabled = it
                        if (it) coroutineScope.launch { FirmwareRelayManager.runAutoOtaRelay(context) }
                    }
                )

                // Each cached version shows as vN when above zero and as "--" otherwise. For
                // example, cached S3 3 with the other two at 0 gives "S3 v3 • P4 -- • Watch --".
                Text("Phone Cache: S3 ${if (relayState.value.cachedDongleVersion > 0) "v${relayState.value.cachedDongleVersion}" else "--"} • P4 ${if (relayState.value.cachedP4Version > 0) "v${relayState.value.cachedP4Version}" else "--"} • Watch ${if (relayState.value.cachedWatchVersion > 0) "v${relayState.value.cachedWatchVersion}" else "--"}", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = colorScheme.onSurface)

                // Only car nodes reporting a version above zero are listed. For example, S3 at 2
                // and Watch at 1 give "S3 v2 (ip) • Watch v1 (ip)", with P4 left out.
                val carSummary = buildList {
                    if (relayState.value.carDongleVersion > 0)
                        add("S3 v${relayState.value.carDongleVersion} (${relayState.value.carDongleIp})")
                    if (relayState.value.carP4Version > 0)
                        add("P4 v${relayState.value.carP4Version} (${relayState.value.carP4Ip})")
                    if (relayState.value.carWatchVersion > 0)
                        add("Watch v${relayState.value.carWatchVersion} (${relayState.value.carWatchIp})")
                }.joinToString(" • ")
                // An empty list joins to an empty string, which selects the "no nodes" text and
                // the muted color.
                Text(
                    if (carSummary.isNotBlank()) "Car Live: $carSummary" else "Car Live: No ESP32 nodes detected on hotspot",
                    fontSize = 12.sp,
                    color = if (carSummary.isNotBlank()) safeGreen else colorScheme.onSurfaceVariant
                )

                // Green when lastStatus contains "Pushed" (case-sensitive) or "ready" in any case.
                // Any other status is muted.
                Text("Relay: ${relayState.value.lastStatus}", fontSize = 12.sp, color = if (relayState.value.lastStatus.contains("Pushed") || relayState.value.lastStatus.contains("ready", ignoreCase = true)) safeGreen else colorScheme.onSurfaceVariant)

                // Disabled while a sync or push is in progress. Each enabled tap launches one
                // pushFirmwareRelay in the screen's scope.
                Button(
                    onClick = { coroutineScope.launch { FirmwareRelayManager.pushFirmwareRelay(context) } },
                    enabled = !relayState.value.isSyncing && !relayState.value.isPushing,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text(
                        when {
                            // Syncing is checked first, so it wins the label if both flags are
                            // set.
                            relayState.value.isSyncing -> "Syncing Firmware..."
                            relayState.value.isPushing -> "Pushing Firmware..."
                            else -> "Sync & Push Firmware Now"
                        }
                    )
                }
            }
        }

        // --- SECTION 6: Active Android Auto Projection Status ---
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = colorScheme.surface)
        ) {
            // Static information card: an icon and two fixed lines, with no state read.
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                AppIcon(AppIcons.Gauge, null,
                        modifier = Modifier.size(28.dp), tint = Color(0xFF29B6F6))
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text all width left after the icon and spacer.
                Column(Modifier.weight(1f)) {
                    Text("Android Auto Projection Active", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = colorScheme.onSurface)
                    Text(
                        "Connect phone to your car to view the 6-Dial Gauge Cluster (Boost, Torque, BHP, RPM, Speed Radar & 12V Batt) on your Android Auto screen.",
                        fontSize = 11.sp,
                        color = colorScheme.onSurfaceVariant,
                        lineHeight = 15.sp
                    )
                }
            }
        }
    }
}

/** Numbered section heading of the settings screens. */
@Composable
fun SectionTitle(text: String) {
    // Uses the theme's primary color so headings stand out from card text.
    Text(text = text, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
}

/** A title and subtitle beside a switch; tapping the row toggles it too. */
@Composable
fun SettingSwitchRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row is clickable and passes !checked. The Switch passes its own new value, so both
    // paths hand the same value to onCheckedChange.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(text = title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            Text(text = subtitle, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 15.sp)
        }
        // Receives the same callback as the row, so the caller handles both paths in one place.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Row inside the gauge settings profile selector: radio button, profile name
 * with an optional badge, a spec line and a description line.
 * - Legacy-restricted profiles render muted when not selected
 * - Stage 2+ gets a green badge
 * - An armed stock selection turns amber and shows a confirmation prompt
 */
@Composable
fun GaugeSettingsProfileRow(
    profile: VehicleProfile,
    isSelected: Boolean,
    isStockArmed: Boolean,
    onSelectProfile: (VehicleProfile) -> Unit,
    colorScheme: ColorScheme
) {
    // Padding sits on this row, inside the caller's Surface, so the whole padded area takes the
    // Surface's click.
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The radio's click runs onSelectProfile too, so it follows the same two-tap rule as the
        // Surface.
        RadioButton(
            selected = isSelected,
            onClick = { onSelectProfile(profile) }
        )
        Spacer(modifier = Modifier.width(8.dp))

        // Stacks the name row, a spec line and a description. In the spec line "%.2f" gives two
        // decimals (1.5 becomes "1.50"), and toInt drops any fraction of the torque.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    text = profile.displayName,
                    color = when {
                        // Selected profile: primary color
                        isSelected -> colorScheme.primary
                        // Armed stock confirmation highlights the name in amber
                        isStockArmed -> warningAmber
                        // Legacy-restricted profiles render muted when not selected
                        profile.isLegacyRestricted ->
                            colorScheme.onSurface.copy(alpha = 0.6f)
                        else -> colorScheme.onSurface
                    },
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )

                // Badge: green for Stage 2+, amber or neutral for legacy-restricted profiles
                if (profile == VehicleProfile.CIVIC_22_STAGE2_PLUS) {
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = safeGreen.copy(alpha = 0.2f)
                    ) {
                        Text(
                            text = "Optimized VCM Active",
                            color = safeGreen,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                } else if (profile.isLegacyRestricted) {
                    // Legacy badge follows the armed state: amber fill and text while armed,
                    // neutral surface otherwise.
                    Surface(
                        shape = RoundedCornerShape(4.dp),
                        color = if (isStockArmed) warningAmber.copy(alpha = 0.25f) else colorScheme.surfaceVariant
                    ) {
                        Text(
                            text = "Legacy Safe-Monitor",
                            color = if (isStockArmed) warningAmber else colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                }
            }
            // Sub-line: engine + power snapshot — dimmed for unselected legacy-restricted profiles
            Text(
                text = "${profile.engineCode} • Max Boost ${"%.2f".format(profile.maxGaugeBoostBar)} BAR • ${profile.stockTorqueNm.toInt()} Nm",
                color = colorScheme.onSurfaceVariant.copy(
                    alpha = if (profile.isLegacyRestricted && !isSelected) 0.65f else 1f
                ),
                fontSize = 11.sp
            )
            // Description line — replaced by the confirmation prompt while stock is armed
            val descLines = if (isStockArmed)
                "Tap a 2nd time within 6s to confirm Stock 150 HP ECU (File 17 will trigger false alarms)"
            else
                profile.description
            // While armed, the prompt replaces the profile's own description, so the row text
            // matches the Toast that onVehicleProfileClicked shows on the first tap.
            Text(
                text = descLines,
                color = when {
                    // Armed wins over the muted legacy look. Selected legacy profiles and all
                    // others use 0.80 alpha.
                    isStockArmed -> warningAmber
                    profile.isLegacyRestricted && !isSelected -> colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
                    else -> colorScheme.onSurfaceVariant.copy(alpha = 0.80f)
                },
                fontSize = 10.sp
            )
        }
    }
}

@Composable
internal fun StockArmedHint(isStockArmed: Boolean, colorScheme: ColorScheme) {
    // Short hint under an unselected legacy row: the confirm prompt while armed, the two-tap
    // reminder otherwise.
    Text(text = if (isStockArmed) "TAP AGAIN TO CONFIRM" else "LEGACY \u2022 TAP TWICE", modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp), color = if (isStockArmed) warningAmber else colorScheme.onSurfaceVariant, fontSize = 9.sp, fontWeight = FontWeight.ExtraBold)
}

// Accessors that read and write the delegated settings state used by GaugeSettingsScreen.
internal fun readTelemetry(telDelegate: State<VehicleTelemetry>) = telDelegate.value
/**
 * Each accessor only reads or writes .value of the state it is given, with no other effect.
 */
internal fun readRelayState(relayStateDelegate: State<FirmwareRelayState>) = relayStateDelegate.value
private fun readEsp32Host(esp32HostDelegate: MutableState<String>) = esp32HostDelegate.value
private fun writeEsp32Host(esp32HostDelegate: MutableState<String>, v: String) { esp32HostDelegate.value = v }
private fun readUsePsiForBoost(usePsiForBoostDelegate: MutableState<Boolean>) = usePsiForBoostDelegate.value
private fun writeUsePsiForBoost(usePsiForBoostDelegate: MutableState<Boolean>, v: Boolean) { usePsiForBoostDelegate.value = v }
private fun writeGarageServerUrl(garageServerUrlDelegate: MutableState<String>, v: String) { garageServerUrlDelegate.value = v }
private fun readGarageServerUrl(garageServerUrlDelegate: MutableState<String>) = garageServerUrlDelegate.value
private fun readGarageSyncEnabled(garageSyncEnabledDelegate: MutableState<Boolean>) = garageSyncEnabledDelegate.value
private fun writeGarageSyncEnabled(garageSyncEnabledDelegate: MutableState<Boolean>, v: Boolean) { garageSyncEnabledDelegate.value = v }
/**
 * The profile id pair is what onVehicleProfileClicked uses to compare and store the selection.
 */
private fun readVehicleProfileId(vehicleProfileIdDelegate: MutableState<String>) = vehicleProfileIdDelegate.value
private fun writeVehicleProfileId(vehicleProfileIdDelegate: MutableState<String>, v: String) { vehicleProfileIdDelegate.value = v }
internal fun readEnabledExtraPids(enabledExtraPidsDelegate: MutableState<Set<String>>) = enabledExtraPidsDelegate.value
internal fun writeEnabledExtraPids(enabledExtraPidsDelegate: MutableState<Set<String>>, v: Set<String>) { enabledExtraPidsDelegate.value = v }
private fun readAutoOtaRelayEnabled(autoOtaRelayEnabledDelegate: MutableState<Boolean>) = autoOtaRelayEnabledDelegate.value
private fun writeAutoOtaRelayEnabled(autoOtaRelayEnabledDelegate: MutableState<Boolean>, v: Boolean) { autoOtaRelayEnabledDelegate.value = v }
private fun readShowSprintTimers(showSprintTimersDelegate: MutableState<Boolean>) = showSprintTimersDelegate.value
private fun writeShowSprintTimers(showSprintTimersDelegate: MutableState<Boolean>, v: Boolean) { showSprintTimersDelegate.value = v }
private fun readShowFuelEconomy(showFuelEconomyDelegate: MutableState<Boolean>) = showFuelEconomyDelegate.value
private fun writeShowFuelEconomy(showFuelEconomyDelegate: MutableState<Boolean>, v: Boolean) { showFuelEconomyDelegate.value = v }
private fun readShowAirRailPids(showAirRailPidsDelegate: MutableState<Boolean>) = showAirRailPidsDelegate.value
private fun writeShowAirRailPids(showAirRailPidsDelegate: MutableState<Boolean>, v: Boolean) { showAirRailPidsDelegate.value = v }
private fun readShowFluidsTemps(showFluidsTempsDelegate: MutableState<Boolean>) = showFluidsTempsDelegate.value
private fun writeShowFluidsTemps(showFluidsTempsDelegate: MutableState<Boolean>, v: Boolean) { showFluidsTempsDelegate.value = v }
private fun readShowChassisElectrical(showChassisElectricalDelegate: MutableState<Boolean>) = showChassisElectricalDelegate.value
private fun writeShowChassisElectrical(showChassisElectricalDelegate: MutableState<Boolean>, v: Boolean) { showChassisElectricalDelegate.value = v }
/**
 * The armed timestamp pair. Zero means disarmed, and any positive value is the first tap's
 * wall-clock time in ms.
 */
private fun readStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate: MutableState<Long>) = stockConfirmArmedAtMsDelegate.value
private fun writeStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate: MutableState<Long>, v: Long) { stockConfirmArmedAtMsDelegate.value = v }

/**
 * Selects [profile]. A legacy-restricted profile that is not already selected
 * needs a second tap within 6 s; the first tap only arms the confirmation.
 */
private fun onVehicleProfileClicked(
    settings: AppSettings,
    context: Context,
    vehicleProfileIdDelegate: MutableState<String>,
    stockConfirmArmedAtMsDelegate: MutableState<Long>,
    profile: VehicleProfile,
) {
    // The check compares ids against the locally held selection, not against settings.
    val current = readVehicleProfileId(vehicleProfileIdDelegate)
    // Tapping the selected profile never goes through the two-tap path, even if it is
    // legacy-restricted.
    val isCurrent = current == profile.id
    // The two-tap path applies only to a legacy-restricted profile that is not already selected.
    if (profile.isLegacyRestricted && !isCurrent) {
        // Wall-clock time, compared with the stored first-tap time in the same units.
        val nowMs = System.currentTimeMillis()
        // Confirms only when armed and under 6000 ms have passed. For example, arming at 1000 and
        // tapping at 5000 gives 4000, so it selects. Tapping at 7100 gives 6100, so it re-arms
        // instead.
        if (readStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate) > 0L &&
            nowMs - readStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate) < 6_000L) {
            // Disarm first so no row still shows the armed look once the new selection recomposes.
            writeStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate, 0L)
            // The local write updates the radios at once. The settings write follows so a later
            // reload by settingsVersion shows the same choice.
            writeVehicleProfileId(vehicleProfileIdDelegate, profile.id)
            settings.vehicleProfileId = profile.id
            // The fleet push runs on the calling thread, here the click handler.
            TelemetryManager.pushProfileToFleet(context, profile)
            Toast.makeText(
                context,
                "Switched to Legacy Stock 150 HP profile",
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            // Stores the current time, which both starts the 6 s window and changes the
            // LaunchedEffect key, restarting its disarm timer.
            writeStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate, nowMs)
            // LENGTH_LONG gives the longer prompt more time on screen than the short confirmation
            // above.
            Toast.makeText(
                context,
                "Tap a 2nd time within 6s to confirm Stock 150 HP ECU (File 17 will trigger false alarms)",
                Toast.LENGTH_LONG,
            ).show()
        }
    } else {
        // Any direct selection clears a pending arm. A re-tap on the current profile still writes
        // the same id and pushes it to the fleet again.
        writeStockConfirmArmedAtMs(stockConfirmArmedAtMsDelegate, 0L)
        writeVehicleProfileId(vehicleProfileIdDelegate, profile.id)
        // Settings gets the same id as the local state, so a reload keyed on settingsVersion shows
        // this choice.
        settings.vehicleProfileId = profile.id
        // Unlike the legacy path, no Toast is shown for a direct selection.
        TelemetryManager.pushProfileToFleet(context, profile)
    }
}

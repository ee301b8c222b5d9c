/*
 * Builds the Settings tab. Each setting row keeps its own remembered copy of the value, so a
 * change shows immediately, and its lambda writes the AppSettings property on every change. The
 * screen also owns preview tone and voice managers that live as long as the tab and are released
 * through a DisposableEffect. The camera and hotspot syncs run in the screen's coroutine scope.
 * Camera sync progress lives in local vars, while the hotspot sync receives its MutableState
 * holders so that it can update the section's UI. previewBeeps feeds the current sound settings
 * into the tone manager's alert state.
 */
package com.torvevia.speedcam.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.HotspotDao
import com.torvevia.speedcam.service.AlertToneManager
import com.torvevia.speedcam.service.VoiceAlertManager
import com.torvevia.speedcam.ui.theme.SafeGreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Tab 5: every user setting that no other screen writes, the camera database sync from the public
 * website, the hotspot sync from the home server (whose URL field writes hotspotsServerUrl), and
 * previews of the alert beeps, the all-clear chime and the voice alert.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    onSyncFromWebsite: suspend () -> Result<Int>,
    onSyncHotspots: suspend (String) -> Result<Int>,
    hotspotDao: HotspotDao,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    // Coroutines launched from this scope are cancelled when the tab leaves composition, and a
    // sync or beep preview still in flight is cancelled with them.
    val scope = rememberCoroutineScope()

    // Preview players live while this tab is shown.
    val previewToneManager = remember { AlertToneManager(context) }
    // These are remembered without keys, so each manager is built once for this composition and is
    // not recreated on recomposition.
    val previewVoiceManager = remember { VoiceAlertManager(context) }
    // Keyed on Unit, so the effect is set up once and its disposal runs only when the tab leaves
    // composition.
    DisposableEffect(Unit) { PreviewManagersDisposable(previewToneManager, previewVoiceManager) }

    // Hotspot sync state, driven by HotspotSyncCoroutine.
    val isSyncingHotspots = remember { mutableStateOf(false) }
    // These are kept as MutableState holders rather than delegated vars so that the same objects
    // can be passed into HotspotSyncCoroutine.
    val hotspotSyncMessage = remember { mutableStateOf<String?>(null) }
    // Seeded once from settings. After that, each edit updates both this holder and
    // settings.hotspotsServerUrl.
    val hotspotsServerUrl = remember { mutableStateOf(settings.hotspotsServerUrl) }
    val hotspotTotalCount = remember { mutableIntStateOf(0) }
    // The count starts at 0 and the DAO query runs once per hotspotDao instance, so the header
    // shows 0 until the query returns.
    LaunchedEffect(hotspotDao) { hotspotTotalCount.intValue = hotspotDao.getHotspotsCount() }

    // Camera sync progress is plain local state because only the button lambda below writes it.
    var isSyncingCameras by remember { mutableStateOf(false) }
    var cameraSyncMessage by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorScheme.background)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        SettingsSection("Display") {
            // Each option pairs the stored value with its chip label; only the first string is
            // ever written to settings.
            ChoiceSetting("Theme", listOf("dark" to "Dark", "light" to "Light"), settings.themeMode) { settings.themeMode = it }
            ChoiceSetting("Layout", listOf("auto" to "Auto", "phone" to "Phone", "tablet" to "Tablet"), settings.uiLayoutMode) { settings.uiLayoutMode = it }
            ChoiceSetting("Start on tab", listOf("auto" to "Auto", "overview" to "Overview", "gauges" to "Gauges"), settings.startupTabMode) { settings.startupTabMode = it }
            ChoiceSetting(
                "Keep screen on",
                listOf("off" to "Off", "tracking_only" to "Tracking", "charging_or_tracking" to "Charging/Tracking", "always_open" to "Always"),
                settings.keepScreenOnMode
            ) { settings.keepScreenOnMode = it }
            // steps counts the stops strictly between the ends. Here 10 steps over 0.95..1.5 gives
            // 11 intervals, so the slider moves in steps of 0.05.
            SliderSetting("Tablet font size", settings.tabletFontBoost, 0.95f..1.5f, 10, { "×%.2f".format(it) }) { settings.tabletFontBoost = it }
            SwitchSetting("Speeds in km/h", "Show speeds and limits in km/h instead of mph", settings.useKmh) { settings.useKmh = it }
            SwitchSetting("Radar scope", "Draw nearby cameras on the Radar tab", settings.showRadarScope) { settings.showRadarScope = it }
            SwitchSetting("HUD mirror", "Mirror the Radar tab for a windscreen reflection", settings.hudMirrorMode) { settings.hudMirrorMode = it }
        }

        SettingsSection("Camera Alerts") {
            // 38 steps split 50..2000 into 39 intervals of 50 m, so the slider lands on multiples
            // of 50. roundToInt removes float error before the Int is stored.
            SliderSetting("Warning distance", settings.warningDistanceMeters.toFloat(), 50f..2000f, 38, { "${it.roundToInt()} m" }) {
                settings.warningDistanceMeters = it.roundToInt()
            }
            SwitchSetting("Smart distance", "Warn at 50/100/150 m by speed instead", settings.smartDynamicDistance) { settings.smartDynamicDistance = it }
            SwitchSetting("Directional alerts", "Only cameras in the cone ahead", settings.directionalAlertsEnabled) { settings.directionalAlertsEnabled = it }
            // 14 steps over 15..90 give 15 intervals, which is 5° per stop.
            SliderSetting("Alert cone angle", settings.alertConeAngleDegrees.toFloat(), 15f..90f, 14, { "${it.roundToInt()}°" }) {
                settings.alertConeAngleDegrees = it.roundToInt()
            }
            // 17 steps over 20..200 give 18 intervals, which is 10 m per stop.
            SliderSetting("Alert corridor width", settings.alertCorridorWidthMeters.toFloat(), 20f..200f, 17, { "${it.roundToInt()} m" }) {
                settings.alertCorridorWidthMeters = it.roundToInt()
            }
            SwitchSetting("Approaching only", "Ignore cameras you are moving away from", settings.requireApproachingCamera) { settings.requireApproachingCamera = it }
            // An empty subtitle makes SwitchSetting skip its second line.
            SwitchSetting("Fixed cameras", "", settings.alertFixedCameras) { settings.alertFixedCameras = it }
            SwitchSetting("Average speed cameras", "", settings.alertAverageCameras) { settings.alertAverageCameras = it }
            SwitchSetting("Red light cameras", "", settings.alertRedLightCameras) { settings.alertRedLightCameras = it }
            SwitchSetting("Mobile camera sites", "", settings.alertMobileCameras) { settings.alertMobileCameras = it }
            SwitchSetting("Tier 1 hotspot alerts", "", settings.tier1AlertEnabled) { settings.tier1AlertEnabled = it }
            SwitchSetting("Tier 2 hotspot alerts", "", settings.tier2AlertEnabled) { settings.tier2AlertEnabled = it }
            SwitchSetting("Tier 3 hotspot alerts", "", settings.tier3AlertEnabled) { settings.tier3AlertEnabled = it }
        }

        SettingsSection("Sound & Voice") {
            SwitchSetting("Alert beeps", "", settings.beepAlertsEnabled) { settings.beepAlertsEnabled = it }
            // 17 steps over 10..100 give 5% per stop.
            SliderSetting("Alert volume", settings.alertVolumePercent.toFloat(), 10f..100f, 17, { "${it.roundToInt()}%" }) {
                settings.alertVolumePercent = it.roundToInt()
            }
            // 8 steps over 1..10 give nine intervals, so every whole count from 1 to 10 is
            // reachable.
            SliderSetting("Beeps per burst", settings.beepRepeatCount.toFloat(), 1f..10f, 8, { "${it.roundToInt()}" }) {
                settings.beepRepeatCount = it.roundToInt()
            }
            // 18 steps over 0.5..10 give 19 intervals of 0.5 s. The value is stored as a Float in
            // seconds and converted to milliseconds only in previewBeeps.
            SliderSetting("Pause between bursts", settings.beepPauseSeconds, 0.5f..10f, 18, { "%.1f s".format(it) }) {
                settings.beepPauseSeconds = it
            }
            SwitchSetting("Voice alerts", "Speak the camera, distance and limit", settings.voiceAlertsEnabled) { settings.voiceAlertsEnabled = it }
            SwitchSetting("Overspeed only", "Sound only when over the limit", settings.overspeedOnly) { settings.overspeedOnly = it }
            // The stored codes are the first strings of the pairs, such as "10pct_plus_2", not the
            // labels shown on the chips.
            ChoiceSetting(
                "Overspeed tolerance",
                listOf("0" to "Limit", "2mph" to "+2 mph", "10pct" to "+10%", "10pct_plus_2" to "+10% +2"),
                settings.overspeedToleranceMode
            ) { settings.overspeedToleranceMode = it }
            SwitchSetting("Vibration", "Vibrate when overspeeding at a camera", settings.vibrationEnabled) { settings.vibrationEnabled = it }
            SwitchSetting("All-clear chime", "Chime once a camera is passed", settings.passClearChimeEnabled) { settings.passClearChimeEnabled = it }
            SwitchSetting("Override silent mode", "Alerts sound even when the phone is silenced", settings.overrideSilentMode) { settings.overrideSilentMode = it }
            SwitchSetting("Bluetooth SCO radio", "Route alerts through the car radio's call channel", settings.btScoOverrideEnabled) { settings.btScoOverrideEnabled = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Starts the cadence, lets it run 4 s, ends it and then fades out
                            // anything still playing. Settings are read again at each call, so
                            // changes made during the wait apply to the ending call.
                            previewBeeps(previewToneManager, settings, true)
                            delay(4000)
                            previewBeeps(previewToneManager, settings, false)
                            previewToneManager.stopCurrentCadence(fade = true)
                        }
                    },
                    modifier = Modifier.weight(1f).testTag("preview_beeps")
                ) { Text("Test Beeps", fontSize = 12.sp) }
                // The chime and voice previews read volume and routing at tap time, so they
                // reflect slider and switch changes made just before the tap.
                OutlinedButton(
                    onClick = { previewToneManager.playAllClearChime(settings.alertVolumePercent, settings.btScoOverrideEnabled) },
                    modifier = Modifier.weight(1f).testTag("preview_chime")
                ) { Text("Chime", fontSize = 12.sp) }
                // SCO routing is set on the voice manager before speaking so that the test follows
                // the current routing choice.
                OutlinedButton(
                    onClick = {
                        previewVoiceManager.setBtScoOverride(settings.btScoOverrideEnabled)
                        previewVoiceManager.speakTestAlert(settings.useKmh)
                    },
                    modifier = Modifier.weight(1f).testTag("preview_voice")
                ) { Text("Test Voice", fontSize = 12.sp) }
            }
        }

        SettingsSection("Tracking") {
            SwitchSetting("Auto start on launch", "Start camera tracking when the app opens", settings.autoStartOnLaunch) { settings.autoStartOnLaunch = it }
            SwitchSetting("Maps overlay", "Show the radar overlay over other apps while tracking", settings.mapsOverlayEnabled) { settings.mapsOverlayEnabled = it }
        }

        SettingsSection("Battery Alerts (ntfy)") {
            SwitchSetting("Low-battery alerts", "Poll the ntfy topic for battery alerts", settings.battAlertEnabled) { settings.battAlertEnabled = it }
            TextSetting("ntfy topic", settings.battAlertTopic) { settings.battAlertTopic = it }
        }

        SettingsSection("Camera Database") {
            Text("Updated: ${settings.databaseUpdatedDate}", fontSize = 12.sp, color = colorScheme.onSurfaceVariant)
            // Both fields are set before launching, so the button disables on the next frame and
            // an old result does not show during the new sync.
            Button(
                onClick = {
                    isSyncingCameras = true
                    cameraSyncMessage = null
                    scope.launch {
                        val result = onSyncFromWebsite()
                        isSyncingCameras = false
                        // fold turns the Result into one line: the synced count on success, or the
                        // exception's message on failure.
                        cameraSyncMessage = result.fold(
                            onSuccess = { "Synced $it cameras from the website" },
                            onFailure = { "Sync failed: ${it.message}" }
                        )
                    }
                },
                enabled = !isSyncingCameras,
                modifier = Modifier.fillMaxWidth().testTag("sync_cameras")
            ) { Text(if (isSyncingCameras) "Syncing..." else "SYNC CAMERAS FROM WEBSITE", fontWeight = FontWeight.Bold) }
            cameraSyncMessage?.let { Text(it, fontSize = 12.sp, modifier = Modifier.testTag("sync_cameras_message")) }
        }

        SettingsSection("Mobile Camera Hotspots") {
            Text(
                "${hotspotTotalCount.intValue} hotspot locations • ${settings.hotspotsUpdatedDate}",
                fontSize = 12.sp,
                color = colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("hotspot_count")
            )
            // Every keystroke is written to settings, and the same holder is passed to
            // HotspotSyncCoroutine when the button is pressed.
            OutlinedTextField(
                value = hotspotsServerUrl.value,
                onValueChange = { hotspotsServerUrl.value = it; settings.hotspotsServerUrl = it },
                label = { Text("Hotspots server URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("hotspots_url")
            )
            SwitchSetting("Auto sync on Wi-Fi", "Sync hotspots when tracking starts", settings.hotspotsAutoSyncWifi) { settings.hotspotsAutoSyncWifi = it }
            Button(
                onClick = {
                    scope.launch {
                        // The value built from these arguments is invoked at once with the
                        // trailing (), inside the launched coroutine.
                        HotspotSyncCoroutine(
                            onSyncHotspots, hotspotDao, isSyncingHotspots, hotspotSyncMessage, hotspotsServerUrl, hotspotTotalCount
                        )()
                    }
                },
                enabled = !isSyncingHotspots.value,
                modifier = Modifier.fillMaxWidth().testTag("sync_hotspots"),
                colors = ButtonDefaults.buttonColors(containerColor = SafeGreen)
            ) {
                // Reads the same isSyncingHotspots holder that controls the button's enabled flag.
                SyncButtonContent(isSyncingHotspots)
            }
            hotspotSyncMessage.value?.let { Text(it, fontSize = 12.sp, modifier = Modifier.testTag("sync_hotspots_message")) }
        }
    }
}

/** Starts (active) or ends the alert cadence with the current sound settings, as the service does. */
private fun previewBeeps(toneManager: AlertToneManager, settings: AppSettings, active: Boolean) {
    // Maps settings onto updateAlertState. The pause converts from seconds to milliseconds (1.5 s
    // becomes 1500), overspeed is fixed to false and the vibration callback does nothing.
    toneManager.updateAlertState(
        isActive = active,
        cameraId = -1,
        isOverspeed = false,
        volumePercent = settings.alertVolumePercent,
        beepRepeatCount = settings.beepRepeatCount,
        beepPauseMillis = (settings.beepPauseSeconds * 1000L).toLong(),
        overrideSilentMode = settings.overrideSilentMode,
        btScoOverride = settings.btScoOverrideEnabled,
        onTriggerVibration = {}
    )
}

@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    // The title and the card are two siblings emitted into the caller's Column, so that Column's
    // 16 dp spacing also separates the title from its card.
    Text(title.uppercase(), fontSize = 12.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

/** A switch row; the local state shows the change at once, the lambda writes the setting. */
@Composable
private fun SwitchSetting(title: String, subtitle: String, initial: Boolean, onChange: (Boolean) -> Unit) {
    // Remembered with no key, so initial is read only once; a later change to the setting made
    // elsewhere does not show while this row stays composed.
    var checked by remember { mutableStateOf(initial) }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (subtitle.isNotBlank()) Text(subtitle, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Switch(
            checked = checked,
            onCheckedChange = { checked = it; onChange(it) },
            modifier = Modifier.testTag("setting_$title")
        )
    }
}

@Composable
private fun ChoiceSetting(title: String, options: List<Pair<String, String>>, initial: String, onSelect: (String) -> Unit) {
    // If the stored value matches no option's value, every chip stays unselected until one is
    // tapped.
    var selected by remember { mutableStateOf(initial) }
    Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) ->
            FilterChip(
                selected = selected == value,
                onClick = { selected = value; onSelect(value) },
                label = { Text(label, fontSize = 12.sp) },
                modifier = Modifier.testTag("setting_${title}_$value")
            )
        }
    }
}

@Composable
private fun SliderSetting(
    title: String,
    initial: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    format: (Float) -> String,
    onChange: (Float) -> Unit
) {
    // onValueChange fires on every drag movement, so the setting is written many times during one
    // drag rather than once on release.
    var value by remember { mutableFloatStateOf(initial) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // format receives the value after the Slider has snapped it to a step, so the label shows
        // the value that gets stored.
        Text(format(value), fontSize = 13.sp, color = Color(0xFF38BDF8))
    }
    Slider(
        value = value,
        onValueChange = { value = it; onChange(it) },
        valueRange = range,
        steps = steps,
        modifier = Modifier.testTag("setting_$title")
    )
}

@Composable
private fun TextSetting(title: String, initial: String, onChange: (String) -> Unit) {
    // Each keystroke goes straight to the setting, including partial or empty text.
    var text by remember { mutableStateOf(initial) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; onChange(it) },
        label = { Text(title) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("setting_$title")
    )
}

/*
 * Keeps the app's user settings in one private SharedPreferences file and exposes each one as a
 * typed property. Each getter reads with a built-in default, and each setter writes with apply().
 * Most setters then call notifyChanged, which stamps changeCounter so collectors of that StateFlow
 * know to re-read. The sync sequence numbers, the server PID cache and the cached APK metadata are
 * written without that signal. Several setters clamp or normalize their input, and the clamped
 * getters clamp again, so stored values always read within bounds. Helper methods combine settings
 * into derived results: camera-kind filtering, overspeed thresholds, speed-based warning distance
 * and mph or km/h display formatting.
 */
package com.torvevia.speedcam.data

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every instance opens the same named preferences file, so all instances see the same stored
 * values. Each instance has its own changeCounter, though, so a write made through one instance
 * does not bump another instance's counter.
 */
class AppSettings(context: Context) {
    /**
     * Every property below reads and writes this one file. apply() commits to disk asynchronously,
     * but reads through the same SharedPreferences object see the new value at once.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("east_anglia_speed_cam_prefs", Context.MODE_PRIVATE)

    /**
     * Starts at 0 and afterwards holds the time of the last notified write. A StateFlow emits only
     * when the new value differs from the current one, so collectors see one emission per distinct
     * stamp.
     */
    private val _changeCounter = MutableStateFlow(0L)
    val changeCounter: StateFlow<Long> = _changeCounter.asStateFlow()

    /**
     * Stamps the counter with wall-clock milliseconds instead of incrementing it, because
     * collectors only need a changed value as a cue to re-read settings.
     */
    private fun notifyChanged() {
        _changeCounter.value = System.currentTimeMillis()
    }

    // App Settings Preferences
    private val KEY_THEME_MODE = "theme_mode"

    /**
     * Any string is stored exactly as given, with no check against known themes. Reads return dark
     * when nothing has been stored.
     */
    var themeMode: String
        get() = prefs.getString(KEY_THEME_MODE, "dark") ?: "dark"
        set(value) {
            prefs.edit().putString(KEY_THEME_MODE, value).apply()
            notifyChanged()
        }

    private val KEY_KEEP_SCREEN_ON = "keep_screen_on"
    private val KEY_KEEP_SCREEN_ON_MODE = "keep_screen_on_mode"

    /**
     * Derived from keepScreenOnMode, not from the stored boolean: it is true for every mode except
     * off, so tracking_only also reads as true. Setting it can only choose always_open or off,
     * which overwrites a finer mode such as charging_or_tracking. It writes both keys so they
     * agree.
     */
    var keepScreenOn: Boolean
        get() = keepScreenOnMode != "off"
        set(value) {
            val mode = if (value) "always_open" else "off"
            prefs.edit()
                .putBoolean(KEY_KEEP_SCREEN_ON, value)
                .putString(KEY_KEEP_SCREEN_ON_MODE, mode)
                .apply()
            notifyChanged()
        }

    /**
     * Screen-awake strategy: off, tracking_only, charging_or_tracking or always_open.
     * Falls back to the legacy keep_screen_on flag when no mode has been stored.
     */
    var keepScreenOnMode: String
        get() {
            // The legacy flag defaults to true, so a fresh install with neither key reads
            // always_open. A stored legacy false with no mode stored reads off.
            val legacy = prefs.getBoolean(KEY_KEEP_SCREEN_ON, true)
            return prefs.getString(KEY_KEEP_SCREEN_ON_MODE, if (legacy) "always_open" else "off") ?: "always_open"
        }
        set(value) {
            // Unknown input is not rejected; it is stored as always_open. For example, "on"
            // becomes always_open.
            val normalized = when (value) {
                "off", "tracking_only", "charging_or_tracking", "always_open" -> value
                else -> "always_open"
            }
            // Both keys go through one editor so the legacy flag mirrors the mode. For example,
            // tracking_only also stores keep_screen_on as true.
            prefs.edit().putString(KEY_KEEP_SCREEN_ON_MODE, normalized)
                .putBoolean(KEY_KEEP_SCREEN_ON, normalized != "off")
                .apply()
            notifyChanged()
        }

    /** One of auto, tablet or phone; anything else is stored as auto. */
    var uiLayoutMode: String
        get() = prefs.getString("ui_layout_mode", "auto") ?: "auto"
        set(value) {
            val clean = if (value in setOf("auto", "tablet", "phone")) value else "auto"
            prefs.edit().putString("ui_layout_mode", clean).apply()
            notifyChanged()
        }

    /** One of auto, gauges or overview; anything else is stored as auto. */
    var startupTabMode: String
        get() = prefs.getString("startup_tab_mode", "auto") ?: "auto"
        set(value) {
            val clean = if (value in setOf("auto", "gauges", "overview")) value else "auto"
            prefs.edit().putString("startup_tab_mode", clean).apply()
            notifyChanged()
        }

    /** Tablet font scale factor, clamped to 0.95–1.5 (default 1.18). */
    var tabletFontBoost: Float
        get() = prefs.getFloat("tablet_font_boost", 1.18f).coerceIn(0.95f, 1.50f)
        set(value) {
            // Clamped before storing, so 2.0 is saved as 1.5. The getter clamps as well, so a raw
            // value outside the range still reads within it.
            prefs.edit().putFloat("tablet_font_boost", value.coerceIn(0.95f, 1.50f)).apply()
            notifyChanged()
        }

    // --- Low-battery alert ---
    private val KEY_BATT_ALERT_ENABLED = "batt_alert_enabled"
    private val KEY_BATT_ALERT_TOPIC = "batt_alert_topic"

    /**
     * Defaults to on when never set, so low-battery alerts are active on a fresh install.
     */
    var battAlertEnabled: Boolean
        get() = prefs.getBoolean(KEY_BATT_ALERT_ENABLED, true)
        set(value) { prefs.edit().putBoolean(KEY_BATT_ALERT_ENABLED, value).apply(); notifyChanged() }

    // A blank stored topic falls back to the default topic.
    var battAlertTopic: String
        get() = prefs.getString(KEY_BATT_ALERT_TOPIC, "YOUR_BATT_ALERT_TOPIC")?.takeIf { it.isNotBlank() } ?: "YOUR_BATT_ALERT_TOPIC"
        set(value) { 
            // Surrounding whitespace is trimmed, and input that is blank after trimming stores the
            // default topic itself. For example, "  " is saved as the default topic.
            val clean = value.trim().ifBlank { "YOUR_BATT_ALERT_TOPIC" }
            prefs.edit().putString(KEY_BATT_ALERT_TOPIC, clean).apply()
            notifyChanged() 
        }

    private val KEY_USE_KMH = "use_kmh"
    private val KEY_SHOW_RADAR_SCOPE = "show_radar_scope"
    private val KEY_HUD_MIRROR_MODE = "hud_mirror_mode"
    private val KEY_WARNING_DISTANCE = "warning_distance_meters"
    
    // Smart modes
    private val KEY_SMART_DYNAMIC_DISTANCE = "smart_dynamic_distance" // Speed based custom alert trigger

    // Announcements & Notifications
    private val KEY_BEEP_ALERTS = "beep_alerts_enabled"
    private val KEY_VOICE_ALERTS = "voice_alerts_enabled_v2"
    private val KEY_OVERSPEED_ONLY = "overspeed_only"
    private val KEY_OVERSPEED_TOLERANCE = "overspeed_tolerance_mode" // "0", "2mph", "10pct", "10pct_plus_2"
    private val KEY_VIBRATION = "vibration_enabled"
    private val KEY_PASS_CLEAR_CHIME = "pass_clear_chime_enabled"
    // Alert beep volume in percent, clamped to 10–100 (default 75).
    private val KEY_ALERT_VOLUME = "alert_volume_percent"

    // Camera targeting
    private val KEY_DIRECTIONAL_ALERTS = "directional_alerts_enabled"
    private val KEY_ALERT_CONE_ANGLE_DEG = "alert_cone_angle_deg"
    private val KEY_ALERT_CORRIDOR_METERS = "alert_corridor_width_meters"
    private val KEY_REQUIRE_APPROACHING = "require_approaching_camera"
    
    private val KEY_MAPS_OVERLAY_ENABLED = "maps_overlay_enabled"
    
    private val KEY_AUTO_START = "auto_start_on_launch"

    private val KEY_ALERT_FIXED = "alert_fixed_cameras"
    private val KEY_ALERT_AVERAGE = "alert_average_cameras"
    private val KEY_ALERT_RED_LIGHT = "alert_red_light_cameras"
    private val KEY_ALERT_MOBILE = "alert_mobile_cameras"
    
    // Status/Info
    private val KEY_DATABASE_UPDATED = "database_updated_str"
    
    // OBD / Tuning
    private val KEY_ESP32_HOST = "esp32_dongle_host"
    private val KEY_USE_PSI = "use_psi_boost"

    // Garage Live Telemetry / PID automation settings
    private val KEY_GARAGE_SERVER_URL = "garage_server_url"
    private val KEY_VEHICLE_PROFILE = "vehicle_profile_id"
    private val KEY_GARAGE_SYNC_ENABLED = "garage_sync_enabled"
    private val KEY_BT_SCO_OVERRIDE = "bt_sco_radio_override"
    private val KEY_EXTRA_PID_GAUGES = "enabled_extra_pid_gauges"
    /**
     * The four last_*_seq keys hold Long counters that default to 0. Their setters write without
     * notifyChanged, so changeCounter collectors are not woken by them.
     */
    private val KEY_LAST_PEAK_RESET_SEQ = "last_peak_reset_seq"
    private val KEY_LAST_PROFILE_SEQ = "last_profile_seq"
    private val KEY_LAST_PIDS_SEQ = "last_pids_seq"
    private val KEY_LAST_CUSTOM_PIDS_SEQ = "last_custom_pids_seq"
    private val KEY_CUSTOM_PIDS_JSON = "custom_pids_json_cache"
    private val KEY_SERVER_PIDS_CACHE = "server_enabled_pids_cache"

    // ── Auto-OTA-relay and cached APK metadata ───────────
    private val KEY_AUTO_OTA_RELAY = "auto_ota_relay_enabled"
    private val KEY_CACHED_APK_CODE = "cached_apk_version_code"
    private val KEY_CACHED_APK_SHA256 = "cached_apk_sha256"
    private val KEY_CACHED_APK_VERSION = "cached_apk_version_name"
    private val KEY_NOTIFIED_APK_CODE = "notified_apk_code"

    // Toggleable gauge sections
    private val KEY_SHOW_SPRINT_TIMERS = "gauge_show_sprint_timers"
    private val KEY_SHOW_FUEL_ECONOMY = "gauge_show_fuel_economy"
    private val KEY_SHOW_AIR_RAIL_PIDS = "gauge_show_air_rail_pids"
    private val KEY_SHOW_FLUIDS_TEMPS = "gauge_show_fluids_temps"
    private val KEY_SHOW_CHASSIS_ELEC = "gauge_show_chassis_elec"

    // ── Customizable gauge layouts (JSON; empty string when not set) ──
    private val KEY_FRONT_PAGE_GAUGES = "front_page_gauges_json_v1"
    private val KEY_CORE_PAGE_GAUGES = "core_page_gauges_json_v1"

    private val KEY_HOTSPOTS_SERVER_URL = "hotspots_server_url"
    private val KEY_HOTSPOTS_AUTO_SYNC = "hotspots_auto_sync_wifi"
    private val KEY_HOTSPOTS_UPDATED = "hotspots_updated_date"
    private val KEY_PUBLIC_CAMERA_API_URL = "public_camera_api_url"
    private val KEY_HOTSPOTS_FUNNEL_URL = "hotspots_funnel_url"
    private val KEY_HOTSPOTS_LAN_URL = "hotspots_lan_url"
    private val KEY_P4_HUB_HOST = "p4_hub_host"
    private val KEY_WATCH_HOST = "watch_host"
    private val KEY_NTFY_SERVER_URL = "ntfy_server_url"

    private val KEY_TIER1_ALERT = "tier1_alert_enabled"
    private val KEY_TIER2_ALERT = "tier2_alert_enabled"
    private val KEY_TIER3_ALERT = "tier3_alert_enabled"

    /**
     * All three tier switches default to on. Nothing in this class ties them to the per-kind
     * camera switches used by isCameraKindEnabled.
     */
    var tier1AlertEnabled: Boolean
        get() = prefs.getBoolean(KEY_TIER1_ALERT, true)
        set(value) {
            prefs.edit().putBoolean(KEY_TIER1_ALERT, value).apply()
            notifyChanged()
        }

    var tier2AlertEnabled: Boolean
        get() = prefs.getBoolean(KEY_TIER2_ALERT, true)
        set(value) {
            prefs.edit().putBoolean(KEY_TIER2_ALERT, value).apply()
            notifyChanged()
        }

    var tier3AlertEnabled: Boolean
        get() = prefs.getBoolean(KEY_TIER3_ALERT, true)
        set(value) {
            prefs.edit().putBoolean(KEY_TIER3_ALERT, value).apply()
            notifyChanged()
        }

    /**
     * Lowercases and trims the kind before matching, so " Red_Light " hits the red_light branch.
     * Several spellings share one switch; for example, specs uses alertAverageCameras. Any kind
     * not listed returns true, so an unrecognized kind alerts regardless of the four switches.
     */
    fun isCameraKindEnabled(kind: String): Boolean {
        return when (kind.lowercase().trim()) {
            "fixed" -> alertFixedCameras
            "average", "specs" -> alertAverageCameras
            "red_light", "redlight", "traffic_light" -> alertRedLightCameras
            "mobile" -> alertMobileCameras
            else -> true // Permit new types unless strictly block listed
        }
    }

    /** Per-camera alert switch (key camera_warning_<id>); a camera alerts unless switched off. */
    fun getCameraWarningEnabled(cameraId: Int): Boolean = prefs.getBoolean("camera_warning_$cameraId", true)

    /**
     * Adds the chosen tolerance to a camera limit given in mph. For a limit of 30, the result is
     * 30 for "0", 32 for 2mph, about 33 for 10pct and about 35 for 10pct_plus_2. The tolerance
     * setter accepts any string, so an unrecognized stored mode falls to the else branch and
     * behaves like "0".
     */
    fun getEffectiveOverspeedThresholdMph(cameraLimitMph: Int): Float {
        return when (overspeedToleranceMode) {
            "2mph" -> cameraLimitMph + 2f
            "10pct" -> cameraLimitMph * 1.1f
            "10pct_plus_2" -> (cameraLimitMph * 1.1f) + 2f
            else -> cameraLimitMph.toFloat() // "0"
        }
    }

    /**
     * Not cached anywhere: the formatting helpers at the end read it on every call, so a toggle
     * affects the very next formatted value.
     */
    var useKmh: Boolean
        get() = prefs.getBoolean(KEY_USE_KMH, false)
        set(value) { prefs.edit().putBoolean(KEY_USE_KMH, value).apply(); notifyChanged() }

    var showRadarScope: Boolean
        get() = prefs.getBoolean(KEY_SHOW_RADAR_SCOPE, true)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_RADAR_SCOPE, value).apply(); notifyChanged() }

    var hudMirrorMode: Boolean
        get() = prefs.getBoolean(KEY_HUD_MIRROR_MODE, false)
        set(value) { prefs.edit().putBoolean(KEY_HUD_MIRROR_MODE, value).apply(); notifyChanged() }

    // Keep 50-2000m for standard. Default remains 100m.
    var warningDistanceMeters: Int
        get() = prefs.getInt(KEY_WARNING_DISTANCE, 100).coerceIn(50, 2000)
        set(value) { prefs.edit().putInt(KEY_WARNING_DISTANCE, value.coerceIn(50, 2000)).apply(); notifyChanged() }

    /**
     * When true, getEffectiveWarningDistanceMeters ignores warningDistanceMeters and picks a
     * distance band from the current speed instead.
     */
    var smartDynamicDistance: Boolean
        get() = prefs.getBoolean(KEY_SMART_DYNAMIC_DISTANCE, false)
        set(value) { prefs.edit().putBoolean(KEY_SMART_DYNAMIC_DISTANCE, value).apply(); notifyChanged() }

    private val KEY_OVERRIDE_SILENT_MODE = "override_silent_mode"

    /**
     * Defaults to on when never set.
     */
    var overrideSilentMode: Boolean
        get() = prefs.getBoolean(KEY_OVERRIDE_SILENT_MODE, true)
        set(value) { prefs.edit().putBoolean(KEY_OVERRIDE_SILENT_MODE, value).apply(); notifyChanged() }

    var beepAlertsEnabled: Boolean
        get() = prefs.getBoolean(KEY_BEEP_ALERTS, true)
        set(value) { prefs.edit().putBoolean(KEY_BEEP_ALERTS, value).apply(); notifyChanged() }

    var alertVolumePercent: Int
        get() = prefs.getInt(KEY_ALERT_VOLUME, 75).coerceIn(10, 100)
        set(value) { prefs.edit().putInt(KEY_ALERT_VOLUME, value.coerceIn(10, 100)).apply(); notifyChanged() }

    private val KEY_BEEP_REPEAT_COUNT = "beep_repeat_count"
    private val KEY_BEEP_PAUSE_SECONDS = "beep_pause_seconds"

    /**
     * Unlike alert volume, neither the beep count nor the pause is clamped. Zero or negative
     * values are stored and returned as given.
     */
    var beepRepeatCount: Int
        get() = prefs.getInt(KEY_BEEP_REPEAT_COUNT, 3)
        set(value) { prefs.edit().putInt(KEY_BEEP_REPEAT_COUNT, value).apply(); notifyChanged() }

    var beepPauseSeconds: Float
        get() = prefs.getFloat(KEY_BEEP_PAUSE_SECONDS, 2.5f)
        set(value) { prefs.edit().putFloat(KEY_BEEP_PAUSE_SECONDS, value).apply(); notifyChanged() }

    var voiceAlertsEnabled: Boolean
        get() = prefs.getBoolean(KEY_VOICE_ALERTS, false)
        set(value) { prefs.edit().putBoolean(KEY_VOICE_ALERTS, value).apply(); notifyChanged() }

    var overspeedOnly: Boolean
        get() = prefs.getBoolean(KEY_OVERSPEED_ONLY, false)
        set(value) { prefs.edit().putBoolean(KEY_OVERSPEED_ONLY, value).apply(); notifyChanged() }

    // "0" | "2mph" | "10pct" | "10pct_plus_2"
    var overspeedToleranceMode: String
        get() = prefs.getString(KEY_OVERSPEED_TOLERANCE, "0") ?: "0"
        set(value) { prefs.edit().putString(KEY_OVERSPEED_TOLERANCE, value).apply(); notifyChanged() }

    var vibrationEnabled: Boolean
        get() = prefs.getBoolean(KEY_VIBRATION, true)
        set(value) { prefs.edit().putBoolean(KEY_VIBRATION, value).apply(); notifyChanged() }

    var passClearChimeEnabled: Boolean
        get() = prefs.getBoolean(KEY_PASS_CLEAR_CHIME, true)
        set(value) { prefs.edit().putBoolean(KEY_PASS_CLEAR_CHIME, value).apply(); notifyChanged() }

    /**
     * Defaults to on. The cone angle, corridor width and approaching-camera settings below are
     * stored independently of it.
     */
    var directionalAlertsEnabled: Boolean
        get() = prefs.getBoolean(KEY_DIRECTIONAL_ALERTS, true)
        set(value) { prefs.edit().putBoolean(KEY_DIRECTIONAL_ALERTS, value).apply(); notifyChanged() }

    /**
     * Reads within 15 to 90 degrees, with a default of 25. It is clamped on write and again on
     * read, so 5 is stored as 15.
     */
    var alertConeAngleDegrees: Int
        get() = prefs.getInt(KEY_ALERT_CONE_ANGLE_DEG, 25).coerceIn(15, 90)
        set(value) { prefs.edit().putInt(KEY_ALERT_CONE_ANGLE_DEG, value.coerceIn(15, 90)).apply(); notifyChanged() }

    /**
     * Reads within 20 to 200 m, with a default of 50. It is clamped on write and again on read, so
     * 500 is stored as 200.
     */
    var alertCorridorWidthMeters: Int
        get() = prefs.getInt(KEY_ALERT_CORRIDOR_METERS, 50).coerceIn(20, 200)
        set(value) { prefs.edit().putInt(KEY_ALERT_CORRIDOR_METERS, value.coerceIn(20, 200)).apply(); notifyChanged() }

    var requireApproachingCamera: Boolean
        get() = prefs.getBoolean(KEY_REQUIRE_APPROACHING, true)
        set(value) { prefs.edit().putBoolean(KEY_REQUIRE_APPROACHING, value).apply(); notifyChanged() }

    var mapsOverlayEnabled: Boolean
        get() = prefs.getBoolean(KEY_MAPS_OVERLAY_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_MAPS_OVERLAY_ENABLED, value).apply(); notifyChanged() }

    /**
     * The four per-kind camera switches below each default to on, and isCameraKindEnabled reads
     * them.
     */
    var alertFixedCameras: Boolean
        get() = prefs.getBoolean(KEY_ALERT_FIXED, true)
        set(value) { prefs.edit().putBoolean(KEY_ALERT_FIXED, value).apply(); notifyChanged() }

    var alertAverageCameras: Boolean
        get() = prefs.getBoolean(KEY_ALERT_AVERAGE, true)
        set(value) { prefs.edit().putBoolean(KEY_ALERT_AVERAGE, value).apply(); notifyChanged() }

    var alertRedLightCameras: Boolean
        get() = prefs.getBoolean(KEY_ALERT_RED_LIGHT, true)
        set(value) { prefs.edit().putBoolean(KEY_ALERT_RED_LIGHT, value).apply(); notifyChanged() }

    var alertMobileCameras: Boolean
        get() = prefs.getBoolean(KEY_ALERT_MOBILE, true)
        set(value) { prefs.edit().putBoolean(KEY_ALERT_MOBILE, value).apply(); notifyChanged() }

    var autoStartOnLaunch: Boolean
        get() = prefs.getBoolean(KEY_AUTO_START, false)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_START, value).apply(); notifyChanged() }

    /**
     * Stored and returned as a plain display string; nothing here parses or validates it.
     */
    var databaseUpdatedDate: String
        get() = prefs.getString(KEY_DATABASE_UPDATED, "2026-10-30") ?: "2026-10-30"
        set(value) { prefs.edit().putString(KEY_DATABASE_UPDATED, value).apply(); notifyChanged() }

    /**
     * Trimmed on write, so pasted hostnames with trailing spaces are stored clean.
     */
    var esp32DongleHost: String
        get() = prefs.getString(KEY_ESP32_HOST, "obd-dongle.local") ?: "obd-dongle.local"
        set(value) { prefs.edit().putString(KEY_ESP32_HOST, value.trim()).apply(); notifyChanged() }

    var usePsiForBoost: Boolean
        get() = prefs.getBoolean(KEY_USE_PSI, false)
        set(value) { prefs.edit().putBoolean(KEY_USE_PSI, value).apply(); notifyChanged() }

    // Stored LAN-style addresses are replaced by the default remote URL.
    var garageServerUrl: String
        get() {
            // Reading this property can write to storage. When the saved value matches any of the
            // listed markers, the getter overwrites storage with the default and returns that
            // default, without calling notifyChanged.
            val defaultRemote = "https://garage-server.example/api/telemetry"
            val saved = prefs.getString(KEY_GARAGE_SERVER_URL, defaultRemote)
            // These are plain substring checks. A value set through the setter that contains any
            // marker, for example any URL on port 8080, is replaced on its next read.
            if (saved?.contains(":8080") == true || saved?.contains("192.168.") == true || saved?.contains("203.0.113.44") == true) {
                prefs.edit().putString(KEY_GARAGE_SERVER_URL, defaultRemote).apply()
                return defaultRemote
            }
            return saved ?: defaultRemote
        }
        set(value) { prefs.edit().putString(KEY_GARAGE_SERVER_URL, value.trim()).apply(); notifyChanged() }

    var garageSyncEnabled: Boolean
        get() = prefs.getBoolean(KEY_GARAGE_SYNC_ENABLED, true)
        set(value) { prefs.edit().putBoolean(KEY_GARAGE_SYNC_ENABLED, value).apply(); notifyChanged() }

    /**
     * Trimmed on write. When nothing is stored, the default is the id of
     * VehicleProfile.CIVIC_22_STAGE2_PLUS.
     */
    var vehicleProfileId: String
        get() = prefs.getString(KEY_VEHICLE_PROFILE, VehicleProfile.CIVIC_22_STAGE2_PLUS.id) ?: VehicleProfile.CIVIC_22_STAGE2_PLUS.id
        set(value) { prefs.edit().putString(KEY_VEHICLE_PROFILE, value.trim()).apply(); notifyChanged() }

    /**
     * Not cached: each access reads vehicleProfileId and resolves it through VehicleProfile.fromId
     * again, so it follows id changes immediately.
     */
    val vehicleProfile: VehicleProfile
        get() = VehicleProfile.fromId(vehicleProfileId)

    var btScoOverrideEnabled: Boolean
        get() = prefs.getBoolean(KEY_BT_SCO_OVERRIDE, false)
        set(value) { prefs.edit().putBoolean(KEY_BT_SCO_OVERRIDE, value).apply(); notifyChanged() }

    /**
     * toSet() copies the set returned by getStringSet, because SharedPreferences must not have
     * that instance modified. The setter likewise stores a copy. When nothing is stored,
     * ExtraPidGauge.DEFAULT_ENABLED_KEYS is returned.
     */
    var enabledExtraPidGauges: Set<String>
        get() = prefs.getStringSet(KEY_EXTRA_PID_GAUGES, ExtraPidGauge.DEFAULT_ENABLED_KEYS)?.toSet()
            ?: ExtraPidGauge.DEFAULT_ENABLED_KEYS
        set(value) { prefs.edit().putStringSet(KEY_EXTRA_PID_GAUGES, value.toSet()).apply(); notifyChanged() }

    fun isExtraPidEnabled(key: String): Boolean = enabledExtraPidGauges.contains(key)

    /**
     * Works on a mutable copy, then assigns it back through the property, so the set is stored and
     * notifyChanged fires once. Adding a key that is already present, or removing one that is
     * absent, still writes and notifies.
     */
    fun setExtraPidEnabled(key: String, enabled: Boolean) {
        val current = enabledExtraPidGauges.toMutableSet()
        if (enabled) current.add(key) else current.remove(key)
        enabledExtraPidGauges = current
    }

    var lastPeakResetSeq: Long
        get() = prefs.getLong(KEY_LAST_PEAK_RESET_SEQ, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_PEAK_RESET_SEQ, value).apply() }

    var lastProfileSeq: Long
        get() = prefs.getLong(KEY_LAST_PROFILE_SEQ, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_PROFILE_SEQ, value).apply() }

    var lastPidsSeq: Long
        get() = prefs.getLong(KEY_LAST_PIDS_SEQ, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_PIDS_SEQ, value).apply() }

    var lastCustomPidsSeq: Long
        get() = prefs.getLong(KEY_LAST_CUSTOM_PIDS_SEQ, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_CUSTOM_PIDS_SEQ, value).apply() }

    /**
     * Defaults to the JSON text of an empty array, so a reader parsing it gets no entries rather
     * than a parse failure.
     */
    var cachedCustomPidsJson: String
        get() = prefs.getString(KEY_CUSTOM_PIDS_JSON, "[]") ?: "[]"
        set(value) { prefs.edit().putString(KEY_CUSTOM_PIDS_JSON, value).apply(); notifyChanged() }

    /** Cached server-enabled PIDs (comma-separated), or built-in defaults. */
    var lastServerEnabledPids: List<String>
        get() {
            // A missing or blank cache yields the built-in nine-key list. Otherwise the
            // comma-joined string is split, each part trimmed and empty parts dropped, so "rpm,
            // ,boostBar" reads as rpm and boostBar.
            val raw = prefs.getString(KEY_SERVER_PIDS_CACHE, "") ?: ""
            if (raw.isBlank()) {
                return listOf(
                    "rpm",
                    "boostBar",
                    "fuelRailBar",
                    "torqueNm",
                    "horsepower",
                    "oilTempC",
                    "oilLevelMm",
                    "coolantTempC",
                    "batteryVoltage"
                )
            }
            return raw.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        }
        set(value) {
            // Duplicates are removed before joining, and no notifyChanged is sent. Entries are not
            // escaped, so a key containing a comma reads back as two entries. Storing an empty
            // list makes the next read return the built-in defaults.
            prefs.edit().putString(KEY_SERVER_PIDS_CACHE, value.distinct().joinToString(",")).apply()
        }

    /**
     * Defaults to on when never set.
     */
    var autoOtaRelayEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_OTA_RELAY, true)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_OTA_RELAY, value).apply(); notifyChanged() }

    /**
     * This field and the three that follow hold cached APK metadata. Like the sequence counters,
     * they are written without notifyChanged.
     */
    var cachedApkVersionCode: Long
        get() = prefs.getLong(KEY_CACHED_APK_CODE, 0L)
        set(value) { prefs.edit().putLong(KEY_CACHED_APK_CODE, value).apply() }

    var cachedApkSha256: String
        get() = prefs.getString(KEY_CACHED_APK_SHA256, "") ?: ""
        set(value) { prefs.edit().putString(KEY_CACHED_APK_SHA256, value).apply() }

    var cachedApkVersionName: String
        get() = prefs.getString(KEY_CACHED_APK_VERSION, "") ?: ""
        set(value) { prefs.edit().putString(KEY_CACHED_APK_VERSION, value).apply() }

    var notifiedApkCode: Long
        get() = prefs.getLong(KEY_NOTIFIED_APK_CODE, 0L)
        set(value) { prefs.edit().putLong(KEY_NOTIFIED_APK_CODE, value).apply() }

    /**
     * The five gauge-section toggles below all default to on and notify on every write.
     */
    var showSprintTimers: Boolean
        get() = prefs.getBoolean(KEY_SHOW_SPRINT_TIMERS, true)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_SPRINT_TIMERS, value).apply(); notifyChanged() }

    var showFuelEconomy: Boolean
        get() = prefs.getBoolean(KEY_SHOW_FUEL_ECONOMY, true)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_FUEL_ECONOMY, value).apply(); notifyChanged() }

    var showAirRailPids: Boolean
        get() = prefs.getBoolean(KEY_SHOW_AIR_RAIL_PIDS, true)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_AIR_RAIL_PIDS, value).apply(); notifyChanged() }

    var showFluidsTemps: Boolean
        get() = prefs.getBoolean(KEY_SHOW_FLUIDS_TEMPS, true)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_FLUIDS_TEMPS, value).apply(); notifyChanged() }

    var showChassisElectrical: Boolean
        get() = prefs.getBoolean(KEY_SHOW_CHASSIS_ELEC, true)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_CHASSIS_ELEC, value).apply(); notifyChanged() }

    /**
     * Stored verbatim; nothing in this class parses or validates the JSON before saving it.
     */
    var frontPageGaugesJson: String
        get() = prefs.getString(KEY_FRONT_PAGE_GAUGES, "") ?: ""
        set(value) { prefs.edit().putString(KEY_FRONT_PAGE_GAUGES, value).apply(); notifyChanged() }

    var corePageGaugesJson: String
        get() = prefs.getString(KEY_CORE_PAGE_GAUGES, "") ?: ""
        set(value) { prefs.edit().putString(KEY_CORE_PAGE_GAUGES, value).apply(); notifyChanged() }

    // Stored LAN-style addresses are replaced by the default remote URL.
    var hotspotsServerUrl: String
        get() {
            // Uses the same self-rewriting read as garageServerUrl, with ":8765" as the port
            // marker instead of ":8080".
            val defaultRemote = "https://garage-server.example/hotspots.json"
            val saved = prefs.getString(KEY_HOTSPOTS_SERVER_URL, defaultRemote)
            if (saved?.contains(":8765") == true || saved?.contains("192.168.") == true || saved?.contains("203.0.113.44") == true) {
                prefs.edit().putString(KEY_HOTSPOTS_SERVER_URL, defaultRemote).apply()
                return defaultRemote
            }
            return saved ?: defaultRemote
        }
        set(value) { prefs.edit().putString(KEY_HOTSPOTS_SERVER_URL, value.trim()).apply(); notifyChanged() }

    var hotspotsAutoSyncWifi: Boolean
        get() = prefs.getBoolean(KEY_HOTSPOTS_AUTO_SYNC, true)
        set(value) { prefs.edit().putBoolean(KEY_HOTSPOTS_AUTO_SYNC, value).apply(); notifyChanged() }

    /**
     * Shows the fixed "Not synced yet" text until some caller stores a date string.
     */
    var hotspotsUpdatedDate: String
        get() = prefs.getString(KEY_HOTSPOTS_UPDATED, "Not synced yet") ?: "Not synced yet"
        set(value) { prefs.edit().putString(KEY_HOTSPOTS_UPDATED, value).apply(); notifyChanged() }

    // Addresses the code otherwise fixes. Blank (the default) keeps the built-in address or discovery;
    // a value ("http://host:port/..." for URLs, "host[:port]" for devices) takes the built-in one's place.
    // A set p4HubHost also pins the car nodes: the hub, dongle and watch are then sought only at
    // p4HubHost, esp32DongleHost and watchHost, with no fixed address, mDNS name or subnet sweep.
    var publicCameraApiUrl: String
        get() = prefs.getString(KEY_PUBLIC_CAMERA_API_URL, "") ?: ""
        set(value) { prefs.edit().putString(KEY_PUBLIC_CAMERA_API_URL, value.trim()).apply(); notifyChanged() }

    var hotspotsFunnelUrl: String
        get() = prefs.getString(KEY_HOTSPOTS_FUNNEL_URL, "") ?: ""
        set(value) { prefs.edit().putString(KEY_HOTSPOTS_FUNNEL_URL, value.trim()).apply(); notifyChanged() }

    var hotspotsLanUrl: String
        get() = prefs.getString(KEY_HOTSPOTS_LAN_URL, "") ?: ""
        set(value) { prefs.edit().putString(KEY_HOTSPOTS_LAN_URL, value.trim()).apply(); notifyChanged() }

    /**
     * Trimmed on write, so input made only of spaces is stored blank and leaves built-in discovery
     * in use.
     */
    var p4HubHost: String
        get() = prefs.getString(KEY_P4_HUB_HOST, "") ?: ""
        set(value) { prefs.edit().putString(KEY_P4_HUB_HOST, value.trim()).apply(); notifyChanged() }

    var watchHost: String
        get() = prefs.getString(KEY_WATCH_HOST, "") ?: ""
        set(value) { prefs.edit().putString(KEY_WATCH_HOST, value.trim()).apply(); notifyChanged() }

    var ntfyServerUrl: String
        get() = prefs.getString(KEY_NTFY_SERVER_URL, "") ?: ""
        set(value) { prefs.edit().putString(KEY_NTFY_SERVER_URL, value.trim()).apply(); notifyChanged() }

    /**
     * Without smart mode, this returns the stored warning distance. With smart mode, the speed
     * picks a band: under 35 mph gives 50 m, 35 up to under 55 mph gives 100 m, and 55 mph or more
     * gives 150 m; for example, 54.9 mph gives 100 m. A NaN speed fails both comparisons and gets
     * 150 m. The input is mph whatever useKmh says.
     */
    fun getEffectiveWarningDistanceMeters(currentSpeedMph: Float): Double {
        if (!smartDynamicDistance) return warningDistanceMeters.toDouble()
        return when {
            currentSpeedMph < 35f -> 50.0
            currentSpeedMph < 55f -> 100.0
            else -> 150.0
        }
    }

    /**
     * Divides metres by 1000 for km or by 1609.344 for statute miles, then formats to one decimal
     * place. For example, 2500 m gives 2.5 km or 1.6 mi. String.format here uses the default
     * locale, so the decimal separator may be a comma.
     */
    fun formatTripDistance(distanceMeters: Double): String {
        return if (useKmh) {
            val km = distanceMeters / 1000.0
            String.format("%.1f km", km)
        } else {
            val miles = distanceMeters / 1609.344
            String.format("%.1f mi", miles)
        }
    }

    /**
     * Input is always mph. The km/h branch multiplies by 1.60934 and rounds to the nearest
     * integer, so 30 mph gives 48 (from 48.28). roundToInt throws IllegalArgumentException on a
     * NaN speed.
     */
    fun formatSpeedValue(speedMph: Float): Int {
        return if (useKmh) {
            (speedMph * 1.60934f).roundToInt()
        } else {
            speedMph.roundToInt()
        }
    }

    /**
     * The limit is converted only when useKmh is on. For example, 70 mph gives 113 (from 112.65),
     * while the mph branch returns the limit unchanged.
     */
    fun formatLimitValue(limitMph: Int): Int {
        return if (useKmh) {
            (limitMph * 1.60934f).roundToInt()
        } else {
            limitMph
        }
    }

    /**
     * The label matches the unit used by the format helpers because all of them read useKmh at
     * call time.
     */
    fun speedUnitLabel(): String {
        return if (useKmh) "KM/H" else "MPH"
    }
}

/*
 * Polls a local hub, one or more servers and a ntfy.sh topic for vehicle fault alerts, and turns
 * each new alert into a feed entry, a banner, a system notification and a spoken warning.
 * startMonitoring runs a loop that calls the three pollers. Each poller parses its JSON into
 * VehicleAnomalyAlert objects and hands them to handleIncomingAlerts, which filters, deduplicates
 * and rate-limits them and then publishes the recentAlerts and activeBanner flows. The acknowledge
 * and dismiss methods change those flows and the mute and dismissed-key sets here, and they also
 * send POST requests back to the hub and the server through postP4AndServerAction. All state lives
 * in this single object and is shared between the IO coroutines and the caller's thread.
 */
package com.torvevia.speedcam.service

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.torvevia.speedcam.R
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.network.FirmwareRelayManager
import com.torvevia.speedcam.network.ServerLinkManager
import com.torvevia.speedcam.ui.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * All state here is process-wide: per-code mute, notification and speech timers, and the poll
 * cursors, last for the life of the process and are never persisted.
 */
object DiagnosticAlertManager {
    private const val TAG = "DiagAlertMgr"
    /**
     * SupervisorJob keeps one failed launch from cancelling the monitor loop or other requests,
     * and Dispatchers.IO suits the blocking HttpURLConnection calls made in every launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Feed of accepted alerts, newest first and capped at 40 entries by handleIncomingAlerts.
     */
    private val _recentAlerts = MutableStateFlow<List<VehicleAnomalyAlert>>(emptyList())
    val recentAlerts: StateFlow<List<VehicleAnomalyAlert>> = _recentAlerts.asStateFlow()

    /**
     * The single alert shown as a live banner, or null once it is acknowledged or dismissed.
     */
    private val _activeBanner = MutableStateFlow<VehicleAnomalyAlert?>(null)
    val activeBanner: StateFlow<VehicleAnomalyAlert?> = _activeBanner.asStateFlow()

    /**
     * Set by startMonitoring and refreshNow, and read by the monitor loop, releaseAudioFocus and
     * notification cancelling, so those do nothing until one of the two entry points has run.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Written without synchronisation, so startMonitoring is expected to be called from one thread
     * at a time.
     */
    private var monitorJob: Job? = null

    private var tts: TextToSpeech? = null
    /**
     * Set true only from the TextToSpeech init callback after a SUCCESS status, and speakAlert
     * returns early until then.
     */
    @Volatile private var ttsReady = false

    /**
     * Highest hub alert id seen so far, sent as the since parameter so that each poll asks only
     * for newer rows.
     */
    @Volatile private var lastP4Id: Long = 0
    /**
     * Highest server anomaly id seen so far, used as since_id in the same way as lastP4Id.
     */
    @Volatile private var lastSrvId: Long = 0

    // Dedup and mute trackers
    private val seenKeys = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Keys of the form source:id:code that the user dismissed, and handleIncomingAlerts drops any
     * incoming alert whose key is in this set.
     */
    private val dismissedKeys = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Epoch-millisecond mute deadlines, keyed by the upper-cased code, and a code stays muted
     * while the current time is before its value.
     */
    private val mutedUntilMs = ConcurrentHashMap<String, Long>()
    /**
     * Last system-notification time per upper-cased code, and it drives the 60 s or 180 s repeat
     * cooldown in handleIncomingAlerts.
     */
    private val lastNotifiedAtMs = ConcurrentHashMap<String, Long>()

    // TTS throttling
    private val lastSpokenAtMs = ConcurrentHashMap<String, Long>()
    /**
     * Number of non-test announcements per upper-cased code; nothing here ever lowers it, so a
     * code that reaches its limit stays silent unless the alert is a test.
     */
    private val spokenCountPerCode = ConcurrentHashMap<String, Int>()

    /**
     * Each flag turns true after the first successful response from its source, and until then
     * that source's batch is treated as history whose notifications are suppressed.
     */
    @Volatile private var initialP4Seeded = false
    @Volatile private var initialServerSeeded = false
    @Volatile private var initialNtfySeeded = false

    /**
     * Newest ntfy message time seen, in epoch seconds, with 0 meaning no message has been seen
     * yet.
     */
    @Volatile private var lastNtfyPollSec: Long = 0

    // Audio focus request held while speaking, released when speech ends
    @Volatile private var activeFocusRequest: Any? = null

    /**
     * Safe to call repeatedly: each call refreshes appContext and tries TTS init, but only one
     * loop runs while monitorJob is active.
     */
    fun startMonitoring(context: Context) {
        val app = context.applicationContext
        appContext = app
        initTts(app)
        // The context and TTS are updated before this guard, so a second call still replaces the
        // context that the running loop reads.
        if (monitorJob?.isActive == true) return
        monitorJob = scope.launch {
            var lastSrvPollMs = 0L
            while (isActive) {
                val ctxLoop = appContext
                if (ctxLoop != null) {
                    // 1. Poll local P4 Hub every 2.5 seconds
                    pollP4Hub(ctxLoop)

                    // 2. Poll the server and ntfy battery alerts at most every 12s
                    val now = System.currentTimeMillis()
                    // lastSrvPollMs starts at 0, so the first pass polls at once; after that, with
                    // a 2.5 s delay, the server and ntfy are polled about every fifth pass, e.g.
                    // after 12.5 s, plus the time the requests take.
                    if (now - lastSrvPollMs >= 12000L) {
                        lastSrvPollMs = now
                        pollGarageServer(ctxLoop)
                        pollNtfyBatteryAlerts(ctxLoop)
                    }
                }
                // The delay comes after the polls, so the real period is 2.5 s plus however long
                // the blocking requests took.
                delay(2500L)
            }
        }
    }

    /**
     * Runs one pass over all three sources in a new coroutine without waiting for the loop's 12 s
     * server gate, and it can overlap a pass of the running loop.
     */
    fun refreshNow(context: Context) {
        val app = context.applicationContext
        appContext = app
        scope.launch {
            pollP4Hub(app)
            pollGarageServer(app)
            pollNtfyBatteryAlerts(app)
        }
    }

    /**
     * Creates the engine only once; the engine is usable only after its async init callback sets
     * ttsReady.
     */
    private fun initTts(context: Context) {
        if (tts != null) return
        try {
            tts = TextToSpeech(context) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    // Tries British English first and falls back to the device locale when that
                    // voice data is missing or not supported.
                    val res = tts?.setLanguage(Locale.UK)
                    if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                        tts?.setLanguage(Locale.getDefault())
                    }
                    // Uses the same navigation-guidance speech attributes as the focus request in
                    // speakAlert, so the voice and the focus request match.
                    tts?.setAudioAttributes(buildVoiceAttributes())
                    tts?.setSpeechRate(1.05f)
                    // Audio focus is taken in speakAlert before each utterance and handed back
                    // here when the utterance finishes or fails.
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) {}
                        override fun onDone(utteranceId: String?) {
                            releaseAudioFocus()
                        }
                        override fun onError(utteranceId: String?) {
                            releaseAudioFocus()
                        }
                    })
                    // Set last, so speakAlert never sees a ready flag before the language,
                    // attributes and listener are in place.
                    ttsReady = true
                }
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "TTS init failed: ${e.message}")
        }
    }

    /**
     * Shared by the TTS output and the audio focus request.
     */
    private fun buildVoiceAttributes(): AudioAttributes {
        return AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }

    // ─── P4 Hub Polling (hotspot / LAN) ───
    private fun p4CandidateHosts(): List<String> {
        // A set p4HubHost ("host[:port]") is used alone, in place of the built-in candidates.
        val configured = appContext?.let { SpeedCameraRepository.getInstance(it).settings.p4HubHost }.orEmpty()
        if (configured.isNotBlank()) return listOf(configured)
        // Without a hotspot or Wi-Fi interface no hub host is tried, so pollP4Hub,
        // postP4AndServerAction and the test trigger all skip the hub.
        if (!ServerLinkManager.hasLocalHotspotOrWifiInterface()) return emptyList()
        val relayIp = FirmwareRelayManager.relayState.value.carP4Ip.trim()
        return listOf(
            relayIp,
            "civic-ai-hub.local",
            "192.168.6.1"
        ).filter { it.isNotBlank() && it != "0.0.0.0" && !it.startsWith("WAIT") }.distinct()
    }

    /**
     * Tries hosts in order and stops at the first one that answers 200, while any error or other
     * status just moves on to the next host.
     */
    private fun pollP4Hub(context: Context) {
        for (host in p4CandidateHosts()) {
            var conn: HttpURLConnection? = null
            try {
                // Hosts that already carry a scheme are used as they are, so the relay value may
                // be a full URL.
                val urlStr = if (host.startsWith("http")) host else "http://$host"
                // At most 25 rows are asked for in one call, so a larger backlog drains over
                // several polls as lastP4Id advances.
                val url = URL("$urlStr/api/alerts?since=$lastP4Id&limit=25")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    // Short timeouts keep a dead hub from stalling the 2.5 s loop for long, at
                    // most about 1.85 s per host before the next one is tried.
                    connectTimeout = 850
                    readTimeout = 1000
                    useCaches = false
                    setRequestProperty("Connection", "close")
                }
                // A non-200 answer leaves the cursor and seeded flag unchanged and falls through
                // to the next candidate host.
                if (conn.responseCode == 200) {
                    val text = conn.inputStream.bufferedReader().use { it.readText() }
                    val events = mutableListOf<VehicleAnomalyAlert>()
                    val obj = JSONObject(text)
                    val arr = obj.optJSONArray("alerts")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val row = arr.optJSONObject(i) ?: continue
                            val id = row.optLong("id", 0)
                            // Rows with no id read as 0 and never move the cursor.
                            if (id > lastP4Id) lastP4Id = id
                            val ffObj = row.optJSONObject("freezeFrame")
                            events.add(
                                VehicleAnomalyAlert(
                                    id = id,
                                    source = "p4_hub",
                                    severity = row.optString("severity", "WARN"),
                                    category = row.optString("category", "ENGINE"),
                                    code = row.optString("code", "ALERT"),
                                    title = row.optString("title", "Diagnostic Alert"),
                                    detail = row.optString("detail", ""),
                                    metric = row.optString("metric", ""),
                                    timestamp = "",
                                    freezeFrameSummary = formatFreezeFrame(ffObj),
                                    acknowledged = row.optBoolean("acked", false)
                                )
                            )
                        }
                    }
                    // The first successful response, even an empty one, marks the hub as seeded,
                    // so only alerts in that first response are treated as history.
                    val isFirstBatch = !initialP4Seeded
                    initialP4Seeded = true
                    if (events.isNotEmpty()) handleIncomingAlerts(context, events, isFirstBatch)
                    // Stops the host loop once a host has answered, whether or not it returned any
                    // alerts.
                    break // Successful hotspot pull
                }
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
        }
    }

    // ─── Garage Server Polling ───
    private fun pollGarageServer(context: Context) {
        // Base URLs are tried in the order ServerLinkManager gives them, and the first 2xx answer
        // ends the loop.
        for (baseUrl in ServerLinkManager.orderedBaseUrls) {
            var conn: HttpURLConnection? = null
            try {
                // since_id is the highest id seen so far, so rows already fetched are not
                // requested again.
                val url = URL("$baseUrl/api/anomalies/recent?since_id=$lastSrvId&limit=25")
                conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 2500
                    readTimeout = 3500
                    useCaches = false
                }
                // Unlike the hub poll, any 2xx status counts as success here.
                if (conn.responseCode in 200..299) {
                    val text = conn.inputStream.bufferedReader().use { it.readText() }
                    val events = mutableListOf<VehicleAnomalyAlert>()
                    val obj = JSONObject(text)
                    val arr = obj.optJSONArray("anomalies")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            val row = arr.optJSONObject(i) ?: continue
                            val id = row.optLong("id", 0)
                            // As with the hub, the cursor advances while parsing, before the
                            // events are handled.
                            if (id > lastSrvId) lastSrvId = id
                            val ffObj = row.optJSONObject("freeze_frame")
                            events.add(
                                VehicleAnomalyAlert(
                                    id = id,
                                    source = row.optString("source", "server"),
                                    severity = row.optString("severity", "WARN"),
                                    category = row.optString("category", "ENGINE"),
                                    code = row.optString("code", "ALERT"),
                                    title = row.optString("title", "Diagnostic Alert"),
                                    detail = row.optString("detail", ""),
                                    metric = row.optString("metric", ""),
                                    timestamp = row.optString("timestamp", ""),
                                    freezeFrameSummary = formatFreezeFrame(ffObj),
                                    acknowledged = row.optBoolean("acknowledged", false)
                                )
                            )
                        }
                    }
                    // The seeded flag flips on the first 2xx response, so the alerts in that
                    // response count as old for notification purposes.
                    val isFirstBatch = !initialServerSeeded
                    initialServerSeeded = true
                    if (events.isNotEmpty()) handleIncomingAlerts(context, events, isFirstBatch)
                    break // Successful pull
                }
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
        }
    }

    // ─── Battery Alerts via ntfy.sh Polling ───
    private fun pollNtfyBatteryAlerts(context: Context) {
        // Settings are read on every poll, so turning the battery alert off or changing the topic
        // takes effect on the next pass.
        val repo = SpeedCameraRepository.getInstance(context.applicationContext)
        val s = repo.settings
        // With the feature off or no topic set, no request is made and lastNtfyPollSec stays
        // unchanged.
        if (!s.battAlertEnabled) return
        val topic = s.battAlertTopic.trim()
        if (topic.isBlank()) return

        var conn: HttpURLConnection? = null
        try {
            val encodedTopic = URLEncoder.encode(topic, "UTF-8")
            // On the first poll the window is the last six hours; later it is the last seen time
            // minus 5 s, e.g. 1000 becomes since=995, and values from 1 to 5 clamp to 1 so since
            // never drops to 0.
            val sincePart = if (lastNtfyPollSec > 0) (lastNtfyPollSec - 5L).coerceAtLeast(1L).toString() else "6h"
            // A set ntfyServerUrl replaces the public ntfy.sh server.
            val ntfyBase = s.ntfyServerUrl.trimEnd('/').ifBlank { "https://ntfy.sh" }
            val urlStr = "$ntfyBase/$encodedTopic/json?poll=1&since=$sincePart"
            val url = URL(urlStr)
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 3500
                readTimeout = 4500
                useCaches = false
            }
            if (conn.responseCode in 200..299) {
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                // An empty body still counts as seeded, so later history is treated as live.
                if (text.isBlank()) {
                    initialNtfySeeded = true
                    return
                }
                val nowSec = System.currentTimeMillis() / 1000L
                val events = mutableListOf<VehicleAnomalyAlert>()
                var maxTs = lastNtfyPollSec
                
                // Parse newline-delimited JSON stream
                text.lineSequence().forEach { line ->
                    val cleanLine = line.trim()
                    // The body is newline-delimited JSON, and any line that does not begin with a
                    // brace is skipped.
                    if (cleanLine.startsWith("{")) {
                        val msg = JSONObject(cleanLine)
                        val event = msg.optString("event", "")
                        // Only message events become alerts, and every other event type in the
                        // stream is ignored.
                        if (event == "message") {
                            val msgId = msg.optString("id", "")
                            val time = msg.optLong("time", nowSec)
                            if (time > maxTs) maxTs = time
                            
                            val title = msg.optString("title", "Civic 12V Battery Alert")
                            val body = msg.optString("message", "")
                            val tags = msg.optJSONArray("tags")?.toString() ?: ""
                            
                            val isCrit = title.contains("CRITICAL", true) || tags.contains("rotating_light", true)
                            val isDrain = title.contains("Drain", true)
                            // Drain in the title wins over the critical check, so a title with
                            // both CRITICAL and Drain gives PARKED_BATT_DRAIN with CRITICAL
                            // severity; with neither, the code is PARKED_BATT_LOW and the severity
                            // is WARN.
                            val code = if (isDrain) "PARKED_BATT_DRAIN" else if (isCrit) "PARKED_BATT_CRIT" else "PARKED_BATT_LOW"
                            val severity = if (isCrit) "CRITICAL" else "WARN"
                            
                            // Map ntfy message id/time into a numeric synthetic dedup event
                            val hashId = if (msgId.isNotEmpty()) msgId.hashCode().toLong() else time
                            
                            // If this is stagnant history from a cold launch, mark as read
                            val isStale = !initialNtfySeeded && (nowSec - time > 900)
                            
                            // The id is the hash of the ntfy message id, or the message time when
                            // no id is given, so re-fetching the 5 s overlap gives the same
                            // source:id:code key and seenKeys drops the repeat. On the first poll,
                            // messages older than 900 s arrive already acknowledged, so they land
                            // in the feed without a notification or speech.
                            events.add(
                                VehicleAnomalyAlert(
                                    id = hashId,
                                    source = "dongle_ntfy",
                                    severity = severity,
                                    category = "BATTERY",
                                    code = code,
                                    title = title,
                                    detail = body,
                                    metric = "Parked Guard",
                                    timestamp = "",
                                    freezeFrameSummary = "",
                                    acknowledged = isStale
                                )
                            )
                        }
                    }
                }
                
                // The cursor only moves forward, so a response holding only older messages cannot
                // move the window back.
                if (maxTs > lastNtfyPollSec) lastNtfyPollSec = maxTs
                
                // The batch is treated as history only on the first poll and only when every
                // message in it was stale, so one fresh message on a cold start still allows
                // notifications for the whole batch.
                val isSeeding = !initialNtfySeeded && events.all { it.acknowledged }
                initialNtfySeeded = true
                
                if (events.isNotEmpty()) {
                    // Reversed here and reversed again inside handleIncomingAlerts, so alerts are
                    // inserted in stream order and the last one in the stream ends up at the top
                    // of the feed.
                    handleIncomingAlerts(context, events.reversed(), isSeeding)
                }
            }
        } catch (_: Exception) {
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Returns an empty string for a missing object, and absent fields print as 0. For example rpm
     * 2200, pedalPct 60 and boostBar 1.234 begin "2200rpm | 60% ped | 1.23B". String.format uses
     * the default locale, so the decimal separator follows the device.
     */
    private fun formatFreezeFrame(ff: JSONObject?): String {
        if (ff == null) return ""
        val rpm = ff.optInt("rpm", 0)
        val ped = ff.optInt("pedalPct", 0)
        val boost = ff.optDouble("boostBar", 0.0)
        val rail = ff.optInt("fuelRailBar", 0)
        val tgt = ff.optInt("frpTargetBar", 0)
        val iq = ff.optDouble("injMm3", 0.0)
        val pb = ff.optDouble("pbVolt", 0.0)
        val bat = ff.optDouble("batteryVoltage", 0.0)
        
        return "${rpm}rpm | ${ped}% ped | ${String.format("%.2f", boost)}B | Rail ${rail}/${tgt}B | IQ ${String.format("%.1f", iq)} | PB ${String.format("%.2f", pb)}V | ${String.format("%.2f", bat)}V"
    }

    // ─── Alert Ingestion & Audio Gating Logic ───
    private fun isCodeMuted(code: String, isTest: Boolean): Boolean {
        // Only the time-limited mute is checked here, while dismissed keys are checked separately
        // by the caller.
        if (isTest) return false // Tests bypass mutes
        val c = code.uppercase(Locale.US)
        val muteUntil = mutedUntilMs[c] ?: 0L
        return System.currentTimeMillis() < muteUntil
    }

    /**
     * Runs once per poll batch. It applies the load and temperature filters, then the dismissed,
     * mute and seen checks, then merges the alert into the feed, and finally decides on the banner
     * and on at most one notification with speech. suppressNotifForOld marks a first-batch or
     * stale batch. Synchronized with the acknowledge and dismiss calls, so no copy of the feed
     * taken by one of them is written back over another's.
     */
    @Synchronized
    private fun handleIncomingAlerts(context: Context, incoming: List<VehicleAnomalyAlert>, suppressNotifForOld: Boolean) {
        val now = System.currentTimeMillis()
        
        // Update the feed state list
        val currentFeed = _recentAlerts.value.toMutableList()
        // newfound keeps the last alert that passes the cooldown in iteration order, which is the
        // one placed highest in the feed.
        var newfound: VehicleAnomalyAlert? = null
        var notifCountThisPoll = 0
        
        // Iterate in reverse order; each accepted alert is inserted at the top of the feed
        incoming.reversed().forEach { ev ->
            val normCode = ev.code.uppercase(Locale.US)
            // Any title containing Test Alert skips the filters, the mute and the cooldown, and
            // its speech skips the throttle.
            val isTest = ev.title.contains("Test Alert", ignoreCase = true)
            
            // --- THERMAL FALSE-POSITIVE FILTER ---
            // Read the live coolant temperature from TelemetryManager; it is only trusted
            // while connected with the engine running (rpm > 400) and a plausible reading.
            if (!isTest) {
                val tel = TelemetryManager.telemetryState.value
                // The live coolant reading is used only when all three conditions hold, and
                // otherwise the temperature filter is skipped entirely.
                val isWarm = tel.isConnected && tel.rpm > 400f && tel.coolantTempC > -35f
                
                // With the engine warm and coolant at 65°C, an UNDERBOOST alert is dropped because
                // 65 < 70, while a BOOST_LEAK alert is kept because 65 ≥ 60.
                if (isWarm) {
                    // Drop underboost below 70°C and boost leak below 60°C coolant temperature
                    if ((normCode == "UNDERBOOST" && tel.coolantTempC < 70f) ||
                        (normCode == "BOOST_LEAK" && tel.coolantTempC < 60f)) {
                        return@forEach
                    }
                }
                
                // Load-based filtering
                // 1. Overfuel / High AFR
                if (normCode == "OVERFUEL_AFR") {
                    val meta = ev.metric
                    // Reads the AFR and injection quantity from a metric such as 14.8:1 | 88mm3,
                    // which gives 14.8 and 88.
                    val afrRegex = "([0-9.]+):1\\s*\\|\\s*([0-9.]+)mm3".toRegex()
                    val afrMatch = afrRegex.find(meta)
                    
                    val afrVal = afrMatch?.groupValues?.getOrNull(1)?.toFloatOrNull()
                    val mm3Val = afrMatch?.groupValues?.getOrNull(2)?.toFloatOrNull()
                    
                    val pedalRegex = "(\\d+)% pedal".toRegex()
                    val pedalMatch = pedalRegex.find(ev.detail)
                    val pedalPct = pedalMatch?.groupValues?.getOrNull(1)?.toIntOrNull()
                    
                    // Ignore when pedal < 25%, or when IQ <= 92 mm3 and AFR is unknown or >= 14.3
                    if ((pedalPct != null && pedalPct < 25) || (mm3Val != null && mm3Val <= 92.0f && (afrVal == null || afrVal >= 14.3f))) {
                        // For example, with 30% pedal and metric 14.8:1 | 88mm3 the alert is
                        // dropped, because 88 ≤ 92 and 14.8 ≥ 14.3. At 20% pedal it is dropped on
                        // pedal alone, and if neither pattern matches it is kept.
                        return@forEach
                    }
                }
                
                // 2. Fuel Rail Position Deviation
                if (normCode == "FUEL_RAIL_POS_DEV") {
                    val detail = ev.detail
                    // Reads the actual rail pressure from a detail containing text such as actual
                    // (1600 bar).
                    val actualRegex = "actual \\((\\d+) bar\\)".toRegex()
                    val actualMatch = actualRegex.find(detail)
                    val actualBar = actualMatch?.groupValues?.getOrNull(1)?.toIntOrNull()
                    
                    // Ignore deviation alarms while actual rail pressure is at or below 1650 bar
                    if (actualBar != null && actualBar <= 1650) {
                        // For example, 1600 bar is dropped and 1700 bar is kept, and when no
                        // pressure can be read the alert is always kept.
                        return@forEach
                    }
                }
            }
            // --------------------------------------
            
            val key = "${ev.source}:${ev.id}:${ev.code}"
            // The key uses the code as sent, while the mute check uses the upper-cased code, so a
            // mute covers every spelling of a code but a dismissal matches only the exact key.
            if (dismissedKeys.contains(key)) return@forEach
            if (isCodeMuted(normCode, isTest)) return@forEach
            // add returns false for a key seen before, so refetched rows (for example from the
            // ntfy overlap) are dropped here, and the filtered alerts above are never recorded as
            // seen.
            if (!seenKeys.add(key)) return@forEach
            
            // Keep seen key size capped
            if (seenKeys.size > 200) {
                // mutableSetOf keeps insertion order, so the removed key is the oldest, and the
                // set stays at about 200 keys.
                val first = seenKeys.iterator().next()
                seenKeys.remove(first)
            }
            
            // Rule 1: duplicate suppression. Same live vehicle issue from different
            // delivery paths (P4 hub, server, ntfy relay) should appear once.
            currentFeed.removeAll { it.code == ev.code && it.metric == ev.metric && it.source != ev.source }
            // Before inserting, any entry with the same code and metric but a different source is
            // removed. The alert itself is always inserted at the top and the tail is trimmed to
            // 40 entries.
            currentFeed.add(0, ev)
            if (currentFeed.size > 40) currentFeed.removeAt(currentFeed.lastIndex)
            
            // Acknowledged alerts, including stale ntfy history, go into the feed but never raise
            // a banner, a notification or speech.
            if (!ev.acknowledged) {
                val isCrit = ev.severity.equals("CRITICAL", ignoreCase = true)
                val isDtc = ev.category.equals("DTC", ignoreCase = true)
                
                // Throttled repeat interval (3 mins for standard, 60s for DTC/critical)
                val lastNotif = lastNotifiedAtMs[normCode] ?: 0L
                // For example, a WARN ENGINE alert notified 100 s ago is still inside its 180 s
                // cooldown, while the same alert as CRITICAL or in the DTC category would be past
                // its 60 s one.
                val cooldownMs = when {
                    isTest -> 0L
                    isDtc || isCrit -> 60_000L
                    else -> 180_000L
                }
                
                // Rule 3: Live banner shows the newest unacknowledged alert outside its cooldown
                if (isTest || now - lastNotif >= cooldownMs) {
                    // The banner follows the same cooldown as the notification, but setting the
                    // banner alone does not restart the cooldown.
                    newfound = ev
                }

                // Rule 2: Notification spam prevention
                // On first load, do not notify for historical alerts, except critical P4 hub events.
                val allowNotificationNow = !suppressNotifForOld || (ev.source == "p4_hub" && isCrit)
                
                // Limit per-cycle system notification fires so multiple simultaneous faults do not overlap popups
                if (allowNotificationNow && notifCountThisPoll < 1 && (isTest || now - lastNotif >= cooldownMs)) {
                    // Only one notification with speech is fired per call, so in a batch of three
                    // faults the first eligible one notifies and the others only update the feed
                    // and the banner.
                    lastNotifiedAtMs[normCode] = now
                    notifCountThisPoll++
                    
                    postAndroidNotification(context, ev)
                    speakAlert(context, ev, isTest)
                }
            }
        }
        
        // The feed is published once after the whole batch, and the banner is replaced only when
        // some alert qualified, so an existing banner otherwise stays.
        _recentAlerts.value = currentFeed
        if (newfound != null) {
            _activeBanner.value = newfound
        }
    }

    /**
     * On Android 13 and later, without the notification permission, it returns without posting;
     * speech is still attempted by the caller.
     */
    private fun postAndroidNotification(context: Context, ev: VehicleAnomalyAlert) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }
        try {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // The request code is the id truncated to Int, and FLAG_UPDATE_CURRENT reuses an
            // existing PendingIntent with the same code.
            val pendingIntent = PendingIntent.getActivity(
                context, ev.id.toInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Builds the expanded text from the reading, detail and freeze frame, leaving out any
            // part that is blank.
            val bigText = buildString {
                if (ev.metric.isNotBlank()) append("Reading: ${ev.metric}\n")
                if (ev.detail.isNotBlank()) append(ev.detail)
                if (ev.freezeFrameSummary.isNotBlank()) append("\nFreeze Frame: ${ev.freezeFrameSummary}")
            }
            
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val notif = NotificationCompat.Builder(context, "vehicle_diag_alert_channel")
                .setSmallIcon(R.drawable.ic_speed_camera)
                .setContentTitle("${ev.severity}: ${ev.title}")
                .setContentText(ev.metric.ifBlank { ev.detail })
                .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
                
            // The notification id depends only on the code, from NOTIF_BASE_ID to NOTIF_BASE_ID +
            // 127, so a new alert with the same code replaces the earlier popup; different codes
            // can also share an id.
            manager.notify(NOTIF_BASE_ID + (ev.code.hashCode() and 0x7F), notif)
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Failed posting diagnostic notification: ${e.message}")
        }
    }

    /**
     * Tests bypass the count and gap limits and do not add to the counters. QUEUE_FLUSH cuts off
     * any speech already playing.
     */
    private fun speakAlert(context: Context, ev: VehicleAnomalyAlert, forceBypassLimit: Boolean) {
        if (!ttsReady || tts == null) return
        val normCode = ev.code.uppercase(Locale.US)
        val isCrit = ev.severity.equals("CRITICAL", ignoreCase = true)
        val now = System.currentTimeMillis()
        
        if (!forceBypassLimit) {
            // Density and repetition limits per fault code:
            // non-critical at most 2 announcements, at least 4 minutes apart;
            // critical at most 3 announcements, at least 90 seconds apart.
            val minGapMs = if (isCrit) 90_000L else 240_000L
            // For example, a non-critical code spoken 3 minutes ago is held back because 180 s <
            // 240 s; after its second announcement it is never spoken again, while a critical code
            // allows three announcements 90 s apart.
            val maxSpeaks = if (isCrit) 3 else 2
            
            val countSoFar = spokenCountPerCode[normCode] ?: 0
            val lastSpokeTs = lastSpokenAtMs[normCode] ?: 0L
            
            if (countSoFar >= maxSpeaks || (now - lastSpokeTs) < minGapMs) {
                android.util.Log.d(TAG, "TTS throttled for $normCode (count=$countSoFar, gap=${(now-lastSpokeTs)/1000}s)")
                return
            }
            
            // The counters are updated before speaking, so a failed speak call still uses up one
            // announcement.
            spokenCountPerCode[normCode] = countSoFar + 1
            lastSpokenAtMs[normCode] = now
        }
        
        try {
            // Request transient audio focus for the announcement
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            audioManager?.let {
                // The focus request is stored before it is requested, so the utterance listener or
                // a dismiss can abandon it later through releaseAudioFocus.
                val focusReq = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(buildVoiceAttributes())
                    .build()
                activeFocusRequest = focusReq
                it.requestAudioFocus(focusReq)
            }
            
            val urgencyPrefix = if (isCrit) "Critical vehicle alert" else "Vehicle warning"
            val speakText = "$urgencyPrefix: ${ev.title}. ${ev.metric}."
            val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f) }
            
            // The utterance id combines the code and alert id, and the listener releases audio
            // focus whatever id it receives.
            tts?.speak(speakText, TextToSpeech.QUEUE_FLUSH, params, "DIAG_${ev.code}_${ev.id}")
        } catch (e: Exception) {
            android.util.Log.w(TAG, "TTS diagnostic speech failed: ${e.message}")
        }
    }

    /**
     * Does nothing without a context or a stored request, and it clears the stored request so the
     * same focus is not abandoned twice.
     */
    private fun releaseAudioFocus() {
        val ctx = appContext ?: return
        val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val req = activeFocusRequest
        if (req is AudioFocusRequest) {
            audioManager.abandonAudioFocusRequest(req)
            activeFocusRequest = null
        }
    }

    // ─── Acknowledge & Dismiss Processing Pipes ───
    fun acknowledgeBanner(banner: VehicleAnomalyAlert? = null) {
        // With no alert passed and no banner showing, this acknowledges every alert in the feed.
        val current = banner ?: _activeBanner.value
        _activeBanner.value = null
        if (current != null) {
            acknowledgeAlert(current)
        } else {
            acknowledgeAll()
        }
    }

    @Synchronized
    fun acknowledgeAlert(ev: VehicleAnomalyAlert) {
        // Clears the banner only when it shows this same code and id.
        if (_activeBanner.value?.code == ev.code && _activeBanner.value?.id == ev.id) {
            _activeBanner.value = null
        }
        
        val currentList = _recentAlerts.value
        // Entries are matched by id, code and source, and each match is copied with acknowledged
        // set to true rather than removed.
        _recentAlerts.value = currentList.map { 
            if (it.id == ev.id && it.code == ev.code && it.source == ev.source) it.copy(acknowledged = true) else it 
        }
        cancelNotifForCode(ev.code)
        
        // Submit API updates to P4 hub and server
        val p4Path = "/api/alerts/ack?id=${ev.id}"
        val p4ClearPath = "/api/alerts/clear?id=${ev.id}" // Call clear as fallback
        // Hub alerts are acknowledged on the server by code and other alerts by anomaly id. On the
        // hub, the ack path is tried first and clear only if ack does not succeed.
        val srvPath = if (ev.source == "p4_hub") {
            "/api/anomalies/ack?code=${URLEncoder.encode(ev.code, "UTF-8")}"
        } else {
            "/api/anomalies/ack?anomaly_id=${ev.id}"
        }
        
        // The network sync runs in the background after the local state has changed, and its
        // result is not reported.
        postP4AndServerAction(listOf(p4Path, p4ClearPath), srvPath)
    }

    /**
     * Cancels notifications for every code in the feed as it was before marking, then sends
     * id-less ack and clear requests.
     */
    @Synchronized
    fun acknowledgeAll() {
        _activeBanner.value = null
        val currentList = _recentAlerts.value
        _recentAlerts.value = currentList.map { it.copy(acknowledged = true) }
        
        appContext?.let { ctx ->
            val manager = ctx.getSystemService(NotificationManager::class.java)
            currentList.forEach { manager?.cancel(NOTIF_BASE_ID + (it.code.hashCode() and 0x7F)) }
        }
        
        postP4AndServerAction(listOf("/api/alerts/ack", "/api/alerts/clear"), "/api/anomalies/ack")
    }

    /**
     * Returns without a network call when neither a banner argument nor an active banner exists.
     */
    fun dismissBanner(banner: VehicleAnomalyAlert? = null, muteMinutes: Int = 15) {
        val current = banner ?: _activeBanner.value
        _activeBanner.value = null
        if (current != null) dismissAlert(current, muteMinutes)
    }

    /**
     * Unlike acknowledge, this removes every feed entry with the code (ignoring case), mutes the
     * code, and records the exact key so the same alert is not re-added after the mute ends.
     */
    @Synchronized
    fun dismissAlert(ev: VehicleAnomalyAlert, muteMinutes: Int = 15) {
        val normCode = ev.code.uppercase(Locale.US)
        val key = "${ev.source}:${ev.id}:${ev.code}"
        dismissedKeys.add(key)
        // The mute runs from now; with the default 15 minutes that is 900000 ms, sent to the hub
        // and server as mute_sec=900.
        mutedUntilMs[normCode] = System.currentTimeMillis() + (muteMinutes * 60_000L)
        
        if (_activeBanner.value?.code == ev.code) _activeBanner.value = null
        // A banner is cleared by exact code match, but the feed filter ignores case.
        _recentAlerts.value = _recentAlerts.value.filterNot { it.code.equals(ev.code, true) }
        cancelNotifForCode(ev.code)
        
        // Stop any ongoing speech
        tts?.stop()
        releaseAudioFocus()
        
        // The code is URL-encoded upper case, and the hub also gets the alert id.
        val p4Dismiss = "/api/alerts/dismiss?id=${ev.id}&code=${URLEncoder.encode(normCode, "UTF-8")}&mute_sec=${muteMinutes * 60}"
        val srvDismiss = "/api/anomalies/dismiss?code=${URLEncoder.encode(normCode, "UTF-8")}&mute_sec=${muteMinutes * 60}"
        
        postP4AndServerAction(listOf(p4Dismiss), srvDismiss)
    }

    /**
     * Every alert in the feed is recorded as dismissed, but only non-DTC codes are muted, so new
     * DTC alerts can still appear.
     */
    @Synchronized
    fun dismissAll(muteMinutes: Int = 15) {
        val now = System.currentTimeMillis()
        val dismissedAlerts = _recentAlerts.value
        
        // Codes are upper-cased and made distinct, so one mute and one server call cover all
        // entries that share a code.
        val codes = dismissedAlerts
            .filter { !it.category.equals("DTC", ignoreCase = true) }
            .map { it.code.uppercase(Locale.US) }
            .distinct()
            
        // Records every entry's key, DTC entries included.
        dismissedAlerts.forEach { ev ->
            dismissedKeys.add("${ev.source}:${ev.id}:${ev.code}")
        }
        
        // Every muted code gets the same deadline, based on one now taken at the start.
        codes.forEach { code ->
            mutedUntilMs[code] = now + (muteMinutes * 60_000L)
        }
        
        _activeBanner.value = null
        _recentAlerts.value = emptyList()
        
        appContext?.let { ctx ->
            val manager = ctx.getSystemService(NotificationManager::class.java)
            dismissedAlerts.forEach { manager?.cancel(NOTIF_BASE_ID + (it.code.hashCode() and 0x7F)) }
        }
        
        tts?.stop()
        releaseAudioFocus()
        
        // One code-less dismiss request goes to the hub and server.
        val p4Dismiss = "/api/alerts/dismiss?mute_sec=${muteMinutes * 60}"
        val srvDismiss = "/api/anomalies/dismiss?mute_sec=${muteMinutes * 60}"
        postP4AndServerAction(listOf(p4Dismiss), srvDismiss)
        
        codes.forEach { code ->
            val specificSrv = srvDismiss.replace("/api/anomalies/dismiss?", "/api/anomalies/dismiss?code=${URLEncoder.encode(code, "UTF-8")}&")
            postP4AndServerAction(emptyList(), specificSrv)
        }
    }

    /**
     * Uses the same id formula as postAndroidNotification, so it cancels whichever popup currently
     * holds that code's slot.
     */
    private fun cancelNotifForCode(code: String) {
        appContext?.let { ctx ->
            ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_BASE_ID + (code.hashCode() and 0x7F))
        }
    }

    /**
     * Runs in the background and reports nothing. On the hub it tries each path on each host until
     * one host returns 2xx; the server step then tries each base URL until one returns 2xx,
     * whatever the hub result was.
     */
    private fun postP4AndServerAction(p4Paths: List<String>, srvPath: String) {
        scope.launch {
            // 1. Sync action down to P4 hotspot or LAN
            if (p4Paths.isNotEmpty()) {
                for (host in p4CandidateHosts()) {
                    var success = false
                    // Paths are fallbacks for one action, so a later path is tried only when an
                    // earlier one errors or gets a non-2xx status on the same host.
                    for (path in p4Paths) {
                        var c: HttpURLConnection? = null
                        try {
                            val urlStr = if (host.startsWith("http")) host else "http://$host"
                            val url = URL("$urlStr$path")
                            c = (url.openConnection() as HttpURLConnection).apply {
                                requestMethod = "POST"
                                connectTimeout = 900
                                readTimeout = 900
                            }
                            if (c.responseCode in 200..299) {
                                success = true
                                break
                            }
                        } catch (_: Exception) {
                        } finally {
                            c?.disconnect()
                        }
                    }
                    if (success) break
                }
            }
            
            // 2. Sync action up to the server
            for (base in ServerLinkManager.orderedBaseUrls) {
                var c: HttpURLConnection? = null
                try {
                    // The path already carries its own query string and is appended to each base
                    // URL as it is.
                    val url = URL("$base$srvPath")
                    c = (url.openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 2000
                        readTimeout = 2000
                    }
                    if (c.responseCode in 200..299) break
                } catch (_: Exception) {
                } finally {
                    c?.disconnect()
                }
            }
        }
    }

    // Expose a capability for triggering the P4 test alert directly
    fun triggerP4TestAlert(onDone: (Boolean, String) -> Unit) {
        // Sends a request to the hub's test path on each candidate host, stopping at the first
        // 200. onDone is called from the IO dispatcher, so callers must switch threads before
        // touching UI.
        scope.launch {
            for (host in p4CandidateHosts()) {
                var c: HttpURLConnection? = null
                try {
                    val urlStr = if (host.startsWith("http")) host else "http://$host"
                    val url = URL("$urlStr/api/alerts/test")
                    c = (url.openConnection() as HttpURLConnection).apply {
                        connectTimeout = 1000
                        readTimeout = 1200
                    }
                    if (c.responseCode == 200) {
                        // Immediately poll P4 to catch the alert now
                        appContext?.let { pollP4Hub(it) }
                        // The follow-up poll runs in this same coroutine, so any test alert it
                        // fetches is handled before onDone reports success.
                        onDone(true, "Triggered P4 test alert via $host")
                        return@launch
                    }
                } catch (_: Exception) {
                } finally {
                    c?.disconnect()
                }
            }
            onDone(false, "P4 Hub unreachable on hotspot/LAN")
        }
    }

    /**
     * Base of the notification ids; adding the masked code hash gives ids from 2100 to 2227.
     */
    private const val NOTIF_BASE_ID = 2100
}

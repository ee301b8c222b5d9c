/*
 * Gathers diagnostics from the phone's telemetry state, a dongle and a P4 hub, uploads parts of
 * them to a Garage Server, and finally posts one JSON bundle that embeds everything read. Control
 * runs in a fixed order: live telemetry POST, fleet registration, dongle reads, P4 reads, a server
 * SD index lookup, SD log uploads that skip unchanged files, alert de-duplication and upload, then
 * the bundle. The lists `notes` and `uploadedLogNames`, the counters and `serverBaseUsed` are
 * shared across all steps and feed both the bundle and the returned summary. Failure is returned
 * only when the live push, every SD upload and the bundle post all fail.
 */
package com.torvevia.speedcam.network

import android.content.Context
import com.torvevia.speedcam.service.DiagnosticAlertManager
import com.torvevia.speedcam.service.TelemetryManager
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Push ALL Diagnostics & Logs now.
 * Uploads the live telemetry snapshot, Dongle S3 telemetry and console output, P4 state, alerts,
 * trip and pulls, P4 MicroSD CSV logs and recent Android alerts to the Garage Server, finishing
 * with a single diagnostic bundle.
 */
internal suspend fun CoroutineScope.pushAllDiagnosticsAndLogsNow(
    context: Context,
    onProgress: (status: String) -> Unit
): Result<DiagPushSummary> {
    // Every later call that takes a context is given this application context, not the caller's
    // context.
    val appCtx = context.applicationContext
    // Read once, so the telemetry JSON and every vehicle name sent below come from the same
    // snapshot, even if the state changes during the network waits.
    val tel = TelemetryManager.telemetryState.value
    // Holds readable reasons for skipped or failed steps; it is copied into the bundle and
    // returned in the summary.
    val notes = mutableListOf<String>()
    val uploadedLogNames = mutableListOf<String>()
    // Overwritten by the live push, the SD index lookup and the bundle response, so the summary
    // reports the last base that answered.
    var serverBaseUsed: String? = ServerLinkManager.activeBaseUrl
    
    // 1. Live ECU Snapshot
    ServerLinkManager.reportProgress(onProgress, "Pushing live ECU telemetry & DTCs...")
    val telJson = ServerLinkManager.buildTelemetryJson(tel)
    val livePushRes = ServerLinkManager.postJsonToServer("/api/telemetry", telJson.toString(), timeoutMs = 6000)
    // A null result means no server accepted the POST; this flag is one of the three inputs to the
    // final success test.
    val liveTelemetryPushed = livePushRes != null
    if (livePushRes != null) {
        serverBaseUsed = livePushRes.first
    } else {
        notes.add("Live /api/telemetry unreachable")
    }
    
    // Register this device with the fleet; failures are ignored
    try { ServerLinkManager.registerAndroidFleet(appCtx) } catch (_: Exception) { }
    
    // 2. Dongle S3 Telemetry & Console
    val hasLocalNet = ServerLinkManager.hasLocalHotspotOrWifiInterface()
    val dongleBase = if (hasLocalNet) {
        TelemetryManager.getActiveDongleBaseUrl(appCtx)
            ?: HubResolver.state.value.dongle.baseUrl?.trimEnd('/')
    } else {
        null // Off-network: do not probe Dongle over network/hotspot HTTP paths
    }
    var dongleTelRaw: String? = null
    var dongleConsoleRaw: String? = null
    // The two notes tell apart "no local network at all" and "network present but no dongle URL
    // known".
    if (dongleBase.isNullOrBlank()) {
        if (!hasLocalNet) {
            notes.add("Dongle S3 direct HTTP skipped (Mobile Data mode)")
        } else {
            notes.add("Dongle S3 URL unknown")
        }
    } else {
        ServerLinkManager.reportProgress(onProgress, "Reading Dongle S3 console & live buffer...")
        // A null or blank result is kept as is; the bundle then leaves out the dongle_telemetry
        // field.
        dongleTelRaw = ServerLinkManager.httpGetText("$dongleBase/api/telemetry", connectTimeoutMs = 1500, readTimeoutMs = 3000)
        val consoleText = ServerLinkManager.httpGetText("$dongleBase/api/console", connectTimeoutMs = 1500, readTimeoutMs = 3500)
        // Worked case: a console text of 70000 characters keeps its last 65536, dropping the first
        // 4464.
        if (!consoleText.isNullOrBlank()) {
            // Keep only the last 65536 characters of the console output
            dongleConsoleRaw = if (consoleText.length > 65536) consoleText.takeLast(65536) else consoleText
        }
    }
    
    // 3. P4 Telemetry, Alerts, Pulls
    val p4Base = if (hasLocalNet) {
        ServerLinkManager.reportProgress(onProgress, "Locating P4 AI Hub on the local network...")
        HubResolver.state.value.p4.baseUrl?.trimEnd('/')
            ?: FirmwareRelayManager.resolveP4BaseUrl(bypassSwitchQuietCooldown = true)?.trimEnd('/')
    } else {
        null // Off-network: do not scan P4 over hotspot
    }
    // True only when a base URL was resolved; it says nothing about whether the requests below
    // succeeded.
    val p4Reachable = !p4Base.isNullOrBlank()
    var p4StateRaw: String? = null
    var p4AlertsRaw: String? = null
    var p4TripRaw: String? = null
    var p4PullsRaw: String? = null
    var p4SyncOk = false
    var alertsSyncedCount = 0
    var sdLogsUploaded = 0
    var sdLogsSkipped = 0
    var sdLogsFailed = 0
    
    // On this path steps 4 and 5 are skipped, so the SD counters stay at zero and the summary
    // reports no uploads.
    if (p4Base.isNullOrBlank()) {
        // P4 not reachable locally: queue a remote SD upload instead
        ServerLinkManager.sendFleetCommand("p4_hub", "sd_push", "", context = appCtx)
        notes.add("P4 not on local hotspot — queued remote SD upload via Mobile Data")
    } else {
        ServerLinkManager.reportProgress(onProgress, "Fetching P4 state, freeze-frame alerts & trip/pulls...")
        p4StateRaw = ServerLinkManager.httpGetText("$p4Base/api/state", connectTimeoutMs = 2000, readTimeoutMs = 4000)
        p4AlertsRaw = ServerLinkManager.httpGetText("$p4Base/api/alerts?limit=50", connectTimeoutMs = 2000, readTimeoutMs = 4000)
        p4TripRaw = ServerLinkManager.httpGetText("$p4Base/api/trip", connectTimeoutMs = 2000, readTimeoutMs = 4000)
        p4PullsRaw = ServerLinkManager.httpGetText("$p4Base/api/pulls", connectTimeoutMs = 2000, readTimeoutMs = 4000)
        
        // Ask P4 for its server link sync status
        val p4SyncResp = ServerLinkManager.httpGetText("$p4Base/api/server/sync", connectTimeoutMs = 2000, readTimeoutMs = 9000)
        // Any non-blank reply first sets true; a JSON reply then replaces that with its
        // "connected" field (false when absent), while a reply that fails to parse leaves it true.
        if (!p4SyncResp.isNullOrBlank()) {
            p4SyncOk = true
            try {
                p4SyncOk = JSONObject(p4SyncResp).optBoolean("connected", false)
            } catch (_: Exception) { }
        }
        
        // 4. Walk Garage Server index to determine size-matching skip structure
        val serverSizes = HashMap<String, Long>()
        // The first base whose reply parses as JSON ends the loop; blank or unparseable replies
        // move on to the next base. If none answers, the map stays empty and no log can be
        // skipped.
        for (base in ServerLinkManager.orderedBaseUrls) {
            val sdIdxRaw = ServerLinkManager.httpGetText("$base/api/sd/logs?limit=60", connectTimeoutMs = 3000, readTimeoutMs = 6000)
            if (sdIdxRaw.isNullOrBlank()) continue
            try {
                val idxObj = JSONObject(sdIdxRaw)
                val idxArr = idxObj.optJSONArray("logs")
                if (idxArr != null) {
                    for (i in 0 until idxArr.length()) {
                        val item = idxArr.optJSONObject(i) ?: continue
                        val fn = item.optString("filename", "").trim()
                        val sz = item.optLong("csv_bytes", -1L)
                        if (fn.isNotBlank() && sz >= 0L) {
                            serverSizes[fn] = sz
                        }
                    }
                }
                // Set even when the reply has no "logs" array, as long as it parsed.
                serverBaseUsed = base
                break
            } catch (_: Exception) { }
        }
        
        // 5. List logs on P4 MicroSD and push missing / changed / active
        ServerLinkManager.reportProgress(onProgress, "Scanning P4 MicroSD CSV logs...")
        val sdRaw = ServerLinkManager.httpGetText("$p4Base/api/sd/logs", connectTimeoutMs = 2500, readTimeoutMs = 6000)
        if (sdRaw.isNullOrBlank()) {
            notes.add("P4 /api/sd/logs returned empty")
        } else {
            val p4Logs = mutableListOf<P4SdLogItem>()
            try {
                val arr = JSONArray(sdRaw)
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val rawName = obj.optString("name", "").trim()
                    val rawPath = obj.optString("path", "").trim()
                    // The file name comes from the last segment of "name", else of "path"; e.g.
                    // name "" and path "/logs/a.csv" give "a.csv". Entries with neither are
                    // dropped.
                    var baseName = rawName.substringAfterLast('/')
                    if (baseName.isBlank()) baseName = rawPath.substringAfterLast('/')
                    if (baseName.isNotBlank()) {
                        // A non-absolute path is rebuilt under /logs, e.g. path "a.csv" becomes
                        // "/logs/a.csv".
                        val normPath = if (rawPath.startsWith("/")) rawPath else "/logs/$baseName"
                        p4Logs.add(
                            P4SdLogItem(
                                name = baseName,
                                path = normPath,
                                sizeBytes = obj.optLong("size", 0L),
                                active = obj.optBoolean("active", false),
                                mtimeEpoch = obj.optLong("mtime", 0L)
                            )
                        )
                    }
                }
                // Order: active logs first, then newest mtime, then larger size, then name
                // descending. A parse failure partway keeps the items already read, unsorted.
                p4Logs.sortWith(compareByDescending<P4SdLogItem> { it.active }.thenByDescending { it.mtimeEpoch }.thenByDescending { it.sizeBytes }.thenByDescending { it.name })
            } catch (_: Exception) { }
            
            // Only the first 12 after sorting are considered; the rest are neither pushed nor
            // counted.
            val candidates = p4Logs.take(12)
            for ((idx, item) in candidates.withIndex()) {
                val srvSz = serverSizes[item.name]
                // Skip inactive logs whose size already matches the server copy
                if (!item.active && srvSz != null && srvSz == item.sizeBytes && item.sizeBytes > 0L) {
                    sdLogsSkipped++
                    continue
                }
                // Size shown is whole KB rounded down with a floor of 1: 500 bytes shows 1 KB,
                // 5000 bytes shows 4 KB.
                ServerLinkManager.reportProgress(onProgress, "Flushing & pushing ${item.name} (${idx + 1}/${candidates.size}, ${maxOf(1L, item.sizeBytes / 1024L)} KB)...")
                val upRes = ServerLinkManager.pushP4SdLogToServer(p4Base, item, vehicleName = tel.profile.displayName)
                if (upRes.isSuccess) {
                    sdLogsUploaded++
                    uploadedLogNames.add(item.name)
                } else {
                    sdLogsFailed++
                    notes.add("${item.name}: ${upRes.exceptionOrNull()?.message ?: "upload failed"}")
                }
            }
        }
    }
    
    // 6. Sync P4 freeze-frame alerts (DTC logs) with Garage Server
    if (!p4AlertsRaw.isNullOrBlank()) {
        ServerLinkManager.reportProgress(onProgress, "Syncing P4 anomaly & freeze-frame log...")
        try {
            // Keys have the form "code|metric"; the first base with a JSON reply supplies them,
            // and with no reply the set stays empty so every alert is uploaded.
            val existingKeys = HashSet<String>()
            // Collect anomaly keys already on the server to avoid duplicates
            for (base in ServerLinkManager.orderedBaseUrls) {
                val srvAnomRaw = ServerLinkManager.httpGetText("$base/api/anomalies/recent?limit=60", connectTimeoutMs = 2500, readTimeoutMs = 5000)
                if (srvAnomRaw.isNullOrBlank()) continue
                // A body that is no JSON (an error page) counts as no answer from this base.
                val srvAnomObj = try { JSONObject(srvAnomRaw) } catch (_: Exception) { continue }
                val srvAnomArr = srvAnomObj.optJSONArray("anomalies")
                if (srvAnomArr != null) {
                    for (i in 0 until srvAnomArr.length()) {
                        val a = srvAnomArr.optJSONObject(i) ?: continue
                        existingKeys.add("${a.optString("code")}|${a.optString("metric")}")
                    }
                }
                break
            }
            
            val toUpload = JSONArray()
            // If the alert text is not a JSON object, the outer catch ends this whole step
            // silently and alertsSyncedCount stays 0.
            val p4Arr = JSONObject(p4AlertsRaw).optJSONArray("alerts")
            if (p4Arr != null) {
                for (i in 0 until p4Arr.length()) {
                    val a = p4Arr.optJSONObject(i) ?: continue
                    val code = a.optString("code", "").trim()
                    val metric = a.optString("metric", "").trim()
                    // Alerts without a code are never uploaded; the metric may be blank, giving a
                    // key such as "P0300|".
                    if (code.isBlank()) continue
                    val key = "$code|$metric"
                    // Upload only alerts the server does not have yet
                    if (!existingKeys.contains(key)) {
                        val obj = JSONObject()
                        obj.put("vehicle_id", tel.profile.displayName)
                        obj.put("source", "p4_hub")
                        obj.put("event_id", a.optLong("id", 0L))
                        obj.put("severity", a.optString("severity", "WARN"))
                        obj.put("category", a.optString("category", "ENGINE"))
                        obj.put("code", code)
                        obj.put("title", a.optString("title", code))
                        obj.put("detail", a.optString("detail", ""))
                        obj.put("metric", metric)
                        // A missing freeze frame is sent as an empty object rather than being left
                        // out.
                        val freezeFrame = a.optJSONObject("freezeFrame") ?: JSONObject()
                        obj.put("freeze_frame", freezeFrame)
                        toUpload.put(obj)
                    }
                }
            }
            
            // Post unique anomalies to Garage Server
            if (toUpload.length() > 0) {
                val anomPayload = JSONObject().put("anomalies", toUpload).toString()
                val anomRes = ServerLinkManager.postJsonToServer("/api/anomalies", anomPayload, timeoutMs = 8000)
                if (anomRes != null) {
                    // Uses the server's "inserted" count; a reply without it or one that does not
                    // parse counts every alert sent.
                    alertsSyncedCount = try { JSONObject(anomRes.second).optInt("inserted", toUpload.length()) } catch (_: Exception) { toUpload.length() }
                }
            }
        } catch (_: Exception) { }
    }
    
    // 7. Bundle Android DiagnosticAlertManager alerts & Push Final Compiled Archive
    ServerLinkManager.reportProgress(onProgress, "Uploading diagnostic archive bundle to Garage Server...")
    val androidAlertsArr = JSONArray()
    // Only the first 30 entries of the recent alert list go into the bundle.
    for (ev in DiagnosticAlertManager.recentAlerts.value.take(30)) {
        val o = JSONObject()
        o.put("id", ev.id)
        o.put("source", ev.source)
        o.put("severity", ev.severity)
        o.put("category", ev.category)
        o.put("code", ev.code)
        o.put("title", ev.title)
        o.put("detail", ev.detail)
        o.put("metric", ev.metric)
        o.put("timestamp", ev.timestamp)
        o.put("freeze_frame_summary", ev.freezeFrameSummary)
        o.put("acknowledged", ev.acknowledged)
        androidAlertsArr.put(o)
    }
    
    // Final Bundle structure
    val bundleJson = JSONObject()
    bundleJson.put("vehicle_id", tel.profile.displayName)
    bundleJson.put("source", "android_diag_push")
    // Bundle time is in UTC, while the summary label below uses the device's locale and time zone.
    bundleJson.put("timestamp", java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date()))
    bundleJson.put("live_telemetry", telJson)
    if (!dongleTelRaw.isNullOrBlank()) {
        // Each raw body is embedded as a parsed object when it is a JSON object, otherwise as the
        // raw string; the same rule applies to the P4 fields below.
        bundleJson.put("dongle_telemetry", try { JSONObject(dongleTelRaw) } catch (e: Exception) { dongleTelRaw })
    }
    if (!dongleConsoleRaw.isNullOrBlank()) {
        bundleJson.put("dongle_console", dongleConsoleRaw)
    }
    if (!p4StateRaw.isNullOrBlank()) {
        bundleJson.put("p4_state", try { JSONObject(p4StateRaw) } catch (e: Exception) { p4StateRaw })
    }
    if (!p4AlertsRaw.isNullOrBlank()) {
        bundleJson.put("p4_alerts", try { JSONObject(p4AlertsRaw) } catch (e: Exception) { p4AlertsRaw })
    }
    if (!p4TripRaw.isNullOrBlank()) {
        bundleJson.put("p4_trip", try { JSONObject(p4TripRaw) } catch (e: Exception) { p4TripRaw })
    }
    if (!p4PullsRaw.isNullOrBlank()) {
        bundleJson.put("p4_pulls", try { JSONObject(p4PullsRaw) } catch (e: Exception) { p4PullsRaw })
    }
    bundleJson.put("android_alerts", androidAlertsArr)
    // Lists only names that uploaded; skipped and failed logs appear only as counts.
    bundleJson.put("sd_logs_uploaded", JSONArray(uploadedLogNames))
    bundleJson.put("sd_logs_skipped", sdLogsSkipped)
    bundleJson.put("sd_logs_failed", sdLogsFailed)
    // Notes added after this point, such as a failed bundle post, reach the summary but not the
    // bundle.
    bundleJson.put("notes", JSONArray(notes))
    
    // Post compiled bundle index JSON to Garage Server
    var bundleFilename: String? = null
    val bundleRes = ServerLinkManager.postJsonToServer("/api/diag/bundle", bundleJson.toString(), timeoutMs = 15000)
    if (bundleRes != null) {
        serverBaseUsed = bundleRes.first
        try {
            val resObj = JSONObject(bundleRes.second)
            // A blank or missing filename in the reply is treated the same as a failed post.
            bundleFilename = resObj.optString("filename", "").takeIf { it.isNotBlank() }
        } catch (_: Exception) { }
    }
    if (bundleFilename == null) notes.add("Bundle POST /api/diag/bundle failed")
    
    // Refresh diagnostic alerts
    try { DiagnosticAlertManager.refreshNow(appCtx) } catch (_: Exception) { }
    
    // Only these three outcomes count; dongle reads, P4 reads and alert sync alone do not make the
    // push a success.
    val anySuccess = liveTelemetryPushed || sdLogsUploaded > 0 || (bundleFilename != null)
    val tsLabel = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())
    if (!anySuccess) {
        // On this path the collected notes and counters are not returned.
        return Result.failure(Exception("Garage Server unreachable over LAN & Funnel"))
    }
    
    // `uploadedLogNames` and `notes` are passed as the same lists that were filled above.
    return Result.success(
        DiagPushSummary(
            timestampLabel = tsLabel,
            serverBase = serverBaseUsed ?: "",
            liveTelemetryPushed = liveTelemetryPushed,
            dongleConsoleCaptured = !dongleConsoleRaw.isNullOrBlank(),
            p4Reachable = p4Reachable,
            p4ServerSyncOk = p4SyncOk,
            alertsSyncedCount = alertsSyncedCount,
            sdLogsUploaded = sdLogsUploaded,
            sdLogsSkippedUpToDate = sdLogsSkipped,
            sdLogsFailed = sdLogsFailed,
            bundleFilename = bundleFilename,
            uploadedLogNames = uploadedLogNames,
            notes = notes
        )
    )
}

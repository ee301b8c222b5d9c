/*
 * Caches ESP32 firmware images and an app APK listed in a garage server's manifest onto the phone,
 * then finds car nodes on the local network and uploads newer firmware to them over HTTP. A sync
 * pass runs under one mutex: it re-reads the on-disk cache, may download manifest entries into
 * filesDir/fleet_firmware and the APK into cacheDir/apk_updates, then probes node addresses at
 * /api/version and posts multipart uploads to /update. Progress, cached versions and discovered
 * node addresses are all published through one StateFlow, which each step replaces with an updated
 * copy. Node addresses are kept in a concurrent cache that is filled from outside callers and from
 * discovery; resolveP4BaseUrl also reads this cache to locate the P4 hub.
 */
package com.torvevia.speedcam.network

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.torvevia.speedcam.R
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.service.TelemetryManager
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

object FirmwareRelayManager {

    private const val TAG = "FirmwareRelayManager"

    /**
     * Minimum gap between automatic manifest fetches. maybeAutoSyncAndRelay compares it with
     * lastManifestFetchMs and syncAndRelayInternal compares it with the state's manifestCheckedMs;
     * forced calls ignore it.
     */
    private const val MANIFEST_POLL_INTERVAL_MS = 75_000L
    /**
     * Minimum gap between automatic subnet sweeps in discoverAndPushToCarNodes; a forced scan
     * ignores it. If the last sweep ran at 100 s, an automatic pass at 140 s skips the sweep,
     * while one at 145 s may sweep again.
     */
    private const val SUBNET_SCAN_INTERVAL_MS = 45_000L

    // Last push attempt per node, so the same node isn't re-pushed before it has rebooted.
    private val lastPushAttemptMs = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /**
     * Cooldown between non-forced pushes to the same node; forced pushes use 30 s instead. The
     * attempt time is stored before the upload, so a failed upload also waits out the cooldown.
     */
    private const val PUSH_COOLDOWN_MS = 120_000L
    /**
     * Fixed notification IDs: a new post with the same ID replaces the previous notification of
     * that kind instead of stacking. The APK ID also serves as the PendingIntent request code.
     */
    private const val NOTIFICATION_ID_OTA_APK = 1003
    private const val NOTIFICATION_ID_OTA_FLEET = 1004

    /**
     * Single source of UI state. Every writer replaces it with a copy of the current value, so any
     * field not named in a copy keeps what the last writer left.
     */
    private val _relayState = MutableStateFlow(FirmwareRelayState())
    val relayState: StateFlow<FirmwareRelayState> = _relayState.asStateFlow()

    /**
     * Maps each firmware device key to its default file name in the cache dir. Its keys are also
     * the only device names fetchEspVersion accepts and the only nodes discoverAndPushToCarNodes
     * pushes to.
     */
    private val espKeys = mapOf(
        "dongle_s3" to "dongle_s3.bin",
        "p4_hub" to "p4_hub.bin",
        "watch_c3" to "watch_c3.bin",
    )

    // Last known car node addresses, probed first so discovery can skip the slower host sweep.
    private val knownNodeIps: java.util.concurrent.ConcurrentHashMap<String, String> =
        java.util.concurrent.ConcurrentHashMap()

    private fun cleanNodeIp(raw: String?): String? {
        val v = raw?.trim()
        if (v.isNullOrBlank()) return null
        if (v == "0.0.0.0" || v.startsWith("WAIT")) return null
        // Ignore phone SoftAP addresses so they never poison the cache.
        if (v.startsWith("192.168.4.") || v.startsWith("192.168.5.") || v.startsWith("192.168.6.")) {
            return null
        }
        return v
    }

    /** Merges externally reported car node IPs into the known-address cache. */
    fun seedKnownNodeIps(p4Ip: String?, dongleIp: String?, watchIp: String?) {
        // A null or rejected input leaves both the cache entry and the state field for that node
        // unchanged.
        val cleanP4 = cleanNodeIp(p4Ip)
        val cleanS3 = cleanNodeIp(dongleIp)
        val cleanWatch = cleanNodeIp(watchIp)
        cleanP4?.let { knownNodeIps["p4_hub"] = it }
        cleanS3?.let { knownNodeIps["dongle_s3"] = it }
        cleanWatch?.let { knownNodeIps["watch_c3"] = it }
        // The state is rewritten only when at least one address survived cleaning, so a call with
        // three unusable values emits no new state.
        if (cleanP4 != null || cleanS3 != null || cleanWatch != null) {
            _relayState.value = _relayState.value.copy(
                carP4Ip = cleanP4 ?: _relayState.value.carP4Ip,
                carDongleIp = cleanS3 ?: _relayState.value.carDongleIp,
                carWatchIp = cleanWatch ?: _relayState.value.carWatchIp,
            )
        }
    }

    // Fixed addresses of the car nodes on the car router's LAN.
    private val carGatewayFastPaths = listOf(
        "192.168.50.10",
        "192.168.50.20",
        "192.168.50.30",
    )

    // SoftAP gateway addresses tried when the car router isn't reachable.
    private val softApFallbacks = listOf(
        "192.168.4.1",
        "192.168.6.1",
        "192.168.5.1",
    )

    /**
     * mDNS names are tried only in resolveP4BaseUrl's last stage. Each IPv4 address they resolve
     * to is probed, and only a node that answers as p4_hub ends the search.
     */
    private val mdnsHosts = listOf(
        "obd-dongle.local",
        "civic-ai-hub.local",
        "watch-hud.local",
    )

    /** Settings when p4HubHost ("host[:port]") is set: the car nodes are then reached at their set hosts alone. */
    internal fun pinnedHostSettings(): AppSettings? =
        ServerLinkManager.appContext?.let { SpeedCameraRepository.getInstance(it).settings }?.takeIf { it.p4HubHost.isNotBlank() }

    /**
     * Refreshes the cached firmware/APK status from disk.
     */
    fun refreshLocalCacheSnapshot(context: Context) {
        val ctx = context.applicationContext
        val settings = SpeedCameraRepository.getInstance(ctx).settings
        // Each device has three files here, all written by fetchAndCacheFromManifest: its .bin
        // image, a .ver text file and a .sha256 text file.
        val firmwareDir = File(ctx.filesDir, "fleet_firmware")
        
        // Each version reads 0 when the .bin is missing or under 10,000 bytes, or when its .ver
        // file is absent or not an integer.
        val freshDongleVer = readCachedVersion(firmwareDir, "dongle_s3", "dongle_s3.bin")
        val freshP4Ver = readCachedVersion(firmwareDir, "p4_hub", "p4_hub.bin")
        val freshWatchVer = readCachedVersion(firmwareDir, "watch_c3", "watch_c3.bin")
        
        val currentCode = getCurrentVersionCode(ctx)
        val currentName = getCurrentVersionName(ctx)
        
        // This path must match the one cacheApkIfNewer downloads to and postApkReadyNotification
        // shares through the FileProvider.
        val apkFile = File(File(ctx.cacheDir, "apk_updates"), "TorveViaSpeedCamApp.apk")
        // The APK counts as ready only when the file exists, the recorded cached code is above the
        // installed code and the file is over 500,000 bytes. For example, installed 41, cached 42
        // and a 9 MB file gives true.
        val apkReady = apkFile.exists() && settings.cachedApkVersionCode > currentCode && apkFile.length() > 500_000L
        
        // Cleanup if already installed
        if (settings.cachedApkVersionCode in 1..currentCode) {
            // Reached when the cached code is between 1 and the installed code, meaning the cached
            // APK is already installed or older. For example, installed 42 and cached 42 clears
            // the three settings and deletes the file. apkReady is already false in this case,
            // because it needs the cached code to be above the installed one.
            settings.cachedApkVersionCode = 0L
            settings.cachedApkSha256 = ""
            settings.cachedApkVersionName = ""
            if (apkFile.exists()) apkFile.delete()
        }

        // Keep existing info if already set, otherwise build from settings
        var apkInfo = _relayState.value.cachedApkInfo
        // An info object already in the state, such as the one cacheApkIfNewer stored with the
        // real download URL and notes, is kept. A new one is built from the settings only when
        // none is stored.
        if (apkInfo == null && apkReady) {
            apkInfo = ApkUpdateInfo(
                currentVersion = currentName,
                currentCode = currentCode,
                latestVersion = settings.cachedApkVersionName.ifBlank { "update" },
                latestCode = settings.cachedApkVersionCode,
                apkUrl = "",
                notes = "Cached on phone and ready to install",
                hasUpdate = true,
                sha256 = settings.cachedApkSha256,
            )
        }

        // cachedApkInfo is cleared whenever the APK is not ready, even if an earlier info object
        // existed.
        _relayState.value = _relayState.value.copy(
            cachedDongleVersion = freshDongleVer,
                    cachedP4Version = freshP4Ver,
                    cachedWatchVersion = freshWatchVer,
                    cachedApkReady = apkReady,
                    cachedApkInfo = if (apkReady) apkInfo else null
        )
    }

    /**
     * Forces all three stages: the manifest is fetched regardless of the interval, a subnet sweep
     * runs even with nothing cached, and the push ignores the auto-relay setting and uses the 30 s
     * cooldown.
     */
    suspend fun triggerManualRelay(context: Context, baseUrls: List<String>): Result<String> {
        val ctx = context.applicationContext
        return syncAndRelayInternal(ctx, baseUrls, forceManifest = true, forceScan = true, forcePush = true)
    }

    suspend fun maybeAutoSyncAndRelay(
        context: Context,
        baseUrls: List<String>,
        settings: AppSettings,
        forceManifest: Boolean = false,
    ) {
        // While auto relay is off, nothing runs and the state does not change.
        if (!settings.autoOtaRelayEnabled) return
        val now = System.currentTimeMillis()
        // Example: with lastManifestFetchMs at 1,000,000 and now at 1,060,000, the gap is 60,000
        // ms, under the 75,000 ms interval, so shouldManifest is false. syncAndRelayInternal still
        // makes its own check against the state's manifestCheckedMs.
        val shouldManifest = forceManifest || (now - lastManifestFetchMs) >= MANIFEST_POLL_INTERVAL_MS
        // Automatic passes never force a sweep or a push. discoverAndPushToCarNodes then sweeps
        // only when firmware is cached and 45 s have passed since the last sweep.
        syncAndRelayInternal(
            context.applicationContext,
            baseUrls,
            forceManifest = shouldManifest,
            forceScan = false,
            forcePush = false,
        )
    }

    /** The auto cache-and-relay pass over the garage server's base URLs (Gauge settings, on switching auto relay on). */
    suspend fun runAutoOtaRelay(context: Context) {
        val ctx = context.applicationContext
        // forceManifest makes this pass fetch the manifest at once instead of waiting for the poll
        // interval; the auto-relay setting is still checked first.
        maybeAutoSyncAndRelay(ctx, ServerLinkManager.orderedBaseUrls, SpeedCameraRepository.getInstance(ctx).settings, forceManifest = true)
    }

    /** The manual pass: sync the manifest now and push to the car nodes (Gauge settings' "Sync & Push Firmware Now"). */
    suspend fun pushFirmwareRelay(context: Context): Result<String> =
        triggerManualRelay(context, ServerLinkManager.orderedBaseUrls)

    /** True if the server reports an app or firmware version newer than what the phone has cached. */
    fun hasAnyHigherVersionThanLocal(context: Context, latestVersions: JSONObject?): Boolean {
        // The app is checked first. It yields true only if the server's app code is above the
        // installed code and no APK of at least that code is cached. For example, installed 40,
        // server 42 and cached 42 gives no app hit, and the firmware checks below decide.
        if (latestVersions == null) return false
        val ctx = context.applicationContext
        val firmwareDir = File(ctx.filesDir, "fleet_firmware")
        val currentCode = getCurrentVersionCode(ctx)
        val latestAppCode = latestVersions.optLong("android_app_code", 0L)
        if (latestAppCode > currentCode) {
            val settings = SpeedCameraRepository.getInstance(ctx).settings
            if (settings.cachedApkVersionCode < latestAppCode) return true
        }
        // A missing key reads as 0, and 0 is not newer than an empty cache, which also reads 0.
        val s3 = latestVersions.optInt("dongle_s3", 0)
        val p4 = latestVersions.optInt("p4_hub", 0)
        val watch = latestVersions.optInt("watch_c3", 0)
        return s3 > readCachedVersion(firmwareDir, "dongle_s3", "dongle_s3.bin") ||
            p4 > readCachedVersion(firmwareDir, "p4_hub", "p4_hub.bin") ||
            watch > readCachedVersion(firmwareDir, "watch_c3", "watch_c3.bin")
    }

    /**
     * Runs on the IO dispatcher because every step below does blocking file and socket work.
     */
    private suspend fun syncAndRelayInternal(
        context: Context,
        baseUrls: List<String>,
        forceManifest: Boolean,
        forceScan: Boolean,
        forcePush: Boolean,
    ): Result<String> = withContext(Dispatchers.IO) {
        // The lock makes overlapping calls run one after another, so their pushes and state updates
        // never interleave.
        relayMutex.withLock {
            // Refreshing first means the later steps (the hasCache check and the push loop) see
            // cached versions as they are on disk now, even if files changed since the last pass.
            refreshLocalCacheSnapshot(context)
            val lines = mutableListOf<String>()
            val settings = SpeedCameraRepository.getInstance(context).settings
            // Forced calls run even with auto relay off. This early return leaves the relay state
            // untouched.
            if (!forceManifest && !forcePush && !settings.autoOtaRelayEnabled) {
                return@withLock Result.success("Auto relay disabled")
            }

            // isSyncing is set before any network work. lastStatus is replaced only when a
            // manifest fetch is forced; otherwise the previous status stays visible.
            _relayState.value = _relayState.value.copy(
                isSyncing = true,
                lastStatus = if (forceManifest) "Checking Garage Server manifest..." else _relayState.value.lastStatus
            )

            try {
                // Cache the newest binaries from the server manifest; these are the versions the car phase pushes.
                if (forceManifest || (System.currentTimeMillis() - _relayState.value.manifestCheckedMs) >= MANIFEST_POLL_INTERVAL_MS) {
                    // A null result still lets the push go ahead with cached firmware instead of
                    // failing the whole relay.
                    lines.add("Cache: " + (fetchAndCacheFromManifest(context, baseUrls, settings)
                        ?: "Server offline \u2014 using cached phone firmware"))
                }

                // Runs whether or not the manifest step succeeded, so nodes can still be updated
                // from firmware cached on earlier passes.
                val relayMsg = discoverAndPushToCarNodes(context, settings, forceScan, forcePush)
                // An empty result adds no line. This happens when nothing is cached and no scan is
                // forced, or when an automatic pass finds no nodes.
                if (relayMsg.isNotBlank()) lines.add("Car OTA: $relayMsg")

                // Final refresh to ensure UI matches disk
                refreshLocalCacheSnapshot(context)

                // Example summary: "Cache: Cached S3 v12 • Car OTA: Pushed: S3 v11->v12".
                val summary = if (lines.isEmpty()) "OTA cycle complete — no actions needed" else lines.joinToString(" • ")
                // lastPushEpochMs is stamped on every pass that reaches this point, not only when
                // something was uploaded. discoverAndPushToCarNodes stamps it separately when an
                // upload or hash check produced a result.
                _relayState.value = _relayState.value.copy(
                    lastStatus = summary,
                    lastPushEpochMs = System.currentTimeMillis(),
                    isSyncing = false,
                    isPushing = false,
                )
                Result.success(summary)
            } catch (e: Exception) {
                // Only exceptions that escape the inner steps land here. Most network failures
                // inside those steps are caught there and reported as status text instead.
                val msg = "Relay error: ${e.message}"
                // The success and failure paths both clear the syncing and pushing flags.
                _relayState.value = _relayState.value.copy(isSyncing = false, isPushing = false, lastStatus = msg)
                Result.failure(e)
            }
        }
    }

    /**
     * Downloads and caches whatever the server manifest says is newest (same versions nodes should use).
     */
    private suspend fun fetchAndCacheFromManifest(
        context: Context,
        baseUrls: List<String>,
        settings: AppSettings,
    ): String? {
        // Returning null here makes the caller report the server as offline; no cache file is
        // touched.
        val manifestResult = fetchManifestJson(baseUrls) ?: return null
        val (baseUrl, root) = manifestResult
        // Stamped as soon as a manifest parses, before any download, so a pass whose downloads all
        // fail still counts toward the poll interval.
        lastManifestFetchMs = System.currentTimeMillis()

        val firmwareDir = File(context.filesDir, "fleet_firmware")
        firmwareDir.mkdirs()

        val messages = mutableListOf<String>()
        val failedBins = mutableListOf<String>()

        for ((deviceKey, defaultFilename) in espKeys) {
            // Devices absent from the manifest are skipped and keep whatever the cache already
            // holds.
            val entry = root.optJSONObject(deviceKey) ?: continue
            val version = entry.optInt("version", 0)
            val filename = entry.optString("filename", defaultFilename).ifBlank { defaultFilename }
            val url = resolveUrl(baseUrl, entry.optString("url", "$baseUrl/firmware/$filename"))
            // The hash is lowercased. A blank hash turns off the hash check, and a size of 0 turns
            // off the size check, both in the cache test and in the download.
            val sha256 = entry.optString("sha256", "").trim().lowercase()
            val expectedSize = entry.optLong("size_bytes", 0L)
            // A version of 0 or less, including a missing one, skips the entry.
            if (version <= 0 || url.isBlank()) continue

            val binFile = File(firmwareDir, filename)
            val verFile = File(firmwareDir, "$deviceKey.ver")
            val shaFile = File(firmwareDir, "$deviceKey.sha256")
            // Both the final path and the .tmp path are checked after canonical resolution. A
            // manifest filename such as "../other.bin" resolves outside the firmware dir, so it is
            // refused and listed under "Retry needed".
            if (!isInsideDir(firmwareDir, binFile) || !isInsideDir(firmwareDir, File(firmwareDir, "$filename.tmp"))) {
                Log.w(TAG, "Ignoring manifest filename outside firmware dir for $deviceKey")
                failedBins.add(shortName(deviceKey))
                continue
            }

            // Hashing reads the whole file, so every manifest pass costs one full read of each
            // cached image.
            val localSha = if (binFile.exists()) sha256OfFile(binFile) else ""
            // Without a hash to check, only the version cached with the file shows it is this one.
            val cachedOk = binFile.exists() &&
                binFile.length() > 10_000L &&
                (expectedSize <= 0L || binFile.length() == expectedSize) &&
                (sha256.isBlank() || localSha.equals(sha256, ignoreCase = true)) &&
                (sha256.isNotBlank() || readCachedVersion(firmwareDir, deviceKey, filename) == version)

            // Example: the manifest gives version 12, size 1,048,576 and a hash. A cached file of
            // that size whose hash matches is kept; any difference in bytes or length triggers a
            // fresh download.
            if (!cachedOk) {
                _relayState.value = _relayState.value.copy(
                    lastStatus = "Downloading $deviceKey v$version to phone...",
                )
                // Downloading to a separate .tmp file keeps the previous image in place until the
                // new one passes its size and hash checks.
                val tmpFile = File(firmwareDir, "$filename.tmp")
                val ok = downloadFile(url, tmpFile, sha256, expectedSize)
                if (ok) {
                    // The old image is deleted before the rename. If the rename then fails, the
                    // .tmp file is removed too and the device goes under "Retry needed".
                    if (binFile.exists()) binFile.delete()
                    if (tmpFile.renameTo(binFile)) {
                        // The .ver file is written only after the new image is in place, so
                        // readCachedVersion reports the new version only once its file exists.
                        verFile.writeText(version.toString())
                        // If the manifest gives no hash, the hash of the downloaded file is stored
                        // instead; the push step checks this stored hash before uploading.
                        shaFile.writeText(sha256.ifBlank { sha256OfFile(binFile) })
                        messages.add("${shortName(deviceKey)} v$version")
                    } else {
                        tmpFile.delete()
                        failedBins.add(shortName(deviceKey))
                    }
                } else {
                    tmpFile.delete()
                    failedBins.add(shortName(deviceKey))
                }
            } else {
                // Ensure metadata files are present for existing files
                verFile.writeText(version.toString())
                // For a kept file, the .ver file is rewritten with the manifest version. The
                // .sha256 file is rewritten only when the manifest gives a hash; otherwise the
                // hash stored at download time stays.
                if (sha256.isNotBlank()) shaFile.writeText(sha256)
            }
        }

        // App APK — download to phone only; install is user-driven via notification.
        val appEntry = root.optJSONObject("android_app")
        var apkMessage = ""
        if (appEntry != null) {
            // The APK step runs after all firmware entries and returns its own message, or "" when
            // there is nothing to cache.
            apkMessage = cacheApkIfNewer(context, baseUrl, appEntry, settings)
        }

        // Re-reading the disk puts the newly cached versions into the state before the summary
        // below reads them.
        refreshLocalCacheSnapshot(context)
        // syncAndRelayInternal compares manifestCheckedMs against the poll interval on the next
        // pass.
        _relayState.value = _relayState.value.copy(
            manifestCheckedMs = lastManifestFetchMs,
        )

        val parts = mutableListOf<String>()
        if (messages.isNotEmpty()) parts.add("Cached ${messages.joinToString(", ")}")
        if (apkMessage.isNotBlank()) parts.add(apkMessage)
        if (failedBins.isNotEmpty()) parts.add("Retry needed: ${failedBins.joinToString(", ")}")
        // When nothing was downloaded, there is no APK message and nothing failed, the text lists
        // the cached versions instead, for example "Phone cache ready (S3 v12, P4 v7, Watch v3)".
        return if (parts.isEmpty()) {
            val st = _relayState.value
            "Phone cache ready (S3 v${st.cachedDongleVersion}, P4 v${st.cachedP4Version}, Watch v${st.cachedWatchVersion})"
        } else {
            parts.joinToString(" • ")
        }
    }

    private fun cacheApkIfNewer(
        context: Context,
        baseUrl: String,
        appEntry: JSONObject,
        settings: AppSettings,
    ): String {
        val currentCode = getCurrentVersionCode(context)
        val currentName = getCurrentVersionName(context)
        val latestVersion = appEntry.optString("version", currentName)
        // A manifest entry without version_code defaults to the installed code, so it is treated
        // as not newer.
        val latestCode = appEntry.optLong("version_code", currentCode)
        val apkUrl = resolveUrl(baseUrl, appEntry.optString("url", "$baseUrl/firmware/TorveViaSpeedCamApp.apk"))
        val apkSha256 = appEntry.optString("sha256", "").trim().lowercase()
        val apkSize = appEntry.optLong("size_bytes", 0L)
        val notes = appEntry.optString("notes", "")

        val cacheDir = File(context.cacheDir, "apk_updates")
        cacheDir.mkdirs()
        val apkFile = File(cacheDir, "TorveViaSpeedCamApp.apk")

        // Versions are compared by integer code only; the version name is used only for display.
        val isNewer = latestCode > currentCode
        // When the server's app is not newer, any cached APK is discarded along with its recorded
        // code, hash and name, since the installed build is at least as new.
        if (!isNewer) {
            if (settings.cachedApkVersionCode != 0L) {
                settings.cachedApkVersionCode = 0L
                settings.cachedApkSha256 = ""
                settings.cachedApkVersionName = ""
            }
            if (apkFile.exists()) apkFile.delete()
            return ""
        }

        val info = ApkUpdateInfo(
            currentVersion = currentName,
            currentCode = currentCode,
            latestVersion = latestVersion,
            latestCode = latestCode,
            apkUrl = apkUrl,
            notes = notes,
            hasUpdate = true,
            sha256 = apkSha256,
        )
        val localSha = if (apkFile.exists()) sha256OfFile(apkFile) else ""
        // A cached file counts only if it is over 500,000 bytes, matches the expected size and
        // hash where given, and the settings record it as exactly the latest code. For example, a
        // file cached for code 41 when the server offers 42 is downloaded again.
        var verified = apkFile.exists() &&
            apkFile.length() > 500_000L &&
            (apkSize <= 0L || apkFile.length() == apkSize) &&
            (apkSha256.isBlank() || localSha.equals(apkSha256, ignoreCase = true)) &&
            settings.cachedApkVersionCode == latestCode

        if (!verified) {
            _relayState.value = _relayState.value.copy(
                lastStatus = "Pre-caching App APK v$latestVersion...",
            )
            // Downloaded under a .tmp name, so a failed or mismatched download leaves the existing
            // APK untouched until the rename.
            val tmp = File(cacheDir, "TorveViaSpeedCamApp.apk.tmp")
            if (downloadFile(apkUrl, tmp, apkSha256, apkSize)) {
                if (apkFile.exists()) apkFile.delete()
                if (tmp.renameTo(apkFile)) {
                    // The settings are written only after the rename succeeds, so the recorded
                    // code matches the file now at apkFile.
                    settings.cachedApkVersionCode = latestCode
                    settings.cachedApkVersionName = latestVersion
                    settings.cachedApkSha256 = apkSha256.ifBlank { sha256OfFile(apkFile) }
                    verified = true
                } else {
                    tmp.delete()
                }
            } else {
                tmp.delete()
            }
        }

        // A failed download returns "" and leaves cachedApkReady as refreshLocalCacheSnapshot last
        // set it.
        if (!verified) return ""

        // The info built here carries the real download URL and notes, and
        // refreshLocalCacheSnapshot keeps it while the APK stays ready.
        _relayState.value = _relayState.value.copy(cachedApkReady = true, cachedApkInfo = info)
        // notifiedApkCode limits the notification to once per version code, so repeated passes
        // over the same cached APK post nothing.
        if (settings.notifiedApkCode != latestCode) {
            postApkReadyNotification(context, info, apkFile)
            settings.notifiedApkCode = latestCode
        }
        return "APK v$latestVersion ready to install"
    }

    /** Finds reachable car ESP32 nodes and pushes cached firmware newer than what they run. */
    private suspend fun discoverAndPushToCarNodes(
        context: Context,
        settings: AppSettings,
        forceScan: Boolean,
        forcePush: Boolean,
    ): String {

        // Reads the cached versions from the state that syncAndRelayInternal refreshed just
        // before; any version above 0 counts as cached.
        val current = _relayState.value
        val hasCache = current.cachedDongleVersion > 0 || current.cachedP4Version > 0 || current.cachedWatchVersion > 0
        // With nothing cached, an automatic pass does no network probing. A forced scan still
        // probes, so node versions show in the UI.
        if (!hasCache && !forceScan) return ""

        val now = System.currentTimeMillis()
        // Example: with lastSubnetScanMs at 1,000,000 and now at 1,050,000, the gap is 50,000 ms,
        // past the 45,000 ms interval, so an automatic pass with cached firmware may sweep.
        // discoverReachableEspNodes sweeps only if the fast addresses found nothing.
        val shouldScanSubnet = forceScan || (hasCache && now - lastSubnetScanMs >= SUBNET_SCAN_INTERVAL_MS)
        val nodes = discoverReachableEspNodes(shouldScanSubnet)
        // The stamp is set whenever a sweep was allowed, even if the fast addresses answered and
        // no sweep actually ran.
        if (shouldScanSubnet) lastSubnetScanMs = now

        var dongleVer = 0
        var dongleIp = ""
        var p4Ver = 0
        var p4Ip = ""
        var watchVer = 0
        var watchIp = ""
        for (node in nodes) {
            // Every node found refreshes the address cache, so the next discovery probes that
            // address first.
            knownNodeIps[node.deviceKey] = node.ip
            when (node.deviceKey) {
                "dongle_s3" -> { dongleVer = node.version; dongleIp = node.ip }
                "p4_hub" -> { p4Ver = node.version; p4Ip = node.ip }
                "watch_c3" -> { watchVer = node.version; watchIp = node.ip }
            }
        }
        // Devices not found in this pass are reset to version 0 and a blank address in the state.
        _relayState.value = _relayState.value.copy(
            carDongleVersion = dongleVer,
            carDongleIp = dongleIp,
            carP4Version = p4Ver,
            carP4Ip = p4Ip,
            carWatchVersion = watchVer,
            carWatchIp = watchIp,
        )

        if (nodes.isEmpty()) {
            return if (forceScan) "No car ESP32 nodes reachable on hotspot" else ""
        }

        val telemetry = TelemetryManager.telemetryState.value
        // The car counts as moving when telemetry is connected and the engine turns at 150 rpm or
        // more or the speed is at least 3 km/h. An engine idling at 800 rpm therefore blocks the
        // push. Without a telemetry connection, this check does not block.
        val driving = telemetry.isConnected && (telemetry.rpm >= 150 || telemetry.speedKmh >= 3f)
        if (driving) {
            return "Car detected (${nodes.size} nodes) — waiting until parked"
        }

        // Without a forced push and with auto relay off, the nodes are reported but nothing is
        // uploaded.
        if (!forcePush && !settings.autoOtaRelayEnabled) {
            return "Car nodes up to scan (${nodes.size} online)"
        }

        val firmwareDir = File(context.filesDir, "fleet_firmware")
        val pushed = mutableListOf<String>()
        val failed = mutableListOf<String>()

        val skipped = mutableListOf<String>()
        for (node in nodes) {
            // Nodes whose key is not in espKeys are skipped; fetchEspVersion only produces listed
            // keys.
            val filename = espKeys[node.deviceKey] ?: continue
            val desiredVer = readCachedVersion(firmwareDir, node.deviceKey, filename)
            // Only a strictly higher cached version is pushed. For example, cached 12 to a node on
            // 12 does nothing. An empty cache reads 0 and can never trigger, since fetchEspVersion
            // only returns nodes with versions above 0.
            if (desiredVer <= node.version) continue

            val binFile = File(firmwareDir, filename)
            val shaFile = File(firmwareDir, "${node.deviceKey}.sha256")
            val expectedSha = if (shaFile.exists()) shaFile.readText().trim() else ""
            // The image is re-hashed before every push. Without a stored .sha256 file, only the
            // file's presence is checked.
            if (!binFile.exists() || (expectedSha.isNotBlank() && !sha256OfFile(binFile).equals(expectedSha, ignoreCase = true))) {
                failed.add("${shortName(node.deviceKey)} hash invalid")
                continue
            }

            val lastAttempt = lastPushAttemptMs[node.deviceKey] ?: 0L
            // A forced push uses a shorter cooldown so a failed attempt can be retried sooner.
            val cooldownMs = if (forcePush) 30_000L else PUSH_COOLDOWN_MS
            // Example: an automatic attempt at 1,000,000 ms blocks automatic retries until
            // 1,120,000 ms, while a forced retry is allowed from 1,030,000 ms.
            if (System.currentTimeMillis() - lastAttempt < cooldownMs) {
                skipped.add("${shortName(node.deviceKey)} cooldown")
                continue
            }
            // Stamped before the upload, so failed uploads also count toward the cooldown.
            lastPushAttemptMs[node.deviceKey] = System.currentTimeMillis()

            _relayState.value = _relayState.value.copy(
                isPushing = true,
                lastStatus = "Pushing ${shortName(node.deviceKey)} v$desiredVer to ${node.ip}...",
            )
            // A blocking upload; nodes are uploaded one after another, not in parallel.
            val uploaded = uploadFirmwareToEsp(node.ip, binFile, filename)
            if (uploaded) {
                // The message shows the node's version before the push and the cached version that
                // was pushed.
                pushed.add("${shortName(node.deviceKey)} v${node.version}->v$desiredVer")
                postFleetOtaNotification(
                    context,
                    title = "Flashed ${shortName(node.deviceKey)} v$desiredVer",
                    body = "Uploaded from phone cache (${node.ip}). Node rebooting.",
                )
            } else {
                failed.add("${shortName(node.deviceKey)} upload failed")
            }
        }

        // Cleared after the loop, whether or not any upload was tried.
        _relayState.value = _relayState.value.copy(
            isPushing = false,
        )

        // With no pushes or failures, the result lists any cooldown skips; otherwise it lists each
        // node's running version, for example "Car up to date (S3 v12, P4 v7)".
        if (pushed.isEmpty() && failed.isEmpty()) {
            if (skipped.isNotEmpty()) {
                return skipped.joinToString(", ")
            }
            val details = nodes.joinToString(", ") { "${shortName(it.deviceKey)} v${it.version}" }
            return "Car up to date ($details)"
        }

        val joined = buildString {
            if (pushed.isNotEmpty()) append("Pushed: ${pushed.joinToString(", ")}")
            if (failed.isNotEmpty()) {
                if (isNotEmpty()) append(" | ")
                append("Failed: ${failed.joinToString(", ")}")
            }
        }
        
        // lastPushResult changes only when an upload was attempted or a hash check failed; passes
        // with nothing to do keep the previous result.
        _relayState.value = _relayState.value.copy(
            lastPushResult = joined,
            lastPushEpochMs = System.currentTimeMillis()
        )
        return joined
    }

    /**
     * Held for the whole of syncAndRelayInternal. kotlinx Mutex is not reentrant, so nothing
     * called from inside that block may lock it again.
     */
    private val relayMutex = Mutex()
    /**
     * Written by fetchAndCacheFromManifest under the mutex and read without it by
     * maybeAutoSyncAndRelay, hence volatile.
     */
    @Volatile
    private var lastManifestFetchMs: Long = 0L
    /**
     * Read and written by discoverAndPushToCarNodes to space out automatic subnet sweeps.
     */
    @Volatile
    private var lastSubnetScanMs: Long = 0L

    /**
     * Finds the P4 hub's base URL: known and well-known addresses first, then a node scan; falls back to
     * SoftAP / mDNS when the phone is hotspot-only. With p4HubHost set, the hub is sought there alone.
     * No quiet period after a start/stop switch is kept here, so bypassSwitchQuietCooldown has nothing to skip.
     */
    suspend fun resolveP4BaseUrl(
        includeSubnetScan: Boolean = true,
        bypassSwitchQuietCooldown: Boolean = false,
    ): String? = withContext(Dispatchers.IO) {
        val pinnedHost = pinnedHostSettings()?.p4HubHost
        // Without a pinned host, the search gives up at once unless some Wi-Fi, hotspot, USB
        // tethering or Ethernet interface holds a 192.168.x.x or 10.x.x.x address.
        if (pinnedHost == null && getHotspotAndLanPrefixes().isEmpty()) return@withContext null

        // Sync Car P4 IP from Garage Server before trusting LAN caches.
        try {
            // A failed server sync is ignored, and the probes fall back to the cached addresses.
            ServerLinkManager.fetchFleetDeviceSnapshotFromServer()
        } catch (_: Exception) {
        }

        // The set keeps insertion order and drops duplicates, so the server-synced IP is probed first
        // and a repeated address is probed only once.
        val quick = linkedSetOf<String>()
        // Quick probe order: the P4 address in the state, then the cached p4_hub address, then the
        // car router's fixed P4 address, then one SoftAP gateway, then the mDNS result.
        val syncedIp = _relayState.value.carP4Ip.trim()
        if (syncedIp.isNotBlank()) quick.add(syncedIp)
        knownNodeIps["p4_hub"]?.let { if (it.isNotBlank()) quick.add(it) }
        quick.add("192.168.50.20")
        quick.add("192.168.6.1")
        // Resolving the .local name is skipped when a host is pinned, since only the pinned host
        // is probed below.
        if (pinnedHost == null) try {
            val ip = InetAddress.getByName("civic-ai-hub.local").hostAddress?.trim()
            if (ip != null && ip.isNotBlank()) quick.add(ip)
        } catch (_: Exception) {
        }

        // With a pinned host, only that host is tried; otherwise each quick address is tried in
        // order. A pinned "host:port" keeps its port in both the port check and the URL.
        for (ip in pinnedHost?.let { listOf(it) } ?: quick) {
            // A 350 ms port check skips dead addresses before the slower HTTP request, which can take
            // up to 900 ms to connect plus 1100 ms to read.
            if (!isTcpPortOpen(ip, 80, 350)) continue
            var conn: HttpURLConnection? = null
            try {
                conn = (URL("http://$ip/api/version").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 900
                    readTimeout = 1100
                }
                // A non-200 reply or any exception moves on to the next address.
                if (conn.responseCode == 200) {
                    val txt = conn.inputStream.bufferedReader().use { it.readText() }
                    // A body that lacks the marker and isn't JSON throws here, and the loop moves on
                    // to the next address.
                    if (txt.contains("p4_hub", ignoreCase = true) || JSONObject(txt).optString("device") == "p4_hub") {
                        // Storing the match in both places puts it first in the list on the next call.
                        knownNodeIps["p4_hub"] = ip
                        _relayState.value = _relayState.value.copy(carP4Ip = ip)
                        return@withContext "http://$ip"
                    }
                }
            } catch (_: Exception) {
            } finally {
                // The disconnect in finally runs whether the address matched, did not match or
                // failed.
                conn?.disconnect()
            }
        }

        // The slower node discovery runs only when every quick address fails.
        val nodes = discoverReachableEspNodes(includeSubnetScan)
        // Discovery may return other nodes too; only p4_hub is used here, and its version is
        // stored as well.
        val p4 = nodes.find { it.deviceKey == "p4_hub" }
        if (p4 != null) {
            knownNodeIps["p4_hub"] = p4.ip
            _relayState.value = _relayState.value.copy(carP4Version = p4.version, carP4Ip = p4.ip)
            return@withContext "http://${p4.ip}"
        }
        // A pinned host is searched only at its own address and through the pinned discovery list,
        // never through the SoftAP or mDNS fallbacks.
        if (pinnedHost != null) return@withContext null

        // SoftAP gateways are probed one at a time with a 450 ms port check, stopping at the first
        // that answers as p4_hub. Matches found here are not written to the address cache.
        for (host in softApFallbacks) {
            val found = ConcurrentHashMap<String, EspDeviceNode>()
            probeIpsForEspVersion(listOf(host), tcpTimeoutMs = 450, outMap = found)
            found["p4_hub"]?.let { return@withContext "http://${it.ip}" }
        }

        for (host in mdnsHosts) {
            // Each lookup is cut off after 2 s. runInterruptible lets the timeout interrupt the
            // blocking resolver call, and a timeout yields an empty list.
            val matches = withTimeoutOrNull(2_000L) {
                runInterruptible {
                    try {
                        InetAddress.getAllByName(host).toList()
                    } catch (_: Exception) {
                        emptyList()
                    }
                }
            } ?: emptyList()
            for (m in matches) {
                // Only IPv4 results are probed, each with a 600 ms port check.
                if (m is Inet4Address) {
                    val ip = m.hostAddress ?: continue
                    val found = ConcurrentHashMap<String, EspDeviceNode>()
                    probeIpsForEspVersion(listOf(ip), tcpTimeoutMs = 600, outMap = found)
                    found["p4_hub"]?.let { return@withContext "http://${it.ip}" }
                }
            }
        }
        // Reached only when no stage found a p4_hub.
        null
    }

    /**
     * Probes known and fixed car addresses for ESP nodes via `/api/version`; optionally
     * sweeps likely hosts on the phone's hotspot/LAN subnets.
     */
    private suspend fun discoverReachableEspNodes(includeSubnetScan: Boolean): List<EspDeviceNode> = coroutineScope {
        // With a pinned host, the configured P4, dongle and watch hosts replace all cached and
        // fixed addresses, and blank ones are dropped.
        val pinned = pinnedHostSettings()?.let { s -> listOf(s.p4HubHost, s.esp32DongleHost, s.watchHost).filter { it.isNotBlank() } }
        // distinct() drops duplicates, so an address that is both cached and fixed is probed once.
        val fastIps = pinned ?: (knownNodeIps.values + carGatewayFastPaths).distinct()
        
        // 1. Known node addresses and the car router's fixed addresses first
        val fastResults = java.util.concurrent.ConcurrentHashMap<String, EspDeviceNode>()
        // Each fast address runs in its own coroutine with a 250 ms port check, so they run in
        // parallel and the slowest one sets the stage's duration.
        val fastJobs = fastIps.map { ip ->
            async { probeIpsForEspVersion(listOf(ip), tcpTimeoutMs = 250, outMap = fastResults) }
        }
        fastJobs.awaitAll()
        // Any fast hit ends discovery, so nodes reachable only through the sweep are not found in
        // this call.
        if (fastResults.isNotEmpty()) {
            return@coroutineScope fastResults.values.toList()
        }

        // 2. Host sweep on local subnets only when explicitly requested.
        if (!includeSubnetScan || pinned != null) return@coroutineScope emptyList()
        
        // Keyed by device name, so if two hosts answer as the same device, the one written last
        // wins.
        val found = java.util.concurrent.ConcurrentHashMap<String, EspDeviceNode>()
        
        val hotspotPrefixes = getHotspotAndLanPrefixes()
        // Six likely host numbers are tried for each local /24 prefix; for example, prefix
        // "192.168.43" yields .1, .10, .20, .30, .100 and .101.
        val targeted = buildList<String> {
            for (prefix in hotspotPrefixes) {
                add("$prefix.1")
                add("$prefix.10")
                add("$prefix.20")
                add("$prefix.30")
                add("$prefix.100")
                add("$prefix.101")
            }
        }

        // All targets go through one call, bounded by its 4.5 s cap and 150 ms port checks.
        probeIpsForEspVersion(targeted, tcpTimeoutMs = 150, outMap = found)
        return@coroutineScope found.values.toList()
    }

    /** Bounded parallel GETs with a global wall-clock cap so one bad batch can't hang OTA. */
    private suspend fun probeIpsForEspVersion(
        ips: List<String>,
        tcpTimeoutMs: Int,
        outMap: java.util.concurrent.ConcurrentHashMap<String, EspDeviceNode>,
    ) {
        // coroutineScope makes the call return only after every started probe has finished or been
        // cancelled.
        coroutineScope {
            // At most 24 addresses are probed at once; for example, 30 addresses become a batch of
            // 24 followed by a batch of 6.
            val batches = ips.chunked(24)
            // One 4.5 s cap covers all batches together. On timeout, unfinished probes are
            // cancelled, later batches never start, and whatever is already in outMap stays.
            withTimeoutOrNull(4_500L) {
                for (batch in batches) {
                    val jobs = batch.map { ip ->
                        async {
                            // runInterruptible lets cancellation interrupt the blocking socket and
                            // HTTP calls.
                            runInterruptible {
                                if (!isTcpPortOpen(ip, 80, tcpTimeoutMs)) return@runInterruptible
                                val node = fetchEspVersion(ip) ?: return@runInterruptible
                                // Writes go to a ConcurrentHashMap because the probes in a batch
                                // run at the same time.
                                outMap[node.deviceKey] = node
                            }
                        }
                    }
                    jobs.awaitAll()
                }
            }
        }
    }

    private fun isTcpPortOpen(ip: String, port: Int, timeoutMs: Int): Boolean {
        return try {
            // use closes the socket right after a successful connect, so only reachability is
            // tested.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip.substringBefore(':'), ip.substringAfter(':', "$port").toInt()), timeoutMs)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns a node only for a 200 reply whose JSON names a device listed in espKeys with a
     * version above 0. Anything else, including bad JSON and timeouts, returns null.
     */
    private fun fetchEspVersion(ip: String): EspDeviceNode? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("http://$ip/api/version").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 900
                readTimeout = 1_000
                useCaches = false
            }
            if (conn.responseCode != 200) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            val device = root.optString("device", "").trim()
            val version = root.optInt("version", 0)
            if (device !in espKeys || version <= 0) return null
            EspDeviceNode(deviceKey = device, ip = ip, version = version)
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun uploadFirmwareToEsp(ip: String, binFile: File, filename: String): Boolean {
        // The boundary includes the current time in milliseconds. The body is a single multipart
        // part named "update" that carries the whole image.
        val boundary = "----TorveViaOta${System.currentTimeMillis()}"
        val prefix = buildString {
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; name=\"update\"; filename=\"")
                .append(filename).append("\"\r\n")
            append("Content-Type: application/octet-stream\r\n\r\n")
        }
        val suffix = "\r\n--$boundary--\r\n"
        // Fixed-length streaming needs the exact body size up front: the UTF-8 byte lengths of the
        // header and trailer plus the file length. If the bytes actually streamed differ from this
        // total, the connection throws and the method returns false.
        val totalLength = prefix.toByteArray().size + binFile.length() + suffix.toByteArray().size

        var conn: HttpURLConnection? = null
        try {
            conn = URL("http://$ip/update").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.useCaches = false
            conn.connectTimeout = 5_000
            conn.readTimeout = 45_000
            // Fixed-length mode streams the image instead of buffering the whole body in memory
            // first.
            conn.setFixedLengthStreamingMode(totalLength)
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.setRequestProperty("Connection", "close")
            conn.outputStream.use { out ->
                out.write(prefix.toByteArray())
                FileInputStream(binFile).use { input ->
                    val buf = ByteArray(16_384)
                    while (true) {
                        val read = input.read(buf)
                        if (read == -1) break
                        out.write(buf, 0, read)
                    }
                }
                out.write(suffix.toByteArray())
                out.flush()
            }
            // Reading the response code waits for the node's reply after the whole image is sent;
            // any 2xx counts as success.
            val code = conn.responseCode
            Log.i(TAG, "POST http://$ip/update ($filename) -> HTTP $code")
            return code in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "POST http://$ip/update failed: ${e.message}")
            return false
        } finally {
            conn?.disconnect()
        }
    }

    private fun getHotspotAndLanPrefixes(): List<String> {
        val prefixes = LinkedHashSet<String>()
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
            while (interfaces.hasMoreElements()) {
                val iface = interfaces.nextElement()
                val name = iface.name.lowercase()
                if (!iface.isUp || iface.isLoopback) continue
                // Cellular, VPN, PPP and dummy interfaces are skipped by name before the
                // allow-list below is applied.
                if (name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("tun") ||
                    name.startsWith("ppp") || name.startsWith("dummy")
                ) continue
                // Wi-Fi, hotspot, USB tethering and Ethernet interfaces only
                val isLikelyLocal = name.startsWith("ap") || name.startsWith("wlan") ||
                    name.startsWith("swlan") || name.startsWith("softap") || 
                    name.startsWith("rndis") || name.startsWith("usb") || name.startsWith("eth")

                if (!isLikelyLocal) continue
                val addrs = iface.inetAddresses
                while (addrs.hasMoreElements()) {
                    val addr = addrs.nextElement()
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val ip = addr.hostAddress ?: continue
                        // Only 192.168.x.x and 10.x.x.x addresses are taken; other ranges give no
                        // prefix.
                        if (ip.startsWith("192.168.") || ip.startsWith("10.")) {
                            val parts = ip.split(".")
                            if (parts.size == 4) prefixes.add("${parts[0]}.${parts[1]}.${parts[2]}")
                        }
                    }
                }
            }
        } catch (_: Exception) {
        }
        return prefixes.toList()
    }

    /**
     * Tries each distinct base URL in order and returns the first that answers 200 with parseable
     * JSON. It is paired with that base URL so relative links resolve against the server that
     * answered.
     */
    private fun fetchManifestJson(baseUrls: List<String>): Pair<String, JSONObject>? {
        for (baseUrl in baseUrls.distinct()) {
            val conn = try {
                (URL("$baseUrl/api/firmware/manifest").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 3_500
                    readTimeout = 5_000
                    useCaches = false
                }
            } catch (_: Exception) {
                continue
            }
            try {
                // A continue inside the try still runs the finally block, so the connection is
                // closed before the next URL is tried.
                if (conn.responseCode != 200) continue
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                return baseUrl to json
            } catch (_: Exception) {
            } finally {
                conn.disconnect()
            }
        }
        return null
    }

    /**
     * Streams the response into destFile, then checks that it is non-empty and matches the size
     * and hash where given. On false, the partial file is left for the caller to delete.
     */
    private fun downloadFile(url: String, destFile: File, expectedSha256: String, expectedSize: Long): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            destFile.parentFile?.mkdirs()
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6_000
                readTimeout = 25_000
                useCaches = false
            }
            if (conn.responseCode != 200) return false
            var bytesSinceReport = 0L
            var lastReportMs = System.currentTimeMillis()
            val buf = ByteArray(16_384)
            // The download flag is raised only after a 200 reply. The finally block clears it on
            // every exit, including exits that never raised it.
            ServerLinkManager.setDownloading(true)
            conn.inputStream.use { input ->
                destFile.outputStream().use { out ->
                    while (true) {
                        val read = input.read(buf)
                        if (read == -1) break
                        out.write(buf, 0, read)
                        bytesSinceReport += read.toLong()
                        val now = System.currentTimeMillis()
                        // Progress is reported about every 900 ms as the bytes read since the last
                        // report plus the elapsed time, for example 1,200,000 bytes over 950 ms.
                        if (now - lastReportMs >= 900L) {
                            ServerLinkManager.reportDownloadProgress(bytesSinceReport, now - lastReportMs)
                            bytesSinceReport = 0L
                            lastReportMs = now
                        }
                    }
                }
            }
            // An empty body fails even when no size or hash is expected.
            if (!destFile.exists() || destFile.length() == 0L) return false
            if (expectedSize > 0L && destFile.length() != expectedSize) return false
            if (expectedSha256.isNotBlank() && !sha256OfFile(destFile).equals(expectedSha256, ignoreCase = true)) {
                Log.w(TAG, "SHA-256 mismatch for $url")
                return false
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Download failed for $url: ${e.message}")
            false
        } finally {
            ServerLinkManager.setDownloading(false)
            conn?.disconnect()
        }
    }

    /**
     * Returns the SHA-256 as 64 lowercase hex characters, or "" when the file is missing or
     * unreadable. "" matches no non-blank expected hash, so a failed read counts as a mismatch.
     */
    fun sha256OfFile(file: File): String {
        if (!file.exists()) return ""
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(16_384)
                while (true) {
                    val read = input.read(buf)
                    if (read == -1) break
                    md.update(buf, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits; the formatter treats negative bytes as
            // unsigned.
            md.digest().joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            ""
        }
    }

    private fun postApkReadyNotification(context: Context, info: ApkUpdateInfo, apkFile: File) {
        // On Android 13 and later, nothing is posted without the notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
        }
        try {
            // If the app may request package installs, a tap opens the installer on the cached APK
            // through a FileProvider URI. Otherwise a tap opens the system screen that allows
            // unknown-app installs for this package.
            val canInstall = context.packageManager.canRequestPackageInstalls()
            val intent = if (canInstall) {
                // getUriForFile throws if the file lies outside the provider's configured paths;
                // the generic catch below then logs the failure.
                val apkUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    apkFile,
                )
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
            } else {
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            }
            // FLAG_UPDATE_CURRENT makes a later post with the same request code replace the stored
            // intent, so the tap target follows the newest APK.
            val pi = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID_OTA_APK,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val text = if (canInstall)
                "Downloaded v${info.latestVersion} (Build ${info.latestCode}) over data. Tap to install."
            else
                "Downloaded v${info.latestVersion}. Tap to allow unknown-app installs."
            val n = NotificationCompat.Builder(context, "speed_camera_alert_channel_v2")
                .setSmallIcon(R.drawable.ic_speed_camera)
                .setContentTitle("SpeedCam App Update Ready")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            nm.notify(NOTIFICATION_ID_OTA_APK, n)
        } catch (_: SecurityException) {
            // Notification permission revoked; nothing to post.
        } catch (e: Exception) {
            Log.w(TAG, "Failed posting APK notification: ${e.message}")
        }
    }

    /**
     * Uses the same permission gate as the APK notification. Any failure is swallowed, so a
     * notification problem does not affect the push result.
     */
    private fun postFleetOtaNotification(context: Context, title: String, body: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
        }
        try {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val n = NotificationCompat.Builder(context, "speed_camera_tracking_channel")
                .setSmallIcon(R.drawable.ic_speed_camera)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
            nm.notify(NOTIFICATION_ID_OTA_FLEET, n)
        } catch (_: SecurityException) {
        } catch (_: Exception) {
        }
    }

    /**
     * Returns 0 when the .bin is missing or under 10,000 bytes, or when the .ver file is absent or
     * not an integer. For example, a 5 KB image with "12" in its .ver file reads 0.
     */
    private fun readCachedVersion(firmwareDir: File, deviceKey: String, filename: String): Int {
        val binFile = File(firmwareDir, filename)
        if (!binFile.exists() || binFile.length() < 10_000L) return 0
        val verFile = File(firmwareDir, "$deviceKey.ver")
        return if (verFile.exists()) verFile.readText().trim().toIntOrNull() ?: 0 else 0
    }

    private fun getCurrentVersionCode(context: Context): Long {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // Android 9 and later use the full long version code; older releases use the int code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        } catch (_: Exception) { 1L }
    }

    private fun getCurrentVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.6"
        } catch (_: Exception) { "1.0.6" }
    }

    /**
     * Appending the separator means neither the directory itself nor a sibling such as
     * "fleet_firmware2" counts as inside. canonicalPath resolves ".." before the comparison.
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        return try {
            file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
        } catch (_: Exception) {
            false
        }
    }

    private fun resolveUrl(baseUrl: String, url: String): String {
        val raw = url.trim()
        return if (raw.startsWith("http://") || raw.startsWith("https://")) raw
        else "${baseUrl.trimEnd('/')}${if (raw.startsWith("/")) raw else "/$raw"}"
    }

    /**
     * Short label for status and notification text; unknown keys are shown unchanged.
     */
    private fun shortName(key: String): String = when (key) {
        "dongle_s3" -> "S3"
        "p4_hub" -> "P4"
        "watch_c3" -> "Watch"
        else -> key
    }

}

package com.torvevia.speedcam.network

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetch the firmware manifest from the first reachable garage server and
 * compare its `android_app.version_code` field against this app's own
 * version code. Returns [ApkUpdateInfo] populated with the live values.
 *
 * Reads only — no install/download wiring.
 */
suspend fun checkAppUpdate(context: Context): Result<ApkUpdateInfo> = withContext(
    Dispatchers.IO) {
    val pm = context.packageManager
    val pkg = context.packageName
    var curName = "1.0.5"
    var curCode = 6L
    try {
        val pInfo = pm.getPackageInfo(pkg, 0)
        curName = pInfo.versionName ?: curName
        curCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION") pInfo.versionCode.toLong()
        }
    } catch (_: Exception) {
        // Keep the build-time defaults so the UI still shows something sensible.
    }

    val candidates = ServerLinkManager.getOrderedBaseUrls()
    var lastError: Exception? = null
    for (base in candidates) {
        val conn = try {
            val manifestUrl = "$base/api/firmware/manifest"
            URL(manifestUrl).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            lastError = e
            continue
        }
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 3500
            conn.readTimeout = 4500
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                continue
            }
            val raw = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(raw)
            val app = root.optJSONObject("android_app") ?: return@withContext Result.failure(
                Exception("Manifest has no android_app entry")
            )
            val latestVer = app.optString("version", curName)
            val latestCode = app.optLong("version_code", curCode)
            val url = app.optString("url", "$base/firmware/TorveViaSpeedCamApp.apk")
            val notes = app.optString("notes", "")
            // Optional SHA-256 of the APK file; empty when the manifest
            // does not carry one.
            val expectedSha = app.optString("sha256", "")
                .trim().lowercase(Locale.ROOT)
            ServerLinkManager.activeBaseUrl = base
            return@withContext Result.success(
                ApkUpdateInfo(
                    currentVersionName = curName,
                    currentVersionCode = curCode,
                    latestVersionName = latestVer,
                    latestVersionCode = latestCode,
                    apkUrl = url,
                    notes = notes,
                    updateAvailable = latestCode > curCode,
                    sha256 = expectedSha,
                )
            )
        } catch (e: Exception) {
            lastError = e
        } finally {
            conn.disconnect()
        }
    }
    Result.failure(lastError ?: Exception("Garage Server unreachable"))
}

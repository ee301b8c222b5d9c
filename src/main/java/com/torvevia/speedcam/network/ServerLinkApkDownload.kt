/*
 * Downloads an update APK into the app cache and hands it to the system installer, reporting
 * errors as a failed Result rather than throwing. It first needs permission to install unknown
 * apps, then reuses a cached APK that passes its check, or else streams a fresh copy to a temp
 * file. That copy is checked against its SHA-256 when one is given, renamed into place and
 * recorded in settings. ServerLinkManager is marked as downloading for the whole transfer and
 * receives throughput samples, while onProgress receives percentages.
 */
package com.torvevia.speedcam.network

import android.content.Context
import androidx.core.content.FileProvider
import com.torvevia.speedcam.data.SpeedCameraRepository
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadAndInstallApkBody(
    context: Context,
    info: ApkUpdateInfo,
    onProgress: (Int) -> Unit
): Result<Unit> {
    // Without this permission, the settings screen is opened and nothing is downloaded; the user
    // must retry afterwards.
    if (!context.packageManager.canRequestPackageInstalls()) {
        withContext(Dispatchers.Main) { openUnknownAppSourcesSettings(context) }
        return Result.failure(Exception("Allow 'Install unknown apps' for this app, then tap Update again."))
    }

    val outDir = File(context.cacheDir, "apk_updates").apply { mkdirs() }
    val outFile = File(outDir, "TorveViaSpeedCamApp.apk")
    val repo = SpeedCameraRepository.getInstance(context.applicationContext)
    val settings = repo.settings

    // A previously cached APK is reused if its hash matches, or, without a hash, if its recorded version matches.
    val cachedOk = outFile.exists() && outFile.length() > 500_000 && (
            (info.sha256.isNotBlank() && FirmwareRelayManager.sha256OfFile(outFile).equals(info.sha256, ignoreCase = true)) ||
            (info.sha256.isBlank() && settings.cachedApkVersionCode == info.latestCode)
    )
    // A cache hit skips the network and the downloading flag entirely.
    if (cachedOk) {
        onProgress(100)
        val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", outFile)
        withContext(Dispatchers.Main) { launchApkInstall(context, contentUri) }
        return Result.success(Unit)
    }

    if (info.apkUrl.isBlank()) return Result.failure(Exception("No download URL available for offline APK install"))

    ServerLinkManager.setDownloading(true)
    var conn: HttpURLConnection? = null
    return try {
        // The download goes to a temp file, so a partial download never replaces the cached APK.
        val tmp = File(outDir, "TorveViaSpeedCamApp.apk.tmp")
        conn = (URL(info.apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000
            readTimeout = 20_000
            requestMethod = "GET"
        }
        // Returning here still runs the finally block, which clears the downloading flag and
        // disconnects.
        if (conn.responseCode != 200) return Result.failure(Exception("Download failed: HTTP ${conn.responseCode}"))

        // An unknown length (-1) becomes 1, which avoids division by zero; the percentage then
        // caps at 100.
        val total = conn.contentLengthLong.coerceAtLeast(1L)
        var downloaded = 0L
        var windowBytes = 0L
        var windowStart = System.currentTimeMillis()
        val buf = ByteArray(16 * 1024)
        conn.inputStream.use { inp ->
            FileOutputStream(tmp).use { out ->
                while (true) {
                    val n = inp.read(buf)
                    if (n == -1) break
                    out.write(buf, 0, n)
                    downloaded += n
                    windowBytes += n
                    val now = System.currentTimeMillis()
                    val elapsed = now - windowStart
                    // Progress is sent at most once per window of 800 ms or more, not once per 16
                    // KB read.
                    if (elapsed >= 800L) {
                        ServerLinkManager.reportDownloadProgress(windowBytes, elapsed)
                        windowBytes = 0L
                        windowStart = now
                        // Example: 5,000,000 of 20,000,000 bytes gives 25.
                        onProgress(((downloaded * 100L) / total).toInt().coerceIn(0, 100))
                    }
                }
            }
        }

        if (info.sha256.isNotBlank() && !FirmwareRelayManager.sha256OfFile(tmp).equals(info.sha256, ignoreCase = true)) {
            tmp.delete()
            return Result.failure(Exception("APK SHA-256 verification failed"))
        }
        if (outFile.exists()) outFile.delete()
        if (!tmp.renameTo(outFile)) {
            tmp.delete()
            return Result.failure(Exception("Failed saving verified APK"))
        }
        // The version recorded here lets a later call reuse this file when no hash is supplied.
        settings.cachedApkVersionCode = info.latestCode
        settings.cachedApkVersionName = info.latestVersion
        // When no hash was supplied, the hash of the saved file is stored instead.
        settings.cachedApkSha256 = info.sha256.ifBlank { FirmwareRelayManager.sha256OfFile(outFile) }

        onProgress(100)
        val contentUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", outFile)
        withContext(Dispatchers.Main) { launchApkInstall(context, contentUri) }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    } finally {
        ServerLinkManager.setDownloading(false)
        conn?.disconnect()
    }
}

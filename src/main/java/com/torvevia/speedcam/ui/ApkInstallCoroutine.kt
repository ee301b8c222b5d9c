/*
 * Runs one APK download-and-install pass and writes its progress into Compose state that the UI
 * reads. invoke sets the installing flag, a starting percentage and a status line. It then hands
 * the work to ServerLinkManager with a callback that updates the percentage. Afterwards it clears
 * the flag and reports either success or the failure message.
 */
package com.torvevia.speedcam.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torvevia.speedcam.network.ApkUpdateInfo
import com.torvevia.speedcam.network.ServerLinkManager

class ApkInstallCoroutine(
    private val apkReadyOffline: Boolean,
    private val effectiveApkInfo: ApkUpdateInfo,
    private val context: Context,
    private val installingApk: MutableState<Boolean>,
    private val apkDownloadPct: MutableIntState,
    private val apkUpdateStatus: MutableState<String>,
) {
    suspend operator fun invoke() {
        installingApk.value = true
        // An APK that is already cached starts at 100, since nothing is left to download.
        apkDownloadPct.intValue =
            if (apkReadyOffline) 100 else 0
        apkUpdateStatus.value =
            if (apkReadyOffline) {
                "Opening pre-cached installer v${effectiveApkInfo.latestVersion}..."
            } else {
                "Downloading APK v${effectiveApkInfo.latestVersion}..."
            }
        val result =
            ServerLinkManager.downloadAndInstallApk(context, effectiveApkInfo) { pct ->
                apkDownloadPct.intValue = pct
            }
        installingApk.value = false
        apkUpdateStatus.value =
            if (result.isSuccess) {
                "Installer opened for v${effectiveApkInfo.latestVersion}."
            } else {
                "Install notice: ${result.exceptionOrNull()?.message}"
            }
    }
}

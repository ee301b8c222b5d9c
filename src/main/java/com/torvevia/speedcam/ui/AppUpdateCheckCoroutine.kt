/*
 * Asks ServerLinkManager for the app update manifest and copies the outcome into Compose state.
 * The checking flag is set before the suspend call and cleared after it. On success, the fetched
 * info and either an update message or an up-to-date message are stored.
 */
package com.torvevia.speedcam.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torvevia.speedcam.network.ApkUpdateInfo
import com.torvevia.speedcam.network.ServerLinkManager

class AppUpdateCheckCoroutine(
    private val context: Context,
    private val checkingAppUpdate: MutableState<Boolean>,
    private val apkUpdateStatus: MutableState<String>,
    private val apkUpdateInfo: MutableState<ApkUpdateInfo?>,
) {
    suspend operator fun invoke() {
        checkingAppUpdate.value = true
        apkUpdateStatus.value = "Checking Garage Server manifest..."
        val result = ServerLinkManager.checkAppUpdate(context)
        checkingAppUpdate.value = false
        if (result.isSuccess) {
            val info = result.getOrThrow()
            apkUpdateInfo.value = info
            apkUpdateStatus.value =
                if (info.hasUpdate) {
                    "Update available: v${info.latestVersion} (Build ${info.latestCode}) — ${info.notes}"
                } else {
                    "Up to date (v${info.currentVersion}, latest Build ${info.latestCode})"
                }
        } else {
            // Only the message changes on failure, so any earlier apkUpdateInfo stays in place.
            apkUpdateStatus.value =
                "Update check failed: ${result.exceptionOrNull()?.message}"
        }
    }
}

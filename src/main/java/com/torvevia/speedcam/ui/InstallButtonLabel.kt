/*
 * Chooses the install button's text from the current update and install state.
 */
package com.torvevia.speedcam.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.torvevia.speedcam.network.ApkUpdateInfo

@Composable
fun RowScope.InstallButtonLabel(
    effectiveApkInfo: ApkUpdateInfo?,
    installingApk: MutableState<Boolean>,
    apkDownloadPct: MutableIntState,
    checkingAppUpdate: MutableState<Boolean>,
) {
    Text(
        when {
            installingApk.value -> "DL ${apkDownloadPct.intValue}%"
            checkingAppUpdate.value -> "CHECKING..."
            effectiveApkInfo?.hasUpdate == true ->
                "INSTALL v${effectiveApkInfo.latestVersion}"
            else -> "CHECK APP APK"
        },
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/*
 * Opens the system package installer on an APK content URI and grants it read access; the new-task
 * flag lets a non-activity context start it.
 */
package com.torvevia.speedcam.network

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun launchApkInstall(context: Context, contentUri: Uri) {
    val installIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(contentUri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(installIntent)
}

package com.torvevia.speedcam.network

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Hand the downloaded APK to the platform package installer via
 * [Intent.ACTION_VIEW], granting it read access to [contentUri].
 */
fun installApk(context: Context, contentUri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(contentUri, "application/vnd.android.package-archive")
        addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION
                or Intent.FLAG_ACTIVITY_NEW_TASK,
        )
    }
    context.startActivity(intent)
}

package com.torvevia.speedcam.network

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Jump the user to the "Install unknown apps" settings page scoped to
 * this package.
 */
fun openUnknownAppSourcesSettings(context: Context) {
    val intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${context.packageName}"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

package com.torvevia.speedcam.network

import android.content.Context
import com.torvevia.speedcam.data.AppSettings

suspend fun ServerLinkManager.handleSyncEnvelope(context: Context, settings: AppSettings) {
    // Passes the application context rather than the caller's.
    FirmwareRelayManager.maybeAutoSyncAndRelay(context.applicationContext, orderedBaseUrls, settings, true)
}

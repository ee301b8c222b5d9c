/*
 * Keeps polling the server link until the coroutine scope is cancelled. Each pass refreshes server
 * stats, re-registers the Android fleet once the heartbeat interval has passed, and passes the
 * ordered server list to the firmware relay. Shared ServerLinkManager state drives the loop: the
 * link state picks the wait time, and lastFleetHeartbeatMs throttles registration.
 */
package com.torvevia.speedcam.network

import android.util.Log
import com.torvevia.speedcam.data.SpeedCameraRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.monitorServerLink() {
    with(ServerLinkManager) {
        while (isActive) {
            val isFastMode = _linkState.value.isTesting || _linkState.value.isDownloading
            // Clamps the configured heartbeat to between 5 s and 2 min, so 2000 becomes 5000 and
            // 300000 becomes 120000.
            val hbMs = mobileHeartbeatMs.coerceIn(5000L, 120000L)
            // While a speed test or a download is running, the loop polls every 1.5 s instead.
            val delayTimeMs = if (isFastMode) 1500L else hbMs

            try {
                pollServerStats()
                val now = System.currentTimeMillis()
                appContext?.let { ctx ->
                    if (now - lastFleetHeartbeatMs >= hbMs || lastFleetHeartbeatMs == 0L) {
                        // The timestamp only moves forward when registration succeeds, so a failed
                        // attempt is retried on the next pass.
                        if (registerAndroidFleet(ctx)) {
                            lastFleetHeartbeatMs = now
                        }
                    }
                    // Let the firmware relay sync against the ordered server list
                    val settings = SpeedCameraRepository.getInstance(ctx).settings
                    FirmwareRelayManager.maybeAutoSyncAndRelay(ctx, orderedBaseUrls, settings, false)
                }
            } catch (e: Exception) {
                Log.w("ServerLinkManager", "Server link polling exception: ${e.message}")
            }

            delay(delayTimeMs)
        }
    }
}

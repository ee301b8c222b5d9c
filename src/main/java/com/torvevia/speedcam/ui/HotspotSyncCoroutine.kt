/*
 * Runs a hotspot sync through the injected onSyncHotspots function, using the URL held in
 * hotspotsServerUrl at call time. It reports the result through Compose state, setting the busy
 * flag around the suspend call. The message is cleared first, so an old result does not show
 * during the sync.
 */
package com.torvevia.speedcam.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torvevia.speedcam.data.HotspotDao

class HotspotSyncCoroutine(
    private val onSyncHotspots: suspend (String) -> Result<Int>,
    private val hotspotDao: HotspotDao?,
    private val isSyncingHotspots: MutableState<Boolean>,
    private val hotspotSyncMessage: MutableState<String?>,
    private val hotspotsServerUrl: MutableState<String>,
    private val hotspotTotalCount: MutableIntState,
) {
    suspend operator fun invoke() {
        isSyncingHotspots.value = true
        hotspotSyncMessage.value = null
        
        val result = onSyncHotspots(hotspotsServerUrl.value)
        isSyncingHotspots.value = false
        
        if (result.isSuccess) {
            // A success with a null payload is reported as 0 locations.
            val count = result.getOrNull() ?: 0
            hotspotSyncMessage.value = "Synced $count hotspot locations successfully!"
            // The total is only refreshed when a DAO is available
            if (hotspotDao != null) {
                // The total is read again from the DAO rather than taken from count.
                hotspotTotalCount.intValue = hotspotDao.getHotspotsCount()
            }
        } else {
            hotspotSyncMessage.value = "Sync failed: ${result.exceptionOrNull()?.message}"
        }
    }
}

package com.torvevia.speedcam.network

import android.content.Context
import com.torvevia.speedcam.data.SpeedCameraRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private suspend fun syncAndRelayInternal(
    context: Context,
    forceManifest: Boolean,
    forcePush: Boolean,
    baseUrls: List<String>,
    forceScan: Boolean
): Result<String> = withContext(Dispatchers.IO) {
    // The lock makes overlapping calls run one after another, so their pushes and state updates
    // never interleave.
    relayMutex.withLock {
        refreshLocalCacheSnapshot(context)
        val settings = SpeedCameraRepository.getInstance(context).settings
        // Forced calls run even with auto relay off. This early return leaves the relay state
        // untouched.
        if (!forceManifest && !forcePush && !settings.autoOtaRelayEnabled) {
            return@withLock Result.success("Auto relay disabled")
        }

        _relayState.value = _relayState.value.copy(
            running = true,
            lastStatus = if (forceManifest) "Checking Garage Server manifest..." else _relayState.value.lastStatus
        )

        try {
            val now = System.currentTimeMillis()
            // Unless forced, the manifest is fetched at most once per 75 s. For example, a fetch
            // 60 000 ms ago is skipped.
            val shouldFetchManifest = forceManifest || (now - lastManifestFetchMs) >= 75_000L
            val manifestSummary =
                if (shouldFetchManifest) {
                    // A null result still lets the push go ahead with cached firmware instead of
                    // failing the whole relay.
                    fetchAndCacheFromManifest(context, baseUrls, settings)
                        ?: "Server offline \u2014 using cached phone firmware"
                } else {
                    "Using cached phone firmware"
                }

            val pushSummary = discoverAndPushToCarNodes(
                context, settings, forcePush = forcePush, forceScanNetworks = forceScan
            )

            // Blank parts are dropped so the joined status never has empty segments.
            val summary = listOf(manifestSummary, pushSummary).filter { it.isNotBlank() }.joinToString(" | ")
            _relayState.value = _relayState.value.copy(
                running = false,
                pushing = false,
                lastStatus = summary
            )
            Result.success(summary)
        } catch (e: Exception) {
            val msg = "Relay error: ${e.message}"
            // The success and failure paths both clear running and pushing.
            _relayState.value = _relayState.value.copy(running = false, pushing = false, lastStatus = msg)
            Result.failure(e)
        }
    }
}

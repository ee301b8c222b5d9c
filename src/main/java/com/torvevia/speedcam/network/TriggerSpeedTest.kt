/*
 * Runs a one-off speed test and publishes the result through _linkState. It sets isTesting first,
 * which also switches monitorServerLink to fast polling. Then it measures ping, downloads a 512 KB
 * payload, works out throughput and refreshes the stats. On any exception it clears isTesting and
 * shows the error text.
 */
package com.torvevia.speedcam.network

import android.util.Log

internal suspend fun triggerSpeedTest() {
    with(ServerLinkManager) {
        _linkState.value = _linkState.value.copy(
            isTesting = true,
            statusMessage = "Testing server to phone speed..."
        )

        try {
            val detectedLatency = measurePing()
            val testSizeKb = 512
            val (bytesDownloaded, downloadTimeMs) = downloadSpeedPayload(testSizeKb)

            var downMBs = 0f
            var downMbps = 0f
            // Downloads of 20 ms or less leave both rates at 0. For example, 524288 bytes in 500
            // ms gives 0.5 MiB over 0.5 s, which is 1.0 MB/s and 8.0 Mbps.
            if (downloadTimeMs > 20) {
                val durationSec = downloadTimeMs.toFloat() / 1000f
                downMBs = (bytesDownloaded.toFloat() / (1024f * 1024f)) / durationSec
                downMbps = downMBs * 8f
            }

            pollServerStats()

            _linkState.value = _linkState.value.copy(
                isConnected = detectedLatency >= 0,
                isTesting = false,
                pingMs = detectedLatency,
                actualThroughputMbps = downMbps,
                actualThroughputMBs = downMBs,
                lastUpdateEpochMs = System.currentTimeMillis(),
                statusMessage = "Speed test complete • %.1f MB/s (%.1f Mbps)".format(downMBs, downMbps)
            )
        } catch (e: Exception) {
            Log.e("ServerLinkManager", "Speed test failed: ${e.message}")
            // Only the flag and the message change here, so the ping and throughput from earlier
            // runs stay visible.
            _linkState.value = _linkState.value.copy(
                isTesting = false,
                statusMessage = "Speed test error: ${e.message}"
            )
        }
    }
}

/*
 * Suspending action that pushes every item currently in the logs list to the server, streaming
 * progress messages into the banner and then showing the final result.
 */
package com.torvevia.speedcam.ui

import androidx.compose.runtime.MutableState
import com.torvevia.speedcam.network.P4SdLogItem
import com.torvevia.speedcam.network.ServerLinkManager

internal class PushAllLogsAction(
    private val base: String,
    private val vehicleShortName: String,
    private val logs: MutableState<List<P4SdLogItem>>,
    private val statusBanner: MutableState<String>,
    private val isBusy: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        val items = logs.value

        // The progress callback ignores the counts and shows only the message.
        ServerLinkManager.pushAllP4SdLogsToServer(base, items, vehicleShortName) { current, total, msg ->
            statusBanner.value = msg
        }.also { result ->
            val text = result.fold(
                onSuccess = { it },
                onFailure = { "Push All failed: ${it.message}" }
            )
            statusBanner.value = text
        }

        // Cleared after the final banner, though nothing in this class sets it to true.
        isBusy.value = false
    }
}

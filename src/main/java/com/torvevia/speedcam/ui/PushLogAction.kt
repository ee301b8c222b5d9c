/*
 * Callable handler that pushes one P4SdLogItem to the server from the active base in a coroutine,
 * then shows either the server's success text or a failure message in the banner.
 */
package com.torvevia.speedcam.ui

import androidx.compose.runtime.MutableState
import com.torvevia.speedcam.network.P4SdLogItem
import com.torvevia.speedcam.network.ServerLinkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PushLogAction(
    private val item: P4SdLogItem,
    private val scope: CoroutineScope,
    private val activeP4Base: MutableState<String?>,
    private val isBusy: MutableState<Boolean>,
    private val statusBanner: MutableState<String>,
    private val vehicleShortName: String
) : () -> Unit {

    override fun invoke() {
        // No active base means an early return, with busy and banner left untouched.
        val base = activeP4Base.value ?: return
        isBusy.value = true
        statusBanner.value = "Pushing ${item.name} to Garage Server..."

        scope.launch {
            val result = ServerLinkManager.pushP4SdLogToServer(base, item, vehicleShortName)
            // Success shows the returned string as is, while failure prefixes the exception
            // message.
            val text = result.fold(
                onSuccess = { it },
                onFailure = { "Push failed: ${it.message}" }
            )
            statusBanner.value = text
            isBusy.value = false
        }
    }
}

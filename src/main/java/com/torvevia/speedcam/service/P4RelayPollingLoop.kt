/*
 * Calls TelemetryManager.pollP4RelayOnce every 2.5 seconds until the scope is cancelled.
 */
package com.torvevia.speedcam.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class P4RelayPollingLoop {
    suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            TelemetryManager.pollP4RelayOnce()
            kotlinx.coroutines.delay(2500)
        }
    }
}

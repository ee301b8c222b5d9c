package com.torvevia.speedcam.ui

import androidx.compose.runtime.MutableState
import com.torvevia.speedcam.network.CanDiffManager
import com.torvevia.speedcam.network.CanDiffSlot

internal class CaptureSlotAction(private val slot: CanDiffSlot, private val manualHost: MutableState<String>) {
    /**
     * Captures the given slot, using the host text at call time.
     */
    suspend operator fun invoke() {
        CanDiffManager.captureSlot(slot, manualHost.value)
    }
}

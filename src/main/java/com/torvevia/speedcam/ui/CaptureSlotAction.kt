package com.torvevia.speedcam.ui

import androidx.compose.runtime.MutableState
import com.torvevia.speedcam.network.CanDiffManager
import com.torvevia.speedcam.network.CanDiffSlot

internal class CaptureSlotAction(private val manualHost: MutableState<String>) {
    /**
     * Always captures slot ON_1, using the host text at call time.
     */
    suspend operator fun invoke() {
        CanDiffManager.captureSlot(CanDiffSlot.ON_1, manualHost.value)
    }
}

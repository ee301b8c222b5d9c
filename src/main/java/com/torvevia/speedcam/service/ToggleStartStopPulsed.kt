package com.torvevia.speedcam.service

/** Called when P4 accepts the start/stop request. */
internal class ToggleStartStopPulsed(private val onResult: ((Boolean, String) -> Unit)?) {
    suspend operator fun invoke() {
        onResult?.invoke(true, "P4 Relay GPIO 20 pulsed — awaiting 0x221 confirm")
    }
}

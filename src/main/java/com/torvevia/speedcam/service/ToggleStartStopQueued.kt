package com.torvevia.speedcam.service

/** Called when no P4 path accepted the request and the Fleet Server queue is used. */
internal class ToggleStartStopQueued(private val onResult: ((Boolean, String) -> Unit)?) {
    suspend operator fun invoke() {
        onResult?.invoke(true, "Queued P4 Relay override via Garage Server")
    }
}

/*
 * Reports failure with a "wait before toggling again" message to the optional callback, and
 * toggles nothing.
 */
package com.torvevia.speedcam.service

internal class ToggleStartStopTask(private val onResult: ((Boolean, String) -> Unit)?) {
    suspend fun invoke() {
        onResult?.invoke(false, "Wait a moment before toggling again")
    }
}

/*
 * Releases both preview alert managers when Compose disposes the effect that returns this object.
 */
package com.torvevia.speedcam.ui

import androidx.compose.runtime.DisposableEffectResult
import com.torvevia.speedcam.service.AlertToneManager
import com.torvevia.speedcam.service.VoiceAlertManager

class PreviewManagersDisposable(
    private val previewToneManager: AlertToneManager,
    private val previewVoiceManager: VoiceAlertManager
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        previewToneManager.release()
        previewVoiceManager.release()
    }
}

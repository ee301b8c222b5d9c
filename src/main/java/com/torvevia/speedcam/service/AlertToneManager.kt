package com.torvevia.speedcam.service

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Camera alert beeps. While an alert is active a cadence plays bursts of beepRepeatCount beeps with
 * beepPauseMillis between bursts; the pause shrinks as the camera gets closer (the distance the
 * tracking service publishes) and halves when over the limit, which also switches to the warning
 * tone and calls the vibration callback each burst. Muted cameras stay silent.
 */
class AlertToneManager(context: Context) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var cadenceJob: Job? = null
    private var cadenceCameraId: Int? = null
    private val mutedCameraIds = mutableSetOf<Int>()

    // Latest arguments of updateAlertState, read by the running cadence at each burst.
    @Volatile private var overspeed = false
    @Volatile private var repeatCount = 3
    @Volatile private var pauseMillis = 2500L
    @Volatile private var onVibrate: () -> Unit = {}
    @Volatile private var streamType = AudioManager.STREAM_NOTIFICATION
    @Volatile private var volume = 75

    private var toneGenerator: ToneGenerator? = null
    private var toneStream = -1
    private var toneVolume = -1

    fun muteCamera(cameraId: Int) {
        mutedCameraIds.add(cameraId)
        if (cadenceCameraId == cameraId) stopCurrentCadence(fade = false)
    }

    fun isCameraMuted(cameraId: Int?): Boolean = cameraId != null && cameraId in mutedCameraIds

    fun updateAlertState(
        isActive: Boolean,
        cameraId: Int,
        isOverspeed: Boolean,
        volumePercent: Int,
        beepRepeatCount: Int,
        beepPauseMillis: Long,
        overrideSilentMode: Boolean,
        btScoOverride: Boolean,
        onTriggerVibration: () -> Unit
    ) {
        if (!isActive || isCameraMuted(cameraId)) {
            stopCurrentCadence(fade = true)
            return
        }
        overspeed = isOverspeed
        repeatCount = beepRepeatCount.coerceIn(1, 10)
        pauseMillis = beepPauseMillis.coerceIn(200L, 10_000L)
        onVibrate = onTriggerVibration
        streamType = streamFor(overrideSilentMode, btScoOverride)
        volume = volumePercent.coerceIn(0, 100)
        if (cadenceJob?.isActive == true && cadenceCameraId == cameraId) return
        stopCurrentCadence(fade = true)
        cadenceCameraId = cameraId
        cadenceJob = scope.launch {
            while (this.isActive) {
                val over = overspeed
                if (over) onVibrate()
                val tone = if (over) ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD else ToneGenerator.TONE_PROP_BEEP
                val beepMs = if (over) 250 else 150
                repeat(repeatCount) {
                    generator(streamType, volume)?.startTone(tone, beepMs)
                    delay(beepMs + if (over) 120L else 250L)
                }
                delay(nextPauseMillis(over))
            }
        }
    }

    /**
     * The pause scales with the distance left to the warning distance (a quarter of it at the
     * camera), and halves when over the limit.
     */
    private fun nextPauseMillis(over: Boolean): Long {
        val st = SpeedCameraTrackingService.trackingState.value
        val fraction = if (st.distanceMeters < Double.MAX_VALUE && st.effectiveWarningDistanceMeters > 0) {
            (st.distanceMeters / st.effectiveWarningDistanceMeters).coerceIn(0.25, 1.0)
        } else 1.0
        val pause = (pauseMillis * fraction).toLong()
        return if (over) pause / 2 else pause
    }

    fun playAllClearChime(volumePercent: Int, btScoOverride: Boolean) {
        val stream = if (btScoOverride) AudioManager.STREAM_VOICE_CALL else streamType
        generator(stream, volumePercent.coerceIn(0, 100))?.startTone(ToneGenerator.TONE_PROP_ACK, 400)
    }

    /**
     * Ends the cadence. With fade the beep already sounding plays out (and so does a chime just
     * started); without it the tone is cut at once.
     */
    fun stopCurrentCadence(fade: Boolean) {
        cadenceJob?.cancel()
        cadenceJob = null
        cadenceCameraId = null
        if (!fade) toneGenerator?.stopTone()
    }

    fun release() {
        stopCurrentCadence(fade = false)
        scope.cancel()
        toneGenerator?.release()
        toneGenerator = null
    }

    /**
     * Silent mode mutes the notification stream, so overriding it plays on the alarm stream; the
     * Bluetooth override uses the call stream, which follows the SCO link to the car.
     */
    private fun streamFor(overrideSilentMode: Boolean, btScoOverride: Boolean): Int = when {
        btScoOverride -> AudioManager.STREAM_VOICE_CALL
        overrideSilentMode -> AudioManager.STREAM_ALARM
        else -> AudioManager.STREAM_NOTIFICATION
    }

    private fun generator(stream: Int, vol: Int): ToneGenerator? {
        if (toneGenerator == null || toneStream != stream || toneVolume != vol) {
            toneGenerator?.release()
            toneGenerator = try {
                ToneGenerator(stream, vol)
            } catch (e: RuntimeException) {
                Log.w(TAG, "ToneGenerator unavailable", e)
                null
            }
            toneStream = stream
            toneVolume = vol
        }
        return toneGenerator
    }

    companion object {
        private const val TAG = "AlertToneMgr"
    }
}

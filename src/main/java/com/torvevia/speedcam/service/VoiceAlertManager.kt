/*
 * Speaks speed-camera warnings through Android TextToSpeech, limited per camera id, and can send
 * them over a Bluetooth SCO link. The engine starts in the constructor, and onInit sets the ready
 * flag only after language, audio attributes and the utterance listener are in place, so both
 * speak methods stay silent until then. Each message runs requestAudioFocus, then speak; the
 * listener's onDone or onError calls releaseAudioFocus, which gives up focus and, if scoActive,
 * removes the SCO route. setBtScoOverride only changes a flag that the next requestAudioFocus
 * reads.
 */
package com.torvevia.speedcam.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import androidx.core.content.ContextCompat
import com.torvevia.speedcam.data.SpeedCamera
import java.util.Locale
import kotlin.math.roundToInt

class VoiceAlertManager(private val context: Context) : TextToSpeech.OnInitListener {
    /**
     * Created with the application context rather than the caller's, and with this class as init
     * listener, so onInit arrives later.
     */
    private var tts: TextToSpeech? = TextToSpeech(context.applicationContext, this)
    private var isInitialized = false
    /**
     * Camera id mapped to the wall-clock time in ms of its last spoken alert.
     */
    private val lastAlertTimeMap = mutableMapOf<Int, Long>()
    private val alertCooldownMs = 30000L // 30 seconds cooldown per camera
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Holds the outstanding AudioFocusRequest, or null when none is held; it is cast back in
     * releaseAudioFocus.
     */
    private var activeFocusRequest: Any? = null
    /**
     * Volatile because the TTS listener callbacks read these on a different thread from callers.
     */
    @Volatile private var btScoOverrideEnabled: Boolean = false
    @Volatile private var scoActive: Boolean = false

    /**
     * Acts only on a change, and resets the attributes to navigation guidance; SCO attributes are
     * applied per utterance in requestAudioFocus.
     */
    fun setBtScoOverride(enabled: Boolean) {
        if (btScoOverrideEnabled != enabled) {
            btScoOverrideEnabled = enabled
            if (isInitialized) {
                tts?.setAudioAttributes(buildVoiceAttributes(false))
            }
        }
    }

    private fun buildVoiceAttributes(useSco: Boolean): AudioAttributes {
        val usage = if (useSco) AudioAttributes.USAGE_VOICE_COMMUNICATION
                    else AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
        return AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // UK English first; only missing-data or unsupported results fall back to the device
            // default, whose result is not checked.
            val result = tts?.setLanguage(Locale.UK)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts?.setLanguage(Locale.getDefault())
            }
            tts?.setAudioAttributes(buildVoiceAttributes(false))
            tts?.setSpeechRate(1.05f)
            tts?.setPitch(1.0f)

            // Every finished or failed utterance releases focus, pairing with the request made
            // before each speak.
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) { releaseAudioFocus() }
                override fun onError(utteranceId: String?) { releaseAudioFocus() }
            })

            isInitialized = true
            Log.d(TAG, "Text-to-speech initialized with USAGE_ASSISTANCE_NAVIGATION_GUIDANCE")
        } else {
            Log.e(TAG, "Failed to initialize TextToSpeech: status=$status")
        }
    }

    private fun hasBluetoothConnectPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun requestAudioFocus() {
        val audioManager = this.audioManager ?: return
        var useSco = false
        // Below Android S no runtime permission is needed, so the check passes there.
        if (btScoOverrideEnabled && hasBluetoothConnectPermission()) {
            useSco = try {
                // Takes the first SCO device; with none, useSco is false and the mode is never
                // changed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val scoDev = audioManager.getAvailableCommunicationDevices()
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                    when {
                        scoDev != null -> {
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
                            // Refused: the mode goes back, as releaseAudioFocus only restores it after SCO.
                            audioManager.setCommunicationDevice(scoDev).also { if (!it) audioManager.setMode(AudioManager.MODE_NORMAL) }
                        }
                        else -> false
                    }
                } else {
                    // The pre-S path counts as success once these calls return, and any exception
                    // gives false.
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
                    audioManager.startBluetoothSco()
                    audioManager.isBluetoothScoOn = true
                    true
                }
            } catch (e: Exception) {
                Log.w(TAG, "BT SCO voice override failed, using nav guidance", e)
                false
            }
        }
        // Recorded so releaseAudioFocus knows whether there is a route to remove.
        scoActive = useSco
        tts?.setAudioAttributes(buildVoiceAttributes(useSco))
        // Exclusive transient focus on the call-style route, plain transient otherwise.
        val focusGain = if (useSco) AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                        else AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        val req = AudioFocusRequest.Builder(focusGain)
            .setAudioAttributes(buildVoiceAttributes(useSco))
            .build()
        activeFocusRequest = req
        audioManager.requestAudioFocus(req)
    }

    /**
     * Without a held request the focus step does nothing, and SCO teardown runs only when
     * scoActive.
     */
    private fun releaseAudioFocus() {
        (activeFocusRequest as? AudioFocusRequest)?.let {
            audioManager?.abandonAudioFocusRequest(it)
            activeFocusRequest = null
        }
        if (scoActive && audioManager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.clearCommunicationDevice()
                } else {
                    @Suppress("DEPRECATION")
                    audioManager.setBluetoothScoOn(false)
                    audioManager.stopBluetoothSco()
                }
                audioManager.setMode(AudioManager.MODE_NORMAL)
            } catch (_: Exception) { /* best-effort cleanup */ }
            // Cleared even if teardown threw, so a later release does not retry.
            scoActive = false
        }
    }

    fun speakAlert(camera: SpeedCamera, distanceMeters: Int, isOverspeed: Boolean, useKmh: Boolean = false) {
        if (!isInitialized) return

        // The first alert for a camera passes because lastSpoken is 0. If one is spoken at 100000,
        // a call at 120000 is skipped (20000 < 30000) and a call at 130000 speaks.
        val now = System.currentTimeMillis()
        val lastSpoken = lastAlertTimeMap[camera.id] ?: 0L
        
        // Cooldown check so the same camera isn't announced again too soon
        if (now - lastSpoken < alertCooldownMs) {
            return
        }
        // Stored before speaking, so an utterance that fails still blocks the camera for 30 s.
        lastAlertTimeMap[camera.id] = now

        // Round distance to the nearest 50m for smoother, clear speech rendering (e.g. "500 metres" instead of "487 metres")
        val roundedDistance = ((distanceMeters + 25) / 50) * 50
        // With the rounding above, 474 gives 499/50 = 9, so 450; 475 gives 500. Road is used
        // unless it is blank or "Local", and then street is used.
        val location = if (camera.road.isNotBlank() && camera.road != "Local") camera.road else camera.street
        
        // Map types to human-friendly names
        val camTypePhrase = when (camera.kind.lowercase().trim()) {
            "specs", "average" -> "Average speed camera"
            "traffic_light", "red_light", "redlight" -> "Red light and speed camera"
            "mobile" -> "Mobile speed camera van zone"
            else -> "Speed camera"
        }

        // For example, 30 mph gives 48.28, so 48; 70 mph gives 112.65, so 113.
        val limitValue = if (useKmh) (camera.limitMph * 1.60934f).roundToInt() else camera.limitMph
        val unitLabel = if (useKmh) "kilometres per hour" else "miles per hour"

        // The overspeed form gives the unit but no location, and the normal form the reverse.
        val message = if (isOverspeed) {
            "Warning! $camTypePhrase ahead in $roundedDistance metres. Limit is $limitValue $unitLabel. Reduce speed."
        } else {
            "$camTypePhrase ahead in $roundedDistance metres on $location. Limit $limitValue."
        }

        // Focus and any SCO route are set up before speak so the speech starts on that route.
        requestAudioFocus()

        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
        }
        // QUEUE_FLUSH cuts off any alert still playing.
        tts?.speak(message, TextToSpeech.QUEUE_FLUSH, params, "CAM_ALERT_${camera.id}")
    }

    /**
     * Fixed message with no cooldown, using the same focus path as speakAlert.
     */
    fun speakTestAlert(useKmh: Boolean = false) {
        if (!isInitialized) return
        val limitValue = if (useKmh) 50 else 30
        val unitLabel = if (useKmh) "kilometres per hour" else "miles per hour"
        val message = "Test alert. Speed camera ahead in 400 metres. Limit $limitValue $unitLabel."

        requestAudioFocus()

        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
        }
        tts?.speak(message, TextToSpeech.QUEUE_FLUSH, params, "CAM_TEST_ALERT")
    }

    fun release() {
        try {
            // Undoes focus and SCO first, since stop may end speech without onDone; an exception
            // in any step is logged and skips the steps after it.
            releaseAudioFocus()
            tts?.stop()
            tts?.shutdown()
            tts = null
            isInitialized = false
        } catch (e: Exception) {
            Log.e(TAG, "Error shutting down TTS", e)
        }
    }

    companion object {
        private const val TAG = "VoiceAlertMgr"
    }
}

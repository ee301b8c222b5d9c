package com.torvevia.speedcam.car

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Process
import android.service.media.MediaBrowserService
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.TrackingServiceHost
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.idle
import com.torvevia.speedcam.service.SpeedCameraTrackingService
import com.torvevia.speedcam.service.TelemetryManager
import com.torvevia.speedcam.waitUntil
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import stubs.ObdDongle

/**
 * Plays the system's media session service, which Robolectric leaves empty: it keeps the metadata and playback
 * state the app's session publishes, and hands a controller's transport calls to the session's callback.
 */
class MediaSessionSystem(app: Application) {
    /**
     * These are written from the session calls and read by the test. The test also clears metadata
     * so it can catch the next publish.
     */
    @Volatile var metadata: MediaMetadata? = null
    @Volatile var playback: PlaybackState? = null
    /**
     * This is set only when the app creates its session. A transport call that arrives before then
     * fails on the unset lateinit.
     */
    private lateinit var callback: ISessionCallback
    /**
     * Maps each controller call to the callback method of the same name with an "on" prefix:
     * skipToNext becomes onSkipToNext, and sendCustomAction becomes onCustomAction. It passes the
     * call's first argument, then this process's pid and uid, then the remaining arguments. A call
     * with no matching callback method is dropped and gets its default result.
     */
    private val controller = stub(ISessionController::class.java) { m, a ->
        val on = if (m.name == "sendCustomAction") "onCustomAction" else "on" + m.name.replaceFirstChar(Char::uppercase)
        ISessionCallback::class.java.methods.find { it.name == on }
            ?.invoke(callback, a!![0], Process.myPid(), Process.myUid(), *a.drop(1).toTypedArray())
    }
    /**
     * Keeps what the app publishes. Any other session call answers null, which stub turns into the
     * return type's default.
     */
    private val session = stub(ISession::class.java) { m, a ->
        when (m.name) {
            "getController" -> controller
            "setMetadata" -> { metadata = a!![0] as MediaMetadata?; null }
            "setPlaybackState" -> { playback = a!![0] as PlaybackState?; null }
            else -> null
        }
    }

    init {
        // Swaps the manager's binder service for a proxy, so the session the app creates is this
        // one. The callback passed as createSession's second argument is kept for the controller.
        // The test class builds this object as a field, so this runs before setUp creates the
        // service.
        ReflectionHelpers.setField(app.getSystemService(MediaSessionManager::class.java), "mService",
            stub(ISessionManager::class.java) { m, a -> if (m.name == "createSession") session.also { callback = a!![1] as ISessionCallback } else null })
    }

    /** Answers [answer]'s value, else the return type's default (an empty one-element array's element). */
    private fun <T> stub(type: Class<T>, answer: (Method, Array<Any?>?) -> Any?): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, a ->
            when {
                // asBinder always gets a fresh Binder, so framework code that asks these proxies
                // for a binder receives one.
                m.name == "asBinder" -> Binder()
                // For void calls, the answer runs only for what it records. Other calls fall back
                // to the type's default: 0 for an int, false for a boolean, null for an object.
                m.returnType == Void.TYPE -> { answer(m, a); null }
                else -> answer(m, a) ?: java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(m.returnType, 1), 0)
            }
        })
}

/**
 * The media browser service as a media host uses it: found by its intent filter, bound and browsed with the
 * framework's MediaBrowser, its session driven with a MediaController.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpeedCamMediaBrowserServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dongle = ObdDongle().apply { start() }
    private val tracking = TrackingServiceHost(app)
    private val sessions = MediaSessionSystem(app)
    private lateinit var settings: AppSettings
    private lateinit var service: ServiceController<SpeedCamMediaBrowserService>
    private lateinit var browser: MediaBrowser
    private lateinit var controls: MediaController.TransportControls

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val repo = freshRepository()
        settings = repo.settings
        settings.esp32DongleHost = "127.0.0.1:${dongle.port}"
        // By default, tracking.fix places its fixes near bundled camera 5, so setUp waits until
        // that camera is loaded.
        waitUntil("the bundled cameras") { repo.cameras.value.any { it.id == 5 } }
        // single() fails the test unless exactly one service answers the media browser intent.
        val declared = app.packageManager.queryIntentServices(Intent(MediaBrowserService.SERVICE_INTERFACE), 0).single().serviceInfo
        val component = ComponentName(declared.packageName, declared.name)
        service = Robolectric.buildService(SpeedCamMediaBrowserService::class.java).create()
        // Robolectric hands this binder to any bindService for the declared component. That is how
        // MediaBrowser.connect reaches the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(Intent(MediaBrowserService.SERVICE_INTERFACE)))
        browser = MediaBrowser(app, component, MediaBrowser.ConnectionCallback(), null).apply { connect() }
        // The connection completes on the main looper, and the session token read next exists only
        // after it has run.
        idle(0)
        controls = MediaController(app, browser.sessionToken).transportControls
    }

    @After
    fun tearDown() {
        // Undoes setUp: the browser lets go of the service before the service is destroyed. Then
        // telemetry, any running tracking service and the dongle are stopped.
        browser.disconnect()
        service.destroy()
        TelemetryManager.stopAll()
        tracking.service?.destroy()
        dongle.stop()
    }

    /**
     * Read afresh on each use, so every assertion sees the latest telemetry.
     */
    private val tel get() = TelemetryManager.telemetryState.value

    /** What the service sends a subscriber of [parentId]. */
    private fun children(parentId: String): List<MediaBrowser.MediaItem> {
        var loaded = emptyList<MediaBrowser.MediaItem>()
        val subscriber = object : MediaBrowser.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaBrowser.MediaItem>) { loaded = children }
        }
        browser.subscribe(parentId, subscriber)
        // Subscription results arrive on the main looper. If none arrive, the returned list stays
        // empty.
        idle(0)
        browser.unsubscribe(parentId, subscriber)
        return loaded
    }

    private fun dashboard(): Bitmap = sessions.metadata!!.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
    private fun actionNames() = sessions.playback!!.customActions.map { it.name.toString() }

    @Test
    fun browseTreeDashboardAndControlsReachTrackingAndTelemetry() {
        assertEquals("root_telemetry_hud", browser.root)
        assertEquals(listOf("tab_live_gauges", "tab_quick_controls"), children(browser.root).map { it.mediaId })
        val gauges = children("tab_live_gauges")
        assertEquals(6, gauges.size)
        assertTrue(gauges.all { it.isPlayable && it.description.iconBitmap != null })
        assertEquals(listOf("action_toggle_radar", "action_connect_esp32", "action_reset_peaks"),
            children("tab_quick_controls").map { it.mediaId })
        // Runs half a second of main-looper work, so the idle dashboard and paused state are
        // published before they are read.
        idle(500)
        val idleDashboard = dashboard()
        assertEquals(PlaybackState.STATE_PAUSED, sessions.playback!!.state)
        // The pull-sim control and the RPM dial ("Tap for Sim") start the simulation, not the dongle.
        controls.sendCustomAction("action_toggle_sim", null)
        controls.playFromMediaId("item_rpm_dial", null)
        idle(0)
        // The telemetry is neither connected nor connecting, and the dongle has served no frame,
        // so the simulation never touched it.
        assertEquals(listOf(false, 0), listOf(tel.isConnected || tel.statusMessage.startsWith("Connecting"), dongle.framesServed))
        // Tapping the ESP32 control connects the dongle; the dashboard follows the frames TelemetryManager polls.
        controls.playFromMediaId("action_connect_esp32", null)
        idle(0)
        // The dongle's frames come over a loopback socket, so this waits in real time rather than
        // idling the looper.
        waitUntil("the dongle's frames") { tel.isConnected && dongle.framesServed >= 3 }
        idle(500)
        val artist = sessions.metadata!!.getString(MediaMetadata.METADATA_KEY_ARTIST)
        // The artist line must carry some reading the dongle served, in the dashboard's format.
        // For example, 3012.6 rpm and 12.46 V must appear as "3013 RPM" and "12.5V".
        assertTrue(artist, dongle.readings.any { artist.contains("%.0f RPM".format(it.rpm)) && artist.contains("%.1fV".format(it.batteryVoltage)) })
        assertEquals(tel.statusMessage, sessions.metadata!!.getString(MediaMetadata.METADATA_KEY_ALBUM))
        assertFalse(dashboard().sameAs(idleDashboard))
        assertEquals(PlaybackState.STATE_PLAYING, sessions.playback!!.state)
        // Next starts tracking, previous resets the peaks (here and on the dongle), pause stops telemetry.
        controls.skipToNext()
        idle(0)
        // deliver returns the action of each intent the tracking service was sent since the last
        // call; here there is exactly one.
        assertEquals(listOf(SpeedCameraTrackingService.ACTION_START), tracking.deliver())
        controls.skipToPrevious()
        idle(0)
        waitUntil("the dongle's peak reset") { dongle.peakResets == 1 }
        controls.pause()
        idle(0)
        assertFalse(tel.isConnected)
        // A custom action: units. Play redraws the dashboard at once, with no boost now telemetry has stopped.
        controls.sendCustomAction("action_toggle_units", null)
        idle(0)
        assertTrue(settings.usePsiForBoost)
        assertTrue(actionNames().contains("Unit: PSI"))
        // Cleared so the check below sees what play publishes, not the earlier metadata.
        sessions.metadata = null
        controls.play()
        idle(0)
        // Compares only the part of the title before its bullet separator.
        assertEquals("BOOST: 0.0 PSI", sessions.metadata!!.getString(MediaMetadata.METADATA_KEY_TITLE).substringBefore("  •"))
    }

    @Test
    fun radarControlMutesBeforeStoppingAndPlayingFollowsTracking() {
        controls.sendCustomAction("action_toggle_radar", null)
        idle(0)
        assertEquals(listOf(SpeedCameraTrackingService.ACTION_START), tracking.deliver())
        idle(500)
        assertEquals(PlaybackState.STATE_PLAYING, sessions.playback!!.state)
        assertTrue(actionNames().contains("Stop Radar"))
        // While a camera alerts, the radar control mutes it; the dashboard names the camera.
        tracking.fix(80.0)
        controls.sendCustomAction("action_toggle_radar", null)
        idle(0)
        assertEquals(listOf(SpeedCameraTrackingService.ACTION_MUTE_CURRENT), tracking.deliver())
        assertEquals("⚠️ CAM 80m • A133 (40mph)", sessions.metadata!!.getString(MediaMetadata.METADATA_KEY_TITLE))
        // Pause stops telemetry only: with tracking on the session stays playing.
        controls.pause()
        idle(500)
        assertEquals(PlaybackState.STATE_PLAYING, sessions.playback!!.state)
        // Moves the car to 30 m north of the camera, past it on the same course.
        tracking.fix(-30.0)
        controls.skipToNext()
        idle(0)
        assertEquals(listOf(SpeedCameraTrackingService.ACTION_STOP), tracking.deliver())
        idle(500)
        assertEquals(PlaybackState.STATE_PAUSED, sessions.playback!!.state)
        assertEquals("Radar Paused • Tap to Start", children("tab_live_gauges")[4].description.subtitle.toString())
    }
}

package com.torvevia.speedcam.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.ToneGenerator
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.TrackingServiceHost
import com.torvevia.speedcam.awaitFirstRunHotspots
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.idle
import com.torvevia.speedcam.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/**
 * The rules each fix runs through, on the tracking service as ACTION_START leaves it. Fixes go through its
 * own location callback (Play services never call it under Robolectric). Bundled camera 5 is a 40 mph fixed
 * camera on the A133 at 51.8790, 0.9100; first-run hotspot hs-col-001 (A133 Colchester, tier 2) is at
 * 51.8876, 0.9012. The warning distance is the default 100 m.
 */
@RunWith(RobolectricTestRunner::class)
class SpeedCameraTrackingServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var settings: AppSettings
    private val tracking = TrackingServiceHost(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val state get() = SpeedCameraTrackingService.trackingState.value

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val repo = freshRepository()
        settings = repo.settings
        repo.awaitFirstRunHotspots()
        tracking.service = Robolectric.buildService(SpeedCameraTrackingService::class.java,
            Intent().setAction(SpeedCameraTrackingService.ACTION_START)).create().startCommand(0, 1)
    }

    @After
    fun tearDown() {
        tracking.service?.destroy()
    }

    private fun alertTitle() = notifications.getNotification(1002)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun onlyACameraAheadAndApproachingAlerts() {
        // (metres south, course) -> camera alerting: north toward it, then turned round, then past it heading on.
        assertEquals(5, tracking.fix(80.0).takeIf { it.isAlertActive }?.nearestCamera?.id)
        assertNull(tracking.fix(80.0, bearing = 180f).nearestCamera)
        assertNull(tracking.fix(-30.0).nearestCamera)
        // Heading north but 20 m further away than the last fix: not approaching.
        tracking.fix(60.0)
        assertNull(tracking.fix(80.0).nearestCamera)
        // Directional alerts off: the nearest camera alerts whichever way the driver faces.
        settings.directionalAlertsEnabled = false
        assertEquals(5, tracking.fix(80.0, bearing = 180f).takeIf { it.isAlertActive }?.nearestCamera?.id)
        settings.directionalAlertsEnabled = true
        // A hotspot behind the driver does not alert; ahead it does (its cache loads in the background).
        assertNull(tracking.fix(-60.0, lat = 51.8876, lon = 0.9012).activeHotspotAlert)
        waitUntil("the hotspot cache") { tracking.fix(60.0, lat = 51.8876, lon = 0.9012).activeHotspotAlert != null }
        assertEquals("HIGH RISK HOTSPOT 60", state.activeHotspotAlert!!.let { "${it.tierLabel} ${it.distanceMetres}" })
    }

    @Test
    fun overspeedFollowsTheToleranceSetting() {
        // (tolerance mode, mph) -> over the 40 mph limit
        val cases = listOf(
            "0" to 41f to true, "0" to 39f to false,
            "2mph" to 41.5f to false, "2mph" to 43f to true,
            "10pct" to 43f to false, "10pct" to 45f to true,
            "10pct_plus_2" to 45f to false, "10pct_plus_2" to 47f to true
        )
        for ((c, over) in cases) {
            settings.overspeedToleranceMode = c.first
            assertEquals("$c", over, tracking.fix(60.0, mph = c.second).isOverspeed)
        }
        assertEquals("⚠️ SPEED CAMERA AHEAD (60m) - OVER LIMIT!", alertTitle())
        // Over the limit the beeps use the warning tone.
        ShadowToneGenerator.reset()
        idle(3_000)
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        assertTrue(ShadowToneGenerator.getPlayedTones().all { it.type() == ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD })
    }

    @Test
    fun passingTheCameraGivesTheAllClear() {
        tracking.fix(90.0)
        tracking.fix(50.0)
        assertTrue(state.isAlertActive)
        assertEquals("⚠️ Speed Camera Ahead (50m)", alertTitle())
        ShadowToneGenerator.reset()
        assertFalse(tracking.fix(-30.0).isAlertActive)
        assertNull(alertTitle())
        // One chime, then silence: the cadence has stopped and a second clear fix does not chime again.
        tracking.fix(-70.0)
        idle(5_000)
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK), ShadowToneGenerator.getPlayedTones().map { it.type() })
    }
}

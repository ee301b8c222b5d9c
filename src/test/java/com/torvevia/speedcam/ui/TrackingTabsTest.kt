/*
 * Drives the app's main activity under Robolectric through the Overview, Radar and camera-list
 * tabs. After each step it checks the tracking service's state, notifications, tones, speech,
 * toasts and the repository. The rule chain grants permissions and loads the first-run cameras
 * before the activity rule launches, then destroys any service still running afterwards.
 * TrackingServiceHost stands in for the system: deliverToService passes on the intents the app
 * sent, and fixes reach the service through tracking.fix. A UI action that starts or stops the
 * service is therefore followed by a delivery before its effect is asserted. Assertions read the
 * shared SpeedCameraTrackingService.trackingState and the Compose semantics tree.
 */
package com.torvevia.speedcam.ui

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.StandIns
import com.torvevia.speedcam.TrackingServiceHost
import com.torvevia.speedcam.awaitFirstRunHotspots
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.grantStartPermissions
import com.torvevia.speedcam.idle
import com.torvevia.speedcam.service.SpeedCameraTrackingService
import com.torvevia.speedcam.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import stubs.GarageServer

/**
 * Part 6's jobs from the launcher: Overview, Radar and the camera list driving the tracking service. The
 * test plays the system's part for the service (each intent the app sends reaches one running instance);
 * location fixes go through the service's own callback, or come from its simulate action.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class TrackingTabsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var repo: SpeedCameraRepository
    /**
     * Null until the host's callback runs on service creation; the simulation test reads the
     * spoken text through its shadow.
     */
    private var tts: TextToSpeech? = null
    // Its text-to-speech engine reports ready once the service is created, as a device's does once bound.
    private val tracking = TrackingServiceHost(app) {
        // The last engine created is the one the service just made, so it is the one later checked
        // with lastSpokenText.
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }
    /**
     * Null while no instance runs, which is how the stop assertions tell that the service is gone.
     */
    private val service get() = tracking.service
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Before the activity starts: the permissions it asks for are granted, the first-run cameras loaded. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs outside the compose rule, so permissions and cameras are in place before
        // MainActivity starts.
        override fun before() {
            app.grantStartPermissions()
            repo = freshRepository()
            repo.awaitFirstRunHotspots()
        }

        override fun after() {
            // Destroys an instance a test left running so it does not outlive the test.
            service?.destroy()
        }
    }).around(compose)

    /**
     * Reads the flow's current value at the moment of the assertion, so callers wait for idle
     * first.
     */
    private val state get() = SpeedCameraTrackingService.trackingState.value
    /**
     * getNotification on this shadow answers null for an id no longer posted, which the stop
     * checks rely on.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun tag(tag: String) = compose.onNodeWithTag(tag)

    /** Each intent the app sent the tracking service reaches it. */
    private fun deliverToService() {
        tracking.deliver()
        // Lets the UI recompose from whatever state the delivered intents changed.
        compose.waitForIdle()
    }

    /**
     * Every click is followed by a delivery, so a button that sends an intent to the service takes
     * effect before the next assertion.
     */
    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        deliverToService()
    }

    /** A fix [south] metres south of ([lat], [lon]), heading north at 38 mph. */
    private fun fix(south: Double, lat: Double, lon: Double) {
        // Two fixes 90 then 60 m south of one point are 30 m apart, which is the trip distance the
        // mute test expects.
        tracking.fix(south, lat = lat, lon = lon)
        compose.waitForIdle()
    }

    /** The titles of the camera cards, top to bottom (each card reads limit, title, town, type[, distance]). */
    private fun listedCameras() = compose.onAllNodes(hasClickAction() and SemanticsMatcher("a camera card") {
        (it.config.getOrNull(SemanticsProperties.Text)?.size ?: 0) >= 3
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text][1].text }

    @Test
    fun startAndStopFromOverviewRadarAndTheNotification() {
        tag("tracking_status").assertTextEquals("TRACKING STOPPED")
        click("START TRACKING")
        tag("tracking_status").assertTextEquals("TRACKING ACTIVE")
        // 1001 is the foreground notification; camera alerts are posted under 1002 instead.
        assertEquals(1001, shadowOf(service!!.get()).lastForegroundNotificationId)
        assertEquals("Speed Camera Radar", notifications.getNotification(1001).extras.getString(Notification.EXTRA_TITLE))

        // Uses performClick rather than click, so no delivery follows the tab switch.
        compose.onNodeWithText("Radar").performClick()
        click("STOP TRACKING")
        // Both the service and its notification must be gone after Stop.
        assertNull(service)
        assertNull(notifications.getNotification(1001))
        tag("tracking_status").assertTextEquals("TRACKING STOPPED")

        click("START TRACKING")
        // Started again while it tracks: the wake lock it holds is kept, and the stop releases it.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        // A second start request while tracking is already active.
        SpeedCameraTrackingService.start(app)
        deliverToService()
        // Fires the pending intent behind the notification's Stop action, then hands the resulting
        // intent to the service.
        notifications.getNotification(1001).actions.single { it.title.toString() == "Stop" }.actionIntent.send()
        deliverToService()
        assertNull(service)
        assertFalse(wakeLock.isHeld || ShadowPowerManager.getLatestWakeLock().isHeld)
        tag("tracking_status").assertTextEquals("TRACKING STOPPED")
    }

    @Test
    fun simulatingAnApproachFromTheCameraListAlertsOnRadar() {
        // Enabled before simulating so the approach produces speech to assert.
        repo.settings.voiceAlertsEnabled = true
        tag("overview_camera_list").performClick()
        compose.onNodeWithText("A133 (Clingoe Hill)").performClick()
        click("Simulate Approach")
        tag("tracking_status").assertTextEquals("SIMULATION ACTIVE")
        tag("radar").assertExists()

        // A fix a second from 580 m out; the 13th, 82 m out, is inside the 100 m warning distance.
        idle(12_500)
        compose.waitForIdle()
        // Camera id 5 is nearest, the alert is on, and overspeed stays off.
        assertEquals(listOf(5, true, false), listOf(state.nearestCamera?.id, state.isAlertActive, state.isOverspeed))
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_PROP_BEEP })
        // The spoken distance is the 100 m warning distance, while the notification and the card
        // show the measured 82 m.
        assertEquals("Speed camera ahead in 100 metres on A133. Limit 40.", shadowOf(tts).lastSpokenText)
        assertEquals("⚠️ Speed Camera Ahead (82m)", notifications.getNotification(1002).extras.getString(Notification.EXTRA_TITLE))
        tag("camera_alert").assertTextEquals("CAMERA AHEAD")
        tag("nearest_camera_distance").assertTextEquals("Fixed Gatso / Truvelo • 82 m ahead")
    }

    @Test
    fun muteSilencesTheCameraAndResetZeroesTheTrip() {
        click("START TRACKING")
        compose.onNodeWithText("Radar").performClick()
        // 90 then 60 m south of the point, both at 38 mph: 30 m of trip, and the second fix is 60
        // m out.
        fix(90.0, 51.8790, 0.9100)
        fix(60.0, 51.8790, 0.9100)
        tag("camera_alert").assertTextEquals("CAMERA AHEAD")
        tag("tracking_speed").assertTextEquals("38")
        assertEquals(30.0, state.tripDistanceMeters, 0.5)

        click("Mute Camera")
        // Beep count before the next fix, so any new tone after muting would show as a difference.
        val beeps = ShadowToneGenerator.getPlayedTones().size
        fix(40.0, 51.8790, 0.9100)
        idle(5_000)
        compose.waitForIdle()
        // Another fix and five idle seconds add no tone once the camera is muted.
        assertEquals(beeps, ShadowToneGenerator.getPlayedTones().size)
        tag("camera_alert").assertTextEquals("CAMERA AHEAD (MUTED)")

        // Every fix is 38 mph, so both the maximum and the average read 38.
        assertEquals(2, compose.onAllNodes(hasTextExactly("38 MPH")).fetchSemanticsNodes().size) // MAX and AVG
        click("Reset Trip")
        // Distance is compared as a Double and the speeds as Floats, matching the state's types.
        assertEquals(listOf(0.0, 0f, 0f), listOf(state.tripDistanceMeters, state.maxSpeedMph, state.avgSpeedMph))
        assertEquals(2, compose.onAllNodes(hasTextExactly("0 MPH")).fetchSemanticsNodes().size)
    }

    @Test
    fun aFixNearAStoredHotspotRaisesTheHotspotAlert() {
        // The auto-sync at start stores the garage server's hotspots; Robolectric's network reports no
        // internet until told.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Adds the internet capability to the active network so the sync at start goes ahead.
        val network = connectivity.activeNetwork
        shadowOf(connectivity).setNetworkCapabilities(network,
            connectivity.getNetworkCapabilities(network)!!.also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // Limit 50, tier SCHEDULED_ACTIVE, risk 3 and 9 deployments, with a note.
        val kelvedon = GarageServer.Hotspot("hs-kel-001", "A12 Kelvedon", 51.8400, 0.7000, 50, "SCHEDULED_ACTIVE", 3, 9, "Layby northbound")
        StandIns.garage.hotspots += kelvedon
        try {
            click("START TRACKING")
            // The sync finishes at its own pace; each pass sends another fix 60 m south until the
            // alert state appears.
            waitUntil("the synced hotspot") {
                fix(60.0, kelvedon.lat, kelvedon.lon)
                state.activeHotspotAlert != null
            }
            // The on-screen text puts a space before "m"; the notification text does not.
            tag("hotspot_alert").assertTextEquals("ACTIVE DEPLOYMENT: A12 Kelvedon (60 m)")
            assertEquals("ACTIVE DEPLOYMENT: A12 Kelvedon (60m)",
                notifications.getNotification(1001).extras.getString(Notification.EXTRA_TEXT))
        } finally {
            StandIns.garage.hotspots -= kelvedon
        }
    }

    @Test
    fun cameraListFiltersSortsShowsDetailsOpensMapsAndRemovesACustomPin() {
        // A pin near Norwich, given id 90001: inside the hotspots' id range, yet no hotspot.
        repo.addCustomCamera(52.6200, 1.2900, "mobile", 30, "", "Unthank Road", "")
        click("START TRACKING")
        // The fix is 0.01° east of the pin, about 680 m at this latitude, so the pin lists first.
        fix(0.0, 52.6200, 1.3000)
        tag("overview_camera_list").performClick()

        // Nearest first from the fix.
        assertEquals(listOf("Reported Site (Unthank Road)", "A147 (Riverside Road)", "A140 Norwich (Mobile Camera Layby)",
            "A1214 (London Road)", "A1156 Ipswich (Layby by the retail park)", "A133 Colchester (Layby eastbound)",
            "A1124 (Lexden Road)", "A133 (Clingoe Hill)", "A12"), listedCameras())
        // The hotspot chip keeps only the three hotspot cards, in the same distance order.
        compose.onNodeWithText("Hotspots (3)").performClick()
        assertEquals(listOf("A140 Norwich (Mobile Camera Layby)", "A1156 Ipswich (Layby by the retail park)",
            "A133 Colchester (Layby eastbound)"), listedCameras())
        compose.onNodeWithText("Mobiles (5)").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("ips")
        // "ips" also keeps A1214 (London Road), so the search matches more than the title.
        assertEquals(listOf("A1214 (London Road)", "A1156 Ipswich (Layby by the retail park)"), listedCameras())
        // The chip row is the node with a horizontal scroll range; Custom Pins sits off screen
        // until scrolled to.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)) // the chip row
            .performScrollToNode(hasText("Custom Pins (1)"))
        compose.onNodeWithText("Custom Pins (1)").performClick()
        // The "ips" search still applies, so the pin chip shows nothing until the search is
        // cleared.
        assertEquals(emptyList<String>(), listedCameras())
        compose.onNodeWithContentDescription("Clear search").performClick()

        compose.onNodeWithText("Reported Site (Unthank Road)").performClick()
        compose.onNodeWithText("Speed Limit: 30 MPH").assertExists()
        click("Open in Maps")
        val maps = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        // Coordinates print without trailing zeros, and the label's spaces are encoded as %20.
        assertEquals("geo:52.62,1.29?q=52.62,1.29(Reported%20Site%20(Unthank%20Road)%20(30%20mph))", maps.dataString)
        click("Remove Custom Pin")
        assertEquals(emptyList<String>(), listedCameras())
        // Removing the pin clears it from the repository too, not only from the list.
        assertTrue(repo.cameras.value.none { it.isUserAdded })
    }

    @Test
    @Config(qualifiers = "w320dp-h1800dp") // wider, a dialog holding a text field never idles under Robolectric (robolectric#8460)
    fun customPinsAddedOnRadarAtTheFixAreListedKeptAndAlert() {
        compose.onNodeWithText("Radar").performClick()
        compose.onNodeWithText("Pin Camera Here").performClick()
        // With no fix yet, the button only shows a toast and opens no dialog.
        assertEquals("No GPS fix yet: start tracking to pin a camera", ShadowToast.getTextOfLatestToast())
        compose.onNode(isDialog()).assertDoesNotExist()

        // One pin given a kind, limit and road, one left at the dialog's choices, each at the fix it was made on.
        click("START TRACKING")
        fix(0.0, 52.6200, 1.2900)
        compose.onNodeWithText("Pin Camera Here").performClick()
        compose.onNodeWithText("Mobile").performClick()
        // Restricted to the dialog so a "50" elsewhere on screen is not clicked.
        compose.onNode(hasText("50") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Unthank Road")
        compose.onNodeWithText("Add Pin").performClick()
        // Moves 0.02° north before the second pin, which keeps the dialog's default kind, limit
        // and road.
        fix(0.0, 52.6400, 1.2900)
        compose.onNodeWithText("Pin Camera Here").performClick()
        compose.onNodeWithText("Add Pin").performClick()
        // The pin made later, at 52.64, comes first in the repository's list.
        val pins = listOf(listOf(52.64, 1.29, "fixed", 30, "Reported Site"), listOf(52.62, 1.29, "mobile", 50, "Unthank Road"))
        fun pinned(r: SpeedCameraRepository) = r.cameras.value.filter { it.isUserAdded }.map { listOf(it.lat, it.lon, it.kind, it.limitMph, it.road) }
        assertEquals(pins, pinned(repo))

        // A pin alerts on approach like any camera.
        fix(90.0, 52.6200, 1.2900)
        fix(60.0, 52.6200, 1.2900)
        tag("camera_alert").assertTextEquals("CAMERA AHEAD")
        assertEquals("Unthank Road", state.nearestCamera?.road)

        compose.onNodeWithText("Overview").performClick()
        tag("overview_camera_list").performClick()
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performScrollToNode(hasText("Custom Pins (2)"))
        compose.onNodeWithText("Custom Pins (2)").performClick()
        // Nearest first from the last fix, 60 m south of the Unthank Road pin.
        assertEquals(listOf("Unthank Road", "Reported Site"), listedCameras())
        // Still there when the app starts again.
        assertEquals(pins, pinned(freshRepository()))
    }
}

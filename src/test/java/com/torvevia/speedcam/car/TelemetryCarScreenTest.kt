package com.torvevia.speedcam.car

import android.Manifest
import android.app.Application
import android.content.Intent
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.Action
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Template
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.TrackingServiceHost
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.idle
import com.torvevia.speedcam.service.SpeedCameraTrackingService
import com.torvevia.speedcam.service.TelemetryManager
import com.torvevia.speedcam.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ObdDongle

/**
 * The car app as the car host runs it (app-testing's TestCarContext plays the host): the host finds the car app
 * service in the manifest, opens its session and starts it; the screen's templates are what it draws.
 */
@RunWith(RobolectricTestRunner::class)
class TelemetryCarScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dongle = ObdDongle().apply { start() }
    private val tracking = TrackingServiceHost(app)
    private val carContext = TestCarContext.createCarContext(app)
    private lateinit var templates: ScreenController

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val repo = freshRepository()
        repo.settings.esp32DongleHost = "127.0.0.1:${dongle.port}"
        waitUntil("the bundled cameras") { repo.cameras.value.any { it.id == 5 } }
        val declared = app.packageManager.queryIntentServices(Intent("androidx.car.app.CarAppService"), 0)
        assertEquals(listOf(SpeedCamCarAppService::class.java.name), declared.map { it.serviceInfo.name })
        val session = Robolectric.buildService(SpeedCamCarAppService::class.java).create().get().onCreateSession()
        SessionController(session, carContext, Intent()).moveToState(Lifecycle.State.CREATED)
        // The host starts the app's lifecycle; the session's first screen starts with it.
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.STARTED
        templates = ScreenController(carContext.getCarService(TestScreenManager::class.java).top)
    }

    @After
    fun tearDown() {
        TelemetryManager.stopAll()
        tracking.service?.destroy()
        dongle.stop()
    }

    private val tel get() = TelemetryManager.telemetryState.value
    private val radar get() = SpeedCameraTrackingService.trackingState.value

    /** The template the screen returns on its next refresh (it invalidates every 400 ms). */
    private fun shown(): Template {
        idle(400)
        return templates.templatesReturned.last()
    }

    private fun tiles() = (shown() as GridTemplate).singleList!!.items.map { it as GridItem }
    private fun GridItem.line() = "$title | $text"

    private fun tap(tile: Int) = tiles()[tile].onClickDelegate!!.sendClick(object : OnDoneCallback {})
    private fun Action.tap() = onClickDelegate!!.sendClick(object : OnDoneCallback {})

    @Test
    fun gridShowsTheDongleAndItsRadarTileRunsTracking() {
        assertEquals(6, tiles().size)
        // Stopped and started again (the app backgrounded and back), one loop still refreshes the screen:
        // at 0, 400 ... 2000 ms.
        repeat(2) {
            carContext.lifecycleOwner.registry.currentState = Lifecycle.State.CREATED
            carContext.lifecycleOwner.registry.currentState = Lifecycle.State.STARTED
        }
        val drawn = templates.templatesReturned.size
        idle(2000)
        assertEquals(6, templates.templatesReturned.size - drawn)
        // The RPM tile connects the dongle; the grid then shows the frames TelemetryManager polls from it.
        tap(3)
        waitUntil("the dongle's frames") { tel.isConnected && dongle.framesServed >= 3 }
        val shown = tiles()
        assertTrue(shown[3].line(), dongle.readings.any {
            shown[3].title.toString() == "%.0f RPM".format(it.rpm) && shown[5].title.toString() == "BATT: %.2f V".format(it.batteryVoltage)
        })
        // The boost tile resets the peaks, here and on the dongle.
        tap(0)
        waitUntil("the dongle's peak reset") { dongle.peakResets == 1 }
        // The radar tile starts tracking, mutes the camera alerting, and stops tracking.
        assertEquals("Tap to Start Radar", tiles()[4].text.toString())
        tap(4)
        assertEquals(listOf(SpeedCameraTrackingService.ACTION_START), tracking.deliver())
        assertEquals("Radar Clear (${radar.totalCamerasLoaded} cams)", tiles()[4].text.toString())
        tracking.fix(80.0)
        assertEquals("⚠️ CAM 80m | A133 (40mph)", tiles()[4].line())
        tap(4)
        assertEquals(listOf(SpeedCameraTrackingService.ACTION_MUTE_CURRENT), tracking.deliver())
        assertTrue(radar.isCurrentCameraMuted)
        tracking.fix(-30.0)
        tap(4)
        assertEquals(listOf(SpeedCameraTrackingService.ACTION_STOP), tracking.deliver())
        assertEquals(listOf(false, null), listOf(radar.isTracking, tracking.service))
    }

    @Test
    fun rowsViewPaneBuildsAndItsActionsToggleRadarAndDongle() {
        // The battery tile opens the rows view: the pane template is built (one titled action in its strip).
        tap(5)
        val pane = shown() as PaneTemplate
        assertEquals(listOf("Dial Grid", null), pane.actionStrip!!.actions.map { it.title?.toString() })
        assertEquals(listOf("Start Radar", "Connect ESP32 OBD"), pane.pane.actions.map { it.title.toString() })
        pane.pane.actions[0].tap()
        assertEquals(listOf(SpeedCameraTrackingService.ACTION_START), tracking.deliver())
        // While a camera alerts, the radar action mutes it.
        tracking.fix(80.0)
        (shown() as PaneTemplate).pane.actions[0].let { assertEquals("Mute Camera", it.title.toString()); it.tap() }
        assertEquals(listOf(SpeedCameraTrackingService.ACTION_MUTE_CURRENT), tracking.deliver())
        assertEquals("Camera Muted", (shown() as PaneTemplate).pane.actions[0].title.toString())
        // The OBD action connects the dongle, then (connected) disconnects it.
        (shown() as PaneTemplate).pane.actions[1].tap()
        waitUntil("the dongle's frames") { tel.isConnected && dongle.framesServed >= 2 }
        val rows = (shown() as PaneTemplate).pane
        assertEquals("Disconnect OBD", rows.actions[1].title.toString())
        assertTrue(rows.rows[1].texts[0].toString(), rows.rows[1].texts[0].toString().contains("ESP32-S3 Live CAN Connected"))
        rows.actions[1].tap()
        assertEquals(false, tel.isConnected)
        // "Dial Grid" goes back to the grid, whose strip also holds one titled action.
        (shown() as PaneTemplate).actionStrip!!.actions[0].tap()
        val grid = shown() as GridTemplate
        assertEquals(listOf("Connect OBD", null), grid.actionStrip!!.actions.map { it.title?.toString() })
    }
}

/*
 * Launches MainActivity through ActivityScenario as the launcher would and checks the app shell.
 * It covers tab navigation and back handling, the bar or rail layout and theme driven by settings,
 * the Diag badge, the Application's start-up work and the first-run permission request. Each test
 * instance gets a fresh settings repository before any launch, and tests write settings directly
 * to steer the running UI. Layout is judged from tab bounds in the semantics tree. Theme and label
 * contrast are measured from pixels of the window bitmap, drawn under native graphics mode.
 */
package com.torvevia.speedcam.ui

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.graphics.Color
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.R
import com.torvevia.speedcam.SpeedCamApplication
import com.torvevia.speedcam.StandIns
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.grantStartPermissions
import com.torvevia.speedcam.isTab
import com.torvevia.speedcam.network.ServerLinkManager
import com.torvevia.speedcam.service.DiagnosticAlertManager
import com.torvevia.speedcam.service.SpeedCameraTrackingService
import com.torvevia.speedcam.startPermissions
import com.torvevia.speedcam.waitUntil
import com.torvevia.speedcam.windowBitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Part 9: the app's start. The Application (StandInApplication, pointed at the stand-ins) and ui.MainActivity
 * launched as the launcher does, its shell walked through the Compose semantics tree; what only shows as
 * pixels (the theme) is read from the window drawn with Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * An empty rule launches nothing itself. Each test launches through launch, so it can set
     * settings first and can close or relaunch the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Created per test instance, so the settings are fresh before launch is called.
     */
    private val settings: AppSettings = freshRepository().settings
    /**
     * The order matters: assertLayout expects the tabs to be laid out in exactly this sequence.
     */
    private val tabs = listOf("Overview", "Radar", "Gauges", "Diag", "Hub", "Settings")

    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    private fun tab(label: String) = compose.onNode(isTab(label))
    /**
     * Window bounds put all tabs on shared axes, so their positions can be compared.
     */
    private fun tabBounds(): List<Rect> = tabs.map { tab(it).fetchSemanticsNode().boundsInWindow }

    /** A bottom bar lays the six tabs out in one row, a rail in one column. */
    private fun assertLayout(rail: Boolean) {
        val b = tabBounds()
        // A rail needs equal left edges and strictly rising tops. A bar needs equal tops and
        // strictly rising lefts. For example, lefts 0, 68, 137 on one top pass, while any tab on a
        // second row fails because its top differs.
        if (rail) assertTrue("rail: $b", b.all { it.left == b[0].left } && b.zipWithNext().all { (a, c) -> c.top > a.top })
        else assertTrue("bar: $b", b.all { it.top == b[0].top } && b.zipWithNext().all { (a, c) -> c.left > a.left })
    }

    /**
     * Idling before and after lets pending composition settle and lets the back callback's
     * navigation land before the next assertion.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) {
        compose.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun phoneShellWalksEveryTabAndBothSubpagesWithBack() {
        val scenario = launch()
        assertLayout(rail = false)
        tab("Overview").assertIsSelected()
        // The map keeps insertion order, so the loop ends on Overview, where the camera-list
        // shortcut used next lives.
        val screens = mapOf(
            "Radar" to { compose.onNodeWithTag("radar_mute") }, "Gauges" to { compose.onNodeWithContentDescription("Gauge settings") },
            "Diag" to { compose.onNodeWithText("Vehicle Diagnostics") }, "Hub" to { compose.onNodeWithTag("hub_pane_AI_HUB") },
            "Settings" to { compose.onNodeWithTag("sync_cameras") }, "Overview" to { compose.onNodeWithTag("overview_camera_list") })
        for ((label, screen) in screens) {
            tab(label).performClick()
            tab(label).assertIsSelected()
            screen().assertExists()
        }
        // Top-level tabs leave back to the system; subpages take it.
        scenario.onActivity { assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks()) }

        // 6 Camera list from Overview's shortcut; the header chevron returns to Overview.
        compose.onNodeWithTag("overview_camera_list").performClick()
        // A substring match, because the header's count depends on the stored cameras.
        compose.onNodeWithText("Speed Cameras (", substring = true).assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        tab("Overview").assertIsSelected()
        compose.onNodeWithTag("overview_camera_list").performClick()
        // Opens the list again to cover the system back path as well as the header chevron.
        back(scenario)
        tab("Overview").assertIsSelected()

        // 7 Gauge settings from the Gauges tab's gear; the system back returns to Gauges.
        tab("Gauges").performClick()
        compose.onNodeWithContentDescription("Gauge settings").performClick()
        compose.onNodeWithText("Gauge Settings").assertExists()
        // On the subpage a callback is enabled, the counterpart of the earlier check on the
        // top-level tabs.
        scenario.onActivity { assertTrue(it.onBackPressedDispatcher.hasEnabledCallbacks()) }
        back(scenario)
        tab("Gauges").assertIsSelected()
        compose.onNodeWithContentDescription("Gauge settings").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        tab("Gauges").assertIsSelected()

        // A layout chosen in the settings while the app runs: the rail, on the same tab.
        settings.uiLayoutMode = "tablet"
        compose.waitForIdle()
        assertLayout(rail = true)
        tab("Gauges").assertIsSelected()
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    fun wideScreenRailThemeAndStartTabFollowTheSettings() {
        // A var because the start-tab loop below closes and relaunches the activity.
        var scenario = launch()
        assertLayout(rail = true)
        tab("Gauges").assertIsSelected() // auto: a tablet opens on Gauges
        tab("Hub").performClick()
        tab("Hub").assertIsSelected()

        // The theme follows themeMode while the activity runs (dark by default): the rail's surface.
        fun railShade() = scenario.windowBitmap().let { it.getPixel(2, it.height - 2) }.let { Color.red(it) + Color.green(it) + Color.blue(it) }
        // Each tab label stands out from its bar: the contrast of its strongest pixel with the bar at its corner.
        fun assertLabelsReadable() = scenario.windowBitmap().let { window ->
            for (label in tabs) {
                // Matches the label text in the unmerged tree under a node with the Tab role, so
                // the bounds are those of the text itself and not of the whole tab.
                val b = compose.onNode(hasText(label) and hasAnyAncestor(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)), useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
                // The pixel at the label's top-left corner is taken as the bar colour. Adding 0.05
                // to each luminance follows the WCAG contrast ratio.
                val bar = Color.luminance(window.getPixel(b.left.toInt(), b.top.toInt())) + 0.05f
                // The contrast is the largest ratio, taken either way round, between any pixel in
                // the label's box and the bar, so lighter and darker text both count. White text
                // on black gives 1.05 / 0.05 = 21.
                val contrast = (b.left.toInt() until b.right.toInt()).maxOf { x -> (b.top.toInt() until b.bottom.toInt()).maxOf { y ->
                    (Color.luminance(window.getPixel(x, y)) + 0.05f).let { maxOf(it / bar, bar / it) } } }
                // 4.5 is the WCAG minimum ratio for normal-size text.
                assertTrue("$label: contrast $contrast", contrast > 4.5f)
            }
        }
        // railShade sums the red, green and blue of the pixel two in from the window's bottom-left
        // corner, on a scale of 0 to 765. Below 150 means a dark surface and above 600 a light
        // one; pure white gives 765.
        assertTrue(railShade() < 150)
        assertLabelsReadable()
        settings.themeMode = "light"
        compose.waitForIdle()
        // The light theme must apply without a relaunch.
        assertTrue(railShade() > 600)
        assertLabelsReadable()

        // The phone layout chosen in the settings wins over the wide screen, on the same tab.
        settings.uiLayoutMode = "phone"
        compose.waitForIdle()
        assertLayout(rail = false)
        tab("Hub").assertIsSelected()
        assertLabelsReadable()

        // The start tab on the next launches: auto on the phone layout, gauges, then overview on the rail.
        for ((mode, layout, expected) in listOf(Triple("auto", "phone", "Overview"), Triple("gauges", "phone", "Gauges"), Triple("overview", "auto", "Overview"))) {
            scenario.close()
            settings.startupTabMode = mode
            settings.uiLayoutMode = layout
            scenario = launch()
            tab(expected).assertIsSelected()
        }
        // The last round left the layout on auto, so the wide screen shows the rail again.
        assertLayout(rail = true)
    }

    @Test
    fun diagBadgeCountsTheUnacknowledgedHubAlerts() {
        launch()
        // A Tab-role node with a "Diag" text somewhere below it, so only texts inside the Diag tab
        // are considered.
        val diagTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab) and hasAnyDescendant(hasText("Diag"))
        fun badge(): List<String> {
            compose.waitForIdle()
            // Collects the texts under the Diag tab and removes the label itself, leaving the
            // badge text. An empty list means no badge is drawn.
            return compose.onAllNodes(hasAnyAncestor(diagTab) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } } - "Diag"
        }
        // Raises an alert on the hub, so the app receives one that is not yet acknowledged.
        val alert = StandIns.p4.raise("LIMP_MODE", "Limp mode active")
        waitUntil("the hub's alert") { DiagnosticAlertManager.recentAlerts.value.any { it.id == alert.id && !it.acknowledged } }
        // The expected count is computed when the assertion runs, so any other unacknowledged
        // alerts are counted too.
        assertEquals(listOf("${DiagnosticAlertManager.recentAlerts.value.count { !it.acknowledged }}"), badge())

        tab("Diag").performClick()
        compose.onNodeWithText("Acknowledge All").performClick()
        // Once everything is acknowledged only the label remains, so the badge is gone rather than
        // showing 0.
        assertEquals(emptyList<String>(), badge())
    }

    @Test
    fun applicationStartCreatesTheChannelsAndStartsTheMonitors() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // Each channel id maps to its expected name and importance: tracking is low, and both
        // alert channels are high.
        val channels = mapOf(
            SpeedCamApplication.CHANNEL_TRACKING_ID to (app.getString(R.string.tracking_channel_name) to NotificationManager.IMPORTANCE_LOW),
            SpeedCamApplication.CHANNEL_ALERT_ID to (app.getString(R.string.alert_channel_name) to NotificationManager.IMPORTANCE_HIGH),
            SpeedCamApplication.CHANNEL_DIAG_ALERT_ID to ("Vehicle Diagnostic Alerts" to NotificationManager.IMPORTANCE_HIGH))
        channels.forEach { (id, expected) ->
            val channel = manager.getNotificationChannel(id)
            // Comparing a pair checks name and importance together and shows both on failure.
            assertEquals(expected, channel.name.toString() to channel.importance)
        }
        // An older install's alert channel goes on the next start.
        manager.createNotificationChannel(NotificationChannel("speed_camera_alert_channel", "Alerts", NotificationManager.IMPORTANCE_HIGH))
        // The time is taken before onCreate, so the wait below accepts only a poll made by this
        // start.
        val since = System.currentTimeMillis()
        // Calls onCreate again on the running Application, replaying start-up with the old channel
        // present.
        app.onCreate()
        assertTrue(shadowOf(manager).isChannelDeleted("speed_camera_alert_channel"))

        // The server link keeps the Application itself as its context.
        assertSame(app, ServerLinkManager.appContext)
        waitUntil("the server link's first poll") { ServerLinkManager.linkState.value.lastUpdateEpochMs >= since }
    }

    @Test
    fun freshStartAsksForThePermissionsAndAutoStartsOnceGranted() {
        // Auto start must be on for the granted result to start the tracking service.
        settings.autoStartOnLaunch = true
        val scenario = launch()
        val asked = startPermissions
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // The activity asks for exactly the shared startPermissions list, in that order.
            assertEquals(asked, request.requestedPermissions.toList())
            // Nothing is started before the answer arrives.
            assertEquals(null, shadowOf(app).nextStartedService)
            // Grants the permissions on the application first, so any check made while handling
            // the result sees them granted.
            app.grantStartPermissions()
            // Calls the result callback directly with every permission granted, as the system
            // delivers the user's answer.
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
        }
        // The granted result starts the tracking service with its start action.
        assertEquals(SpeedCameraTrackingService.ACTION_START, shadowOf(app).nextStartedService.action)
    }
}

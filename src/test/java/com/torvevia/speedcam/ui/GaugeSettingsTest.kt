/*
 * Opens the Gauge settings screen in MainActivity against an ObdDongle and a GarageServer that
 * each test instance starts itself. It checks what each tap does to the settings,
 * TelemetryManager's state, the servers' recorded commands and fields, the toasts and
 * FirmwareRelayManager's status line. The rule chain points the settings at both servers before
 * the activity launches and, after the activity rule ends, stops all telemetry work before closing
 * them. One test also drives the car session through the androidx.car.app testing controllers to
 * read the chosen PIDs as the car shows them.
 */
package com.torvevia.speedcam.ui

import android.content.Intent
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.car.SpeedCamCarSession
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.VehicleProfile
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.idle
import com.torvevia.speedcam.isTab
import com.torvevia.speedcam.network.FirmwareRelayManager
import com.torvevia.speedcam.service.TelemetryManager
import com.torvevia.speedcam.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.CarNode
import stubs.GarageServer
import stubs.ObdDongle
import stubs.P4Hub
import stubs.Watch

/** Part 8: Gauge settings (tab 7), opened from the Gauges tab's gear, against a dongle and garage server of its own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class GaugeSettingsTest {
    /**
     * Created here but started in the rule's setup, which writes their ports into the settings.
     */
    private val dongle = ObdDongle()
    private val garage = GarageServer()
    private lateinit var settings: AppSettings
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            settings = freshRepository().settings
            settings.esp32DongleHost = "127.0.0.1:${dongle.start().port}"
            settings.garageServerUrl = "${garage.start().url}/api/telemetry"
            // Off at launch, so nothing is flashed until the relay test switches it on from the
            // screen.
            settings.autoOtaRelayEnabled = false
        }

        override fun after() {
            TelemetryManager.stopAll()
            dongle.stop()
            garage.stop()
        }
    }).around(compose)

    /**
     * A getter, so each read inside a wait sees the latest state.
     */
    private val state get() = TelemetryManager.telemetryState.value
    /**
     * Scrolls to the node first, so the click reaches it even when it lies below the visible area.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun shown(text: String) = compose.onNodeWithText(text).assertExists()
    private fun relayStatus() = FirmwareRelayManager.relayState.value.lastStatus

    private fun openGaugeSettings() {
        compose.onNode(isTab("Gauges")).performClick()
        compose.onNodeWithContentDescription("Gauge settings").performClick()
    }

    @Test
    fun connectResetsAndDisconnectDriveTheDongle() {
        openGaugeSettings()
        // The host typed key by key (each key is written to the settings, which the screen then re-reads).
        compose.onNodeWithText("ESP32 Dongle Host").performTextClearance()
        "127.0.0.1:${dongle.port}".forEach { compose.onNodeWithText("ESP32 Dongle Host").performTextInput("$it") }
        // This check shows the full host survived being written and re-read one key at a time.
        assertEquals("127.0.0.1:${dongle.port}", settings.esp32DongleHost)
        click("Connect ESP32-S3")
        // A peak over 3000 rpm and some trip distance give both resets something to clear.
        waitUntil("a pull on the dongle") { state.peakRpm > 3_000f && state.tripDistanceMiles > 0f }
        shown("ESP32-S3 OBD LIVE")
        shown("Dongle v1 • 127.0.0.1:${dongle.port}")

        click("Reset Peaks")
        assertEquals("All Min/Max & Peak values reset", ShadowToast.getTextOfLatestToast())
        waitUntil("the dongle's and the fleet's reset") { dongle.peakResets == 1 && garage.commands.any { it.cmd == "reset_peaks" } }
        val trip = state.tripDistanceMiles
        click("Reset Trip")
        assertEquals("Trip Fuel & Sprint Timers reset", ShadowToast.getTextOfLatestToast())
        // The trip is checked as smaller rather than zero, because a frame after the reset may add
        // distance.
        assertTrue(state.tripDistanceMiles < trip)

        // Each extra PID dropped or chosen pushes the set to the fleet, whose answer the dongle then reads.
        listOf("Exhaust Gas Temp", "Estimated Gear", "Mass Air Flow").forEachIndexed { i, pid ->
            click(pid)
            // The fleet's sequence number rises by one per tap: 1, then 2, then 3.
            waitUntil("push ${i + 1} on the fleet") { garage.pidsSeq == i + 1L }
        }
        val chosen = setOf("oil_temp", "fuel_rail", "maf", "gear")
        // After the three taps these four are chosen, on the fleet and on the dongle alike.
        waitUntil("the extra PIDs on the fleet and the dongle") { garage.enabledPids.toSet() == chosen && dongle.pids.toSet() == chosen }
        // The dongle carries the fleet's latest sequence number and this exact mask.
        assertEquals(listOf(garage.pidsSeq, 0b10000001001001L), listOf(dongle.pidsSeq, dongle.pidsMask))
        // With four chosen, a fifth can't be until one is dropped.
        compose.onNodeWithText("Engine Load").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Mass Air Flow").assertIsEnabled()
        // The car's rows view (behind its battery tile) lists them in the gauges' order.
        val car = TestCarContext.createCarContext(ApplicationProvider.getApplicationContext())
        // The session is moved to CREATED and then the car lifecycle to STARTED, before its top
        // screen is read.
        SessionController(SpeedCamCarSession(), car, Intent()).moveToState(Lifecycle.State.CREATED)
        car.lifecycleOwner.registry.currentState = Lifecycle.State.STARTED
        val screen = ScreenController(car.getCarService(TestScreenManager::class.java).top)
        // Idles 400 ms so the screen's template updates land, then takes the latest template; the
        // grid item at index 5 is then clicked with a no-op callback.
        fun template() = idle(400).let { screen.templatesReturned.last() }
        (template() as GridTemplate).singleList!!.items[5].let { (it as GridItem).onClickDelegate!!.sendClick(object : OnDoneCallback {}) }
        val extended = (template() as PaneTemplate).pane.rows.single { it.title.toString().startsWith("Extended PIDs") }
        // Each part of the row's first text is cut at its colon, leaving the labels in order.
        assertEquals(listOf("OIL TEMP", "RAIL", "MAF", "GEAR"), extended.texts[0].toString().split(" • ").map { it.substringBefore(":") })

        click("Disconnect ESP32-S3")
        shown("OBD DISCONNECTED")
        // Disconnecting shows both the header state and the idle status text.
        shown("OBD Disconnected • Ready to connect")
    }

    @Test
    fun aProfileIsSwitchedOnTheDongleAndTheFleetAndTheLegacyOneOnlyOnTheSecondTap() {
        openGaugeSettings()
        click("Connect ESP32-S3")
        waitUntil("the dongle's frames") { state.isConnected }
        // A profile that is not the legacy one switches on a single tap.
        click(VehicleProfile.TRAFIC_2024_DCI.displayName)
        waitUntil("the dongle's and the fleet's profile") {
            dongle.profileId == 1 && garage.commands.any { it.cmd == "set_profile" && it.arg == "trafic" }
        }
        assertEquals("trafic_2024_dci", settings.vehicleProfileId)

        click(VehicleProfile.CIVIC_22_IDTEC.displayName)
        // The first legacy tap only arms the switch, so the stored profile is unchanged.
        shown("TAP AGAIN TO CONFIRM")
        assertEquals("trafic_2024_dci", settings.vehicleProfileId)
        click(VehicleProfile.CIVIC_22_IDTEC.displayName)
        // The second tap stores the profile and confirms with a toast.
        assertEquals("Switched to Legacy Stock 150 HP profile", ShadowToast.getTextOfLatestToast())
        assertEquals("civic_22_idtec", settings.vehicleProfileId)
        // The legacy profile reaches the dongle as 0 and the garage as civic, and each is then
        // counted exactly once in the dongle's console and in the garage's commands.
        waitUntil("the legacy profile on the dongle and the fleet") {
            dongle.profileId == 0 && garage.commands.any { it.cmd == "set_profile" && it.arg == "civic" }
        }
        // Pushed once: on the confirming tap only.
        assertEquals(listOf(1, 1), listOf(dongle.console.count { it.endsWith("profile set 0") }, garage.commands.count { it.arg == "civic" }))
    }

    @Test
    fun theLegacyConfirmLapsesAfterSixSecondsAndAnotherProfileDisarmsIt() {
        openGaugeSettings()
        val legacy = VehicleProfile.CIVIC_22_IDTEC.displayName
        click(legacy)
        shown("TAP AGAIN TO CONFIRM")
        // Moves the Compose clock 6.1 s, just past the 6 s that arming lasts.
        compose.mainClock.advanceTimeBy(6_100)
        shown("LEGACY • TAP TWICE")
        // A tap after the lapse arms again; a tap on another profile clears that.
        click(legacy)
        shown("TAP AGAIN TO CONFIRM")
        // Tapping another profile switches to it and disarms the legacy one.
        click(VehicleProfile.CIVIC_22_STAGE2_PLUS.displayName)
        shown("LEGACY • TAP TWICE")
        click(legacy)
        // Each tap on it armed only: neither stored nor pushed.
        assertEquals(listOf("civic_22_stage2_plus", VehicleProfile.CIVIC_22_STAGE2_PLUS), listOf(settings.vehicleProfileId, state.profile))
    }

    @Test
    fun theRelaySwitchAndSyncAndPushFlashTheCarNodesAndShowTheRelay() {
        // The hub and watch servers are started for this test alone and stopped in the finally
        // block.
        val p4 = P4Hub().apply { start() }
        val watch = Watch().apply { start() }
        try {
            settings.p4HubHost = "127.0.0.1:${p4.port}"
            settings.watchHost = "127.0.0.1:${watch.port}"
            // Puts a dongle image at version 7 on the garage for the relay to fetch.
            garage.firmwareFiles["dongle_s3.bin"] = CarNode.image("dongle_s3", 7)
            openGaugeSettings()
            click("Auto-Cache & Push Car Firmware")
            assertTrue(settings.autoOtaRelayEnabled)
            // Switching the relay on is enough: it fetches the image and flashes the dongle
            // without a further tap.
            waitUntil("the dongle flashed by the auto relay") { dongle.version == 7 }
            waitUntil("the relay's summary") { "Pushed" in relayStatus() }
            // So far only the dongle image is in the phone cache.
            shown("Phone Cache: S3 v7 • P4 -- • Watch --")
            shown("Relay: ${relayStatus()}")

            // Adds a watch image at version 5 for the manual sync.
            garage.firmwareFiles["watch_c3.bin"] = CarNode.image("watch_c3", 5)
            click("Sync & Push Firmware Now")
            // The relay status records the watch going from v1 to v5.
            waitUntil("the watch flashed") { watch.version == 5 && "Watch v1->v5" in relayStatus() }
            shown("Phone Cache: S3 v7 • P4 -- • Watch v5")
            shown("Car Live: S3 v7 (${settings.esp32DongleHost}) • P4 v1 (${settings.p4HubHost}) • Watch v1 (${settings.watchHost})")
            shown("Relay: ${relayStatus()}")
        } finally {
            p4.stop()
            watch.stop()
        }
    }
}

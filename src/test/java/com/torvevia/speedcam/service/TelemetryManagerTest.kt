/*
 * Tests the TelemetryManager singleton against an ObdDongle HTTP server and a GarageServer that
 * each test instance starts for itself, with a fresh repository's settings pointed at both before
 * anything polls. A test starts polling through connect(), then waits either on the published
 * telemetryState or on what the servers record: frames served, failed polls, peak resets, profile
 * and PID fields, and queued fleet commands. TelemetryManager keeps its state across tests, so
 * tearDown stops all of its work before closing the servers.
 */
package com.torvevia.speedcam.service

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.StandIns
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.VehicleProfile
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.waitUntil
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GarageServer
import stubs.ObdDongle

@RunWith(RobolectricTestRunner::class)
class TelemetryManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    // Each test drives its own dongle, whose engine cranks (10.8 V) at its first frame and then runs at 14.1-14.4 V.
    private val dongle = ObdDongle().apply { start() }
    /**
     * The same string is the host setting and the value the state's dongleIp and status message
     * are expected to name.
     */
    private val host = "127.0.0.1:${dongle.port}"
    // Its own garage server too, so the fleet commands a test queues reach no later test.
    private val garage = GarageServer().apply { start() }
    private lateinit var settings: AppSettings

    @Before
    fun setUp() {
        settings = freshRepository().settings
        settings.esp32DongleHost = host
        settings.garageServerUrl = "${garage.url}/api/telemetry"
    }

    @After
    fun tearDown() {
        TelemetryManager.stopAll()
        dongle.stop()
        garage.stop()
    }

    private fun state() = TelemetryManager.telemetryState.value

    private fun connect() {
        TelemetryManager.startEsp32Polling(context)
        // Matching dongleIp as well as isConnected ties the wait to this test's dongle rather than
        // to any connected state.
        waitUntil("the dongle's frames") { state().isConnected && state().dongleIp == host }
    }

    /** Waits until the poller has published a frame served after this call. */
    private fun nextFrame() {
        val served = dongle.framesServed
        // Two frames rather than one, because the first may answer a request that was already in
        // flight when this was called.
        waitUntil("two more frames") { dongle.framesServed >= served + 2 }
    }

    @Test
    fun connectingStreamsTheDonglesMovingValues() {
        connect()
        val rpms = mutableSetOf<Float>()
        // The set keeps only distinct readings, so three entries show the poller is publishing
        // fresh frames rather than one repeated value.
        waitUntil("three different rpm readings") { rpms.add(state().rpm); rpms.size >= 3 }
        val s = state()
        // All three fields must match a single served reading, so the state shows one frame and
        // not a mix of frames.
        assertTrue(dongle.readings.any { it.rpm == s.rpm && it.speedKmh == s.speedKmh && it.batteryVoltage == s.batteryVoltage })
        val v = dongle.version
        assertEquals(listOf(true, v, "ESP32-S3 Live CAN Connected (v$v • $host)"), listOf(s.isConnected, s.dongleVersion, s.statusMessage))
    }

    @Test
    fun stopAllDisconnectsAndStopsPolling() {
        connect()
        TelemetryManager.stopAll()
        val served = dongle.framesServed
        // Sleeps instead of polling, because the check is that nothing more happens during that
        // second.
        Thread.sleep(1_000)
        // At most the request already in flight is answered, and its frame is dropped.
        assertTrue(dongle.framesServed <= served + 1)
        // stopAll also resets the state to disconnected, with zero rpm and the idle status text.
        assertEquals(listOf(false, 0f, "OBD Disconnected • Ready to connect"), listOf(state().isConnected, state().rpm, state().statusMessage))
    }

    @Test
    fun resetPeaksClearsThemHereAndOnTheDongle() {
        connect()
        // A peak above 3000 rpm shows the dongle has run past its cranking frame, whose 10.8 V is
        // therefore the battery minimum.
        waitUntil("a pull") { state().peakRpm > 3_000f }
        assertEquals(10.8f, state().battMinV, 0.01f)
        // Polling is stopped first, so no new frame refills the peaks before they are checked as
        // zero.
        TelemetryManager.stopAll()
        TelemetryManager.resetPeaks()
        assertEquals(listOf(0f, 0f, 0f), listOf(state().peakRpm, state().peakBoostBar, state().battMinV))
        waitUntil("the dongle's and the fleet's reset") { dongle.peakResets == 1 && garage.commands.any { it.cmd == "reset_peaks" } }
        connect()
        var battMin = 0f
        // battMin is set inside the lambda, so the value asserted is the one that ended the wait.
        waitUntil("a battery minimum") { battMin = state().battMinV; battMin > 0f }
        // The dongle's own minimum restarted too, so its crank dip is not folded back in.
        assertTrue(battMin >= 14.1f)
    }

    @Test
    fun resetTripAndTimersZeroesTripAndSprints() {
        connect()
        waitUntil("a 0-60 mph sprint") { state().sprint0to60Mph.bestSec > 0f }
        val tripBefore = state().tripDistanceMiles
        assertTrue(tripBefore > 0f && state().tripFuelLiters > 0f)
        TelemetryManager.resetTripAndTimers()
        nextFrame()
        // The trip is checked as smaller, not zero, because the frame read after the reset may
        // already add distance.
        assertTrue(state().tripDistanceMiles < tripBefore)
        assertEquals(0f, state().sprint0to60Mph.bestSec)
    }

    @Test
    fun profileSwitchReachesTheDongleAndReadsBack() {
        connect()
        // The profile goes out twice: to the dongle, which then reports profileId 1, and to the
        // garage as a set_profile command with arg "trafic".
        TelemetryManager.pushProfileToFleet(context, VehicleProfile.TRAFIC_2024_DCI)
        waitUntil("the dongle's and the fleet's profile") {
            dongle.profileId == 1 && garage.commands.any { it.cmd == "set_profile" && it.arg == "trafic" }
        }
        nextFrame()
        // In the read-back frame, profileId 1 maps to TRAFIC_2024_DCI, and the settings keep that
        // profile's id string.
        assertEquals(listOf(1, VehicleProfile.TRAFIC_2024_DCI, "trafic_2024_dci"),
            listOf(state().profileId, state().profile, settings.vehicleProfileId))
        // A profile the fleet synced is relayed to the dongle too.
        TelemetryManager.applySyncedProfile(context, VehicleProfile.CIVIC_22_IDTEC)
        waitUntil("the synced profile on the dongle") { dongle.profileId == 0 }
    }

    @Test
    fun extraPidsReachTheDongleAndItsReadingsTurnValid() {
        connect()
        assertFalse(state().oilLevelValid || state().injValid)
        // The arguments are a PID mask, a sequence number that the dongle then reports as pidsSeq,
        // and the comma-separated PID names.
        TelemetryManager.relayPidsToDongle(0x24L, 42L, "oil_level,inj_qty")
        waitUntil("the dongle's PID selection") { dongle.pidsSeq == 42L }
        assertEquals(listOf(0x24L, listOf("oil_level", "inj_qty")), listOf(dongle.pidsMask, dongle.pids))
        nextFrame()
        // fuel_temp was not named, so its reading stays invalid.
        assertEquals(listOf(true, true, false), listOf(state().oilLevelValid, state().injValid, state().fuelTempValid))
    }

    @Test
    fun startStopTogglePulsesTheP4RelayAndReadsBack() {
        val p4 = StandIns.p4
        // Each relay poll takes the car's start/stop state as the hub reads it on the CAN bus.
        repeat(2) {
            // The hub's start/stop state is flipped before each poll, so both directions are read
            // once, before any dongle connection exists.
            p4.startStopDefeated = !p4.startStopDefeated
            // runBlocking is needed because pollP4RelayOnce is a suspend function.
            runBlocking { TelemetryManager.pollP4RelayOnce() }
            assertEquals(listOf(true, p4.startStopDefeated), listOf(state().canStartStopValid, state().startStopDefeated))
        }
        connect()
        // Waiting for the pulse count to match gives a baseline before the taps.
        waitUntil("the relay status") { state().p4RelayOnline && state().p4RelayPulseCount == p4.relayPulseCount }
        val pulses = p4.relayPulseCount
        val defeated = p4.startStopDefeated
        val results = mutableListOf<Pair<Boolean, String>>()
        // The second tap within 1.2 s is refused.
        repeat(2) { TelemetryManager.toggleStartStop(context) { ok, message -> results.add(ok to message) } }
        // The answers arrive through the main looper, which Robolectric runs here only when it is
        // idled.
        waitUntil("both answers") { shadowOf(Looper.getMainLooper()).idle(); results.size == 2 }
        // The answers are compared as a set because the order in which they arrive is not fixed.
        assertEquals(setOf(false to "Wait a moment before toggling again", true to "P4 Relay GPIO 20 pulsed — awaiting 0x221 confirm"),
            results.toSet())
        // The count rising by exactly one shows that only the accepted tap pulsed the relay.
        waitUntil("the relay read back") { state().p4RelayActivated != defeated && state().p4RelayPulseCount == pulses + 1 }
        assertEquals(listOf(pulses + 1, !defeated), listOf(p4.relayPulseCount, p4.startStopDefeated))
    }

    @Test
    fun garageReceivesTelemetryOnlyWithGarageSync() {
        settings.garageSyncEnabled = false
        connect()
        nextFrame()
        // With sync off, the post count 2.5 s later must still equal the count taken here.
        val posts = garage.telemetryPosts.get()
        val logged = state().garagePacketsLogged
        Thread.sleep(2_500)
        assertEquals(posts, garage.telemetryPosts.get())
        settings.garageSyncEnabled = true
        // Turning sync on while polling is already running takes effect without reconnecting.
        waitUntil("a forwarded sample") { garage.telemetryPosts.get() > posts }
        val sample = garage.lastTelemetry!!
        assertTrue(sample.getValue("connected").jsonPrimitive.boolean)
        assertTrue(dongle.readings.any { it.rpm == sample.getValue("rpm").jsonPrimitive.float })
        waitUntil("the count shown") { state().garagePacketsLogged > logged }
    }

    @Test
    fun aSetHostIsPolledAloneAndADongleThatStopsAnsweringDisconnectsAfterSixFailures() {
        connect()
        // From here on, each poll gets an HTTP 503 answer.
        dongle.failWith = 503
        // A short dropout keeps the last live frame: the link drops only after the sixth failure.
        waitUntil("the dropout") { !state().isConnected }
        assertTrue(dongle.failedPolls >= 6)
        // Past the point where rotation and discovery would start, the set host is still the only one tried.
        waitUntil("ten failed polls") { dongle.failedPolls >= 10 }
        // Two more failures make sure the status text shown comes from a failure after the tenth.
        nextFailure()
        assertEquals("ESP32 HTTP 503 ($host)", state().statusMessage)
    }

    private fun nextFailure() {
        val failed = dongle.failedPolls
        waitUntil("two more failed polls") { dongle.failedPolls >= failed + 2 }
    }
}

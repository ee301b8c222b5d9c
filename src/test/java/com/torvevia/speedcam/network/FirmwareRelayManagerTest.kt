/*
 * Runs FirmwareRelayManager against local garage server, P4 hub, OBD dongle and watch servers. A
 * sync-and-push pass downloads firmware images and an app package from the garage into the phone's
 * caches. It then reads each car node's version and pushes a cached image to nodes running older
 * firmware. It reports one status string and the versions it found in relayState. The tests check
 * hash rejection, skipping pushes while the car is running, and per-node push cooldowns.
 */
package com.torvevia.speedcam.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.service.TelemetryManager
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CarNode
import stubs.GarageServer
import stubs.ObdDongle
import stubs.P4Hub
import stubs.Watch

@RunWith(RobolectricTestRunner::class)
class FirmwareRelayManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val garage = GarageServer().apply { start() }
    private val p4 = P4Hub().apply { start() }
    private val dongle = ObdDongle().apply { start() }
    private val watch = Watch().apply { start() }
    private lateinit var settings: AppSettings

    /** The relay's last push per node, kept for the process's life; each test starts with none. */
    @Suppress("UNCHECKED_CAST")
    private val lastPushAttempts = FirmwareRelayManager::class.java.getDeclaredField("lastPushAttemptMs")
        .apply { isAccessible = true }.get(null) as MutableMap<String, Long>

    @Before
    fun setUp() {
        settings = freshRepository().settings
        // The server monitor's own auto pass stays out; each test runs the passes it checks.
        settings.autoOtaRelayEnabled = false
        settings.garageServerUrl = "${garage.url}/api/telemetry"
        settings.p4HubHost = "127.0.0.1:${p4.port}"
        settings.esp32DongleHost = "127.0.0.1:${dongle.port}"
        settings.watchHost = "127.0.0.1:${watch.port}"
        // The map lives in the relay object for the whole process, so without this a push in one
        // test would hold later tests in cooldown.
        lastPushAttempts.clear()
    }

    @After
    fun tearDown() = listOf(garage, p4, dongle, watch).forEach { it.stop() }

    /** Gauge settings' "Sync & Push Firmware Now". */
    private fun syncAndPush() = runBlocking { FirmwareRelayManager.pushFirmwareRelay(context) }.getOrThrow()

    /**
     * Each image is stored under "<device>.bin" and built by CarNode.image for that device and
     * version.
     */
    private fun holdFirmware(version: Int, vararg devices: String) =
        devices.forEach { garage.firmwareFiles["$it.bin"] = CarNode.image(it, version) }

    private fun nodeVersions() = listOf(p4.version, dongle.version, watch.version)

    @Test
    fun syncAndPushCachesTheBinariesAndTheApkRefusesABadHashAndFlashesTheNodes() {
        holdFirmware(7, "p4_hub", "dongle_s3", "watch_c3")
        // The watch image's listed hash will not match, so it is not cached. The watch stays on v1
        // and the status asks for a retry.
        garage.wrongSha.add("watch_c3.bin")
        // A fixed seed gives the same 600,000 package bytes on every run.
        val apk = Random(17).nextBytes(600_000)
        garage.firmwareFiles["TorveViaSpeedCamApp.apk"] = apk
        garage.appRelease = GarageServer.AppRelease("1.0.9", 9, "TorveViaSpeedCamApp.apk")

        val status = syncAndPush()

        val cache = File(context.filesDir, "fleet_firmware")
        assertArrayEquals(garage.firmwareFiles["p4_hub.bin"], File(cache, "p4_hub.bin").readBytes())
        assertArrayEquals(garage.firmwareFiles["dongle_s3.bin"], File(cache, "dongle_s3.bin").readBytes())
        assertFalse(File(cache, "watch_c3.bin").exists())
        assertArrayEquals(apk, File(context.cacheDir, "apk_updates/TorveViaSpeedCamApp.apk").readBytes())
        assertEquals(listOf(7, 7, 1), nodeVersions())
        // What Gauge settings shows: the phone cache, the car nodes as found, the relay's status, the button state.
        val shown = FirmwareRelayManager.relayState.value
        // A cached watch version of 0 means no watch image is on the phone.
        assertEquals(listOf(7, 7, 0), listOf(shown.cachedP4Version, shown.cachedDongleVersion, shown.cachedWatchVersion))
        // These are the versions as found before pushing, so every node still shows 1.
        assertEquals(listOf(1, 1, 1), listOf(shown.carP4Version, shown.carDongleVersion, shown.carWatchVersion))
        assertEquals(settings.watchHost, shown.carWatchIp)
        assertEquals(true to 9L, shown.cachedApkReady to shown.cachedApkInfo?.latestCode)
        assertEquals(status, shown.lastStatus)
        assertTrue(status, status.startsWith("Cache: Cached S3 v7, P4 v7 • APK v1.0.9 ready to install • Retry needed: Watch • Car OTA: Pushed: "))
        assertTrue(status, "P4 v1->v7" in status && "S3 v1->v7" in status && "Watch v" !in status.substringAfter("Pushed"))
        assertFalse(shown.isSyncing || shown.isPushing)

        // The next pass reads the new versions back from the nodes.
        assertTrue("Car OTA: Car up to date (" in syncAndPush())
        val after = FirmwareRelayManager.relayState.value
        assertEquals(listOf(7, 7, 1), listOf(after.carP4Version, after.carDongleVersion, after.carWatchVersion))
    }

    @Test
    fun onlyNodesOlderThanTheCacheArePushedAndNoneWhileDriving() {
        holdFirmware(7, "p4_hub", "dongle_s3", "watch_c3")
        // The P4 is newer than the cached v7 and the dongle matches it. Only the watch, on v3, is
        // older, so only it is pushed.
        p4.version = 9
        dongle.version = 7
        watch.version = 3

        val parked = TelemetryManager.telemetryState.value
        // A connected car at 900 rpm counts as driving. The finally restores the parked state so
        // the next passes can push even if this one throws.
        TelemetryManager._telemetryState.value = parked.copy(isConnected = true, rpm = 900f)
        val whileDriving = try { syncAndPush() } finally { TelemetryManager._telemetryState.value = parked }
        assertTrue(whileDriving, whileDriving.endsWith("Car OTA: Car detected (3 nodes) — waiting until parked"))
        assertEquals(listOf(9, 7, 3), nodeVersions())

        assertTrue(syncAndPush().endsWith("Car OTA: Pushed: Watch v3->v7"))
        assertEquals(listOf(9, 7, 7), nodeVersions())

        // A newer image listed with no hash or size is downloaded over the cached one, then pushed.
        holdFirmware(8, "watch_c3")
        garage.unhashed += "watch_c3.bin"
        // The watch was pushed just above, so its cooldown entry is cleared to let the v8 push
        // through.
        lastPushAttempts.clear()
        assertTrue(syncAndPush().endsWith("Car OTA: Pushed: Watch v7->v8"))
        assertEquals(listOf(9, 7, 8), nodeVersions())
    }

    @Test
    fun aNodeIsNotPushedAgainWithin30sOfAForcedPushOr120sOfAnAutoPass() {
        holdFirmware(7, "watch_c3")
        syncAndPush()
        assertEquals(7, watch.version)
        // The node reports its old firmware again, so it is older than the cache and would be
        // pushed if no cooldown held it back.
        watch.version = 1 // the node came back on its old firmware

        assertTrue(syncAndPush().endsWith("Car OTA: Watch cooldown"))
        assertEquals(1, watch.version)

        // A minute after the push: the auto pass still waits, a forced one pushes.
        lastPushAttempts["watch_c3"] = System.currentTimeMillis() - 60_000
        settings.autoOtaRelayEnabled = true
        runBlocking { FirmwareRelayManager.runAutoOtaRelay(context) }
        assertTrue(FirmwareRelayManager.relayState.value.lastStatus.endsWith("Car OTA: Watch cooldown"))
        assertEquals(1, watch.version)
        assertTrue(syncAndPush().endsWith("Car OTA: Pushed: Watch v1->v7"))
        assertEquals(7, watch.version)
    }
}

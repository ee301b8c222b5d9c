package com.torvevia.speedcam.network

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.VehicleProfile
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.service.TelemetryManager
import com.torvevia.speedcam.useStandIns
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GarageServer

@RunWith(RobolectricTestRunner::class)
class ServerLinkManagerTest {
    private val garage = GarageServer().apply { start() }
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var settings: AppSettings
    /**
     * Seeded, so the 64 KiB payload is the same on every run; its SHA-256 is compared with what
     * the update check and the cache report.
     */
    private val apk = Random(15).nextBytes(64 * 1024)
    /**
     * The path the download is expected to leave behind; the refusal test checks that neither it
     * nor its .tmp sibling remains.
     */
    private val apkFile get() = File(app.cacheDir, "apk_updates/TorveViaSpeedCamApp.apk")

    @Before
    fun setUp() {
        // A fresh repository resets the settings that the tests read back, such as the profile id
        // and the last applied sequence numbers.
        settings = freshRepository().settings
        settings.useStandIns(garage)
        // The monitor's firmware relay would also fetch the manifest and cache the APK: kept out of these jobs.
        settings.autoOtaRelayEnabled = false
        garage.firmwareFiles["TorveViaSpeedCamApp.apk"] = apk
        garage.appRelease = GarageServer.AppRelease("1.0.9", 9, "TorveViaSpeedCamApp.apk", "Faster sync")
    }

    @After
    fun tearDown() {
        garage.stop()
        // The pending acks live on the shared object; left in place, they would ride along in the
        // next test's first check-in.
        ServerLinkManager.pendingAckSeqs.clear()
    }

    /** Runs [block] off the main thread while the main looper runs what it posts there (the installer start). */
    private fun <T> withMainLooper(block: suspend () -> T): T {
        // Runs on IO because Robolectric's main looper only runs posted work when idle() is called
        // from the test thread.
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + 30_000
        while (!call.isCompleted) {
            // The deadline cancels the call before failing, so a stuck download does not keep
            // running into later tests.
            check(System.currentTimeMillis() < end) { call.cancel(); "timed out waiting for the download" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
        // By this point the call has completed, so await only hands back its value or rethrows its
        // failure.
        return runBlocking { call.await() }
    }

    /**
     * Lowercase hex with two digits per byte, compared as text with the sha256 the update info
     * carries.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun monitoringStartedByTheApplicationFillsTheLinkStateAndChecksIn() {
        garage.wifi = GarageServer.Wifi("garage-5g", -41, 866.7, 780.0)
        // Clears the link state so an SSID left by an earlier test cannot end the wait early.
        ServerLinkManager._linkState.value = ServerLinkTelemetry()
        // The 30 s budget leaves room for one 15 s heartbeat, which registers the phone, and for
        // the stats poll that reads the Wi-Fi fields.
        val end = System.currentTimeMillis() + 30_000 // one heartbeat (15 s) and the poll
        while (ServerLinkManager.linkState.value.serverSsid != "garage-5g" || !garage.devices.containsKey("android_app")) {
            assertTrue("the monitor polled the stand-in", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
        val link = ServerLinkManager.linkState.value
        assertEquals(listOf(true, -41, 866.7f, 780f, garage.url), listOf(link.isConnected, link.signalDbm, link.theoreticalTxMbps, link.theoreticalRxMbps, link.activeUrl))
        assertEquals("Server Online (garage-5g • -41 dBm)", link.statusMessage)
        assertTrue(link.pingMs >= 0)
    }

    @Test
    fun speedTestReportsPingAndDownloadSpeed() {
        garage.wifi = GarageServer.Wifi("garage-wifi", -48, 16.0, 16.0)
        runBlocking { triggerSpeedTest() }
        val link = ServerLinkManager.linkState.value
        assertTrue(link.isConnected && !link.isTesting && link.pingMs >= 0)
        // 512 KiB paced at 16 Mbps takes ~262 ms: up to ~0.7 s of overhead still reads over 4 Mbps, MB/s (~2) doesn't.
        assertTrue("${link.actualThroughputMbps} Mbps", link.actualThroughputMbps in 4f..16f)
        assertEquals("Speed test complete • %.1f MB/s (%.1f Mbps)".format(link.actualThroughputMBs, link.actualThroughputMbps), link.statusMessage)
    }

    @Test
    fun checkInRegistersThePhoneAppliesTheEnvelopeAndAcksAtTheNextCheckIn() {
        // Three commands: one for all devices, one for the phone alone, and sd_push for the hub,
        // which the phone neither applies nor acknowledges.
        val profile = garage.command("all", "set_profile", "trafic")
        val peaks = garage.command("android_app", "reset_peaks")
        garage.command("p4_hub", "sd_push")
        assertTrue(runBlocking { ServerLinkManager.registerAndroidFleet(app) })
        val phone = garage.devices.getValue("android_app")
        assertEquals(listOf(ServerLinkManager.getLocalIpv4Address(), true), listOf(phone.ip, phone.online))
        assertEquals(VehicleProfile.TRAFIC_2024_DCI.id, settings.vehicleProfileId)
        assertEquals(VehicleProfile.TRAFIC_2024_DCI, TelemetryManager.telemetryState.value.profile)
        // The stored sequence numbers are what later envelopes are compared with, so a command is
        // applied once.
        assertEquals(listOf(profile.seq, peaks.seq), listOf(settings.lastProfileSeq, settings.lastPeakResetSeq))
        assertTrue(runBlocking { ServerLinkManager.registerAndroidFleet(app) })
        // Acks go out with the next check-in, so only this second call delivers both seqs to the
        // server.
        assertEquals(setOf(profile.seq, peaks.seq), garage.acks["android_app"])
        assertTrue(ServerLinkManager.pendingAckSeqs.isEmpty())
    }

    @Test
    fun fleetCommandReachesTheServerAndItsOwnEchoIsNotReapplied() {
        runBlocking { ServerLinkManager.sendFleetCommand("all", "set_profile", "trafic", app) }
        val sent = garage.commands.single()
        assertEquals(listOf("all", "set_profile", "trafic"), listOf(sent.target, sent.cmd, sent.arg))
        // The sequence number is stored when the command is sent, so the echo in the next envelope
        // is not newer than it.
        assertEquals(sent.seq, settings.lastProfileSeq)
        // The check-in's envelope carries the phone's own command back: not newer, so neither applied nor acked.
        assertTrue(runBlocking { ServerLinkManager.registerAndroidFleet(app) })
        // The profile id is still the one the fresh repository holds, so "trafic" was not applied
        // from the echo.
        assertEquals(VehicleProfile.CIVIC_22_STAGE2_PLUS.id, settings.vehicleProfileId)
        assertNull(garage.acks["android_app"])
    }

    @Test
    fun fleetSnapshotListsTheDevicesThatCheckedIn() {
        // The car nodes check in themselves, as the phone does; one has no address yet.
        for (node in listOf("""{"device":"p4_hub","ip":"127.0.0.1","version":12,"online":true}""", """{"device":"watch_c3","ip":"0.0.0.0","version":3,"online":true}""")) {
            // A non-null reply means the server accepted the registration.
            assertTrue(runBlocking { ServerLinkManager.postJsonToServer("/api/fleet/register", node, 3000) } != null)
        }
        val fleet = runBlocking { ServerLinkManager.fetchFleetDeviceSnapshotFromServer(forceRefresh = true) }
        assertEquals(CloudDeviceSnapshot("127.0.0.1", 12, true, 0), fleet["p4_hub"])
        assertEquals(CloudDeviceSnapshot("", 3, true, 0), fleet["watch_c3"])
    }

    @Test
    fun updateCheckFindsTheNewerApkAndTheDownloadGoesToTheInstaller() {
        val info = runBlocking { ServerLinkManager.checkAppUpdate(app) }.getOrThrow()
        assertTrue(info.hasUpdate)
        assertEquals(listOf("1.0.9", 9L, "Faster sync", sha256(apk)), listOf(info.latestVersion, info.latestCode, info.notes, info.sha256))
        // Built from the base URL, the /firmware/ path and the release's file name.
        assertEquals("${garage.url}/firmware/TorveViaSpeedCamApp.apk", info.apkUrl)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val progress = mutableListOf<Int>()
        // Progress reports percentages, and the last report is 100 once the file is complete.
        assertTrue(withMainLooper { ServerLinkManager.downloadAndInstallApk(app, info) { progress += it } }.isSuccess)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets a FileProvider content URI for the cached file, with read permission
        // granted through the flag checked below.
        assertEquals("content://com.torvevia.speedcam.fileprovider/apk_updates/TorveViaSpeedCamApp.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, apkFile.readBytes())
        // The version code and hash are stored with the cached APK.
        assertEquals(listOf(100, 9L, sha256(apk)), listOf(progress.last(), settings.cachedApkVersionCode, settings.cachedApkSha256))
    }

    @Test
    fun apkIsRefusedWithoutInstallPermissionOrWhenItsShaDiffers() {
        val info = runBlocking { ServerLinkManager.checkAppUpdate(app) }.getOrThrow()
        // Unknown sources not allowed: the user is sent to that setting, nothing is downloaded.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // With installs from unknown sources refused, the call fails before any download and opens
        // the settings page for this package.
        assertTrue(withMainLooper { ServerLinkManager.downloadAndInstallApk(app, info) {} }.isFailure)
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:com.torvevia.speedcam"), listOf(prompt.action, prompt.dataString))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The SHA-256 of one byte cannot match the payload's hash, so the downloaded file fails
        // verification.
        val result = withMainLooper { ServerLinkManager.downloadAndInstallApk(app, info.copy(sha256 = sha256(byteArrayOf(1)))) {} }
        assertEquals("APK SHA-256 verification failed", result.exceptionOrNull()?.message)
        assertNull(shadowOf(app).nextStartedActivity)
        // A failed check removes both the final file and its temporary download.
        assertFalse(apkFile.exists() || File(apkFile.path + ".tmp").exists())
    }

    @Test
    fun syncStatusReportReadsBackWhatTheServerHolds() {
        assertTrue(runBlocking { ServerLinkManager.registerAndroidFleet(app) })
        val queued = garage.command("p4_hub", "sd_push")
        val report = runBlocking { ServerLinkManager.fetchSyncStatusReport() }
        assertTrue(report, report.contains("SERVER -> PHONE (sync pull):      0s ago"))
        assertTrue(report, report.contains("SERVER VIEW (via 127.0.0.1:${garage.port})\nLive data last received: never from ?\n"))
        // The regex accepts any single-digit age, since the check-in is only moments old.
        assertTrue(report, Regex("android_app: seen \\ds ago \\(online\\)").containsMatchIn(report))
        // Queued commands show per device as name#seq, here the hub's pending sd_push.
        assertTrue(report, report.contains("Commands waiting to be pulled: {\"p4_hub\":[\"sd_push#${queued.seq}\"]}"))
    }

    @Test
    fun serverBaseComesFromTheGarageServerUrlAloneAndAStaleActiveBaseIsNotTried() {
        // The base is what remains of the URL once the path and its trailing slash are dropped.
        settings.garageServerUrl = "${garage.url}/api/telemetry/"
        // An active base left from an earlier address is not added to the candidates.
        ServerLinkManager.activeBaseUrl = "http://127.0.0.1:9" // a server that answered before the setting changed
        assertEquals(listOf(garage.url), ServerLinkManager.orderedBaseUrls)
        assertTrue(runBlocking { ServerLinkManager.registerAndroidFleet(app) })
        // A successful check-in makes the answering base the active one.
        assertEquals(garage.url, ServerLinkManager.activeBaseUrl)
    }

    @Test
    fun aServerThatIsDownLeavesTheLinkUnreachableAndKeepsAcksPending() {
        garage.failWith = 503
        ServerLinkManager.pendingAckSeqs.add(42L)
        runBlocking { ServerLinkManager.pollServerStats() }
        assertEquals(listOf(false, "Garage Server Unreachable"), ServerLinkManager.linkState.value.let { listOf(it.isConnected, it.statusMessage) })
        runBlocking { triggerSpeedTest() }
        val link = ServerLinkManager.linkState.value
        // A ping of -1 and zero throughput are what a failed speed test leaves in the link state.
        assertEquals(listOf(false, -1L, 0f), listOf(link.isConnected, link.pingMs, link.actualThroughputMbps))
        assertFalse(runBlocking { ServerLinkManager.registerAndroidFleet(app) })
        // The ack stays pending because no check-in went through.
        assertTrue(42L in ServerLinkManager.pendingAckSeqs)
        runBlocking { ServerLinkManager.sendFleetCommand("all", "reset_peaks", "", app) }
        // The seq stays 0 because the send failed and only a sent command records it.
        assertEquals(0L, settings.lastPeakResetSeq)
        assertTrue(runBlocking { ServerLinkManager.checkAppUpdate(app) }.isFailure)
        assertTrue(runBlocking { ServerLinkManager.fetchSyncStatusReport() }.endsWith("Server unreachable right now - no mobile data / Wi-Fi path to Garage Server."))
        assertTrue(garage.commands.isEmpty())
    }
}

package com.torvevia.speedcam

import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.data.AppDatabase
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.service.TelemetryManager
import stubs.CameraWebsite
import stubs.GarageServer
import stubs.Ntfy
import stubs.ObdDongle
import stubs.P4Hub
import stubs.Watch

/**
 * The app's own Application as the tests and the start run it (robolectric.properties names it): every
 * address it reaches is pointed at the stand-ins before its monitors start.
 */
class StandInApplication : SpeedCamApplication() {
    override fun onCreate() {
        AppSettings(this).useStandIns()
        super.onCreate()
    }
}

/** The stand-ins the whole test run shares, started on first use. */
object StandIns {
    val garage by lazy { GarageServer().apply { start() } }
    val website by lazy { CameraWebsite().apply { start() } }
    val p4 by lazy { P4Hub().apply { start() } }
    val dongle by lazy { ObdDongle().apply { start() } }
    val watch by lazy { Watch().apply { start() } }
    val ntfy by lazy { Ntfy().apply { start() } }
}

/** Points every address the app reaches at the stand-ins, so nothing leaves loopback. */
fun AppSettings.useStandIns(garage: GarageServer = StandIns.garage, website: CameraWebsite = StandIns.website) {
    publicCameraApiUrl = website.camerasUrl
    hotspotsServerUrl = garage.hotspotsUrl
    hotspotsFunnelUrl = garage.hotspotsUrl
    hotspotsLanUrl = garage.hotspotsUrl
    garageServerUrl = "${garage.url}/api/telemetry"
    p4HubHost = "127.0.0.1:${StandIns.p4.port}"
    esp32DongleHost = "127.0.0.1:${StandIns.dongle.port}"
    watchHost = "127.0.0.1:${StandIns.watch.port}"
    ntfyServerUrl = StandIns.ntfy.url
}

/**
 * The repository as a new process builds it. Robolectric gives each test a new Application but keeps the
 * app's static fields, so the singletons of an earlier test (its context, its database) are dropped first,
 * and FileProvider's roots (an earlier test's cache dir).
 */
fun freshRepository(): SpeedCameraRepository {
    listOf(SpeedCameraRepository::class.java, AppDatabase::class.java).forEach {
        it.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // No dongle has answered yet, and no peaks, trip or sprint of an earlier test are held.
    TelemetryManager.activeDongleHost = null
    TelemetryManager.resetPeaks(syncToFleet = false)
    TelemetryManager.resetTripAndTimers()
    return SpeedCameraRepository.getInstance(ApplicationProvider.getApplicationContext())
}

/** Waits up to 30 s for [condition], for work the app does in the background. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

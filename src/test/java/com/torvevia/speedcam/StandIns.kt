package com.torvevia.speedcam

import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.data.AppDatabase
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.SpeedCameraRepository
import stubs.CameraWebsite
import stubs.GarageServer

/** Points every address the app fetches from at the stand-ins, so nothing leaves loopback. */
fun AppSettings.useStandIns(garage: GarageServer, website: CameraWebsite) {
    publicCameraApiUrl = website.camerasUrl
    hotspotsServerUrl = garage.hotspotsUrl
    hotspotsFunnelUrl = garage.hotspotsUrl
    hotspotsLanUrl = garage.hotspotsUrl
}

/**
 * The repository as a new process builds it. Robolectric gives each test a new Application but keeps the
 * app's static fields, so the singletons of an earlier test (its context, its database) are dropped first.
 */
fun freshRepository(): SpeedCameraRepository {
    listOf(SpeedCameraRepository::class.java, AppDatabase::class.java).forEach {
        it.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
    return SpeedCameraRepository.getInstance(ApplicationProvider.getApplicationContext())
}

/** Waits up to 10 s for [condition], for work the app does in the background. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

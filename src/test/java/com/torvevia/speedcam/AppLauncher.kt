package com.torvevia.speedcam

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.SpeedCameraRepository
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.CameraWebsite
import stubs.GarageServer

/**
 * The app's start here (README): `mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 * Starts the stand-ins on 127.0.0.1, points the settings at them, creates the Application (Robolectric, from
 * the manifest) and launches what has joined, writing what it shows under target/app-start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val out = File("target/app-start").apply { mkdirs() }

    @Test
    fun start() {
        val garage = GarageServer().apply { start() }
        val website = CameraWebsite().apply { start() }
        garage.hotspots += GarageServer.Hotspot("hs-kel-001", "A12 Kelvedon", 51.8400, 0.7000, 50, "SCHEDULED_ACTIVE", 3, 9, "Layby northbound")
        website.cameras += CameraWebsite.Camera(52.2400, 0.7200, "average", 40, "A14", "Bury Road", "Bury St Edmunds")
        try {
            val app = ApplicationProvider.getApplicationContext<Application>()
            AppSettings(app).useStandIns(garage, website)

            // Joined so far: the camera repository. When ui.MainActivity joins, launch it here with
            // Robolectric.buildActivity(MainActivity::class.java).setup() and write its screen instead: the
            // window's root view drawn into a Bitmap -> screen.png, the Compose semantics text -> screen.txt.
            val repo = SpeedCameraRepository.getInstance(app)
            waitUntil("the first-run hotspots") { repo.cameras.value.any { it.id >= 80000 } }
            File(out, "cameras.txt").writeText(repo.cameras.value.joinToString("\n", postfix = "\n") {
                "${it.id}\t${it.getKindDisplay()}\t${it.limitMph} mph\t${it.locationLabel}"
            })
            println("App started; its screen is in ${out.absolutePath}")
        } finally {
            garage.stop()
            website.stop()
        }
    }
}

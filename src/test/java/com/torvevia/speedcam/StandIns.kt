package com.torvevia.speedcam

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.LocationResult
import com.torvevia.speedcam.data.AppDatabase
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.service.SpeedCameraTrackingService
import com.torvevia.speedcam.service.TelemetryManager
import com.torvevia.speedcam.service.TrackingState
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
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

/** Waits until the first-run hotspots are among [SpeedCameraRepository.cameras]. */
fun SpeedCameraRepository.awaitFirstRunHotspots() = waitUntil("the first-run hotspots") { cameras.value.any { it.id >= 80000 } }

/** The permissions MainActivity asks for on a fresh start. */
val startPermissions = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)

fun Application.grantStartPermissions() = shadowOf(this).grantPermissions(*startPermissions.toTypedArray())

/** The navigation tab labelled [label]. */
fun isTab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

/** The activity's window, drawn. */
fun <A : Activity> ActivityScenario<A>.windowBitmap(): Bitmap {
    lateinit var bitmap: Bitmap
    onActivity { val root = it.window.decorView
        bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { b -> root.draw(Canvas(b)) }
    }
    return bitmap
}

/** Runs what the main looper has due within [millis]. */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Plays the system's part for the tracking service: each intent the app sent it reaches one running instance,
 * created on first use (then [onCreate] runs) and destroyed once it stops itself.
 */
class TrackingServiceHost(private val app: Application, private val onCreate: () -> Unit = {}) {
    var service: ServiceController<SpeedCameraTrackingService>? = null
    private var startId = 0

    /** Delivers the intents sent it since the last call and answers their actions. */
    fun deliver(): List<String?> {
        val actions = mutableListOf<String?>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != SpeedCameraTrackingService::class.java.name) continue
            actions.add(intent.action)
            val running = service ?: Robolectric.buildService(SpeedCameraTrackingService::class.java, intent).create()
                .also { service = it; onCreate() }
            running.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(running.get()).isStoppedBySelf) {
                running.destroy()
                service = null
            }
        }
        return actions
    }

    /**
     * A fix [south] metres south of ([lat], [lon]) (negative: north), on course [bearing] at [mph], through the
     * service's own location callback; by default near bundled camera 5 (40 mph, A133, 51.8790, 0.9100).
     */
    fun fix(south: Double, bearing: Float = 0f, mph: Float = 38f, lat: Double = 51.8790, lon: Double = 0.9100): TrackingState {
        val location = Location("gps").apply {
            latitude = lat - south / 111_190.0 // just under the haversine metres per degree: whole metres read back
            longitude = lon
            this.bearing = bearing
            speed = mph / 2.23694f
            time = System.currentTimeMillis()
        }
        service!!.get().locationCallback.onLocationResult(LocationResult.create(listOf(location)))
        return SpeedCameraTrackingService.trackingState.value
    }
}

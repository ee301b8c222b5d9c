/*
 * Runs SpeedCameraRepository against local GarageServer and CameraWebsite servers. Its cameras
 * list holds stored hotspots first, then user pins, then bundled or synced cameras. The tests
 * cover pins kept in a JSON file in filesDir and nearby lookup with distance, bearing and an ahead
 * flag. They also check website and hotspot syncs, the camera cache file, and failed syncs leaving
 * everything unchanged.
 */
package com.torvevia.speedcam.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.service.LocationHelper
import com.torvevia.speedcam.useStandIns
import com.torvevia.speedcam.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CameraWebsite
import stubs.GarageServer

@RunWith(RobolectricTestRunner::class)
class SpeedCameraRepositoryTest {
    private val garage = GarageServer().apply { start() }
    private val website = CameraWebsite().apply { start() }
    private lateinit var repo: SpeedCameraRepository

    // The bundled assets: hotspots_default.json (by risk) and speed_cameras_east_anglia.json (in file order).
    private val seededRoads = listOf("A1156 Ipswich", "A133 Colchester", "A140 Norwich")
    private val bundledRoads = listOf("A1124", "A1214", "A147", "A12", "A133")

    @Before
    fun setUp() {
        repo = freshRepository()
        repo.settings.useStandIns(garage, website)
        // First-run hotspots reach cameras after the repository is built. Tests therefore wait for
        // all eight entries, three hotspots plus five bundled cameras, before acting.
        waitUntil("the first-run hotspots in cameras") { repo.cameras.value.size == seededRoads.size + bundledRoads.size }
    }

    @After
    fun tearDown() {
        garage.stop()
        website.stop()
    }

    private fun hotspotCount() = runBlocking { repo.appDatabase.hotspotDao.getHotspotsCount() }

    @Test
    fun camerasHoldHotspotsThenCustomPinsThenBundledCameras() {
        assertEquals(seededRoads + bundledRoads, repo.cameras.value.map { it.road })
        // A pins file that no longer parses is kept aside before the next pin is saved.
        val pinsFile = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "user_custom_cameras.json")
        // Inside a raw string, "\ " stays a lone backslash, which is not a valid JSON escape, so
        // this pins file cannot be parsed.
        pinsFile.writeText("""{"cameras": [{"id": 90001, "lat": 51.9, "lon": 0.9, "road": "A12\ Kelvedon"}]}""")
        // The empty road is shown as "Reported Site" below. The street's backslash and newline
        // must survive being written to and read from the pins file.
        val pin = repo.addCustomCamera(51.90, 0.90, "fixed", 30, "", "Lexden \\ Straight\nRoad", "")
        assertEquals(seededRoads + "Reported Site" + bundledRoads, repo.cameras.value.map { it.road })
        assertEquals("Lexden \\ Straight\nRoad", repo.cameras.value[3].street)
        assertTrue(File(pinsFile.path + ".unreadable").readText().contains("A12\\ Kelvedon"))
        // The new pin gets id 90001 although the set-aside file held that id. Its position at
        // 51.90, 0.90 makes it a Colchester camera.
        assertEquals(listOf(90001, "Colchester", true, true), listOf(pin.id, pin.town, pin.isColchester, pin.isUserAdded))
        repo.removeCustomCamera(pin.id)
        assertEquals(seededRoads + bundledRoads, repo.cameras.value.map { it.road })
    }

    @Test
    fun findNearbyCamerasGivesCamerasInRangeWithDistanceBearingAndAhead() {
        // Driving north 500 m south of bundled camera 5 (51.8790, 0.9100), a pin 278 m behind.
        val pin = repo.addCustomCamera(51.8720, 0.9100, "mobile", 30, "B1029", "", "")
        // The driver is at 51.8745 heading north. The pin is 0.0025° south, about 278 m away at
        // bearing 180, so it is behind. Camera 5 is 0.0045° north, about 500 m away at bearing 0,
        // so it is ahead. The nearer one is listed first.
        val near = repo.findNearbyCameras(51.8745, 0.9100, userBearing = 0f, userSpeedMph = 40f)
        assertEquals(listOf(pin.id, 5), near.map { it.camera.id })
        val (behind, ahead) = near
        assertEquals(278.0, behind.distanceMeters, 1.0)
        assertEquals(180f, behind.bearingDegrees, 0.1f)
        assertFalse(behind.isAhead)
        assertEquals(500.4, ahead.distanceMeters, 1.0)
        assertEquals(0f, ahead.bearingDegrees, 0.1f)
        assertTrue(ahead.isAhead)
    }

    @Test
    fun directionalConeDecidesWhatIsAhead() {
        // (driver bearing, bearing to camera, distance m, stationary) -> ahead, with a 25° cone and a 50 m corridor
        val cases = listOf(
            listOf(0f, 20f, 500.0, false) to true,    // inside the cone
            listOf(350f, 10f, 500.0, false) to true,  // inside, across north
            listOf(0f, 40f, 500.0, false) to false,   // outside the cone and the corridor
            listOf(0f, 40f, 30.0, true) to true,      // a stationary camera outside the cone, inside the corridor
            listOf(0f, 40f, 30.0, false) to false,    // the corridor is for stationary cameras only
            listOf(0f, 180f, 10.0, true) to false     // behind, however close
        )
        for ((c, expected) in cases) {
            // The arguments are driver bearing, bearing to camera, distance, a 25° cone, a 50 m
            // corridor and the stationary flag. Bearings 350 and 10 count as 20° apart, across
            // north.
            val ahead = LocationHelper.isCameraInDirectionalCone(c[0] as Float, c[1] as Float, c[2] as Double, 25f, 50.0, c[3] as Boolean)
            assertEquals(c.toString(), expected, ahead)
        }
        // Without a valid bearing only a camera within 60 m is ahead; with directional alerts off every one is.
        repo.addCustomCamera(51.87414, 0.9100, "fixed", 30, "B1029", "", "")
        val noBearing = repo.findNearbyCameras(51.8745, 0.9100, 0f, 40f, hasValidBearing = false)
        assertEquals(listOf(true, false), noBearing.map { it.isAhead })
        // The driver heads south, away from both, yet with directional alerts off both count as
        // ahead.
        val undirected = repo.findNearbyCameras(51.8745, 0.9100, 180f, 40f, directionalEnabled = false)
        assertEquals(listOf(true, true), undirected.map { it.isAhead })
    }

    @Test
    fun websiteSyncPublishesTheSitesCamerasWithHotspotsAndPins() {
        repo.addCustomCamera(51.90, 0.90, "fixed", 30, "Pin Road", "", "")
        website.cameras += CameraWebsite.Camera(52.2400, 0.7200, "average", 40, "A14", "Bury Road \\ Moreton Hall", "Bury St Edmunds", 4)
        website.cameras += CameraWebsite.Camera(51.8880, 0.9000, "red_light", 30, "A134", "Military Road", "Colchester")
        val count = runBlocking { repo.syncFromPublicWebsite() }.getOrThrow()
        val synced = repo.cameras.value
        // The bundled mobile van (A1214) is merged after the site's cameras.
        assertEquals(seededRoads + "Pin Road" + listOf("A14", "A134", "A1214"), synced.map { it.road })
        // The returned count is the whole published list, hotspots and pin included, not just the
        // site's cameras.
        assertEquals(synced.size, count)
        val bury = synced.first { it.road == "A14" }
        assertEquals(listOf("average", 40, "Bury Road \\ Moreton Hall", "Bury St Edmunds", 4), listOf(bury.kind, bury.limitMph, bury.street, bury.town, bury.collisions))
        assertTrue(synced.first { it.road == "A134" }.isColchester)
        // What the next start loads from the cache is what the sync published.
        repo.loadCameras()
        assertEquals(synced, repo.cameras.value)
        // A cache that no longer parses gives way to the bundled cameras.
        File(ApplicationProvider.getApplicationContext<Context>().filesDir, "cached_cameras_east_anglia.json").writeText("{\"cameras\": [")
        repo.loadCameras()
        assertEquals(seededRoads + "Pin Road" + bundledRoads, repo.cameras.value.map { it.road })
    }

    @Test
    fun websiteSyncKeepsOnlyTheEastAngliaBox() {
        fun at(lat: Double, lon: Double) = CameraWebsite.Camera(lat, lon, "fixed", 30, "R", "", "")
        // The box is latitude 51.45..53.0 and longitude 0.0..1.85, edges included. Only the two
        // corner points are kept; each point 0.01 outside one edge is dropped.
        website.cameras += listOf(at(51.45, 0.0), at(53.0, 1.85), at(51.44, 0.5), at(53.01, 0.5), at(52.0, -0.01), at(52.0, 1.86))
        runBlocking { repo.syncFromPublicWebsite() }.getOrThrow()
        val site = repo.cameras.value.filter { it.road == "R" }.map { it.lat to it.lon }
        assertEquals(listOf(51.45 to 0.0, 53.0 to 1.85), site)
        // Nothing inside the box: the sync fails and the list stays.
        website.cameras.clear()
        website.cameras += at(51.44, 0.5)
        val before = repo.cameras.value
        assertTrue(runBlocking { repo.syncFromPublicWebsite() }.isFailure)
        assertEquals(before, repo.cameras.value)
    }

    @Test
    fun hotspotSyncFillsTheTableAndCameras() {
        garage.hotspots += GarageServer.Hotspot("hs-kel-9", "A12 Kelvedon", 51.8400, 0.7000, 50, "SCHEDULED_ACTIVE", 3, 9, "Layby northbound")
        garage.hotspots += GarageServer.Hotspot("hs-col-001", "A133 Colchester", 51.8876, 0.9012, 40, "APPROVED_SITE", 1, 7)
        // Two hotspots are synced, but hs-col-001 has the same id as a seeded row and replaces it.
        // The table therefore holds four rows, not five, and that row now carries the synced
        // APPROVED_SITE tier.
        assertEquals(2, runBlocking { repo.syncHotspotsFromHomeServer(garage.hotspotsUrl) }.getOrThrow())
        val stored = runBlocking { repo.appDatabase.hotspotDao.getAllHotspots() }
        assertEquals(listOf("hs-ips-002", "hs-kel-9", "hs-col-001", "hs-nor-003"), stored.map { it.id })
        assertEquals("APPROVED_SITE", stored[2].tier)
        val roads = repo.cameras.value.map { it.road }
        assertEquals(listOf("A1156 Ipswich", "A12 Kelvedon", "A133 Colchester", "A140 Norwich") + bundledRoads, roads)
        // The synced hotspot's notes become its camera's street.
        assertEquals("Layby northbound", repo.cameras.value[1].street)
    }

    @Test
    fun failedSyncsChangeNothing() {
        val before = repo.cameras.value
        website.cameras += CameraWebsite.Camera(52.2400, 0.7200, "fixed", 40, "A14", "", "")
        website.failWith = 503
        // The two sources word their HTTP failures differently, hence the exact match here and the
        // prefix check below.
        assertEquals("HTTP Error: 503", runBlocking { repo.syncFromPublicWebsite() }.exceptionOrNull()?.message)
        garage.hotspots += GarageServer.Hotspot("hs-kel-9", "A12 Kelvedon", 51.8400, 0.7000)
        garage.failWith = 500
        val hotspots = runBlocking { repo.syncHotspotsFromHomeServer(garage.hotspotsUrl) }
        assertTrue(hotspots.exceptionOrNull()?.message.orEmpty().startsWith("HTTP error 500"))
        // The three seeded hotspots are all that remain, so the failed hotspot sync wrote no rows.
        assertEquals(3, hotspotCount())
        assertEquals(before, repo.cameras.value)
    }
}

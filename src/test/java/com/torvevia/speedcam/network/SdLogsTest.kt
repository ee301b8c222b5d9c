package com.torvevia.speedcam.network

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.useStandIns
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.GarageServer
import stubs.P4Hub

/** SD logs (JOBS 18): the P4 hub's logs scanned, downloaded to the phone and pushed to the garage server. */
@RunWith(RobolectricTestRunner::class)
class SdLogsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so each test gets its own started servers, which
     * tearDown stops.
     */
    private val garage = GarageServer().apply { start() }
    private val p4 = P4Hub().apply { start() }
    /**
     * The log the tests download and push: a header and four data rows, with a modification time
     * between the other two logs' times.
     */
    private val pull = P4Hub.SdLog("trip_0412.csv", "ms,rpm,speed_kmh\n0,820,0\n500,4100,61\n1000,5200,104\n1500,2400,90\n", 1_712_900_000)

    @Before
    fun setUp() {
        freshRepository().settings.apply { useStandIns(garage); p4HubHost = "127.0.0.1:${p4.port}" }
        p4.sdLogs += listOf(P4Hub.SdLog("trip_0411.csv", "ms,rpm,speed_kmh\n0,800,0\n500,1500,22\n", 1_712_800_000), pull,
            P4Hub.SdLog("live.csv", "ms,rpm,speed_kmh\n0,810,0\n", 1_712_950_000, active = true))
    }

    @After
    fun tearDown() {
        garage.stop()
        p4.stop()
    }

    /**
     * getOrThrow makes a failed scan fail the test with its own exception, before the
     * destructuring runs.
     */
    private fun scan() = runBlocking { ServerLinkManager.scanP4SdLogs() }.getOrThrow()

    @Test
    fun aScanListsTheHubsLogsNewestFirst() {
        val (base, logs) = scan()

        assertEquals(p4.url, base)
        // Sizes are the CSV lengths in bytes. For live.csv the 17-character header line plus
        // "0,810,0\n" gives 25. The order follows the modification times, largest first, and the
        // active flag is kept.
        assertEquals(listOf(
            P4SdLogItem("live.csv", "/sdcard/logs/live.csv", 25, true, 1_712_950_000),
            P4SdLogItem("trip_0412.csv", "/sdcard/logs/trip_0412.csv", pull.csv.length.toLong(), false, 1_712_900_000),
            P4SdLogItem("trip_0411.csv", "/sdcard/logs/trip_0411.csv", 37, false, 1_712_800_000)), logs)
    }

    @Test
    fun aDownloadWritesTheCsvIntoDownloadsCivicTelemetry() {
        val (base, logs) = scan()
        // Robolectric's resolver keeps the inserted row; the stream it opens for that row's uri is this one.
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), written)

        // As the log's Download button does.
        val saved = runBlocking {
            val csv = ServerLinkManager.downloadP4SdLogCsv(base, logs[1]).getOrThrow()
            ServerLinkManager.saveCsvToPhoneDownloads(app, logs[1].name, csv)
        }

        assertEquals("Downloads/CivicTelemetry/trip_0412.csv", saved.getOrThrow())
        val row = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.uri)
        assertEquals(listOf("trip_0412.csv", "text/csv", "Download/CivicTelemetry"),
            listOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH).map { row.contentValues.getAsString(it) })
        assertEquals(pull.csv, written.toString(Charsets.UTF_8))
    }

    @Test
    fun aPushLandsOnTheServerWithItsRowCount() {
        val (base, logs) = scan()

        val summary = runBlocking { ServerLinkManager.pushP4SdLogToServer(base, logs[1], "Civic") }

        // The 4 counts the data rows under the header in pull's CSV.
        assertEquals("trip_0412.csv: 4 samples, Trip #1, 1 pull(s)", summary.getOrThrow())
        val uploaded = garage.sdLogs.single()
        // The server keeps the file name, the vehicle id passed in, the source label and the CSV
        // byte for byte.
        assertEquals(listOf("trip_0412.csv", "Civic", "android_relay", pull.csv), listOf(uploaded.filename, uploaded.vehicleId, uploaded.source, uploaded.csv))
    }

    @Test
    fun withTheHubDownTheScanListsTheServersLogsAndADownloadFetchesTheServersCopy() {
        garage.sdLogs += GarageServer.SdLog(1, "trip_0300.csv", "Civic", "android_relay", "ms,speed_kmh\n0,0\n")
        garage.sdLogs += GarageServer.SdLog(2, "trip_0301.csv", "Civic", "android_relay", pull.csv)
        p4.stop()

        val (base, logs) = scan()

        assertEquals("cloud:${garage.url}", base)
        // The server's logs also list newest first, here by id: 2 before 1.
        assertEquals(listOf("trip_0301.csv" to 2, "trip_0300.csv" to 1), logs.map { it.name to it.serverLogId })
        // The 17 is the length of trip_0300's CSV, "ms,speed_kmh\n0,0\n".
        assertEquals(listOf(pull.csv.length.toLong(), 17L), logs.map { it.sizeBytes })
        assertEquals(pull.csv, runBlocking { ServerLinkManager.downloadP4SdLogCsv(base, logs[0]) }.getOrThrow())
    }
}

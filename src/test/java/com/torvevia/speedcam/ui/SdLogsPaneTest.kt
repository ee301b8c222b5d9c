/*
 * Runs the Hub tab's SD logs pane end to end against a GarageServer and a P4Hub started per test.
 * Two CSV logs are placed on the hub, the pane scans them, and Push all sends both to the server.
 * The settings point uploads at the garage server and the hub host at the hub's port before the
 * activity launches. The final check compares what the server received, file by file, with the
 * vehicle id and row count.
 */
package com.torvevia.speedcam.ui

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.isTab
import com.torvevia.speedcam.useStandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.GarageServer
import stubs.P4Hub

/** SD logs (JOBS 18) from the Hub tab: the hub's logs scanned and pushed all at once to the garage server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class SdLogsPaneTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Both servers start when the test instance is built and stop in tearDown, so each test gets
     * its own ports.
     */
    private val garage = GarageServer().apply { start() }
    private val p4 = P4Hub().apply { start() }

    @After
    fun tearDown() {
        garage.stop()
        p4.stop()
    }

    @Test
    fun pushAllLandsEveryScannedLogOnTheServerWithItsRowCount() {
        // Settings are written before the launch, so the pane reads these hosts when it starts.
        val settings = freshRepository().settings.apply { useStandIns(garage); p4HubHost = "127.0.0.1:${p4.port}" }
        // Each CSV has one header line plus data lines; this file has 2 data lines and the next
        // has 3, the row counts asserted at the end.
        p4.sdLogs += P4Hub.SdLog("trip_0411.csv", "ms,rpm,speed_kmh\n0,800,0\n500,1500,22\n", 1_712_800_000)
        p4.sdLogs += P4Hub.SdLog("trip_0412.csv", "ms,rpm,speed_kmh\n0,820,0\n500,4100,61\n1000,5200,104\n", 1_712_900_000)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(isTab("Hub")).performClick()
        compose.onNodeWithTag("hub_pane_SD_LOGS").performClick()

        compose.onNodeWithTag("sd_scan").performClick()
        // Waits up to 10 s for one log's push button to appear, which marks the scan as finished.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("sd_push_trip_0411.csv").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("sd_status").assertTextEquals("Found 2 logs")
        compose.onNodeWithTag("sd_push_all").performClick()
        compose.waitUntil(10_000) {
            // Matches by both tag and text, so an intermediate status in the same node does not
            // satisfy the wait.
            compose.onAllNodes(hasTestTag("sd_status") and hasText("Pushed all 2 SD log(s) to Garage Server!")).fetchSemanticsNodes().isNotEmpty()
        }

        val vehicle = settings.vehicleProfile.shortName
        // The server must have received trip_0412 first and then trip_0411, each carrying the
        // profile's short name and its data-line count.
        assertEquals(listOf(Triple("trip_0412.csv", vehicle, 3), Triple("trip_0411.csv", vehicle, 2)),
            garage.sdLogs.map { Triple(it.filename, it.vehicleId, it.rows.size) })
    }
}

/*
 * Launches MainActivity and checks the Diag tab's alert list and the Hub tab's panes against the
 * P4 hub, garage server and dongle held in StandIns. Hub alerts reach the list through the app's
 * own polling, while garage and ntfy alerts appear after Refresh. Each test then checks the
 * screen, the notifications that diagNotifications reports, and the servers' records of
 * acknowledgements, mutes, commands and uploads. Those servers outlive a single test, so changes
 * to a hub version, a failure status or SD logs are undone in finally blocks.
 */
package com.torvevia.speedcam.ui

import android.app.Application
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.StandIns
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.grantStartPermissions
import com.torvevia.speedcam.network.CanDiffSlot
import com.torvevia.speedcam.network.HubResolver
import com.torvevia.speedcam.network.ServerLinkManager
import com.torvevia.speedcam.network.ServerLinkTelemetry
import com.torvevia.speedcam.service.diagNotifications
import com.torvevia.speedcam.service.publishNtfy
import com.torvevia.speedcam.service.resetDiagnosticAlerts
import com.torvevia.speedcam.waitUntil
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import stubs.P4Hub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Part 7's jobs from the launcher: the Diag tab's alerts from the P4 hub, the garage server and ntfy (with
 * DiagnosticAlertManager's loop, started by the Application, polling the stand-ins), and the Hub tab's panes
 * and push-all.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class DiagnosticsAndHubTabsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var repo: SpeedCameraRepository
    private val compose = createAndroidComposeRule<MainActivity>()
    private val p4 = StandIns.p4
    private val garage = StandIns.garage

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            app.grantStartPermissions()
            repo = freshRepository()
            resetDiagnosticAlerts()
        }
    }).around(compose)

    private fun tag(tag: String) = compose.onNodeWithTag(tag)
    /**
     * Returns null when the key is absent or its value is not a JSON primitive.
     */
    private fun JsonObject.str(key: String) = (get(key) as? JsonPrimitive)?.content
    /**
     * Counts nodes instead of asserting, so it returns false rather than failing; it serves both
     * the waits and the negative checks.
     */
    private fun shown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) { shown(text, substring) }
    private fun openDiag() = compose.onNodeWithText("Diag").performClick()

    /** The Diag tab's badge (the unacknowledged count beside its icon), if shown. */
    private fun badge() = compose.onAllNodes(hasAnySibling(hasContentDescription("Diagnostics")), useUnmergedTree = true)
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }

    /** The [button] of the listed alert titled [title] (not the banner's). */
    private fun cardButton(title: String, button: String) = compose.onNode(hasText(button) and hasClickAction() and
        hasParent(hasAnyChild(hasTextExactly(title)) and !hasAnyChild(hasText("ACTIVE ALERT"))))

    /** Alerts from the hub (the loop's 2.5 s poll) and then the garage or ntfy, fetched by Refresh. */
    private fun listHubThenRefresh(hubTitle: String, otherTitle: String) {
        openDiag()
        // The hub alert is waited for first, so Refresh then only has to bring in the other
        // source's alert.
        waitFor(hubTitle)
        tag("diag_refresh").performClick()
        waitFor(otherTitle)
    }

    @Test
    fun hubAndNtfyAlertsNotifyAndListInTheDiagTabWithTheBadge() {
        // The freeze frame's rpm and boost later show up in the card's "2400rpm | 0% ped | 0.62B"
        // line.
        p4.raise("BOOST_LEAK", "Boost leak suspected", metric = "0.62/1.05 bar", freezeFrame = mapOf("rpm" to 2400, "boostBar" to 0.62))
        waitFor("Boost leak suspected") // Overview's banner, which opens the Diag tab
        tag("overview_diag_banner").performClick()
        tag("diag_counts").assertTextEquals("1 alerts • 1 unacknowledged")
        // Published to the battery alert topic held in the settings, and fetched on the next
        // Refresh.
        publishNtfy(repo.settings.battAlertTopic, "Civic 12V Battery Low", "Parked at 11.9 V")
        tag("diag_refresh").performClick()
        waitFor("Civic 12V Battery Low")

        // Both alerts notify, and since neither was given a severity, each title is prefixed with
        // WARN.
        assertEquals(setOf("WARN: Boost leak suspected", "WARN: Civic 12V Battery Low"), diagNotifications(app).toSet())
        tag("diag_counts").assertTextEquals("2 alerts • 2 unacknowledged")
        assertEquals(listOf("2"), badge())
        compose.onNodeWithText("2400rpm | 0% ped | 0.62B", substring = true).assertExists()
        // The banner now holds the ntfy alert, the later of the two.
        tag("diag_banner").assert(hasAnyChild(hasTextExactly("Civic 12V Battery Low")))
    }

    @Test
    fun acknowledgingOneAndAllClearsTheBadgeAndReachesTheHubAndTheGarage() {
        val hubAlert = p4.raise("OVERBOOST", "Overboost", severity = "CRITICAL", metric = "2.1 bar")
        // addAnomaly returns a nullable anomaly, whose acknowledged flag the test reads later.
        val anomaly = garage.addAnomaly("MAF_DRIFT", "MAF reading drifts", metric = "12%")!!
        listHubThenRefresh("Overboost", "MAF reading drifts")
        tag("diag_counts").assertTextEquals("2 alerts • 2 unacknowledged")
        assertEquals(2, diagNotifications(app).size)

        // Acknowledging the hub alert acks it on the hub, lowers the count and the badge to one
        // and clears its notification, while the garage anomaly stays unacknowledged.
        cardButton("Overboost", "Acknowledge").performClick()
        waitUntil("the hub's acknowledgement") { hubAlert.acked }
        tag("diag_counts").assertTextEquals("2 alerts • 1 unacknowledged")
        assertEquals(listOf("1"), badge())
        assertEquals(listOf("WARN: MAF reading drifts"), diagNotifications(app))
        assertFalse(anomaly.acknowledged)

        // Acknowledge all reaches the garage too; with nothing left unacknowledged, the badge, the
        // banner and the notifications all go.
        tag("diag_ack_all").performClick()
        waitUntil("the garage's acknowledgement") { anomaly.acknowledged }
        tag("diag_counts").assertTextEquals("2 alerts • 0 unacknowledged")
        assertEquals(emptyList<String>(), badge())
        tag("diag_banner").assertDoesNotExist()
        assertEquals(emptyList<String>(), diagNotifications(app))
    }

    @Test
    fun dismissingOneAndAllEmptiesTheListAndMutesTheCodesOnTheHubAndTheGarage() {
        p4.raise("DPF_LOAD", "DPF load high", metric = "38 g")
        garage.addAnomaly("EGR_FLOW", "EGR flow low", metric = "-20%")
        listHubThenRefresh("DPF load high", "EGR flow low")

        cardButton("DPF load high", "Dismiss").performClick()
        // Checked without waiting, because the card leaves the list as soon as it is tapped.
        assertFalse(shown("DPF load high"))
        // 890,000 ms is 10 s short of 15 minutes, so a 15-minute mute that starts at the tap still
        // ends after this time if no more than 10 s pass between the tap and this line.
        val muted = System.currentTimeMillis() + 890_000 // 15 minutes
        waitUntil("the hub's dismissal") { p4.alerts.isEmpty() && (p4.mutedUntil["DPF_LOAD"] ?: 0) > muted }
        // The garage mutes the hub alert's code as well.
        waitUntil("the garage's mute") { (garage.mutedUntil["DPF_LOAD"] ?: 0) > muted }

        tag("diag_dismiss_all").performClick()
        compose.onNodeWithText("No diagnostic alerts").assertExists()
        // Dismiss all deletes the garage anomaly and mutes its code for the same span.
        waitUntil("the garage's dismissal") { garage.anomalies.isEmpty() && (garage.mutedUntil["EGR_FLOW"] ?: 0) > muted }
    }

    @Test
    fun theP4TestAlertIsRaisedOnTheHubAndListedAtOnce() {
        openDiag()
        tag("diag_test_alert").performClick()
        // The result line names the hub address that the test alert was sent to.
        waitFor("Triggered P4 test alert via 127.0.0.1:${p4.port}")
        cardButton("P4 Test Alert", "Acknowledge").assertExists()
        assertEquals(listOf("WARN: P4 Test Alert"), diagNotifications(app))
        // Exactly one alert exists on the hub, and it carries the TEST_ALERT code.
        assertEquals("TEST_ALERT", p4.alerts.single().code)
    }

    /** The Hub tab's garage-server pane: PUSH ALL NOW, and the summary it shows. */
    private fun pushAllNow(): String {
        compose.onNodeWithText("Hub").performClick()
        tag("hub_pane_GARAGE_SERVER").performClick()
        tag("server_push_all").performClick()
        // Waits up to 20 s, because push-all does several uploads before its summary appears.
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("server_push_summary").fetchSemanticsNodes().isNotEmpty() }
        tag("server_push_progress").assertTextEquals("Push complete")
        // Joins the summary node's text into one string for the callers' contains checks.
        return tag("server_push_summary").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
    }

    @Test
    fun eachHubPaneShowsItsStandInAndItsActionsReachIt() {
        compose.onNodeWithText("Hub").performClick()
        // The version and address shown here come from the refresh at launch, before any tap on
        // Refresh.
        waitFor("v${p4.version} • 127.0.0.1:${p4.port}") // the launch's hub refresh
        tag("hub_device_state").assertTextEquals("ONLINE")
        compose.onNodeWithText("Hub clock synced").assertExists()
        val version = p4.version
        try {
            p4.version = version + 1
            // Refresh is tapped only when no scan is running, and the same wait comes before each
            // Refresh below.
            compose.waitUntil(10_000) { !HubResolver.state.value.scanning }
            tag("hub_refresh").performClick()
            waitFor("Firmware v${version + 1}")
        } finally {
            // Restored because p4 is shared with later tests.
            p4.version = version
        }

        tag("hub_pane_OBD_DONGLE").performClick()
        tag("hub_device_state").assertTextEquals("ONLINE")
        compose.onNodeWithText("Hub clock synced").assertDoesNotExist() // the P4 hub's clock, on its pane only
        compose.onNodeWithText("v${StandIns.dongle.version} • 127.0.0.1:${StandIns.dongle.port}").assertExists()

        tag("hub_pane_GARAGE_SERVER").performClick()
        // The server's row follows the server from this pane's Refresh: ONLINE, OFFLINE while it is down, ONLINE again.
        try {
            // null makes the garage answer normally and 503 makes it fail, so the row reads
            // ONLINE, then OFFLINE, then ONLINE.
            listOf(null, 503, null).forEach { status ->
                garage.failWith = status
                compose.waitUntil(10_000) { !HubResolver.state.value.scanning }
                tag("hub_refresh").performClick()
                waitFor(if (status == null) "ONLINE" else "OFFLINE")
            }
        } finally { garage.failWith = null }
        tag("server_sync_status").performClick()
        waitFor("SERVER VIEW (via 127.0.0.1:${garage.port})", substring = true)
        // Clearing the link state first means the throughput waited for below comes from this
        // speed test.
        ServerLinkManager._linkState.value = ServerLinkTelemetry()
        tag("server_speed_test").performClick()
        compose.waitUntil(10_000) { ServerLinkManager.linkState.value.actualThroughputMBs > 0f }
        // The value shown is the measured throughput formatted to two decimals.
        waitFor("• %.2f MB/s".format(ServerLinkManager.linkState.value.actualThroughputMBs), substring = true)

        // SD logs: one row's Push lands that log on the garage.
        val log = P4Hub.SdLog("trip_0601.csv", "ms,rpm,speed_kmh\n0,800,0\n", 1_717_200_000)
        // The log is taken off the hub again in the finally block, so later tests see the hub's SD
        // logs as they were.
        p4.sdLogs += log
        try {
            tag("hub_pane_SD_LOGS").performClick()
            tag("sd_scan").performClick()
            waitFor("trip_0601.csv")
            tag("sd_push_trip_0601.csv").performClick()
            waitUntil("the pushed log") { garage.sdLogs.any { it.filename == "trip_0601.csv" } }
        } finally { p4.sdLogs -= log }

        // CAN diff: a capture from the dongle, cleared by Reset Session; a rule saved from the form, deleted from its row.
        tag("hub_pane_CAN_DIFF").performClick()
        // There is one capture button for each CanDiffSlot entry.
        CanDiffSlot.entries.forEach { tag("can_capture_${it.name}").assertExists() }
        val captured = "IDs from 127.0.0.1:${StandIns.dongle.port}"
        tag("can_capture_ON_1").performClick()
        waitFor(captured, substring = true)
        tag("can_reset").performClick()
        assertFalse(shown(captured, substring = true))
        tag("can_tab_SAVED_PIDS").performClick()
        // Fills the rule form's key, CAN id, byte and bit fields.
        mapOf("key" to "hub_flag", "can" to "0x1A0", "byte" to "2", "bit" to "0x08").forEach { (field, text) -> tag("pid_field_$field").performTextReplacement(text) }
        tag("pid_save").performScrollTo().performClick()
        // Reports whether the dongle's and the garage's custom PID lists each hold a rule keyed
        // hub_flag, in that order.
        val keys = { listOf(StandIns.dongle.customPids, garage.customPids).map { rules -> rules.any { it.str("key") == "hub_flag" } } }
        compose.waitUntil(10_000) { shown("Saved hub_flag", substring = true) && keys() == listOf(true, true) }
        tag("pid_rule_hub_flag").assertExists()
        // The row's clickable element is its delete action.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasTestTag("pid_rule_hub_flag"))).performScrollTo().performClick()
        // Deleting the rule removes it from both lists.
        compose.waitUntil(10_000) { keys() == listOf(false, false) }
        tag("pid_rule_hub_flag").assertDoesNotExist()
    }

    @Test
    fun pushAllNowReportsWhatItSentAndTheGarageKeepsIt() {
        // The freeze-frame rpm is later read back from the forwarded anomaly as the string "2600".
        val alert = p4.raise("BOOST_LEAK", "Boost leak", metric = "0.6 bar", freezeFrame = mapOf("rpm" to 2600))
        p4.trip["distance_km"] = 42.5
        // The log holds a header and two data rows, so the garage records 2 rows for it.
        val log = P4Hub.SdLog("trip_0501.csv", "ms,rpm,speed_kmh\n0,800,0\n500,2100,35\n", 1_714_500_000)
        p4.sdLogs += log
        openDiag()
        waitFor("Boost leak")

        // Pushed from a phone in Tokyo: the bundle's time is still UTC.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // The log is removed and the default zone restored whether or not the push succeeds.
        val summary = try { pushAllNow() } finally { p4.sdLogs -= log; TimeZone.setDefault(zone) }
        val (name, bundle) = garage.bundles.entries.single()
        // The timestamp must parse as an instant within a minute of now; Tokyo local time labelled
        // as UTC would be nine hours out.
        assertTrue(bundle.str("timestamp"), Duration.between(Instant.parse(bundle.str("timestamp")), Instant.now()).abs() < Duration.ofMinutes(1))
        assertTrue(summary, summary.contains("P4 hub: reachable • P4 server sync: OK\nAlerts synced: 1\n"))
        assertTrue(summary, summary.contains("SD logs: 1 uploaded, 0 up to date, 0 failed\nUploaded: trip_0501.csv\nBundle: $name"))
        assertEquals(listOf("trip_0501.csv" to 2), garage.sdLogs.takeLast(1).map { it.filename to it.rows.size })
        assertEquals(listOf("trip_0501.csv"), bundle["sd_logs_uploaded"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertTrue(summary, summary.contains("Live telemetry: sent"))
        assertEquals("android_diag_push", bundle.str("source"))
        assertTrue(bundle["dongle_telemetry"]!!.jsonObject.containsKey("rpm"))
        assertEquals("42.5", bundle["p4_trip"]!!.jsonObject.str("distance_km"))
        assertEquals("Boost leak", bundle["android_alerts"]!!.jsonArray[0].jsonObject.str("title"))
        val forwarded = garage.anomalies.single()
        // The hub alert reached the garage as an anomaly carrying its code, the source p4_hub, the
        // hub's alert id and the freeze frame.
        assertEquals(listOf("BOOST_LEAK", "p4_hub", alert.id, "2600"),
            listOf(forwarded.code, forwarded.source, forwarded.eventId, forwarded.freezeFrame.str("rpm")))
    }

    @Test
    fun withTheHubDownTheTestAlertSaysSoAcknowledgingStillReachesTheGarageAndPushAllQueuesTheHubsUpload() {
        // ServerSocket(0) takes a free port and use closes it again, leaving a port with no
        // listener.
        repo.settings.p4HubHost = "127.0.0.1:${ServerSocket(0).use { it.localPort }}" // nothing listens there
        val anomaly = garage.addAnomaly("COOLANT_LOW", "Coolant level low")!!
        openDiag()
        tag("diag_refresh").performClick()
        waitFor("Coolant level low")
        tag("diag_test_alert").performClick()
        waitFor("P4 Hub unreachable on hotspot/LAN")
        cardButton("Coolant level low", "Acknowledge").performClick()
        // The garage anomaly is acknowledged even though the hub cannot be reached.
        waitUntil("the garage's acknowledgement") { anomaly.acknowledged }

        compose.onNodeWithText("Hub").performClick()
        compose.waitUntil(10_000) { !HubResolver.state.value.scanning }
        tag("hub_refresh").performClick()
        // A null base URL shows that the resolver no longer has a hub to reach.
        compose.waitUntil(10_000) { HubResolver.state.value.p4.baseUrl == null }
        val queued = garage.commands.size
        val summary = pushAllNow()
        assertTrue(summary, summary.contains("P4 hub: unreachable"))
        // The only command queued during the push is an sd_push aimed at p4_hub.
        assertEquals(listOf("p4_hub" to "sd_push"), garage.commands.drop(queued).map { it.target to it.cmd })
    }
}

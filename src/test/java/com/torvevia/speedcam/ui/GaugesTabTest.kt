/*
 * Drives MainActivity's Gauges tab and the Overview gauge board with Compose UI tests under
 * Robolectric on a tall phone-sized screen, checking what is drawn against what the settings
 * store. A RuleChain first replaces the settings with a fresh repository and only then launches
 * the activity, so each test starts from the default gauge layouts. After each test every
 * telemetry connection is stopped. The helpers read the screen as ordered text: texts collects
 * every text node sorted by position, cards keeps only the known card titles, and layout parses a
 * stored layout string so a test can compare the screen with what was saved.
 */
package com.torvevia.speedcam.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.torvevia.speedcam.StandIns
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.FrontGaugeCatalog
import com.torvevia.speedcam.data.FrontGaugeConfig
import com.torvevia.speedcam.data.GaugeCardHeight
import com.torvevia.speedcam.data.GaugeCardWidth
import com.torvevia.speedcam.data.GaugeDisplayStyle
import com.torvevia.speedcam.data.GaugeTextScale
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.isTab
import com.torvevia.speedcam.service.TelemetryManager
import com.torvevia.speedcam.waitUntil
import org.junit.After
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

/** Part 8: the Gauges tab's pages and gauge board (and Overview's), launched from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class GaugesTabTest {
    /**
     * Assigned in the outer rule's before step, so it is set before the activity launches and
     * before any test body reads it.
     */
    private lateinit var settings: AppSettings
    /**
     * Not annotated as a rule itself; it runs only as the inner link of the chain below, which
     * fixes the order of setup.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule must run first, so the fresh repository exists before the compose rule
     * launches MainActivity and the activity reads those settings rather than state left by an
     * earlier test.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { settings = freshRepository().settings }
    }).around(compose)

    /**
     * Stops all telemetry links after each test, so a connection opened by one test cannot keep
     * feeding live frames into the next.
     */
    @After
    fun disconnect() = TelemetryManager.stopAll()

    private fun tab(label: String) = compose.onNode(isTab(label)).performClick()

    /** Every text on screen, top to bottom then left to right. */
    private fun texts(): List<String> {
        // Lets recomposition settle, so the tree fetched next reflects the last click or drag.
        compose.waitForIdle()
        // The unmerged tree keeps texts that are merged into one parent as separate entries.
        // Sorting by top and then by left gives reading order: for two cards in one row with the
        // same top, the left card comes first. A node holding several texts contributes all of
        // them.
        return compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left })).flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
    }

    /** The card titles the board shows, in reading order. */
    private fun cards() = texts().filter { it in titles }
    /**
     * Cards are recognised only by these exact titles, so values, page names and badges on screen
     * are dropped by cards.
     */
    private val titles = setOf("TURBO BOOST", "ENGINE TORQUE", "HORSEPOWER", "ENGINE SPEED", "COOLANT", "EGT TEMP", "OIL TEMP", "12V RAIL", "RAIL PRESS")

    /**
     * Turns a stored layout string into the list of gauge configs, so the tests can compare ids
     * and styles with what the screen shows.
     */
    private fun layout(json: String) = FrontGaugeCatalog.parseLayout(json, emptyList())
    /**
     * The centre of the node with exactly this text, in root coordinates. It serves as a drag
     * endpoint and for comparing rows by y.
     */
    private fun center(title: String): Offset = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.center

    @Test
    fun theBoardShowsTheDonglesLiveValues() {
        tab("Gauges")
        compose.onNodeWithText("CONNECT LIVE ESP32-S3 OBD").performClick()
        compose.onNodeWithText("Timers").performClick()
        val sprint = { TelemetryManager.telemetryState.value.sprint0to60Mph.bestSec }
        // Waits until the telemetry state holds a best 0-60 time above zero. The check after it
        // requires that time, formatted to two decimals, to appear as a whole text on screen.
        waitUntil("a timed sprint") { sprint() > 0f }
        assertTrue("%.2f".format(sprint()) in texts())

        compose.onNodeWithText("Core").performClick()
        val dongle = StandIns.dongle
        val rpms = mutableSetOf<String>()
        // Collects distinct rpm texts whose frame also has its boost shown, so passing needs at
        // least two different frames drawn, which proves the board updates. For example, a frame
        // of 2400 rpm and 1.25 bar must show "2400" and "1.25".
        waitUntil("two live frames on the board") {
            val shown = texts()
            // rpm and boost of one served frame, on the Core cards.
            dongle.readings.filter { "%.0f".format(it.rpm) in shown && "%.2f".format(it.boostBar) in shown }.forEach { rpms += "%.0f".format(it.rpm) }
            rpms.size >= 2
        }
        // The status line must carry the dongle's version and port exactly as they are read from
        // the dongle object.
        compose.onNodeWithText("ESP32-S3 OBD LIVE • Dongle v${dongle.version} • 127.0.0.1:${dongle.port}").assertExists()

        // The start/stop toggle pulses the P4 hub's relay and shows what it did.
        val pulses = StandIns.p4.relayPulseCount
        compose.onNodeWithText("TOGGLE", substring = true).performClick()
        // Both conditions must hold: the hub counts one new pulse, and some text containing
        // "pulsed" appears.
        waitUntil("the P4 relay pulse") { StandIns.p4.relayPulseCount == pulses + 1 && texts().any { "pulsed" in it } }
        compose.onNodeWithText("DISCONNECT ESP32-S3 OBD").performClick()
        // Once disconnected, exactly four texts read as placeholder dashes, so more or fewer
        // gauges showing a dash fails the check.
        assertEquals(4, texts().count { it == "--" })
    }

    @Test
    fun thePagesFollowTheGaugeSettings() {
        tab("Gauges")
        // Goes to DIAG and back through the tab, so the page list is checked after a round trip.
        compose.onNodeWithText("DIAG").performClick()
        compose.onNodeWithText("Vehicle Diagnostics").assertExists()
        tab("Gauges")
        val pages = listOf("Core", "Fuel & Trip", "Air & Rail", "Fluids", "Chassis", "Timers")
        // Page names are compared in reading order, so both which pages show and their order
        // matter.
        assertEquals(pages, texts().filter { it in pages })
        compose.onNodeWithText("Fluids").performClick()
        // Only the first three cards are checked, leaving any further Fluids cards unconstrained.
        assertEquals(listOf("COOLANT", "EGT TEMP", "OIL TEMP"), cards().take(3))
        compose.onNodeWithText("Timers").performClick()
        compose.onNodeWithText("0-60 MPH").assertExists()

        compose.onNodeWithContentDescription("Gauge settings").performClick()
        // Each section is scrolled into view and clicked. As the assertions after back show, this
        // switches off the Timers, Fuel & Trip and Fluids pages.
        for (section in listOf("Performance Sprint Timers", "Fuel Economy & Trip Consumption", "Temperatures & Engine Fluids")) {
            compose.onNodeWithText(section).performScrollTo().performClick()
        }
        // A system back through the dispatcher closes the settings page.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The page shown was switched off: Core is shown.
        assertEquals(listOf("Core", "Air & Rail", "Chassis"), texts().filter { it in pages })
        assertEquals(listOf("TURBO BOOST", "ENGINE TORQUE", "HORSEPOWER", "ENGINE SPEED"), cards())
    }

    @Test
    fun aDragReordersTheCoreGaugesAndSurvivesARestart() {
        tab("Gauges")
        // Both centres are read before the drag, because the cards move while it runs.
        val from = center("TURBO BOOST")
        val to = center("ENGINE TORQUE")
        compose.onRoot().performTouchInput {
            down(from)
            // Holds the pointer 200 ms beyond the platform's long-press timeout, so the press
            // counts as a long press before any movement.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 200)
            // Ten equal steps, each a tenth of the way, end exactly on the torque card's centre.
            // At it = 9 the factor is 10/10 = 1.0.
            repeat(10) { moveTo(from + (to - from) * ((it + 1) / 10f)) }
            up()
        }
        val dropped = listOf("ENGINE TORQUE", "TURBO BOOST", "HORSEPOWER", "ENGINE SPEED")
        assertEquals(dropped, cards())
        // Checks the saved order as well, since the swapped ids are what the next launch reads.
        assertEquals(listOf("torque", "boost", "hp", "rpm"), layout(settings.corePageGaugesJson).map { it.id })

        // Recreating the activity keeps the same settings, so the order must come back from
        // storage.
        compose.activityRule.scenario.recreate()
        tab("Gauges")
        assertEquals(dropped, cards())
    }

    @Test
    fun theCustomizeDialogRestylesMovesAndRemovesAGauge() {
        tab("Gauges")
        // After EDIT, tapping a card opens its dialog with style, size, order and remove options.
        compose.onNodeWithText("EDIT").performClick()
        compose.onNodeWithText("TURBO BOOST").performClick()
        compose.onNodeWithText("Bar Meter").performClick()
        compose.onNodeWithText("Wide").performClick()
        compose.onAllNodesWithText("XL")[0].performClick() // height
        compose.onAllNodesWithText("Large")[1].performClick() // text size
        // Later moves boost one slot down. The saved layout then has it at index 1, after torque,
        // carrying all four chosen properties.
        compose.onNodeWithText("Later").performClick()
        val boost = FrontGaugeConfig("boost", GaugeCardWidth.WIDE, GaugeCardHeight.XL, GaugeDisplayStyle.BAR, GaugeTextScale.LARGE)
        assertEquals(boost, layout(settings.corePageGaugesJson)[1])
        compose.onNodeWithText("Done").performClick()
        // As drawn: the badge, the wide card on a row of its own after torque.
        compose.onNodeWithText("BAR·2/3·XL").assertExists()
        assertEquals(listOf("ENGINE TORQUE", "TURBO BOOST", "HORSEPOWER", "ENGINE SPEED"), cards())
        // Torque's centre lies above boost's, which shows the wide card wraps to a row of its own
        // instead of sitting beside torque.
        assertTrue(center("ENGINE TORQUE").y < center("TURBO BOOST").y)

        compose.onNodeWithText("TURBO BOOST").performClick()
        compose.onNodeWithText("Remove gauge").performClick()
        // Removal is saved at once: the stored ids drop boost and keep the others in order.
        assertEquals(listOf("torque", "hp", "rpm"), layout(settings.corePageGaugesJson).map { it.id })
        assertEquals(listOf("ENGINE TORQUE", "HORSEPOWER", "ENGINE SPEED"), cards())
    }

    @Test
    fun theAddGaugesDialogAddsAndRemovesOverviewGaugesAndResets() {
        // The activity opens on Overview here, so the add button is reached without switching
        // tabs.
        compose.onNodeWithTag("overview_add_gauges").performScrollTo().performClick()
        // Seven active matches the seven cards the default layout shows at the end of this test.
        compose.onNodeWithText("7 active • tap to add/remove").assertExists()
        compose.onNodeWithText("Oil Temp").performScrollTo().performClick()
        compose.onNodeWithText("8 active • tap to add/remove").assertExists()
        // An added gauge goes to the end with a default config, which equals a FrontGaugeConfig
        // built from the id alone.
        assertEquals(FrontGaugeConfig("oil_temp"), layout(settings.frontPageGaugesJson).last())
        compose.onNodeWithText("Turbo Boost").performScrollTo().performClick()
        // Removing Turbo Boost drops the first default id and keeps the rest, with oil_temp still
        // last.
        assertEquals(FrontGaugeCatalog.DEFAULT_FRONT_GAUGES.drop(1).map { it.id } + "oil_temp", layout(settings.frontPageGaugesJson).map { it.id })
        compose.onNodeWithText("Done").performClick()
        assertEquals("OIL TEMP", cards().last())
        assertFalse("TURBO BOOST" in cards())
        // A tap on an Overview gauge opens the Gauges tab.
        compose.onNodeWithText("OIL TEMP").performClick()
        compose.onNodeWithText("CONNECT LIVE ESP32-S3 OBD").assertExists()
        tab("Overview")

        compose.onNodeWithTag("overview_add_gauges").performScrollTo().performClick()
        // Reset restores the stored layout to the catalog default exactly, with styles and sizes
        // included, not only the same ids.
        compose.onNodeWithText("Reset").performClick()
        assertEquals(FrontGaugeCatalog.DEFAULT_FRONT_GAUGES, layout(settings.frontPageGaugesJson))
        compose.onNodeWithText("Done").performClick()
        // The default board order as drawn once the dialog closes.
        assertEquals(listOf("TURBO BOOST", "ENGINE SPEED", "ENGINE TORQUE", "HORSEPOWER", "RAIL PRESS", "COOLANT", "12V RAIL"), cards())
    }
}

package com.torvevia.speedcam

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.torvevia.speedcam.service.DiagnosticAlertManager
import com.torvevia.speedcam.ui.MainActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CameraWebsite
import stubs.GarageServer

/**
 * The app's start here (README): `mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 * The Application is the app's own, pointed at the stand-ins (StandInApplication, robolectric.properties); this
 * puts some data in the stand-ins, launches ui.MainActivity on a phone screen and writes what it shows under
 * target/app-start/: screen.txt (the Compose semantics text) and screen.png (the window). With -Dtab=Radar, or
 * -Dtabs=all, it then opens that tab, or each, and writes tab-<name>.txt / .png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()
    private val out = File("target/app-start").apply { mkdirs() }

    @Test
    fun start() {
        StandIns.garage.hotspots += GarageServer.Hotspot("hs-kel-001", "A12 Kelvedon", 51.8400, 0.7000, 50, "SCHEDULED_ACTIVE", 3, 9, "Layby northbound")
        StandIns.website.cameras += CameraWebsite.Camera(52.2400, 0.7200, "average", 40, "A14", "Bury Road", "Bury St Edmunds")
        val alert = StandIns.p4.raise("BOOST_LEAK", "Boost leak suspected")
        // The two syncs the Settings tab offers, done once before the launch.
        val repo = freshRepository()
        runBlocking { repo.syncFromPublicWebsite(); repo.syncHotspotsFromHomeServer(repo.settings.hotspotsServerUrl) }
        waitUntil("the hub's alert") { DiagnosticAlertManager.recentAlerts.value.any { it.id == alert.id } }

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        write(scenario, "screen")
        val tabs = listOf("Overview", "Radar", "Gauges", "Diag", "Hub", "Settings")
        val asked = if (System.getProperty("tabs") == "all") tabs else listOfNotNull(System.getProperty("tab"))
        for (tab in asked) {
            compose.onNode(isTab(tab)).performClick()
            write(scenario, "tab-$tab")
        }
        println("App started; its screen is in ${out.absolutePath}")
    }

    /** [name].txt: each semantics node's text ([a description]) in tree order; [name].png: the window drawn. */
    private fun write(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        fun lines(node: SemanticsNode): List<String> = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() },
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[field] $it" },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }
        ) + node.children.flatMap { lines(it) }
        File(out, "$name.txt").writeText(lines(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n", postfix = "\n"))
        val bitmap = scenario.windowBitmap()
        File(out, "$name.png").outputStream().use { png -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, png) }
    }
}

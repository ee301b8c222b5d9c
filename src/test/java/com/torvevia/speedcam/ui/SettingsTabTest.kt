/*
 * Drives the Settings tab of a launched MainActivity. It checks that each control writes the
 * AppSettings field that other code reads, that the camera and hotspot syncs report their counts,
 * and that the sound and voice previews play. A RuleChain makes a fresh repository and waits for
 * its first-run hotspots before the compose rule launches the activity, so the stored hotspot
 * count has settled before tests read it. The tag helper scrolls the long page so a tagged control
 * sits near the top before use. The idle helper advances the Compose clock and the main looper
 * together so timed previews run.
 */
package com.torvevia.speedcam.ui

import android.media.ToneGenerator
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.StandIns
import com.torvevia.speedcam.awaitFirstRunHotspots
import com.torvevia.speedcam.data.AppDatabase
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.isTab
import com.torvevia.speedcam.waitUntil
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import stubs.CameraWebsite
import stubs.GarageServer

/** Part 8: the Settings tab, launched from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsTabTest {
    private lateinit var repo: SpeedCameraRepository
    /**
     * A getter, so it always reads the repository made for the current test.
     */
    private val settings: AppSettings get() = repo.settings
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            repo = freshRepository()
            repo.awaitFirstRunHotspots()
        }
    }).around(compose)

    /** The node tagged [tag], scrolled near the top of the Settings page, and into view in its chip row. */
    private fun tag(tag: String): SemanticsNodeInteraction {
        // The settings page is the node with a vertical scroll range. The control's offset below
        // its top gives the distance to scroll.
        val page = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        val node = compose.onNodeWithTag(tag)
        val below = node.fetchSemanticsNode().positionInRoot.y - page.fetchSemanticsNode().positionInRoot.y
        // Scrolls by that offset minus 60 px, leaving the control about 60 px below the page top.
        // For example, a node 900 px down scrolls the page by 840.
        page.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, below - 60f) }
        // performScrollTo then brings the node into view inside any horizontal chip row that holds
        // it.
        return node.performScrollTo()
    }

    private fun openTab(label: String) = compose.onNode(isTab(label)).performClick()

    /**
     * Sets a slider directly through its SetProgress action. As the asserted values show, the
     * value is given in the setting's own units, such as 300 for 300 m.
     */
    private fun slide(title: String, to: Float) = tag("setting_$title").performSemanticsAction(SemanticsActions.SetProgress) { it(to) }

    private fun idle(millis: Long) {
        // Advances the Compose clock and the main looper by the same time, so animations and
        // handler-posted work both run before waitForIdle settles the result.
        compose.mainClock.advanceTimeBy(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    @Test
    fun eachControlWritesTheSettingItsUsersRead() {
        openTab("Settings")
        val switches = mapOf<String, () -> Boolean>(
            "Speeds in km/h" to { settings.useKmh }, "Radar scope" to { settings.showRadarScope },
            "HUD mirror" to { settings.hudMirrorMode }, "Smart distance" to { settings.smartDynamicDistance },
            "Directional alerts" to { settings.directionalAlertsEnabled }, "Approaching only" to { settings.requireApproachingCamera },
            "Fixed cameras" to { settings.alertFixedCameras }, "Average speed cameras" to { settings.alertAverageCameras },
            "Red light cameras" to { settings.alertRedLightCameras }, "Mobile camera sites" to { settings.alertMobileCameras },
            "Tier 1 hotspot alerts" to { settings.tier1AlertEnabled }, "Tier 2 hotspot alerts" to { settings.tier2AlertEnabled },
            "Tier 3 hotspot alerts" to { settings.tier3AlertEnabled }, "Alert beeps" to { settings.beepAlertsEnabled },
            "Voice alerts" to { settings.voiceAlertsEnabled }, "Overspeed only" to { settings.overspeedOnly },
            "Vibration" to { settings.vibrationEnabled }, "All-clear chime" to { settings.passClearChimeEnabled },
            "Override silent mode" to { settings.overrideSilentMode }, "Bluetooth SCO radio" to { settings.btScoOverrideEnabled },
            "Auto start on launch" to { settings.autoStartOnLaunch }, "Maps overlay" to { settings.mapsOverlayEnabled },
            "Low-battery alerts" to { settings.battAlertEnabled }, "Auto sync on Wi-Fi" to { settings.hotspotsAutoSyncWifi })
        // Each switch is clicked once and must flip its setting, whatever the starting value. The
        // title is used as the failure message.
        for ((title, read) in switches) {
            val before = read()
            tag("setting_$title").performClick()
            assertEquals(title, !before, read())
        }
        val choices = mapOf<String, Pair<String, () -> String>>(
            "Theme" to ("light" to { settings.themeMode }), "Layout" to ("phone" to { settings.uiLayoutMode }),
            "Start on tab" to ("gauges" to { settings.startupTabMode }), "Keep screen on" to ("off" to { settings.keepScreenOnMode }),
            "Overspeed tolerance" to ("10pct" to { settings.overspeedToleranceMode }))
        for ((title, choice) in choices) {
            // Choice chips are tagged by setting title and value, for example setting_Theme_light.
            tag("setting_${title}_${choice.first}").performClick()
            assertEquals(title, choice.first, choice.second())
        }
        slide("Tablet font size", 1.4f)
        slide("Warning distance", 300f)
        slide("Alert cone angle", 40f)
        slide("Alert corridor width", 80f)
        slide("Alert volume", 50f)
        slide("Beeps per burst", 5f)
        slide("Pause between bursts", 4f)
        tag("setting_ntfy topic").performTextReplacement("car-battery-7")
        // Ints for int settings and floats for float settings, because list equality compares the
        // boxed types.
        assertEquals(listOf(1.4f, 300, 40, 80, 50, 5, 4f, "car-battery-7"), listOf(settings.tabletFontBoost, settings.warningDistanceMeters,
            settings.alertConeAngleDegrees, settings.alertCorridorWidthMeters, settings.alertVolumePercent, settings.beepRepeatCount,
            settings.beepPauseSeconds, settings.battAlertTopic))

        // What their users make of them: the alert rules, the window, the Radar tab.
        assertEquals(150.0, settings.getEffectiveWarningDistanceMeters(60f), 0.0)
        // With the 10pct tolerance, a 30 mph limit gives a 33 mph threshold, that is 30 plus 10
        // percent.
        assertEquals(33f, settings.getEffectiveOverspeedThresholdMph(30), 0.01f)
        // Mobile camera sites was flipped above, which leaves mobile alerts off.
        assertFalse(settings.isCameraKindEnabled("mobile"))
        compose.activityRule.scenario.onActivity {
            // Keep screen on set to off leaves the window's keep-screen-on flag cleared.
            assertEquals(0, it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        openTab("Radar")
        // The HUD mirror and radar scope switches flipped above now show the mirrored radar and
        // hide the scope.
        compose.onNodeWithTag("radar_mirrored").assertExists()
        compose.onNodeWithTag("radar_scope").assertDoesNotExist()
    }

    @Test
    fun bothSyncsReportTheirCounts() {
        // This server exists only for this test. The finally block stops it and removes the added
        // camera, since the website's camera list is shared across tests.
        val garage = GarageServer().apply { start() }
        garage.hotspots += GarageServer.Hotspot("hs-kel-9", "A12 Kelvedon", 51.8400, 0.7000, 50, "SCHEDULED_ACTIVE", 3, 9)
        garage.hotspots += GarageServer.Hotspot("hs-hal-2", "A120 Horsley Cross", 51.9210, 1.1010, 50, "APPROVED_SITE", 1, 2)
        val camera = CameraWebsite.Camera(52.2400, 0.7200, "average", 40, "A14", "Bury Road", "Bury St Edmunds", 4)
        StandIns.website.cameras += camera
        try {
            openTab("Settings")
            tag("sync_cameras").performClick()
            waitUntil("the website sync") { compose.onAllNodes(hasText("Synced ", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(repo.cameras.value.any { it.road == "A14" && it.limitMph == 40 })
            // The message's count is the repository's camera total after the sync.
            tag("sync_cameras_message").assertTextEquals("Synced ${repo.cameras.value.size} cameras from the website")

            // The URL typed in the field is the one synced from.
            val stored = runBlocking { AppDatabase.getInstance(ApplicationProvider.getApplicationContext()).hotspotDao.getHotspotsCount() }
            tag("hotspots_url").performTextReplacement(garage.hotspotsUrl)
            // Replacing the field's text writes the setting straight away.
            assertEquals(garage.hotspotsUrl, settings.hotspotsServerUrl)
            tag("sync_hotspots").performClick()
            waitUntil("the hotspot sync") { compose.onAllNodes(hasText("Synced 2 hotspot", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            tag("sync_hotspots_message").assertTextEquals("Synced 2 hotspot locations successfully!")
            tag("hotspot_count").assertTextEquals("${stored + 2} hotspot locations • ${settings.hotspotsUpdatedDate}")
        } finally {
            StandIns.website.cameras -= camera
            garage.stop()
        }
    }

    @Test
    fun thePreviewsPlayTheBeepsTheChimeAndTheVoice() {
        openTab("Settings")
        tag("preview_beeps").performClick()
        // One second covers a whole burst: the tone count equals the beep repeat setting.
        idle(1_000)
        fun beeps() = ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_BEEP }
        assertEquals(settings.beepRepeatCount, beeps())
        idle(4_000)
        val played = beeps()
        // After four more seconds, a further six add no beep, so the preview has stopped.
        idle(6_000)
        assertEquals(played, beeps()) // the preview ends after 4 s

        tag("preview_chime").performClick()
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().last().type())

        // The preview voice's engine reports ready, as a device's does once bound.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Reports success to the init listener the app registered, so the voice preview can speak.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        tag("preview_voice").performClick()
        assertEquals("Test alert. Speed camera ahead in 400 metres. Limit 30 miles per hour.", shadowOf(tts).lastSpokenText)
        // Flipping km/h changes the spoken limit from 30 miles to 50 kilometres per hour, while
        // the distance stays in metres.
        tag("setting_Speeds in km/h").performClick()
        tag("preview_voice").performClick()
        assertEquals("Test alert. Speed camera ahead in 400 metres. Limit 50 kilometres per hour.", shadowOf(tts).lastSpokenText)
    }
}

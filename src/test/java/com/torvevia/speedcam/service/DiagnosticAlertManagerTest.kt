package com.torvevia.speedcam.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.StandIns
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * DiagnosticAlertManager is one object for the whole run, its loop started by the first test's Application. Each
 * test starts once every source has answered its first poll (history), with an empty feed and banner, no mutes,
 * dismissals or notification cooldowns, and stand-ins holding no alerts (or bundles) of earlier tests.
 */
internal fun resetDiagnosticAlerts() {
    val m = DiagnosticAlertManager
    fun field(name: String): Any = m.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(m)
    waitUntil("each source's first poll") { listOf("initialP4Seeded", "initialServerSeeded", "initialNtfySeeded").all { field(it) == true } }
    listOf("_recentAlerts", "_activeBanner").forEach {
        @Suppress("UNCHECKED_CAST") val flow = field(it) as MutableStateFlow<Any?>
        flow.value = if (it == "_activeBanner") null else emptyList<Any>()
    }
    (field("dismissedKeys") as MutableSet<*>).clear()
    listOf("mutedUntilMs", "lastNotifiedAtMs").forEach { (field(it) as MutableMap<*, *>).clear() }
    StandIns.p4.run { alerts.clear(); mutedUntil.clear() }
    StandIns.garage.run { anomalies.clear(); mutedUntil.clear(); bundles.clear() }
}

/** Publishes a battery message to the ntfy stand-in's [topic], as the dongle does. */
internal fun publishNtfy(topic: String, title: String, message: String, tags: String? = null) {
    val conn = URL("${StandIns.ntfy.url}/$topic").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Title", title)
    tags?.let { conn.setRequestProperty("Tags", it) }
    conn.outputStream.use { it.write(message.toByteArray()) }
    check(conn.responseCode == 200)
    conn.disconnect()
}

/** The titles of the diagnostic notifications [app] shows. */
internal fun diagNotifications(app: Application) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    .filter { it.channelId == "vehicle_diag_alert_channel" }.map { it.extras.getString(Notification.EXTRA_TITLE) }

/** The rules the diagnostic feed and its notifications rest on, with the alerts the stand-ins serve. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticAlertManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val p4 = StandIns.p4
    private val feed get() = DiagnosticAlertManager.recentAlerts.value
    private lateinit var topic: String

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        topic = freshRepository().settings.battAlertTopic
        resetDiagnosticAlerts()
    }

    /** Waits until the feed shows [titles]: the loop polls the hub every 2.5 s. */
    private fun listed(vararg titles: String) = waitUntil(titles.joinToString()) { feed.map { it.title }.containsAll(titles.toList()) }

    /** Polls every source now (the loop polls the server and ntfy every 12 s), and waits until the feed shows [titles]. */
    private fun refreshUntil(vararg titles: String) {
        DiagnosticAlertManager.refreshNow(app)
        listed(*titles)
    }

    @Test
    fun historyIsQuietAndABatchNotifiesOnceARepeatNotAtAllWithinItsCooldownAndCopiesListOnce() {
        // A cold start: the hub's first answer is history, and only its critical alerts notify.
        DiagnosticAlertManager::class.java.getDeclaredField("initialP4Seeded").apply { isAccessible = true }.set(DiagnosticAlertManager, false)
        p4.raise("MISFIRE", "Misfire logged")
        p4.raise("LIMP_MODE", "Limp mode logged", severity = "CRITICAL")
        listed("Misfire logged", "Limp mode logged")
        assertEquals(listOf("CRITICAL: Limp mode logged"), diagNotifications(app))

        // Two live faults in one poll: the older notifies, both list, the newer on top and on the banner.
        p4.raise("INTERCOOLER_TEMP", "Intercooler hot", metric = "68 C")
        p4.raise("EGT_HIGH", "EGT high", metric = "790 C")
        listed("EGT high")
        assertEquals(setOf("CRITICAL: Limp mode logged", "WARN: Intercooler hot"), diagNotifications(app).toSet())
        assertEquals(listOf("EGT high", "Intercooler hot"), feed.take(2).map { it.title })
        assertEquals("EGT high", DiagnosticAlertManager.activeBanner.value?.title)

        // Acknowledged, its notification goes; the same fault again within 3 minutes lists as new but notifies nothing.
        DiagnosticAlertManager.acknowledgeAlert(feed.first { it.code == "INTERCOOLER_TEMP" })
        p4.raise("INTERCOOLER_TEMP", "Intercooler hot", metric = "71 C")
        waitUntil("the repeat") { feed.count { it.code == "INTERCOOLER_TEMP" } == 2 }
        assertEquals(listOf("CRITICAL: Limp mode logged"), diagNotifications(app))
        assertEquals(listOf(false, true), feed.filter { it.code == "INTERCOOLER_TEMP" }.map { it.acknowledged })

        // The same reading reported by the garage server replaces the hub's copy.
        StandIns.garage.addAnomaly("EGT_HIGH", "EGT high (server)", metric = "790 C")
        refreshUntil("EGT high (server)")
        assertEquals(listOf("server"), feed.filter { it.code == "EGT_HIGH" }.map { it.source })
    }

    @Test
    fun aDismissedCodeStaysMutedAndLightLoadFaultsAreDropped() {
        publishNtfy(topic, "Civic 12V Battery Low", "Parked at 11.8 V")
        refreshUntil("Civic 12V Battery Low")
        DiagnosticAlertManager.dismissAlert(feed.single { it.code == "PARKED_BATT_LOW" })
        assertEquals(emptyList<VehicleAnomalyAlert>(), feed)

        publishNtfy(topic, "Civic 12V Battery Low", "Parked at 11.6 V") // muted for 15 minutes
        publishNtfy(topic, "CRITICAL Civic 12V Battery", "Parked at 10.9 V")
        publishNtfy(topic, "Civic 12V Battery Flat", "Parked at 10.5 V", tags = "rotating_light") // critical by its tag
        p4.raise("OVERFUEL_AFR", "Overfuelling at light load", detail = "At 20% pedal", metric = "13.1:1 | 95mm3")
        p4.raise("FUEL_RAIL_POS_DEV", "Rail deviation at 1600", detail = "Target (1800 bar) actual (1600 bar)")
        p4.raise("FUEL_RAIL_POS_DEV", "Rail deviation at 1700", detail = "Target (1900 bar) actual (1700 bar)")
        listed("Rail deviation at 1700")
        refreshUntil("CRITICAL Civic 12V Battery", "Civic 12V Battery Flat")
        assertEquals(setOf("CRITICAL Civic 12V Battery", "Civic 12V Battery Flat", "Rail deviation at 1700"), feed.map { it.title }.toSet())
        assertEquals(List(2) { listOf("PARKED_BATT_CRIT", "CRITICAL") }, feed.filter { it.source == "dongle_ntfy" }.map { listOf(it.code, it.severity) })
        assertEquals(3, feed.size)
    }
}

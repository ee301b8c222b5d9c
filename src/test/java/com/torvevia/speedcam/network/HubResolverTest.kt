package com.torvevia.speedcam.network

import com.torvevia.speedcam.StandIns
import com.torvevia.speedcam.data.AppSettings
import com.torvevia.speedcam.freshRepository
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GarageServer
import stubs.ObdDongle
import stubs.P4Hub

@RunWith(RobolectricTestRunner::class)
class HubResolverTest {
    private lateinit var settings: AppSettings

    @Before
    fun setUp() {
        settings = freshRepository().settings
    }

    /** The hub's rows after the monitor's server poll and a hub refresh, as the Hub tab shows them. */
    private fun refresh(includeSubnetScan: Boolean) = runBlocking {
        ServerLinkManager.pollServerStats()
        HubResolver.refreshDevices(includeSubnetScan)
    }

    @Test
    fun refreshDevicesShowsTheHubTheDongleAndTheServerOnlineAndSyncsTheHubClock() {
        // The clock is synced once a session: this test starts a new one.
        (HubResolver::class.java.getDeclaredField("clockSyncedThisSession").apply { isAccessible = true }
            .get(null) as AtomicBoolean).set(false)
        val before = System.currentTimeMillis() / 1000
        val (p4, dongle) = StandIns.p4 to StandIns.dongle

        val state = refresh(includeSubnetScan = false)

        assertEquals(HubDeviceStatus(p4.url, true, p4.version, "v${p4.version} • 127.0.0.1:${p4.port}"), state.p4)
        assertEquals(HubDeviceStatus(dongle.url, true, dongle.version, "v${dongle.version} • 127.0.0.1:${dongle.port}"), state.dongle)
        assertEquals(StandIns.garage.url, state.server.baseUrl)
        assertTrue(state.server.detail, state.server.online && state.server.detail.startsWith("127.0.0.1:${StandIns.garage.port} ("))
        assertTrue(state.clockSynced && !state.scanning)
        assertTrue(p4.clockEpoch!! in before..System.currentTimeMillis() / 1000)
        assertEquals(state, HubResolver.state.value)
    }

    @Test
    fun devicesAndTheServerReadOfflineOnceTheirStandInsStop() {
        val garage = GarageServer().apply { start() }
        val p4 = P4Hub(version = 12).apply { start() }
        val dongle = ObdDongle(version = 34).apply { start() }
        settings.garageServerUrl = "${garage.url}/api/telemetry"
        settings.p4HubHost = "127.0.0.1:${p4.port}"
        settings.esp32DongleHost = "127.0.0.1:${dongle.port}"
        // The fleet snapshot an earlier test's server gave is kept (and served once the server is down): not this one's.
        ServerLinkManager.cloudFleetCache = emptyMap()
        val online = refresh(includeSubnetScan = false)
        assertEquals(listOf(12, 34), listOf(online.p4.version, online.dongle.version))
        assertTrue(online.p4.online && online.dongle.online && online.server.online)

        listOf(garage, p4, dongle).forEach { it.stop() }
        // With the hosts set, a full scan tries them alone: no fixed address, mDNS name or subnet sweep.
        val offline = refresh(includeSubnetScan = true)

        for (row in listOf(offline.p4, offline.dongle)) {
            assertFalse(row.online)
            assertEquals(null, row.baseUrl)
            assertEquals("Mobile Sync active (no local hotspot)", row.detail)
        }
        assertFalse(offline.server.online)
    }
}

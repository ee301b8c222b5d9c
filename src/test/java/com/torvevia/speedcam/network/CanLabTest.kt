package com.torvevia.speedcam.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.torvevia.speedcam.data.CustomCanPidRule
import com.torvevia.speedcam.data.CustomPidLive
import com.torvevia.speedcam.freshRepository
import com.torvevia.speedcam.service.TelemetryManager
import com.torvevia.speedcam.useStandIns
import com.torvevia.speedcam.waitUntil
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GarageServer
import stubs.ObdDongle

/**
 * The CAN lab (JOBS 20) against a dongle whose bus carries the car's switch: bit 3 of 0x1A0 byte 2 and bits 0 and 6
 * of 0x18FEF100 byte 5 follow it, 0x2F0 is sent only while it is on, 0x0C9 changes every frame, and the dongle's
 * UDS reply 0x7E8 and its own TX 0x5F0 follow the switch too.
 */
@RunWith(RobolectricTestRunner::class)
class CanLabTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val dongle = ObdDongle().apply { start() }
    private val garage = GarageServer().apply { start() }

    @Before
    fun setUp() {
        freshRepository().settings.apply { useStandIns(garage); esp32DongleHost = "127.0.0.1:${dongle.port}" }
        CanDiffManager.setExcludeUdsAndTx(true)
        CanDiffManager.resetSession()
    }

    @After
    fun tearDown() {
        CanDiffManager.stopMuteRadar()
        TelemetryManager.stopAll()
        dongle.stop()
        garage.stop()
    }

    private val session get() = CanDiffManager.session.value
    private fun live() = TelemetryManager.telemetryState.value.customPids["ss_off"]

    /** The user sets the switch and waits past the dongle's 250 ms capture window, as the slot hints say. */
    private fun press(on: Boolean) {
        dongle.switchOn = on
        Thread.sleep(400)
    }

    private fun snapshot(label: String) = runBlocking { CanDiffManager.captureDongleSnapshot(label) }.getOrThrow()

    private fun CanBitDiffMatch.text() = "$idHex D$savvyCol mask=0x%02X on=0x%02X off=0x%02X".format(diffMask, onMasked, offMasked)

    @Test
    fun fourCapturesNameTheBitsThatChangedWithTheSwitch() {
        for (slot in CanDiffSlot.entries) {
            press(on = slot.name.startsWith("ON"))
            runBlocking { CanDiffManager.captureSlot(slot) }
            assertTrue(session.statusText, session.statusText.startsWith("${slot.fileBase}: "))
        }

        val s = session
        assertEquals(listOf(6, 5, 6, 5), CanDiffSlot.entries.map { s.snapshotFor(it)!!.uniqueIds })
        assertTrue(s.analysis.isFourWayReady)
        assertEquals(listOf("0x1A0 D3 mask=0x08 on=0x08 off=0x00", "0x18FEF100 D6 mask=0x41 on=0x41 off=0x00"),
            s.analysis.strictMatches.map { it.text() })
        // The report the Hub tab shows.
        val report = s.analysis.formatReport(s.on1, s.off1, s.on2, s.off2)
        assertEquals("""
            3

            --- STRICT 4-WAY MATCHES (ON1==ON2 != OFF1==OFF2) (2) ---
            0x1A0  D3 (byte[2])  mask=0x08 [bit3 (0x08)]  ON=0x28 -> OFF=0x20
            0x18FEF100  D6 (byte[5])  mask=0x41 [bit0 (0x01), bit6 (0x40)]  ON=0x41 -> OFF=0x00

            --- PRESENCE-ONLY IDS (1) ---
            0x2F0 (ON only)  sample=[01 10 00]
            """.trimIndent(), report.substringAfter("Common IDs compared: ").trimEnd())
    }

    @Test
    fun muteRadarMasksTheNoisyBytesThenReportsTheBitsThatChange() {
        CanDiffManager.startMuteRadar()
        waitUntil("the radar armed") { session.mutePhase == MuteRadarPhase.ARMED }
        // 0x0C9's counter and rpm bytes changed while sampling.
        assertEquals(2, session.mutedByteCount)

        dongle.switchOn = true
        waitUntil("hits on the switch's bits") { session.radarHits.size >= 2 }
        Thread.sleep(1000)

        // The UDS reply and the dongle's own TX changed too, and are left out.
        assertEquals(setOf("0x1A0 D3 0x08 0x20->0x28", "0x18FEF100 D6 0x41 0x00->0x41"),
            session.radarHits.map { "${it.idHex} D${it.savvyCol} ${it.diffMaskHex} 0x%02X->0x%02X".format(it.baselineVal, it.currentVal) }.toSet())
        CanDiffManager.clearRadarHits()
        assertEquals(emptyList<LiveRadarHit>(), session.radarHits)
        // Cleared, they stay cleared while the switch stays as it is.
        Thread.sleep(1000)
        assertEquals(emptyList<LiveRadarHit>(), session.radarHits)
    }

    @Test
    fun aSavedRuleReachesTheDongleAndTheServerShowsItsLiveValueAndDeletesFromBoth() {
        val rule = CustomCanPidRule("ss_off", "Start-stop OFF", canId = "0x1A0", byteIndex = 2, dtype = "bitflag", bitMask = "0x08")
        // Saved from the Hub's rule form with the dongle host left blank: the active dongle.
        runBlocking { ServerLinkManager.saveCustomCanPid(app, rule, null) }

        assertEquals(listOf(rule), ServerLinkManager._customPidRules.value)
        assertEquals(listOf("ss_off"), dongle.customPids.map { it.getValue("key").jsonPrimitive.content })
        assertEquals(listOf("ss_off" to "0x08"), garage.customPids.map { it.getValue("key").jsonPrimitive.content to it.getValue("bit_mask").jsonPrimitive.content })
        val dongleSeq = dongle.customPidsSeq
        // Listed with its live value: the dongle reads the rule off the bus, and the app's telemetry carries it.
        TelemetryManager.startEsp32Polling(app)
        waitUntil("the rule's live value, switch off") { live()?.valid == true }
        assertEquals(CustomPidLive("ss_off", "Start-stop OFF", 0f, false, true, "", true), live())
        dongle.switchOn = true
        waitUntil("the rule's live value, switch on") { live()?.flagOn == true }

        // Deleted from its row: the key and the dongle the Hub found.
        runBlocking { ServerLinkManager.deleteCustomCanPid(app, key = rule.key, dongleBaseOverride = dongle.url) }

        assertEquals(emptyList<CustomCanPidRule>(), ServerLinkManager._customPidRules.value)
        assertEquals(emptyList<Any>(), dongle.customPids)
        assertTrue(dongle.customPidsSeq > dongleSeq)
        assertEquals(emptyList<Any>(), garage.customPids)
        assertEquals(2L, garage.customPidsSeq)
    }

    @Test
    fun csvParsingAndTheUdsAndTxExclusionAndCapturesWithNoChange() {
        // The first capture arms the dongle's log (its export is empty until then).
        dongle.switchOn = true
        val on1 = snapshot("ON_1")
        assertTrue(dongle.capturing)
        // Each exported line once, with its id, extension, direction and bytes.
        val byId = on1.frames.groupBy { it.idHex }
        assertEquals(setOf("0x0C9", "0x1A0", "0x18FEF100", "0x2F0", "0x7E8", "0x5F0"), byId.keys)
        val ext = byId.getValue("0x18FEF100").first()
        assertEquals(listOf(true, "RX", 8, listOf(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x41, 0xFF, 0xFF)), listOf(ext.isExtended, ext.dir, ext.dlc, ext.data.toList()))
        assertEquals(listOf("TX", 2), byId.getValue("0x5F0").first().let { listOf(it.dir, it.dlc) })
        assertTrue(byId.getValue("0x7E8").first().isUdsDiagnosticId)
        // The functional broadcast request is diagnostic too; the switch's frame is not.
        assertEquals(listOf(true, false), listOf(0x7DFL, 0x1A0L).map { ParsedCanFrame(0, it, false, "TX", 0, 8, IntArray(8)).isUdsDiagnosticId })
        assertEquals(on1.frames.size, on1.frames.map { it.tsUs to it.idInt }.distinct().size)
        assertEquals(on1.frames.sortedBy { it.tsUs }, on1.frames)

        press(on = false); val off1 = snapshot("OFF_1")
        press(on = true); val on2 = snapshot("ON_2")
        press(on = false); val off2 = snapshot("OFF_2")
        // Without the exclusion the UDS reply and the dongle's TX are named as well.
        assertEquals(listOf("0x1A0 D3 mask=0x08 on=0x08 off=0x00", "0x5F0 D1 mask=0x01 on=0x01 off=0x00",
            "0x7E8 D5 mask=0x01 on=0x01 off=0x00", "0x18FEF100 D6 mask=0x41 on=0x41 off=0x00"),
            CanDiffManager.analyzeDiff(on1, off1, on2, off2, excludeUdsAndTx = false).strictMatches.map { it.text() })
        assertEquals(listOf("0x1A0", "0x18FEF100"), CanDiffManager.analyzeDiff(on1, off1, on2, off2).strictMatches.map { it.idHex })

        // Four captures with the switch left off: nothing to name.
        val still = CanDiffManager.analyzeDiff(off1, off2, snapshot("ON_1"), snapshot("OFF_2"))
        assertEquals(listOf(true, 3, 0, 0), listOf(still.isFourWayReady, still.commonIdCount, still.strictMatches.size, still.presenceDiffs.size))
        assertTrue(still.formatReport(off1, off2, null, null).contains("--- STRICT 4-WAY MATCHES (ON1==ON2 != OFF1==OFF2) (0) ---\nNone found."))
    }
}

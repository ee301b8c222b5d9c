/*
 * Pins HotspotEntity's three tier checks, its label and colour, and its toSpeedCamera conversion.
 * That conversion makes a mobile camera whose town comes from the road name, then the notes, then
 * the position.
 */
package com.torvevia.speedcam.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HotspotEntityTest {
    /**
     * The id is built from tier, risk and latitude, so equal arguments give equal hotspots and
     * equal derived camera ids.
     */
    private fun spot(tier: String, risk: Int, road: String = "A12", lat: Double = 51.70, lon: Double = 0.50, notes: String = "") =
        HotspotEntity("hs-$tier-$risk-$lat", road, lat, lon, 40, tier, risk, 5, notes)

    private fun tiers(h: HotspotEntity) =
        listOf(h.isScheduledActive(), h.isHighRiskHotspot(), h.isApprovedSite(), h.getTierLabel(), h.getTierColorHex())

    @Test
    fun tierFollowsTierTextOrRiskScoreAndLabelFollowsScore() {
        assertEquals(listOf(true, false, false, "ACTIVE DEPLOYMENT", "#FF1744"), tiers(spot("SCHEDULED_ACTIVE", 3)))
        assertEquals(listOf(false, true, false, "HIGH RISK HOTSPOT", "#FF9100"), tiers(spot("high_risk_hotspot", 2)))
        assertEquals(listOf(false, false, true, "APPROVED SITE", "#FFEA00"), tiers(spot("APPROVED_SITE", 1)))
        // Text and score disagreeing: both checks pass, the label goes by the score.
        assertEquals(listOf(true, false, true, "ACTIVE DEPLOYMENT", "#FF1744"), tiers(spot("APPROVED_SITE", 3)))
    }

    @Test
    fun toSpeedCameraGivesAMobileCameraInItsTown() {
        // The cases run in order of precedence: a town named in the road, then in the notes, then
        // Ipswich's coordinate box. After those come latitude bands: 52.50 is Norfolk, 52.20 is
        // Suffolk and 51.70 is Essex.
        val cases = listOf(
            spot("APPROVED_SITE", 1, road = "A133 Colchester", lat = 52.50) to "Colchester", // name beats position
            spot("APPROVED_SITE", 1, notes = "near Ipswich") to "Ipswich",
            spot("APPROVED_SITE", 1, lat = 52.05, lon = 1.15) to "Ipswich",                 // inside Ipswich's box
            spot("APPROVED_SITE", 1, lat = 52.50) to "Norfolk",
            spot("APPROVED_SITE", 1, lat = 52.20) to "Suffolk",
            spot("APPROVED_SITE", 1, lat = 51.70) to "Essex"
        )
        for ((h, town) in cases) assertEquals(h.toString(), town, h.toSpeedCamera().town)
        val cam = spot("SCHEDULED_ACTIVE", 3).toSpeedCamera()
        assertEquals(listOf("mobile", 40, "A12", "Mobile Camera Layby", 51.70, 0.50), listOf(cam.kind, cam.limitMph, cam.road, cam.street, cam.lat, cam.lon))
        // The camera id falls within 80000..179999. It is derived from the hotspot, not random, as
        // the next line shows.
        assertTrue(cam.id in 80000..179999)
        assertEquals(cam.id, spot("SCHEDULED_ACTIVE", 3).toSpeedCamera().id)
        // Non-empty notes become the street. With no notes the street is "Mobile Camera Layby", as
        // above.
        assertEquals("Layby eastbound", spot("APPROVED_SITE", 1, notes = "Layby eastbound").toSpeedCamera().street)
    }
}

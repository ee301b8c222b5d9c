/*
 * Serializable record of a camera hotspot site whose numeric risk score drives its display label,
 * its colour and its conversion into a mobile SpeedCamera. The tier predicates accept either the
 * tier string or the score. A site can therefore satisfy more than one predicate. toSpeedCamera
 * derives a numeric id and a town from the road, notes and coordinates.
 */
package com.torvevia.speedcam.data

import kotlinx.serialization.Serializable

@Serializable
data class HotspotEntity(
    val id: String,
    val road: String,
    val latitude: Double,
    val longitude: Double,
    val speedLimit: Int,
    val tier: String,
    val riskScore: Int, // 1 = Approved site, 2 = High Risk, 3 = Active deployment
    val deployments: Int = 0,
    val notes: String = ""
) {
    /**
     * Each predicate ORs a string test with a score test, so tier "APPROVED_SITE" with riskScore 3
     * is both approved and scheduled active.
     */
    fun isScheduledActive(): Boolean = tier.equals("SCHEDULED_ACTIVE", ignoreCase = true) || riskScore >= 3
    fun isHighRiskHotspot(): Boolean = tier.equals("HIGH_RISK_HOTSPOT", ignoreCase = true) || riskScore == 2
    fun isApprovedSite(): Boolean = tier.equals("APPROVED_SITE", ignoreCase = true) || riskScore <= 1

    /**
     * Label and colour read only riskScore; any value besides 2 or 3, such as 0 or 4, takes the
     * approved, yellow branch.
     */
    fun getTierLabel(): String = when (riskScore) {
        3 -> "ACTIVE DEPLOYMENT"
        2 -> "HIGH RISK HOTSPOT"
        else -> "APPROVED SITE"
    }

    fun getTierColorHex(): String = when (riskScore) {
        3 -> "#FF1744" // Red
        2 -> "#FF9100" // Orange
        else -> "#FFEA00" // Yellow
    }

    fun toSpeedCamera(): SpeedCamera {
        // Masking with Int.MAX_VALUE keeps the hash non-negative, so ids fall within
        // 80000..179999.
        val mappedId = 80000 + (id.hashCode().and(Int.MAX_VALUE) % 100000)
        
        val isColchester = road.contains("Colchester", ignoreCase = true) || 
                (notes.contains("Colchester", ignoreCase = true)) ||
                (latitude in 51.85..51.96 && longitude in 0.82..1.02)
        
        val isIpswich = road.contains("Ipswich", ignoreCase = true) ||
                (notes.contains("Ipswich", ignoreCase = true)) ||
                (latitude in 52.00..52.12 && longitude in 1.10..1.25)
                
        // Colchester wins when both towns match; otherwise latitude alone decides, e.g. 52.5 gives
        // Norfolk and 51.7 gives Essex.
        val townVal = when {
            isColchester -> "Colchester"
            isIpswich -> "Ipswich"
            latitude > 52.40 -> "Norfolk"
            latitude > 52.00 -> "Suffolk" 
            else -> "Essex"
        }

        return SpeedCamera(
            id = mappedId,
            lat = latitude,
            lon = longitude,
            kind = "mobile",
            limitMph = speedLimit,
            road = road,
            street = if (notes.isNotBlank()) notes else "Mobile Camera Layby",
            town = townVal,
            isColchester = isColchester,
            isIpswich = isIpswich
        )
    }
}

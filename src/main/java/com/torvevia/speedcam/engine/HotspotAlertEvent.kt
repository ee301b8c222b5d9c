package com.torvevia.speedcam.engine

import com.torvevia.speedcam.data.HotspotEntity

/**
 * The hotspot the driver is approaching, its tier label (HotspotEntity.getTierLabel) and the
 * distance to it in whole metres.
 */
data class HotspotAlertEvent(
    val hotspot: HotspotEntity,
    val tierLabel: String,
    val distanceMetres: Int
)

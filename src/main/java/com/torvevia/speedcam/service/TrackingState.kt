/*
 * Holds one immutable snapshot of tracking, covering speed, position, nearest and nearby cameras,
 * alert flags, trip statistics and any active hotspot alert.
 */
package com.torvevia.speedcam.service

import com.torvevia.speedcam.data.CameraWithDistance
import com.torvevia.speedcam.data.SpeedCamera
import com.torvevia.speedcam.engine.HotspotAlertEvent

/**
 * The defaults describe the idle state: not tracking, no nearest camera with distanceMeters at
 * Double.MAX_VALUE, and a warning distance of 600. The data class's copy() gives changed
 * snapshots.
 */
data class TrackingState(
    val isTracking: Boolean = false,
    val isSimulated: Boolean = false,
    val currentSpeedMph: Float = 0f,
    val userLat: Double = 0.0,
    val userLon: Double = 0.0,
    val userBearing: Float = 0f,
    val nearestCamera: SpeedCamera? = null,
    val distanceMeters: Double = Double.MAX_VALUE,
    val nearbyCameras: List<CameraWithDistance> = emptyList(),
    val isAlertActive: Boolean = false,
    val isOverspeed: Boolean = false,
    val isCurrentCameraMuted: Boolean = false,
    val effectiveWarningDistanceMeters: Int = 600,
    val tripDistanceMeters: Double = 0.0,
    val maxSpeedMph: Float = 0f,
    val avgSpeedMph: Float = 0f,
    val camerasPassedCount: Int = 0,
    val totalCamerasLoaded: Int = 0,
    val activeHotspotAlert: HotspotAlertEvent? = null
)

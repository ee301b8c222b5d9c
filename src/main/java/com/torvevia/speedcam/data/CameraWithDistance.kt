package com.torvevia.speedcam.data

/**
 * Camera with its calculated distance and bearing
 */
data class CameraWithDistance(
    val camera: SpeedCamera,
    val distanceMeters: Double,
    val bearingDegrees: Float,
    val isAhead: Boolean
)

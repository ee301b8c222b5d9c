package com.torvevia.speedcam.service

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Great-circle distance, bearing and the "is this camera ahead of me" test shared by the repository,
 * the tracking service and the camera list.
 */
object LocationHelper {
    private const val EARTH_RADIUS_M = 6_371_000.0

    fun haversineDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Initial bearing from the first point to the second, in degrees 0..360 (0 = north). */
    fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLon)
        return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
    }

    /**
     * A camera counts as ahead when the bearing to it is within [coneAngleDeg] of the heading, or when it
     * is a stationary camera lying in front of the driver inside a corridor of [corridorWidthMeters] centred
     * on the line of travel (a roadside camera close ahead sits at a wide angle to the heading).
     */
    fun isCameraInDirectionalCone(
        driverBearing: Float,
        cameraBearing: Float,
        distanceMeters: Double,
        coneAngleDeg: Float,
        corridorWidthMeters: Double,
        isStationary: Boolean
    ): Boolean {
        val diff = abs(((cameraBearing - driverBearing) % 360f + 540f) % 360f - 180f)
        if (diff >= 90f) return false
        if (diff <= coneAngleDeg) return true
        if (!isStationary) return false
        val lateral = distanceMeters * sin(Math.toRadians(diff.toDouble()))
        return lateral <= corridorWidthMeters / 2
    }
}

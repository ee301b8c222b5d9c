package com.torvevia.speedcam.engine

import android.content.Context
import android.location.Location
import com.torvevia.speedcam.data.HotspotDao
import com.torvevia.speedcam.data.HotspotEntity
import com.torvevia.speedcam.data.SpeedCameraRepository
import com.torvevia.speedcam.service.LocationHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Alerts on the stored mobile-camera hotspots. loadCache reads the hotspots table into memory, and
 * each location fix picks the nearest hotspot of an enabled tier that lies within the warning
 * distance and, when a bearing is known, ahead of the driver. activeAlert holds it until a fix finds
 * none, so passing a hotspot clears the alert.
 */
class CameraAlertEngine(context: Context, private val hotspotDao: HotspotDao) {

    private val settings = SpeedCameraRepository.getInstance(context.applicationContext).settings

    /** Replaced whole by loadCache (IO) and read by onLocationUpdate (main thread). */
    @Volatile private var cache: List<HotspotEntity> = emptyList()

    private val _activeAlert = MutableStateFlow<HotspotAlertEvent?>(null)
    val activeAlert: StateFlow<HotspotAlertEvent?> = _activeAlert.asStateFlow()

    suspend fun loadCache() {
        cache = hotspotDao.getAllHotspots()
    }

    /**
     * A hotspot alerts when any of its tier helpers matches an enabled tier (tier 1 approved site,
     * tier 2 high-risk hotspot, tier 3 active deployment). A null bearing means the heading is not
     * known, so no direction filter applies.
     */
    fun onLocationUpdate(location: Location, bearing: Float?) {
        val speedMph = (location.speed * 2.23694f).coerceAtLeast(0f)
        val radius = settings.getEffectiveWarningDistanceMeters(speedMph)
        val nearest = cache.asSequence()
            .filter { isTierEnabled(it) }
            .map { it to LocationHelper.haversineDistanceMeters(location.latitude, location.longitude, it.latitude, it.longitude) }
            .filter { (h, dist) -> dist <= radius && isAhead(location, h, dist, bearing) }
            .minByOrNull { it.second }
        _activeAlert.value = nearest?.let { (h, dist) -> HotspotAlertEvent(h, h.getTierLabel(), dist.toInt()) }
    }

    private fun isTierEnabled(h: HotspotEntity): Boolean =
        (settings.tier3AlertEnabled && h.isScheduledActive()) ||
            (settings.tier2AlertEnabled && h.isHighRiskHotspot()) ||
            (settings.tier1AlertEnabled && h.isApprovedSite())

    private fun isAhead(location: Location, h: HotspotEntity, dist: Double, bearing: Float?): Boolean {
        if (bearing == null || !settings.directionalAlertsEnabled) return true
        val bearingTo = LocationHelper.calculateBearing(location.latitude, location.longitude, h.latitude, h.longitude)
        return LocationHelper.isCameraInDirectionalCone(
            driverBearing = bearing,
            cameraBearing = bearingTo,
            distanceMeters = dist,
            coneAngleDeg = settings.alertConeAngleDegrees.toFloat(),
            corridorWidthMeters = settings.alertCorridorWidthMeters.toDouble(),
            isStationary = true
        )
    }

    fun clearActiveAlert() {
        _activeAlert.value = null
    }

    fun shutdown() {
        cache = emptyList()
        _activeAlert.value = null
    }
}

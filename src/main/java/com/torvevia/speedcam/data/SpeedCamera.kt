package com.torvevia.speedcam.data

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from decoded input and take the values below.
 */
@Serializable
data class SpeedCamera(
    val id: Int,
    val lat: Double,
    val lon: Double,
    val kind: String,
    val limitMph: Int,
    val road: String,
    val street: String,
    val town: String,
    val collisions: Int = 0,
    val isColchester: Boolean = false,
    val isIpswich: Boolean = false,
    val isTorveVia: Boolean = true,
    val isUserAdded: Boolean = false
) {
    /**
     * Builds a title from road and street, falling back to the camera id.
     */
    fun getFormattedTitle(): String {
        // Both parts set gives e.g. "A12 (London Road)"; blank means empty or whitespace only, so
        // such values fall through.
        return if (street.isNotBlank() && road.isNotBlank()) {
            "$road ($street)"
        } else if (street.isNotBlank()) {
            street
        } else if (road.isNotBlank()) {
            road
        } else {
            "Camera #$id"
        }
    }

    /**
     * The formatted title followed by the town, when one is set.
     */
    val locationLabel: String
        get() = if (town.isNotBlank()) "${getFormattedTitle()}, $town" else getFormattedTitle()

    /**
     * Maps the camera kind to a human-readable label.
     */
    fun getKindDisplay(): String {
        // Lowercased so "Fixed" and "FIXED" match; any other kind, blank included, shows "Safety
        // Camera".
        return when (kind.lowercase()) {
            "fixed" -> "Fixed Gatso / Truvelo"
            "mobile" -> "Mobile Camera Van Hotspot"
            "red_light" -> "Red Light & Speed Camera"
            "average" -> "Average Speed Zone"
            else -> "Safety Camera"
        }
    }
}

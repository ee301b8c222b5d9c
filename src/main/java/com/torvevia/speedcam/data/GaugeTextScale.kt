/*
 * Lists gauge text sizes, each with a size factor from 0.84 to 1.52 plus a label and badge.
 */
package com.torvevia.speedcam.data

enum class GaugeTextScale(val factor: Float, val label: String, val shortBadge: String) {
    SMALL(0.84f, "Small", "S"),
    AUTO(1.0f, "Auto", "A"),
    LARGE(1.26f, "Large", "L"),
    XL(1.52f, "XL", "XL");

    companion object {
        fun fromName(raw: String?): GaugeTextScale {
            // A trimmed, case-insensitive name match; anything else gives AUTO, factor 1.0.
            return entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: AUTO
        }
    }
}

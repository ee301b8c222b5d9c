/*
 * Maps four card heights to dp sizes, labels and badges.
 */
package com.torvevia.speedcam.data

/**
 * User-selectable height for a gauge card.
 */
enum class GaugeCardHeight(val heightDp: Int, val label: String, val shortBadge: String) {
    COMPACT(120, "Compact", "S"),
    STANDARD(160, "Normal", "M"),
    TALL(206, "Tall", "L"),
    XL(256, "Extra Tall", "XL");

    companion object {
        /**
         * Matches trimmed names ignoring case, so " tall " gives TALL; null or unknown gives
         * STANDARD.
         */
        fun fromName(raw: String?): GaugeCardHeight = entries.firstOrNull {
            it.name.equals(raw?.trim(), ignoreCase = true)
        } ?: STANDARD
    }
}

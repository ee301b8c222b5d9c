package com.torvevia.speedcam.data

/**
 * User-selectable width for a gauge card.
 *
 * [spanCols] is the number of columns out of 12 that the card occupies.
 */
enum class GaugeCardWidth(val spanCols: Int, val label: String, val shortBadge: String) {
    /**
     * Spans divide a 12-column row, e.g. SMALL 4 + WIDE 8 = 12, or four QUARTER cards.
     */
    QUARTER(3, "Quarter (1/4)", "1/4"),
    SMALL(4, "Small (1/3)", "1/3"),
    MEDIUM(6, "Medium (1/2)", "1/2"),
    WIDE(8, "Wide (2/3)", "2/3"),
    FULL(12, "Full Width", "FULL");

    companion object {
        /**
         * Matches the enum name, ignoring case and surrounding spaces; null or unknown text gives
         * MEDIUM.
         */
        fun fromName(raw: String?): GaugeCardWidth = entries.firstOrNull {
            it.name.equals(raw?.trim(), ignoreCase = true)
        } ?: MEDIUM
    }
}

/*
 * Lists the gauge display styles, each with a label and badge text.
 */
package com.torvevia.speedcam.data

enum class GaugeDisplayStyle(val label: String, val shortBadge: String) {
    DIAL("Watch Dial", "DIAL"),
    BAR("Bar Meter", "BAR"),
    GRAPH("Live Graph", "GRAPH");

    companion object {
        fun fromName(raw: String?): GaugeDisplayStyle {
            // Trims and ignores case, so " bar " gives BAR; null or unknown names fall back to
            // DIAL.
            return entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: DIAL
        }
    }
}

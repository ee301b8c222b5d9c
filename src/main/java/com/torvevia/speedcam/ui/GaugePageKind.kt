/*
 * Enumerates the gauge pages; each entry carries its display title as a constructor value.
 */
package com.torvevia.speedcam.ui

internal enum class GaugePageKind(val title: String) {
    CORE("Core"),
    FUEL_TRIP("Fuel & Trip"),
    AIR_RAIL("Air & Rail"),
    FLUIDS("Fluids"),
    CHASSIS("Chassis"),
    TIMERS("Timers")
}

/*
 * Groups P4, dongle and server statuses with scan and clock-sync flags.
 */
package com.torvevia.speedcam.network

/**
 * P4 and dongle start offline without an address; only the server has a preset one.
 */
data class HubDevicesState(
    val p4: HubDeviceStatus = HubDeviceStatus(detail = "Not scanned"),
    val dongle: HubDeviceStatus = HubDeviceStatus(detail = "Not scanned"),
    val server: HubDeviceStatus = HubDeviceStatus(
        baseUrl = "https://relay-host.example",
        detail = "Garage Server"
    ),
    val scanning: Boolean = false,
    val clockSynced: Boolean = false
)

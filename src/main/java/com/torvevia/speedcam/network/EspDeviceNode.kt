package com.torvevia.speedcam.network

/**
 * A car node found by FirmwareRelayManager; data-class equality compares deviceKey, ip and version together.
 */
internal data class EspDeviceNode(val deviceKey: String, val ip: String, val version: Int)
